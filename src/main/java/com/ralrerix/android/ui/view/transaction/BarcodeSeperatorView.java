/*
 * Draws one vertical line in the separator color. It is inset horizontally by the separator-width
 * dimension and vertically by twice that amount at both the top and the bottom.
 */
package com.ralrerix.android.ui.view.transaction;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.ralrerix.android.R;

public class BarcodeSeperatorView extends View {
    private Paint paint;

    public BarcodeSeperatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        int height = getMeasuredHeight();
        int small_padding = getResources().getDimensionPixelOffset(R.dimen.barcode_seperator_width);
        int large_padding = small_padding * 2;
        
        paint.setColor(getResources().getColor(R.color.barcode_seperator_color));
        paint.setStrokeWidth(1);
        // With small_padding 4 and height 100, the line runs at x = 4 from y = 8 to y = 92.
        canvas.drawLine(small_padding, large_padding, small_padding, height - large_padding, paint);
    }

   
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
