/*
 * Reads a link string as a server address for building a mobile configuration. It recognises app,
 * publish and config/mobile/default paths, or a match with the DossierLink pattern. From the link
 * it extracts the host, port, scheme code and the path before the app or api segment. Options such
 * as name and append come from the query of a second Uri, matched ignoring case, and getConfigJson
 * and getWebServerConfig fill a fixed JSON template from these parts. A null link leaves every
 * getter at its empty default: empty strings, 0, -1 or false.
 */
package com.ralrerix.android.share;

import android.net.Uri;

import com.ralrerix.android.dossier.model.DossierLink;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class DossierUrl {

    private Uri uri = null;
    private Uri paramsUri = null;
    private Boolean matchesPattern = false;

    public DossierUrl(String s, Uri params) {
        if (s != null) {
            uri = Uri.parse(s);
            paramsUri = params;
            matchesPattern = DossierLink.libraryConfigPattern.matcher(s).matches();
        }
    }

    /**
     * The first segment is kept unconditionally; later segments are appended until one equals app
     * or api, ignoring case. For example, /lib/sub/app/x gives lib/sub, while /app/x gives app.
     * With no segments the result is an empty string, never null.
     */
    public static String getPathBeforeApi(Uri uri) {
        if (uri == null) return "";

        String path = null;
        List<String> segments = uri.getPathSegments();
        if (segments != null && segments.size() > 0) {
            StringBuilder builder = new StringBuilder(segments.get(0));
            for (int i = 1; i < segments.size(); i++) {
                String s = segments.get(i);
                if ("app".equalsIgnoreCase(s) || "api".equalsIgnoreCase(s)) {
                    break;
                }
                builder.append("/").append(segments.get(i));
            }
            path = builder.toString();
        }
        return path == null ? "" : path;
    }

    /**
     * @param uri the uri to check
     * @return true if its path ends with .../app/publish or .../publish
     */
    public static boolean isPublishUrl(Uri uri) {
        // Returns true when there are at least two segments and the last is publish, ignoring
        // case. Every app/publish path also meets that test.
        if (uri != null) {
            List<String> segments = uri.getPathSegments();
            int n = segments != null ? segments.size() : 0;
            if (n >= 3) {
                if (segments.get(n - 2).equalsIgnoreCase("app") &&
                        segments.get(n - 1).equalsIgnoreCase("publish")) {
                    return true;
                }
            }
        }

        return endsWithSegment(uri, "publish");
    }

    private String buildConfigJson() {
        // String values pass through escapeJson so that quotes or backslashes in the name, host or
        // path do not break the JSON. The port and request type are inserted as bare numbers.
        return "{\"mode\":0,\"n\":\"<CONFIG_NAME>\",\"cty\":{\"wsl\":[{\"nm\":\"<WEBSERVER_NAME>\",\"po\":<PORT>,\"pt\":\"<PATH>\",\"rt\":<REQUEST_TYPE>}]},\"gnl\":{\"nt\":60,\"ll\":0,\"mls\":50,\"cvi\":600}}"
                .replace("<CONFIG_NAME>", escapeJson(getName()))
                .replace("<WEBSERVER_NAME>", escapeJson(getHost()))
                .replace("<PORT>", getPort().toString())
                .replace("<PATH>", escapeJson(getPath()))
                .replace("<REQUEST_TYPE>", getProtocolCode().toString());
    }

    private static String escapeJson(String s) {
        // quote wraps the escaped text in double quotes, which are stripped here because the
        // template already supplies them.
        String quoted = JSONObject.quote(s);
        return quoted.substring(1, quoted.length() - 1);
    }

    /**
     * True when the path has at least five segments ending in config/mobile/default, ignoring
     * case. For example, /a/b/config/mobile/default qualifies, but /b/config/mobile/default does
     * not.
     */
    private Boolean isDefaultConfigUrl() {
        if (uri != null) {
            List<String> segments = uri.getPathSegments();
            int n = segments != null ? segments.size() : 0;
            if (n >= 5) {
                if (segments.get(n - 3).equalsIgnoreCase("config")) {
                    if (segments.get(n - 2).equalsIgnoreCase("mobile")) {
                        if (segments.get(n - 1).equalsIgnoreCase("default")) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public String getName() {
        String name = getQueryParam("name");
        return name == null ? "" : name;
    }

    public Integer getProtocolCode() {
        if (uri == null) return 0;

        // Gives 1 for https, ignoring case, and 0 for any other or missing scheme. This value
        // fills both the rt field and the default port choice.
        return "https".equalsIgnoreCase(uri.getScheme()) ? 1 : 0;
    }


    /**
     * Parses the filled template and returns only its cty object, which holds the single web
     * server entry.
     */
    public JSONObject getWebServerConfig() {
        try {
            JSONObject json = new JSONObject(buildConfigJson());
            return json.optJSONObject("cty");
        } catch (Exception e) {
            return null;      // let the outside code to do error handling
        }
    }

    public String getHost() {
        if (uri == null) return "";

        String host = uri.getHost();
        return host == null ? "" : host;
    }

    String getPath() {
        return getPathBeforeApi(uri);
    }

    public Integer getPort() {
        if (uri == null) return 0;

        int port = uri.getPort();
        if (port <= 0) {
            port = getProtocolCode() == 1 ? 443 : 80;
        }
        return port;
    }

    public Boolean isDossierUrl() {
        return isDefaultConfigUrl() || isAppUri(uri) || isPublishUrl(uri);
    }

    public boolean isAppUrl() {
        return isAppUri(uri);
    }

    public Boolean getMatchesPattern() {
        return matchesPattern;
    }

    /**
     * Returns -1 when the option is absent or not an integer; otherwise it returns the parsed
     * value as given.
     */
    public int getSupportSingleLogout() {
        String s = getQueryParam("supportSingleLogout");
        if (s != null) {
            try {
                return Integer.parseInt(s);
            } catch (Exception e) {}
        }
        return -1;
    }

    public int getUseSystemBrowser() {
        String s = getQueryParam("useSystemBrowserForAuthentication");
        if (s != null) {
            try {
                return Integer.parseInt(s);
            } catch (Exception e) {}
        }
        return -1;
    }

    public static Boolean isAppUri(Uri uri) {
        return endsWithSegment(uri, "app");
    }

    public String getConfigJson() {
        // Returns an empty string unless the link is a recognised server path or matched the
        // DossierLink pattern.
        if (isDossierUrl() || matchesPattern) {
            return buildConfigJson();
        }
        return "";
    }

    /**
     * Two or more segments are required, so a bare /app path does not count.
     */
    private static boolean endsWithSegment(Uri uri, String lastSegment) {
        if (uri != null) {
            List<String> segments = uri.getPathSegments();
            int n = segments != null ? segments.size() : 0;
            if (n >= 2) {
                if (segments.get(n - 1).equalsIgnoreCase(lastSegment)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Pattern matches never append. Otherwise an explicit append option wins, and
     * Boolean.parseBoolean treats only true, in any case, as true. Without the option, app and
     * publish links append by default.
     */
    public boolean shouldAppend() {
        if (matchesPattern) return false;

        boolean def = isAppUri(uri) || isPublishUrl(uri);
        String b = getQueryParam("append");
        return b != null ? Boolean.parseBoolean(b) : def;
    }

    /**
     * Scans every name so that letter case does not matter. If several names differ only in case,
     * the first in the set's iteration order wins, and getQueryParameter returns that name's first
     * value.
     */
    private String getQueryParam(String name) {
        String result = null;
        if (paramsUri != null && name != null) {
            Set<String> params = paramsUri.getQueryParameterNames();
            for (String p : params) {
                if (name.equalsIgnoreCase(p)) {
                    result = paramsUri.getQueryParameter(p);
                    break;
                }
            }
        }
        return result;
    }
}
