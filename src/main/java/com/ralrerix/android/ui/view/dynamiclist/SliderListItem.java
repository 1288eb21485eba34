/*
 * Shows a numeric answer as a slider with min and max labels and an editable summary field,
 * mapping a double range onto at most 1000 integer SeekBar steps. refresh reads the range,
 * interval and format from the data item, derives stepCount and stepSize, and places the thumb at
 * the stored value. A user drag updates only the field value and the summary text; the value is
 * written back with updateValue and revalidated when the touch ends. Typing in the summary goes
 * through onInputExit, which parses, range-checks, moves the thumb and commits.
 */
package com.ralrerix.android.ui.view.dynamiclist;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralrerix.android.document.NamedValueModel;
import com.ralrerix.android.answers.AnswerBase;
import com.ralrerix.android.answers.EntryFormatter;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.ViewIds;

import java.util.ArrayList;

public class SliderListItem extends com.ralrerix.android.ui.view.dynamiclist.DynamicListInputView {

    /**
     * Null means numbers are formatted with the formatter's default; refresh sets it from the
     * "Format" property.
     */
    private String format = null;
    /**
     * SeekBar max; capped at 1000 in refresh.
     */
    private int stepCount = 1000;
    /**
     * The range fields are overwritten only when the model supplies a non-blank bound, so a blank
     * bound keeps the value from a previous refresh or these defaults.
     */
    private double minValue = -Double.MAX_VALUE;
    private double maxValue = Double.MAX_VALUE;
    private double stepSize = 0;
    private SeekBar seekBar;
    /**
     * Last value chosen by drag or typing; the drag listener and onInputExit share it.
     */
    private double value;
    private View sliderView;

    public SliderListItem(Context context) {
        super(context);
    }

    private boolean isNotFinite(double value) {
        boolean ret = false;
        if (Double.isInfinite(value) || Double.isNaN(value)) {
            ret = true;
        }
        return ret;
    }

    @Override
    public boolean isSingleValue() {
        return false;
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    protected ArrayList<String> getSummaryString() {
        return null;
    }

    /**
     * Wires the summary field for text entry and then hides the soft keyboard so refresh does not
     * leave it open.
     */
    private void setUpSummaryInput() {
        EditText summaryEdit = (EditText) findViewById(ViewIds.dynamic_list_item_summary);
        setUpInputEditText(summaryEdit);
        hideKeyboard(summaryEdit);
    }

    /**
     * Rewrites the field only when the text differs, so an unchanged value leaves the field's text
     * untouched; a null or empty text leaves the field blank.
     */
    private void setSummaryText(String text) {
        TextView textView = (TextView) findViewById(ViewIds.dynamic_list_item_summary);
        String summaryText = textView.getText().toString();
        if (!summaryText.equals(text)) {
            textView.setText("");
            if (text != null && text.length() > 0) {
                textView.append(text);
            }
        }
    }

    @Override
    public void refresh() {
        super.refresh();
        NamedValueModel model = (NamedValueModel) getDataItem();
        String summary = "";
        format = model.getPropertyValue("Format");
        // Blank or "General" means no format; formats with "$" have their double quotes removed
        // before use.
        if (isBlank(format) || format.equals("General")) {
            format = null;
        } else if (format.contains("$")) {
            format = format.replace("\"", "");
        }

        if (!isBlank(model.getMin())) {
            minValue = model.getRangeInfo(model.getMin()).number.doubleValue();
        }
        if (!isBlank(model.getMax())) {
            maxValue = model.getRangeInfo(model.getMax()).number.doubleValue();
        }
        if (!isBlank(model.getPropertyValue("Interval"))) {
            stepSize = model.getRangeInfo(model.getPropertyValue("Interval")).number.doubleValue();
        }
        // Example: min 0, max 10000, interval 1 gives stepNumber 10000, so stepCount becomes 1000
        // and stepSize becomes 10000/1000 - 0/1000 = 10. With min 0, max 50, interval 5 it stays
        // 10 steps of 5.
        double stepNumber = Math.ceil((maxValue - minValue) / stepSize);
        stepCount = (stepNumber > Double.valueOf(1000.0)) ? 1000 : (int) stepNumber;
        // Each bound is divided before subtracting, which keeps the result finite even when max -
        // min exceeds Double.MAX_VALUE, as with the default range.
        stepSize = (stepNumber > Double.valueOf(1000.0)) ?
                (maxValue / Double.valueOf(stepCount)) - (minValue / Double.valueOf(stepCount)) : stepSize;

        TextView minText = (TextView) findViewById(ViewIds.dynamic_list_item_range_min);
        TextView maxText = (TextView) findViewById(ViewIds.dynamic_list_item_range_max);
        seekBar = (SeekBar) findViewById(ViewIds.dynamic_list_single_seek_bar);

        minText.setText(model.formatDouble(minValue, format));
        maxText.setText(model.formatDouble(maxValue, format));
        seekBar.setMax(stepCount);
        // A stored value outside the range is clamped before it positions the thumb; with no
        // stored value the thumb sits at step 0 and the summary stays empty.
        if (!isBlank(model.getTextValueController().getValue())) {
            value = model.getRangeInfo(model.getTextValueController().getValue()).number.doubleValue();
            value = clampValue(value);
            seekBar.setProgress(valueToStep(value));
            summary = model.formatDouble(value, format);
        } else {
            seekBar.setProgress(0);
        }
        setSummaryText(summary);
        // Set on every refresh, replacing the previous listener on this SeekBar.
        seekBar.setOnSeekBarChangeListener
                (new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {

                        // Programmatic setProgress calls from refresh and onInputExit are ignored
                        // here, so only drags change the value.
                        if (!fromUser) {
                            return;
                        }

                        double targetValue = SliderListItem.this.stepToValue(value);
                        SliderListItem.this.value = targetValue;
                        EntryFormatter formatter = (EntryFormatter) SliderListItem.this.getDataItem();
                        String text = formatter.formatDouble(SliderListItem.this.value, format);
                        SliderListItem.this.setSummaryText(text);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                        // The value is committed only when the drag ends, not on each progress
                        // change.
                        SliderListItem.this.updateValue(((EntryFormatter) SliderListItem.this.getDataItem()).formatNumber(SliderListItem.this.value));
                        SliderListItem.this.revalidate();
                    }
                });
        setUpSummaryInput();
    }

