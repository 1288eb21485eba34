/*
 * Shows a value label beside a DoubleSeekBar whose range is either numeric (min, max, step) or the
 * indices of an option list, and reports the chosen value to the delegate when a drag ends.
 * initViews builds the children and the range once, then on every call resyncs slider position and
 * label text and reattaches the listener. A drag updates selectedValue and the label; releasing
 * sends the locale-formatted and the raw value. onMeasure sizes the view and calls layoutLabels to
 * split the width into label and slider rects, which onLayout then applies. onScaleChanged stores
 * width and height overrides that the next measure uses.
 */
package com.ralrerix.android.ui.view.transaction;

import android.content.Context;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralrerix.android.utils.StyleUtils;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The view for Slider transactions.
 * 
 */
public class SliderTransactionView extends BaseTransactionView {

    private TextView valueLabel;

    private DoubleSeekBar slider;

    private double minValue;

    private double maxValue;

    private double stepValue;

    private Rect labelBounds;

    private Rect sliderBounds;

    /**
     * Cache key for layoutLabels: rects are rebuilt only when the overall bounds change.
     */
    private Rect lastBounds;

    /**
     * Set only for non-editable delegates; shifts both rects down so the slider sits centered in
     * the taller bar.
     */
    private int verticalOffset;

    /**
     * Null until the user first drags; releasing without a drag sends nothing.
     */
    private String selectedValue;

    private boolean numericValues;

    /**
     * Zero means use the measure spec; once onScaleChanged sets it, it replaces the spec width on
     * every later measure.
     */
    private int widthOverride = 0;

    private int heightOverride = 0;

    private ArrayList<String> options;

    public SliderTransactionView(Context context, TransactionElementDelegate delegate) {
        super(context, delegate);
    }

