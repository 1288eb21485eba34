/*
 * Fails a blank value only when required is true; otherwise every value passes. Either way it
 * records whether the value is blank in the inherited empty flag.
 */
package com.ralrerix.android.data.validation;

import android.content.Context;
import android.util.Log;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.resources.StringResourceIds;

public class RequiredValidator extends ChainedValidator {
    private boolean required;

    public RequiredValidator(boolean required, Context context) {
        super(context);
        this.required = required;
    }

    @Override
    public boolean check(String value) {
        Log.d("TextRequiredValidator", "required" + required);
        empty = value == null || value.trim().length() == 0;
        if (required) {
            if (empty) {
                errorMessage = context.getString(StringResourceIds.THIS_FIELD_IS_REQUIRED);
                return false;
            }
        }

        return true;
    }

    /**
     * Joins sameGroup's chain and uses the application context rather than one passed in.
     */
    public RequiredValidator(FieldValidator sameGroup, boolean required) {
        super(sameGroup, MstrApplication.getInstance().getApplicationContext());
        this.required = required;
    }
}
