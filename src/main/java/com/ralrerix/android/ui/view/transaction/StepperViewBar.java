/*
 * Provides a numeric stepper with a decrease button, an increase button and a text area between
 * them. setup binds the child views and values and must run before any step. A short tap steps
 * once in onClick and reports the value. Holding a button schedules an UpdateTask that steps every
 * 200 ms on the UI thread until release or a limit, reports once when it stops, and makes the
 * click after the hold be swallowed. The text shows as many fraction digits as the step has and is
 * cut with "..." to fit textAreaWidth.
 */
package com.ralrerix.android.ui.view.transaction;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrerix.android.R;
import com.ralrerix.android.keyboard.UiThread;

import java.text.DecimalFormat;

public class StepperViewBar extends LinearLayout implements View.OnClickListener, View.OnTouchListener {

    /**
     * Alpha for a disabled button on ImageView's 0–255 scale, where 255 is fully opaque.
     */
    public static int disabledAlpha = 76;

    public double minValue;
    public double maxValue;
    public double value;
    public double step;
    public RangeDelegate listener;
    private ImageButton leftButton;
    private ImageButton rightButton;
    private TextView textArea;
    /**
     * Non-null only while a hold repeat is scheduled; startUpdate allows just one at a time.
     */
    private UpdateTask updateTask;
    /**
     * Set once a repeat has actually run. The click that ends that hold then clears the flag
     * instead of stepping.
     */
    private boolean ignoreClick = false;
    /**
     * Pixel width budget that ellipsize fits the text into; resizeText scales it.
     */
    private int textAreaWidth;
    /**
     * Fallback button size from the drawable's intrinsic size, used by scaleButton before layout.
     */
    private int buttonWidth;
    private int buttonHeight;
    
