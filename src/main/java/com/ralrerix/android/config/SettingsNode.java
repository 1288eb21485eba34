/*
 * Base class for config nodes; subclasses assign json in their constructors, and each factory
 * returns a new setting bound to it, with dotted keys reaching nested objects.
 */
package com.ralrerix.android.config;

import org.json.JSONObject;

public class SettingsNode {
    protected JSONObject json;

    public ValueHolder<Boolean> booleanSetting(String key) {
        return new BasicSetting.BooleanSetting(json, key);
    }

    public ValueHolder<Integer> integerSetting(String key) {
        return new BasicSetting.IntegerSetting(json, key);
    }

    public ValueHolder<String> stringSetting(String key) {
        return new BasicSetting.StringSetting(json, key);
    }

    /**
     * Returns the wrapped object itself, so changes to it are visible through this node.
     */
    public JSONObject getJson() {
        return json;
    }
}
