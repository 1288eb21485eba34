/*
 * Creates a dossier instance through newDossierInstance for the given session key and returns the
 * reply as a JSONObject. The JSON body is built from the flags and bookmark ids, unless a raw body
 * string is set, which is sent as is. The setters must run before createCall, because the body is
 * built when the call is created.
 */
package com.ralrerix.android.request;

import android.text.TextUtils;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

import com.ralrerix.android.utils.logging.MstrLog;

/**
 * 打开文档
 */
public class BookmarkStateTask extends BaseRequestTask {

    /**
     * With the defaults, the body holds only persistViewState set to true.
     */
    private boolean  resetManipulation = false;
    private boolean  persistViewState  = true;
    private boolean  resolveOnly       = false;
    private String   rawBody           = null;
    private String   sessionKey;
    private String[] bookmarkIds       = null;

    @Override
    protected Call<ResponseBody> createCall(String sessionId) {
        return buildRetrofit(projectInfo).create(MstrRestApi.class).newDossierInstance(buildHeaders(sessionId), sessionKey, buildRequestBody());
    }

    @Override
    protected Object parseResponse(Response<ResponseBody> response) throws Exception {
        return new JSONObject(readResponseBody(response));
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public void setRawBody(String raw) { rawBody = raw; }

    public void setPersistViewState(boolean persistViewState) {
        this.persistViewState = persistViewState;
    }

    public void setResetManipulation(boolean resetManipulation) {
        this.resetManipulation = resetManipulation;
    }

    public void setResolveOnly(boolean resolveOnly) {
        this.resolveOnly = resolveOnly;
    }

    protected RequestBody buildRequestBody() {
        return RequestBody.create(MediaType.parse("application/json"), buildBody());
    }

    /**
     * The request body parameters
     */
    public String buildBody() {
        // A non-empty raw body overrides every flag and the bookmark ids.
        if (!TextUtils.isEmpty(rawBody)) {
            return rawBody;
        }

        JSONObject json = new JSONObject();
        try {
            // resetManipulation and resolveOnly appear only when true, the first nested under
            // bookmarkInfo; persistViewState is always sent.
            if (resetManipulation) {
                JSONObject bookmarkInfo = new JSONObject();
                bookmarkInfo.put("resetManipulation", resetManipulation);
                json.put("bookmarkInfo", bookmarkInfo);
            }
            if (resolveOnly) {
                json.put("resolveOnly", resolveOnly);
            }
            // Example: ids {"x"} with resetManipulation true give bookmarkInfo {resetManipulation:
            // true}, bookmarkIds ["x"] and persistViewState true. A null or empty array adds no
            // bookmarkIds key.
            if (null != bookmarkIds && bookmarkIds.length != 0) {
                JSONArray idsArray = new JSONArray(bookmarkIds);
                json.put("bookmarkIds", idsArray);
            }
            json.put("persistViewState", persistViewState);
        } catch (JSONException exc) {
            MstrLog.ignoreThrowable(exc);
        }
        return json.toString();
    }

    public void setBookmarkIds(String[] bookmarkIds) {
        this.bookmarkIds = bookmarkIds;
    }
}
