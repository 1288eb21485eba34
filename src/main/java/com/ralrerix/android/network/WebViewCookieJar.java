/*
 * Bridges OkHttp's CookieJar to Android's WebView CookieManager so the HTTP client and web views
 * share one cookie store. Cookies from responses are written to the manager keyed by scheme and
 * cookie domain. Cookies for a request are read back as the manager's header string and rebuilt by
 * HTTPAuthHelper.parseRawCookies. Each write, clear or expiry then schedules an asynchronous flush
 * through AsyncCookieFlusher.
 */
package com.ralrerix.android.network;

import android.webkit.CookieManager;

import com.ralrerix.android.config.ServerConnection;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public class WebViewCookieJar implements CookieJar {
    private ServerConnection serverInfo;

    public void setServerInfo(ServerConnection serverInfo) {
        this.serverInfo = serverInfo;
    }

    public static void clearCookie(ServerConnection connection, String cookieName) {
        // Uses the connection's server key as the base of the cookie URL.
        expireCookie(connection.getServerKey(), cookieName);
    }

    private static void flushCookies() {
        AsyncCookieFlusher.getInstance().scheduleFlush();
    }

    static CookieManager getCookieManager() {
        return CookieManager.getInstance();
    }

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        String urlString = url.toString();
        discardCookies("saveFromResponse:" + urlString, cookies);
        saveCookies(url, cookies);
    }

    public static void expireCookie(String domain, String cookieName) {
        CookieManager cm = getCookieManager();
        // An empty value with an expiry date in the past makes the cookie manager drop the cookie
        // for that URL.
        cm.setCookie(domain + "/", cookieName + "=; Expires=Wed, 31 Dec 1999 23:59:59 GMT");
        flushCookies();
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> result = loadCookies(url);
        discardCookies("loadForRequest:" + url.host(), result);
        // OkHttp needs a non-null list; an empty list means there are no cookies.
        return result != null ? result : new ArrayList<Cookie>();
    }

    private static void discardCookies(String caller, List<Cookie> cookies) {
        // Intentionally a no-op.
    }

    public List<Cookie> loadCookies(HttpUrl url) {
        ArrayList<Cookie> ret = new ArrayList<Cookie>();
        if (null != url) {
            CookieManager cm = getCookieManager();
            String cookieStr = cm.getCookie(url.toString());
            if (cookieStr == null) {
                return ret;
            }
            // The manager returns only name=value pairs. The rebuilt cookies are therefore
            // host-only for the request host, bound to the request path and secure for HTTPS, not
            // their original attributes.
            List<Cookie> cookies = HTTPAuthHelper.parseRawCookies(cookieStr, url.host(), url.encodedPath(), url.isHttps());
            ret.addAll(cookies);
        }

        return ret;
    }

    public void saveCookies(HttpUrl url, List<Cookie> list) {
        CookieManager cm = getCookieManager();
        for (Cookie c : list) {
            // Cookie.toString renders Set-Cookie syntax with its attributes. The URL key has no
            // path and, for a domain cookie, no leading dot.
            cm.setCookie(url.scheme() + "://" + c.domain(), c.toString());
        }
        flushCookies();
    }

    public void clearSession(ServerConnection serverConnection) {
        if (serverConnection != null) {
            // Only the "iSession" cookie is expired, and a null connection does nothing.
            clearCookie(serverConnection, "iSession");
        }
    }

    public void clearAllCookies() {
        CookieManager cm = getCookieManager();
        // Clears every cookie in the shared store, not only this server's.
        cm.removeAllCookie();
        flushCookies();
    }
}
