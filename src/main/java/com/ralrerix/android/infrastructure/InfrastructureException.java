/*
 * Carries a failed server call or a lower-level throwable, with its status, server code and
 * user-facing text, and sorts it into kinds for callers. The string constructor treats the message
 * as JSON and fills statusCode and messageForEndUser from it. The second constructor takes every
 * value as given. The throwable constructor keeps the cause and copies fields from a wrapped
 * InfrastructureException. The static checks test statusCode, the direct cause, or a server code
 * that extractServerCode reads again from the JSON in errorMessage on each call. toErrorServer
 * packs these values into an ErrorServer, which toErrorMessage passes to ErrorMapper.
 */
package com.ralrerix.android.infrastructure;

import android.text.TextUtils;

import com.google.common.primitives.Ints;
import com.ralrerix.android.config.Project;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.dossier.error.ErrorMapper;
import com.ralrerix.android.dossier.error.ErrorMessage;
import com.ralrerix.android.dossier.error.ErrorServer;
import com.ralrerix.android.utils.JsonUtils;
import com.ralrerix.android.utils.logging.MstrLog;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONException;
import org.json.JSONObject;

public class InfrastructureException extends Exception {
    public int errorCode;
    public String errorMessage;
    /**
     * User-facing text. It is the JSON "message" value, the raw string when that is not JSON, ""
     * when the JSON has no "message", or null when no constructor set it.
     */
    public String messageForEndUser;
    /**
     * Stays 0 when no status is known, and 0 matches none of the status checks below.
     */
    public int statusCode;
    public Project project;
    public ServerConnection server;

    public InfrastructureException(String errorMessage) {
        super(errorMessage);

        this.errorMessage = errorMessage;
        parseErrorMessage();
    }

    /**
     * errorCode and statusCode are stored as given. messageForEndUser stays null unless
     * errorMessage is JSON with a "message" key.
     */
    public InfrastructureException(Project project, ServerConnection serverConnection, int statusCode, int errorCode, String errorMessage) {
        this.project = project;
        this.server = serverConnection;
        this.statusCode = statusCode;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.messageForEndUser = extractMessage(errorMessage);
    }

    /**
     * getCause() returns this throwable, which isNetworkError, isTimeout, isConnectionError and
     * isCertificateError inspect. A null argument leaves every field at its default.
     */
    public InfrastructureException(Throwable exception) {
        super(exception);

        if (exception != null) {
            this.errorMessage = exception.getMessage();

            if (exception instanceof InfrastructureException) {
                InfrastructureException cause = (InfrastructureException) exception;
                // The second constructor never passes its text to super, so the cause's
                // getMessage() can be null while its errorMessage holds the JSON that
                // extractServerCode and extractCode parse. The wrapped server and
                // messageForEndUser are not copied.
                this.errorMessage = cause.errorMessage;
                this.errorCode = cause.errorCode;
                this.statusCode = cause.statusCode;
                this.project = cause.project;
            }
        }
    }

    /**
     * Empty or null text leaves both fields at their defaults. Example:
     * {"status":503,"message":"Busy"} gives statusCode 503 and messageForEndUser "Busy". A missing
     * status gives 0, and a missing message gives "".
     */
    private void parseErrorMessage() {
        if (TextUtils.isEmpty(this.errorMessage)) {
            return;
        }

        try {
            JSONObject errorObject = new JSONObject(this.errorMessage);
            this.statusCode = errorObject.optInt("status");
            this.messageForEndUser = errorObject.optString("message", "");
        } catch (JSONException ex) {
            // Text that is not JSON, such as a plain sentence, becomes the user message unchanged.
            this.messageForEndUser = this.errorMessage;
            MstrLog.ignoreThrowable(ex);
        }
    }

    /**
     * Returns false for null. Otherwise it returns true for status 500, 404 or 503, or when the
     * direct cause is one of the types isNetworkException accepts.
     */
    public static boolean isNetworkError (InfrastructureException exception) {
        Throwable cause = exception == null ? null : exception.getCause();

        return exception != null &&
                (isRetryableStatus(exception.statusCode) || isNetworkException(cause));
    }

    /**
     * extractServerCode returns 0 for null, so the null check can come after it. Returns true for
     * status 502, for one of two fixed server codes, or for a direct ConnectException cause.
     */
    public static boolean isConnectionError(InfrastructureException error) {
        int serverCode = extractServerCode(error);

        return error != null &&
                (error.statusCode == 502 ||
                        (serverCode == -2147206923 ||
                        serverCode == -2147207419)
                        || error.getCause() instanceof ConnectException);
    }

    /**
     * Only the direct cause is tested, so a timeout nested deeper returns false.
     */
    public static boolean isTimeout(InfrastructureException error) {
        Throwable cause = error == null ? null : error.getCause();
        return cause != null && cause instanceof SocketTimeoutException;
    }

