/*
 * Credentials-based prompt that keeps an optional single value as a PropertyBag mirrored under the
 * "svp" key of the backing JSON. The constructor builds the bag only when that key holds an
 * object, and setPromptValue updates both the field and the JSON.
 */
package com.ralrerix.android.config;

import com.ralrerix.android.utils.logging.MstrLog;

import org.json.JSONException;
import org.json.JSONObject;

public class SingleValuePrompt extends Credentials2 {

    private PropertyBag promptValue;

    public SingleValuePrompt(JSONObject jsonObject) {
        super(jsonObject);
        JSONObject valueJson = jsonObject.optJSONObject("svp");
        if (valueJson != null) {
            promptValue = new PropertyBag(valueJson);
        }
    }

    public void setPromptValue(PropertyBag promptValue) {
        this.promptValue = promptValue;
        // Writing the bag's JSON back keeps the stored JSON in step with the field.
        writeValueJson(promptValue.getJson());
    }

    /**
     * True when the auth mode asks for a user name (not 2 or 64) and none is stored, the same rule
     * as network.Credentials2.needsLogin.
     */
    public boolean isRequired() {
        int authMode = getAuthMode();
        return authMode != 2 && authMode != 64 && getLogin().isEmpty();
    }

    public PropertyBag getPromptValue() {
        return this.promptValue;
    }

    private void writeValueJson(JSONObject value) {
        try {
            json.putOpt("svp", value);
        } catch (JSONException e) {
            // A JSONException is logged and ignored, so on failure the field can hold a value that
            // the JSON does not.
            MstrLog.ignoreThrowable(e);
        }
    }
}
