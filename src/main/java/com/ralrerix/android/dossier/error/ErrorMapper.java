/*
 * Converts an ErrorServer into an ErrorMessage that fixes the text, image, buttons, display type
 * and action DossierErrorHandler will use. map starts a fresh builder in the shared builder field,
 * then takes one of two routes. A non-empty code goes to mapErrorCodeServer; otherwise
 * mapStatusCode switches on iServerCode and, for codes it doesn't list, mapGenericServer
 * classifies the message text. Every route ends in fillBuilder, which resolves string resources
 * through the application context and fills in defaults. Because the builder is a single field on
 * the enum constant, map calls must not overlap, and fillBuilder only has a builder to write into
 * after map has set one.
 */
package com.ralrerix.android.dossier.error;

import android.text.TextUtils;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.resources.DrawableIds;
import com.ralrerix.android.resources.StringResourceIds;

/**
 * An enum with one constant, used as a process-wide single instance.
 */
public enum ErrorMapper {
    INSTANCE;

    /**
     * Written by map and fillBuilder; it holds the state of the map call in progress.
     */
    ErrorMessage.Builder builder;

    private boolean isServerNullError(String errorMessage) {
        // Null or empty messages never match; anything else is a plain substring test.
        return TextUtils.isEmpty(errorMessage) ? false : errorMessage
                .contains("server is null");
    }

    /**
     * Matches either the Java exception class name or the app's err_ex_socket_timeout text.
     */
    private boolean isSocketTimeout(String errorMessage) {
        return TextUtils.isEmpty(errorMessage) ?
                false :
                (errorMessage.contains("java.net.SocketTimeoutException") || errorMessage.contains(resolveString(StringResourceIds.err_ex_socket_timeout)));
    }

    private boolean isUnsupportedError(String message) {
        return TextUtils.isEmpty(message) ? false : message.contains(resolveString(StringResourceIds.UNSUPPORTED_PROMPT));
    }

    private void mapErrorCodeServer(ErrorServer errorServer) {
        // code is non-empty here because map only routes non-empty codes to this method.
        String code = errorServer.getCode();
        int iServerCode = errorServer.getiServerCode();

        if (code.equals("ERR001") && iServerCode == -2147472508) {
            fillBuilder(StringResourceIds.SERVER_ERROR,
                    StringResourceIds.SERVER_ERROR_OCCURRED,
                    errorServer.getMessage(),
                    -1,
                    0,
                    0,
                    1,
                    null);
        }

        // Every message with a non-empty code ends up here. The result is a type 1 text dialog
        // titled with the server-error string, the raw server message as details, the server_error
        // image and the default SEND_EMAIL and CLOSE labels.
        fillBuilder(StringResourceIds.SERVER_ERROR,
                StringResourceIds.SERVER_ERROR_OCCURRED,
                errorServer.getMessage(),
                -1,
                0,
                0,
                1,
                null);
    }

    private void mapGenericServer(ErrorServer errorServer) {
        String errorMessage = errorServer.getMessage();

        // The checks run in a fixed order and the first match wins, so a message that is both a
        // socket exception and a JSON error is treated as a socket exception.
        if (isSocketException(errorMessage)) {
            // With rendered false this yields type 3, the style-1 no-connection view; with
            // rendered true, type 0 becomes an image dialog. A secondRes of -1 resolves to an
            // empty second label.
            fillBuilder(StringResourceIds.NO_CONNECTION,
                    StringResourceIds.CHECK_NETWORK_AND_REFRESH,
                    "",
                    DrawableIds.no_connection,
                    StringResourceIds.OK,
                    -1,
                    errorServer.rendered() ?
                            0 :
                            3,
                    new ErrorAction(-1, -1));
        } else if (isSocketTimeout(errorMessage)) {
            // Both the type and the action follow rendered. Rendered errors get an image dialog
            // with action type 2; unrendered ones get a style-3 view with action type 1.
            fillBuilder(StringResourceIds.CONNECTION_TIME_OUT_TITLE,
                    StringResourceIds.CONNECTION_TIME_OUT_DESCRIPTION,
                    "",
                    DrawableIds.connection_time_out,
                    StringResourceIds.TRY_AGAIN_CAPITAL,
                    StringResourceIds.OK,
                    errorServer.rendered() ?
                            0 :
                            6, new ErrorAction(errorServer.rendered() ?
                    2 :
                    1, -1));
        } else if (isServerNotConnected(errorMessage)) {
            // Unrendered errors get a two-button style-2 view, with REFRESH as the second label
            // and action parameter 1. Rendered ones get an image dialog with the CLOSE default and
            // parameter -1.
            fillBuilder(StringResourceIds.SERVER_ERROR,
                    StringResourceIds.SERVER_NOT_CONNECTED_MESSAGE,
                    "",
                    DrawableIds.server_error,
                    0,
                    (errorServer.rendered()) ?
                            0 :
                            StringResourceIds.REFRESH,
                    errorServer.rendered() ?
                            0 :
                            5, new ErrorAction(0, errorServer.rendered() ? -1 : 1));
        } else if (isUnsupportedError(errorMessage)) {
            fillBuilder(StringResourceIds.APPLICATION_ERROR,
                    StringResourceIds.UNSUPPORTED_PROMPT, "",
                    DrawableIds.no_search_result, StringResourceIds.OK, -1,
                    0, new ErrorAction(-1, -1));
        } else if (isInvalidObjectId(errorMessage)) {
            fillBuilder(StringResourceIds.ERROR_ITEM_NOT_FOUND,
                    StringResourceIds.INVALID_OBJECT_ID, "",
                    DrawableIds.no_search_result, StringResourceIds.OK, -1,
                    0, null);
        } else if (isJsonError(errorMessage)) {// JSON error
            // The full server message becomes the details. Rendered errors use a type 1 text
            // dialog that shows them; others use a style-1 view that shows only the title, image
            // and description.
            fillBuilder(StringResourceIds.SERVER_ERROR,
                    StringResourceIds.SERVER_ERROR_OCCURRED, errorMessage,
                    DrawableIds.no_search_result, 0, 0,
                    errorServer.rendered() ?
                            1 :
                            3, null);
        } else if (isServerNullError(errorMessage)) {
            fillBuilder(StringResourceIds.SERVER_ERROR,
                    StringResourceIds.ERROR_SESSION_EXPIRED, "",
                    DrawableIds.server_error, StringResourceIds.REFRESH, 0, 0,
                    new ErrorAction(1, -1));
        } else { // Other errors: 'displayMessage' is extracted from the 'message' string
            String displayMessage = InfrastructureException
                    .extractMessage(errorServer.getMessage());
            // Falls back to the raw message when extractMessage returns null or empty.
            if (TextUtils.isEmpty(displayMessage)) {
                displayMessage = errorServer.getMessage();
            }
            fillBuilder(StringResourceIds.SERVER_ERROR,
                    StringResourceIds.SERVER_ERROR_OCCURRED, displayMessage,
                    -1, 0, 0,
                    errorServer.rendered() ?
                            1 :
                            3, null);
        }
    }

