/*
 * Paints an optional background drawable and then a four-sided border over the same bounds. Each
 * side has a width, a color and an integer style code. Widths come from the styles unless
 * fixedWidths or customized is set. Sides with style 1, 5 or 7 (or every side, when widths are
 * fixed) are filled as mitred trapezoids, and the other sides are stroked as solid, dashed or
 * double lines. Hairline diagonals are then added at corners where two filled sides share a color.
 * One Paint and one Path are shared by every helper, so each helper sets the paint state it needs
 * before drawing.
 */
package com.ralrerix.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

public class BorderDrawable extends Drawable
{
    /**
     * Per-side widths in pixels. They are returned by the getters only when fixedWidths or
     * customized is set. Each drawSide call writes all four resolved widths back here, so after a
     * draw with neither flag set they hold the widths derived from the styles.
     */
    private int leftWidth = 0;
    private int rightWidth = 0;

    /**
     * Opaque black by default. draw compares adjacent colors for exact equality to decide whether
     * to add a corner seam.
     */
    private int leftColor = 0xFF000000;
    private int rightColor = 0xFF000000;

    private int topWidth = 0;
    private int bottomWidth = 0;

    private int topColor = 0xFF000000;
    private int bottomColor = 0xFF000000;

    // Line styles for the four sides
    private int topStyle = 0;
    private int bottomStyle = 0;
    private int leftStyle = 0;
    private int rightStyle = 0;

    /**
     * When true, the stored widths are used as given and isDrawn accepts every style, so every
     * side is filled by drawSide. It also stops draw from returning early when all widths are
     * zero.
     */
    private boolean fixedWidths = false;

    /**
     * Like fixedWidths, this makes the getters return the stored widths, but it does not change
     * which sides are filled and which are stroked.
     */
    private boolean customized = false;

    private Drawable innerDrawable = null;

    /**
     * drawSolidLine and drawDashedLine reset this paint completely, so any code that runs after
     * them must restore stroke width, style, path effect and anti-aliasing itself.
     */
    private Paint p = new Paint();

    private Rect bounds = new Rect();

    private Path path = new Path();
	
	/**
	 * Static values shared by all instances. styleToWidthOf truncates the widths to int, while
	 * defaultDash and doubleDash are used as float on/off dash lengths.
	 */
	public static class BorderWidths
    {
        public static float defaultDash = 5;
        public static float doubleDash = 2;
        public static float shortDash = 1;
        public static float solidWidth = 2;
        public static float longDash = 3;
        public static float extraLongDash = 3;
    }
	
	
    private enum Side
    {
        Left, Top, Right, Bottom
    }

    public BorderDrawable(Context context)
    {
        super();
    }

    public BorderDrawable(Drawable innerDrawable, Context context)
    {
        super();

        this.innerDrawable = innerDrawable;

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter)
    {

    }

    @Override
    public int getOpacity()
    {
        return 0;
    }

    @Override
    public void setAlpha(int alpha)
    {

    }

    public void setInnerDrawable(Drawable drawable)
    {
        this.innerDrawable = drawable;

    }

    /**
     * Returns the stored width when fixedWidths or customized is set, otherwise the width implied
     * by bottomStyle. The other three width getters follow the same rule.
     */
    public int getBottomWidth()
    {
        if (fixedWidths || customized)
        {
            return bottomWidth;
        }
        else
        {
            return styleToWidth(bottomStyle);
        }
    }

    public int getLeftStyle()
    {
        return leftStyle;
    }

