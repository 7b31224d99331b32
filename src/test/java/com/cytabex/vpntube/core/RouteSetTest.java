/*
 * Checks RouteSet and CidrRoute arithmetic without Android: entries flattens a set into
 * address/prefix strings in the set's own order, and each test compares them with hand-worked
 * results for exclusion, replacement, overlap and netmask parsing.
 */
package com.cytabex.vpntube.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RouteSetTest {

    private static List<String> entries(RouteSet set) {
        List<String> result = new ArrayList<>();
        for (RouteSet.Entry entry : set.getEntries()) {
            result.add(entry.toAddressString() + "/" + entry.prefixLength);
        }
        return result;
    }

    @Test
    public void excludedRangesAreCutOutOfIncludedOnes() {
        RouteSet set = new RouteSet();
        set.add(new CidrRoute("10.0.0.0", 8), true);
        set.add(new CidrRoute("10.128.0.0", 9), false);
        set.add(new CidrRoute("10.0.0.7", 32), false);
        assertEquals(List.of("10.0.0.0/30", "10.0.0.4/31", "10.0.0.6/32", "10.0.0.8/29", "10.0.0.16/28",
                "10.0.0.32/27", "10.0.0.64/26", "10.0.0.128/25", "10.0.1.0/24", "10.0.2.0/23", "10.0.4.0/22",
                "10.0.8.0/21", "10.0.16.0/20", "10.0.32.0/19", "10.0.64.0/18", "10.0.128.0/17", "10.1.0.0/16",
                "10.2.0.0/15", "10.4.0.0/14", "10.8.0.0/13", "10.16.0.0/12", "10.32.0.0/11", "10.64.0.0/10"),
                entries(set));

        set.clear();
        set.add(new CidrRoute("0.0.0.0", 0), true);
        set.add(new CidrRoute("128.0.0.0", 1), false);
        assertEquals(List.of("0.0.0.0/1"), entries(set));
    }

    @Test
    public void addOrReplaceKeepsOneEntryPerNetwork() {
        RouteSet set = new RouteSet();
        set.add(new CidrRoute("192.168.1.0", 24), true);
        set.addOrReplace(new CidrRoute("192.168.1.77", 24), false);
        assertTrue(entries(set).isEmpty());
        set.addOrReplace(new CidrRoute("192.168.1.0", 24), true);
        assertEquals(List.of("192.168.1.0/24"), entries(set));
    }

    @Test
    public void overlapsComparesWholeRanges() {
        RouteSet.Entry multicast = new RouteSet.Entry(new CidrRoute("224.0.0.0", 3), true);
        assertTrue(multicast.overlaps(new RouteSet.Entry(new CidrRoute("239.255.255.250", 32), true)));
        assertTrue(new RouteSet.Entry(new CidrRoute("0.0.0.0", 0), true).overlaps(multicast));
        assertFalse(multicast.overlaps(new RouteSet.Entry(new CidrRoute("192.168.0.0", 16), true)));
    }

    @Test
    public void netmaskGivesPrefixLengthAndNormalizeClearsHostBits() {
        assertEquals(24, new CidrRoute("10.8.0.6", "255.255.255.0").prefixLength);
        assertEquals(32, new CidrRoute("10.8.0.6", "255.255.255.255").prefixLength);
        assertEquals(0, new CidrRoute("0.0.0.0", "0.0.0.0").prefixLength);
        // not a contiguous mask
        assertEquals(32, new CidrRoute("10.8.0.6", "255.0.255.0").prefixLength);

        CidrRoute route = new CidrRoute("172.16.5.130", 25);
        // With /25 the last octet keeps only its top bit: 130 is 10000010, so it becomes 128;
        // normalize returns true when it changed the address and false when it was already clean.
        assertTrue(route.normalize());
        assertEquals("172.16.5.128/25", route.toString());
        assertFalse(route.normalize());
    }
}
