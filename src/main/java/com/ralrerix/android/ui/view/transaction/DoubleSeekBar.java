/*
 * Maps a double range onto a SeekBar whose integer progress runs from 0 to 10000, so progress acts
 * as a fraction of the span between minimum and maximum. Setting a value clamps it into the range
 * and converts it to progress. Changing either bound re-runs setDoubleValue on the value the
 * current progress gives under the new bounds. The bar also stops its parent from stealing drags,
 * and it re-centres the thumb vertically when its size changes.
 */
package com.ralrerix.android.ui.view.transaction;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class DoubleSeekBar extends SeekBar {

    /**
     * Both bounds start at 0 and are meant to be set through setMinimumValue and setMaximumValue.
     */
    private double maximum;
    private double minimum;

    public DoubleSeekBar(Context context) {
        super(context);
        initialize();
    }

    private double getFraction() {
        return getProgress() / 10000.0;
    }

    private double getRange() {
        return maximum - minimum;
    }

    private void initialize() {
        setMax(10000);
        // Both bounds are still zero here, so setDoubleValue divides 0 by 0. The NaN result
        // becomes 0 when cast to int, so progress starts at 0.
        setDoubleValue(0);
    }

    public double getDoubleValue() {
        // Example: with min 10, max 20 and progress 2500, the fraction is 0.25, giving 0.25 * 10 +
        // 10 = 12.5.
        return getFraction() * getRange() + minimum;
    }

    public double getMaximumValue() {
        return maximum;
    }

    public double getMinimumValue() {
        return minimum;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerThumb(h);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            if (getParent() != null) {
                // A scrolling parent would otherwise intercept the drag once movement starts, and
                // the thumb would stop following the finger.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }

        return super.onTouchEvent(ev);
    }

    public void setDoubleValue(double value) {
        if (value < minimum) {
            value = minimum;
        }
        if (value > maximum) {
            value = maximum;
        }
        // Example: with min 10, max 20 and value 12.5, (2.5 / 10) * 10000 = 2500. The cast
        // truncates toward zero, so a round trip through getDoubleValue can lose a fraction of one
        // step.
        int newProgress = (int) (((value - minimum) / getRange()) * 10000);
        setProgress(newProgress);
    }

    public void setMaximumValue(double maximum) {
        this.maximum = maximum;
        setDoubleValue(getDoubleValue());
    }

    public void setMinimumValue(double minimum) {
        this.minimum = minimum;
        setDoubleValue(getDoubleValue());
    }

    private void centerThumb(int height) {
        Drawable thumb = getThumb();
        if (thumb != null) {
            Rect bound = thumb.getBounds();
            if (bound != null) {
                // Example: a height of 100 and a thumb 30 high give top = 50 - 15 = 35.
                int top = (height / 2) - (bound.height() / 2);
                thumb.setBounds(
                        bound.left,
                        top,
                        bound.right,
                        top + bound.height());
            }
            // Setting progress to its current value would not trigger an update, so the round trip
            // through 0 makes the SeekBar reposition the thumb using the new bounds.
            int currentProgress = getProgress();
            setProgress(0);
            setProgress(currentProgress);
        }
    }
}
