/*
 * Supplies OkHttp with a retry request after a 401 or 407 response. authenticate first asks
 * needsAuthorization whether another attempt is allowed, then passes the challenges from
 * getChallenges to the subclass's createCredential. A non-null credential is placed on a copy of
 * the request, and a null from any step makes OkHttp give up.
 */
package com.ralrerix.android.network.authentication;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

public abstract class AbstractAuthenticator implements Authenticator {

    /**
     * By default an attempt is allowed only while neither header has been sent, so rejected
     * credentials end the retries instead of looping.
     */
    public boolean needsAuthorization(Response response) {
        return response.request().header("Authorization") == null
                && response.request().header("Proxy-Authorization") == null;
    }

    @Override
    public Request authenticate(Route route, Response response) throws IOException {
        if (needsAuthorization(response)) {
            String credential = createCredential(getChallenges(response));
            if (credential != null) {
                // A 407 from a proxy is answered in Proxy-Authorization, anything else in
                // Authorization.
                String header = response.code() == 407 ? "Proxy-Authorization" : "Authorization";
                return response.request().newBuilder().header(header, credential).build();
            }
        }

        return null;
    }

    /**
     * WWW-Authenticate values win even when Proxy-Authenticate values are also present, and
     * neither gives an empty list.
     */
    public List<String> getChallenges(Response response) {
        List<String> challenges = response.headers().values("WWW-Authenticate");

        List<String> proxyChallenges = response.headers().values("Proxy-Authenticate");

        if (!challenges.isEmpty()) {
            return challenges;
        } else if (!proxyChallenges.isEmpty()) {
            return proxyChallenges;
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Returning null means no retry request is built.
     */
    public abstract String createCredential(List<String> challenges);
}