    /**
     * Paints the background first, then the sides in the order left, top, right, bottom, then the
     * corner seams. A side whose style passes isDrawn is filled by drawSide; any other side goes
     * to drawSideStyle.
     */
    @Override
    public void draw(Canvas canvas)
    {
    	bounds = copyBounds();
        if (innerDrawable != null)
        {
        	innerDrawable.setBounds(this.bounds);
            innerDrawable.draw(canvas);
        }

        // Without fixed widths, a border whose four resolved widths are all zero draws nothing
        // beyond the background. With fixed widths, drawing continues and drawSide skips each side
        // whose width is not above zero.
        if (!fixedWidths && getLeftWidth() == 0 && getTopWidth() == 0 && getBottomWidth() == 0 && getRightWidth() == 0)
        {
            return;
        }

        canvas.save();

        if (isDrawn(leftStyle))
        {
            drawSide(canvas, Side.Left);
        }
        else
        {
            drawSideStyle(canvas, Side.Left);
        }

        if (isDrawn(topStyle))
        {
            drawSide(canvas, Side.Top);
        }
        else
        {
            drawSideStyle(canvas, Side.Top);
        }

        if (isDrawn(rightStyle))
        {
            drawSide(canvas, Side.Right);
        }
        else
        {
            drawSideStyle(canvas, Side.Right);
        }

        if (isDrawn(bottomStyle))
        {
            drawSide(canvas, Side.Bottom);
        }
        else
        {
            drawSideStyle(canvas, Side.Bottom);
        }

        // The side helpers leave the shared paint changed, so it is put back to an undashed
        // hairline stroke before the seams are drawn.
        p.setPathEffect(null);
        p.setStrokeWidth(0);

        // Where two adjacent filled sides share a color, draw the diagonal seam at their corner

        p.setAntiAlias(true);
        p.setStyle(Paint.Style.STROKE);

        // The seam follows the mitre between the two corner triangles. For example, with bounds at
        // 0,0 and left and top widths of 2, it runs from (0,0) to (2,2). The width fields it reads
        // were just refreshed by drawSide, which ran for both sides.
        if (leftColor == topColor && isDrawn(leftStyle) && isDrawn(topStyle))
        {
            p.setColor(leftColor);
            canvas.drawLine(bounds.left, bounds.top, bounds.left + leftWidth, bounds.top + topWidth, p);
        }

        if (leftColor == bottomColor && isDrawn(leftStyle) && isDrawn(bottomStyle))
        {
            p.setColor(leftColor);
            canvas.drawLine(bounds.left, bounds.bottom, bounds.left + leftWidth, bounds.bottom - bottomWidth, p);
        }

        if (topColor == rightColor && isDrawn(rightStyle) && isDrawn(topStyle))
        {
            p.setColor(topColor);
            canvas.drawLine(bounds.right, bounds.top, bounds.right - rightWidth, bounds.top + topWidth, p);
        }

        if (rightColor == bottomColor && isDrawn(rightStyle) && isDrawn(bottomStyle))
        {
            p.setColor(rightColor);
            canvas.drawLine(bounds.right, bounds.bottom, bounds.right - rightWidth, bounds.bottom - bottomWidth, p);
        }

        canvas.restore();
    }

    public int getLeftWidth()
    {
        if (fixedWidths || customized)
        {
            return leftWidth;
        }
        else
        {
            return styleToWidth(leftStyle);
        }
    }

    public int getTopWidth()
    {
        if (fixedWidths || customized)
        {
            return topWidth;
        }
        else
        {
            return styleToWidth(topStyle);
        }
    }

    public int getRightWidth()
    {
        if (fixedWidths || customized)
        {
            return rightWidth;
        }
        else
        {
            return styleToWidth(rightStyle);
        }
    }