    /**
     * Public wrapper used by mapGenericServer; the test itself is
     * InfrastructureException.hasConnectException.
     */
    public boolean isServerNotConnected(String message) {
        return InfrastructureException.hasConnectException(message);
    }

    private void mapStatusCode(ErrorServer errorServer) {
        int descRes;
        // The switch reads iServerCode, including for labels such as 400 and 500; statusCode is
        // not consulted.
        int code = errorServer.getiServerCode();

        switch (code) {
            // User needs permission
            case -2147214568:
                fillBuilder(StringResourceIds.NEED_PERMISSION,
                        StringResourceIds.AUTHENTICATION_NEED_PERMISSION_2, "",
                        DrawableIds.dossier_library_need_permission, 0, 0, 0,
                        null);
                break;

            case -2147214578: // User needs Mobile privilege
                fillBuilder(StringResourceIds.AUTHENTICATION_NEED_PRIVILEGE,
                        StringResourceIds.AUTHENTICATION_USE_MOBILE, "",
                        DrawableIds.dossier_library_need_permission, 0, 0, 0,
                        null);
                break;
            case -2147213784: // User needs privilege
                fillBuilder(StringResourceIds.AUTHENTICATION_NEED_PRIVILEGE,
                        StringResourceIds.AUTHENTICATION_NEED_PRIVILEGE_2, "",
                        DrawableIds.dossier_library_need_permission, 0, 0, 0,
                        null);
                break;

            case -2147207307:
            case -2147468986:
            case 400: // Bad Request
                fillBuilder(StringResourceIds.SERVER_ERROR,
                        StringResourceIds.ERROR_SESSION_EXPIRED, "",
                        DrawableIds.no_connection,
                        StringResourceIds.REFRESH, 0,
                        errorServer.rendered() ? 0 : 5,
                        new ErrorAction(1, -1));
                break;

            case 4:
            case -2147216373:
                // Example: code 4 picks PAGE_NOT_FOUND_DES and, with rendered false, type 7, so
                // the handler shows the style-4 view with only this description and the
                // no_search_result image.
                descRes = code == -2147216373 ? StringResourceIds.OBJECT_NOT_FOUND_DES : StringResourceIds.PAGE_NOT_FOUND_DES;
                fillBuilder(StringResourceIds.APPLICATION_ERROR, descRes, "",
                        DrawableIds.no_search_result, StringResourceIds.OK, -1,
                        errorServer.rendered() ?
                                0 :
                                7,
                        new ErrorAction(-1, -1));
                break;

            case 500: // Internal Server Error
                // Type 0 becomes 2, so this case always opens an image dialog, with
                // TRY_AGAIN_CAPITAL as the main label and action type 2.
                fillBuilder(StringResourceIds.SERVER_ERROR,
                        StringResourceIds.ERR_TRY_LATER_MSG, "",
                        DrawableIds.server_error,
                        StringResourceIds.TRY_AGAIN_CAPITAL, 0, 0,
                        new ErrorAction(2, -1));
                break;

            case 502: // Bad Gateway
            case 503: // Service Unavailable
                fillBuilder(StringResourceIds.SERVER_ERROR,
                        StringResourceIds.SERVER_NOT_CONNECTED_MESSAGE, "",
                        DrawableIds.server_error, 0,
                        errorServer.rendered() ?
                                0 :
                                StringResourceIds.REFRESH,
                        errorServer.rendered() ?
                                0 :
                                5, null);
                break;
            case -2147206923:
                // Produces the same message as the 502 and 503 case above.
                fillBuilder(StringResourceIds.SERVER_ERROR,
                        StringResourceIds.SERVER_NOT_CONNECTED_MESSAGE, "",
                        DrawableIds.server_error, 0,
                        errorServer.rendered() ?
                                0 :
                                StringResourceIds.REFRESH,
                        errorServer.rendered() ?
                                0 :
                                5, null);
                break;

            case -2147206922:
            case -2147206814:
                fillBuilder(StringResourceIds.SERVER_ERROR,
                        StringResourceIds.SERVER_ERROR_BUSY, "",
                        DrawableIds.server_error,
                        StringResourceIds.TRY_AGAIN_CAPITAL, 0, 0,
                        new ErrorAction(2, -1));
                break;

            case -2147466604:
                // Like mapErrorCodeServer, this produces a type 1 text dialog carrying the raw
                // server message.
                fillBuilder(StringResourceIds.SERVER_ERROR,
                        StringResourceIds.SERVER_ERROR_OCCURRED,
                        errorServer.getMessage(),
                        -1,
                        0,
                        0,
                        1,
                        null);
                break;
            case 6:
                // A mainRes of 0 falls back to SEND_EMAIL while OK labels the second button; the
                // action is type 0 with parameter -1.
                fillBuilder(StringResourceIds.UNSUPPORTED_LINK,
                        StringResourceIds.UNSUPPORTED_LINK_ERROR_MESSAGE,
                        "",
                        DrawableIds.no_search_result,
                        0,
                        StringResourceIds.OK,
                        0,
                        new ErrorAction(0, -1));
                break;

            default:
                // Codes not listed, including 0 from a builder that never set one, are classified
                // by message text.
                mapGenericServer(errorServer);
        }
    }

