/*
 * Defines a type-6 field that keeps only the common definition fields.
 */
package com.ralrerix.android.data.validation.dictionary;

import org.json.JSONObject;

public class SeparatorDefinition extends FieldDefinition {

    public SeparatorDefinition() {
    	this.type = 6;
    }

    @Override
    public void parseJson(JSONObject json) {
        super.parseJson(json);
        int interval = json.optInt("itv");
    }
}