    /**
     * Replaces the background. Type 0 gives a plain color1 fill. Type 2 gives a gradient running
     * left to right when direction is 0 and top to bottom for any other direction. Every other
     * type removes the background.
     */
    public void createDrawable(int type, int color1, int color2, int direction, int transparent1, int transparent2)
    {
        final int solid = 0;
        final int gradient = 2;

        if (type == solid)
        {
            // solid
            innerDrawable = new ColorDrawable(color1);
        }
        else if (type == gradient)
        {
            // gradient
            boolean horizontal = (direction == 0);

            // If either value is exactly 50, the gradient runs color1, color2, color1, putting
            // color2 in the middle.
            if (transparent1 == 50 || transparent2 == 50)
            {
                // the double gradient case
                int colors[] =
                { color1, color2, color1 };
                innerDrawable = new GradientDrawable(
                        (horizontal ? GradientDrawable.Orientation.LEFT_RIGHT : GradientDrawable.Orientation.TOP_BOTTOM),
                        colors);
            }
            else
            // single gradient case
            {
                // the opacity values only decide the order of the two colors;
                // the opacity itself is ignored
                int colors[] = new int[2];
                // && binds tighter than ||, so the colors swap for direction 0 with transparent1
                // at 100, or for direction 90 with transparent2 at 100. For example, direction 0
                // with transparent1 at 100 gives color2 then color1.
                if (direction == 0 && transparent1 == 100 || direction == 90 && transparent2 == 100)
                {
                    colors[0] = color2;
                    colors[1] = color1;
                }
                else
                {
                    colors[0] = color1;
                    colors[1] = color2;
                }
                innerDrawable = new GradientDrawable(
                        (horizontal ? GradientDrawable.Orientation.LEFT_RIGHT : GradientDrawable.Orientation.TOP_BOTTOM),
                        colors);
            }
        }
        else
        {
            // any other type has no background drawable
            innerDrawable = null;
        }
    }

    public void setTopStyle(int topStyle)
    {
        this.topStyle = topStyle;
    }

    public int getTopStyle()
    {
        return topStyle;
    }

    /**
     * Converts external style codes to internal ones through mapStyle. setStyleValues and the
     * single-side setters store their values unchanged.
     */
    public void setStyles(int left, int top, int right, int bottom)
    {
        leftStyle = mapStyle(left);
        topStyle = mapStyle(top);
        rightStyle = mapStyle(right);
        bottomStyle = mapStyle(bottom);
    }

    /**
     * Styles 1, 5 and 7 are always filled by drawSide. Any other style is filled only when
     * fixedWidths is set, and is otherwise stroked by drawSideStyle.
     */
    private boolean isDrawn(int style)
    {
        if (style == 7 || style == 1 || style == 5)
        {
            return true;
        }

        return fixedWidths;
    }

    /**
     * Maps an internal style code to whole pixels using the current BorderWidths values. Codes 3,
     * 4 and 7 give 1, code 1 gives 2, codes 5 and 6 give 3, and 0 or any unknown code gives 0.
     */
    public static int styleToWidthOf(int style)
    {
        final int none = 0;
        final int solid = 1;
        final int dash = 3;
        final int dot = 4;
        final int longdash = 5;
        final int extralongdash = 6;
        final int rectDot = 7;

        float width = 0;

        switch (style)
        {
        case none:
            width = 0;
            break;

        case rectDot:
        case dot:
        case dash:
            width = BorderWidths.shortDash;
            break;

        case solid:
            width = BorderWidths.solidWidth;
            break;

        case extralongdash:
            width = BorderWidths.extraLongDash;
            break;

        case longdash:
            width = BorderWidths.longDash;
            break;

        default:
            width = 0;
        }

        return (int) width;
    }

    private int styleToWidth(int style)
    {
        return styleToWidthOf(style);
    }

    /**
     * Fills the triangle at indices[start], indices[start + 1] and indices[start + 2]. The loop
     * adds exactly two vertices after the first, and close() joins the last vertex back to the
     * first.
     */
    private void fillPolygon(Canvas c, Point[] points, int[] indices, int start)
    {
        path.reset();
        path.moveTo(points[indices[start]].x, points[indices[start]].y);
        for (int i = start + 1; i < start + 3; i++)
        {
            path.lineTo(points[indices[i]].x, points[indices[i]].y);
        }
        path.close();

        c.drawPath(path, p);
    }