    public StepperViewBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        textAreaWidth = context.getResources().getDimensionPixelOffset(R.dimen.stepper_textarea_width);
    }
    
    public static StepperViewBar create(Context context) {
        return (StepperViewBar)LayoutInflater.from(context).inflate(R.layout.stepper_view_bar, null);
    }
    
    public void setup(double minValue, double maxValue, double step, double value, float textSize, RangeDelegate listener) {
        leftButton = (ImageButton) findViewById(R.id.stepper_view_left_btn);
        rightButton = (ImageButton) findViewById(R.id.stepper_view_right_btn);
        textArea = (TextView) findViewById(R.id.text_area);

        buttonWidth = leftButton.getDrawable().getIntrinsicWidth();
        buttonHeight = leftButton.getDrawable().getIntrinsicHeight();

        this.minValue = minValue;
        this.maxValue = maxValue;
        this.step = step;
        this.value = value;
        this.listener = listener;

        textArea.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        // The text is measured after the size is applied, because the paint's width depends on it.
        textArea.setText(ellipsize(textArea.getPaint()));
        
        updateButtons();
        
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        leftButton.setOnTouchListener(this);
        rightButton.setOnTouchListener(this);
    }
    
    private void resizeText(float ratio, float newTextSize) {
        ViewGroup.LayoutParams params = textArea.getLayoutParams();
        if (textArea.getWidth() > 0 && textArea.getHeight() > 0) {
            params.width = Math.round(textArea.getWidth() * ratio);
            params.height = Math.round(textArea.getHeight() * ratio);
        } else {
            params.width = Math.round(textAreaWidth * ratio);
            params.height = LayoutParams.WRAP_CONTENT;
        }

        updateViewLayout(textArea, params);
        textArea.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
        textAreaWidth = (int)(textAreaWidth * ratio + 1);
    }

    /**
     * Clamps the value into [minValue, maxValue]. Example: min 0, max 10, step 3, value 9 gives
     * 12, clamped to 10; the increase button is disabled and any hold repeat stops.
     */
    protected void increment() {
        value+= step;
        if (value > maxValue) {
            value = maxValue;
        }
        else if (value < minValue) {
            value = minValue;
        }
        // The exact compare holds after clamping because maxValue itself was assigned.
        if (value == maxValue) {
            rightButton.setEnabled(false);
            rightButton.setAlpha(disabledAlpha);
            cancelUpdate();
        }
        if (value > minValue) {
            leftButton.setEnabled(true);
            leftButton.setAlpha(255);
        }
        textArea.setText(ellipsize(textArea.getPaint()));
    }

    private void updateButtons() {
        if (value >= maxValue) {
            rightButton.setEnabled(false);
            rightButton.setAlpha(disabledAlpha);
        } else {
            rightButton.setEnabled(true);
            rightButton.setAlpha(255);
        }
        if (value <= minValue) {
            leftButton.setEnabled(false);
            leftButton.setAlpha(disabledAlpha);
        } else {
            leftButton.setEnabled(true);
            leftButton.setAlpha(255);
        }
    }
    
    /**
     * Counts the digits after the first '.': "0.25" gives 2, and "1.0" gives 1.
     */
    private int countDecimals(String in) {
        String[] separatedFloat = in.split("\\.");
        
        if (separatedFloat.length <= 1) {
            return 0;
        }
        
        return separatedFloat[1].length();
    }

    /**
     * Binary search over prefix lengths. The prefix of length lowerIdx stays narrower than
     * desiredWidth and upperIdx wider, until the two are adjacent. Example: 10 px per character, 7
     * characters, budget 50 and ellipsis 15 give desiredWidth 35. Midpoints 3 (30, lower), 5 (50,
     * upper) and 4 (40, upper) end the search, and the result is three characters plus "...".
     */
    private String ellipsize(Paint paint) {
        String text = getStringText();
        int ellipsisWidth = (int) paint.measureText("...");
        int textWidth = (int) paint.measureText(text);
        if (textWidth <= textAreaWidth) {
            return text;
        } else {
            // binary search for the longest prefix that fits together with the ellipsis
            int desiredWidth = textAreaWidth - ellipsisWidth;
            int lowerIdx = -1;
            int upperIdx = text.length();
            while (lowerIdx + 1 != upperIdx) {
                int actualIdx = lowerIdx + (upperIdx - lowerIdx) / 2;
                String subText = text.substring(0, actualIdx);
                int curWidth = (int) paint.measureText(subText);
                if (curWidth < desiredWidth) {
                    lowerIdx = actualIdx;
                } else if (curWidth > desiredWidth) {
                    upperIdx = actualIdx;
                } else {
                    return subText + "...";
                }
            }

            return text.substring(0, lowerIdx) + "...";
        }
    }

    /**
     * Reports the value only when the repeat has run at least once. A tap released before the
     * first repeat leaves ignoreClick false, so onClick reports instead.
     */
    private void cancelUpdate() {
        if (updateTask != null) {
            UiThread.removeCallbacks(updateTask);
            updateTask = null;
            if (ignoreClick) {
                String s = String.valueOf(value);
                listener.onValueSelected(s, s);
            }
        }
    }
    
    /**
     * Example: with step 0.5, value 2.0 shows "2" and 2.5 shows "2.5". DecimalFormat uses the
     * default locale's separators and grouping.
     */
    private String getStringText() {
        int decimalPlaces = countDecimals(String.valueOf(step));
        DecimalFormat numberFormat = new DecimalFormat();
        numberFormat.setMaximumFractionDigits(decimalPlaces);
        numberFormat.setMinimumFractionDigits(0);
        return numberFormat.format(value);
    }

    private void startUpdate(boolean increase) {

        if (updateTask != null) {
            Log.e(StepperViewBar.class.getSimpleName(), "Another update task is still active");
            return;
        }
        ignoreClick = false;
        updateTask = new UpdateTask(increase);
        // The first repeat waits 200 ms, so a quick tap is cancelled on release before it steps.
        UiThread.postDelayed(updateTask, 200L);
    }

    /**
     * Acts only above minValue. Reaching the minimum disables the decrease button and stops any
     * hold repeat.
     */
    protected void decrement() {
        if (value > minValue) {
            value-= step;
            if (value < minValue) {
                value = minValue;
            } else if (value > maxValue) {
                value = maxValue;
            }
            if (value == minValue) {
                leftButton.setEnabled(false);
                leftButton.setAlpha(disabledAlpha);
                cancelUpdate();
            }
            if (value < maxValue) {
                rightButton.setEnabled(true);
                rightButton.setAlpha(255);
            }
            textArea.setText(ellipsize(textArea.getPaint()));
        }
    }

    private class UpdateTask implements Runnable {

        private boolean increase;

        public UpdateTask(boolean increase) {
            this.increase = increase;
        }

        @Override
        public void run() {
            // Marks the hold as active, so cancelUpdate reports and the following click is
            // swallowed.
            ignoreClick = true;
            if (increase) {
                increment();
            } else {
                decrement();
            }
            // increment or decrement may have reached a limit and called cancelUpdate, which sets
            // updateTask to null and so ends the loop.
            if (updateTask != null) {
                UiThread.postDelayed(this, 200L);
            }

        }

    }

    @Override
    public void onClick(View v) {
        // The touch listener runs before the button's own click handling, so on release the hold
        // has already been cancelled and updateTask is null here.
        if (updateTask == null) {
            if (!ignoreClick) {
                if (v == leftButton) {
                    decrement();
                } else if (v == rightButton) {
                    increment();
                }
                String s = String.valueOf(value);
                listener.onValueSelected(s, s);
            } else {
                ignoreClick = false;
            }
        }
    }

    
    /**
     * Returns false so the buttons still handle their pressed state and clicks themselves.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean touchUp = false;
        if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            touchUp = true;
        }
        boolean touchDown = false;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchDown = true;
        }
        if (v == leftButton) {
            if (touchDown && value > minValue) {
                startUpdate(false);
            } else {
                if (touchUp || value <= minValue) {
                    cancelUpdate();
                }
            }
        } else if (v == rightButton) {
            if (touchDown && value < maxValue) {
                startUpdate(true);
            } else {
                if (touchUp || value >= maxValue) {
                    cancelUpdate();
                }

            }
        }
        return false;
    }

    /**
     * Re-derives the enabled state and alpha of both buttons after the public value fields are
     * changed directly.
     */
    public void refresh() {
        updateButtons();
        invalidate();
    }

    public void scale(float ratio, float newTextSize) {
        // Returns without change for ratio 1, ratio 0 or below, and NaN, since !(ratio > 0) is
        // true for NaN.
        if (!(ratio > 0) || ratio == 1) {
            return;
        }

        scaleButton(leftButton, ratio);
        scaleButton(rightButton, ratio);
        resizeText(ratio, newTextSize);
        buttonWidth = (int) (buttonWidth * ratio + 1);
        buttonHeight = (int) (buttonHeight * ratio + 1);
    }

    /**
     * Scales from the laid-out size, or from the stored intrinsic fallback before layout.
     * FIT_CENTER keeps the image within the new bounds.
     */
    private void scaleButton(ImageButton button, float ratio) {
        ViewGroup.LayoutParams params = button.getLayoutParams();
        int btnWidth = button.getWidth();
        int btnHeight = button.getHeight();
        if (btnWidth <= 0 || btnHeight <= 0) {
            btnWidth = buttonWidth;
            btnHeight = buttonHeight;
        }

        params.width = Math.round(btnWidth * ratio);
        params.height = Math.round(btnHeight * ratio);

        updateViewLayout(button, params);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }
}
