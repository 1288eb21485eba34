/*
 * Shows a numeric answer as a text field between decrease and increase buttons, moving by the
 * "Interval" property and kept within the data item's min and max. refresh loads the range,
 * starting value and interval, binds the views, writes the value into the field and attaches click
 * handlers. Button clicks and edits confirmed in onInputExit change currentValue, refresh the
 * button enabled states, and pass through refreshValue, which can write the field, commit with
 * updateValue plus revalidate, and resize the text.
 */
package com.ralrerix.android.ui.view.dynamiclist;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrerix.android.answers.AnswerBase;
import com.ralrerix.android.answers.EntryFormatter;
import com.ralrerix.android.answers.ValueHolder;
import com.ralrerix.android.resources.DimenRes;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.controller.TextValueController;

public class StepperListItem extends com.ralrerix.android.ui.view.dynamiclist.DynamicListInputView {

    private View increaseButton, decreaseButton, rootView;
    private TextView titleView;
    private EditText valueInput;
    /**
     * Defaults span the whole double range with a step of 1; refresh overwrites each only when the
     * data item supplies it.
     */
    private double minValue = -Double.MAX_VALUE, maxValue = Double.MAX_VALUE, currentValue = 0, stepSize = 1;

    public StepperListItem(Context context) {
        super(context);
    }

    private boolean isNotFinite(double value) {
        boolean ret = false;
        if (Double.isInfinite(value) || Double.isNaN(value)) {
            ret = true;
        }
        return ret;
    }

    /**
     * A zero or non-finite step disables a button, as does already being at the matching bound.
     */
    private boolean canIncrease() {
        return stepSize != 0 && !isNotFinite(stepSize) && currentValue < maxValue;
    }

    private boolean canDecrease() {
        return stepSize != 0 && !isNotFinite(stepSize) && currentValue > minValue;
    }

    private void updateButtonStates() {
        if (decreaseButton == null || increaseButton == null) {
            return;
        }
        if(canDecrease()) {
            decreaseButton.setEnabled(true);
        } else {
            decreaseButton.setEnabled(false);
        }

        if (canIncrease()) {
            increaseButton.setEnabled(true);
        } else {
            increaseButton.setEnabled(false);
        }
    }

