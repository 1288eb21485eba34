/*
 * Reads a type-2 definition that carries a stacked flag and up to two value strings taken from the
 * "vls" array.
 */
package com.ralrerix.android.data.validation.dictionary;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListDefinition extends FieldDefinition {

    private boolean stacked;
    private ArrayList<String> values;

    public ListDefinition() {
    	this.type = 2;
    }

    @Override
    public void parseJson(JSONObject json) {
        super.parseJson(json);
        int stl = json.optInt("stl");
        // Only "stl":1 means stacked; a missing key reads as 0.
        stacked = stl == 1;
        JSONArray jsonArray = json.optJSONArray("vls");
        // Created when absent so getValues never returns null after a parse. A second parse adds
        // to the same list.
        if(values == null) values = new ArrayList<String>();
        // Only the first two "v" entries are kept, and only when the array has at least two; for
        // example, three entries give two values and one entry gives none.
        if(jsonArray != null && jsonArray.length() >= 2) {
        	values.add(jsonArray.optJSONObject(0).optString("v")); 
        	values.add(jsonArray.optJSONObject(1).optString("v"));
        }
    }
    
    public ArrayList<String> getValues() {
		return values;
	}

	public boolean isStacked() {
		return stacked;
	}    
}
