/*
 * Builds the JSON body for publishing a personal view to the signed-in user and posts it with
 * createPersonalView. When secondParam holds a real id, it is the source and isInstance is true.
 * When secondParam is null or all zeros, firstParam is the source and isInstance is false.
 * publishedToUsers holds the user's id, or an empty string when no user is found.
 */
package com.ralrerix.android.request;

import com.ralrerix.android.cache.SessionUtils;
import com.ralrerix.android.dossier.model.User;
import com.ralrerix.android.utils.logging.MstrLog;

import java.util.regex.Pattern;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class PublishDossierTask extends BodyTask {

    @Override
    public String getBody() {
        // The user is looked up for the current server on each call to getBody.
        User user = SessionUtils.getUserInfo(getServerInfo());

        JSONObject requestBody = new JSONObject();
        try {
            if (!hasEmptySourceId()) {
                requestBody.put("srcId", secondParam);
                requestBody.put("isInstance", true);
            } else {
                requestBody.put("srcId", firstParam);
                requestBody.put("isInstance", false);
            }
            JSONArray publishedToUsers = new JSONArray();
            publishedToUsers.put(user != null ? user.getUserId() : "");
            requestBody.put("publishedToUsers", publishedToUsers);
            requestBody.put("publishAction", "PUBLISH");
        } catch (JSONException ignored) {
            // On a JSON error the partly filled body is still returned.
            MstrLog.ignoreThrowable(ignored);
        }
        return requestBody.toString();
    }

    /**
     * Matches the empty string and any run of zeros such as "0" or "0000", but not "0010".
     */
    private static final Pattern zeroIdPattern = Pattern.compile("0*");
    private boolean hasEmptySourceId() {
        return secondParam == null || zeroIdPattern.matcher(secondParam).matches();
    }

    @Override
    protected Call<ResponseBody> createCall(String baseUrl) {
        // Uses the projectInfo field directly rather than getProjectInfo.
        return buildRetrofit(projectInfo).create(MstrRestApi.class).createPersonalView(buildHeaders(baseUrl), buildRequestBody());
    }

    @Override
    protected Object parseResponse(Response<ResponseBody> resp) throws Exception {
        return super.parseResponse(resp);
    }
}
