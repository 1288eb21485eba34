/*
 * Settings node whose inherited json field is the given JSONObject.
 */
package com.ralrerix.android.config;

import org.json.JSONObject;

public class JsonPrompt extends SettingsNode {

    public JsonPrompt(JSONObject jsonObject) {
        super();
        json = jsonObject;
    }
}