    /**
     * Draws one side as a triangle, a rectangle and a second triangle. drawRect takes its
     * arguments as left, top, right, bottom, so indices[2] must be the rectangle's top-left point
     * and indices[3] its bottom-right.
     */
    private void drawCorner(Canvas c, Point[] points, int[] indices)
    {
        fillPolygon(c, points, indices, 0);
        c.drawRect(points[indices[2]].x, points[indices[2]].y, points[indices[3]].x, points[indices[3]].y, p);
        fillPolygon(c, points, indices, 3);
    }

    /**
     * Stores one corner box at start, in the order top-left, top-right, bottom-left, bottom-right.
     * drawSide's index tables depend on this order.
     */
    private void fillPoints(Point[] points, int start, int x, int y, int width, int height)
    {
        points[start] = new Point(x, y);
        points[start + 1] = new Point(x + width, y);
        points[start + 2] = new Point(x, y + height);
        points[start + 3] = new Point(x + width, y + height);
    }

    /**
     * Fills one side from the two corner boxes it touches. The points array has four slots per
     * box: 0–3 for top-left, 4–7 for top-right, 8–11 for bottom-left and 12–15 for bottom-right.
     */
    private void drawSide(Canvas canvas, Side side)
    {
        p.setPathEffect(null);
        p.setStyle(Paint.Style.FILL);
        p.setAntiAlias(true);
        p.setStrokeWidth(0);

        // Saves the resolved widths so that the seam lines in draw use the same values.
        leftWidth = getLeftWidth();
        topWidth = getTopWidth();
        rightWidth = getRightWidth();
        bottomWidth = getBottomWidth();

        int indices[] = null;
        Point points[] = new Point[16];
        switch (side)
        {
        case Left:
            if (leftWidth > 0)
            {
                p.setColor(leftColor);

                fillPoints(points, 0, bounds.left, bounds.top, leftWidth, topWidth);
                fillPoints(points, 8, bounds.left, bounds.bottom - bottomWidth, leftWidth, bottomWidth);

                // For example, with bounds 0,0,100,50 and all widths 2, this fills the triangle
                // (0,0),(2,2),(0,2), the rectangle (0,2)–(2,48), and the triangle
                // (2,48),(0,50),(0,48).
                indices = new int[]
                { 0, 3, 2, 9, 10, 8 };
                drawCorner(canvas, points, indices);
            }
            break;
        case Right:
            if (rightWidth > 0)
            {
                p.setColor(rightColor);

                fillPoints(points, 4, bounds.right - rightWidth, bounds.top, rightWidth, topWidth);
                fillPoints(points, 12, bounds.right - rightWidth, bounds.bottom - bottomWidth, rightWidth, bottomWidth);

                indices = new int[]
                { 5, 7, 6, /* end first 3*/13, 15, 12 /*end second 3 */};
                drawCorner(canvas, points, indices);
            }
            break;
        case Top:
            if (topWidth > 0)
            {
                p.setColor(topColor);

                fillPoints(points, 0, bounds.left, bounds.top, leftWidth, topWidth);
                fillPoints(points, 4, bounds.right - rightWidth, bounds.top, rightWidth, topWidth);

                indices = new int[]
                { 0, 3, 1, /* end first 3*/6, 5, 4 /*end second 3 */};
                drawCorner(canvas, points, indices);
            }
            break;
        case Bottom:
            if (bottomWidth > 0)
            {
                p.setColor(bottomColor);

                fillPoints(points, 8, bounds.left, bounds.bottom - bottomWidth, leftWidth, bottomWidth);
                fillPoints(points, 12, bounds.right - rightWidth, bounds.bottom - bottomWidth, rightWidth, bottomWidth);

                indices = new int[]
                { 11, 10, 9, /* end first 3*/14, 12, 15 /*end second 3 */};
                drawCorner(canvas, points, indices);
            }
            break;
        }
    }

