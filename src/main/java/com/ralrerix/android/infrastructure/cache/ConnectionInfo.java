/*
 * Plain holder of path, host, token and port values, with no behavior.
 */
package com.ralrerix.android.infrastructure.cache;

public class ConnectionInfo {
    public String path;
    public String host;
    public String token;
    public int port;
}
