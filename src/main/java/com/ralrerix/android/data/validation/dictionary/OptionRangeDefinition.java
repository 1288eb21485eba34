/*
 * Parses a type-14 option range: separate min and max text labels and name/value pairs read from
 * "vls" in array order.
 */
package com.ralrerix.android.data.validation.dictionary;

import android.util.Pair;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class OptionRangeDefinition extends FieldDefinition {
	private String maxText;
	private String minText;
	private ArrayList<Pair<String, String>> options;

    public OptionRangeDefinition() {
    	this.type = 14;
    }

    @Override
    public void parseJson(JSONObject json) {
        super.parseJson(json);
        // These are read as text from "maxt" and "mint", which are different keys from the numeric
        // "max" and "min".
        maxText = json.optString("maxt");
        minText = json.optString("mint");

        JSONArray jsonArray = json.optJSONArray("vls");
	    // The list is non-null after parsing even when "vls" is missing; a repeated parse adds to
	    // it.
	    if(options == null) options = new ArrayList<Pair<String, String>>();
	    int length = jsonArray != null ? jsonArray.length() : 0;
	    for(int i = 0; i < length; i++) {
	        JSONObject object = jsonArray.optJSONObject(i);
	        // The first element of each pair is "n" and the second is "v".
	        Pair<String, String> pair = new Pair<String, String>(object.optString("n"), object.optString("v"));
	        options.add(pair);
	    }             
    }

	public String getMaxText() {
		return maxText;
	}

	public String getMinText() {
		return minText;
	}

	public ArrayList<Pair<String, String>> getOptions() {
		return options;
	}
}