    public static boolean isSessionError(int serverCode) {
        return serverCode == -2147211912 ||
                serverCode == -2147479445;
    }

    /**
     * Null or non-JSON content gives server code 0, which matches neither session code.
     */
    public static boolean isFatalServerError(InfrastructureException exception) {
        int serverCode = extractServerCode(exception);
        return isSessionError(serverCode);
    }

    /**
     * Returns true for status 401 or for a fixed server code read from the JSON content.
     */
    public static boolean isUnauthorized(InfrastructureException error) {
        int serverCode = extractServerCode(error);

        return error != null && error.statusCode == 401 ||
                (serverCode == -2147216959 ||
                        serverCode == -2147216959);
    }

    public static boolean isSpecificServerError(InfrastructureException error) {
        return extractServerCode(error) == -2147216960;
    }

    /**
     * Checks only the immediate throwable, not its causes.
     */
    private static boolean isNetworkException(Throwable cause) {
        return cause != null &&
                (cause instanceof SocketTimeoutException ||
                        cause instanceof ConnectException ||
                        cause instanceof SSLHandshakeException ||
                        cause instanceof UnknownHostException ||
                        cause instanceof IOException);
    }

    /**
     * Example: 503 gives true and 502 gives false; isConnectionError counts 502 instead.
     */
    private static boolean isRetryableStatus(int statusCode) {
        List<Integer> list = new ArrayList<>(
                Ints.asList(500, 404, 503));
        return list.contains(statusCode);
    }

    /**
     * Prefers "iServerCode" and reads "code" only when that is absent or 0. Example:
     * {"iServerCode":7,"code":9} gives 7, and {"code":9} gives 9. Null, empty or non-JSON content
     * gives 0.
     */
    public static int extractServerCode(InfrastructureException exception) {
        String errorContent = exception == null ? null : exception.errorMessage;
        int serverCode = 0;

        if (errorContent != null && errorContent.length() > 0) {
            try {
                JSONObject errorObject = new JSONObject(errorContent);
                serverCode = errorObject.optInt("iServerCode", 0);
                if (serverCode == 0 && errorObject.has("code")) {
                    serverCode = errorObject.optInt("code", 0);
                }
            } catch (JSONException e) {
                MstrLog.ignoreThrowable(e);
            }
        }

        return serverCode;
    }

    /**
     * String counterpart of extractServerCode. Returns "" for null, empty or non-JSON content, or
     * when "code" is missing.
     */
    public static String extractCode(InfrastructureException exception) {
        String errorContent = exception == null ? null : exception.errorMessage;
        String code = "";

        if (errorContent != null && errorContent.length() > 0) {
            try {
                JSONObject errorObject = new JSONObject(errorContent);
                code = errorObject.optString("code", "");
            } catch (JSONException e) {
                MstrLog.ignoreThrowable(e);
            }
        }

        return code;
    }

    /**
     * Returns false when the "connectException" flag is absent or when parsing throws
     * JSONException.
     */
    public static boolean hasConnectException(String errorContent) {
        try {
            JSONObject errorObject = JsonUtils.parseJson(errorContent);
            return errorObject.optBoolean("connectException", false);
        } catch (JSONException e) {
            return false;
        }
    }

    public static String extractMessage(String errorContent) {
        if (errorContent != null && !errorContent.isEmpty()) {
            // The substring test skips parsing text that cannot hold the key. Any parse or lookup
            // failure returns null instead of throwing.
            if (errorContent.contains("message")) {
                try {
                    JSONObject errorMessage = new JSONObject(errorContent);
                    return errorMessage.getString("message");
                } catch (JSONException e) {
                    return null;
                }
            }
        }

        return null;
    }

    public ErrorMessage toErrorMessage() {
        return ErrorMapper.INSTANCE.map(toErrorServer());
    }

    /**
     * Code and server code are parsed again from errorMessage on each call. The message is
     * messageForEndUser, which may be null.
     */
    public ErrorServer toErrorServer() {
        ErrorServer.Builder builder = new ErrorServer.Builder();
        builder.setCode(extractCode(this));
        builder.setIServerCode(extractServerCode(this));
        builder.setStatusCode(this.statusCode);
        builder.setMessage(this.messageForEndUser);
        return builder.build();
    }

    /**
     * Looks two levels down the cause chain. It finds a CertificateException that is the cause of
     * the direct cause, but misses one nested deeper.
     */
    public static boolean isCertificateError(InfrastructureException exception) {
        Throwable cause = exception == null ? null : exception.getCause();
        Throwable internalCause = cause == null ? null : cause.getCause();

        return (cause != null && cause instanceof CertificateException) ||
               (internalCause != null && internalCause instanceof CertificateException);
    }
}
