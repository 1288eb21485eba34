/*
 * Typed views over a single key of a JSON object, used by the config classes to read, write and
 * test one setting. The constructor resolves a dotted key to the nested object and final key. The
 * Boolean, Integer and String subclasses supply getValue through org.json's opt readers, which
 * return false, 0 or an empty string when the key is absent, so isSet is the way to tell a missing
 * value from a default.
 */
package com.ralrerix.android.config;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BasicSetting<T> implements ValueHolder<T> {

    protected String key;

    protected JSONObject json;

    public BasicSetting(JSONObject object, String key) {
        // For example, "a.b.c" moves json to object.a.b and keeps "c" as the key.
        if (key.contains(".")) {
            // dotted keys walk down nested objects; the last part is the key
            String[] pathes = key.split("\\.");
            for (int i = 0; i < pathes.length - 1; i++) {
                object = object.optJSONObject(pathes[i]);
            }
            this.key = pathes[pathes.length - 1];
        } else {
            this.key = key;
            json = object;
        }
        // Runs for both branches, so json holds the innermost object that was reached.
        json = object;
    }

    @Override
    public boolean isSet() {
        return json.has(key);
    }
    
    @Override
    public void setValue(T value) {
        try {
            // With org.json, putting a null value removes the key, after which isSet reports
            // false.
            json.put(key, value);
        } catch(JSONException e) {
            Log.d("BasicSetting", "Exception while setting value", e);
        }
    }
    
    public static class BooleanSetting extends BasicSetting<Boolean> {
        public BooleanSetting(JSONObject object, String key) {
            super(object, key);
        }

        @Override
        public Boolean getValue() {
            return json.optBoolean(key);
        }
    }

    public static class IntegerSetting extends BasicSetting<Integer> {
        public IntegerSetting(JSONObject object, String key) {
            super(object, key);
        }

        @Override
        public Integer getValue() {
            return json.optInt(key);
        }
    }

    public static class StringSetting extends BasicSetting<String> {
        public StringSetting(JSONObject object, String key) {
            super(object, key);
        }

        @Override
        public String getValue() {
            return json.optString(key);
        }
    }

}
