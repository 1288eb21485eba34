/*
 * Reads a viewport JSON object and keeps only its orientation, 0 when absent; a null object leaves
 * it unchanged.
 */
package com.ralrerix.android.document;

import org.json.JSONObject;

public class Viewport {

	private int orientation;
	
	void parseJson(JSONObject viewPortJSON) {
		
		if(viewPortJSON == null) {
			return;
		}
		
		int width = viewPortJSON.optInt("width");
		int height = viewPortJSON.optInt("height");
		orientation = viewPortJSON.optInt("orientation");
		double density = viewPortJSON.optDouble("density");
	}
	
	public int getOrientation() {
		return orientation;
	}
}