    private String resolveString(int stringRes) {
        // -1 resolves to an empty string, which is how fillBuilder gets a blank label from a
        // secondRes of -1. Any other value must be a valid string resource, or getString throws.
        return stringRes == -1 ? "" : MstrApplication.getInstance().getAppContext().getResources().getString(stringRes);
    }

    private boolean isInvalidObjectId(String errorMessage) {
        // Empty messages never match; other messages match when they contain the app's
        // INVALID_OBJECT_ID text.
        return TextUtils.isEmpty(errorMessage) ? false :
                errorMessage
                        .contains(resolveString(StringResourceIds.INVALID_OBJECT_ID));
    }

    private boolean isJsonError(String errorMessage) {
        return TextUtils.isEmpty(errorMessage) ? false :
                errorMessage.contains(resolveString(StringResourceIds.JSON_ERROR));
    }

    private boolean isSocketException(String errorMessage) {
        // && binds tighter than ||, so an unreachable network is enough on its own; the message
        // test only matters while the network is reachable.
        return !MstrApplication.getInstance().isNetworkReachable()
                || !TextUtils.isEmpty(errorMessage)
                && errorMessage.contains(resolveString(StringResourceIds.err_ex_socket_exception));
    }

    public ErrorMessage map(ErrorServer errorServer) {
        String errorCode = errorServer.getCode();
        // A new builder per call keeps fields from the previous mapping out of this result.
        builder = ErrorMessage.newBuilder();
        // A null or empty code takes the iServerCode route; any other code, whatever its value,
        // goes to mapErrorCodeServer.
        if (!TextUtils.isEmpty(errorCode)) {
            mapErrorCodeServer(errorServer);
        } else {
            mapStatusCode(errorServer);
        }
        return builder.build();
    }

    // 0 for a button or type picks the default; -1 for an image picks server_error
    public void fillBuilder(int titleRes, int descRes, String message, int imageRes, int mainRes, int secondRes, int type, ErrorAction action) {
        builder.setTitle(resolveString(titleRes));
        builder.setDesc(resolveString(descRes));
        builder.setDetails(message);
        builder.setImageRes(imageRes == -1 ? DrawableIds.server_error : imageRes);
        // Example: mainRes 0 and secondRes 0 resolve to the SEND_EMAIL and CLOSE texts, while a
        // secondRes of -1 skips the default and resolves to an empty string.
        builder.setMain(resolveString(mainRes == 0 ? StringResourceIds.SEND_EMAIL : mainRes));
        builder.setSecond(resolveString(secondRes == 0 ? StringResourceIds.CLOSE : secondRes));
        // The 2 substituted for 0 is the image dialog type in handleError.
        builder.setType(type == 0 ? 2 : type);
        // A null action becomes new ErrorAction(), type 0 with parameter -1, so listeners never
        // get a null action from a mapped message.
        builder.setAction(action == null ? new ErrorAction() : action);
    }
}
