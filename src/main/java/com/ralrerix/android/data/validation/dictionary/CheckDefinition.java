/*
 * Reads the settings for dictionary type code 8: the base field keys plus a maximum length, a
 * precision and several display flags, all exposed through read-only getters.
 */
package com.ralrerix.android.data.validation.dictionary;

import org.json.JSONObject;

public class CheckDefinition extends FieldDefinition {

    private boolean strict;
    private int maxLength;
    private int precision;
    private boolean showInputWhenChecked;
    private boolean showPassword;

    /**
     * Type 8 is the code that FieldDefinition.fromJson maps to this class.
     */
    public CheckDefinition() {
    	this.type = 8;
    }

    @Override
    public void parseJson(JSONObject json) {
        super.parseJson(json);
        // The base parse has just filled displayMode from "dm", so this must come after
        // super.parseJson; for example, "dm":1 gives strict true and any other value gives false.
        strict = displayMode == 1;
        int width = json.optInt("wm");
        double value = json.optDouble("w");
        maxLength = json.optInt("ml");
        showInputWhenChecked = json.optBoolean("siwc");
        showPassword = json.optBoolean("sp");
        precision = json.optInt("pl");
    }

    public int getMaxLength() {
        return maxLength;
    }

    public int getPrecision() {
        return precision;
    }

    public boolean isStrict() {
        return strict;
    }

    public boolean isShowInputWhenChecked() {
        return showInputWhenChecked;
    }

    public boolean isShowPassword() {
        return showPassword;
    }
}
