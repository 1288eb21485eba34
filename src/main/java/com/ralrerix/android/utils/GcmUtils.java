/*
 * Registers or unregisters this device's push token with a server by sending it an XML API
 * command. updateGcmRegistration looks up a SharedPreferences flag keyed by user and server, and
 * calls the server only when the requested state differs from that flag. sendGcmRegistration
 * fetches the token from InstanceID and posts it with the command built by buildSaveAddressXml.
 * The flag is updated only after the server's reply matches one expected string exactly.
 */
package com.ralrerix.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.Xml;

import com.google.android.gms.iid.InstanceID;
import com.ralrerix.android.R;
import com.ralrerix.android.network.ServerRequest;
import com.ralrerix.android.network.SynchronousHttpRequest;
import com.ralrerix.android.utils.logging.MstrLog;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class GcmUtils {

    /**
     * Returns true only when a request was sent and accepted. A repeated register or unregister
     * returns false without any network call, and so does a failed request; in both cases the
     * stored flag is left unchanged.
     */
    public static boolean updateGcmRegistration(Context context, SharedPreferences sharedPreferences, String serverUrl,
                                                String serverName, String userId, String sessionState, boolean unregister) {
        String tokenSentKey = getTokenSentKey(userId, serverName);
        boolean hasSentToken = sharedPreferences.getBoolean(tokenSentKey, false);

        // unregister, but not registered, do nothing
        if (unregister && !hasSentToken) return false;

        // register, but already registered, do nothing
        if (!unregister && hasSentToken) return false;

        // communicate to server
        String response = sendGcmRegistration(context, serverUrl, userId, sessionState, unregister);
        String expectedResponse = "<xmlAPIResponse status=\"0\" mid=\"00000000000000000000000000000000\"><address id=\"00000000000000000000000000000000\"/></xmlAPIResponse>";
        // Any other reply counts as failure, including the null returned when no token could be
        // fetched.
        if (expectedResponse.equals(response)) {
            // mark whether the token is now registered on the server
            MstrLog.infoWithTag("GCMUtils", unregister ? "unregistration" : "registration succeeded");
            if (unregister) {
                sharedPreferences.edit().putBoolean(tokenSentKey, false).apply();
            }else{
                sharedPreferences.edit().putBoolean(tokenSentKey, true).apply();
            }
            return true;
        } else {
            MstrLog.errorWithTag("GCMUtils", (unregister ? "unregistration" : "registration") + " failed, server response: " + response);
        }
        return false;
    }

    /**
     * A token fetch failure returns null before any request is built. The XML command goes in the
     * xmlCommand parameter, and the sessionState argument is sent alongside it.
     */
    public static String sendGcmRegistration(Context context, String serverUrl,
                                             String userId, String sessionState, boolean unregister) {
        String token;
        InstanceID instanceID = InstanceID.getInstance(context);
        try {
            String senderId = context.getString(R.string.gcm_defaultSenderId);
            token = instanceID.getToken(senderId, "GCM", null);
            Log.i("GCMUtils", "get GCM token succeeded");
        } catch (IOException e) {
            Log.e("GCMUtils", "failed to get GCM token", e);
            return null;
        }

        // send gcm token to server
        ServerRequest request = new ServerRequest("", serverUrl, "", "", "");
        request.appendParam("taskId", "invokeXMLAPI");
        request.appendParam("sessionState", sessionState);
        request.appendParam("xmlCommand", buildSaveAddressXml(context, userId, token, unregister));
        request.appendParam("resultFlags", "1");

        return new SynchronousHttpRequest(request, null).executeAsString();
    }

    /**
     * Produces a save_address command nested in st, sst, st and cmd elements. The address value is
     * the token and user id joined by an underscore, for example "tok_u1", and remove="1" is added
     * only when unregistering. Any serializer exception leaves the result as the empty string.
     */
    public static String buildSaveAddressXml(Context context, String userId, String token, boolean unregister) {
        String xml = "";
        try {
            // Build the save_address command xml
            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "st");
            serializer.startTag("", "sst");
            serializer.startTag("", "st");
            serializer.startTag("", "cmd");
            serializer.startTag("", "save_address");
            serializer.attribute("", "sid", "{&SESSIONID}");
            if (unregister) {
                serializer.attribute("", "remove", "1");
            }
            serializer.attribute("", "mobile_app_id", context.getPackageName());
            serializer.startTag("", "address_info");
            serializer.startTag("", "mi"); // mobile install
            serializer.startTag("", "in");
            serializer.startTag("", "oi");
            serializer.attribute("", "id", "1");
            serializer.attribute("", "did", "Android");
            serializer.attribute("", "des", "Android Client");
            serializer.attribute("", "n", "Android");
            serializer.attribute("", "ab", "");
            serializer.attribute("", "icp", "");
            serializer.attribute("", "tp", "512");
            serializer.attribute("", "stp", "512");
            serializer.attribute("", "acg", "255");
            serializer.attribute("", "sta", "");
            serializer.attribute("", "hid", "0");
            serializer.attribute("", "mf", "1");
            serializer.endTag("", "oi");
            serializer.endTag("", "in");
            serializer.endTag("", "mi");
            serializer.startTag("", "address");
            // set the address name and value
            serializer.attribute("", "address_name", "android Device Token");
            serializer.attribute("", "address_value", token + '_' + userId);
            serializer.attribute("", "isd", "-1");
            serializer.attribute("", "des", "");
            serializer.startTag("", "device");
            serializer.attribute("", "rfd", "1");
            serializer.endTag("", "device");
            serializer.endTag("", "address");
            serializer.endTag("", "address_info");
            serializer.endTag("", "save_address");
            serializer.endTag("", "cmd");
            serializer.endTag("", "st");
            serializer.endTag("", "sst");
            serializer.endTag("", "st");
            serializer.endDocument();

            // drop the leading xml declaration
            xml = writer.toString().substring(56);
        } catch (Exception e) {
        }
        return xml;
    }

    /**
     * For user "u1" on server "srv" the key is "tokenSentToServer:u1:srv", so each user and server
     * pair keeps its own flag.
     */
    public static String getTokenSentKey(String userId, String serverName) {
        return "tokenSentToServer" + ':' + userId + ':' + serverName;
    }

    public static boolean isVersionSupported(String version) {
        if (version == null) return false;
        String[] versionElements = version.split("\\.");
        if (versionElements.length != 4) return false;
        try {
            int major = Integer.valueOf(versionElements[0]);
            int minor = Integer.valueOf(versionElements[1]);

            return major > 10 || (major == 10 && minor >= 7);
        } catch (NumberFormatException e) {
            MstrLog.ignoreThrowable(e);
            return false;
        }
    }
}
