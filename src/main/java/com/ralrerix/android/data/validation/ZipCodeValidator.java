/*
 * Accepts a five-digit code with an optional four-digit extension and, on failure, replaces the
 * parent's message with a digits-specific string resource.
 */
package com.ralrerix.android.data.validation;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.resources.StringResourceIds;

public class ZipCodeValidator extends PatternValidator {

	public ZipCodeValidator() {
		// For example, "12345", "12345-6789", "12345 6789" and "123456789" match, while "1234" and
		// "12345-678" do not.
		super("^\\d{5}([- ]?\\d{4})?$", MstrApplication.getInstance().getApplicationContext());
	}

    @Override
    public boolean isValid(final String s) {
		if(!super.isValid(s)) {
			errorMessage = context.getString(StringResourceIds.ZIP_CODE_DIGITS);
			return false;
		}
		return true;
    }   
}
