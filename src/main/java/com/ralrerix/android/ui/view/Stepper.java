/*
 * Number input made of a minus icon, an editable number field and a plus icon inflated from a
 * layout, kept within an inclusive range from XML attributes (default 0 to 999). Clicks, accepted
 * typing and callers all go through setValue. It ignores out-of-range values and otherwise updates
 * the field, dims the icon blocked at a bound, and notifies the OnNewValueListener. An InputFilter
 * drops edits that would leave an out-of-range number, and afterTextChanged feeds accepted text
 * back into setValue.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ralrerix.android.dossier.ui.view.IconFontTextView;
import com.ralrerix.android.resources.ActionPopoverAttrs;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.ViewIds;

public class Stepper extends LinearLayout implements View.OnClickListener, TextWatcher {
    private int minVal;
    private int maxVal;
    private int value;

    private EditText centerEditText;

    private int textColor;
    private int disabledIconColor;

    private IconFontTextView minusIcon;
    private IconFontTextView plusIcon;

    public Stepper(Context context) {
        this(context, null);
    }

    public Stepper(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Stepper(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray ta = context.obtainStyledAttributes(attrs, ActionPopoverAttrs.Stepper);
        minVal = ta.getInt(ActionPopoverAttrs.Stepper_minVal, 0);
        maxVal = ta.getInt(ActionPopoverAttrs.Stepper_maxVal, 999);
        // Swapping keeps minVal <= maxVal, which the filter and setValue rely on.
        if (minVal > maxVal) {
            // switch
            int sw = minVal;
            minVal = maxVal;
            maxVal = sw;
        }
        float textSize = ta.getDimension(ActionPopoverAttrs.Stepper_textSize, 0);
        float iconFontSize = ta.getDimension(ActionPopoverAttrs.Stepper_iconFontSize, 0);
        textColor = ta.getColor(ActionPopoverAttrs.Stepper_textColor, Color.BLACK);
        disabledIconColor = ta.getColor(ActionPopoverAttrs.Stepper_disabledIconColor, Color.LTGRAY);
        ta.recycle();

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(LayoutRes.stepper_view_layout, this, true);
        setGravity(Gravity.CENTER_VERTICAL);

        minusIcon = (IconFontTextView) findViewById(ViewIds.minus_icon);
        plusIcon = (IconFontTextView) findViewById(ViewIds.plus_icon);
        centerEditText = (EditText) findViewById(ViewIds.center_edit_text);

        minusIcon.setTextColor(textColor);
        plusIcon.setTextColor(textColor);
        centerEditText.setTextColor(textColor);

        // A size of zero or less, including the default for a missing attribute, keeps the
        // layout's own text size.
        if (iconFontSize > 0) {
            minusIcon.setTextSize(TypedValue.COMPLEX_UNIT_PX, iconFontSize);
            plusIcon.setTextSize(TypedValue.COMPLEX_UNIT_PX, iconFontSize);
        }
        if (textSize > 0) {
            centerEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }

        centerEditText.setFilters(new InputFilter[] {
                new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                        try {
                            // Builds the text as it would read after the edit: kept prefix,
                            // inserted text, kept suffix.
                            String candicate = dest.subSequence(0, dstart).toString()
                                    + source.subSequence(start, end).toString()
                                    + dest.subSequence(dend, dest.length()).toString();
                            // With a negative minimum, a lone sign is accepted so the user can
                            // start typing a number like -5.
                            if (minVal < 0 && ("+".equals(candicate) || "-".equals(candicate))) {
                                // special case, should return null
                                return null;
                            }
                            int candidateValue = Integer.parseInt(candicate);
                            // Returning null accepts the edit; the empty string returned below
                            // replaces the inserted text with nothing. So with range 0 to 999,
                            // typing 9 after 999 is dropped, as is non-numeric input.
                            if (minVal <= candidateValue && candidateValue <= maxVal) {
                                return null;
                            }
                        } catch (NumberFormatException e) {

                        }
                        return "";
                    }
                }
        });
        centerEditText.addTextChangedListener(this);
        plusIcon.setOnClickListener(this);
        minusIcon.setOnClickListener(this);

        // Runs after the text listener is attached; the setText inside setValue triggers
        // afterTextChanged, which then sees an equal value and stops.
        setValue(minVal);
    }

    public int getMaxVal() {
        return maxVal;
    }

    public int getMinVal() {
        return minVal;
    }

    public int getValue() {
        return value;
    }

    @Override
    public void onClick(View v) {
        if (v == plusIcon) {
            // setValue notifies on success. A click at a bound is ignored by setValue and not
            // reported.
            setValue(value + 1);
        } else if (v == minusIcon) {
            setValue(value - 1);
        }
    }

    private void notifyListener() {
        if (listener != null) {
            listener.onNewValue(this, value);
        }
    }

    /**
     * Values outside the range are ignored without notice. The caret is moved to the end of the
     * new text.
     */
    public void setValue(int value) {
        // The setText below re-enters afterTextChanged, but the parsed text then equals value, so
        // there is no recursion. Notifies even when the value is unchanged.
        if (value >= minVal && value <= maxVal) {
            this.value = value;

            // At a bound the blocked icon takes disabledIconColor; its clicks still arrive but
            // fail the range check.
            minusIcon.setTextColor(this.value > minVal ? textColor : disabledIconColor);
            plusIcon.setTextColor(this.value < maxVal ? textColor : disabledIconColor);
            centerEditText.setText(String.valueOf(this.value));
            centerEditText.setSelection(centerEditText.length());

            notifyListener();
        }

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        try {
            // Unparsable text, such as an empty field or a lone sign, is skipped and value keeps
            // its last number.
            int candicate = Integer.parseInt(editable.toString());
            if (candicate != value) {
                setValue(candicate);
            }
        } catch (NumberFormatException e) {

        }
    }

    public interface OnNewValueListener {
        void onNewValue(Stepper stepper, int newValue);
    }

    private OnNewValueListener listener;
    public void setOnNewValueListener(OnNewValueListener listener) {
        this.listener = listener;
    }
}
