/*
 * SSO login that opens the project's auth-modes config endpoint in the web form and finishes login
 * once the form navigates to a URL on the same path as its origin. That navigation makes
 * shouldCompleteSso start a StartTask fetch, at most one at a time, whose string response updates
 * the server's auth config. If the resulting mode is 64, a dossier login with mode 64 is requested
 * and its response is handed to the activity's completeLogin. Otherwise the login is marked
 * complete and the activity rebuilds its login fragment. Once loginCompleted is set,
 * shouldCompleteSso returns true for every URL.
 */
package com.ralrerix.android.dossier.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrerix.android.R;
import com.ralrerix.android.request.BaseRequestTask;
import com.ralrerix.android.request.RequestListener;
import com.ralrerix.android.request.StartTask;
import com.ralrerix.android.infrastructure.AuthRequestManager;
import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.network.HTTPAuthHelper;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.activity.DossierLoginActivity;
import com.ralrerix.android.ui.activity.SSOHTMLFormView;

import java.util.Map;

public class SsoLoginFragment2 extends SamlLoginFragment
{
    /**
     * Set under the lock in shouldCompleteSso and cleared only by the failure callbacks, so after
     * a success no further fetch starts.
     */
    private volatile boolean authModesFetchPending;

    private void requestOAuthLogin()
    {
        AuthRequestManager authRequestManager = new AuthRequestManager();
        authRequestManager.setCacheable(false);
        // 64 is both the requested mode and the mode passed to completeLogin, so keep the two
        // equal.
        authRequestManager.requestDossierLogin(false, null, null, null, null, 64, currentServer, new AuthRequestManager.RequestCallback()
        {
            @Override
            public void onSuccess(AuthRequestManager requestManager, int authMode, Map<String, Object> response)
            {
                // Setting loginCompleted makes later shouldCompleteSso calls return true; the
                // response reaches completeLogin only while the fragment still has a
                // DossierLoginActivity.
                ScreenUtils.hideLoading(ssoFormView, getActivity());
                loginCompleted = true;

                DossierLoginActivity loginActivity = (DossierLoginActivity) getActivity();
                if (loginActivity != null)
                {
                    loginActivity.completeLogin(currentServer, 64, response);
                }
            }

            @Override
            public void onFailure(AuthRequestManager requestManager, int authMode, InfrastructureException e)
            {
                // Clearing the flag lets the next same-path navigation start a new fetch.
                authModesFetchPending = false;
                ScreenUtils.hideLoading(ssoFormView, getActivity());
            }

            @Override
            public void onComplete(AuthRequestManager requestManager, int authMode)
            {
                ScreenUtils.hideLoading(ssoFormView, getActivity());
            }
        });
    }

    private void fetchAuthModes()
    {
        ScreenUtils.showLoading(ssoFormView, getActivity());
        BaseRequestTask startTask = new StartTask();
        startTask.setServerInfo(currentServer);
        startTask.setRunOnMainThread(false);
        startTask.setEnabled(false);

        startTask.setListener(new RequestListener()
        {
            @Override
            public void onRequestStart(BaseRequestTask baseRequestTask)
            {

            }

            @Override
            public void onRequestProgress(BaseRequestTask baseRequestTask, long l, long l1)
            {

            }

            @Override
            public void onRequestEnd(BaseRequestTask baseRequestTask)
            {
                ScreenUtils.hideLoading(ssoFormView, getActivity());
            }

            @Override
            public void onRequestSucceeded(BaseRequestTask baseRequestTask, Object o)
            {
                // Loading is shown again while the follow-up login or refresh runs.
                ScreenUtils.showLoading(ssoFormView, getActivity());

                String response = (String) o;
                // The updated auth config decides the path: mode 64 goes on to requestOAuthLogin,
                // and any other mode marks the login complete and refreshes the login fragment.
                currentServer.updateAuthConfig(response);
                if (currentServer.getAuthModes().getMode() == 64)
                {
                    requestOAuthLogin();
                }
                else
                {
                    loginCompleted = true;
                    if (getActivity() instanceof DossierLoginActivity)
                    {
                        ((DossierLoginActivity) getActivity()).refreshLoginFragment();
                    }
                }

            }

            @Override
            public void onRequestFailed(BaseRequestTask baseRequestTask, InfrastructureException e)
            {
                authModesFetchPending = false;
                ScreenUtils.hideLoading(ssoFormView, getActivity());
            }
        });
        startTask.executeParallel();


    }

    @Override
    protected String getAuthUrl()
    {
        // The form starts at the project base URL with "/api/config/authModes" appended.
        return String.format("%s/api/config/authModes", currentServer.getProjectBaseUrl(true));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        contentView = super.onCreateView(inflater, container, savedInstanceState);
        // The super call returns null when the application is not initialized, hence the check.
        if (contentView != null)
        {
            View view = contentView.findViewById(R.id.disable_view);
            if (view != null)
            {
                view.setBackgroundColor(Color.WHITE);
            }
        }
        return contentView;
    }

    @Override
    public boolean shouldCompleteSso(SSOHTMLFormView view, String url)
    {
        if (loginCompleted)
        {
            return true;
        }
        // Only a URL on the same path as the form's origin triggers the fetch; the lock makes the
        // check-and-set of authModesFetchPending atomic, so concurrent calls start one fetch.
        boolean samePath = HTTPAuthHelper.isSamePath(view.getOrigin(), url);
        if (samePath)
        {
            synchronized (this)
            {
                if (!authModesFetchPending)
                {
                    authModesFetchPending = true;
                    fetchAuthModes();
                }
            }
        }
        // Returns loginCompleted as it stands now; the fetch sets it later from its callbacks.
        return loginCompleted;
    }

    @Override
    public void onSsoCompleted(SSOHTMLFormView view, String completeUrl)
    {
        //do nothing
    }


}
