/*
 * Loads an application configuration through the ServerConfig base and rewrites older section
 * layouts into the compact keys the rest of the code reads. The path-only constructor converts
 * "general" into "gnl" and "connectivity" into "cty", then takes the home screen URL. The second
 * constructor injects a ready "cty" object, converts "general", and in home-screen mode rebuilds
 * the URL from the first server. The settings getters feed only migrateGeneral and read through
 * getGeneral, which caches the legacy section. The icon queries search the home document's "icons"
 * array, which is cached on the first lookup.
 */
package com.ralrerix.android.config;

import com.ralrerix.android.utils.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationConfig extends ServerConfig {

    /**
     * Names from the home document's "icons" array, filled by hasIcon on its first lookup and
     * reused by every later icon query.
     */
    protected JSONArray icons;

    /**
     * The legacy "general" section, cached by getGeneral on the first read that finds it, so the
     * getters keep seeing it after migrateGeneral removes the key.
     */
    private JSONObject general;

    public ApplicationConfig(String path) {
        super(path);
        migrateGeneral();
        migrateConnectivity();
        // Runs after both migrations, so the URL is read from the already converted configuration.
        homeScreenUrl = getHomeDocumentUrl();
    }

    public ApplicationConfig(String path, JSONObject cty) {
        super(path);
        try {
            // org.json's putOpt does nothing when cty is null, so any "cty" already in json is
            // kept in that case.
            json.putOpt("cty", cty);
        } catch (JSONException e) {
        }
        migrateGeneral();
        // This constructor skips migrateConnectivity because the supplied "cty" is already in the
        // target format.
        updateUrl();
    }

    /**
     * Defaults to 1, which migrateGeneral turns into a "ccc" value of false.
     */
    private int getCacheClearMode() {
        return getGeneral() != null ? getGeneral().optInt("cacheClearMode", 1) : 1;
    }

    @Override
    public String getCid() {
        // optString yields an empty string when "id" is absent.
        return json.optString("id");
    }

    private boolean isClearCacheOnLogout() {
        return getGeneral() != null ? getGeneral().optBoolean("clearCacheOnLogout", false) : false;
    }

    private boolean isDisableAdvancedSettings() {
        return getGeneral() != null ? getGeneral().optBoolean("disableAdvancedSettings", false) : false;
    }

    private boolean isDisablePreferences() {
        return getGeneral() != null ? getGeneral().optBoolean("disablePreferences", false) : false;
    }

    /**
     * When the section is missing this returns null and looks again on the next call, since null
     * is never cached.
     */
    private JSONObject getGeneral() {
        if (general == null) {
            general = json.optJSONObject("general");
        }
        return general;
    }

    @Override
    public long getCounter() {
        // optLong gives 0 when "version" is absent or not numeric.
        return json.optLong("version");
    }

    private int getMaxLogSize() {
        return getGeneral() != null ? getGeneral().optInt("maxLogSize", 500) : 500;
    }

    private int getUpdateInterval() {
        return getGeneral() != null ? getGeneral().optInt("updateInterval", -1) : -1;
    }

    private int getLogLevel() {
        return getGeneral() != null ? getGeneral().optInt("logLevel", 0) : 0;
    }

    private int getNetworkTimeout() {
        return getGeneral() != null ? getGeneral().optInt("networkTimeout", 180) : 180;
    }

    // converts the legacy "connectivity" section into the "cty" format
    private void migrateConnectivity() {
        if (json.has("connectivity")) {
            JSONArray webServers = json.optJSONObject("connectivity").optJSONArray("webServers");
            JSONObject object = new JSONObject();
            JSONArray array = new JSONArray();
            // In home-screen mode only the first web server is carried over; for example, three
            // servers give a "wsl" array with one entry.
            int limit = isHomeScreenMode() ? 1 : webServers.length();
            try {
                for (int i = 0; i < limit; i++) {
                    JSONObject item = webServers.getJSONObject(i);
                    JSONObject node = new JSONObject();
                    // Key mapping: requestType to rt, host to nm, port to po, path to pt; absent
                    // numbers become 0 and absent strings empty.
                    node.put("rt", item.optInt("requestType"));
                    node.put("nm", item.optString("host"));
                    node.put("po", item.optInt("port"));
                    node.put("pt", item.optString("path"));
                    array.put(i, node);
                }
                object.put("wsl", array);
                // "cty" is written and "connectivity" removed only after every entry converts, so
                // a JSONException leaves the legacy section in place.
                json.put("cty", object);
                json.remove("connectivity");
            } catch (JSONException e) {
            }

        }
    }

    // converts the legacy "general" section into the "gnl" format
    private void migrateGeneral() {
        if (json.has("general")) {
            try {
                JSONObject node = new JSONObject();
                // Defaults are written even for keys the legacy section lacks; for example,
                // {"logLevel":2} yields nt 180, ll 2, mls 500, ccc false, ccl false and uptc -1.
                node.put("nt", getNetworkTimeout());
                node.put("ll", getLogLevel());
                node.put("mls", getMaxLogSize());
                // ccc is true for any mode other than 1; for example, cacheClearMode 2 gives true.
                node.put("ccc", getCacheClearMode() != 1);
                node.put("ccl", isClearCacheOnLogout());
                node.put("disableAdvancedSettings", isDisableAdvancedSettings());
                node.put("disablePreferences", isDisablePreferences());
                node.put("uptc", getUpdateInterval());
                json.put("gnl", node);
                json.remove("general");
            } catch (JSONException e) {
            }

        }
    }

    private void updateUrl() {
        if (isHomeScreenMode()) {
            // Joins the first server's project base URL and the home document path with a slash,
            // so base "B" and path "D" give "B/D", then stores the result back into the home
            // document's "url".
            homeScreenUrl = getServerAt(0).getProjectBaseUrl(true) + "/" + getHomeDocumentUrl();
            try {
                getHomeDocument().put("url", homeScreenUrl);
            } catch (JSONException e) {
            }
        }
    }

    private boolean hasIcon(String ico) {
        if (icons == null) {
            JSONObject homeDocument = getHomeDocument();
            icons = homeDocument != null ? homeDocument.optJSONArray("icons") : null;
        }
        // A missing home document or icon array counts as zero icons, and the lookup is retried on
        // the next call.
        int count = icons != null ? icons.length() : 0;
        for (int i = 0; i < count; i++) {
            if (ico.equals(icons.optString(i))) {
                return true;
            }
        }
        return false;
    }

    public boolean isToolbarModeOne() {
        JSONObject obj = getHomeDocument();
        // True only when a home document exists and its "toolbarMode" equals 1; when the key is
        // missing, the default 0 gives false.
        return obj != null ? obj.optInt("toolbarMode", 0) == 1 : false;
    }

    public void useDefaultHomeScreen() {
        if (isHomeScreenMode()) {
            json.remove("homeScreen");
            try {
                // The default home screen uses mode 0, the comments, notifications and options
                // icons, and toolbarMode 0.
                String str = "{\"mode\":0, \"homeDocument\":{ \"icons\":[\"comments\", \"notifications\", \"options\"],"
                        + "\"toolbarMode\":0}}";
                JSONObject homeScreen = JsonUtils.parseJson(str);
                json.put("homeScreen", homeScreen);
            } catch (JSONException e) {
            }
        }
    }

    public boolean hasCommentsIcon() {
        return hasIcon("comments");
    }

    public boolean hasNotificationsIcon() {
        return hasIcon("notifications");
    }

    public boolean hasOptionsIcon() {
        return hasIcon("options");
    }

}
