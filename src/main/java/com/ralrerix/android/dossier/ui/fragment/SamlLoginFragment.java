/*
 * Abstract login fragment that hosts an SSO web form for the current server, with offline and
 * server-error overlays, a close icon and, outside special mode, a switch to credential login. A
 * subclass supplies the form's start URL through getAuthUrl, which setupViews reads once and keeps
 * for retries. onCreateView registers the network listener and raises loginPending only when the
 * application is initialized, and onDestroyView undoes both and also removes the fragment from the
 * activity's refreshables. While loginPending is set, dismissing the form or choosing credential
 * login resets the server's auth mode and logs its session out. Sizing depends on whether the
 * fragment shows as a panel (special mode or tablet layout) or as a popover.
 */
package com.ralrerix.android.dossier.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.R;
import com.ralrerix.android.cache.SessionUtils;
import com.ralrerix.android.keyboard.UiThread;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.activity.DossierLoginActivity;
import com.ralrerix.android.ui.activity.SSOHTMLFormView;
import com.ralrerix.android.utils.NetworkChangeReceiver;

import java.util.List;

public abstract class SamlLoginFragment extends BaseDossierFragment implements NetworkChangeReceiver.NetworkConnectivityListener, SSOHTMLFormView.SsoFormCallback, View.OnClickListener, DossierLoginActivity.Refreshable
{
    View offlineView = null;
    View serverErrorView = null;
    SSOHTMLFormView ssoFormView = null;
    Button tryAgainButton = null;
    /**
     * loginPending is set when the view is created and cleared in onDestroyView. While it is set, dismissing
     * the form or switching to credentials logs the session out. loginCompleted is set only by
     * subclasses.
     */
    boolean loginPending = false;
    boolean loginCompleted = false;
    /**
     * Start URL cached in setupViews; the try-again button reloads this same value rather than
     * calling getAuthUrl again.
     */
    private String authUrl;

    @Override
    protected int getLayoutId()
    {
        return isSpecialMode ? R.layout.dossier_login_saml_fragment_fullscreen : R.layout.dossier_login_saml_fragment_popover;
    }

    @Override
    protected void setupViews()
    {
        offlineView = contentView.findViewById(R.id.dossier_fullscreen_offline);
        serverErrorView = contentView.findViewById(R.id.dossier_fullscreen_server_error);
        tryAgainButton = (Button) contentView.findViewById(R.id.try_again_button);
        tryAgainButton.setOnClickListener(this);
        // The credential-login button gets this click listener only outside special mode.
        if (!isSpecialMode)
        {
            contentView.findViewById(R.id.login_with_credential).setOnClickListener(this);
        }
        TextView serverTextView = (TextView) contentView.findViewById(R.id.dossier_server);
        if (serverTextView != null)
        {
            serverTextView.setText(currentServer.getDisplayName());
        }

        View closeIcon = contentView.findViewById(R.id.dossier_login_close_icon);
        if (closeIcon != null)
        {
            closeIcon.setVisibility(View.VISIBLE);
            closeIcon.setOnClickListener(this);
        }

        authUrl = getAuthUrl();
        ssoFormView = (SSOHTMLFormView) contentView.findViewById(R.id.sso_html_form_view);
        // The form reports back through this fragment's SsoFormCallback methods, such as
        // onFormDismissed and onWebError.
        ssoFormView.initialize(authUrl, this);
    }

    protected abstract String getAuthUrl();

    @Override
    protected boolean shouldShowInPanel()
    {
        return isSpecialMode || isTabletLayout;
    }

    /**
     * Back navigation leaves the SSO form: its page is cleared before the fragment is popped.
     */
    @Override
    public void refresh()
    {
        clearSsoPage();
    }

