/*
 * Parses a type-1 text field: length limits, numeric bounds, flags that turn the numeric bounds
 * on, a validation mode and a pattern. ValidatedFieldBuilder turns these settings into a validator
 * chain.
 */
package com.ralrerix.android.data.validation.dictionary;

import org.json.JSONObject;

public class TextFieldDefinition extends FieldDefinition {
    private int maxLength;
    private int minLength;
    private double max;
    private double min;
    private int validationMode;
    private String pattern;
    private boolean passwordMode;
    private boolean emailMax;
    private boolean emailMin;

    public TextFieldDefinition() {
    	this.type = 1;
    }

    @Override
    public void parseJson(JSONObject json) {
        super.parseJson(json);
        int defaultLength = json.optInt("wm");
        double defaultValue = json.optDouble("w");
        // A missing "ml" or "mnl" reads as 0.
        maxLength = json.optInt("ml");
        minLength = json.optInt("mnl");
        passwordMode = json.optBoolean("psw");
        // These flags decide whether ValidatedFieldBuilder applies the numeric max and min at all.
        emailMax = json.optBoolean("emax");
        emailMin = json.optBoolean("emin");
        // A missing bound is NaN and is ignored unless its "emax" or "emin" flag is set.
        max = json.optDouble("max");
        min = json.optDouble("min");
        // Codes 1 to 5 select phone, email, zip, SSN or pattern validation in
        // ValidatedFieldBuilder; any other code adds no format check.
        validationMode = json.optInt("vm");
        // Used only with mode 5, where the builder anchors it with "^" and "$".
        pattern = json.optString("rgx");
    }

    public int getMaxLength() {
        return maxLength;
    }

    public double getMax() {
        return max;
    }

    public int getMinLength() {
        return minLength;
    }

    public double getMin() {
        return min;
    }

    public String getPattern() {
        return pattern;
    }

    public int getValidationMode() {
        return validationMode;
    }

	public boolean isEmailMax() {
		return emailMax;
	}

	public boolean isEmailMin() {
        return emailMin;
    }

	public boolean isPasswordMode() {
		return passwordMode;
	}       
}
