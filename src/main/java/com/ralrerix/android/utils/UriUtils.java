/*
 * Helpers for reading URI query parameters case-insensitively, decoding Base64 UTF-8 encoded
 * headers, and keeping a shared per-host ContentValues map. handleUri reads credentials from a
 * request URI's query and hands them to an HttpClientManager.
 */
package com.ralrerix.android.utils;

import android.content.ContentValues;
import android.net.Uri;

import com.ralrerix.android.infrastructure.SessionTask;
import com.ralrerix.android.network.authentication.AuthInfo;
import com.ralrerix.android.network.HttpClientManager;
import com.ralrerix.android.utils.logging.MstrLog;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;

public class UriUtils {

    /**
     * Shared by every caller; read and written only through the two synchronized methods.
     */
    private static HashMap<String, ContentValues> valuesByHost = new HashMap();

    public UriUtils() {
    }

    /**
     * The first parameter whose name matches the key ignoring case wins. Opaque or null URIs give
     * null, and the key must not be null.
     */
    public static String getQueryParameter(Uri uri, String key) {
        String result = null;
        if (uri != null && !uri.isOpaque()) {
            Iterator paramNames = uri.getQueryParameterNames().iterator();

            while (paramNames.hasNext()) {
                String paraName = (String) paramNames.next();
                if (key.equalsIgnoreCase(paraName)) {
                    result = uri.getQueryParameter(paraName);
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Only "^" and spaces are percent-escaped before parsing; every other character is passed
     * through unchanged.
     */
    public static Uri parseEscapedUri(String str) {
        str = str.replace("^", "%5E").replace(" ", "%20");
        return Uri.parse(str);
    }

    /**
     * Expects encoded words separated by exactly one character. For "=?UTF-8?B?QQ==?=
     * =?UTF-8?B?Qg==?=", the first pass decodes "QQ==" with end at 14; end then becomes 16, and
     * the next pos is 16 + 10 + 1 = 27, the start of "Qg==". The result is "AB". A part whose
     * decode returns null is skipped, and a header without the prefix is returned unchanged.
     */
    public static String decodeUtf8Base64Header(String header) {
        if (!header.startsWith("=?UTF-8?B?")) {
            return header;
        } else {
            StringBuilder decoded = new StringBuilder();
            int length = header.length();

            int end;
            for (int pos = "=?UTF-8?B?".length(); pos < length; pos = end + "=?UTF-8?B?".length() + 1) {
                end = header.indexOf("?=", pos);
                String sub = header.substring(pos, end);
                byte[] data = Base64Codec.decode(sub, Base64Codec.Base64Option.STANDARD);
                if (data != null) {
                    decoded.append(new String(data, StandardCharsets.UTF_8));
                }

                end += 2;
            }

            return decoded.toString();
        }
    }

    /**
     * A missing or non-integer "evt" parameter gives 0.
     */
    public static int getEventId(Uri uri) {
        int eventId = 0;
        String eventIdStr = getQueryParameter(uri, "evt");
        if (eventIdStr != null) {
            try {
                eventId = Integer.valueOf(eventIdStr);
            } catch (NumberFormatException e) {
                MstrLog.warn("Got NumberFormatException, evt ID should be Integer.");
            }
        }

        return eventId;
    }

    /**
     * Creates and stores an empty entry the first time a host is seen, so later callers share the
     * same object. Any exception, such as a null URI, returns null.
     */
    public static synchronized ContentValues getValuesForHost(URI uri) {
        ContentValues values = null;

        try {
            String host = uri.getHost();
            values = valuesByHost.get(host);
            if (values == null) {
                values = new ContentValues();
                valuesByHost.put(host, values);
            }
        } catch (Exception e) {
        }

        return values;
    }

    public static synchronized void removeValuesForHost(String host) {
        valuesByHost.remove(host);
    }

    /**
     * Acts only on login, getMobileConfiguration and checkLatency tasks that carry a "wsam"
     * parameter. Mode 1 sets nothing; mode 2 passes the user name and password unchanged; mode 3
     * splits a domain from the user name. Integer.decode also accepts hex forms such as "0x3".
     */
    public static void handleUri(URI uri, HttpClientManager httpClientManager) {
        Uri parsedUri = Uri.parse(uri.toString());
        String taskId = getQueryParameter(parsedUri, "taskId");
        if (SessionTask.isLoginTask(taskId) || "getMobileConfiguration".equals(taskId) || "checkLatency".equals(taskId)) {
            String authiModeString = getQueryParameter(parsedUri, "wsam");
            if (authiModeString != null) {
                int authMode = Integer.decode(authiModeString).intValue();
                if (authMode == 1) {
                    return;
                }

                String rawUserName = getQueryParameter(parsedUri, "wsuid");
                String password = getQueryParameter(parsedUri, "wspwd");
                if (authMode == 2) {
                    httpClientManager.setAuthenticator(new AuthInfo(2, rawUserName, password, (String) null));
                } else if (authMode == 3) {
                    String userName = "";
                    String domain = "";
                    if (rawUserName != null) {
                        // "CORP\alice" gives domain "CORP" and user "alice"; a name without a
                        // backslash keeps an empty domain. Parts after the second one are ignored.
                        String[] nameElements = rawUserName.split("\\\\");
                        if (nameElements.length == 1) {
                            userName = nameElements[0];
                        } else {
                            userName = nameElements[1];
                            domain = nameElements[0];
                        }
                    }

                    if (password == null) {
                        password = "";
                    }

                    httpClientManager.setAuthenticator(new AuthInfo(3, userName, password, domain));
                }
            }
        }

    }
}