    /**
     * Loading about:blank replaces whatever SSO page is showing; the work is posted to the UI
     * thread because WebView calls belong there, and the null check covers a form view that was
     * never set up.
     */
    protected void clearSsoPage()
    {
        UiThread.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (ssoFormView != null)
                {
                    ssoFormView.loadUrl("about:blank");
                }
            }
        });
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // With the flag cleared, a dismissal or credential switch arriving after the view is
        // destroyed no longer logs the session out.
        loginPending = false;
        getDossierActivity().removeRefreshable(this);
        MstrApplication.getInstance().removeNetworkListener(this);
    }

    // Switches the server to its first auth mode and logs out the pending session
    private void consumeSessionIfPending()
    {
        if (loginPending)
        {
            // With an empty mode list the server keeps its auth mode and no logout happens; with
            // modes [4, 64] the server is set to mode 4 before logging out.
            List<Integer> authModes = currentServer.getAuthModes().getModeList();
            if (!authModes.isEmpty())
            {
                currentServer.setAuthMode(authModes.get(0).intValue());
                SessionUtils.logout(currentServer);
            }
        }
    }

    @Override
    public void onFormDismissed()
    {
        // The pending session is released before the page is blanked; when no login is pending
        // only the page is cleared.
        consumeSessionIfPending();
        clearSsoPage();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Pausing and resuming the form's web view follows the fragment lifecycle; the null checks
        // cover a form view that was never set up.
        if (ssoFormView != null)
        {
            ssoFormView.pauseWebView();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (ssoFormView != null)
        {
            ssoFormView.resumeWebView();
        }
    }

    @Override
    protected void applyContentSize(boolean resized)
    {
        // Panel mode matches shouldShowInPanel: a panel takes the activity's content height, while
        // a popover takes a ratio of the screen height.
        final boolean isPanelMode = isSpecialMode || isTabletLayout;
        if (isPanelMode)
        {
            if (resized)
            {
                // After a resize the height is applied in a one-shot pre-draw listener, so it is
                // computed once the new layout pass is done; the listener removes itself and
                // returns true so the frame still draws.
                contentView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
                {
                    @Override
                    public boolean onPreDraw()
                    {
                        resizeToContent();
                        contentView.getViewTreeObserver().removeOnPreDrawListener(this);
                        return true;
                    }
                });
            }
            else
            {
                resizeToContent();
            }
        }
        else
        {
            Context context = contentView.getContext();
            int containerHeight = ScreenUtils.getScreenHeight(getDossierActivity());
            TypedValue typedValue = new TypedValue();
            getResources().getValue(R.dimen.dossier_login_smal_popover_height_ratio, typedValue, true);
            float ratio = typedValue.getFloat();
            // Example: a 2000 px screen with a ratio of 0.6 gives 1200 px, which the next step
            // clamps to the popover's min and max heights.
            int popoverHeight = Math.round(containerHeight * ratio);
            int minHeight = context.getResources().getDimensionPixelSize(R.dimen.dossier_login_saml_popover_min_height);
            int maxHeight = context.getResources().getDimensionPixelSize(R.dimen.dossier_login_saml_popover_max_height);
            // If the min dimension exceeded the max, the min would win.
            popoverHeight = Math.max(minHeight, Math.min(maxHeight, popoverHeight));
            ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
            layoutParams.height = popoverHeight;
            contentView.setLayoutParams(layoutParams);
        }
        ViewGroup.LayoutParams contentParams = contentContainer.getLayoutParams();
        contentParams.width = isPanelMode ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
        contentContainer.setLayoutParams(contentParams);
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.try_again_button)
        {
            serverErrorView.setVisibility(View.GONE);
            // The error overlay is hidden before reloading; onWebError shows it again if the
            // reload fails too.
            ssoFormView.loadUrl(authUrl);
        }
        else if (v.getId() == R.id.dossier_login_close_icon)
        {
            ((DossierLoginActivity) getActivity()).exitLogin();
        }
        else if (v.getId() == R.id.login_with_credential)
        {
            // Releases the pending session before the activity swaps in the credential login
            // fragment.
            consumeSessionIfPending();
            getDossierActivity().refreshLoginFragment();
        }
    }

    private void resizeToContent()
    {
        FragmentActivity activity = getActivity();
        ViewGroup.LayoutParams params = contentView.getLayoutParams();
        params.height = ScreenUtils.getContentHeight(activity);
        contentView.setLayoutParams(params);
    }

    @Override
    public void onNetworkConnectivityChanged(boolean isOnline)
    {
        if (isOnline)
        {
            offlineView.setVisibility(View.GONE);
        }
        else
        {
            offlineView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected int getViewLayoutId()
    {
        return R.id.dossier_smal_login_view;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // When the application is not initialized no view is created, no network listener is added
        // and loginPending stays false, so later dismissals do not log out.
        if (MstrApplication.isAppInitialized())
        {
            contentView = super.onCreateView(inflater, container, savedInstanceState);
            MstrApplication.getInstance().addNetworkListener(this);
            loginPending = true;
            return contentView;
        }
        return null;
    }

    @Override
    protected boolean isStateChanged(boolean oldValue, boolean newValue)
    {
        // In special mode no state change is reported; otherwise only a real difference between
        // old and new values counts.
        return !isSpecialMode && oldValue != newValue;
    }


    @Override
    public void onWebError(WebView view, int errorCode, String description, String failingUrl)
    {
        // Any web error shows the server-error overlay regardless of code or URL; the try-again
        // button hides it.
        serverErrorView.setVisibility(View.VISIBLE);
    }
}
