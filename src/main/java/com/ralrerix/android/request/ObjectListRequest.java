/*
 * Searches for users and user groups by name through searches/results and splits the results into
 * two typed lists. createCall sends the map from buildSearchParams. parseResponse reads the body,
 * and parseObjectList converts each JSON item with Gson, choosing User or UserGroup by its
 * subtype. Both lists are also merged into the session cache, and a subclass can change the
 * endpoint and query while reusing this parsing.
 */
package com.ralrerix.android.request;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralrerix.android.cache.SessionUtils;
import com.ralrerix.android.dossier.model.User;
import com.ralrerix.android.dossier.model.UserGroup;
import com.ralrerix.android.infrastructure.InfrastructureException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class ObjectListRequest extends BaseRequestTask {

    /**
     * Default search settings sent unchanged with every query from this class.
     */
    private int pattern = 4;
    private int domain = 4;
    private int type = 34;

    /**
     * offset 0 and limit -1 are sent as given. Both are protected so subclasses can include them
     * in their own parameter maps.
     */
    protected int offset = 0;
    protected int limit = -1;



    private boolean getAncestors = false;
    protected String name;

    public ObjectListRequest(String name) {
        this.name = name;
    }

    @Override
    protected Call<ResponseBody> createCall(String session) {
        retrofit2.Retrofit retrofit= buildRetrofit(getProjectInfo());
        MstrRestApi mstrApi = retrofit.create(MstrRestApi.class);
        return mstrApi.searchResults(buildHeaders(session), buildSearchParams());
    }

    /**
     * Returns false for a null or empty name.
     */
    @Override
    protected boolean checkParameters() {
        return name != null && !name.isEmpty();
    }

    @Override
    protected Object parseResponse(Response<ResponseBody> response) throws Exception {
        String responseStr = readResponseBody(response);
        return parseObjectList(responseStr);
    }

    @Override
    protected InfrastructureException buildHttpError(Response<ResponseBody> response) throws Exception {
        return super.buildHttpError(response);
    }

    /**
     * Package-private so that ObjectSearchRequest, in the same package, can override it. Every
     * entry becomes a query parameter, for example name "ann" with pattern, domain, type,
     * getAncestors=false, offset=0 and limit=-1.
     */
    Map<String, Object> buildSearchParams() {
        Map<String, Object> params = new HashMap<>();
        params.put("name", name);
        params.put("pattern", pattern);
        params.put("domain", domain);
        params.put("type", type);
        params.put("getAncestors", getAncestors);
        params.put("offset", offset);
        params.put("limit", limit);
        return params;
    }

    /**
     * Returns null for a null or empty body. Otherwise it returns an array whose index 0 holds
     * UserGroup objects and index 1 holds User objects, each in response order.
     */
    private ArrayList<?>[] parseObjectList(String resultString) throws JSONException {
        if (resultString != null && !resultString.isEmpty()) {
            ArrayList<?>[] result = new ArrayList<?>[2];
            ArrayList<UserGroup> userGroups = new ArrayList<>();
            ArrayList<User> users = new ArrayList<>();
            result[0] = userGroups;
            result[1] = users;
            JSONArray jsonArray = null;
            // The body may be an object holding a "result" array or a bare array. If parsing as an
            // object fails, the body is parsed as an array, and a second failure propagates as
            // JSONException.
            try {
                JSONObject json = new JSONObject(resultString);
                jsonArray = json.optJSONArray("result");
            } catch (JSONException e) {
                jsonArray = new JSONArray(resultString);
            }
            Gson gson = new Gson();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject item = jsonArray.getJSONObject(i);
                // optInt yields 0 when subtype is absent. Only items with subtype exactly 8704
                // become users, and every other item, including one without a subtype, becomes a
                // group.
                int subtype = item.optInt("subtype");
                if (subtype == 8704) {
                    User user = gson.fromJson(item.toString(), new TypeToken<User>() {
                    }.getType());
                    users.add(user);
                } else {
                    UserGroup userGroup = gson.fromJson(item.toString(), new TypeToken<UserGroup>() {
                    }.getType());
                    userGroups.add(userGroup);
                }
            }
            // Both lists are merged into the SessionUtils cache before the result is returned.
            SessionUtils.mergeCachedUsers(users);
            SessionUtils.mergeCachedUsers(userGroups);
            return result;
        }
        return null;
    }
}
