/*
 * Sends a change-password request whose parameters carry the new password and relay the server's
 * reply to the callback; a non-empty reply is first parsed and delivered through onData and is
 * then also passed to onMessage.
 */
package com.ralrerix.android.infrastructure;

import java.util.Map;

public class ChangePasswordTask extends ServiceTask {
    public String newPassword;

    @Override
    public void handleSuccess(String value) {
        // A null or empty reply skips the error path and only reaches onMessage; any other reply
        // reaches both callback methods, parsed first and raw second.
        if (value != null && !value.isEmpty()) {
            handleError(value);
        }

        if (callback != null) {
            callback.onMessage(value);
        }
    }

    @Override
    public void performRequest() {
        Map<String, Object> params = buildRequestParams();
        params.put("taskId", "changePassword");
        params.put("newPassword", newPassword);

        sendRequest("changePassword", params);
    }

    @Override
    public void handleError(String data) {
        Map<?, ?> error = parseResponse(data);
        if (callback != null) {
            callback.onData(error);
        }
    }
}
