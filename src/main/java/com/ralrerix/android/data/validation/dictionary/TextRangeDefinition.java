/*
 * Parses a type-5 range whose bounds are kept as text, together with an "ict" flag.
 */
package com.ralrerix.android.data.validation.dictionary;

import org.json.JSONObject;

public class TextRangeDefinition extends FieldDefinition {
    private String maxText;
    private String minText;
    private boolean inclusive;

    public TextRangeDefinition() {
        this.type = 5;
    }

    @Override
    public void parseJson(JSONObject json) {
        super.parseJson(json);
        // The "max" and "min" entries are read as strings here, so a number like 5 becomes the
        // text "5".
        maxText = json.optString("max");
        minText = json.optString("min");
        inclusive = json.optBoolean("ict");
    }

    public String getMaxText() {
        return maxText;
    }

    public String getMinText() {
        return minText;
    }

	public boolean isInclusive() {
		return inclusive;
	}        
}
