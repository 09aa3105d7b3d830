/*
 * Keeps decoded float sample arrays keyed by string, loading on a miss through a caller-supplied
 * Loader and evicting least-recently-used entries until the new one fits the byte limit. All
 * access is synchronized on the cache, so the loader runs while the lock is held and other callers
 * wait.
 */
package com.pribefen.practice.android;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** Least-recently-used cache of decoded PCM frames with a retained byte budget. */
final class PcmCache {
    static final class Frames {
        final float[] left;
        final float[] right;

        Frames(float[] left, float[] right) {
            this.left = left;
            this.right = right;
        }

        /**
         * Mono data passes the same array as left and right, so it is counted once; 1,000 samples
         * per side costs 8,000 bytes as stereo and 4,000 when shared.
         */
        long bytes() {
            return (long) (left.length + (right == left ? 0 : right.length)) * Float.BYTES;
        }
    }

    interface Loader {
        Frames load() throws Exception;
    }

    private final long limit;
    /**
     * Access-ordered, so iteration starts at the least recently read entry.
     */
    private final LinkedHashMap<String, Frames> entries = new LinkedHashMap<>(16, 0.75f, true);
    private long bytes;

    PcmCache(long limitBytes) {
        if (limitBytes < 0) throw new IllegalArgumentException("Negative cache budget");
        limit = limitBytes;
    }

    synchronized Frames get(String key, Loader loader) throws Exception {
        Frames frames = entries.get(key);
        if (frames != null) return frames;
        frames = loader.load();
        final long retainedBytes = frames.bytes();
        // Too large to retain; hand it back uncached.
        if (retainedBytes > limit) return frames;
        // Eviction starts from the eldest entry and stops as soon as the new frames fit.
        final Iterator<Map.Entry<String, Frames>> eldest = entries.entrySet().iterator();
        while (bytes + retainedBytes > limit && eldest.hasNext()) {
            bytes -= eldest.next().getValue().bytes();
            eldest.remove();
        }
        entries.put(key, frames);
        bytes += retainedBytes;
        return frames;
    }

    synchronized long retainedBytes() {
        return bytes;
    }

    synchronized int size() {
        return entries.size();
    }
}
