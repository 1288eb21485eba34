/*
 * Plain holder of a realm, username, host and code, where the constructor always overwrites the
 * default code of 1.
 */
package com.ralrerix.android.network.authentication;

public class AuthInfo {
    public String realm;
    public String username;
    public String host;
    public int code = 1;

    public AuthInfo(int code, String realm, String username, String host) {
        this.code = code;
        this.realm = realm;
        this.username = username;
        this.host = host;
    }
}
