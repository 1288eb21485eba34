/*
 * Holds a JSON object, never null after construction, with a string setter and a lazily built,
 * cached array of its key names.
 */
package com.ralrerix.android.config;

import com.ralrerix.android.utils.logging.MstrLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PropertyBag {

    protected JSONObject json;
    String[] keys;

    public PropertyBag(JSONObject jsonObject) {
        json = (jsonObject == null) ? new JSONObject() : jsonObject;
    }

    public void putValue(String value, String key) {
        try {
            // putOpt ignores a null key or value, so putValue(null, k) leaves any existing entry
            // unchanged.
            json.putOpt(key, value);
        } catch (JSONException e) {
            MstrLog.ignoreThrowable(e);
        }
    }

    /**
     * The array is built once and reused, so keys added later through putValue do not appear in
     * it; an object with no names gives null.
     */
    public String[] getKeys() {
        if (keys != null) {
            return keys;
        }

        JSONArray names = json.names();

        if (names == null) {
            return null;
        }

        keys = new String[names.length()];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = names.optString(i);
        }

        return keys;
    }

    public JSONObject getJson() {
        return json;
    }}