    @Override
    public void initViews() {
        boolean firstCall = slider == null;

        if (firstCall) {
            slider = new DoubleSeekBar(getContext());
            valueLabel = new TextView(getContext());

            if (!((NumericInputDelegate) getDelegate()).isEditable()) {
                // no op
            }

            // Numeric mode is chosen by isRequired(); otherwise the slider positions are indices
            // into the option list.
            numericValues = ((NumericInputDelegate) getDelegate()).isRequired();
            if (numericValues) {
                maxValue = ((NumericInputDelegate) getDelegate()).getMaxValue();
                minValue = ((NumericInputDelegate) getDelegate()).getMinValue();
                stepValue = ((NumericInputDelegate) getDelegate()).getStepValue();

                slider.setMaximumValue(maxValue);
                slider.setMinimumValue(minValue);
            } else {
                options = ((NumericInputDelegate) getDelegate()).getOptionValues();
                // Option mode maps positions 0..size-1 with step 1, e.g. four options give a range
                // of 0 to 3.
                maxValue = options.size() - 1;
                minValue = 0;
                stepValue = 1;
                slider.setMaximumValue(maxValue);
                slider.setMinimumValue(minValue);
            }

            int alignment = getDelegate().getHorizontalAlignment();
            // Alignment 1 centers the label, 0 left-aligns it, and any other value right-aligns
            // it.
            switch (alignment) {
            case 1:
                valueLabel.setGravity(Gravity.CENTER);
                break;
            case 0:
                valueLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                break;
            default:
                valueLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                break;
            }
            valueLabel.setLines(1);
        }

        // The raw value selects the matching option index, e.g. "c" in [a, b, c] gives 2; no match
        // resets to 0, and an empty list leaves the position unchanged.
        String value = getDelegate().getRawValue();
        if (!numericValues) {
            int optionsSize = options.size();
            for (int i = 0; i < optionsSize; i++) {
                if (value.equals(options.get(i))) {
                    slider.setDoubleValue(i);
                    break;
                } else if (i == optionsSize - 1) {
                    slider.setDoubleValue(0);
                }
            }
        } else {
            // Unparsable numbers fall back to minValue.
            slider.setDoubleValue(parseValue(value));
        }
        valueLabel.setText(getDelegate().getDefaultValue());

        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (selectedValue != null) {
                    getDelegate().onValueSelected(formatValue(selectedValue), selectedValue);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Programmatic changes, such as the setDoubleValue calls above, must not overwrite
                // selectedValue or the label.
                if (!fromUser) {
                    return;
                }

                // prevent scrolling when the seek position changes
                requestDisallowInterceptTouchEvent(true);
                double doubleProgress = ((DoubleSeekBar) seekBar).getDoubleValue();
                if (numericValues) {
                    // Snaps to a whole number of steps counted from zero, e.g. step 0.5 at
                    // position 2.3 gives round(4.6)=5 steps, so "2.5"; BigDecimal keeps results
                    // such as 0.1 x 3 as "0.3".
                    int numberOfSteps = (int) Math.round(doubleProgress / stepValue);
                    selectedValue = String.valueOf(BigDecimal.valueOf(stepValue).multiply(BigDecimal.valueOf(numberOfSteps)));
                } else {
                    // The double position is truncated to an option index.
                    selectedValue = options.get((int) doubleProgress);
                }

                valueLabel.setText(formatValue(selectedValue));
            }
        });

        if (firstCall) {
            // These 7px side paddings match the 7px insets used in layoutLabels.
            setPadding(7, 0, 7, 0);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            addView(valueLabel, params);
            // The label needs its id before the slider's RIGHT_OF rule below refers to it.
            valueLabel.setId(View.generateViewId());

            params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            if (!((NumericInputDelegate) getDelegate()).isEditable()) {
                // Non-editable sliders get a fixed 64dp height and the full width.
                params.height = StyleUtils.roundDpToPx(64f, getContext());
                params.width = LayoutParams.MATCH_PARENT;
            }
            params.addRule(RelativeLayout.RIGHT_OF, valueLabel.getId());
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            addView(slider, params);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        View child = null;
        for (int i = 0; i < count; i++) {
            child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                // Uses the rects computed in onMeasure; any child that is not a TextView or
                // DoubleSeekBar, such as a scale view, shares the slider rect.
                if (child instanceof TextView) {
                    child.layout(labelBounds.left, labelBounds.top, labelBounds.right, labelBounds.bottom);
                } else if (child instanceof DoubleSeekBar) {
                    child.layout(sliderBounds.left, sliderBounds.top, sliderBounds.right, sliderBounds.bottom);
                } else {
                    child.layout(sliderBounds.left, sliderBounds.top, sliderBounds.right, sliderBounds.bottom);
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = widthOverride;
        if (width == 0) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }
        int height = heightOverride;
        if (height == 0) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        }

        NumericInputDelegate thisDelegate = (NumericInputDelegate) getDelegate();
        // The delegate's font size is applied only when it is positive and differs from the
        // current size, so an unchanged size is not set again on every measure.
        if (thisDelegate.getFontSize() > 0 && thisDelegate.getFontSize() != valueLabel.getTextSize()) {
            valueLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, thisDelegate.getFontSize());
        }

        if (scaleView != null && scaleView.getScaleRatio() != thisDelegate.getScaleRatio()) {
            scaleView.setScaleRatio(thisDelegate.getScaleRatio());
        }

        // The slider gets the exact width but a free height, so its natural height drives the
        // layout.
        int wSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int hSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // measure the seek bar to get it's available height
        slider.measure(wSpec, hSpec);

        if (((NumericInputDelegate) getDelegate()).isEditable()) {
            setMeasuredDimension(width, slider.getMeasuredHeight());
        } else {
            // With a 160px bar and a 40px slider, the offset is (160-40)/2 = 60px.
            int barHeight = StyleUtils.roundDpToPx(64f, getContext());
            setMeasuredDimension(width, barHeight);

            // center the slider vertically
            verticalOffset = (barHeight - slider.getMeasuredHeight()) / 2;
        }

        // Must follow slider.measure, because layoutLabels reads the slider's measured height.
        layoutLabels(width);

        // The label is re-measured to exactly its computed rect.
        wSpec = MeasureSpec.makeMeasureSpec(labelBounds.width(), MeasureSpec.EXACTLY);
        hSpec = MeasureSpec.makeMeasureSpec(labelBounds.height(), MeasureSpec.EXACTLY);
        valueLabel.measure(wSpec, hSpec);

        if (scaleView != null) {
            wSpec = MeasureSpec.makeMeasureSpec(sliderBounds.width(), MeasureSpec.EXACTLY);
            hSpec = MeasureSpec.makeMeasureSpec(sliderBounds.height(), MeasureSpec.EXACTLY);
            scaleView.measure(wSpec, hSpec);
        }

        int count = getChildCount();
        View child = null;
        for (int i = 0; i < count; i++) {
            child = getChildAt(i);
            if (getDelegate().isDataDriven()) {
                setMeasuredDimension(Math.max(getMeasuredWidth(), child.getMeasuredWidth()),
                        Math.max(getMeasuredHeight(), child.getMeasuredHeight()));
            }
        }
    }

    /**
     * Any parse failure, including a null value, yields minValue.
     */
    private double parseValue(String value) {
        try {
            return Double.parseDouble(value);
        } catch (Exception e) {
            return minValue;
        }
    }

    /**
     * Format the given value.
     * 
     * @param value The {@link String} to format.
     * @return The formatted result.
     */
    private String formatValue(String value) {
        // format the number
        if (value != null && value.length() != 0) {
            try {
                NumberFormat usFormatter = NumberFormat.getInstance(Locale.US);
                Number number = usFormatter.parse(value);

                NumberFormat formatter = NumberFormat.getInstance(StyleUtils.currentLocale());
                return formatter.format(number);
            } catch (ParseException e) {
                // fall through to default case
            }
        }

        return value;
    }

    /**
     * The label takes getLabelWidthPercent of the width and the slider takes the rest: width 400
     * at 30% gives a label spanning 7..120 and a slider spanning 120..393, both as tall as the
     * taller child.
     */
    private void layoutLabels(int width) {
        int widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        valueLabel.measure(widthSpec, heightSpec);

        Rect bounds = new Rect(0, 0, width, Math.max(slider.getMeasuredHeight(), valueLabel.getMeasuredHeight()));

        // verticalOffset is not part of this key, so a change in it alone does not rebuild the
        // rects.
        if (bounds.equals(lastBounds)) {
            return;
        }

        lastBounds = bounds;

        double labelWidth = bounds.width() * (((NumericInputDelegate) getDelegate()).getLabelWidthPercent() / 100.0);
        labelBounds = new Rect(7, bounds.top + verticalOffset, (int) labelWidth, bounds.bottom + verticalOffset);
        sliderBounds = new Rect((int) labelWidth, bounds.top + verticalOffset, bounds.right - 7, bounds.bottom + verticalOffset);
    }

    @Override
    public void onScaleChanged(float lastRatio, float nextRatio) {
        // don't scale unless we're an editable field
        if (!((NumericInputDelegate) getDelegate()).isEditable() || lastRatio == 0) {
            return;
        }

        // For example, going from 1.0 to 2.0 doubles the label text, the scale view's ratio and
        // the next measured size.
        float ratio = nextRatio / lastRatio;

        float textSize = valueLabel.getTextSize() * ratio;
        valueLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        if (scaleView != null) {
            scaleView.setScaleRatio(scaleView.getScaleRatio() * ratio);
        }

        // force a resize through the width/height override on the next measure
        widthOverride = Math.round(getWidth() * ratio);
        heightOverride = Math.round(getHeight() * ratio);
    }

}
