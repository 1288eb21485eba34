/*
 * Describes one item as JSON, exposing its type ("tp"), frame ("fd") and resources ("rs"). Each
 * accessor builds its wrapper on the first call and returns the same instance after that. A
 * missing "fd" or "rs" child is passed as null into ServerInfo or OfflineInfo.
 */
package com.ralrerix.android.config;

import org.json.JSONObject;

public class ItemDescriptor {

    protected JSONObject json;
    
    private ValueHolder<Integer> type;
    
    private OfflineInfo resources;

    private ServerInfo frame;
    
    ItemDescriptor(JSONObject object) {
        json = object;
    }
    
    public ServerInfo getFrame() {
        if (frame == null) {
            frame = new ServerInfo(json.optJSONObject("fd"));
        }
        return frame;
    }
    
    public OfflineInfo getResources() {
        if (resources == null) {
            resources = new OfflineInfo(json.optJSONObject("rs"));
        }
        return resources;
    }
    
    public ValueHolder<Integer> getType() {
        if (type == null) {
            // Bound to this object's "tp" key, so setValue on the result writes directly into the
            // item's JSON.
            type = new BasicSetting.IntegerSetting(json, "tp");
        }
        return type;
    }

}
