/*
 * Caches typefaces per asset path so each font file is created once, with the map's lock guarding
 * concurrent callers.
 */
package com.ralrerix.android.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

public class TypefaceCache {

    public static final HashMap<String, Typeface> typefaces = new HashMap<String, Typeface>();
    
    public static Typeface getCachedTypeface(Context context, String file) {
        synchronized (typefaces) {
            if (!typefaces.containsKey(file)) {
                // If creation throws, nothing is stored and the exception reaches the caller, so
                // the next call tries again.
                Typeface typeface = Typeface.createFromAsset(context.getAssets(), file);
                typefaces.put(file, typeface);
            }
            return typefaces.get(file);
        }
    }
}
