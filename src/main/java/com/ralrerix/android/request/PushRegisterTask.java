/*
 * Registers a device token for push notifications. It builds a JSON body whose fields depend on
 * the server's web version, sends it with session headers and returns the raw reply. Success and
 * failure are logged with the server name after the superclass notifies the listener, and
 * checkParameters rejects a null or empty token.
 */
package com.ralrerix.android.request;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.utils.logging.MSTRLogFeature;
import com.ralrerix.android.utils.logging.MSTRLogInclude;
import com.ralrerix.android.utils.logging.MstrLog;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * PushRegisterTask.
 *
 */

@MSTRLogInclude(tag = MSTRLogFeature.PushNotification)
public class PushRegisterTask extends BaseRequestTask {

    private String deviceToken;

    public PushRegisterTask(String token) {
        this.deviceToken = token;
    }

    /**
     * Build register device request body.
     */
    private String buildRegisterBody() {
        JSONObject json = new JSONObject();

        try {
            json.put("deviceToken", deviceToken);

            String webVersion = ServerConnection.getWebVersion(getServerInfo());
            // Versions are compared numerically segment by segment, so "9.0" is older than
            // "11.0.0.17426J". A null version takes the appId branch.
            if (webVersion != null && isVersionOlder(webVersion, "11.0.0.17426J")) {
                // older web versions identify the device by a fixed device id
                json.put("deviceId", "A74FDF355CED48F1B812B572C835A634");
            } else {
                json.put("appId", MstrApplication.getInstance().getPackageName());
                json.put("mobileType", "ANDROID");
            }

        } catch (JSONException e) {
            MstrLog.ignoreThrowable(e);
        }

        return json.toString();
    }

    private static boolean isVersionOlder(String version, String target) {
        // Each segment counts by its leading digits, and a missing segment counts as 0. Example:
        // "11.0.0.17426" against the target gives 11,0,0,17426 on both sides, so it is not older
        // and false is returned.
        String[] v = version.split("\\.");
        String[] t = target.split("\\.");
        for (int i = 0; i < Math.max(v.length, t.length); i++) {
            long a = i < v.length ? leadingNumber(v[i]) : 0;
            long b = i < t.length ? leadingNumber(t[i]) : 0;
            if (a != b) {
                // The first differing segment decides the result, and equal versions return false.
                return a < b;
            }
        }
        return false;
    }

    private static long leadingNumber(String part) {
        // Everything from the first non-digit onward is removed, so "17426J" becomes 17426 and
        // "v11" becomes 0.
        String digits = part.trim().replaceAll("\\D.*", "");
        if (digits.isEmpty()) {
            return 0;
        }
        // More than 18 digits could overflow Long.parseLong, so such segments count as
        // Long.MAX_VALUE.
        return digits.length() > 18 ? Long.MAX_VALUE : Long.parseLong(digits);
    }

    @Override
    protected Call<ResponseBody> createCall(String authToken) {
        startSessionRefresh(false);

        RequestBody body = RequestBody.create(MediaType.parse("application/json"), buildRegisterBody());
        return buildRetrofit(getProjectInfo()).create(MstrRestApi.class).registerDevice(buildHeaders(authToken),
                body);
    }

    @Override
    protected boolean checkParameters() {
        return deviceToken != null && !deviceToken.isEmpty();
    }

    @Override
    protected Object parseResponse(Response<ResponseBody> response) throws Exception {
        // The body is returned as a string, without parsing.
        return readResponseBody(response);
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    @Override
    protected void notifySuccess(Object response) {
        super.notifySuccess(response);
        // This log line follows the listener callback made by the superclass.
        MstrLog.info(String.format("FCM register token success, sever name: \"%s\"", getServerInfo().getName()));
    }

    @Override
    protected void notifyFailure(InfrastructureException error) {
        super.notifyFailure(error);
        // A null error is logged with an empty message.
        MstrLog.warn(String.format("FCM register token fail, sever name: \"%s\", message: \"%s\"",
                getServerInfo().getName(), error == null ? "" : error.toString()));
    }
}
