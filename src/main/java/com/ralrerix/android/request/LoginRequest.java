/*
 * Logs in by posting a form built from the credentials and login mode to auth/login, then turns
 * the token headers of the response into a small JSON string. run builds the call itself with
 * default headers instead of going through createCall. parseResponse requires the auth token
 * header to be present. Automatic relogin is switched off for this task when it is constructed.
 */
package com.ralrerix.android.request;

import com.google.common.collect.ImmutableMap;
import com.ralrerix.android.config.Project;
import com.ralrerix.android.config.PropertyMap;
import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.utils.ServerRequestParams;

import java.util.Map;

import okhttp3.Credentials;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Response;

public class LoginRequest extends BaseRequestTask {

    public LoginRequest(String username, String password, String newPassword, String oldPassword, int loginType) {
        this.username = username;
        this.password = password;
        this.loginMode = loginType;
        this.newPassword = newPassword;
        setAutoRelogin(false);
    }

    @Override
    protected String buildBaseUrl(Project project) {
        return super.buildBaseUrl(project);
    }

    private String username;
    private String password;
    private String newPassword;
    private int loginMode;
    /**
     * Only read for login modes other than 64 and 8; when true, the password-change fields are
     * sent as well.
     */
    private boolean rememberLogin = false;

    /**
     * Throws when the auth token header is missing. Otherwise it returns, for example,
     * {"X-MSTR-AuthToken":"t"}, or both keys if a non-empty identity token header is also present.
     */
    @Override
    protected Object parseResponse(Response<ResponseBody> response) throws Exception {
        String session = response.headers().get("X-MSTR-AuthToken");
        if (session == null) {
            throw new InfrastructureException("session is null");
        }
        JSONObject result = new JSONObject();
        String identityToken = response.headers().get("X-MSTR-IdentityToken");
        result.put("X-MSTR-AuthToken", session);
        if (null!= identityToken && identityToken.length()>0) {
            result.put("X-MSTR-IdentityToken", identityToken);
        }
        return result.toString();
    }

    public void setRememberLogin(boolean rememberLogin) {
        this.rememberLogin = rememberLogin;
    }

    /**
     * Starts from the shared request parameters and adds credentials according to loginMode.
     * PropertyMap entries are copied last, so they overwrite any key they share with the earlier
     * ones. Modes 64 and 8 send only loginMode; every other mode adds username and password.
     */
    public Map buildLoginParams() {
        Map<String, Object> params = ServerRequestParams.getRequestParams();
        if (this.loginMode == 64) {
            params.putAll(ImmutableMap.of("loginMode", loginMode));
        } else if (this.loginMode == 8) {
            params.putAll(ImmutableMap.of("loginMode", loginMode));
        } else {
            // ImmutableMap.of throws on null values, so username and password must be non-null in
            // these branches. This branch replaces a null password with an empty string but still
            // requires a non-null newPassword.
            if (rememberLogin) {
                params.putAll(ImmutableMap.of("loginMode", loginMode, "username", username, "password", password != null ? password : "",
                        "newPassword", newPassword, "changePassword", true));
            } else {

                params.putAll(ImmutableMap.of("loginMode", loginMode, "username", username, "password", password));
            }
        }
        params.putAll(PropertyMap.getInstance().getMap());
        return params;
    }

    /**
     * The call is created here with buildDefaultHeaders rather than session-based headers. It is
     * stored in the inherited call field, which performRequest then executes.
     */
    @Override
    public void run() {
        MstrRestApi loginApi = buildRetrofit(getProjectInfo()).create(MstrRestApi.class);
        call = loginApi.login(buildDefaultHeaders(), buildLoginParams());
        performRequest();
    }

    /**
     * Adds an HTTP Basic Authorization header built from username and password when the server's
     * credential auth mode is 6 and a username is set. Otherwise the inherited headers pass
     * through unchanged.
     */
    @Override
    protected Map<String, Object> buildHeaders(String session) {
        Map<String, Object> headers = super.buildHeaders(session);
        if (getServerInfo() != null && getServerInfo().getCredentials().getAuthMode() == 6L) {
            if (username != null && !username.isEmpty()) {
                headers.put("Authorization", Credentials.basic(username, password));
            }
        }
        return headers;
    }
}
