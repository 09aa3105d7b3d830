/*
 * Checks the cache's least-recently-used eviction and its byte budget by counting how often the
 * loader lambdas run. A load means a miss, and an unchanged count means a hit.
 */
package com.pribefen.practice.android;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PcmCacheTest {
    private int loads;

    /** A mono clip of the given length, counted as one load. */
    private PcmCache.Frames clip(int floats) {
        loads++;
        final float[] samples = new float[floats];
        return new PcmCache.Frames(samples, samples);
    }

    @Test
    public void theLeastRecentlyUsedClipIsEvictedFirst() throws Exception {
        final PcmCache cache = new PcmCache(32);
        cache.get("a", () -> clip(4));
        cache.get("b", () -> clip(4));
        cache.get("a", () -> clip(4));
        // With a and b held, c fits only if one of them goes; a was touched after b, so b is
        // evicted.
        cache.get("c", () -> clip(4));
        assertEquals(3, loads);
        cache.get("a", () -> clip(4));
        assertEquals("a was used last and stays", 3, loads);
        // Now c is the least recently used clip, so reloading b pushes c out and keeps a.
        cache.get("b", () -> clip(4));
        assertEquals("b was evicted", 4, loads);
        // Two 4-float clips fill the 32-byte budget, so each 4-float clip is charged 16 bytes.
        assertEquals(32, cache.retainedBytes());
    }

    @Test
    public void aClipLargerThanTheBudgetIsHandedBackUncached() throws Exception {
        final PcmCache cache = new PcmCache(32);
        cache.get("a", () -> clip(4));
        // At 16 floats the clip costs more than the whole budget, so it is returned without being
        // stored and without displacing a.
        assertEquals(16, cache.get("big", () -> clip(16)).left.length);
        assertEquals(1, cache.size());
        cache.get("a", () -> clip(4));
        assertEquals("the cached clip was not evicted for it", 2, loads);
    }
}
