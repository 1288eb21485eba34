/*
 * Fetches bookmarks for one identifier and returns the body parsed as a JSON array.
 */
package com.ralrerix.android.request;

import okhttp3.ResponseBody;

import org.json.JSONArray;

import retrofit2.Call;
import retrofit2.Response;

public class JsonArrayRequest extends BaseRequestTask {

    String identifier;

    public JsonArrayRequest(String otpOrFolderID)
    {
        // Stored as is; checkParameters is not overridden, so only the server check applies and a
        // null identifier is still sent.
        identifier = otpOrFolderID;
    }

    @Override
    protected Call<ResponseBody> createCall(String authToken)
    {
        return this.buildRetrofit(getProjectInfo()).create(MstrRestApi.class).getBookmarks(this.buildHeaders(authToken), identifier);
    }

    @Override
    protected Object parseResponse(Response<ResponseBody> response) throws Exception
    {
        // A body that is not a JSON array throws here, and performRequest reports it as a failure.
        return new JSONArray(readResponseBody(response));
    }
}
