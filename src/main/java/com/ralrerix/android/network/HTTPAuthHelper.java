/*
 * Detects when an HTTP response is an authentication challenge rather than server data, runs the
 * matching login flow, and turns WebView cookies into OkHttp cookies. In certificate mode,
 * handleResponse launches a certificate activity. Otherwise it inspects an HTML response that is
 * not 401, 403 or 404 and has no mstr-prefixed headers. If that response holds a form or comes
 * from a configured form host, it triggers token acquisition or an SSO form activity. Activity
 * flows block the calling background thread on a per-flow monitor until signalAuthComplete records
 * the outcome, bumps that flow's signal count and notifies. The cookie helpers query CookieManager
 * by domain suffix and path prefix.
 */
package com.ralrerix.android.network;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.CookieManager;
import android.widget.Toast;

import com.google.common.collect.ImmutableMap;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.cache.SessionManager;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.infrastructure.LoginManager;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.ui.activity.GetClientCertActivity;
import com.ralrerix.android.ui.activity.SSOHTMLFormActivity;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.utils.RestrictedFeature;
import com.ralrerix.android.utils.toast.SafeToast;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Response;

public class HTTPAuthHelper {
    /**
     * Picks the lock, flag and counter that signalAuthComplete uses; every value except
     * CLIENT_CERTIFICATE maps to the SSO set.
     */
    public enum AuthType {
        SSO, CLIENT_CERTIFICATE
    }

    /**
     * SSO outcome; signalAuthComplete sets it, and an SSO handleResponse reads and resets it.
     */
    private static boolean authRequired;
    /** Certificate outcome, kept apart from the SSO one. */
    private static boolean clientCertAuthRequired;
    /** Completions signalled per flow, so a waiter can tell a signal from any other wake-up. */
    private static int ssoSignals;
    private static int clientCertSignals;
    /**
     * These zero-length arrays serve only as monitors. Comparing against them by identity tells
     * which flow a lock belongs to, so the two must stay distinct and never be reassigned.
     */
    private static int[] ssoLock = new int[0];
    private static int[] clientCertLock = new int[0];

    /**
     * The match is case-sensitive: only "<FORM" or "<form" counts, so "<Form" returns false, and a
     * null body returns false.
     */
    public static boolean isHtmlForm(String htmlContent) {
        return htmlContent != null
                && (htmlContent.indexOf("<FORM") >= 0 || htmlContent.indexOf("<form") >= 0);
    }

