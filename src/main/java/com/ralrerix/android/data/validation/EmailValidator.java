/*
 * Validates an email address in three steps, each with its own message: an '@' must exist, a '.'
 * must follow it, and the whole string must match the address pattern.
 */
package com.ralrerix.android.data.validation;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.resources.StringResourceIds;

public class EmailValidator extends PatternValidator {

    public EmailValidator() {
        super("^([a-zA-Z0-9\\_\\.\\-])+@(([a-zA-Z0-9\\-])+[\\.])+([a-zA-Z0-9]{2,})$",
                MstrApplication.getInstance().getApplicationContext());
    }

    @Override
    public boolean isValid(String s) {
        int position = s.indexOf('@');
        if (position == -1) {
            errorMessage = context.getString(StringResourceIds.EMAIL_MISSING_AT_SIGN);
            return false;
        }

        String domain = s.substring(position);
        position = domain.indexOf('.');
        if (position == -1) {
            errorMessage = context.getString(StringResourceIds.EMAIL_MISSING_PERIOD);
            return false;
        }

        if (!super.isValid(s)) {
            errorMessage = context.getString(StringResourceIds.EMAIL_INVALID);
            return false;
        }

        return true;
    }
}
