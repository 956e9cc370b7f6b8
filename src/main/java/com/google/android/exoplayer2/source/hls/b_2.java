package com.google.android.exoplayer2.source.hls;

import android.net.Uri;

import com.google.android.exoplayer2.util.Assertions;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A cache that holds byte arrays keyed by URI. Entries are kept in insertion order and the
 * oldest inserted entry is evicted once the maximum number of entries is exceeded.
 */
final class b_2 {

    private final LinkedHashMap<Uri, byte[]> entries;

    /**
     * @param maxEntries The maximum number of entries in the cache. When the cache fills up the
     *     oldest inserted entries are evicted.
     */
    public b_2(final int maxEntries) {
        // With capacity maxEntries + 1 and load factor 1.0, the map can hold one entry past the
        // limit before eviction without ever resizing.
        entries =
                new LinkedHashMap<Uri, byte[]>(
                        maxEntries + 1,
                        1.0f,
                        false /* keep insertion order, don't reorder on access */) {
                    @Override
                    protected boolean removeEldestEntry(Map.Entry<Uri, byte[]> eldest) {
                        // Checked after each insertion. With maxEntries 4, the fifth new URI
                        // evicts the first one inserted. Replacing an existing URI keeps its place
                        // in the order and evicts nothing.
                        return size() > maxEntries;
                    }
                };
    }

    /**
     * Returns the data cached for a given URI.
     *
     * @param uri The URI of the data to retrieve. Possibly null.
     * @return The cached data or null if there's no data for the given URI.
     */
    public byte[] get(Uri uri) {
        // A null URI is answered with null and never looked up.
        if (uri == null) {
            return null;
        }
        return entries.get(uri);
    }

    /**
     * Adds data for a {@code uri}.
     *
     * @param uri The URI of the data to cache.
     * @param data The data to be cached.
     * @return The previously cached data or null if no data was cached for {@code uri}.
     */
    public byte[] put(Uri uri, byte[] data) {
        // Returns the replaced data, if any. A replaced entry keeps its original insertion
        // position.
        return entries.put(Assertions.checkNotNull(uri), Assertions.checkNotNull(data));
    }

    /**
     * Removes any data cached for the given {@code uri}.
     *
     * @param uri The URI of the data to remove.
     * @return The previously cached data or null if no data was cached for {@code uri}.
     */
    public byte[] remove(Uri uri) {
        return entries.remove(Assertions.checkNotNull(uri));
    }

}
