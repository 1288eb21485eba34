/*
 * Holds one column width string read from the "w" key, and turns a JSON array of such objects into
 * an array with one entry per index.
 */
package com.ralrerix.android.document;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public class ColumnWidth implements Serializable {
	private String width;
	
	public static ColumnWidth[] fromJsonArray(JSONArray json) {
		if (json == null) {
			return null;
		}
		
		ColumnWidth[] widthArray = new ColumnWidth[json.length()];
		for (int i = 0; i < json.length(); ++i) {
			// An entry that is not an object gives a ColumnWidth with a null width, whose getValue
			// returns 0.
			JSONObject jsonObj = json.optJSONObject(i);
			widthArray[i] = fromJson(jsonObj);
		}
		
		return widthArray;
	}
	
	static ColumnWidth fromJson(JSONObject json) {
		ColumnWidth w = new ColumnWidth();
		w.parseJson(json);
		return w;
	}
	
	private void parseJson(JSONObject json) {
		if (json == null) {
			return;
		}
		
		width = json.optString("w");
	}
	
	/**
	 * Drops the last two characters as a unit suffix, so "120.5px" gives 120.5. A missing or empty
	 * width gives 0.
	 */
	public double getValue() {
		if (width == null || width.isEmpty()) {
			return 0;
		}
		// A width of one character, such as "5", makes substring throw. A width of exactly two
		// characters leaves "", which parseDouble rejects.
		return Double.parseDouble(width.substring(0, width.length() - 2));
	}
}
