/*
 * Builds one FormElement title per entry of a JSON array and serves the titles by index.
 */
package com.ralrerix.android.document;

import java.io.Serializable;

import org.json.JSONArray;

public class TitleList implements Serializable {

	private FormElement titles[];
	
	public TitleList() {
		
	}
	public static TitleList fromJsonArray(JSONArray titlesJson) {
		TitleList titleInfo = new TitleList();
		titleInfo.parseTitles(titlesJson);
		return titleInfo;
	}
	
	private void parseTitles(JSONArray jsonArray) {
		// A null array leaves titles null, so getTitleCount returns 0 and getTitle returns null.
		if(jsonArray == null) {
			return;
		}
		
		titles = new FormElement[jsonArray.length()];
		for (int i = 0; i < jsonArray.length(); i++) {
			titles[i] = FormElement.fromJson(jsonArray.optJSONObject(i));
		}
	
	}
	
	public int getTitleCount() {
		return (titles == null) ? 0 : titles.length;
	}
	
	/**
	 * For a non-empty list, index must be in 0..getTitleCount()-1.
	 */
	public FormElement getTitle(int index) {
		return (titles == null || titles.length == 0) ? null : titles[index];
	}
	
	
}
