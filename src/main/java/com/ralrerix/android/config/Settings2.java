/*
 * Wraps the application settings JSON with typed getters that have defaults for flags, delays,
 * timeouts and display options, plus a few setters. The JSON constructor makes sure a "bss" object
 * exists and fills in five default flags without overwriting stored ones; the no-argument
 * constructor skips both steps. Most getters use opt lookups, so missing keys give defaults, while
 * getBoolean and getString throw JSONException for a missing key. The "bss" wrapper is created on
 * first use and cached.
 */
package com.ralrerix.android.config;

import android.content.res.Configuration;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.resources.PreferenceIds;
import com.ralrerix.android.utils.logging.MstrLog;

import org.json.JSONException;
import org.json.JSONObject;

public class Settings2 extends SettingsNode {

    private GeneralSettings bssSettings;

    /**
     * "mns" defaults to true and the other four to false; only absent keys are written.
     */
    private void ensureDefaults() {
        putDefault("mns", true);
        putDefault("ccc", false);
        putDefault("cfc", false);
        putDefault("cfl", false);
        putDefault("ccl", false);
    }

    private void ensureStorageObject() {
        if (!json.has("bss")) {
            try {
                json.put("bss", new JSONObject());
            } catch (JSONException e){
                MstrLog.ignoreThrowable(e);
            }
        }
    }

    /**
     * The has check keeps any value already stored, even one of another type.
     */
    private void putDefault(String key, boolean value) {
        if (!json.has(key)) {
            try {
                json.put(key, value);
            } catch (JSONException e) {
                MstrLog.ignoreThrowable(e);
            }
        }
    }

    public boolean isSlmlEnabled() {
        return json.optBoolean("slml");
    }

    public boolean isAutoLogin() {
        return json.optBoolean("aul");
    }

    public boolean isUseAuthSource() {
        return json.optBoolean("uas");
    }

    public boolean isSaveAuthEnabled() {
        return json.optBoolean("sae");
    }

    public String getStringOrDefault(String code, String defValue) {
        // this is more specific way to read strings, instead of the default getString(), which throws if not found
        return json.optString(code, defValue);
    }

    public boolean isPreferencesDisabled() {
        return json.optBoolean("disablePreferences");
    }

    public boolean getBoolean(String code) throws JSONException {
        return json.getBoolean(code);
    }

    public String getString(String code) throws JSONException {
        return json.getString(code);
    }

    public int getUpdateThreshold() {
        return json.optInt("uptc", -1);
    }

    public GeneralSettings getBssSettings() {

        // Falls back to a default-constructed GeneralSettings when "bss" is missing, e.g. after
        // the no-argument constructor; the cached object is then kept even if "bss" is added
        // later.
        if (bssSettings == null) {
            try {
                bssSettings = new GeneralSettings(json.getJSONObject("bss"));
            } catch (JSONException e) {
                bssSettings = new GeneralSettings();
            }
        }

        return bssSettings;
    }

    public long getDataDelay() {
        // Read as an int and widened to long; 0 when absent.
        return json.optInt("dd", 0);
    }

    public int getDisplayDelay() {
        // -1 when absent.
        return json.optInt("dxd", -1);
    }

    public int getDownloadRetryPeriod() {
        return json.optInt("drp", 1);
    }

    public ValueHolder<Integer> getLoggingLevels() {
        return integerSetting("ll");
    }

    public int getMaxTaskParallelism() {
        // Absent, zero or negative values all become 10, e.g. -3 gives 10 while 4 stays 4.
        int value = json.optInt("dmatp", 10);
        if (value <= 0) {
            value = 10;
        }
        return value;
    }

    public int getNetworkTimeout() {
        return json.optInt("nt", 60);
    }

    public KeyState getDisplayConfig() {
        boolean dtm = json.optBoolean("dtm", true);
        int dcn = json.optInt("dcn", 4);
        // The "dcn" value never drops below 4: a stored 2 becomes 4, while 6 stays 6.
        dcn = Math.max(dcn, 4);
        boolean drn = json.optBoolean("drn", false);
        boolean drsc = json.optBoolean("drsc", false);
        boolean drcl = json.optBoolean("drcl", false);
        return new KeyState(dtm, dcn, drn, drsc, drcl);
    }

