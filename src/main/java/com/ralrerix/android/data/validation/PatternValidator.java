/*
 * Accepts a value only when the whole string matches the given regex, since String.matches anchors
 * at both ends; subclasses run this check after their own tests.
 */
package com.ralrerix.android.data.validation;

import android.content.Context;

import com.ralrerix.android.resources.StringResourceIds;

public class PatternValidator extends FieldValidator {
    private String pattern;

    public PatternValidator(String pattern, Context context) {
        super(context);
        this.pattern = pattern;
    }

    @Override
    public boolean isValid(String s) {
        if (!s.matches(pattern)) {
            errorMessage = context.getString(StringResourceIds.INVALID_MSG_CONTENT);
            return false;
        }
        return true;
    }
}
