/*
 * Turns a throwable's message into short display text or into a JSON error string.
 * extractErrorMessage returns the trimmed message, replaced by a "message" value when the text
 * looks like a JSON object, or by "code msg" when it starts with an <error element. buildErrorJson
 * first chooses the message by exception type, using localized strings when a Context is given and
 * setting connectivity flags. It then applies the same JSON or XML detection to build its object.
 * Both paths parse XML with a parser from ScreenUtils.createSaxParser and read the fields the
 * ErrorXmlHandler collected.
 */
package com.ralrerix.android.utils;

import android.content.Context;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.R;
import com.ralrerix.android.network.SecureClientHelper;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.utils.logging.MstrLog;

import java.io.StringReader;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.xml.parsers.SAXParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ErrorMessageParser {
    /**
     * Returns an empty string when the throwable or its localized message is null; otherwise the
     * result starts as the trimmed message and only the JSON or XML branches below replace it.
     */
    public static String extractErrorMessage(Throwable throwable) {
        String errorMessage = "";

        if (throwable != null) {
            String localizedMessage = throwable.getLocalizedMessage();

            if (localizedMessage != null) {
                errorMessage = localizedMessage.trim();

                // The brace test only checks the shape, so text such as "{not json}" enters this
                // branch too, and when no message is found the trimmed text is returned unchanged.
                if (errorMessage.startsWith("{") && errorMessage.endsWith("}")) {
                    // Error message is a JSON
                    JSONTokener tokener = new JSONTokener(errorMessage);

                    // Reads successive top-level values and returns the untrimmed "message" value
                    // of the first object that has one, e.g. {"message":"Bad login","code":5}
                    // yields "Bad login".
                    while (tokener.more()) {
                        try {
                            JSONObject errorJson = (JSONObject) tokener.nextValue();
                            JSONArray keys = errorJson.names();

                            String tmpKey = "";
                            for (int i = 0; keys != null && i < keys.length(); i++) {
                                try {
                                    tmpKey = keys.getString(i);

                                    if ("message".equals(tmpKey)) {
                                        return errorJson.getString(tmpKey);
                                    }
                                } catch (JSONException e) {
                                    continue;
                                }
                            }

                        } catch (JSONException e) {
                        }
                    }
                } else if (errorMessage.startsWith("<error")) {
                    // Error message is an XML
                    try {
                        // A successful parse replaces the text with the handler's fields, e.g.
                        // <error code="42" msg="Denied"/> gives "42 Denied" once the handler
                        // matched the element, and "0 null" when it matched nothing; a parse
                        // failure is swallowed and the trimmed text is kept.
                        SAXParser parser = ScreenUtils.createSaxParser();
                        ErrorXmlHandler xmlHandler = new ErrorXmlHandler();
                        parser.parse(new InputSource(new StringReader(errorMessage)), xmlHandler);
                        errorMessage = xmlHandler.code + " " + xmlHandler.message;
                    } catch (Exception e) {
                    }
                }
            }
        }

        return errorMessage;
    }

    /**
     * Creates a JSON expression containing useful information about an exception.
     *
     * @param tag The log tag used when building the JSON fails
     * @param throwable The exception to extract information from
     * @param context Used to resolve localized messages; may be null to keep the raw message
     * @return The JSON object as a string of the throwable
     */
    public static String buildErrorJson(String tag, Throwable throwable, Context context) {
        JSONObject errorJsonObject = new JSONObject();
        boolean isConnectionExc = false;
        boolean isOffline = false;

        String errorMessage = null;

        try {
            // An OutOfMemoryError with a null context skips this branch and falls through to the
            // last one, which uses its raw message.
            if (context != null && throwable instanceof OutOfMemoryError) {
                errorMessage = context.getString(R.string.err_ex_out_of_memory);
            } else if (throwable instanceof SocketTimeoutException) {
                isOffline = true;
                if (context != null) {

                    errorMessage = context.getString(R.string.err_ex_socket_timeout);
                } else {
                    errorMessage = throwable.getMessage();
                }

            } else if (throwable instanceof SocketException || throwable instanceof UnknownHostException) {
                // ConnectException is a SocketException subclass and arrives here; with a context
                // and the app not in offline mode, errorMessage stays null, so the class-name
                // fallback below supplies the text.
                isOffline = true;
                if (context != null) {
                    // Offline mode is tested first, so in that mode a ConnectException gets the
                    // offline text and connectException stays false.
                    if (MstrApplication.getInstance().getAppConfig().getGeneralSettings().isInOfflineMode()) {
                        errorMessage = context.getString(R.string.APPLICATION_OFFLINE_ERROR);
                    } else if (throwable instanceof ConnectException) {
                        isConnectionExc = true;
                    }
                } else {
                    errorMessage = throwable.getMessage();
                }
            } else {
                errorMessage = throwable.getMessage();
            }

            // For a ConnectException with message "refused" this gives "java.net.ConnectException:
            // java.net.ConnectException: refused", because toString() repeats the class name.
            if (errorMessage == null) {
                // Report the exception's class and toString messages
                errorJsonObject.put("message", throwable.getClass().getName() + ": " + throwable.toString());
            } else {
                errorMessage = errorMessage.trim();

                // Text already in braces is returned as is, without the connectException and
                // isOffline keys. Text starting with <error becomes separate message and code
                // keys. Other text is stored as read, except that an IllegalArgumentException
                // whose message is exactly "Host name may not be null" is swapped for a localized
                // string when a context exists.
                if (errorMessage.startsWith("{") && errorMessage.endsWith("}")) {
                    // Error message is already JSON
                    return errorMessage;
                } else if (errorMessage.startsWith("<error")) {
                    // Error message is XML
                    SAXParser parser = ScreenUtils.createSaxParser();
                    ErrorXmlHandler xmlHandler = new ErrorXmlHandler();
                    parser.parse(new InputSource(new StringReader(errorMessage)), xmlHandler);
                    errorJsonObject.put("message", xmlHandler.message);
                    errorJsonObject.put("code", xmlHandler.code);
                } else {
                    // Error message is set as read
                    errorJsonObject.put("message", context != null && throwable instanceof IllegalArgumentException && errorMessage.equals("Host name may not be null") ? context.getString(R.string.err_ex_null_host_name) : errorMessage);

                    // requireDeviceCertificate is added only on this plain-text path.
                    if (SecureClientHelper.getInstance().isSslHandshakeError(throwable)) {
                        errorJsonObject.put("requireDeviceCertificate", true);
                    }
                }
            }

            errorJsonObject.put("connectException", isConnectionExc);
            errorJsonObject.put("isOffline", isOffline);
        } catch (Exception e) {
            // Failures such as an XML parse error are logged under the caller's tag, and the
            // method returns what was put so far, which is "{}" when the XML parse fails.
            MstrLog.severeWithTag(tag, throwable.getMessage(), throwable);
        }

        return errorJsonObject.toString();
    }


    /**
     * Parses xml error as key - value text fields.
     */
    static class ErrorXmlHandler extends DefaultHandler {
        /**
         * The fields keep their defaults, 0 and null, when the matching attribute is missing.
         */
        int code;
        String message;

        @Override
        public void startElement(String uri, String localName, String qName,
                                 Attributes attributes) throws SAXException {

            // A later matching element overwrites message, and a code that is not a decimal
            // integer leaves the earlier code in place.
            if ("error".equals(localName)) {
                message = attributes.getValue("msg");
                String codeString = attributes.getValue("code");
                if (codeString != null) {
                    try {
                        code = Integer.parseInt(codeString);
                    } catch (NumberFormatException e) {
                    }
                }
            }
        }
    }
}
