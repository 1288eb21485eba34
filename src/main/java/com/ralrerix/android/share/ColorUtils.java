/*
 * Converts an alpha fraction to a 0–255 value by truncation (0.5 gives 127) and sets it on an ARGB
 * color.
 */
package com.ralrerix.android.share;

public class ColorUtils {
    public static int withAlpha(int color, float alpha) {
        return androidx.core.graphics.ColorUtils.setAlphaComponent(color, alphaToByte(alpha));
    }

    public static int alphaToByte(float alpha) {
        return (int)(alpha * 255.0f);
    }
}
