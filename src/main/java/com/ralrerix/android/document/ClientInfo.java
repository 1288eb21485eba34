/*
 * Holds a client id, type and utm value copied from JSON by parseJson; until then they stay null,
 * 0 and 0.
 */
package com.ralrerix.android.document;

import org.json.JSONObject;

public class ClientInfo {
    private int type;

    private String clientId;

    private long utm;

    void parseJson(JSONObject obj) {
        clientId = obj.optString("cid");
        type = obj.optInt("tp");
        utm = obj.optLong("utm");
    }

    public int getType() {
        return type;
    }

    public long getUtm() {
        return utm;
    }

    public String getClientId() {
        return clientId;
    }
}