    /**
     * Strokes a side that is not filled. The outer line (x1,y1)–(x2,y2) spans the full bounds and
     * is inset by half the stroke, so the stroke stays inside the border band. The inner line
     * (x3,y3)–(x4,y4) is used only by style 6 and stops one pixel inside the neighbouring widths.
     */
    private void drawSideStyle(Canvas canvas, Side side)
    {
        float x1 = 0.0f;
        float y1 = 0.0f;
        float x2 = 0.0f;
        float y2 = 0.0f;
        float x3 = 0.0f;
        float y3 = 0.0f;
        float x4 = 0.0f;
        float y4 = 0.0f;
        int borderWidth = 0;
        int borderStyle = 0;
        int borderColor = 0;

        int offset12 = 0;

        switch (side)
        {
        case Left:
            borderWidth = getLeftWidth();
            borderStyle = leftStyle;
            borderColor = leftColor;

            // Style 6 strokes at 1 px; every other style strokes at the full width. For example,
            // width 1 at bounds.left 0 puts x1 at 0.5, so the stroke covers 0 to 1.
            offset12 = (borderStyle == 6) ? 1 : borderWidth;

            x1 = bounds.left + (float) offset12 * 0.5f;
            y1 = bounds.top;

            x2 = x1;
            y2 = bounds.bottom;

            x3 = bounds.left + borderWidth - 0.5f;
            y3 = bounds.top + getTopWidth() - 1;

            x4 = x3;
            y4 = bounds.bottom - getBottomWidth() + 1;

            break;

        case Right:
            borderWidth = getRightWidth();
            borderStyle = rightStyle;
            borderColor = rightColor;

            offset12 = (borderStyle == 6) ? 1 : borderWidth;

            x1 = bounds.right - (float) offset12 * 0.5f;
            y1 = bounds.top;

            x2 = x1;
            y2 = bounds.bottom;

            x3 = bounds.right - borderWidth + 0.5f;
            y3 = bounds.top + getTopWidth() - 1;

            x4 = x3;
            y4 = bounds.bottom - getBottomWidth() + 1;

            break;

        case Top:
            borderWidth = getTopWidth();
            borderStyle = topStyle;
            borderColor = topColor;

            offset12 = (borderStyle == 6) ? 1 : borderWidth;

            x1 = bounds.left;
            y1 = bounds.top + (float) offset12 * 0.5f;

            x2 = bounds.right;
            y2 = y1;

            x3 = bounds.left + getLeftWidth() - 1;
            y3 = bounds.top + borderWidth - 0.5f;

            x4 = bounds.right - getRightWidth() + 1;
            y4 = y3;

            break;

        case Bottom:
            borderWidth = getBottomWidth();
            borderStyle = bottomStyle;
            borderColor = bottomColor;

            offset12 = (borderStyle == 6) ? 1 : borderWidth;

            x1 = bounds.left;
            y1 = bounds.bottom - (float) offset12 * 0.5f;

            x2 = bounds.right;
            y2 = y1;

            x3 = bounds.left + getLeftWidth() - 1;
            y3 = bounds.bottom - borderWidth + 0.5f;

            x4 = bounds.right - getRightWidth() + 1;
            y4 = y3;

            break;
        }

        // Style 6 is drawn as two 1 px lines at the outer and inner edges of the band. For
        // example, a left width of 3 at bounds.left 0 gives lines at x 0.5 and 2.5.
        if (borderStyle == 6)
        {
            drawSolidLine(canvas, x1, y1, x2, y2, borderColor, 1);
            drawSolidLine(canvas, x3, y3, x4, y4, borderColor, 1);
        }
        else
        {
            drawStyledSide(canvas, borderStyle, borderColor, x1, y1, x2, y2, borderWidth);
        }
    }

