/*
 * Holds a list of items under "sobs" plus an "oi" prompt, each built on first access and cached.
 */
package com.ralrerix.android.config;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerInfoList {

	private JsonPrompt info;

	private List<ItemDescriptor> items;

	private JSONObject json;

	ServerInfoList(JSONObject object) {
		json  = object;
	}

	public JsonPrompt getInfo() {
		if (info == null) {
			info = new JsonPrompt(json.optJSONObject("oi"));
		}
		return info;
	}

	public List<ItemDescriptor> getItems() {
		if (items == null) {
			items = new ArrayList<ItemDescriptor>();
			// A null object or a missing "sobs" array leaves the list empty rather than null.
			JSONArray array = json == null ? null : json.optJSONArray("sobs");
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					// optJSONObject gives null for a non-object entry, so that position still
					// receives an ItemDescriptor.
					items.add(new ItemDescriptor(array.optJSONObject(i)));
				}
			}
		}
		// The cached list itself is returned, so edits by callers persist across calls.
		return items;
	}

}
