/*
 * Reads a session description JSON: its "tp" type, plus lazily created, cached wrappers around the
 * "cst", "fd" and "rs" sub-objects. A project id is looked up only for types 3 and 4, from "rs" or
 * "fd" respectively, descending into an "oi" object when present; any missing piece gives null.
 */
package com.ralrerix.android.config;

import org.json.JSONObject;

public class SessionInfo {

    protected JSONObject json;
    private ToolbarConfig customInfo;
    private ServerInfo folderInfo;
    private ServerInfoList resourceInfo;

    public SessionInfo(JSONObject json) {
        this.json = json;
    }

    public SessionInfo() {
        this.json = new JSONObject();
    }

    public ToolbarConfig getCustomInfo() {
        if (customInfo == null) {
            customInfo = new ToolbarConfig(json.optJSONObject("cst"));
        }
        return customInfo;
    }

    public ServerInfo getFolderInfo() {
        if (folderInfo == null) {
            folderInfo = new ServerInfo(json.optJSONObject("fd"));
        }
        return folderInfo;
    }

    public String getProjectId() {
        int type = getType();
        if (type != 3 && type != 4) {
            return null;
        }

        String projectId = null;

        try {
            // Example: type 4 with "fd" set to {oi: {pid: "X"}} gives "X"; the same "pid" placed
            // directly in "fd" also gives "X".
            JSONObject json = this.json.getJSONObject(type == 3 ? "rs" : "fd");
            if (json.has("oi")) {
                json = json.getJSONObject("oi");
            }
            projectId = json.getString("pid");
        } catch (Exception e) {
        }

        return projectId;
    }

    public ServerInfoList getResourceInfo() {
        if (resourceInfo == null) {
            resourceInfo = new ServerInfoList(json.optJSONObject("rs"));
        }
        return resourceInfo;
    }

    public int getType() {
        return json.optInt("tp");
    }
}
