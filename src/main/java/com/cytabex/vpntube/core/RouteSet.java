package com.cytabex.vpntube.core;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * IPv4 routes that are included in or excluded from the tunnel. getEntries gives the included
 * ranges with every excluded range cut out, as CIDR blocks.
 */
class RouteSet {

    private final List<Entry> entries = new ArrayList<>();

    void add(CidrRoute route, boolean included) {
        entries.add(new Entry(route, included));
    }

    /**
     * Replaces an entry for the same network and prefix, or adds one.
     */
    void addOrReplace(CidrRoute route, boolean included) {
        Entry entry = new Entry(route, included);
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).first == entry.first && entries.get(i).prefixLength == entry.prefixLength) {
                entries.set(i, entry);
                return;
            }
        }
        entries.add(entry);
    }

    void clear() {
        entries.clear();
    }

    /**
     * A new collection on each call, so callers may add to it.
     */
    Collection<Entry> getEntries() {
        List<long[]> ranges = new ArrayList<>();
        for (Entry entry : entries) {
            if (entry.included) {
                ranges.add(new long[]{entry.first, entry.last});
            }
        }
        for (Entry excluded : entries) {
            if (!excluded.included) {
                List<long[]> rest = new ArrayList<>();
                for (long[] range : ranges) {
                    if (range[1] < excluded.first || range[0] > excluded.last) {
                        rest.add(range);
                        continue;
                    }
                    if (range[0] < excluded.first) {
                        rest.add(new long[]{range[0], excluded.first - 1});
                    }
                    if (range[1] > excluded.last) {
                        rest.add(new long[]{excluded.last + 1, range[1]});
                    }
                }
                ranges = rest;
            }
        }
        List<Entry> result = new ArrayList<>();
        for (long[] range : ranges) {
            long start = range[0];
            while (start <= range[1]) {
                // the largest block that starts at start and ends inside the range
                int prefix = 32;
                while (prefix > 0) {
                    long size = 1L << (33 - prefix);
                    if ((start & (size - 1)) != 0 || start + size - 1 > range[1]) {
                        break;
                    }
                    prefix--;
                }
                result.add(new Entry(new CidrRoute(toAddress(start), prefix), true));
                start += 1L << (32 - prefix);
            }
        }
        return result;
    }

    private static String toAddress(long value) {
        return String.format(Locale.US, "%d.%d.%d.%d",
                (value >> 24) & 0xFF, (value >> 16) & 0xFF, (value >> 8) & 0xFF, value & 0xFF);
    }

    static class Entry {
        final CidrRoute route;
        final boolean included;
        final int prefixLength;
        private final long first;
        private final long last;

        Entry(CidrRoute route, boolean included) {
            route.normalize();
            this.route = route;
            this.included = included;
            this.prefixLength = route.prefixLength;
            this.first = route.toLong();
            this.last = first + (1L << (32 - prefixLength)) - 1;
        }

        boolean overlaps(Entry other) {
            return first <= other.last && other.first <= last;
        }

        InetAddress getAddress() throws UnknownHostException {
            return InetAddress.getByName(route.address);
        }

        String toAddressString() {
            return route.address;
        }

        @Override
        public String toString() {
            return route + (included ? "" : " excluded");
        }
    }
}
