/*
 * Wraps a JSONObject so an int can be read with a fallback: the fallback is used only when the key
 * is absent, and a present but non-numeric value yields optInt's default of 0.
 */
package com.ralrerix.android.ui.view.multimedia;

import org.json.JSONObject;

public class JsonConfig {
    private JSONObject json;

    public JsonConfig(JSONObject json) {
        this.json = json;
    }

    public int getIntOr(String key, int or) {
        if (!json.has(key)) {
            return or;
        }
        return json.optInt(key);
    }

    public boolean isNull() {
        return json == null;
    }
}