    /**
     * Styles 1, 5 and 7 draw a solid stroke. Styles 3 and 4 draw equal on and off dashes, of
     * length defaultDash for 3 and doubleDash for 4. Style 0 and any other code draw nothing.
     */
    private void drawStyledSide(Canvas canvas, int borderStyle, int borderColor, float x1, float y1, float x2,
            float y2, int borderWidth)
    {
        final int none = 0;
        final int solid = 1;
        final int rectDot = 7;
        final int dash = 3;
        final int dot = 4;
        final int longdash = 5;

        switch (borderStyle)
        {
        case none:
            break;

        case rectDot:
        case solid:
        case longdash:
            drawSolidLine(canvas, x1, y1, x2, y2, borderColor, borderWidth);
            break;

        case dash:
        case dot:
            float intervalLength = (borderStyle == dot) ? BorderWidths.doubleDash : BorderWidths.defaultDash;
            drawDashedLine(canvas, x1, y1, x2, y2, borderColor, borderWidth, intervalLength);
            break;
        }
    }

    /**
     * Resets the shared paint, which drops the anti-aliasing set earlier. Inside this method the
     * local Path named p hides the paint field of the same name.
     */
    private void drawDashedLine(Canvas canvas, float x1, float y1, float x2, float y2, int color, float lineWidth,
            float intervalLength)
    {
        Paint paint = p;

        paint.reset();

        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(lineWidth);
        paint.setPathEffect(new DashPathEffect(new float[]
        { intervalLength, intervalLength }, 0));

        Path p = new Path();
        p.moveTo(x1, y1);
        p.lineTo(x2, y2);
        canvas.drawPath(p, paint);

    }

    private void drawSolidLine(Canvas canvas, float x1, float y1, float x2, float y2, int color, float lineWidth)
    {
        Paint paint = p;
        paint.reset();

        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(lineWidth);
        paint.setPathEffect(null);
        canvas.drawLine(x1, y1, x2, y2, paint);
    }

    public void setBottomStyle(int bottomStyle)
    {
        this.bottomStyle = bottomStyle;
    }

    public void setLeftStyle(int leftStyle)
    {
        this.leftStyle = leftStyle;
    }

    public void setRightStyle(int rightStyle)
    {
        this.rightStyle = rightStyle;
    }

    /**
     * These widths take effect only when fixedWidths or customized is set. Otherwise the next
     * drawSide call overwrites them.
     */
    public void setWidths(int left, int top, int right, int bottom)
    {
        leftWidth = left;
        topWidth = top;
        rightWidth = right;
        bottomWidth = bottom;
    }

    public void setFixedWidths(boolean fixedWidths)
    {
        this.fixedWidths = fixedWidths;
    }

    public void setColors(int left, int top, int right, int bottom)
    {
        leftColor = left;
        topColor = top;
        rightColor = right;
        bottomColor = bottom;
    }

    /**
     * Converts external codes 0–4 to internal codes: 0 to 0, 1 to 1, 2 to 3 (5 px dashes), 3 to 4
     * (2 px dashes) and 4 to 6 (a double line). Any other value becomes 0, and the result is never
     * 5 or 7.
     */
    private int mapStyle(int style)
    {
        final int none = 0;
        final int solid = 1;

        switch (style)
        {
        case 0:
            return none; // none
        case 1:
            return solid; // solid
        case 2:
            return 3; // dash
        case 3:
            return 4; // dot
        case 4:
            return 6; // longdash
        default:
            return none;
        }
    }

    /**
     * Stores internal codes directly, so 5 and 7 can be set only here or through the single-side
     * setters.
     */
    public void setStyleValues(int left, int top, int right, int bottom)
    {
        leftStyle = left;
        topStyle = top;
        rightStyle = right;
        bottomStyle = bottom;
    }

    public int getBottomStyle()
    {
        return bottomStyle;
    }

    public int getRightStyle()
    {
        return rightStyle;
    }

    public Drawable getInnerDrawable()
    {
        return innerDrawable;
    }

    public void setCustomized(boolean customized)
    {
        this.customized = customized;
    }
}
