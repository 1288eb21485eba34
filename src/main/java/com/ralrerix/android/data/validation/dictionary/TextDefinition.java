package com.ralrerix.android.data.validation.dictionary;

import org.json.JSONObject;

/**
 * Definition read for "t" 13, the barcode field (editor type 12, DecimalField), adding the
 * match flag and the match key.
 */
public class TextDefinition extends FieldDefinition {
    private boolean emailEnabled;
    private String valueKey;        

    public TextDefinition() {
    	this.type = 12;
    }

    @Override
    public void parseJson(JSONObject json) {
        super.parseJson(json);
        emailEnabled = json.optBoolean("em");
        // Re-reads "k", so valueKey always equals the inherited key.
        valueKey = json.optString("k");
    }
    
    public String getValueKey() {
    	return valueKey;
    }

	public boolean isEmailEnabled() {
		return emailEnabled;
	}    
}
