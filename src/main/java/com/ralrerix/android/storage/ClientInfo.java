/*
 * Wraps a JSON object and reads cid, utm and tp from its nested "ci" object, giving null or zero
 * when that object is absent.
 */
package com.ralrerix.android.storage;

import org.json.JSONObject;

public class ClientInfo {
    private JSONObject root;
    private JSONObject info;

    public ClientInfo(final JSONObject clientinfo) {
        root = clientinfo;
        // optJSONObject yields null when "ci" is missing or not an object; each getter checks for
        // that.
        info = root.optJSONObject("ci");
    }

    public String getCid() {
        if (info != null)
            return info.optString("cid");
        return null;
    }

    public long getUtm() {
        if (info != null)
            return info.optLong("utm");
        return 0;
    }

    public int getTp() {
        if (info != null)
            return info.optInt("tp");
        return 0;
    }
}
