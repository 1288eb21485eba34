package com.ralrerix.android.document;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Target information of a control, parsed from JSON.
 */

public class ControlTargetInfo implements Serializable {

    private String targetKeys;
    private String controlKey;
    private boolean isShowAll;
    private String keyContext;

    private String targetInfoWindowKey;

    public String getControlKey() {
        return controlKey;
    }

    /**
     * Null input leaves the fields null and false. Missing string keys become "".
     */
    public void parseJson(JSONObject obj) {
        if (obj == null) {
            return;
        }

        targetKeys = obj.optString("tks");
        controlKey = obj.optString("ckey");
        isShowAll = obj.optBoolean("all");
        keyContext = obj.optString("ck");
        // The null default makes an absent key yield null instead of "".
        targetInfoWindowKey = obj.optString("infowindowTarget", null);
        if (targetInfoWindowKey != null && targetInfoWindowKey.isEmpty()) {
            // an empty key counts as none
            targetInfoWindowKey = null;
        }
    }

    public String getTargetInfoWindowKey() {
        return targetInfoWindowKey;
    }

    public String getTargetKeys() {
        return targetKeys;
    }

    /**
     * get the flat string representing the target keys, prefixed by the info window key if there is one
     * 
     * @return targetKeys
     */
    public String getFullTargetKeys() {
        return (targetInfoWindowKey != null) ? targetInfoWindowKey
                + ((targetKeys != null && targetKeys.length() > 0) ? "\u001e"
                        + targetKeys : "") : targetKeys;
    }

    public boolean isShowAll() {
        return isShowAll;
    }

    public String getKeyContext() {
        return keyContext;
    }

}
