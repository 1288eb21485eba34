/*
 * Wraps offline JSON and lazily builds and caches a JsonPrompt from its "oi" child.
 */
package com.ralrerix.android.config;

import org.json.JSONObject;

public class OfflineInfo {

	private JSONObject json;
	private JsonPrompt info;

	public OfflineInfo(JSONObject object) {
		json = object;
	}

	public JsonPrompt getInfo() {
		if (info == null) {
			info = new JsonPrompt(json.optJSONObject("oi"));
		}
		return info;
	}

}
