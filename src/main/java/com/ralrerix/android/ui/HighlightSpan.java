package com.ralrerix.android.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.style.LineBackgroundSpan;

/**
 * Highlight span implemented as a {@link android.text.style.LineBackgroundSpan}
 * that fills a colored rectangle behind each line, grown by the given extents.
 */
public class HighlightSpan implements LineBackgroundSpan
{
    private int color;
    private int topExtent;
    private int bottomExtent;
    private int leftExtent;
    private int rightExtent;
    /**
     * Reused on every draw, so no Rect is allocated per line.
     */
    private Rect bounds;

    /**
     * Creates the highlight span
     * 
     * @param color Highlight color
     * @param topExtent Extent added to the top of the rectangle
     * @param bottomExtent Extent added to the bottom of the rectangle
     * @param leftExtent Extent added to the left of the rectangle
     * @param rightExtent Extent added to the right of the rectangle
     */
    public HighlightSpan(int color, int topExtent, int bottomExtent, int leftExtent, int rightExtent)
    {
        this.color = color;
        this.topExtent = topExtent;
        this.bottomExtent = bottomExtent;
        this.leftExtent = leftExtent;
        this.rightExtent = rightExtent;
        bounds = new Rect();
    }

    public int getBottomExtent()
    {
        return bottomExtent;
    }

    public int getLeftExtent()
    {
        return leftExtent;
    }

    public int getRightExtent()
    {
        return rightExtent;
    }

    public int getTopExtent()
    {
        return topExtent;
    }

    @Override
    public void drawBackground(Canvas c, Paint p, int left, int right, int top, int baseline, int bottom, CharSequence text,
            int start, int end, int lnum)
    {
        // The paint is shared with the text, so its color is restored after the fill.
        int oldColor = p.getColor();
        // Extents grow the line box outward; negative values shrink it. For example, left 10,
        // right 50, top 0 and bottom 20 with all extents 2 give (8, -2, 52, 22).
        bounds.set(left - leftExtent, top - topExtent, right + rightExtent, bottom + bottomExtent);
        p.setColor(color);
        c.drawRect(bounds, p);
        p.setColor(oldColor);
    }
}
