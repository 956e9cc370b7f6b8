/*
 * Keeps decoded bitmaps in memory keyed by URL and evicts the least recently used ones once their
 * total byte size passes one eighth of the heap limit.
 */
package com.obtatec.lol.utils;

import android.content.Context;
import android.graphics.Bitmap;

public class ImageCache {
    private androidx.collection.LruCache<String, Bitmap> cache;

    public ImageCache(Context context) {
        //以 1 / 8 的最大記憶體作為快取
        int maxCache = (int) Runtime.getRuntime().maxMemory() / 8;
        cache = new androidx.collection.LruCache<String, Bitmap>(maxCache) {
            //以 Bitmap 佔用的位元組數計算大小
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };
    }

    public void put(String url, Bitmap bitmap) {
        // The first bitmap stored for a URL is kept, and later puts for the same URL are ignored.
        if (get(url) == null && bitmap != null) {
            cache.put(url, bitmap);
        }
    }

    public Bitmap get(String url) {
        return cache.get(url);
    }
}
