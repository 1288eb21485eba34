/*
 * Holds a JSON map of styles: fromJson uses the nested "css" object when that key exists,
 * otherwise the whole input, and getStyle looks a key up in it.
 */
package com.ralrerix.android.document;

import org.json.JSONObject;

/**
 * CSS style objects, looked up by key.
 */

public class CssStyles {

	static CssStyles fromJson(JSONObject cssJson) {
		CssStyles styles = new CssStyles();
		styles.parseCss(cssJson);
		return styles;
	}
	
	private JSONObject cssObject;
	private String cssName;

	private void parseCss(JSONObject cssJson) {
		// If "css" holds something other than an object, cssObject stays null and getStyle returns
		// null for every key.
		if (cssJson.has("css")) {
			cssName = cssJson.optString("css");
			cssObject = cssJson.optJSONObject("css");
		} else {
			cssObject = cssJson;
		}
	}

	public JSONObject getStyle(String cell) {
		if (cssObject == null) {
			return null;
		}
		return cssObject.optJSONObject(cell);
	}
	
	public String getCssName() {
		return cssName;
	}
}
