/*
 * Parses a type-13 text field that adds an "em" flag and a value key.
 */
package com.ralrerix.android.data.validation.dictionary;

import org.json.JSONObject;

public class TextDefinition extends FieldDefinition {
    private boolean emailEnabled;
    private String valueKey;        

    public TextDefinition() {
    	this.type = 13;
    }

    @Override
    public void parseJson(JSONObject json) {
        super.parseJson(json);
        emailEnabled = json.optBoolean("em");
        // Read from "k", the same entry as the base key; DecimalField returns it as the label.
        valueKey = json.optString("k");
    }
    
    public String getValueKey() {
    	return valueKey;
    }

	public boolean isEmailEnabled() {
		return emailEnabled;
	}    
}