    private void updateValueTextSize() {
        if (valueInput != null) {
            String valueString = String.valueOf(valueInput.getText());

            // Values longer than six characters switch to the smaller text dimension so they fit.
            int stepperTextSize = valueString.length() > 6 ? DimenRes.prompt_stepper_small_text_size : DimenRes.prompt_stepper_large_text_size;

            valueInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(stepperTextSize));
        }
    }

    @Override
    public boolean isSingleValue() {
        return false;
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    /**
     * Runs when the field loses input; unchanged text, compared with the value formatted with no
     * format, is ignored.
     */
    @Override
    protected void onInputExit() {
        String enteredValue = valueInput.getText().toString();
        EntryFormatter formatter = (EntryFormatter) getDataItem();
        String currText = formatter.formatDouble(currentValue, null);
        boolean isChange = !enteredValue.equals(currText);

        if (isChange) {
            AnswerBase.EntryValue newValue = formatter.getRangeInfo(enteredValue);
            double newValueVal = newValue.number.doubleValue();
            // Rejected input restores the previous text; accepted input is committed without
            // rewriting the field, since isDataToUI is false.
            if (!newValue.enabled || newValueVal < minValue || newValueVal > maxValue) {
                valueInput.setText("");
                valueInput.append(currText);
            } else {
                currentValue = newValueVal;
                updateButtonStates();
                refreshValue(true, false);
            }
        }
    }

    @Override
    protected View inflateHeaderView() {
        if (rootView == null) {
            LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
            rootView = inflater.inflate(LayoutRes.dynamic_list_item_stepper, this, false);
        }
        return rootView;
    }

    @Override
    protected void updateHeader() {
        updateErrorMessage();
    }

    @Override
    public void refresh() {
        super.refresh();
        ValueHolder valueHolder = (ValueHolder) getDataItem();
        if (valueHolder.getMin() != null) {
            minValue = valueHolder.getRangeInfo(valueHolder.getMin()).number.doubleValue();
        }
        if (valueHolder.getMaxValue() != null) {
            maxValue = valueHolder.getRangeInfo((String) valueHolder.getMaxValue()).number.doubleValue();
        }
        String value = ((TextValueController) getDataItem().getController()).getValue();
        // Without a stored value the start is 0 when the range spans zero, otherwise the given
        // min, else the max. Example: min -5, max 10 gives signum product -1, so 0; min 3 with no
        // max gives 3. A min of 0 has signum 0, so it falls to the min branch.
        if (TextUtils.isEmpty(value)) {
            //Signums are different(minvalue is negative, maxvalue is positive)
            if (Math.signum(minValue) * Math.signum(maxValue) < 0) {
                currentValue = 0;
            } else if (valueHolder.getMin() != null) {
                currentValue = minValue;
            } else {
                currentValue = maxValue;
            }
        } else {
            currentValue = valueHolder.getRangeInfo(value).number.doubleValue();
        }
        if (getDataItem().getPropertyValue("Interval") != null) {
            stepSize = valueHolder.getRangeInfo(getDataItem().getPropertyValue("Interval")).number.doubleValue();
        }

        titleView = (TextView) findViewById(ViewIds.steppertitle);
        valueInput = (EditText) findViewById(ViewIds.stepperValue);
        decreaseButton = findViewById(ViewIds.stepperleftbutton);
        increaseButton = findViewById(ViewIds.stepperrightbutton);

        // Both buttons get a wider touch area from the stepper touch-width dimension.
        int touchWidth = getResources().getDimensionPixelSize(DimenRes.prompt_stepper_touch_width);
        expandTouchArea(decreaseButton, touchWidth, false);
        expandTouchArea(increaseButton, touchWidth, false);

        if (titleView != null) {
            titleView.setText(getDataItem().getTitle());
        }
        // Writes the loaded value into the field without committing it.
        refreshValue(false, true);

        if (stepSize == 0 || isNotFinite(stepSize)) {
            if (decreaseButton != null) {
                decreaseButton.setEnabled(false);
            }

            if (increaseButton != null) {
                increaseButton.setEnabled(false);
            }
        }

        // The hasOnClickListeners check keeps the first handler across repeated refresh calls.
        if (decreaseButton != null && !decreaseButton.hasOnClickListeners()) {
            decreaseButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Steps down but clamps at min: with value 2, step 5 and min 0 the result is
                    // 0.
                    currentValue = currentValue - stepSize < minValue ? minValue : currentValue - stepSize;
                    updateButtonStates();
                    refreshValue(true, true);
                }
            });
        }
        if (increaseButton != null && !increaseButton.hasOnClickListeners()) {
            increaseButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Steps up but clamps at max: with value 8, step 5 and max 10 the result is
                    // 10.
                    currentValue = currentValue + stepSize > maxValue ? maxValue : currentValue + stepSize;
                    updateButtonStates();
                    refreshValue(true, true);
                }
            });
        }

        updateButtonStates();
        // Shows the phone keypad for entry.
        valueInput.setInputType(EditorInfo.TYPE_CLASS_PHONE);
        setUpInputEditText(valueInput);
    }

    /**
     * isDataToUI writes the formatted value into the field; isClickBtn commits the value and
     * revalidates; the text size is adjusted in every case.
     */
    private void refreshValue(boolean isClickBtn, boolean isDataToUI) {
        if (isDataToUI) {
            String formattedValueString = ((EntryFormatter) getDataItem()).formatValue(currentValue);

            if (valueInput != null) {
                valueInput.setText("");
                valueInput.append(formattedValueString);
            }
        }
        if (isClickBtn) {
            updateValue(((EntryFormatter) getDataItem()).formatNumber(currentValue));
            revalidate();
        }
        updateValueTextSize();
    }
}
