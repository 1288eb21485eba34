/*
 * Loads each asset typeface once per font path and hands out the cached instance afterwards.
 */
package com.ralrerix.android.share;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Caches typefaces loaded from the assets.
 */
public class TypefaceCache
{
    public static final HashMap<String, Typeface> cache = new HashMap<String, Typeface>();

    public static Typeface getTypeface(Context context, String font)
    {
        // Checking and filling under the map's lock means concurrent first calls for one font
        // create it only once; if createFromAsset throws, nothing is cached.
        synchronized (cache) {
            if (!cache.containsKey(font)) {
                Typeface typeface = Typeface.createFromAsset(
                        context.getAssets(), font);
                cache.put(font, typeface);
            }
            return cache.get(font);
        }
    }
}
