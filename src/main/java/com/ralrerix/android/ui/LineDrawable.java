/*
 * Draws a straight line starting at the canvas origin: horizontal across lineWidth when vertical
 * is 0, otherwise vertical down lineHeight. The constructor sets up the paint for the style: 2 and
 * 3 are dashed, 4 is a pair of thin parallel lines, and any other value is a single solid line.
 * draw then picks the matching geometry. A width or height of -1 is taken from the first bounds
 * set on the drawable.
 */
package com.ralrerix.android.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 *         Draws a horizontal or vertical line with a given color, thickness and line style.
 */

public class LineDrawable extends Drawable
{
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int thickness;
    private int lineWidth;
    private int lineHeight;
    private int vertical;
    private int style;

    public LineDrawable(int style, int vertical, int thickness, int width, int height)
    {
        lineWidth = width;
        lineHeight = height;
        this.thickness = thickness;
        this.vertical = vertical;
        this.style = style;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFFF0000); // default color is red

        // Style 4 splits the thickness into thirds, so each of its two lines is a third as thick.
        // For example, thickness 6 gives 2 px strokes.
        paint.setStrokeWidth(style == 4 ? thickness / 3f : thickness);
        // Dashed styles are drawn as paths and so need STROKE style. Style 2 uses on and off
        // lengths of three times the thickness; style 3 uses the thickness itself.
        if (style == 2)
        {
            paint.setStyle(Paint.Style.STROKE);
            paint.setPathEffect(new DashPathEffect(new float[]
            { thickness * 3, thickness * 3 }, 0));
        }
        else if (style == 3)
        {
            paint.setStyle(Paint.Style.STROKE);
            paint.setPathEffect(new DashPathEffect(new float[]
            { thickness, thickness }, 0));
        }
    }

    @Override
    public void setAlpha(int alpha)
    {
    }

    /**
     * Forces full opacity, so 0x00336699 becomes 0xFF336699.
     */
    public void setPaintColor(int color)
    {
        paint.setColor(color | 0xFF000000);
    }

    @Override
    public void setColorFilter(ColorFilter cf)
    {
    }

    @Override
    public int getOpacity()
    {
        return 0;
    }

    @Override
    public void draw(Canvas canvas)
    {

        if (vertical == 0)
        {
            if (style == 4) // two thin parallel lines
            {
                // The lines are centred at one sixth and five sixths of the thickness. With
                // thickness 6 they cover 0–2 and 4–6, leaving a 2 px gap.
                canvas.drawLine(0.0f, (float) this.thickness / 6.0f, 1.0f * lineWidth,
                        (float) this.thickness / 6.0f, paint);
                canvas.drawLine(0, 5f * (float) this.thickness / 6.0f, 1.0f * lineWidth,
                        5f * (float) this.thickness / 6.0f, paint);
            }
            else if (style == 3 || style == 2) // dashed styles
            {
                Path path = new Path();
                path.moveTo(0, (float) this.thickness * 0.5f);
                path.lineTo(1.0f * lineWidth, (float) this.thickness * 0.5f);
                canvas.drawPath(path, paint);
            }
            else
            {
                // Centred at half the thickness, so the stroke spans 0 to thickness.
                canvas.drawLine(0.0f, (float) this.thickness * 0.5f, 1.0f * lineWidth, (float) this.thickness * 0.5f,
                        paint);
            }
        }
        else
        {
            if (style == 4) // two thin parallel lines
            {
                canvas.drawLine((float) this.thickness / 6.0f, 0.0f, (float) this.thickness / 6.0f, 1.0f * lineHeight,
                        paint);
                canvas.drawLine(5f * (float) this.thickness / 6.0f, 0, 5f * (float) this.thickness / 6.0f,
                        1.0f * lineHeight, paint);
            }
            else if (style == 3 || style == 2) // dashed styles
            {
                Path path = new Path();
                path.moveTo((float) this.thickness * 0.5f, 0);
                path.lineTo((float) this.thickness * 0.5f, 1.0f * lineHeight);
                canvas.drawPath(path, paint);
            }
            else
            {
                canvas.drawLine((float) this.thickness * 0.5f, 0, (float) this.thickness * 0.5f, 1.0f * lineHeight,
                        paint);
            }
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds)
    {
        super.onBoundsChange(bounds);

        // Each -1 dimension is resolved from these bounds. Once replaced, it no longer follows later
        // bounds changes.
        if (lineWidth == -1)
        {
            lineWidth = bounds.width();
        }
        if (lineHeight == -1)
        {
            lineHeight = bounds.height();
        }
    }

    /**
     * Returns -1 until bounds are set if the drawable was created with a height of -1.
     */
    @Override
    public int getIntrinsicHeight()
    {
        return lineHeight;
    }

    @Override
    public int getIntrinsicWidth()
    {
        return lineWidth;
    }
}
