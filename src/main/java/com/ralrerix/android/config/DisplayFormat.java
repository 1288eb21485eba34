/*
 * Wraps a format JSON object, which ToolbarConfig supplies, for the inherited SettingsNode
 * accessors.
 */
package com.ralrerix.android.config;

import org.json.JSONObject;

public class DisplayFormat extends SettingsNode {

    public DisplayFormat(JSONObject object) {
        json = object;
    }

}
