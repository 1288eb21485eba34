/*
 * Parses a type-9 field that adds a single-line flag; a missing "sgl" reads as false.
 */
package com.ralrerix.android.data.validation.dictionary;

import org.json.JSONObject;

public class SingleLineFlagDefinition extends FieldDefinition {
    private boolean singleLine;

    public SingleLineFlagDefinition() {
    	this.type = 9;
    }

    @Override
    public void parseJson(JSONObject json) {
        super.parseJson(json);
        singleLine = json.optBoolean("sgl");
    }

    public boolean isSingleLine() {
        return singleLine;
    }
}