    /**
     * True only when a Content-Type header exists and contains "text/html", as in "text/html;
     * charset=UTF-8". A null response gives false.
     */
    private static boolean isHtmlContent(Response response) {
        if (response != null) {
            String contentType = response.header("Content-Type");

            if (contentType != null && contentType.contains("text/html")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Header names are lowercased before the prefix test, so "X-MSTR-AuthToken" matches. Any
     * single such header marks the reply as coming from the server rather than from a login page.
     */
    private static boolean hasMstrHeaders(Response response) {
        if (response != null) {
            Headers headers = response.headers();

            if (headers != null) {
                for (int i = 0; i < headers.size(); i++) {
                    String name = headers.name(i).toLowerCase();
                    if (name.startsWith("x-mstr") || name.startsWith("mstr")) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * A response needs auth handling only when it is HTML and carries none of those headers.
     */
    private static boolean requiresAuth(SynchronousHttpRequest request) {
        return !hasMstrHeaders(request.response) && isHtmlContent(request.response);
    }

    /**
     * Decided purely by host: the host of the response's request must appear in the configured
     * form-host list.
     */
    public static boolean isSsoResponse(SynchronousHttpRequest request) {
        return isHtmlFormHost(request.context, request.response);
    }

    /**
     * baseURL keeps only the scheme and authority of the request URI. html carries the body
     * already read, so the activity can render the form, and origin is the request's string form.
     * NEW_TASK is required when starting an activity from a non-Activity context.
     */
    private static Intent buildSsoIntent(SynchronousHttpRequest request, String bodyContent) throws URISyntaxException {
        Intent ssoIntent = new Intent(request.context, SSOHTMLFormActivity.class);
        ssoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ssoIntent.putExtra("baseURL", baseUrlOf(request.request.toUri()));
        ssoIntent.putExtra("html", bodyContent);
        ssoIntent.putExtra("origin", request.request.toString());

        return ssoIntent;
    }


    /**
     * Returns -1 when authentication is still required, the certificate feature is disabled or no
     * token was obtained. Returns 0 when the response was not treated as a challenge. Returns 1
     * when the auth checks were passed and nothing remains required, including an HTML reply that
     * is neither a form nor from a form host. The calling thread blocks during an activity flow
     * unless it is the main thread.
     */
    static int handleResponse(SynchronousHttpRequest request) throws IOException, URISyntaxException {
        // The SSO monitor is the default. The certificate case swaps it, and the lock's identity
        // later decides which outcome flag is consumed.
        int[] lock = HTTPAuthHelper.ssoLock;
        int result = -1;
        // Starts at 1 and is lowered to 0 only when the response fails the challenge checks.
        int handled = 1;
        boolean waited = false;
        boolean required = false;
        switch (request.authMode) {
            case CLIENT_CERTIFICATE:
                if (!MstrApplication.getInstance().getProcessMode().isFeatureEnabled(RestrictedFeature.CertificateServer)) {
                    // The toast is posted to the main looper because this method may run on a
                    // network thread. No flow starts and the call returns -1.
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            SafeToast.makeText(request.context, StringResourceIds.CERTIFICATE_SERVER_DISABLED, Toast.LENGTH_SHORT).show();
                        }
                    });
                    return -1;
                }
                Intent clientCertIntent = new Intent(request.context, GetClientCertActivity.class);
                clientCertIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The activity is started before the wait; its outcome arrives later through
                // signalAuthComplete with CLIENT_CERTIFICATE.
                request.context.startActivity(clientCertIntent);
                lock = HTTPAuthHelper.clientCertLock;
                waitIfBackground(lock);
                waited = true;
                break;

            default:
                if (request != null && request.response != null) {
                    int responseCode = request.response.code();

                    // A 401, 403 or 404 skips body inspection and leads to a return of 0, as does
                    // a non-HTML reply or one with mstr headers.
                    if (responseCode != 401 && responseCode != 403 && responseCode != 404 && requiresAuth(request)) {
                        // Inspect the content for a FORM tag, or check whether the host is known to use
                        // HTML form based authentication.
                        String bodyContent = request.readResponseBuffer().toString();

                        // An HTML reply with no form, from a host outside the list, leaves the
                        // switch with handled still 1, so the method returns 1 without any login.
                        if (!isHtmlForm(bodyContent) && !isSsoResponse(request)) {
                            break;
                        }

                        if (Commander.isTokenLoginEnabled()) {
                            SessionManager sessionManager = LoginManager.getInstance().getSessionRegistry();
                            ServerConnection server = request.getCachedResult();
                            // The session registry is told about the server before a token is
                            // requested for it.
                            sessionManager.onServerChanged(ImmutableMap.of("server", server));
                            Map<String, Object> ret = sessionManager.acquireAuthToken(
                                    ImmutableMap.of(
                                            "server", server,
                                            "needShowSessionTimeOutError", true
                                    )
                            );
                            // A null map, or one without X-MSTR-AuthToken, leaves authentication
                            // required, so the result is -1.
                            required = ret == null || !ret.containsKey("X-MSTR-AuthToken");
                            if(!required){
                                // The acquired token is set as the request's sessionID, which
                                // goes out as the X-MSTR-AuthToken header.
                                request.request.setParam("sessionID", ret.get("X-MSTR-AuthToken").toString());
                            }
                        }
                        else {
                            // The SSO form activity reports back through signalAuthComplete with
                            // SSO, which ends the wait on the SSO monitor.
                            request.context.startActivity(buildSsoIntent(request, bodyContent));
                            waitIfBackground(lock);
                            waited = true;
                        }
                        break;
                    }
                }
                // Reached when there is no response, or the status or header checks fail; the
                // result becomes 0.
                handled = 0;
                break;
        }

        if (waited) {
            // The flag is read and reset under the same monitor that signalAuthComplete writes
            // under, so one outcome is consumed only once. On the main thread no wait happened, so
            // this reads the last outcome signalled and not yet consumed, or false if there is
            // none.
            synchronized (lock) {
                if (lock == HTTPAuthHelper.clientCertLock) {
                    required = clientCertAuthRequired;
                    clientCertAuthRequired = false;
                } else {
                    required = authRequired;
                    authRequired = false;
                }
            }
            // An interrupted wait ends with no outcome, which counts as still required.
            required = required || Thread.currentThread().isInterrupted();
        }
        if (!required) {
            result = handled;
        }
        return result;
    }

    // hostsOfHTMLFormAuthentication contains hostnames or IP addresses where HTML FORM-based authentication (e.g. SSO)
    // are used.
    //
    public static boolean isHtmlFormHost(Context context, Response response) {
        String hostsFromResources = context.getString(StringResourceIds.hostsOfHTMLFormAuthentication);
        String[] hosts = hostsFromResources.trim().split("\\s*,\\s*");

        // Uses the host of the request that produced this response; in OkHttp that is the final
        // request after any redirects.
        String host = response.request().url().host();
        for (String h : hosts) {
            if (h.equalsIgnoreCase(host)) {
                return true;
            }
        }

        return false;
    }

    private static String baseUrlOf(URI url) {
        return url.getScheme() + "://" + url.getRawAuthority();
    }

    /**
     * Called when an auth activity finishes. It stores !success as the flow's pending outcome,
     * bumps the signal count so waiters see a new completion, and wakes every thread waiting on
     * that monitor. Without a waiter, the flag stays set for that flow's next handleResponse to
     * consume.
     */
    public static void signalAuthComplete(boolean success, AuthType type) {
        int[] lock = HTTPAuthHelper.ssoLock;

        switch (type) {
            case CLIENT_CERTIFICATE:
                lock = HTTPAuthHelper.clientCertLock;
                break;
            default:
                break;
        }

        synchronized (lock) {
            if (lock == HTTPAuthHelper.clientCertLock) {
                HTTPAuthHelper.clientCertAuthRequired = !success;
                HTTPAuthHelper.clientCertSignals++;
            } else {
                HTTPAuthHelper.authRequired = !success;
                HTTPAuthHelper.ssoSignals++;
            }
            lock.notifyAll();
        }
    }

    // Blocks until the authentication flow signals completion; never blocks the main thread.
    //
    private static void waitIfBackground(Object lock) {
        // Main-thread callers return at once, so the UI thread never waits.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            try {
                synchronized (lock) {
                    // Only a new completion signal for this flow ends the wait; an interrupt
                    // ends it with the interrupt status kept.
                    int seen = signalCount(lock);
                    while (signalCount(lock) == seen) {
                        lock.wait();
                    }
                }
            } catch (InterruptedException e) {
                // Restoring the status lets handleResponse treat an interrupted wait as still
                // requiring authentication.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Chooses the counter by monitor identity, matching the choice made in signalAuthComplete.
     */
    private static int signalCount(Object lock) {
        return lock == HTTPAuthHelper.clientCertLock ? clientCertSignals : ssoSignals;
    }

    /**
     * Defaults to collecting every cookie of each domain level, without deduplicating by name.
     */
    public static List<Cookie> getCookies(String urlString) {
        return getCookies(urlString, true);
    }

    /**
     * Builds OkHttp cookies for a URL from CookieManager in two passes. The first queries each
     * dot-prefixed domain suffix of the host. The second either walks the path prefixes, when
     * fromAnyPathWithSameHost is false, or reads the exact URL.
     */
    public static List<Cookie> getCookies(String urlString, boolean fromAnyPathWithSameHost) {

        CookieManager cm = CookieManager.getInstance();

        // An empty store yields null rather than an empty list.
        if (!cm.hasCookies()) {
            return null;
        }
        List<Cookie> cookieList = new ArrayList<Cookie>();

        String schemeStr = "http";
        String path = "/";
        String urlHost = urlString;
        // If the URL is malformed, the whole string is used as the host, with scheme "http" and
        // path "/".
        try {
            URL url = new URL(urlString);
            urlHost = url.getHost();
            schemeStr = url.getProtocol();
            path = url.getPath();
        } catch (MalformedURLException ignored) {
        }


        int l = urlHost.length();

        Map<String, Cookie> cookieSet = new HashMap<String, Cookie>();
        // Walks dot-prefixed suffixes from the shortest upward. For example, "a.b.example.com"
        // queries ".com", ".example.com" and ".b.example.com", but never the bare host.
        do {
            l--;
            l = urlHost.lastIndexOf('.', l);
            if (l < 0) {
                break;
            }

            String host = urlHost.substring(l);
            String cookieStr = cm.getCookie(schemeStr + "://" + host);

            if (cookieStr != null) {
                // The leading dot makes parseRawCookies build domain cookies, all with path "/".
                List<Cookie> cookies = parseRawCookies(cookieStr, host, "/", schemeStr.equals("https"));
                if (fromAnyPathWithSameHost) {
                    cookieList.addAll(cookies);
                } else {
                    // Keeps the first cookie seen for each name, which comes from the shortest
                    // suffix.
                    for (Cookie c : cookies) {
                        if (!cookieSet.containsKey(c.name())) {
                            cookieSet.put(c.name(), c);
                        }
                    }
                }
            }
        } while (l > 0);
        // In the fromAny case the map is empty, so this adds nothing.
        cookieList.addAll(cookieSet.values());

        // Let's snoop further along the path to see if we get anything interesting
        if (!fromAnyPathWithSameHost) {
            HttpUrl httpUrl = HttpUrl.parse(urlString);
            if (httpUrl != null) {
                List<String> paths = httpUrl.pathSegments();
                StringBuilder sb = new StringBuilder("/");
                String lastString = "";
                cookieSet.clear();
                for (int i = -1; i < paths.size(); i++) {
                    if (i >= 0) {
                        String p = paths.get(i);
                        // An empty segment comes from a trailing slash and ends the walk.
                        if (p.isEmpty()) {
                            break;
                        }

                        sb.append(p).append('/');
                    }

                    String cookieStr = cm.getCookie(httpUrl.scheme() + "://" + urlHost + sb);
                    // Identical cookie strings from deeper paths are skipped, since they add
                    // nothing new.
                    if (cookieStr != null && !cookieStr.equals(lastString)) {
                        List<Cookie> rawCookies = parseRawCookies(cookieStr, urlHost, sb.toString(), httpUrl.scheme().equals("https"));
                        for (Cookie c : rawCookies) {
                            if (!cookieSet.containsKey(c.name())) {
                                cookieSet.put(c.name(), c);
                            }
                        }
                        lastString = cookieStr;
                    }
                }

                // Names already found at a domain level win over path-level cookies of the same
                // name.
                for (Cookie c : cookieList) {
                    cookieSet.remove(c.name());
                }
                cookieList.addAll(cookieSet.values());
            }
        } else {
            String cookieStr = cm.getCookie(urlString);
            if (cookieStr != null) {
                // Here the host has no leading dot, so these cookies are host-only and use the
                // URL's own path; names may repeat ones already added.
                List<Cookie> httpOnlyCookies = parseRawCookies(cookieStr, urlHost, path, schemeStr.equals("https"));
                cookieList.addAll(httpOnlyCookies);
            }
        }

        return cookieList;
    }

    /**
     * Splits a CookieManager header string such as "a=1; b=2" into OkHttp cookies that share one
     * domain, path and secure flag. A leading dot on the host makes domain cookies; otherwise they
     * are host-only. A trailing slash is dropped from the path unless the path is just "/".
     */
    public static List<Cookie> parseRawCookies(String cookieStr, String host, String path, boolean isHttps) {
        String[] icookieStrs = cookieStr.split(";");
        List<Cookie> cookies = new ArrayList<Cookie>();
        boolean hostOnly = !host.startsWith(".");
        if (!hostOnly) {
            host = host.substring(1);
        }

        int pl = path.length();
        if (pl > 1 && path.charAt(pl - 1) == '/') {
            path = path.substring(0, pl - 1);
        }

        for (int i = 0; i < icookieStrs.length; i++) {
            String cs = icookieStrs[i];
            // Any segment containing "SMTRYNO" is dropped before parsing.
            if (cs.contains("SMTRYNO")) {
                continue;
            }

            int ei = cs.indexOf('=');
            // The '=' must be neither first nor last. For example, "t=a=b" splits at the first '='
            // into name "t" and value "a=b".
            if (ei <= 0 || ei >= cs.length() - 1) {
                Log.e("MSTR Android", "HTTPAuthHelper.parseRawCookie Invalid cookie", new Exception("HTTPAuthHelper.parseRawCookie Invalid cookie: missing name and value."));
                continue;
            }


            String name = cs.substring(0, ei).trim();
            String v = cs.substring(ei + 1).trim();

            // Trimming can still leave an empty part, as with " =x", so such segments are logged
            // and skipped.
            if (name.isEmpty() || v.isEmpty()) {
                Log.e("MSTR Android", "HTTPAuthHelper.parseRawCookie Invalid cookie", new Exception("HTTPAuthHelper.parseRawCookie Invalid cookie: missing name and value."));
                continue;
            }
            Cookie.Builder builder = new Cookie.Builder().name(name).value(v).path(path);
            builder = hostOnly ? builder.hostOnlyDomain(host) : builder.domain(host);
            if (isHttps) {
                builder.secure();
            }
            cookies.add(builder.build());
        }
        return cookies;
    }

    public static boolean isSamePath(String urlString, String pathString) {

        if (pathString == null || urlString == null) {
            return false;
        }

        URL pathURL = null;
        URL url = null;

        try {
            pathURL = new URL(pathString);
            url = new URL(urlString);

        } catch (MalformedURLException e) {
            Log.e("MSTR Android", "SynchronousHttpRequest URL check failed", e);
            return false;
        }


        return pathURL.getPath().equalsIgnoreCase(url.getPath());
    }
}
