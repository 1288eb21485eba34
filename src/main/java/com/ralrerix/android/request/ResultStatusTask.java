/*
 * Checks the status of one dossier instance and returns the integer "status" from the JSON reply.
 * isStatusOk is true only for status 1.
 */
package com.ralrerix.android.request;

import android.text.TextUtils;

import com.ralrerix.android.utils.logging.MstrLog;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class ResultStatusTask extends BaseRequestTask {

    /**
     * Holds -1 until a reply carries a status. It is never reset, so a later empty or unparsable
     * reply returns the previous value.
     */
    int status = -1;

    String instanceId;
    String dossierId;

    public ResultStatusTask(String dossierId, String instanceId) {
        this.dossierId = dossierId;
        this.instanceId = instanceId;
    }

    @Override protected Call<ResponseBody> createCall(String authToken) {
        return buildRetrofit(projectInfo).create(MstrRestApi.class)
                                          .getInstanceStatus(buildHeaders(authToken), dossierId, instanceId);
    }

    @Override protected Object parseResponse(Response<ResponseBody> response) throws Exception {
        String body = readResponseBody(response);

        if (!TextUtils.isEmpty(body)) {
            try {
                JSONObject json = new JSONObject(body);
                // A reply without "status" sets the value to -1.
                status = json.optInt("status", -1);
            } catch (JSONException e) {
                MstrLog.ignoreThrowable(e);
            }
        }
        return status;
    }

    public boolean isStatusOk() {
        return status == 1;
    }
}
