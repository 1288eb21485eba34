/*
 * Looks up a dossier or a shortcut and returns either whether the current user owns it or its
 * shortcut ID. isShortcut chooses the endpoint and where in the reply the answer is read. returnId
 * chooses between a Boolean result and a String result.
 */
package com.ralrerix.android.request;

import com.ralrerix.android.config.Project;

import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class ShortcutOwnerTask extends BaseRequestTask {

    protected String objectIdValue;
    protected String objectType;
    protected boolean isShortcut = false;

    private boolean includeDefaults = true;
    private boolean includeTOC = false;
    private boolean returnId = false;

    public ShortcutOwnerTask(String objectId, String objectType, boolean isShortcut) {
        this.objectIdValue = objectId;
        this.objectType = objectType;
        this.isShortcut = isShortcut;
    }

    public ShortcutOwnerTask(String projectName, String objectId, String objectType, boolean isShortcut) {
        // Works like the three-argument form and also sets the project by name.
        this(objectId, objectType, isShortcut);
        setProjectName(projectName);
    }

    public void setIncludeDefaults(boolean includeDefaults) {
        this.includeDefaults = includeDefaults;
    }

    public void setIncludeTOC(boolean includeTOC) {
        this.includeTOC = includeTOC;
    }

    public void setReturnId(boolean returnId){
        this.returnId = returnId;
    }

    @Override protected Call<ResponseBody> createCall(String authToken) {
        if (!isShortcut) {
            // For a dossier, includeDefaults and includeTOC are sent as arguments next to the
            // fixed 1.
            return buildRetrofit((Project) null).create(MstrRestApi.class)
                    .getDossierInstance(buildHeaders(authToken), objectIdValue, objectType, 1, includeDefaults, includeTOC);
        } else {
            // For a shortcut, includeDefaults is not sent, and includeTOC appears in the map only
            // when it is true.
            Map<String, Object> params = new HashMap<>();
            if (includeTOC) {
                params.put("includeTOC", true);
            }

            return buildRetrofit((Project) null).create(MstrRestApi.class).getShortcut(buildHeaders(authToken),
                    objectIdValue, objectType, params);
        }
    }

    @Override
    protected Object parseResponse(Response<ResponseBody> response) throws Exception {
        String body = readResponseBody(response);
        if (body == null || body.isEmpty()) {
            // An empty reply gives false, even when returnId asks for an ID.
            return false;
        } else {
            Object res = null;
            JSONObject jo = new JSONObject(body);
            if(returnId){
                if (isShortcut) {
                    // optString returns an empty string when "id" is missing.
                    res = jo.optString("id");
                } else {
                    JSONObject shortcut = jo.optJSONObject("shortcut");
                    // Without a "shortcut" object, the ID result is null.
                    res = shortcut!=null? shortcut.optString("id") : null;
                }
            }else {
                if (isShortcut) {
                    res = jo.optBoolean("ownedByCurrentUser", false);
                } else {
                    JSONObject shortcut = jo.optJSONObject("shortcut");
                    // Ownership defaults to false when either the flag or the "shortcut" object is
                    // missing.
                    res = shortcut != null ? shortcut.optBoolean("ownedByCurrentUser", false) : false;

                }
            }
            return res;
        }
    }
}
