/*
 * Text setting that accepts only whole numbers inside a settable range, adding a range check on
 * top of its parent's blank check.
 */
package com.ralrerix.android.ui.view.setting;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;

import com.ralrerix.android.resources.StringResourceIds;

public class IntegerSettingEditText
        extends SettingEditText {

    /**
     * Until setRange is called, the defaults allow any non-negative int; both bounds are
     * inclusive.
     */
    private int minValue = 0;
    private int maxValue = Integer.MAX_VALUE;

    public IntegerSettingEditText(Context context) {
        super(context);
    }

    public IntegerSettingEditText(Context context, AttributeSet set) {
        super(context, set);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    public void setRange(int min, int max) {
        minValue = min;
        maxValue = max;
    }

    @Override
    protected String validate(Editable s) {
        String error = super.validate(s);
        if (error == null) {
            try {
                // Text that is not a number, or is too large for an int, throws and gets the same
                // message as an out-of-range value. Example: with a range of 1 to 10 and input 12,
                // the first %@ in the message becomes 1 and the second becomes 10.
                int value = Integer.valueOf(s.toString());
                if (value > maxValue || value < minValue) {
                    error = getContext().getString(StringResourceIds.NUM_ANSWER_SIZE)
                            .replaceFirst("%@", String.valueOf(minValue))
                            .replaceFirst("%@", String.valueOf(maxValue));
                }
            } catch (NumberFormatException e) {
                error = getContext().getString(StringResourceIds.NUM_ANSWER_SIZE)
                        .replaceFirst("%@", String.valueOf(minValue))
                        .replaceFirst("%@", String.valueOf(maxValue));
            }
        }
        return error;
    }
}
