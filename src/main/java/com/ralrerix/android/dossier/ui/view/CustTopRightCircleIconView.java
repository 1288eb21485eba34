/*
 * Icon text view that can paint a small filled dot over its icon, positioned by fractions of the
 * padded content area. Diameter, colour and position come from layout attributes. setShowDot
 * toggles the dot, and onDraw paints it after the text so it sits on top.
 */
package com.ralrerix.android.dossier.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.ralrerix.android.resources.ActionPopoverAttrs;

public class CustTopRightCircleIconView extends IconFontTextView {

    Paint dotPaint;
    float dotDiameter;
    int dotColor;
    float dotX, dotY;
    boolean showDot = false;

    private void drawDot(Canvas canvas) {
        // The dot is drawn only when it is switched on, the view is enabled and the diameter is
        // positive. A view built without attributes keeps diameter 0 and never shows a dot.
        if (showDot && isEnabled() && dotDiameter > 0) {
            float totalWidth = getWidth() - getPaddingStart() - getPaddingEnd();
            float totalHeight = getHeight() - getPaddingTop() - getPaddingBottom();
            // dotX and dotY are fractions of the content box. For example, width 100 with padding
            // 10 on each side leaves 80, so dotX 0.9 puts the centre at 10 + 72 = 82.
            float x = getPaddingStart() + totalWidth * dotX,
                  y = getPaddingTop() + totalHeight * dotY;
            drawDotCircle(canvas, x, y, dotDiameter / 2, dotPaint);
        }
    }

    public boolean isShowDot() {
        return showDot;
    }

    public CustTopRightCircleIconView(Context context) {
        this(context, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawDot(canvas);
    }

    public void setShowDot(boolean showDot) {
        this.showDot = showDot;
        invalidate();
    }

    public CustTopRightCircleIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, ActionPopoverAttrs.CustTopRightCircleIconView);
        dotDiameter = ta.getDimension(ActionPopoverAttrs.CustTopRightCircleIconView_dotDiameter, 0f);
        dotColor = ta.getColor(ActionPopoverAttrs.CustTopRightCircleIconView_dotColor, Color.BLACK);
        dotX = ta.getFloat(ActionPopoverAttrs.CustTopRightCircleIconView_dotX, 0f);
        dotY = ta.getFloat(ActionPopoverAttrs.CustTopRightCircleIconView_dotY, 0F);
        ta.recycle();
    }

    private void drawDotCircle(Canvas canvas, float x, float y, float radius, Paint paint) {
        Paint indicatorPaint = paint;
        // When no paint is supplied, a filled, anti-aliased paint in dotColor is made for this
        // draw.
        if (indicatorPaint == null) {
            indicatorPaint = new Paint();
            indicatorPaint.setStyle(Paint.Style.FILL);
            indicatorPaint.setAntiAlias(true);
            indicatorPaint.setColor(dotColor);
        }
        canvas.drawCircle(x, y, radius, indicatorPaint);
    }
}
