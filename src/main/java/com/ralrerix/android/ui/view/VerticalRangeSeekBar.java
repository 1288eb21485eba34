package com.ralrerix.android.ui.view;

import android.content.Context;
import android.graphics.Canvas;

//Extending this class from RangeSeekBar allows for making use of the entire 
// range of behaviors RangeSeekBar provides, while rotating the UI to make it
// appear as a vertical slider instead of the default horizontal.
public class VerticalRangeSeekBar<T extends Number> extends RangeSeekBar<Double> {
    public VerticalRangeSeekBar(Double absoluteMinValue, Double absoluteMaxValue, Context context) throws IllegalArgumentException {
    	super(absoluteMinValue, absoluteMaxValue, context);
		isHorizontal = false;
    }

	@Override
    protected void onDraw(Canvas c) {
        // Rotating by 90 degrees swings the drawing out of bounds. Shifting by the width brings
        // the horizontal drawing back inside the view.
        c.rotate(90);
        c.translate(0, -getWidth());

        super.onDraw(c);
    }
    
	@Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The specs are swapped so the bar measures as if horizontal, then the result is swapped
        // back. Width is at least the available width.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(Math.max(getMeasuredHeight(), MeasureSpec.getSize(widthMeasureSpec)), getMeasuredWidth());
    }

	@Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Passes swapped sizes so the superclass still sees horizontal dimensions.
        super.onSizeChanged(h, w, oldh, oldw);
    }

}
