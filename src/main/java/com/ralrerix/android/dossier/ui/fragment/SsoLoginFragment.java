/*
 * Logs in through a web page and finishes once the server sets an iSession cookie. setupViews
 * clears any old iSession cookie and reports an auth_mode event to the application callback, and
 * getAuthUrl then points to the server's auth/login with loginMode 4194304 when the server's auth
 * mode is that value, otherwise 1048576. shouldCompleteSso checks each URL's cookies for iSession,
 * and onSsoCompleted reads that cookie from the shared store, resets the session and user, reports
 * the token, and completes login on DossierLoginActivity.
 */
package com.ralrerix.android.dossier.ui.fragment;

import com.google.common.collect.ImmutableMap;
import com.ralrerix.android.cache.SessionUtils;
import com.ralrerix.android.infrastructure.login.LoginCallback;
import com.ralrerix.android.infrastructure.login.LoginCustomization;
import com.ralrerix.android.network.HTTPAuthHelper;
import com.ralrerix.android.network.HttpClientFactory;
import com.ralrerix.android.network.WebViewCookieJar;
import com.ralrerix.android.ui.activity.DossierLoginActivity;
import com.ralrerix.android.ui.activity.SSOHTMLFormView;
import com.ralrerix.android.utils.ServerRequestParams;

import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public class SsoLoginFragment extends SamlLoginFragment {
    @Override
    protected void setupViews() {
        // remove iSession if it exists
        WebViewCookieJar.clearCookie(currentServer, "iSession");
        // The auth_mode event reaches the callback before super.setupViews runs.
        LoginCallback callback = LoginCustomization.getInstance().getCallback();
        if(callback != null) {
            callback.onLoginEvent(ImmutableMap.of("auth_mode", Integer.valueOf(1048576)));
        }
        super.setupViews();
    }

    @Override
    protected String getAuthUrl() {
        // Without a server the URL is an empty string.
        if (currentServer != null) {
            if (currentServer.getAuthModes().getMode() == 4194304) {
                return currentServer.getServerKey() + "/auth/login?loginMode=4194304&" +
                        ServerRequestParams.getRequestParamString();
            } else {
                return currentServer.getServerKey() + "/auth/login?loginMode=1048576&" +
                        ServerRequestParams.getRequestParamString();
            }
        }
        return "";
    }

    @Override
    public boolean shouldCompleteSso(SSOHTMLFormView webView, String url) {
        // Returns true on the first iSession cookie for this URL, after clearing the SSO page; a
        // null list or no match returns false.
        List<Cookie> cookies = HTTPAuthHelper.getCookies(url);
        if(cookies != null) {
            for (Cookie c : cookies) {
                if ("iSession".equals(c.name())) {
                    clearSsoPage();
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onSsoCompleted(SSOHTMLFormView webView, String url) {
        // The flag is set before any other check, so later calls do nothing even when the cookie
        // list below turns out to be null.
        if(loginCompleted) return;
        loginCompleted = true;

        List<Cookie> cookies = HttpClientFactory.getCookieStore().loadCookies(HttpUrl.parse(currentServer.getServerKey()));
        if(cookies == null) return;

        for (Cookie c : cookies) {
            if ("iSession".equals(c.name())) {
                // clear up all existing login info
                SessionUtils.logout(currentServer);
                SessionUtils.refreshUser(currentServer);

                LoginCallback applicationCallback = LoginCustomization.getInstance().getCallback();
                if(applicationCallback != null) {
                    // Only the first iSession cookie is used. Its value goes to onLoginEvent, then
                    // onAuthEvent, then the token login.
                    ImmutableMap<String, Object> authToken = ImmutableMap.<String, Object>of("X-MSTR-AuthToken", c.value());
                    applicationCallback.onLoginEvent(authToken);
                    applicationCallback.onAuthEvent(authToken);
                }

                // If the fragment has no activity, the session is still reset and the callback
                // notified, but login is not completed.
                DossierLoginActivity loginActivity = (DossierLoginActivity)getActivity();
                if(loginActivity != null){
                    loginActivity.completeLogin(currentServer, 1048576, ImmutableMap.<String, Object>of("X-MSTR-AuthToken", c.value()));
                }
                break;
            }
        }
    }
}
