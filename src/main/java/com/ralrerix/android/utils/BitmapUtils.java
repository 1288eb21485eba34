package com.ralrerix.android.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * Bitmap helpers for screenshots of the document viewer.
 */
public class BitmapUtils {

    /** Draws the view, at its current size, into a new bitmap; a view not laid out gives a 1x1 bitmap. */
    public static Bitmap captureView(View view) {
        int width = Math.max(1, view.getWidth());
        int height = Math.max(1, view.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
