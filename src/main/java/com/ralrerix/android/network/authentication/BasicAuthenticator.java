/*
 * Answers every challenge with a Basic credential built from the fixed username and password.
 */
package com.ralrerix.android.network.authentication;

import java.util.List;

import okhttp3.Credentials;

public class BasicAuthenticator extends AbstractAuthenticator {
    private final String username;
    private final String password;

    public BasicAuthenticator(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * Challenge contents are ignored, so only the base header check stops a repeated attempt.
     */
    @Override
    public String createCredential(List<String> challenges) {
        return Credentials.basic(username, password);
    }
}
