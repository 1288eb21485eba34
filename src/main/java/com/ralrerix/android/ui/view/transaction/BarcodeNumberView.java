/*
 * Draws a filled circle whose diameter is the view's measured height, then draws the string given
 * to setText centered on it. The circle is centered at (radius, radius), so it touches the left
 * edge, and a view wider than tall leaves empty space on the right.
 */
package com.ralrerix.android.ui.view.transaction;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.ralrerix.android.R;

public class BarcodeNumberView extends View {

    private String text;
    private Paint paint;
    private Rect textBounds;

    public BarcodeNumberView(Context context, AttributeSet attrs) {
        super(context, attrs);

        text = "";
        paint = new Paint();
        textBounds = new Rect();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // draw background
        int radius = getMeasuredHeight() / 2;
        paint.setColor(getResources().getColor(R.color.color_primary_theme));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(radius, radius, radius, paint);
        
        // draw text
        int textSize = 14; // size in sp
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, getResources().getDisplayMetrics()));
        paint.setColor(getResources().getColor(R.color.barcode_main_bkgcolor));
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
        
        // The bounds are measured against the baseline, so textBounds.top is negative and height
        // minus bottom equals the glyphs' rise above the baseline. text must be non-null here
        // because its length is read.
        paint.getTextBounds(text, 0, text.length(), textBounds);
        
        // adjust the y coordinate of text to center of this view
        int heightCenter = textBounds.height() - textBounds.bottom; // use height - bottom to center the text around the baseline
        // With bounds top -10 and bottom 2, heightCenter is 10 and the baseline goes to radius +
        // 5, half the rise below the circle's center.
        canvas.drawText(text, radius, radius + heightCenter / 2, paint);
    }
    
    public void setText(String t) {
        text = t;
        invalidate();
    }
}
