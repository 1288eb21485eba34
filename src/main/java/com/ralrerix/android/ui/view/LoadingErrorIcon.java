/*
 * Lazily draws and caches one bitmap, a black outlined square crossed by a red X, whose size,
 * inset and stroke come from dimension resources read once when the class loads. The static block
 * needs the application instance to exist by the time this class is first used. getErrorIcon may
 * only run on the main thread, which is what lets the unlocked lazy cache work. Every caller gets
 * the same Bitmap instance, so any change one caller makes to it shows up for all.
 */
package com.ralrerix.android.ui.view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.resources.DimenRes;

public class LoadingErrorIcon {

    public static float iconWidth;
    public static float iconHeight;
    private static float iconMargin;
    private static float iconStrokeWidth;
    private static Bitmap iconCache;
    static {
        Resources resources = MstrApplication.getInstance().getResources();

        iconWidth = resources.getDimension(DimenRes.img_loading_err_icon_size);
        iconHeight = resources.getDimension(DimenRes.img_loading_err_icon_size);
        iconMargin = resources.getDimension(DimenRes.img_loading_err_icon_inner_margin);
        iconStrokeWidth = resources.getDimension(DimenRes.img_loading_err_icon_stroke_width);
    }

    public static Bitmap getErrorIcon() {
        // Confining calls to the main thread is what makes the unguarded null check and creation
        // of the shared cache free of races.
        if (Looper.myLooper() != Looper.getMainLooper())
            throw new RuntimeException("Only called in UI thread");

        if (iconCache == null) {
            // The casts truncate, so a 24.6 px dimension yields a 24 px wide bitmap.
            iconCache = Bitmap.createBitmap((int) iconWidth, (int) iconHeight, Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(iconCache);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.STROKE);
            // A stroke is centered on the rectangle edge, and this rectangle lies on the bitmap
            // bounds, so the outer half is clipped; doubling the width leaves a visible border
            // iconStrokeWidth thick.
            paint.setStrokeWidth(iconStrokeWidth * 2);
            paint.setColor(Color.BLACK);
            canvas.drawRect(0, 0, iconWidth, iconHeight, paint);
            paint.setStrokeWidth(iconStrokeWidth * 2);
            paint.setColor(Color.RED);
            // The two diagonals are inset by iconMargin on every side, so the red X stays clear of
            // the black border.
            canvas.drawLine(iconMargin, iconMargin, iconWidth - iconMargin, iconHeight - iconMargin, paint);
            canvas.drawLine(iconMargin, iconHeight - iconMargin, iconWidth - iconMargin, iconMargin, paint);
        }
        return iconCache;
    }
}
