/*
 * Either logs in or, when a sessionState is preset, checks that session with a keepSessionAlive
 * request; both paths end in handleSuccess, which hands the reply text to the callback. Nothing is
 * requested when the server protocol contains "consume". Auth mode 5 logs in with usherLogin, and
 * a reply without a sessionState is then reported only through handleError.
 */
package com.ralrerix.android.infrastructure;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.network.HttpBinaryRequestTransport;
import com.ralrerix.android.network.NetworkMarker;
import com.ralrerix.android.network.ServerRequest;
import com.ralrerix.android.network.SynchronousHttpRequest;
import com.ralrerix.android.utils.JsonUtils;
import com.ralrerix.android.utils.logging.MstrLog;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionTask extends ServiceTask implements NetworkMarker {
    public String sessionState;

    /**
     * Blocking, retryable request built from the same parameters as a login plus the state.
     */
    private void keepSessionAlive() {
        ServerConnection server = super.session.getServer();
        String url = server.getProjectBaseUrl(false);
        ServerRequest sr = new ServerRequest("", url, "", "", "");
        sr.retryable = true;

        Map<String, Object> params = buildRequestParams();
        params.put("taskId", "keepSessionAlive");
        params.put("sessionState", sessionState);

        for (Map.Entry<String, Object> entry : params.entrySet()) {
        	sr.appendParam(entry.getKey(), entry.getValue().toString());
        }

        SynchronousHttpRequest hr = new SynchronousHttpRequest(sr,  MstrApplication.getInstance());
        String value = hr.executeAsString();

        // A reply of "true", in any case, forwards the state to the binary transport and reports a
        // JSON reply carrying the same state. Anything else reports an expired-session reply;
        // under auth mode 5 that reply has no sessionState and goes to handleError.
        if (value.equalsIgnoreCase("true")) {
            forwardLoginData(sessionState);
            handleSuccess("{'sessionState':'" + sessionState + "'}");
        } else {
            // session expired
            handleSuccess("{'status':500,'code':-2147216963,'message':'session has expired'}");
        }
    }

    private void startLogin() {
        Map<String, Object> params = buildRequestParams();

        String name;
        // auth type 5 logs in through Usher
        if (super.session.getAuthInfo().getAuthMode() == 5) {

            name = "usherLogin";
        } else {
            name = "mobileLogin";
        }
        params.put("taskId", name);

        sendRequest(name, params);
    }

    /**
     * Passes the login response to the callback, reporting an error first when it is empty. With
     * auth type 5 a response without a sessionState is only reported as an error.
     */
    @Override
    public void handleSuccess(String value) {
        // Execution continues after handleError, so an empty reply also reaches onMessage unless
        // the auth mode 5 check below returns first.
        if (value == null || value.isEmpty()) {
            handleError(value);
        }

        if (super.session.getAuthInfo().getAuthMode() == 5) {
            JSONObject json;
            try {
                json = JsonUtils.parseJson(value);
                // Such a reply ends here without onMessage; a reply that cannot be parsed is
                // logged and still passed to onMessage.
                if (!json.has("sessionState")) {
                    handleError(value);
                    return;
                }
            } catch (JSONException e) {
                MstrLog.ignoreThrowable(e);
            }
        }

        if (callback != null) {
            callback.onMessage(value);
        }
    }

    @Override
    protected void performRequest() {

        // With a protocol containing "consume" no request is sent and the callback is never
        // called.
        if (!super.session.getServer().getProtocol().contains("consume")) {
            if (sessionState != null && !sessionState.isEmpty()) {
                keepSessionAlive();
            } else {
                startLogin();
            }
        }
    }

    /**
     * The request parameters plus the state are sent as JSON to the binary transport; without a
     * transport nothing is forwarded.
     */
    private void forwardLoginData(String state) {
        HttpBinaryRequestTransport transport = MstrApplication.getInstance().getBinaryTransport();
        if (transport != null) {
            try {
                JSONObject data = new JSONObject(buildRequestParams());
                data.put("sessionState", state);
                transport.processLoginServiceData(data.toString());
            } catch (JSONException e) {
                MstrLog.ignoreThrowable(e);
            }
        }
    }

    @Override
    public void handleError(String data) {
        Map<?, ?> error = parseResponse(data);
        if (callback != null) {
            callback.onData(error);
        }
    }

    /**
     * Matches the two task ids that startLogin sends; keepSessionAlive is not counted as a login.
     */
    public static boolean isLoginTask(String taskId) {
        return "mobileLogin".equals(taskId) || "usherLogin".equals(taskId);
    }
}
