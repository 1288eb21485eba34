/*
 * Parses a type-10 option list: a selectable flag from "stl" and an ordered list of name/value
 * pairs from "vls".
 */
package com.ralrerix.android.data.validation.dictionary;

import android.util.Pair;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class OptionListDefinition extends FieldDefinition {
	private boolean selectable;
	private ArrayList<Pair<String, String>> options;

    public OptionListDefinition() {
    	this.type = 10;
    }

    @Override
    public void parseJson(JSONObject json) {
        super.parseJson(json);
        int stl = json.optInt("stl");
        // Only "stl":1 gives true; StarRatingField turns this into dot style instead of star
        // style.
        selectable = stl == 1;
        JSONArray jsonArray = json.optJSONArray("vls");
	    if(options == null) options = new ArrayList<Pair<String, String>>();
	    // A missing array gives an empty list rather than null.
	    int length = jsonArray != null ? jsonArray.length() : 0;
	    for(int i = 0; i < length; i++) {
	        JSONObject object = jsonArray.optJSONObject(i);
	        // Each pair stores the name first and the value second, in array order.
	        Pair<String, String> pair = new Pair<String, String>(object.optString("n"), object.optString("v"));
	        options.add(pair);
	    }
    }

	public ArrayList<Pair<String, String>> getOptions() {
		return options;
	}

	public boolean isSelectable() {
		return selectable;
	}    
}