    @Override
    protected void onInputExit() {
        // Runs when the summary field loses input; it acts only if the text differs from the
        // current value formatted the same way.
        TextView summary = (TextView) findViewById(ViewIds.dynamic_list_item_summary);
        String summaryStr = summary.getText().toString();
        EntryFormatter formatter = (EntryFormatter) getDataItem();
        String currText = formatter.formatDouble(value, format);
        boolean isChange = !summaryStr.equals(currText);
        if (isChange) {
            AnswerBase.EntryValue newValue = formatter.getRangeInfo(summaryStr);
            double newValueVal = newValue.number.doubleValue();

            // A disabled parse or a number outside min..max restores the previous text and keeps
            // the value.
            if (!newValue.enabled || newValueVal < minValue || newValueVal > maxValue) {
                setSummaryText(currText);
            } else {
                String enterText = formatter.formatDouble(newValueVal, format);
                setSummaryText(enterText);
                value = newValueVal;
                int step = valueToStep(newValueVal);
                // Moves the thumb only when the typed value lands on a different step; the
                // listener ignores this since it is not from the user.
                if (step != seekBar.getProgress()) {
                    seekBar.setProgress(valueToStep(newValueVal));
                }
                updateValue(((EntryFormatter) getDataItem()).formatNumber(value));
            }

        }
    }

    @Override
    protected View inflateHeaderView() {
        // Inflated once and cached, so later calls return the same view; the context must be an
        // Activity for the cast.
        if (sliderView == null) {
            LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
            int sliderLayout = LayoutRes.dynamic_list_item_slider;
            sliderView = inflater.inflate(sliderLayout, this, false);
        }
        return sliderView;
    }

    /**
     * Maps a SeekBar step to a value as min + step * stepSize; the top step returns maxValue
     * exactly so the maximum is reachable despite rounding.
     */
    private double stepToValue(int step) {
        double result = 0;
        if (step == stepCount) {
            result = maxValue;
        } else if (isNotFinite(stepSize * step)) {
            // Add the steps in chunks so that no single product overflows
            result = minValue;
            // Largest step count whose product with stepSize stays finite; the loop adds at most
            // that many steps per pass.
            int stepLimit = (int) (Double.MAX_VALUE / stepSize);
            while (step > 0) {
                int mulStep = step > stepLimit ? stepLimit : step;
                result += mulStep * stepSize;
                step -= mulStep;
            }

        } else {
            result = step * stepSize + minValue;
        }
        return result;
    }

    private boolean isBlank(String str) {
        return null == str || str.isEmpty();
    }

    /**
     * Rounds up: with min 0 and stepSize 5, a value of 12 gives ceil(2.4) = 3, so the thumb shows
     * step 3, which stepToValue maps back to 15.
     */
    private int valueToStep(double value) {
        return (int) (Math.ceil(value / stepSize - (minValue / stepSize)));
    }

    /**
     * Keeps a stored value within min..max before it is mapped to a step.
     */
    private double clampValue(double value) {
        double result = value;
        if (value < minValue) {
            result = minValue;
        } else if (value > maxValue) {
            result = maxValue;
        }
        return result;
    }
}
