/*
 * Draws a filled dot in the primary theme colour at the view's top-right corner. Its radius is 3dp
 * floored to whole pixels, multiplied by a scale ratio.
 */
package com.ralrerix.android.ui.view.transaction;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.ralrerix.android.resources.ColorRes;
import com.ralrerix.android.utils.StyleUtils;

public class ScaledCircleView extends View {

    /**
     * Both radii are static, so they are shared by every instance. Each constructor and each
     * setScaleRatio call overwrites them for all circles.
     */
    private static float baseRadius;
    public static float scaledRadius;

    private float scaleRatio = 1.0f;
    private Paint paint;

    public ScaledCircleView(Context context, float scaleRatio) {

        super(context);

        baseRadius = (float) Math.floor(StyleUtils.dpToPxValue(3.0f, getContext()));
        this.scaleRatio = scaleRatio;
        scaledRadius = baseRadius * this.scaleRatio;

        paint = new Paint();
        paint.setColor(getResources().getColor(ColorRes.color_primary_theme));
        paint.setStyle(Paint.Style.FILL);
    }

    public float getScaleRatio() {
        return scaleRatio;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Placing the centre at (width - r, r) makes the circle touch the top and right edges
        // exactly.
        canvas.drawCircle(this.getWidth() - scaledRadius, scaledRadius, scaledRadius, paint);
    }

    public void setScaleRatio(float scaleRatio) {
        // An unchanged ratio skips both the recomputation and the redraw.
        if (scaleRatio != this.scaleRatio) {
            this.scaleRatio = scaleRatio;
            scaledRadius = baseRadius * this.scaleRatio;
            invalidate();
        }
    }
}
