/*
 * Holds an IPv4 route as a dotted-quad address plus a prefix length. It can build the prefix from
 * a dotted netmask, turn addresses into numbers, and clear host bits so the address becomes the
 * network address. toString gives the "address/prefix" form.
 */
package com.cytabex.vpntube.core;

import java.util.Locale;

public class CidrRoute {
    String address;
    int prefixLength;

    public CidrRoute(String address, int prefixLength) {
        this.prefixLength = prefixLength;
        this.address = address;
    }

    CidrRoute(String address, String netMask) {
        this.address = address;

        // Convert netMask to prefix length
        long netMaskInt = (1L << 32) + ipToLong(netMask);

        int cidr = 0;
        while ((netMaskInt & 0x1) == 0) {
            cidr++;
            netMaskInt>>=1;
        }
        if (netMaskInt != (1L << 33) - 1 >> cidr) {
            prefixLength = 32;
        } else {
            prefixLength = 32-cidr;
        }
    }

    static long ipToLong(String addrStr) {
        String[] octets = addrStr.split("\\.");
        // The first octet is parsed as a long so that shifting a value up to 255 left by 24 stays
        // positive.
        return 0L + (Long.parseLong(octets[0]) << 24) +
                (Integer.parseInt(octets[1]) << 16) +
                (Integer.parseInt(octets[2]) << 8) +
                Integer.parseInt(octets[3]);
    }

    public boolean normalize() {
        long addrBinInt = ipToLong(address);
        long subnetBinInt = 4294967295L << (32 - prefixLength);

        long binNormalizedInt = subnetBinInt & addrBinInt;

        boolean changed = false;
        if (binNormalizedInt != addrBinInt) {
            changed = true;
            address = String.format(Locale.US, "%d.%d.%d.%d",
                    (0xFF000000 & binNormalizedInt) >> 24,
                    (0xFF0000 & binNormalizedInt) >> 16,
                    (0xFF00 & binNormalizedInt) >> 8,
                    (0xFF & binNormalizedInt));
        }
        return changed;
    }

    public long toLong() {
        return ipToLong(address);
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "%s/%d", address, prefixLength);
    }
}
