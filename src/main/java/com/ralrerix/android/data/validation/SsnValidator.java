/*
 * Validates a nine-digit number. The digit count is checked first, then a pattern that bars 000,
 * 666 or a leading 9 in the first three digits, 00 in the middle two and 0000 in the last four.
 */
package com.ralrerix.android.data.validation;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.resources.StringResourceIds;

public class SsnValidator extends PatternValidator {

    public SsnValidator(boolean digitsOnly) {
        // With digitsOnly false, the groups must be split by whitespace or a hyphen, so
        // '123456789' fails the pattern.
        super(digitsOnly ? "^(?!(000|666|9))\\d{3}(?!00)\\d{2}(?!0000)\\d{4}$"
                        : "^(?!(000|666|9))\\d{3}(\\s|-)(?!00)\\d{2}(\\s|-)(?!0000)\\d{4}$",
                MstrApplication.getInstance().getApplicationContext());
    }

    @Override
    public boolean isValid(String value) {
        String digits = new String(value).replaceAll("[^\\d]+", "");
        if (digits.length() < 9) {
            errorMessage = context.getString(StringResourceIds.SOCIAL_NUMBER_DIGITS);
            return false;
        }

        if (!super.isValid(value)) {
            errorMessage = context.getString(StringResourceIds.SOCIAL_NUMBER_INVALID);
            return false;
        }

        return true;
    }
}
