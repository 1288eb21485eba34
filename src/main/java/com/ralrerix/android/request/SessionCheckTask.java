/*
 * Fetches the current dossier page for a dossier ID and mid. It uses getCurrentPage when
 * isVersion11_2_0200Build is true and streamDossierInstance otherwise, with the same fixed
 * arguments for both.
 */
package com.ralrerix.android.request;

import okhttp3.ResponseBody;

import retrofit2.Call;

public class SessionCheckTask extends BaseRequestTask {

    /**
     * key holds the dossier ID and value holds the mid.
     */
    String key;
    String value;

    public SessionCheckTask(String dossierId, String mid) {
        key = dossierId;
        value = mid;
    }

    @Override protected Call<ResponseBody> createCall(String authToken) {
        if (getServerInfo().isVersion11_2_0200Build()) {
            return buildRetrofit(getProjectInfo()).create(MstrRestApi.class)
                                                   .getCurrentPage(buildHeaders(authToken), key, value, true, true, 3, 16, true);
        } else {
            return buildRetrofit(getProjectInfo()).create(MstrRestApi.class)
                                                   .streamDossierInstance(buildHeaders(authToken), key, value, true, true, 3, 16, true);
        }
    }
}
