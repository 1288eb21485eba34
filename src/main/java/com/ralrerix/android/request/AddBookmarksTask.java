/*
 * Sends a list of add operations, one per bookmark id, to updateShortcut for the given session
 * key, and returns the reply as a JSONObject. setSessionKey and setBookmarkIds must be called
 * first, because building the call reads both fields.
 */
package com.ralrerix.android.request;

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
 * 添加书签
 */
public class AddBookmarksTask extends BaseRequestTask {

    private String   sessionKey;
    private String[] bookmarkIds;

    @Override
    protected Call<ResponseBody> createCall(String sessionId) {
        return buildRetrofit(projectInfo).create(MstrRestApi.class).updateShortcut(buildHeaders(sessionId), sessionKey, buildRequestBody());
    }

    @Override
    protected Object parseResponse(Response<ResponseBody> response) throws Exception {
        return new JSONObject(readResponseBody(response));
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    protected RequestBody buildRequestBody() {
       return RequestBody.create(MediaType.parse("application/json"), buildOperationsJson());
    }

    /**
     * 构造书签的json 格式
     */
    public String buildOperationsJson() {
        // Example: ids "a" and "b" give operationList entries with ids 1 and 2, op "add", path
        // "/bookmarks" and the bookmark as value. Because operationList is put last, a
        // JSONException leaves the body as "{}".
        JSONObject json = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            int id = 1;
            for (String bookmark : this.bookmarkIds) {
                JSONObject item = new JSONObject();
                item.put("id", id++);
                item.put("op", "add");
                item.put("path", "/bookmarks");
                item.put("value", bookmark);
                array.put(item);
            }
            json.put("operationList", array);
        } catch (JSONException exc) {
            MstrLog.ignoreThrowable(exc);
        }
        return json.toString();
    }

    public void setBookmarkIds(String[] bookmarkIds) {
        this.bookmarkIds = bookmarkIds;
    }
}