    public long getCheckVersionInterval() {
        // Example: the default 60 becomes 60000, and a stored 5 becomes 5000.
        long result = json.optLong( "cvi", 60);
        // Convert from seconds to milliseconds
        result *= 1000;
        return result;
    }

    public boolean isSingleLogoutEnabled() {
        // When "sgl" is absent, the default comes from a boolean resource; isSystemBrowserEnabled
        // does the same for "sysbrow".
        return getBooleanOrDefault("sgl", MstrApplication.getInstance().getResources().getBoolean(PreferenceIds.supportSingleLogout));
    }

    public boolean isSystemBrowserEnabled() {
        return getBooleanOrDefault("sysbrow", MstrApplication.getInstance().getResources().getBoolean(PreferenceIds.useSystemBrowserForAuthentication));
    }

    public boolean isDxEnabled() {
        return json.optBoolean("dx", false);
    }

    public boolean isEsEnabled() {
        return json.optBoolean("es");
    }

    public boolean isFileCacheEnabled() {
        return json.optBoolean("fc");
    }

    public boolean isInOfflineMode() {
        return json.optBoolean("iom");
    }

    public boolean isPortrait() {
        // A missing "pn" reads 0, which is Android's undefined orientation, so the result is
        // false.
        return json.optInt("pn") == Configuration.ORIENTATION_PORTRAIT;
    }

    public boolean isDtmEnabled() {
        return json.optBoolean("dtm", true);
    }

    public boolean isNpcEnabled() {
        return getBooleanOrDefault("npc", false);
    }

    /**
     * "cfl": remove downloaded documents at logout.
     */
    public boolean isClearDocuments() {
        return json.optBoolean("cfl");
    }

    public boolean isCclEnabled() {
        return json.optBoolean("ccl");
    }

    /**
     * Push is on unless "mns" is explicitly false, the same flag MstrApplication.updatePushService reads.
     */
    public boolean isPushEnabled() {
        return getBooleanOrDefault("mns", true);
    }

    /**
     * The configuration has no setting of its own for this: screen shots are governed by the
     * project's "esp" privilege and the ScreenShot feature restriction, which Project checks beside it.
     */
    public boolean isTouchEnabled() {
        return true;
    }

    public boolean isDrldEnabled() {
        return json.optBoolean("drld", false);
    }

    public boolean getBooleanOrDefault(String code, boolean def) {
        return json.optBoolean(code, def);
    }

    public void setSystemBrowserEnabled(boolean useSystemBrowser){
        try {
            json.put("sysbrow", useSystemBrowser);
        } catch (JSONException e) {
            MstrLog.ignoreThrowable(e);
        }
    }

    public boolean setLandscape() {
        return setOrientation(Configuration.ORIENTATION_LANDSCAPE);
    }

    public boolean setPortrait() {
        return setOrientation(Configuration.ORIENTATION_PORTRAIT);
    }

    public Settings2(JSONObject json) {
        this.json = json;
        // Both steps write into the passed object, so the caller's JSON gains "bss" and any
        // missing defaults.
        ensureStorageObject();
        ensureDefaults();
    }

    public void setInOfflineMode(boolean inOffline) {
        try {
            json.put("iom", inOffline);
        } catch (JSONException e) {
            MstrLog.ignoreThrowable(e);
        }
    }


    public boolean isCommentingDisabled() {
        return json.optBoolean("disableCommenting");
    }

    public boolean isAdvancedSettingsDisabled() {
        return json.optBoolean("disableAdvancedSettings");
    }

    public boolean setOrientation(int nOrientation) {

        // Returns false without writing when the stored value already matches, so true means the
        // orientation changed; a failing put also gives false.
        int curr = json.optInt("pn");
        if (curr == nOrientation) {
            return false;
        }

        try {
            json.put("pn", nOrientation);
            return true;
        } catch (JSONException e) {
            return false;
        }

    }

    public void setSingleLogoutEnabled(boolean useSingleLogout) {
        try {
            json.put("sgl", useSingleLogout);
        } catch (JSONException e) {
            MstrLog.ignoreThrowable(e);
        }
    }

    /**
     * No defaults are written here, so isPushEnabled still reports true through its own default,
     * but getBoolean("mns") throws.
     */
    public Settings2() {
        this.json = new JSONObject();
    }
}
