/*
 * Fetches the list of static resources and returns the "files" array from the JSON reply.
 */
package com.ralrerix.android.request;

import com.ralrerix.android.utils.logging.MstrLog;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class FilesListTask extends BaseRequestTask {

    @Override protected Call<ResponseBody> createCall(String authToken) {
        return buildRetrofit(getProjectInfo()).create(MstrRestApi.class).getStaticResources(buildHeaders(authToken));
    }

    @Override protected Object parseResponse(Response<ResponseBody> response) throws Exception {
        String body = readResponseBody(response);
        if (body == null || body.isEmpty()) {
            // An empty reply gives Boolean false, and a reply without "files" gives null from
            // optJSONArray. Callers must therefore handle false, null or a JSONArray.
            return false;
        } else {

            MstrLog.fineWithTag("Test", "start to parse JSONArray");
            JSONObject jsonObject = new JSONObject(body);
            MstrLog.fineWithTag("Test", "end to parse JSONArray");
            return jsonObject.optJSONArray("files");
        }
    }
}
