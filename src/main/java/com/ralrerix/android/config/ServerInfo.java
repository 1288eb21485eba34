/*
 * Wraps server JSON, exposing its "oi" child both raw and as a cached JsonPrompt, plus a "csp"
 * flag.
 */
package com.ralrerix.android.config;

import org.json.JSONObject;

public class ServerInfo {

	private JSONObject json;

	private JSONObject oi;

	private JsonPrompt info;

	public ServerInfo(JSONObject object) {
		json = object;
	}

	public JSONObject getOi() {
		if (oi == null) {
			oi = json.optJSONObject("oi");
		}
		return oi;
	}

	public JsonPrompt getInfo() {
		if (info == null) {
			// Wraps the same "oi" object that getOi returns.
			info = new JsonPrompt(json.optJSONObject("oi"));
		}
		return info;
	}

	public boolean isCsp() {
		// A null wrapped object or a missing key gives false.
		return json != null ? json.optBoolean("csp", false) : false;
	}

}
