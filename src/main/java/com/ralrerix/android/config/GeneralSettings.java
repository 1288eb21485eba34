/*
 * Read-only view of general settings; each getter falls back to a fixed default (0, 4 or false)
 * when its key is missing.
 */
package com.ralrerix.android.config;

import org.json.JSONObject;

public class GeneralSettings extends SettingsNode {

    GeneralSettings(JSONObject object) {
        json = object;
    }

    public long getTimeOfDay() {
        return json.optLong("tod", 0);
    }

    public int getUiMode() {
        return json.optInt("ui", 4);
    }

    public boolean isCoEnabled() {
        return json.optBoolean("co", false);
    }

    public boolean isEbsEnabled() {
        return json.optBoolean("ebs", false);
    }

    public boolean isWifiOnly() {
        return json.optBoolean("wo", false);
    }

    /**
     * Starts from an empty object, so every getter returns its default.
     */
    public GeneralSettings() {
        json = new JSONObject();
    }
}
