/*
 * Draws a check badge at a fixed 45dp square size, with a filled triangle in the primary theme
 * color under the inherited icon-font text. The triangle runs from the top-left to the top-right
 * to the bottom-right corner, covering the half above the diagonal. Sizes come from the current
 * width and height at draw time.
 */
package com.ralrerix.android.dossier.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.ralrerix.android.resources.ColorRes;
import com.ralrerix.android.utils.StyleUtils;

public class RightCornerCheckView extends IconFontTextView {
    Context context;
    public RightCornerCheckView(Context context) {
        super(context);
        this.context = context;
    }

    public RightCornerCheckView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public RightCornerCheckView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;

    }


    /**
     * Builds the triangular path covering the top-right corner of the view
     *
     * @return The path representing the corner of the view
     */
    private Path createCornerPath() {
        Path path = new Path();
        path.moveTo(0, 0);
        path.lineTo(0 + getWidth(), 0);
        path.lineTo(0 + getWidth(), 0 + getHeight());
        path.close();
        return path;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        Path cornerPath = createCornerPath();
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setColor(getResources().getColor(ColorRes.color_primary_theme));
        canvas.drawPath(cornerPath, paint);
        // Called after the fill so the text glyph is painted over the triangle.
        super.onDraw(canvas);
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size measured by super is replaced: whatever the parent's specs, the view ends up as
        // a square 45dp wide converted to pixels.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = (int) StyleUtils.dpToPxValue(45.0F, context);

        setMeasuredDimension(width, width);
    }


}
