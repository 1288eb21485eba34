/*
 * Searches users by name prefix and/or abbreviation prefix with paging, using the stored session
 * instead of acquiring one, and returns the raw JSON body. buildParams picks exactly one query
 * shape from the filters and the active user.
 */
package com.ralrerix.android.request;

import com.google.common.collect.ImmutableMap;
import com.ralrerix.android.cache.SessionUtils;
import com.ralrerix.android.dossier.model.User;
import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.infrastructure.SessionManager;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class ObjectSearchTask extends BaseRequestTask {

    private String nameFilter;
    private String abbreviationFilter;

    /**
     * Paging defaults: first page, 20 results.
     */
    private Integer offset = 0;

    private Integer limit = 20;

    private Map<String, Object> buildParams() {
        User activeUser = SessionUtils.getActiveUser();

        // The abbreviation filter wins; otherwise the active user's abbreviation is used, or null
        // when nobody is signed in.
        String abbreviation = abbreviationFilter != null ? abbreviationFilter : activeUser == null ? null : activeUser.getAbbreviation();

        if (nameFilter != null && abbreviationFilter != null) {
            // Both prefixes are sent only when both filters were set explicitly.
            return ImmutableMap.of("abbreviationBegins", abbreviation, "nameBegins", nameFilter, "offset", offset, "limit", limit);
        }

        if (nameFilter != null) {
            // Example: nameFilter "Jo" with no abbreviation filter sends only nameBegins "Jo", and
            // the active user's abbreviation is dropped.
            return ImmutableMap.of("nameBegins", nameFilter, "offset", offset, "limit", limit);
        }

        if (abbreviation != null) {
            // Reached with no name filter: the explicit abbreviation or the active user's
            // abbreviation is sent alone.
            return ImmutableMap.of("abbreviationBegins", abbreviation, "offset", offset, "limit", limit);
        }

        // With no filters and no active abbreviation, the search falls back to nameBegins "*".
        return ImmutableMap.of("nameBegins", "*", "offset", offset, "limit", limit);
    }

    @Override
    protected Call<ResponseBody> createCall(String authToken) {
        MstrRestApi api = buildRetrofit(getProjectInfo()).create(MstrRestApi.class);
        return api.searchUsers(buildHeaders(authToken), buildParams());
    }

    @Override
    protected Object parseResponse(Response<ResponseBody> response) throws Exception {
        return readResponseBody(response);
    }

    public Integer getOffset() {
        return offset;
    }

    @Override
    public void run() {
        // Reads the stored session and never calls acquireAuthToken, so nothing blocks waiting for
        // a login; without a session id the task fails at once. The cancellation check from the
        // base run is also skipped.
        SessionManager.SessionInfo session = this.sessionStore.getSession(getServerInfo());
        if(session != null && session.getSessionId() != null) {
            call = createCall(session.getSessionId());
            performRequest();
        } else {
            notifyFailure(new InfrastructureException("session is null"));
        }
    }

    @Override
    protected boolean useCookies() {
        return true;
    }
}
