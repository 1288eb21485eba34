/*
 * Process-wide in-memory LRU cache of bitmaps keyed by string, reached through getInstance and
 * sized in bytes to one eighth of the maximum heap.
 */
package com.ralrerix.android.network;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.LruCache;

/**
 * Memory cache for bitmaps.
 */
public class BitmapCache {
    /**
     * The holder class is loaded only on the first getInstance call, so the cache is created
     * lazily.
     */
    public static final class InstanceHolder {
        public static BitmapCache INSTANCE = new BitmapCache();
    }

    public static BitmapCache getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public LruCache<String, Bitmap> cache;

    /**
     * Measured in bytes to match sizeOf, so a 256 MB heap limit gives a 32 MB cache.
     */
    private static final int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8); // 1/8 of the maximum heap

    private BitmapCache() {
        cache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                super.entryRemoved(evicted, key, oldValue, newValue);
            }

            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                int size = getBitmapSize(bitmap);
                // A zero-byte bitmap counts as 1, so every entry still takes part of the budget.
                return size == 0 ? 1 : size;
            }
        };
    }

    public int getBitmapSize(Bitmap bitmap) {
        return bitmap.getAllocationByteCount();
    }

    public void put(String key, Bitmap bitmap) {
        if (key != null && bitmap != null && cache != null) {
            cache.put(key, bitmap);
        }
    }

    public Bitmap get(String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        return cache != null ? cache.get(key) : null;
    }
}
