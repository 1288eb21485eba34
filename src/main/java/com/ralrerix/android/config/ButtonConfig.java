/*
 * Describes a toolbar button stored as a JSON object, building its action and icon accessors
 * lazily and caching them. The action comes from "act", which may be a nested object or a bare
 * integer. The icon type and URL are read from the "icn" child under "tp" and "img".
 */
package com.ralrerix.android.config;

import org.json.JSONObject;

public class ButtonConfig extends SettingsNode {

    private ValueHolder<String> iconUrl;

    private ValueHolder<Integer> iconType;

    private ItemDescriptor action;
    public ButtonConfig(JSONObject object) {
        json = object;
    }

    private JSONObject getIconObject() {
        return json.optJSONObject("icn");
    }

    public ItemDescriptor getAction() {
        if (action == null) {
            JSONObject node = json.optJSONObject("act");
            if (node == null) {
                try {
                    // A bare integer is wrapped as {"tp": n}, so "act":3 gives an action whose
                    // type reads 3; a missing "act" gives type 0.
                    node = new JSONObject().put("tp", json.optInt("act"));
                } catch(Exception e) { 
                }
            }
            action = new ItemDescriptor(node);
        }
        return action;
    }

    public ValueHolder<Integer> getIconType() {
        if (iconType == null) {
            JSONObject object = getIconObject();
            // Without an "icn" object both icon getters return null and retry on the next call.
            if (object != null) {
                iconType = new BasicSetting.IntegerSetting(object, "tp");
            }
        }
        return iconType;
    }

    public ValueHolder<String> getIconUrl() {
        if (iconUrl == null) {
            JSONObject object = getIconObject();
            if (object != null) {
                iconUrl = new BasicSetting.StringSetting(object, "img");
            }
        }
        return iconUrl;
    }

}
