/*
 * A text view that draws a filled, vertically centred dot at its left scroll edge while selected.
 * The dot's size and colour come from resources when it is built, and setSelected switches it on
 * or off and redraws.
 */
package com.ralrerix.android.dossier.ui.view.setting;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.ralrerix.android.resources.ColorRes;
import com.ralrerix.android.resources.DimenRes;

public class RightBlueDotTextView extends AppCompatTextView {

    float dotRadius;
    int dotColor;
    Paint dotPaint;
    /**
     * Mirrors the selected state; onDraw draws the dot only while it is true.
     */
    boolean showDot = false;
    public RightBlueDotTextView(Context context) {
        super(context);
        dotPaint = new Paint();
        initDot(context);
    }

    private void initDot(Context context) {
        // The resource holds a diameter, so half of it is the radius used by drawCircle.
        this.dotRadius = context.getResources().getDimension(DimenRes.advanced_setting_dot_before_server_text_diameter)/2f;
        this.dotColor = context.getResources().getColor(ColorRes.advanced_setting_blue_dot_before_server_text);
        float spaceFromText = context.getResources().getDimension(DimenRes.advanced_setting_dot_before_server_text_left_padding);
        float spaceFromEnd = context.getResources().getDimension(DimenRes.advanced_setting_dot_before_server_text_right_padding);
        dotPaint.setColor(dotColor);
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setAntiAlias(true);
    }

    public RightBlueDotTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dotPaint = new Paint();
        initDot(context);

    }

    public RightBlueDotTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        dotPaint = new Paint();
        initDot(context);
    }

    private void drawDot(Canvas canvas) {

        // Adding getScrollX keeps the dot at the visible left edge when the text is scrolled; the
        // centre sits one radius in from it.
        int startLeftX = getScrollX();
        int initCenterY = getHeight()/2;

        canvas.drawCircle(
                startLeftX+dotRadius,
                initCenterY,
                dotRadius,
                dotPaint);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(showDot){
            // Drawn after the text, so the dot lies on top of any text under it.
            drawDot(canvas);
        }
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        showDot = selected;
        // Forces a redraw so the dot appears or disappears at once.
        invalidate();
    }
}
