/*
 * Accepts phone numbers with at least ten digits, written only with digits, spaces, hyphens,
 * parentheses, dots and plus signs, and not starting with a hyphen.
 */
package com.ralrerix.android.data.validation;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.resources.StringResourceIds;

public class PhoneValidator extends PatternValidator {

    public PhoneValidator() {
        super("^(?!-)[ \\d\\-\\(\\)\\.\\+]+$", MstrApplication.getInstance().getApplicationContext());
    }

    @Override
    public boolean isValid(String value) {
        // Digits are counted first, so '(123) 456-789', with nine digits, gets the digit message
        // before the character pattern runs.
        String digits = new String(value).replaceAll("[^\\d]+", "");
        if (digits.length() < 10) {
            errorMessage = context.getString(StringResourceIds.PHONE_NUMBER_DIGITS);
            return false;
        }

        if (!super.isValid(value)) {
            errorMessage = context.getString(StringResourceIds.PHONE_NUMBER_INVALID_CHARACTERS);
            return false;
        }

        return true;
    }
}
