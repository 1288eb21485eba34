/*
 * Runs the dossier login screen inside DossierLoginActivity. It fetches the server's
 * authentication modes, then swaps in a layout for the credential, badge QR, returning-user
 * ("once") or loading/error state, and wires that layout's controls back to onClick. Clicks and
 * the keyboard Done key go through dispatchAction, which hands the action to a customization
 * callback or to handleAction. handleAction starts standard, anonymous, trusted, SAML or OIDC
 * login through AuthRequestManager, whose onSuccess and onFailure callbacks, keyed by operation
 * id, finish the login or show errors. session, authMode and loginState are shared by every step,
 * and any layout swap replaces loginView, so view lookups must follow applyLoginMode.
 */
package com.ralrerix.android.dossier.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.common.collect.ImmutableMap;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.R;
import com.ralrerix.android.cache.LibraryCache;
import com.ralrerix.android.cache.RecentDossierCache;
import com.ralrerix.android.cache.SessionUtils;
import com.ralrerix.android.collaboration.core.CollaborationManager;
import com.ralrerix.android.request.BaseRequestTask;
import com.ralrerix.android.request.RequestListener;
import com.ralrerix.android.request.StartTask;
import com.ralrerix.android.share.DossierLoadTask;
import com.ralrerix.android.config.Credentials2;
import com.ralrerix.android.config.DisplayModeSettings;
import com.ralrerix.android.config.ServerConfig;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.dossier.model.User;
import com.ralrerix.android.dossier.ui.view.IconFontTextView;
import com.ralrerix.android.keyboard.TaskExecutor;
import com.ralrerix.android.infrastructure.AuthRequestManager;
import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.infrastructure.login.LoginCallback;
import com.ralrerix.android.infrastructure.login.LoginCustomization;
import com.ralrerix.android.infrastructure.cache.CacheResult;
import com.ralrerix.android.infrastructure.cache.CacheStatus;
import com.ralrerix.android.infrastructure.cache.CacheUpdate;
import com.ralrerix.android.infrastructure.cache.ProjectCacheState;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.activity.DossierLoginActivity;
import com.ralrerix.android.utils.ErrorEmailHelper;
import com.ralrerix.android.utils.NetworkChangeReceiver;
import com.ralrerix.android.utils.logging.MstrLog;

import com.ralrerix.android.utils.Base64Codec;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Acts as the click listener for every control it wires and as the callback for its
 * AuthRequestManager requests. It is also a connectivity listener, registered in onCreateView and
 * removed in onDestroyView, so enabled states and the offline layout follow the network.
 */
public class DossierLoginFragment extends Fragment
        implements View.OnClickListener, AuthRequestManager.RequestCallback, NetworkChangeReceiver.NetworkConnectivityListener {
    /**
     * The three maps share the same keys: the basic modes 1, 16 and 32. getSelectedModeName walks
     * the icon map and uses each key to find the matching label and radio views. ImmutableMap
     * keeps insertion order, so the modes are processed as standard, LDAP, warehouse.
     */
    private static final Map<Integer, Integer> MODE_ICON_IDS;
    private static final Map<Integer, Integer> MODE_TEXT_IDS;
    private static final Map<Integer, Integer> MODE_RADIO_IDS;

    static {
        // keys: 1 standard, 16 LDAP, 32 warehouse
        MODE_ICON_IDS = ImmutableMap.of(
                1, R.id.standard,
                16, R.id.LDAP,
                32, R.id.warehouse);
        MODE_TEXT_IDS = ImmutableMap.of(
                1, R.id.standard_text,
                16, R.id.LDAP_text,
                32, R.id.warehouse_text);
        MODE_RADIO_IDS = ImmutableMap.of(
                1, R.id.standard_radio_button,
                16, R.id.LDAP_radio_button,
                32, R.id.warehouse_radio_button);
    }

    /**
     * Mode used for the next request. It stays 0 until showLoginForm, a click or an action sets
     * it. Values used here: 1/16/32 basic, 8 anonymous, 64 trusted ("once"), 256 usher, 1048576
     * SAML and 4194304 OIDC.
     */
    private int authMode = 0;
    private AuthRequestManager usherManager = new AuthRequestManager();
    /**
     * Credentials of the last submit, stored by saveCredentials so that showLoginForm can refill
     * the fields while that request is still outstanding. setCredentialsPending(false) wipes both.
     */
    private String userName = null;
    private String password = null;
    /**
     * usherSession and usherCode come from the operation 2 reply, and usherToken from an operation
     * 3 reply. resetQrView clears all three.
     */
    private String usherSession = null;
    private String usherToken = null;
    private String usherCode = null;
    /**
     * Bitmap decoded from the QR code. It is recycled before it is replaced, in resetQrView and in
     * clearLoginSession, so at most one decoded image is kept.
     */
    private Bitmap qrBitmap = null;
    /**
     * True from the moment startUsherLogin sends a badge request until operation 2 answers or
     * fails. While it is set, further startUsherLogin calls return at once.
     */
    private Boolean qrPending = false;
    /**
     * Set after the usher app is launched. On return, refreshLoginState sees it with mode 256 and
     * reloads the token, and reloadLogin clears it.
     */
    private Boolean loginRequested = false;
    /**
     * usherTimer holds the pending 500 ms token poll, and it doubles as the "still polling" signal
     * read in the operation 3 callbacks. qrRefreshTimer holds the delayed task that shows the
     * refresh overlay.
     */
    private ScheduledFuture<?> usherTimer = null;
    private ScheduledFuture<?> qrRefreshTimer = null;

    // layout state of the login view
    private int loginState = 0;
    private boolean rememberMe = false;
    /**
     * Chooses the fullscreen or the popover layouts. It must be set through setFullScreen before
     * onCreateView, which inflates the first layout from it.
     */
    private boolean fullScreen;
    /**
     * showSwitchHint and serverChanging select the hint in showLoginHint. Their setters keep at
     * most one of them true.
     */
    private boolean showSwitchHint;
    private boolean serverChanging;
    /**
     * True only between the first view inflation and the end of the next refreshLoginState; in
     * fullscreen it forces a fresh startLogin on first show.
     */
    private boolean firstShow = false;
    /**
     * hasAutoLogin is passed to the StartTask as its enabled flag, and serverSelectable is passed
     * to the manager as its cacheable flag before each login.
     */
    private boolean waitingForLogin = true;
    private boolean hasAutoLogin = true;
    private boolean serverSelectable = true;
    /**
     * Set by setStartedFromSettings. While true, applyLoginMode does not open the SAML screen for
     * mode 1048576 in the popover.
     */
    private boolean settingsOpened = false;
    /**
     * Holds the inverse of MstrApplication.isTablet(), recomputed in onCreateView and
     * handleScreenChange. A change in it marks the view as recreated.
     */
    private boolean landscape;

    /**
     * True while a StartTask is fetching auth modes. isBusy reads it to keep the loading view and
     * to leave the offline layout alone.
     */
    private Boolean busyFlag = false;
    /**
     * True while a performLogin request is outstanding. Every AuthRequestManager callback resets
     * it through setCredentialsPending(false).
     */
    private Boolean credentialsVisible = false;
    /**
     * True while an OIDC or SAML attempt is running. applyLoginMode checks it so the OIDC flow is
     * not started twice.
     */
    private Boolean samlPending = false;
    /**
     * Set when the orientation flag changed. applyLoginMode passes it once to updateLoginState,
     * which then re-inflates even if the state number is the same, and then clears it.
     */
    private boolean viewRecreated = false;
    /**
     * Last user-name field that received text watchers. Comparing against it tells setupLoginView
     * whether the layout was freshly inflated, so watchers are added and the name refilled only
     * once per field.
     */
    private EditText boundUserName;
    /**
     * The sections showErrorSection switches between, loader included. Showing one hides the
     * others found in the layout.
     */
    private List<Integer> loginErrorIds = Arrays.asList(
            R.id.login_auth_modes_loader,
            R.id.dossier_login_server_error,
            R.id.dossier_login_time_out,
            R.id.dossier_login_certificate_error);
    /**
     * Retry buttons of the server-error and timeout sections. inflateLoginView wires them, and
     * onClick sends both to startLogin.
     */
    private List<Integer> retryErrorIds = Arrays.asList(
            R.id.login_server_error_try_again,
            R.id.login_time_out_try_again);
    /**
     * lastError is kept for the error e-mail button. pendingError holds an operation 4 failure so
     * applyLoginMode can show it while the activity session is busy.
     */
    private InfrastructureException lastError = null;
    private InfrastructureException pendingError = null;
    /**
     * Cleared when an OIDC or SAML attempt starts, so later layout refreshes in applyLoginMode do
     * not launch the OIDC flow again.
     */
    private boolean autoLoginAllowed = true;
    private StartTask loginTask;
    private View.OnLayoutChangeListener layoutChangeListener;
    private View loginView;
    private ViewGroup container;

    /**
     * Clone made in setLoginSession. refreshSavedSession copies its auth modes back, and
     * performLogin checks it for an offline dossier before submitting.
     */
    private ServerConnection savedSession;  // original server connection
    private ServerConnection session;     // latest for current server
    /**
     * OIDC state. parseAuthConfig restores it from stored credentials, startOidcFlow replaces it,
     * and every authorization or token response updates it.
     */
    private AuthState authState;

    /**
     * Changes only a visible OIDC button, and its container with it, so hidden buttons keep their
     * state.
     */
    private void setOidcButtonEnabled(boolean isEnabled) {
        View oidcBtnContainer = loginView.findViewById(R.id.oidc_button);
        if (oidcBtnContainer != null && oidcBtnContainer.getVisibility() == View.VISIBLE) {
            oidcBtnContainer.setEnabled(isEnabled);
            loginView.findViewById(R.id.oidc_button_container).setEnabled(isEnabled);
        }
    }

    /**
     * Sets the color and the enabled flag together: the theme color when enabled, the disabled
     * color otherwise. It is a no-op when there is no view or the layout has no once-login button.
     */
    private void setOnceLoginButtonEnabled(boolean isEnabled) {
        if (loginView == null) {
            return;
        }

        View loginBtn = loginView.findViewById(R.id.once_login_button);
        if (loginBtn == null) {
            return;
        }

        loginBtn.setBackgroundColor(getButtonColor(isEnabled));
        loginBtn.setEnabled(isEnabled);
    }

    /**
     * Looks for the SAML button first in the visible other-modes container, then in the visible
     * other-login-mode row, and finally in the whole view. The trusted button is always looked up
     * in the whole view. Only visible buttons are changed.
     */
    private void setOtherModesEnabled(boolean isEnabled) {
        if (loginView == null) {
            return;
        }

        View elements = loginView.findViewById(R.id.other_modes_container);
        if (elements == null || elements.getVisibility() != View.VISIBLE) {
            elements = loginView.findViewById(R.id.other_login_mode_button_container);
            if (elements == null || elements.getVisibility() != View.VISIBLE) {
                elements = loginView;
            }
        }

        View oauthBtn = elements.findViewById(R.id.saml_login_button_container);
        if (oauthBtn != null && oauthBtn.getVisibility() == View.VISIBLE) {
            oauthBtn.setEnabled(isEnabled);
            setViewEnabled(oauthBtn.findViewById(R.id.usher_login_button_round_icon), isEnabled);
            setViewEnabled(oauthBtn.findViewById(R.id.saml_login_button_round_icon), isEnabled);
            setViewEnabled(oauthBtn.findViewById(R.id.saml_text_login_button), isEnabled);
        }

        View trustedLogin = loginView.findViewById(R.id.trusted_login_button_container);
        if (trustedLogin != null && trustedLogin.getVisibility() == View.VISIBLE) {
            trustedLogin.setEnabled(isEnabled);
        }
    }

    /**
     * Sets or resets the login requested state.
     */
    private void setLoginRequested(boolean flag) {
        synchronized (loginRequested) {
            loginRequested = flag;
        }
    }

    /**
     * Cancels both the outstanding token request and the scheduled retry. Clearing usherTimer also
     * stops the loop: the operation 3 callbacks reschedule only while usherTimer is non-null.
     */
    private void cancelUsherPolling() {
        if (usherTimer != null) {
            synchronized (this) {
                if (usherManager != null) {
                    usherManager.cancelTokenRequest();
                }

                usherTimer.cancel(true);
                usherTimer = null;
            }
        }
    }

    /**
     * Drops the listener before releasing the task, so a late result from the cancelled StartTask
     * cannot change this fragment's views. It also clears the change-server rect held by the
     * activity.
     */
    private void resetLoginTask() {
        if (loginTask != null) {
            loginTask.cancel();
            loginTask.setListener(null);
            loginTask = null;
        }

        DossierLoginActivity activity = getLoginActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.setChangeServerRect(null);
        }
    }

    private void cancelQrRefresh() {
        if (qrRefreshTimer != null) {
            synchronized (this) {
                qrRefreshTimer.cancel(true);
                qrRefreshTimer = null;
            }
        }
    }

    /**
     * Called from setCredentialsPending(false), so the plain-text password does not outlive the
     * request.
     */
    private void clearCredentials() {
        userName = null;
        password = null;
    }

    /**
     * Applies the LoginCustomization config to the current loginView. Each part is skipped when
     * its config or view is missing, and a part whose config is disabled hides its view. The card
     * background is drawn here only for popovers, in landscape or when the layout is not the
     * simple one; otherwise applyBackgroundImage draws the activity's large background.
     */
    private void applyCardTheme() {
        boolean simpleMode = (!fullScreen || landscape) ||
                !LoginCustomization.getInstance().isSimpleLayout();
        // background
        if (simpleMode) {
            ImageView bgImage = container.findViewById(R.id.card_background);
            LoginCustomization.getInstance().applyImage(bgImage);

            View themeSpace = container.findViewById(R.id.card_background_theme2_space);
            if (themeSpace != null && LoginCustomization.getConfig().theme == 2) {
                // white space below the background
                themeSpace.setVisibility(View.VISIBLE);
            }
        }

        // dimension
        LoginCustomization.getInstance().resizeLoginCards(getLoginActivity(), fullScreen);

        // theme color
        LoginCustomization.getInstance().applyAccentColor(loginView);

        // expand view width
        View vg = loginView.findViewById(R.id.dossier_login_element_equal_width_container);
        // equalWidth is in dp and caps the width of the equal-width container. For example, 320
        // sets matchConstraintMaxWidth to dpToPx(320). A value of 0 or less keeps the layout's own
        // width.
        int ew = LoginCustomization.getConfig().equalWidth;
        if (vg != null && ew > 0) {
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) vg.getLayoutParams();
            lp.matchConstraintMaxWidth = ScreenUtils.dpToPx(ew);
            vg.setLayoutParams(lp);
        }

        // project logo
        CacheStatus st = LoginCustomization.getConfig().iconStatus;
        View view = loginView.findViewById(R.id.dossier_login_icon);
        IconFontTextView ftv = view instanceof IconFontTextView ? (IconFontTextView) view : null;
        // Uses the style config when one is given; otherwise it looks up a drawable by the label
        // name. getIdentifier returns 0 when no drawable has that name, and then the icon is left
        // as is. A positive level also sets a square size in dp.
        if (st != null && ftv != null) {
            if (st.enabled) {
                if (st.config != null) {
                    LoginCustomization.applyIconStyle(ftv, st.config, st.level);
                } else if (st.label != null) {
                    int id = getResources().getIdentifier(st.label, "drawable", getActivity().getPackageName());
                    if (id != 0) {
                        ftv.setBackground(getResources().getDrawable(id, null));
                        ftv.setText(null);
                    }
                }

                // icon size
                if (st.level > 0) {
                    int size = ScreenUtils.dpToPx(st.level);
                    ViewGroup.LayoutParams lp = ftv.getLayoutParams();
                    lp.width = lp.height = size;
                    ftv.setLayoutParams(lp);
                }
            } else {
                ftv.setVisibility(View.INVISIBLE);
            }
        }

        LoginCustomization.getInstance().applyServerStyles(loginView);

        // server name
        CacheResult sr = LoginCustomization.getConfig().serverResult;
        // An unloaded server result hides the server name, but the welcome text is still styled
        // from sr.data.
        if (sr != null) {
            TextView tv = loginView.findViewById(R.id.dossier_server);
            if (tv != null) {
                if (sr.loaded) {
                    LoginCustomization.applyTextStyle(tv, sr.data, null);
                } else {
                    tv.setVisibility(View.GONE);
                }
            }

            // welcome text
            tv = loginView.findViewById(R.id.welcome_user_name);
            if (tv != null) {
                LoginCustomization.applyTextStyle(tv, sr.data, null);
            }
        }

        // change server
        ProjectCacheState pc = LoginCustomization.getConfig().changeServerState;
        TextView text = loginView.findViewById(R.id.change_server);
        if (text != null && pc != null) {
            if (pc.valid) {
                LoginCustomization.applyTextStyle(text, pc.item, pc.id);
            } else {
                text.setVisibility(View.GONE);
            }
        }

        // remember me
        CacheUpdate remember = LoginCustomization.getConfig().rememberMeUpdate;
        // rememberMe is reset to remember.dirty each time the theme is applied. Any layout swap
        // therefore replaces the user's toggle with the configured default.
        View vRememberMe = loginView.findViewById(R.id.remember_me_container);
        if (vRememberMe != null && remember != null) {
            if (remember.active) {
                rememberMe = remember.dirty;
                TextView tvCheckBox = vRememberMe.findViewById(R.id.remember_me_check_box);
                tvCheckBox.setSelected(rememberMe);
                tvCheckBox.setText(getResources().getString(rememberMe ? R.string.checkbox_checked_icon : R.string.checkbox_unchecked_icon));
                text = vRememberMe.findViewById(R.id.remember_me_text);
                LoginCustomization.applyTextStyle(text, remember.entry, remember.message);
            } else {
                vRememberMe.setVisibility(View.GONE);
            }
        }

        // The SAML button variant depends on whether the session's auth modes report usher SAML.
        boolean hasSaml = session != null && session.getAuthModes().isUsherSaml();
        LoginCustomization.getInstance().applyLoginModeButtons(loginView, hasSaml);
    }

    /**
     * Determines if the automatic login should be executed.
     *
     * @return true if the automatic login should be executed
     */
    private boolean isLoginAllowed() {
        // Returns true only when the session's auth modes report none. shouldShowError and
        // handleAction use this to fetch modes again through startLogin instead of submitting
        // credentials.
        return session.getAuthModes().hasNoModes();
    }

    /**
     * Returns null once the fragment is detached, which is why most callers check it.
     */
    private DossierLoginActivity getLoginActivity() {
        return (DossierLoginActivity) getActivity();
    }

    /**
     * Does nothing while offline. It shows the loader section, cancels any earlier StartTask and
     * starts a new one serially with the current session. Its result is the auth-mode string
     * stored into the session.
     */
    private void startLogin() {
        if (MstrApplication.getInstance().isNetworkReachable()) {
            inflateLoginView(container);
            showErrorSection(loginView, R.id.login_auth_modes_loader);
            setActivityLoading(true);
            resetLoginTask();
            setServerChangeVisible(true);
            loginTask = new StartTask();
            loginTask.setServerInfo(session);
            loginTask.setRunOnMainThread(true);
            loginTask.setEnabled(hasAutoLogin);
            loginTask.setListener(new RequestListener() {
                @Override
                public void onRequestStart(BaseRequestTask task) {
                }

                @Override
                public void onRequestSucceeded(BaseRequestTask task, Object result) {
                    lastError = null;
                    setLoginPending(false);
                    // Results that arrive after the activity started finishing are dropped. In
                    // that case loginTask is also left set.
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        session.setAuthModes((String) result);
                        // A server with a single auth mode goes straight to an anonymous dossier
                        // login (mode 8) and no form is shown. If that request fails, onFailure
                        // finishes the activity.
                        if (session.hasSingleAuthMode()) {
                            authMode = 8;
                            usherManager.requestDossierLogin(false, null, null, null, null, 8, session, DossierLoginFragment.this);
                        } else {
                            showLoginForm();
                            setActivityLoading(false);
                            setServerChangeVisible(false);
                        }

                        loginTask = null;
                    }
                }

                @Override
                public void onRequestEnd(BaseRequestTask task) {
                    setLoginPending(false);
                }

                @Override
                public void onRequestFailed(BaseRequestTask task, InfrastructureException e) {
                    lastError = e;
                    setLoginPending(false);
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        // When the server lists several modes, a failure still shows the form.
                        // Otherwise the section is chosen in order: offline re-inflates the layout
                        // as the offline view, then timeout, then certificate error, then a
                        // generic server error.
                        if (!shouldShowError()) {
                            showLoginForm();
                        } else if (!MstrApplication.getInstance().isNetworkReachable()) {
                            inflateLoginView(container);
                        } else if (InfrastructureException.isTimeout(e)) {
                            showErrorSection(loginView, R.id.dossier_login_time_out);
                        } else if (InfrastructureException.isCertificateError(e)) {
                            showErrorSection(loginView, R.id.dossier_login_certificate_error);
                        } else {
                            showErrorSection(loginView, R.id.dossier_login_server_error);
                        }
                        setActivityLoading(false);
                        setServerChangeVisible(false);
                        // An inline message is added only when offline or for a network error. The
                        // other cases rely on the error section alone.
                        if (!MstrApplication.getInstance().isNetworkReachable() || (e != null && InfrastructureException.isNetworkError(e))) {
                            showLoginError(e);
                        }

                        loginTask = null;
                    }
                }

                @Override
                public void onRequestProgress(BaseRequestTask task, long downloaded, long progressMax) {
                }
            });
            // Marked busy before executing, so a refresh or network change that comes in meanwhile
            // keeps the loading view instead of restarting.
            setLoginPending(true);
            loginTask.executeSerial();
        }
    }

    /**
     * Requests a new badge or QR code. Any running token poll is cancelled first, and any earlier
     * badge request is cancelled before the new one starts. The reply comes back as operation 2.
     */
    private void startUsherLogin() {
        // Ignore requests while Usher is still running
        if (qrPending) {
            return;
        }

        // Cancel if any polling
        cancelUsherPolling();

        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // cancel any previous request before started
        usherManager.cancelBadgeRequest();

        // The second flag is true only on phone layouts. onSuccess shows the code as a QR image on
        // phones and launches the usher app on tablets.
        usherManager.requestBadgeLogin(
                false,
                !ScreenUtils.isTabletLayout(),
                session,
                this);

        setQrPending(true);
    }

    /**
     * Hides the message but keeps its space, so the layout does not jump while the user types.
     */
    private void hideErrorMessage() {
        TextView error = loginView.findViewById(R.id.error_message);
        error.setVisibility(View.INVISIBLE);
    }

    /**
     * Takes authMode from the session and rebuilds the layout. If a performLogin is still
     * outstanding, it refills the saved credentials and shows progress, so the layout swap keeps
     * the request's visible state.
     */
    private void showLoginForm() {
        authMode = session.getAuthModes().getMode();
        applyLoginMode(container, authMode);

        if (isCredentialsVisible()) {
            // prefill credentials
            if (isOnceMode()) {
                EditText pwd = loginView.findViewById(R.id.password);
                pwd.setText(password);
                setPasswordLoading(loginView, true, false);
            } else {
                EditText usr = loginView.findViewById(R.id.user_name);
                usr.setText(userName);
                EditText pwd = loginView.findViewById(R.id.password);
                pwd.setText(password);
                DossierLoginActivity.showLoginProgress(loginView, authMode == 8);
            }
            setActivityLoading(true);
        }
    }

    /**
     * loginState groups: 3/4 is the credential form, 5/7 the returning-user form and 1/2 the usher
     * QR, each as fullscreen/popover. State 9, set by inflateLoginView, matches none of these
     * predicates.
     */
    private boolean isCredentialMode() {
        return loginState == 3 || loginState == 4;
    }

    private boolean isBusy() {
        return busyFlag;
    }

    private boolean isCredentialsVisible() {
        return credentialsVisible;
    }

    private boolean isOnceMode() {
        return loginState == 5 || loginState == 7;
    }

    private boolean isQrMode() {
        return loginState == 1 || loginState == 2;
    }

    /**
     * Restores authState from the stored OIDC JSON. If there are no credentials, no JSON, or the
     * JSON cannot be parsed, authState keeps its previous value, which may be null.
     */
    private void parseAuthConfig() {
        Credentials2 credentials = session.getCredentials();
        if (credentials == null) {
            return;
        }

        String authJson = credentials.getOidcAccess();
        if (authJson == null || authJson.isEmpty()) {
            return;
        }

        try {
            authState = AuthState.jsonDeserialize(authJson);
        } catch (Exception e) {
            // keep the current auth state
        }
    }

    /**
     * Switches the session to mode 64. With customization enabled, it opens the activity's SAML
     * screen instead of sending a request. Offline, it does nothing. Otherwise it shows the loader
     * and sends a user-less dossier login through a separate cacheable manager.
     */
    private void startOnceLogin() {
        session.setAuthMode(64);
        if (LoginCustomization.getInstance().isEnabled()) {
            getLoginActivity().showSamlLogin();
            return;
        }

        if (!MstrApplication.getInstance().isNetworkReachable()) {
            return;
        }

        inflateLoginView(container);
        showErrorSection(loginView, R.id.login_auth_modes_loader);
        setActivityLoading(true);

        AuthRequestManager manager = new AuthRequestManager();
        manager.setCacheable(true);
        manager.requestDossierLogin(
                false,
                null,  // userName
                null,  // password
                null,
                null,
                64,  // auth mode
                session,
                this);
    }

    /**
     * Update login view when the server changes.
     */
    private void refreshLoginState() {
        // Re-reads the server chosen in the activity when in fullscreen or when no session is set
        // yet. A popover keeps the session given through setLoginSession.
        ServerConnection oldSession = session;
        if (fullScreen || oldSession == null) {
            session = getAppConfig().getServerAt(getLoginActivity().getServerIndex());
        }
        boolean serverChanged = !session.isSameConnection(oldSession);

        // A changed server drops the old QR. On the same server in usher mode, coming back after
        // launching the usher app reloads the token.
        if (serverChanged) {
            resetQrView(loginView);
        } else if (authMode == 256 && isLoginRequested()) {
            // reloading QR after returning from the usher app
            getLoginActivity().showLoading(true);
            reloadLogin();
        }

        boolean showError = shouldShowError();
        boolean isNetworkOK = MstrApplication.getInstance().isNetworkReachable();
        // If the network is up, the server is unchanged and a StartTask is running, only the
        // loading view is restored. An error-worthy server, or a first fullscreen show or server
        // change while waiting, resets and refetches modes. Any other case simply redraws the
        // form.
        if (isNetworkOK && !serverChanged && isBusy()) {
            inflateLoginView(container);
        } else if (showError || (waitingForLogin && (serverChanged || (fullScreen && firstShow)))) {
            // re-initialize settings if not first occur
            // also, check if possible to automatically log in
            clearLoginSession();
            if (isNetworkOK) {
                startLogin();
            } else if (showError) {
                inflateLoginView(container);
            } else {
                showLoginForm();
            }
        } else {
            // If not login at first time
            showLoginForm();
        }
        firstShow = false;
    }

    /**
     * Logs out any valid session first, then switches to mode 4194304, blocks further auto-login
     * and asks for the OIDC configuration. onSuccess sends the configuration reply to
     * startOidcFlow.
     */
    private void startSamlLogin() {
        if (DisplayModeSettings.isValidMode(session.getAuthModes().getMode())) {
            SessionUtils.logout(session);
        }
        session.setAuthMode(4194304);
        setAutoLoginAllowed(false);
        samlPending = true;

        getLoginActivity().showLoading(true);
        usherManager.requestOidcConfig(session, this);
    }

    /**
     * Runs after the content view settles following a configuration change. Without an orientation
     * flip it only resizes. With a flip it rebuilds through refreshLoginState, and viewRecreated
     * then forces a re-inflate.
     */
    private void handleScreenChange() {
        DossierLoginActivity activity = getLoginActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        boolean wasLandscape = landscape;
        landscape = !MstrApplication.getInstance().isTablet();
        // Once set, viewRecreated stays true until applyLoginMode consumes it, so a second change
        // without a flip cannot clear a pending rebuild.
        if (!viewRecreated) {
            viewRecreated = wasLandscape != landscape;
        }

        if (!viewRecreated) {
            activity.setContentViewSize(loginView);
        } else {
            // recreate for the new rotation
            refreshLoginState();
        }

        applyBackgroundImage();
        LoginCustomization.getInstance().resizeLoginCards(getLoginActivity(), fullScreen);

        if (isBusy()) {
            setServerChangeVisible(true);
        }
    }

    /**
     * Reached for handleAction cases 0 and 4. It sets the SAML mode and leaves the rest to the
     * activity's SAML screen.
     */
    private void startQrLogin() {
        session.setAuthMode(1048576);
        getLoginActivity().showSamlLogin();
    }

    /**
     * Sends the dossier login for the current layout. In usher mode, it sends only if a token has
     * arrived. The returning-user form takes the name from the stored user's abbreviation and the
     * password from the field. The credential form takes both from the fields and updates the
     * user-changed flag.
     */
    private void submitLogin() {
        String u = null;
        String p = null;
        if (authMode == 256) {
            if (usherToken != null) {
                // use generated token
                usherManager.requestDossierLogin(
                        false,
                        null,       // userName
                        null,       // password
                        null,
                        usherToken,
                        authMode,   // auth mode
                        session,
                        this);
            }
        } else if (isOnceMode()) {
            User user = SessionUtils.getUserInfo(session);
            u = user == null ? null : user.getAbbreviation();
            p = ((EditText) loginView.findViewById(R.id.password)).getText().toString();
            usherManager.requestDossierLogin(
                    false,
                    u,      // userName
                    p,      // password
                    null,
                    null,
                    authMode,
                    session,
                    this);
        } else {
            // normal login
            u = ((EditText) loginView.findViewById(R.id.user_name)).getText().toString();
            p = ((EditText) loginView.findViewById(R.id.password)).getText().toString();

            // update the user changed flag
            updateServerChangedFlag(u);

            usherManager.requestDossierLogin(
                    false,
                    u,      // User name
                    p,      // password
                    null,
                    null,
                    authMode,
                    session,
                    this);
        }

        // The values are saved for every branch; in usher mode both are null. They persist until a
        // callback clears them.
        saveCredentials(u, p);
        // Credentials are stored on the session only when remember-me is on, the mode is not
        // anonymous and the name is non-empty. For example, rememberMe true, mode 1 and "user1"
        // are stored. With remember-me off, the session is marked as needing a new login.
        if (authMode == 8 || !rememberMe || u == null || u.isEmpty()) {
            if (!rememberMe) {
                session.needsRelogin();
            }
        } else {
            session.setLoginCredentials(u, p);
        }
    }

    /**
     * Refreshes tokens from the stored refresh token with the retry flag set. If the refresh
     * fails, exchangeAuthCode asks for the OIDC configuration again.
     */
    private void startOidcAuthorization() {
        exchangeAuthCode(authState.createTokenRefreshRequest(), true);
    }

    /**
     * The close icon appears only in the popover. Its layout listener reports the icon's on-screen
     * rect to the activity once the icon has a non-zero size.
     */
    private void setupServerView() {
        if (fullScreen) {
            configureServerView(loginView);
        }

        TextView server = loginView.findViewById(R.id.dossier_server);
        if (server != null) {
            server.setText(session.getDisplayName());
        }

        // close button (popover only)
        View closeIcon = loginView.findViewById(R.id.dossier_login_close_icon);
        if (closeIcon != null) {
            closeIcon.setVisibility(fullScreen ? View.INVISIBLE : View.VISIBLE);
            if (!fullScreen) {
                closeIcon.setOnClickListener(this);
                closeIcon.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        if (right != 0 && bottom != 0) {
                            Rect rect = new Rect();
                            view.getGlobalVisibleRect(rect);
                            DossierLoginActivity activity = DossierLoginFragment.this.getLoginActivity();
                            if (activity != null) {
                                activity.setActionBarRect(rect);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Shows or hides the mode controls from the session's auth mode ids, and wires click listeners
     * on the controls it shows. It reads authMode to decide between the SAML and trusted buttons,
     * and ends by validating authMode through updateAuthModeSelection.
     */
    private void updateLoginModeViews() {
        HashSet<Integer> modes = session.getAuthModeIds();
        View credentialContainer = loginView.findViewById(R.id.credential_container);
        ViewGroup.MarginLayoutParams clp = ((ViewGroup.MarginLayoutParams) credentialContainer.getLayoutParams());
        View modeNavContainer = loginView.findViewById(R.id.auth_mode_container);
        View otherModes = loginView.findViewById(R.id.other_modes_container);
        View anonymousBtn = loginView.findViewById(R.id.anonymous_button_container);
        View otherModeBtns = loginView.findViewById(R.id.other_login_mode_button_container);
        View dividerView = loginView.findViewById(R.id.or_line_padding_container);
        View oidcBtn = loginView.findViewById(R.id.oidc_button_container);
        // Counts only the three basic modes. The picker needs two or more of them, and the
        // credential fields need at least one.
        int modeCount = 0;

        // standard, LDAP and warehouse
        Iterator<Map.Entry<Integer, Integer>> iterator = MODE_ICON_IDS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, Integer> pair = iterator.next();
            boolean flag = modes.contains(pair.getKey());
            View view = loginView.findViewById(pair.getValue());
            if (flag) {
                modeCount++;
                // A listener is set only when none exists, because this runs on every mode update.
                if (!view.hasOnClickListeners()) {
                    view.setOnClickListener(this);
                }
            }
            view.setVisibility(flag ? View.VISIBLE : View.GONE);
        }

        // pull-up selection
        loginView.findViewById(R.id.auth_mode_header).setOnClickListener(this);

        // container and arrow
        boolean showModeContainer = modeCount >= 2;
        boolean showCredentialView = modeCount > 0;

        // current mode is saml or trusted
        boolean modeSamlView = authMode == 1048576;
        boolean modeOnceView = authMode == 64;

        // determines what views are visible
        boolean samlSupported = modes.contains(1048576);
        boolean oidcSupported = modes.contains(4194304);
        boolean showOnce = modeOnceView && session.getCredentialRevision() == 6L;
        // The other-mode button row is used only when no basic mode and no once form applies and
        // the server listed at least one mode. For example, with modes {1048576} and authMode 1,
        // modeCount is 0, showSaml is true and showTrusted is false.
        boolean noneVisible = !showCredentialView && !showOnce && !modes.isEmpty();

        // anonymous mode
        int visibility = modes.contains(8) ? View.VISIBLE : View.INVISIBLE;
        anonymousBtn.setVisibility(visibility);
        anonymousBtn.setOnClickListener(this);

        // oidc button
        oidcBtn.setVisibility(oidcSupported ? View.VISIBLE : View.GONE);
        oidcBtn.setOnClickListener(this);

        // update containers visibility
        modeNavContainer.setVisibility(showModeContainer ? View.VISIBLE : View.GONE);
        otherModeBtns.setVisibility(noneVisible ? View.VISIBLE : View.GONE);
        if (!showCredentialView && !showOnce) {
            credentialContainer.setVisibility(View.GONE);
            otherModes.setVisibility(View.GONE);
            dividerView.setVisibility(View.GONE);

            boolean showSaml = modeSamlView || (!modeOnceView && samlSupported);
            boolean showTrusted = modeOnceView || (!modeSamlView && modes.contains(64));
            setViewVisible(otherModeBtns, R.id.saml_login_button_container, showSaml);
            setViewVisible(otherModeBtns, R.id.trusted_login_button_container, showTrusted);
            // A server that offers only OIDC hides the row, because the OIDC button has its own
            // container.
            if (oidcSupported && !showSaml && !showTrusted) {
                otherModeBtns.setVisibility(View.GONE);
            }
        } else {
            credentialContainer.setVisibility(View.VISIBLE);
            if (showModeContainer) {
                clp.topMargin = getResources().getDimensionPixelOffset(R.dimen.dossier_login_multiple_mode_credential_top_margin);
            } else {
                clp.topMargin = getResources().getDimensionPixelOffset(R.dimen.dossier_login_single_mode_credential_top_margin);
            }

            // The divider appears when SAML, OIDC or the anonymous button offers an alternative to
            // the credential fields.
            dividerView.setVisibility((samlSupported || oidcSupported || anonymousBtn.getVisibility() == View.VISIBLE) ? View.VISIBLE : View.GONE);
            otherModes.setVisibility(samlSupported ? View.VISIBLE : View.GONE);
            // When SAML is offered and the anonymous button is INVISIBLE because the server has no
            // mode 8, it becomes GONE so it no longer takes space.
            if (samlSupported && anonymousBtn.getVisibility() != View.VISIBLE) {
                anonymousBtn.setVisibility(View.GONE);
            }
            ((ViewGroup) credentialContainer.getParent()).updateViewLayout(credentialContainer, clp);
        }

        // The SAML button inside the other-modes container is always set visible. That container's
        // own visibility decides whether it shows.
        setViewVisible(otherModes, R.id.saml_login_button_container, true);
        if (samlSupported) {
            updateSamlButtonLabels();
        }

        updateAuthModeSelection(false);
    }

    /**
     * Usher SAML shows the badge label and the usher icon; other SAML shows the identity label and
     * the SAML icon. Both the round button and the row button in the other-mode container are kept
     * in step.
     */
    private void updateSamlButtonLabels() {
        boolean isOauth = session.getAuthModes().isUsherSaml();
        int oauthIcon = isOauth ? View.GONE : View.VISIBLE;
        int usherIcon = isOauth ? View.VISIBLE : View.GONE;
        int label = isOauth ? R.string.LOGIN_WITH_BADGE : R.string.LOGIN_WITH_IDENTITY;
        ((TextView) loginView.findViewById(R.id.saml_login_button_round_label)).setText(label);
        loginView.findViewById(R.id.saml_login_button_round_icon).setVisibility(oauthIcon);
        loginView.findViewById(R.id.usher_login_button_round_icon).setVisibility(usherIcon);

        View otherMode = loginView.findViewById(R.id.other_login_mode_button_container);
        if (otherMode != null) {
            ((TextView) loginView.findViewById(R.id.saml_login_button_label)).setText(label);
            loginView.findViewById(R.id.saml_login_button_icon).setVisibility(oauthIcon);
            loginView.findViewById(R.id.usher_login_button_icon).setVisibility(usherIcon);
        }
    }

    /**
     * Only valid display modes reach the password-change screen. It is handed the same name and
     * password, the mode, the stored user (returning-user form only) and the remember-me choice.
     */
    private void retryLogin() {
        if (DisplayModeSettings.isValidMode(authMode)) {
            setActivityLoading(false);
            String u = null;
            User user = null;
            if (isOnceMode()) {
                user = SessionUtils.getUserInfo(session);
                u = user == null ? null : user.getAbbreviation();
            } else {
                u = ((EditText) loginView.findViewById(R.id.user_name)).getText().toString();
            }
            EditText pwd = loginView.findViewById(R.id.password);
            getLoginActivity().showChangePassword(u, pwd.getText().toString(), authMode, user, rememberMe);
        }
    }

    /**
     * True when the server lists no modes or exactly one. In both cases there is no form to fall
     * back on, so failures show an error section.
     */
    private boolean shouldShowError() {
        return isLoginAllowed() || session.hasSingleAuthMode();
    }

    /**
     * Colors every basic mode's label and radio, using the customization colors or the theme
     * defaults when they are 0. It returns the selected mode's label, or "" when authMode is not
     * one of the three basic modes.
     */
    private String getSelectedModeName() {
        LoginCustomization c = LoginCustomization.getInstance();
        DossierLoginActivity a = getLoginActivity();
        int primary = c.accentColor == 0 ?
                a.getResources().getColor(R.color.color_primary_theme) :
                c.accentColor;
        int normal = c.textColor == 0 ?
                a.getResources().getColor(R.color.color_primary_text) :
                c.textColor;
        String label = "";
        for (Map.Entry<Integer, Integer> pair : MODE_ICON_IDS.entrySet()) {
            boolean selected = pair.getKey() == authMode;
            int color = selected ? primary : normal;
            TextView name = loginView.findViewById(MODE_TEXT_IDS.get(pair.getKey()));
            TextView radio = loginView.findViewById(MODE_RADIO_IDS.get(pair.getKey()));
            name.setTextColor(color);
            radio.setTextColor(color);
            radio.setText(a.getString(selected ? R.string.icon_radio_button : R.string.icon_check_circle_empty));

            if (selected) {
                label = name.getText().toString();
            }
        }

        return label;
    }

    /**
     * Applies the customized background image to the selected login view.
     */
    private void applyBackgroundImage() {
        // Only the fullscreen layouts get this image. The simple layout draws it on the activity's
        // large background, and only in portrait; other layouts draw it on the card.
        if (!fullScreen) {
            return;
        }

        if (LoginCustomization.getInstance().isSimpleLayout()) {
            Activity a = getActivity();
            if (!landscape && a != null) {
                LoginCustomization.getInstance().applyImage((ImageView)
                        a.findViewById(R.id.dossier_login_big_background));
            }
        } else {
            LoginCustomization.getInstance().applyImage((ImageView) loginView.findViewById(R.id.card_background));
        }
    }

    /**
     * While no login request is outstanding, the login button needs both network and a non-empty
     * user name, and the once button needs only network. The other mode buttons follow
     * reachability in every case.
     */
    private void updateControlsEnabled() {
        if (loginView == null) {
            return;
        }

        boolean reachable = MstrApplication.getInstance().isNetworkReachable();
        EditText u = loginView.findViewById(R.id.user_name);
        String s = u == null ? "" : u.getText().toString();
        if (!isCredentialsVisible()) {
            DossierLoginActivity.setLoginEnabled(loginView, reachable && !TextUtils.isEmpty(s));
            setOnceLoginButtonEnabled(reachable);
        }
        setOtherModesEnabled(reachable);
        setAnonymousEnabled(reachable);
        setOidcButtonEnabled(reachable);
    }

    /**
     * Hides the activity loader, then shows an operation 4 error saved in pendingError, if there
     * is one.
     */
    private void showPendingError() {
        getLoginActivity().showLoading(false);
        if (pendingError != null) {
            showLoginError(pendingError);
        }
    }

    /**
     * The loading flag is passed to the activity as its dismiss-on-touch-outside setting.
     */
    private void setActivityLoading(boolean loading) {
        DossierLoginActivity activity = getLoginActivity();
        if (activity != null) {
            activity.setDismissOnTouchOutside(loading);
        }
    }

    private int getButtonColor(boolean isEnabled) {
        return getResources().getColor(isEnabled ?
                R.color.color_primary_theme :
                R.color.dossier_login_button_disabled_color);
    }

    /**
     * Repairs authMode when it is not a basic mode. It uses the device mode when that is basic;
     * otherwise it takes the first listed mode, which need not be basic. With an empty list it
     * stays unchanged. For example, authMode 8 with device mode 16 becomes 16.
     */
    private void updateAuthModeSelection(boolean animated) {
        String label = "";

        // validate current auth mode
        if (!MODE_ICON_IDS.containsKey(authMode)) {
            int deviceMode = session.getAuthModes().getDeviceMode();
            if (!MODE_ICON_IDS.containsKey(deviceMode)) {
                List<Integer> available = session.getAuthModes().getModeList();
                if (!available.isEmpty()) {
                    authMode = available.get(0);
                }
            } else {
                authMode = deviceMode;
            }
        }
        View view = loginView.findViewById(R.id.auth_mode_container);
        // The label is read, and the list collapsed, only when the picker is visible. Otherwise
        // the header text is cleared.
        if (view != null && view.getVisibility() == View.VISIBLE) {
            label = getSelectedModeName();
            setAuthModeListVisible(false, animated);
        }

        ((TextView) loginView.findViewById(R.id.auth_mode_text)).setText(label);
    }

    private void setAnonymousEnabled(boolean isEnabled) {
        View anonymousBtn = loginView.findViewById(R.id.anonymous_button);
        if (anonymousBtn != null && anonymousBtn.getVisibility() == View.VISIBLE) {
            anonymousBtn.setEnabled(isEnabled);
            loginView.findViewById(R.id.anonymous_button_container).setEnabled(isEnabled);
        }
    }

    /**
     * Anchors the activity's advanced-setting control to the change-server button and the server
     * name, using the shared layout listener.
     */
    private void setServerChangeVisible(boolean visible) {
        DossierLoginActivity activity = getLoginActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        View btnChange = loginView.findViewById(R.id.change_server);
        View txtServer = loginView.findViewById(R.id.dossier_server);
        activity.showAdvancedSettingAnchored(btnChange, txtServer, layoutChangeListener, visible);
    }

    /**
     * Sets/resets the QR pending state
     */
    private void setQrPending(boolean flag) {
        synchronized (qrPending) {
            qrPending = flag;
        }
    }

    private void setLoginPending(boolean flag) {
        synchronized (busyFlag) {
            busyFlag = flag;
        }
    }

    /**
     * Passing false also wipes the saved user name and password. The onSuccess, onFailure and
     * onComplete callbacks all do this.
     */
    private void setCredentialsPending(boolean flag) {
        synchronized (credentialsVisible) {
            credentialsVisible = flag;
        }
        if (!flag) {
            clearCredentials();
        }
    }

    /**
     * Returns 0 before a view exists, so callers can measure safely early.
     */
    public int getViewHeight() {
        return loginView != null ? loginView.getHeight() : 0;
    }

    public View getLoginView() {
        return loginView;
    }

    /**
     * Gets the global app config.
     *
     * @return the app global config object
     */
    public ServerConfig getAppConfig() {
        return MstrApplication.getInstance().getAppConfig();
    }

    /**
     * Cancels any outstanding token request, then asks for a token for the current usherSession.
     * Clearing loginRequested means the reload after returning from the usher app happens only
     * once.
     */
    public void reloadLogin() {
        // cancel then request a new one
        usherManager.cancelTokenRequest();
        usherManager.requestUsherToken(usherSession, session, this);

        setLoginRequested(false);
    }

    public boolean isAutoLoginAllowed() {
        return autoLoginAllowed;
    }

    public boolean isSamlFlagged() {
        return samlPending;
    }

    /**
     * Returns the requested state
     */
    public boolean isLoginRequested() {
        return loginRequested;
    }


    /**
     * Switches between the SAML/OIDC mode and the standard mode.
     */
    public void switchLoginMode() {
        // Toggles between the SAML family and standard mode. From 1048576 or 4194304 it goes to 1.
        // From any other mode it goes to 4194304 when the server lists it, and to 1048576
        // otherwise.
        HashSet<Integer> allModes = session.getAuthModeIds();
        boolean supportsSamlModes = allModes.contains(4194304);

        switch (authMode) {
            case 1048576:
            case 4194304:
                // switch to regular auth mode
                authMode = 1;
                break;
            default:
                // switch to saml mode
                authMode = supportsSamlModes ?
                        4194304 :
                        1048576;
                break;
        }

        session.setAuthMode(authMode);

        // SAML-family modes are handed to the activity's SAML screen. Mode 1 rebuilds the local
        // layout.
        switch (authMode) {
            case 1048576:
            case 4194304:
                getLoginActivity().showSamlLogin();
                break;
            default:
                applyLoginMode(container, authMode);
        }
    }

    /**
     * Update current auth modes list
     */
    public void refreshSavedSession() {
        // Restores the auth modes of the snapshot only while the session still points at the same
        // connection.
        if (session != null && session.isSameConnection(savedSession)) {
            session.applyAuthModes(savedSession.getAuthModes());
        }
    }

    public void refreshServerContainer() {
        if (fullScreen && loginView != null) {
            configureServerView(loginView);
        }
    }

    /**
     * Layouts swapped into the container are not the fragment's root view, so they are removed
     * here. The network listener added in onCreateView is removed, and both timers are cancelled
     * so that no polling or refresh runs without a view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (container != null && loginView != getView()) {
            container.removeView(loginView);
        }

        MstrApplication.getInstance().removeNetworkListener(this);
        cancelUsherPolling();
        cancelQrRefresh();
    }

    /**
     * Does nothing until the application is initialized. The refresh is posted to the main thread
     * so it runs after the current lifecycle pass.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (!MstrApplication.isAppInitialized()) {
            return;
        }

        ScreenUtils.postOnMainThread(new Runnable() {
            @Override
            public void run() {
                refreshLoginState();
            }
        });
    }

    /**
     * Shows the activity's advanced setting only for fullscreen while started, and onStop hides it
     * again.
     */
    @Override
    public void onStart() {
        super.onStart();
        DossierLoginActivity activity = getLoginActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.updateAdvancedSettingVisibility(fullScreen);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        DossierLoginActivity activity = getLoginActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.updateAdvancedSettingVisibility(false);
        }
    }

    public void setAutoLoginAllowed(boolean b) {
        autoLoginAllowed = b;
    }

    public void setStartedFromSettings(boolean settingsPressed) {
        settingsOpened = settingsPressed;
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    /**
     * Routes each wired control by view id. Login, anonymous, trusted, SAML and OIDC go through
     * dispatchAction so a customization callback can take them over; the rest act directly.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.login || id == R.id.once_login_button) {
            dispatchAction(1);
        } else if (id == R.id.standard) {
            authMode = 1;
            updateAuthModeSelection(true);
        } else if (id == R.id.LDAP) {
            authMode = 16;
            updateAuthModeSelection(true);
        } else if (id == R.id.warehouse) {
            authMode = 32;
            updateAuthModeSelection(true);
        } else if (id == R.id.anonymous_button_container) {
            dispatchAction(5);
        } else if (id == R.id.change_server) {
            // cancel pending requests
            resetLoginTask();
            setActivityLoading(false);
            getLoginActivity().showChangeServer();
        } else if (id == R.id.dossier_login_close_icon) {
            DossierLoginActivity activity = getLoginActivity();
            if (activity != null && !activity.isFinishing()) {
                activity.onBackPressed();
            }
        } else if (retryErrorIds.contains(id)) {
            startLogin();
        } else if (id == R.id.login_server_error_send_email) {
            FragmentActivity activity = getActivity();
            // The e-mail carries the code and message of the last StartTask failure, or nulls when
            // there was none.
            Integer code = lastError != null ? lastError.errorCode : null;
            String errorMessage = lastError != null ? lastError.errorMessage : null;
            ErrorEmailHelper.sendServerErrorEmail(activity, code, errorMessage);
        } else if (id == R.id.login_switch) {
            switchLoginMode();
        } else if (id == R.id.saml_login_button_container) {
            // Both action values end in startQrLogin in handleAction. The value differs only for a
            // customization callback.
            dispatchAction(session != null && session.getAuthModes().isUsherSaml() ?
                    0 :
                    4);
        } else if (id == R.id.trusted_login_button_container) {
            dispatchAction(2);
        } else if (id == R.id.oidc_button_container) {
            dispatchAction(7);
        } else if (id == R.id.usher_login_button_container) {
            // tablet qr code
            if (ScreenUtils.isTabletLayout()) {
                startUsherLogin();
            }
        } else if (id == R.id.qr_code_refresh_container) {
            // show loading state
            setQrRefreshState(loginView, true, true, false);
            startUsherLogin();
        } else if (id == R.id.download_usher_link_container) {
            // phone qr code
            ScreenUtils.openUsherDownload(getActivity());
        } else if (id == R.id.user_name_tag) {
            toggleUserExpand(loginView);
        } else if (id == R.id.expand_close_icon) {
            // re-login
            SessionUtils.logout(session);
            LibraryCache.getInstance().removeLibrary(session);
            applyLoginMode(container, authMode);
        } else if (id == R.id.remember_me_container) {
            TextView checkbox = v.findViewById(R.id.remember_me_check_box);
            // The toggle is only local. It takes effect when submitLogin decides whether to store
            // credentials.
            rememberMe = !rememberMe;
            checkbox.setSelected(rememberMe);
            checkbox.setText(getResources().getString(rememberMe ? R.string.checkbox_checked_icon : R.string.checkbox_unchecked_icon));
        } else if (id == R.id.auth_mode_header) {
            View list = loginView.findViewById(R.id.auth_mode_list);
            setAuthModeListVisible(list.getVisibility() != View.VISIBLE, true);
        } else if (id == R.id.login_certificate_error_report_error) {
            ErrorEmailHelper.sendCertificateErrorEmail(getActivity());
        }
    }

    /**
     * Defers handleScreenChange until the content view reports a layout change, so the new sizes
     * are known.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        DossierLoginActivity activity = getLoginActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        View view = activity.findViewById(android.R.id.content);
        view.addOnLayoutChangeListener(new ScreenUtils.LayoutChangeListener(view, new ScreenUtils.LayoutChangeListener.LayoutChangeCallback() {
            @Override
            public void onLayoutChanged() {
                handleScreenChange();
            }
        }));
    }

    @Override
    public void onNetworkConnectivityChanged(boolean connected) {
        // Going offline while the loading/error view (state 9) is shown and no StartTask is
        // running re-inflates the layout as the offline view. Coming back online restarts mode
        // loading when the server's modes leave no form to fall back on.
        if (!connected || session == null || loginView == null) {
            if (!connected && loginState == 9 && !isBusy()) {
                inflateLoginView(container);
            }
        } else if (shouldShowError()) {
            startLogin();
        }

        // Runs for every connectivity change, so button enabled states follow the network even
        // when nothing else changes.
        updateControlsEnabled();
    }

    /**
     * Setting either hint flag true clears the other. showLoginHint shows the session-timeout
     * message as an error and the switch-server message as a hint.
     */
    public void setServerChanging(boolean isCurrentServer) {
        serverChanging = isCurrentServer;
        if (serverChanging) {
            setSwitchServerHint(false);
        }
    }

    public void setSwitchServerHint(boolean switchServer) {
        showSwitchHint = switchServer;
        if (showSwitchHint) {
            setServerChanging(false);
        }
    }

    public void setWaitingForLogin(boolean waiting) {
        waitingForLogin = waiting;
    }

    /**
     * Cancels every manager request and the StartTask, recycles the QR bitmap, and clears both
     * pending flags. The pending reset also wipes saved credentials.
     */
    public void clearLoginSession() {
        if (usherManager != null) {
            usherManager.cancelAll();
        }
        resetLoginTask();

        if (qrBitmap != null && !qrBitmap.isRecycled()) {
            qrBitmap.recycle();
            qrBitmap = null;
        }

        setCredentialsPending(false);
        setLoginPending(false);
    }

    /**
     * Schedules the next token poll 500 ms ahead. Keeping the future in usherTimer is what lets
     * the operation 3 callbacks continue the loop.
     */
    public void scheduleUsherRetry() {
        cancelUsherPolling();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                reloadLogin();
            }
        };

        synchronized (this) {
            usherTimer = TaskExecutor.schedule(r, 500L, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * After 270000 ms (270 seconds) the refresh overlay appears over the QR on the UI thread,
     * inviting a tap for a new code.
     */
    public void scheduleQrRefresh() {
        cancelQrRefresh();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setQrRefreshState(loginView, true, false, false);
                    }
                });
            }
        };

        synchronized (this) {
            qrRefreshTimer = TaskExecutor.schedule(r, 270000L, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Returns null until the application is initialized. The first call inflates a loading layout
     * and records the container. Later calls reuse loginView, which is detached from any earlier
     * parent before it is returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (!MstrApplication.isAppInitialized()) {
            return null;
        }

        if (loginView == null) {
            firstShow = true;
            loginView = inflater.inflate(
                    fullScreen ? R.layout.dossier_login_loading_fullscreen : R.layout.dossier_login_loading_popover,
                    container, false);
            this.container = container;
        }

        boolean wasLandscape = landscape;
        landscape = !MstrApplication.getInstance().isTablet();
        // Only a re-creation with a flipped orientation flag counts as recreated. The first show
        // never does.
        viewRecreated = !firstShow && wasLandscape != landscape;

        DossierLoginActivity activity = getLoginActivity();
        if (landscape && !fullScreen) {
            if (session == null) {
                session = activity.getServer();
            }

            activity.setupActionBar(!fullScreen, session.getDisplayName());
        } else {
            activity.hideActionBarIfShown();
        }

        if (loginView.getParent() != null) {
            ((ViewGroup) loginView.getParent()).removeView(loginView);
        }
        getLoginActivity().setContentViewSize(loginView);

        // The listener added here is removed again in onDestroyView.
        MstrApplication.getInstance().addNetworkListener(this);

        return loginView;
    }

    /**
     * A fullscreen login with more than one configured server shows a clickable change-server
     * button and uses the large minimum height. Otherwise the button is hidden and the container
     * wraps its content with the small minimum height.
     */
    private void configureServerView(View view) {
        View changeServer = view.findViewById(R.id.change_server);
        LinearLayout container = view.findViewById(R.id.change_server_container);

        if (changeServer == null || container == null) {
            return;
        }

        // Update the login header for full screen and popover in different
        // config.
        if (fullScreen && getAppConfig().getServers().length > 1) {
            // full screen always enables the server change.
            changeServer.setVisibility(View.VISIBLE);
            changeServer.setOnClickListener(this);
            TextView server = view.findViewById(R.id.dossier_server);
            server.setOnClickListener(this);

            container.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.dossier_login_change_server_minHeight_big));
        } else {
            // popover doesn't allow server change and hide the layout.
            changeServer.setVisibility(View.GONE);

            ViewGroup.LayoutParams params = container.getLayoutParams();
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            container.setLayoutParams(params);
            container.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.dossier_login_change_server_minHeight_small));
        }
    }

    /**
     * Runs only in the credential states. It refreshes mode controls, binds focus and text
     * watchers, wires the Done key and the login button, refills the user name on new fields, and
     * shows the hint.
     */
    private void setupLoginView(View view) {
        if (view == null || !isCredentialMode()) {
            return;
        }

        updateLoginModeViews();

        // Log into the dossier
        TextView login = view.findViewById(R.id.login);
        login.setOnClickListener(this);

        // User name
        EditText userName = view.findViewById(R.id.user_name);
        boolean newFields = userName != boundUserName;
        boundUserName = userName;
        DossierLoginActivity.bindFocusListener(view, userName);
        if (newFields) {
            addUserNameWatcher(userName, true);
        }

        // Password
        EditText password = view.findViewById(R.id.password);
        DossierLoginActivity.bindFocusListener(view, password);
        if (newFields) {
            addUserNameWatcher(password, false);
        }

        // Press enter to log in
        setImeActionListener(password);

        // fill the user name.
        if (newFields) {
            // New fields get the stored user's abbreviation only when the session does not use
            // auth modes and the user is not a guest. Otherwise they stay empty.
            userName.setText("");
            User user = SessionUtils.getUserInfo(session);
            if (user != null && !session.usesAuthModes() && !user.isGuest()) {
                String abbr = user.getAbbreviation();
                userName.append(abbr != null ? abbr : "");
            } else {
                userName.append("");
            }
        }

        // Cannot login without a user name
        if (userName.getText().length() == 0 ||
                !MstrApplication.getInstance().isNetworkReachable()) {
            DossierLoginActivity.setLoginEnabled(view, false);
        }

        // message area
        showLoginHint(view);
    }

    // actions: 0/4 saml, 1 login, 2 trusted, 5 anonymous, 7 oidc
    private void handleAction(int action) {
        // Case 1 refetches modes through startLogin when the server listed none; otherwise it sets
        // the chosen mode on the session and logs in. Case 5 switches to anonymous mode 8 and
        // drops the cached library first. Unknown action values do nothing.
        switch (action) {
            case 0:
            case 4:
                startQrLogin();
                break;
            case 1:
                if (isLoginAllowed()) {
                    startLogin();
                } else {
                    session.setAuthMode(authMode);
                    performLogin(null);
                }
                break;
            case 2:
                startOnceLogin();
                break;
            case 5:
                authMode = 8;
                session.setAuthMode(authMode);
                LibraryCache.getInstance().removeLibrary(session);
                performLogin(null);
                break;
            case 7:
                startSamlLogin();
                break;
        }
    }

    /**
     * Tablets get a button that launches the usher app, and phones get the QR image with a
     * download link. Only the shown control is wired.
     */
    private void setupQrView(View view) {
        if (view != null && isQrMode()) {
            View controller = view.findViewById(R.id.qr_image_container);
            View button = view.findViewById(R.id.usher_login_button_container);

            if (ScreenUtils.isTabletLayout()) {
                controller.setVisibility(View.GONE);
                button.setVisibility(View.VISIBLE);
                view.findViewById(R.id.usher_login_button_container).setOnClickListener(this);
            } else {
                controller.setVisibility(View.VISIBLE);
                button.setVisibility(View.GONE);
                view.findViewById(R.id.download_usher_link_container).setOnClickListener(this);
            }

            showLoginHint(view);
        }
    }

    /**
     * A registered customization callback receives the action value and the activity, and this
     * class then does nothing more. Otherwise handleAction runs locally.
     */
    private void dispatchAction(int action) {
        LoginCallback c = LoginCustomization.getInstance().getCallback();
        if (c != null) {
            c.onLoginRequested(getActivity(), action, new LoginCallback.Tag() {});
        } else {
            handleAction(action);
        }
    }

    /**
     * Determines if the mode is OIDC.
     *
     * @param mode the authentication mode
     * @return true if the mode is OIDC
     */
    private boolean isSamlMode(int mode) {
        // Anonymous mode 8 counts as OIDC when the server also lists 4194304. For example, with
        // modes {8, 4194304}, an authMode of 8 makes applyLoginMode start the OIDC flow.
        return mode == 4194304 ||
                (mode == 8 && session.getAuthModes().getModes().contains(4194304));
    }

    /**
     * A session timeout takes precedence and shows as an error. Without either flag the message is
     * null, which hides the text.
     */
    private void showLoginHint(View view) {
        Resources resource = view.getResources();
        String message = null;
        boolean isError = false;

        if (serverChanging) {
            message = resource.getString(R.string.SESSION_TIME_OUT_AND_LOG_IN);
            isError = true;
        } else if (showSwitchHint) {
            message = resource.getString(R.string.LOG_IN_TO_SWITCH_SERVER);
        }

        showMessage(message, isError);
    }

    /**
     * Works only in the returning-user states. It flips the expand panel and turns the arrow by
     * 180 degrees.
     */
    private void toggleUserExpand(View view) {
        if (view == null || !isOnceMode()) {
            return;
        }

        View expandView = view.findViewById(R.id.expand_view);
        View arrow = view.findViewById(R.id.user_name_expand_arrow);
        if (expandView.getVisibility() == View.VISIBLE) {
            expandView.setVisibility(View.GONE);
            arrow.setRotation(0);
        } else {
            expandView.setVisibility(View.VISIBLE);
            arrow.setRotation(180);
        }
    }

    /**
     * Keeps a clone so later changes to session can be compared with, or reset from, the original
     * connection. A null session leaves the old snapshot in place.
     */
    public void setLoginSession(ServerConnection s) {
        session = s;
        if (session != null) {
            savedSession = (ServerConnection) session.clone();
        }
    }

    /**
     * Works only in the QR states. Clearing usherSession makes updateLoginState request a new code
     * the next time it runs with the same state.
     */
    private void resetQrView(View view) {
        if (view != null && isQrMode()) {
            ImageView image = view.findViewById(R.id.qr_image);
            if (image != null) {
                image.setImageBitmap(null);
            }

            if (qrBitmap != null && !qrBitmap.isRecycled()) {
                qrBitmap.recycle();
                qrBitmap = null;
            }

            usherCode = null;
            usherSession = null;
            usherToken = null;
        }
    }

    /**
     * Disables the recent-dossier cache, hides the keyboard, cancels any earlier dossier request,
     * marks credentials pending and clears pendingError. It then shows progress fitting the
     * layout; in usher mode this happens only when a token is given. Finally it submits.
     */
    private void performLogin(String token) {
        RecentDossierCache.getInstance().setCacheEnabled(false);
        getLoginActivity().hideKeyboard();
        usherManager.cancelDossierRequest();
        usherManager.setCacheable(serverSelectable);
        setCredentialsPending(true);
        getLoginActivity().setSessionLoading(false);
        pendingError = null;

        // guest login
        boolean isGuest = authMode == 8;
        if (authMode == 256) {
            if (token != null) {
                setActivityLoading(true);
            }
        } else if (isOnceMode()) {
            setActivityLoading(true);
            if (isGuest) {
                DossierLoginActivity.showLoginProgress(loginView, true);
            } else {
                setPasswordLoading(loginView, true, false);
            }
        } else {
            setActivityLoading(true);
            DossierLoginActivity.showLoginProgress(loginView, isGuest);
        }

        // When the session is the saved connection and that connection uses auth modes, an offline
        // dossier is opened first. The login is submitted from its result callback whatever that
        // result is.
        if (session.isSameConnection(savedSession) && savedSession.usesAuthModes()) {
            DossierLoadTask.openOfflineDossier(savedSession, new DossierLoadTask.LoadListener() {
                @Override
                public void onStart() {}

                @Override
                public void onResult(Boolean hasOfflineDossier) {
                    submitLogin();
                }
            });
        } else {
            submitLogin();
        }
    }

    /**
     * Needs the returning-user state and a stored user with a display name. Otherwise the layout
     * is left as inflated.
     */
    private void setupWelcomeView(final View view) {
        if (!isOnceMode()) {
            return;
        }

        User user = SessionUtils.getUserInfo(session);
        String name = user == null ? null : user.getDisplayName();
        if (name == null || name.isEmpty()) {
            return;
        }

        String initials = user.getInitials();
        ((TextView) view.findViewById(R.id.user_profile_text)).setText(initials);

        // welcome text
        TextView welcome = view.findViewById(R.id.welcome_user_name);
        name = user.getShortName();
        if (name != null) {
            welcome.setText(String.format(getResources().getString(R.string.HI_USER), name));
        }

        // modes to display
        HashSet<Integer> modes = session.getAuthModeIds();
        boolean anonymous = modes.contains(8);
        setChildVisibility(view, R.id.anonymous_button_container, anonymous ? View.VISIBLE : View.GONE);
        boolean samlLogin = session.getAuthModeIds().contains(1048576);
        setChildVisibility(view, R.id.other_modes_container, samlLogin ? View.VISIBLE : View.GONE);
        if (samlLogin) {
            updateSamlButtonLabels();
            setViewVisible(view, R.id.saml_login_button_container, true);
        }

        boolean oidcLogin = session.getAuthModeIds().contains(4194304);
        setChildVisibility(view, R.id.oidc_button_container, oidcLogin ? View.VISIBLE : View.GONE);

        // determines whether to show divider or message
        boolean none = !anonymous && !samlLogin;
        view.findViewById(R.id.or_line_padding_container).setVisibility(none ? View.GONE : View.VISIBLE);

        // password input box
        View pwdView = view.findViewById(R.id.password_container);
        View pwdError = view.findViewById(R.id.password_error);
        View rememberMe = view.findViewById(R.id.remember_me_container);
        // In usher mode the password box, its error and remember-me are hidden, and the once-login
        // button and watcher are not wired.
        boolean loggedIn = authMode == 256;
        pwdView.setVisibility(loggedIn ? View.GONE : View.VISIBLE);
        pwdError.setVisibility(loggedIn ? View.GONE : View.VISIBLE);
        rememberMe.setVisibility(loggedIn ? View.GONE : View.VISIBLE);

        view.findViewById(R.id.user_name_tag).setOnClickListener(this);
        view.findViewById(R.id.expand_close_icon).setOnClickListener(this);

        if (!loggedIn) {
            setPasswordLoading(view, false, false);

            // login button
            view.findViewById(R.id.once_login_button).setOnClickListener(this);

            // register enter action
            EditText password = pwdView.findViewById(R.id.password);
            setImeActionListener(password);

            // clear error as soon as text input starts
            password.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    setPasswordLoading(view, false, false);
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }

        showLoginHint(view);
    }

    private void setViewEnabled(View v, boolean isEnabled) {
        if (v != null && v.getVisibility() == View.VISIBLE) {
            v.setEnabled(isEnabled);
        }
    }

    /**
     * True for 1, 16 and 32, and also for anonymous 8. Mode 64 and higher return false.
     */
    private static boolean isBasicMode(int mode) {
        return mode <= 32;
    }

    /**
     * Both helpers also make this fragment the view's click listener, so shown views route to
     * onClick.
     */
    private void setChildVisibility(View view, int id, int visibility) {
        View child = view.findViewById(id);
        child.setVisibility(visibility);
        child.setOnClickListener(this);
    }

    private void setViewVisible(View view, int id, boolean visible) {
        View child = view.findViewById(id);
        child.setVisibility(visible ? View.VISIBLE : View.GONE);
        child.setOnClickListener(this);
    }

    /**
     * Shows the message for a login error.
     *
     * @param exception the login error
     */
    private void showLoginError(InfrastructureException exception) {
        // Builds the message shown for a failed request. Two specific server codes map to fixed
        // strings. An unauthorized failure that is not the first code maps to the
        // incorrect-credentials string. Then come certificate and network errors, falling back to
        // the exception's end-user text or a generic retry string.
        boolean isNetworkOk = MstrApplication.getInstance().isNetworkReachable();
        int serverCode = InfrastructureException.extractServerCode(exception);
        boolean isServerError = serverCode == -2147207419;
        boolean isLdapFailure = serverCode == -2147205409;
        boolean isCloudError = !isServerError && InfrastructureException.isUnauthorized(exception);
        boolean isSslError = InfrastructureException.isCertificateError(exception);
        boolean isConnectionError = InfrastructureException.isNetworkError(exception);
        String errorMessage = exception == null ? null : exception.messageForEndUser;

        if (isServerError) {
            errorMessage = getResources().getString(R.string.SERVER_ERROR);
        } else if (isLdapFailure) {
            errorMessage = getResources().getString(R.string.LDAP_NOT_SUPPORTED);
        } else if (isCloudError) {
            errorMessage = getResources().getString(R.string.RALRERIX_CLOUD_EXPRESS_INCORRECT_USER_NAME_OR_PASSWORD);
        } else if (isSslError) {
            errorMessage = getResources().getString(R.string.SERVER_TRUST_ERROR);
        } else if (isConnectionError) {
            if (errorMessage == null || errorMessage.isEmpty()) {
                errorMessage = getResources().getString(InfrastructureException.isTimeout(exception) ? R.string.CONNECTION_TIMEOUT : R.string.FAILED_TO_CONNECT_SERVER);
            }
        } else if (errorMessage == null || errorMessage.isEmpty()) {
            errorMessage = getResources().getString(R.string.FAIL_TO_LOGIN_TRY_AGAIN);
        }

        // An unauthorized failure in the returning-user form marks the password field red with an
        // empty message. In usher mode the message text is used instead.
        if (isCloudError && isOnceMode() && authMode != 256) {
            setPasswordLoading(loginView, false, true);
            showMessage("", true);
        } else if (errorMessage != null && errorMessage.length() > 0) {
            showMessage(errorMessage, true);
            setPasswordLoading(loginView, false, false);
            // In the credential form the login button is re-enabled according to network and name,
            // because progress had disabled it.
            if (isCredentialMode()) {
                TextView user = loginView.findViewById(R.id.user_name);
                String u = user == null ? null : user.getText().toString();
                DossierLoginActivity.setLoginEnabled(loginView, isNetworkOk && !TextUtils.isEmpty(u));
            }
        }
    }

    /**
     * Sets the visible section to 1 even when the id is unknown. Otherwise it shows the given
     * section and hides the other error sections present in the layout.
     */
    private void showErrorSection(View view, int errorId) {
        LoginCustomization.getInstance().setVisibleSection(view, 1);
        if (view == null || !loginErrorIds.contains(errorId) || view.findViewById(errorId) == null) {
            return;
        }

        for (int i = 0; i < loginErrorIds.size(); i++) {
            int id = loginErrorIds.get(i);
            View v = view.findViewById(id);
            if (v != null) {
                v.setVisibility(errorId == id ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Keeps the credentials of the current login attempt.
     */
    private void saveCredentials(String u, String p) {
        userName = u;
        password = p;
    }

    /**
     * The error background is applied only for errors. A hint keeps whatever background the view
     * already had.
     */
    private void showMessage(String message, boolean isError) {
        int colorId = isError ? R.color.dossier_login_error_message_text_color : R.color.dossier_login_hint_message_text_color;
        int color = getResources().getColor(colorId);

        TextView messageView = loginView.findViewById(R.id.error_message);
        if (messageView != null) {
            messageView.setText(message);
            messageView.setVisibility(message == null || message.isEmpty() ? View.INVISIBLE : View.VISIBLE);
            messageView.setTextColor(color);
            if (isError) {
                messageView.setBackground(getResources().getDrawable(R.drawable.dossier_login_error_background, null));
            }
        }
    }

    /**
     * Attached to both fields. Only the user-name field toggles the login button, and only while
     * online. Any edit in either field hides the current message.
     */
    private void addUserNameWatcher(EditText editText, final boolean isUserNameField) {
        if (editText == null) {
            return;
        }

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                boolean isNetworkOk = MstrApplication.getInstance().isNetworkReachable();

                if (isUserNameField && isNetworkOk) {
                    DossierLoginActivity.setLoginEnabled(loginView, s != null && s.length() > 0);
                }

                hideErrorMessage();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Done submits through dispatchAction. Returning false leaves the default handling of the
     * editor action in place.
     */
    private void setImeActionListener(EditText editText) {
        if (editText != null) {
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        dispatchAction(1);
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Strips line breaks, Base64-decodes the code and decodes the bytes as a bitmap. Failures
     * return silently. On success it hides the overlay, shows the image, and starts both the token
     * poll and the refresh timer.
     */
    private void showQrCode(View view, String code) {
        if (view == null || !isQrMode() || (code == null) || code.isEmpty()) {
            return;
        }
        ImageView qrImage = view.findViewById(R.id.qr_image);
        if (qrImage == null) {
            return;
        }

        code = code.replace("\n", "");
        byte[] data = null;
        try {
            data = Base64Codec.decode(code);
        } catch (Exception e) {
            MstrLog.ignoreThrowable(e);
        }
        if (data == null || data.length <= 0) {
            return;
        }

        if (qrBitmap != null && !qrBitmap.isRecycled()) {
            qrBitmap.recycle();
        }
        qrBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (qrBitmap != null) {
            setQrRefreshState(view, false, false, false);
            qrImage.setImageBitmap(qrBitmap);
            scheduleUsherRetry();
            scheduleQrRefresh();
        }
    }

    /**
     * Works only in the QR states. When the overlay first appears, it dims the QR to 0.3 unless
     * this is an error. The loader or the label is shown by the loading flag, and hiding the
     * overlay restores full opacity and the scan hint.
     */
    private void setQrRefreshState(View view, boolean visible, boolean loading, boolean error) {
        if (view == null || !isQrMode()) {
            return;
        }
        View container = view.findViewById(R.id.qr_code_refresh_container);
        if (container == null) {
            return;
        }

        if (visible) {
            if (container.getVisibility() != View.VISIBLE) {
                container.setVisibility(View.VISIBLE);
                if (!container.hasOnClickListeners()) {
                    container.setOnClickListener(this);
                }
                view.findViewById(R.id.qr_image).setAlpha(error ? 1.0f : 0.3f);
            }

            TextView label = view.findViewById(R.id.qr_code_refresh);
            int color = error ?
                    R.color.dossier_login_empty_qr_refresh_icon_color :
                    R.color.color_primary_theme;
            label.setTextColor(getResources().getColor(color));

            View loader = view.findViewById(R.id.qr_refresh_loader);
            if (loading) {
                label.setVisibility(View.GONE);
                loader.setVisibility(View.VISIBLE);
            } else {
                label.setVisibility(View.VISIBLE);
                loader.setVisibility(View.GONE);
            }

            TextView hint = view.findViewById(R.id.scan_hint);
            hint.setText(getResources().getString(R.string.TAP_TO_REFRESH));
        } else if (container.getVisibility() != View.GONE) {
            container.setVisibility(View.GONE);
            view.findViewById(R.id.qr_image).setAlpha(1.0f);
            TextView hint = view.findViewById(R.id.scan_hint);
            hint.setText(getResources().getString(R.string.USE_BADGE_TO_SCAN_QR_CODE));
        }
    }

    /**
     * Loading dims the box and swaps the go icon for the loader. Otherwise the icon returns and
     * the box is marked selected, with the error shown, only when showError is set.
     */
    private void setPasswordLoading(View view, boolean loading, boolean showError) {
        if (view == null) {
            return;
        }
        View container = view.findViewById(R.id.password_container);
        if (container == null) {
            return;
        }

        View icon = container.findViewById(R.id.login_go);
        View loader = container.findViewById(R.id.once_login_loader);
        View error = view.findViewById(R.id.password_error);

        if (loading) {
            container.setAlpha(0.3f);
            container.setSelected(false);
            icon.setVisibility(View.GONE);
            loader.setVisibility(View.VISIBLE);
            error.setVisibility(View.INVISIBLE);
        } else {
            container.setAlpha(1.0f);
            icon.setVisibility(View.VISIBLE);
            loader.setVisibility(View.GONE);
            if (showError) {
                container.setSelected(true);
                error.setVisibility(View.VISIBLE);
            } else {
                container.setSelected(false);
                error.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Rebuilds the layout for a mode. updateLoginState may replace loginView, so it must run
     * before any lookup. Then the server view, remember-me, and the mode-specific setup follow,
     * and it ends with enabled states and the theme.
     */
    private void applyLoginMode(ViewGroup v, int mode) {
        if (v == null) {
            return;
        }

        updateLoginState(mode, viewRecreated);
        viewRecreated = false;

        // changes server
        setupServerView();

        View rememberMe = loginView.findViewById(R.id.remember_me_container);
        if (rememberMe != null) {
            rememberMe.setOnClickListener(this);
        }

        // SAML mode in a popover goes to the activity's SAML screen unless the login was opened
        // from settings or the activity session is busy.
        if (mode == 1048576 && !fullScreen && !settingsOpened && !getLoginActivity().isSessionBusy()) {
            getLoginActivity().showSamlLogin();
            settingsOpened = false;
        } else if (isSamlMode(mode) && !samlPending && isAutoLoginAllowed()) {
            samlPending = true;
            setAutoLoginAllowed(false);
            getLoginActivity().showLoading(true);

            session.setAuthMode(4194304);
            parseAuthConfig();

            AuthState state = authState;
            // Without a stored refresh token the configuration is fetched and a fresh OIDC flow
            // starts; otherwise the tokens are refreshed.
            if (state == null || state.getRefreshToken() == null) {
                // if there's no authState, fetch it from server
                usherManager.requestOidcConfig(session, this);
            } else {
                startOidcAuthorization();
            }

            setupLoginView(loginView);
        } else if (isCredentialMode()) {
            setupLoginView(loginView);
        } else if (isQrMode()) {
            setupQrView(loginView);
        } else if (isOnceMode()) {
            setupWelcomeView(loginView);
        }

        updateControlsEnabled();
        // pendingError is shown only while the activity session is busy, and it is dropped after
        // either way.
        if (getLoginActivity().isSessionBusy()) {
            showPendingError();
        }
        pendingError = null;

        applyCardTheme();
    }

    /**
     * Shows or hides the mode list and turns the arrow to 180 or 0 degrees. Animation pivots on
     * the centre of the content area. For example, width 48 with padding 8/8 gives pivot x = 8 +
     * 32/2 = 24.
     */
    private void setAuthModeListVisible(boolean isVisible, boolean animated) {
        View list = loginView.findViewById(R.id.auth_mode_list);
        list.setVisibility(isVisible ? View.VISIBLE : View.GONE);

        View arrow = loginView.findViewById(R.id.dropdown_arrow);
        if (animated) {
            int left = arrow.getPaddingLeft();
            int right = arrow.getPaddingRight();
            int x = left + (arrow.getWidth() - left - right) / 2;
            int y = arrow.getHeight() / 2;
            arrow.setPivotX(x);
            arrow.setPivotY(y);
            arrow.animate()
                    .rotation(isVisible ? 180 : 0)
                    .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
                    .start();
        } else {
            arrow.setRotation(isVisible ? 180 : 0);
        }
    }

    /**
     * Derives loginState from the mode, fullScreen, the tablet layout and whether a named,
     * non-guest user is stored. It re-inflates only when the state changed or the view was
     * recreated, then resets the action bar and the content size.
     */
    private void updateLoginState(int authMode, boolean recreated) {
        int oldState = loginState;
        User u = SessionUtils.getUserInfo(session);
        String name = u == null ? null : u.getDisplayName();
        boolean onceMode = name != null && !name.isEmpty() && !u.isGuest();
        boolean usherMode = authMode == 256;
        boolean isTablet = ScreenUtils.isTabletLayout();

        boolean qrMode = usherMode && !isTablet;
        boolean isSimpleMode = !LoginCustomization.getInstance().isSimpleLayout();

        // states: 1/2 usher, 3/4 credential, 5/7 once (fullscreen/popover)
        if (onceMode && DisplayModeSettings.isValidMode(authMode)) {
            if (qrMode) {
                loginState = fullScreen ? 1 : 2;
            } else {
                loginState = fullScreen ? 5 : 7;
            }
        } else if (usherMode) {
            // normal usher mode
            loginState = fullScreen ? 1 : 2;
        } else {
            // normal credential mode
            loginState = fullScreen ? 3 : 4;
        }

        // When the state is unchanged the view is kept. A phone QR state with no usherSession
        // still requests a code.
        if (!recreated && oldState == loginState) {
            if (qrMode && usherSession == null) {
                startUsherLogin();
            }
        } else {
            // start qr before view inflated
            int layoutId = 0;
            // The badge request starts before the new view exists. Its reply arrives later and
            // fills the QR in the freshly inflated layout.
            if (qrMode) {
                // reset before load
                resetQrView(loginView);
                startUsherLogin();
            }

            // state changed
            cancelUsherPolling();
            cancelQrRefresh();
            switch (loginState) {
                case 1:
                    layoutId = R.layout.dossier_login_usher_fullscreen;
                    break;
                case 2:
                    layoutId = R.layout.dossier_login_usher_popover;
                    break;
                case 3:
                    layoutId = isSimpleMode ? R.layout.dossier_login_fullscreen_themed : R.layout.dossier_login_credential_fullscreen;
                    break;
                case 4:
                    layoutId = isSimpleMode ? R.layout.dossier_login_popover_themed : R.layout.dossier_login_credential_popover;
                    break;
                case 5:
                    layoutId = isSimpleMode ? R.layout.dossier_login_once_fullscreen_themed : R.layout.dossier_login_once_fullscreen;
                    break;
                case 6:
                    layoutId = R.layout.dossier_login_once_qr_code_fullscreen;
                    break;
                case 7:
                    layoutId = isSimpleMode ? R.layout.dossier_login_once_popover_themed : R.layout.dossier_login_once_popover;
                    break;
                case 8:
                    layoutId = R.layout.dossier_login_once_qr_code_popover;
                    break;
                case 10:
                    layoutId = R.layout.dossier_login_saml_fullscreen;
                    break;
                case 11:
                    layoutId = R.layout.dossier_login_saml_popover;
                    break;
                default:
                    break;  // ignore
            }

            if (layoutId != 0) {
                // apply layout changes
                if (usherMode) {
                    DossierLoginActivity a = getLoginActivity();
                    if (a != null) {
                        a.hideKeyboard();
                    }
                }

                Context context = container.getContext();
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                container.removeAllViews();
                loginView = inflater.inflate(layoutId, container, false);

                // Fullscreen layouts other than the simple one fill the container. All other
                // layouts use the dialog width and wrap their height.
                FrameLayout.LayoutParams params = isSimpleMode && fullScreen ?
                        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) :
                        new FrameLayout.LayoutParams(context.getResources().getDimensionPixelSize(R.dimen.dossier_login_dialog_width), ViewGroup.LayoutParams.WRAP_CONTENT);
                container.addView(loginView, params);

                // reset section for new layout
                LoginCustomization.getInstance().setVisibleSection(loginView, 0);
            }
        }

        // resets action bar and content view size
        DossierLoginActivity a = getLoginActivity();
        if (landscape && !fullScreen) {
            a.setupActionBar(!fullScreen, session.getDisplayName());
        } else {
            a.hideActionBarIfShown();
        }
        a.setContentViewSize(loginView);
    }

    @Override
    public void onSuccess(AuthRequestManager manager, int operationId, Map<String, Object> data) {
        // Operation 5 carries the OIDC configuration and starts the authorization flow before
        // anything else is touched.
        if (operationId == 5) {
            startOidcFlow(data);
            return;
        }

        setCredentialsPending(false);
        DossierLoginActivity activity = getLoginActivity();

        // The badge is updated even when the activity is already finishing.
        CollaborationManager m = CollaborationManager.getInstance();
        m.updateBadge(MstrApplication.getInstance().getServerInfo());

        if (activity == null || activity.isFinishing()) {
            return;
        }

        if (operationId == 1) {
            activity.completeLogin(session, authMode, data);
        } else if (operationId == 6) {
            samlPending = false;
            activity.completeLogin(session, authMode, data);
        } else if (operationId == 2) {
            usherSession = (String) data.get("usherSession");
            usherCode = (String) data.get("code");
            setQrPending(false);

            if (!ScreenUtils.isTabletLayout()) {
                showQrCode(loginView, usherCode);
            } else {
                launchUsherApp(usherCode);
            }
        } else if (operationId == 3) {
            // A non-empty token ends polling and logs in. An empty reply polls again, but only
            // while usherTimer shows polling has not been cancelled.
            usherToken = (String) data.get("usherToken");
            if (usherToken != null && !usherToken.isEmpty()) {
                // stop the polling
                cancelUsherPolling();

                // post to server to log in
                performLogin(usherToken);

                usherCode = null;
            } else {
                if (usherTimer != null) {
                    scheduleUsherRetry();
                }
            }
        }
    }

    @Override
    public void onFailure(AuthRequestManager manager, int operationId, InfrastructureException e) {
        setCredentialsPending(false);
        DossierLoginActivity activity = getLoginActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // For a single-mode server the only attempt was the automatic anonymous login, so failure
        // closes the activity.
        if (session != null && session.hasSingleAuthMode()) {
            MstrLog.errorWithTag("DossierLoginFragment", "Anonymous login failed");
            activity.finish();
            return;
        }

        if (operationId == 1) {
            boolean isServerError = InfrastructureException.isSpecificServerError(e);
            // With remember-me on, an unauthorized or specific server error marks stored
            // credentials as needing a new login.
            if (session != null && rememberMe && (InfrastructureException.isUnauthorized(e) || isServerError)) {
                session.needsRelogin();
            }

            // For modes 32 and below, an expired password (the specific server error) opens the
            // password change with the same fields instead of showing a message.
            if (isServerError && isBasicMode(authMode)) {
                retryLogin();
            } else if (e.errorCode == 4) {
                activity.showSamlLogin();
                setActivityLoading(false);
            } else {
                showLoginError(e);
                if (authMode == 256 && ScreenUtils.isTabletLayout()) {
                    getLoginActivity().showLoading(false);
                }
                setActivityLoading(false);
            }
        } else if (operationId == 2) {
            setQrPending(false);
            // On tablets the usher app is launched without a code. On phones in usher mode an
            // error message and the error overlay are shown.
            if (ScreenUtils.isTabletLayout()) {
                // launch usher mobile
                launchUsherApp(null);
            } else if (authMode == 256 && !ScreenUtils.isTabletLayout()) {
                // show error message
                showMessage(getResources().getString(R.string.FAIL_TO_LOAD_QR_CODE), true);
                setQrRefreshState(loginView, true, false, true);
            }
        } else if (operationId == 3) {
            // A failed poll is retried while polling is still active. Otherwise the loader is
            // hidden and the error shown.
            if (usherTimer != null) {
                scheduleUsherRetry();
            } else {
                getLoginActivity().showLoading(false);
                showLoginError(e);
            }
        } else if (operationId == 4) {
            getLoginActivity().showLoading(false);
            showLoginError(e);
            pendingError = e;
        } else if (operationId == 5 && e.statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
            // The server has no native OIDC client: its own sign-in page (mode 4194304, set by
            // startSamlLogin) opens in the web view.
            getLoginActivity().showLoading(false);
            samlPending = false;
            activity.showSamlLogin();
        } else if (operationId == 5 || operationId == 6) {
            getLoginActivity().showLoading(false);
            samlPending = false;
            showLoginError(e);
        }
    }

    @Override
    public void onComplete(AuthRequestManager manager, int operationId) {
        setCredentialsPending(false);
    }

    /**
     * Inflates the loading/error view and sets loginState to 9. The layout is the themed one when
     * the layout is not simple, the loading one when online, and the offline one otherwise. Retry
     * and report buttons are wired only online.
     */
    private void inflateLoginView(ViewGroup container) {
        if (container == null) {
            return;
        }

        loginState = 9;
        Context context = container.getContext();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        container.removeAllViews();

        boolean isSimpleMode = LoginCustomization.getInstance().isSimpleLayout();
        boolean isNetworkOK = MstrApplication.getInstance().isNetworkReachable();
        int layoutId;
        if (!isSimpleMode) {
            layoutId = fullScreen ? R.layout.dossier_login_fullscreen_themed : R.layout.dossier_login_popover_themed;
        } else if (isNetworkOK) {
            layoutId = fullScreen ? R.layout.dossier_login_loading_fullscreen : R.layout.dossier_login_loading_popover;
        } else {
            layoutId = fullScreen ? R.layout.dossier_login_offline_fullscreen : R.layout.dossier_login_offline_popover;
        }

        loginView = inflater.inflate(layoutId, container, false);
        // Popovers and the simple layout use the dialog width with wrapped height. Only the
        // non-simple fullscreen layout fills the container.
        ViewGroup.LayoutParams params = !fullScreen || isSimpleMode ? new ViewGroup.LayoutParams(
                context.getResources().getDimensionPixelSize(R.dimen.dossier_login_dialog_width),
                ViewGroup.LayoutParams.WRAP_CONTENT) :
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
        container.addView(loginView, params);

        // reset section for new layout
        LoginCustomization.getInstance().setVisibleSection(
                loginView, !isNetworkOK ? 2 : 1);

        // setup change server button
        setupServerView();

        // apply theme if configured
        applyCardTheme();

        if (isNetworkOK) {
            // register buttons
            for (int i = 0; i < retryErrorIds.size(); i++) {
                View v = loginView.findViewById(retryErrorIds.get(i));
                if (v != null) {
                    v.setOnClickListener(this);
                }
            }

            View reportCertError = loginView.findViewById(R.id.login_certificate_error_report_error);
            if (reportCertError != null) {
                reportCertError.setOnClickListener(this);
            }

            loginView.findViewById(R.id.login_server_error_send_email).setOnClickListener(this);

            if (!fullScreen) {
                // adjust center
                LinearLayout errorLayout = loginView.findViewById(R.id.dossier_login_server_error);
                errorLayout.setGravity(Gravity.CENTER);
                errorLayout = loginView.findViewById(R.id.dossier_login_time_out);
                errorLayout.setGravity(Gravity.CENTER);
                errorLayout = loginView.findViewById(R.id.dossier_login_certificate_error);
                errorLayout.setGravity(Gravity.CENTER);
            }
        }

        getLoginActivity().setContentViewSize(loginView);
    }

    /**
     * Builds an AppAuth code-flow request from the configuration map: client id, endpoints and
     * scopes. The redirect uses the app's scheme with "://auth", and prompt=login asks the
     * provider for a fresh sign-in. A new AuthState replaces any earlier one, and the intent is
     * started with request code 12, which onActivityResult checks.
     */
    private void startOidcFlow(Map<String, Object> config) {
        Uri callback = Uri.parse(MstrApplication.getInstance().getResources().getString(R.string.oidcCallBackURLScheme) + "://auth");

        String oidcClientId = (String) config.get("nativeClientId");
        Uri authEndpoint = Uri.parse((String) config.get("authorization_endpoint"));
        Uri tokenEndpoint = Uri.parse((String) config.get("token_endpoint"));
        String scopes = (String) config.get("scopes");
        AuthorizationServiceConfiguration serviceConfig = new AuthorizationServiceConfiguration(authEndpoint, tokenEndpoint);

        // start auth flow.
        AuthorizationRequest.Builder builder = new AuthorizationRequest.Builder(
                serviceConfig,
                oidcClientId,
                "code",
                callback);
        builder.setScope(scopes);
        builder.setPrompt("login");

        AuthorizationRequest r = builder.build();

        AuthorizationService authService = new AuthorizationService(requireContext());
        authState = new AuthState(serviceConfig);
        Intent intent = authService.getAuthorizationRequestIntent(r);

        // use start for result to handle the authentication response
        getLoginActivity().startActivityForResult(intent, 12);
        authService.dispose();
    }

    /**
     * Handle the authentication response from Intent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 12 feeds authState with the response. A response leads to code exchange
        // without retry. Otherwise the error text, or a generic one, is reported as an operation 6
        // failure.
        if (requestCode == 12) {
            AuthorizationResponse response = AuthorizationResponse.fromIntent(data);
            AuthorizationException exception = AuthorizationException.fromIntent(data);
            authState.update(response, exception);

            if (response != null) {
                // do code exchange
                exchangeAuthCode(response.createTokenExchangeRequest(), false);
            } else {
                String message = getResources().getString(R.string.FAIL_TO_LOGIN_TRY_AGAIN);
                if (exception != null) {
                    message = exception.getMessage();
                }
                onFailure(usherManager, 6, new InfrastructureException(message));
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Exchanges or refreshes tokens. On success it stores the serialized state on the session,
     * notifies the home screen and logs in with the tokens. On failure a refresh attempt fetches
     * the configuration again, while a code exchange reports an operation 6 failure.
     */
    private void exchangeAuthCode(TokenRequest request, final boolean haveRetry) {
        final AuthorizationService authService = new AuthorizationService(requireContext());
        authService.performTokenRequest(request, new AuthorizationService.TokenResponseCallback() {
            @Override
            public void onTokenRequestCompleted(TokenResponse tokenResponse, AuthorizationException exception) {
                authService.dispose();
                authState.update(tokenResponse, exception);
                if (tokenResponse != null) {
                    String accessToken = tokenResponse.accessToken;
                    String idToken = tokenResponse.idToken;
                    String authJson = authState.jsonSerializeString();

                    // cache the latest authjson for later usage
                    session.setOidcAuth(authJson);
                    MstrApplication.getInstance().getAppConfig().notifyHomeScreenChanged();

                    // expiresIn is measured from the current clock in seconds, as the server reads
                    // expires_in. For example, a value 60000 ms past now is passed as 60.
                    long expiresIn = (tokenResponse.accessTokenExpirationTime - Calendar.getInstance().getTimeInMillis()) / 1000;
                    loginWithToken(accessToken, idToken, expiresIn);
                } else {
                    if (haveRetry) {
                        // restart the auth process
                        usherManager.requestOidcConfig(session, DossierLoginFragment.this);
                    } else {
                        String message = getResources().getString(R.string.FAIL_TO_LOGIN_TRY_AGAIN);
                        if (exception != null) {
                            message = exception.getMessage();
                        }
                        onFailure(usherManager, 6, new InfrastructureException(message));
                    }
                }
            }
        });
    }

    public void loginWithToken(String accessToken, String idToken, long expiresIn) {
        usherManager.requestAuthToken(accessToken, idToken, expiresIn, session, this);
    }

    /**
     * Marks the user as changed when no stored user exists or the stored abbreviation differs from
     * the typed name. A stored user without an abbreviation counts as unchanged.
     */
    private void updateServerChangedFlag(String userName) {
        User user = SessionUtils.getUserInfo(session);
        if (user == null || (user.getAbbreviation() != null && !user.getAbbreviation().equals(userName))) {
            // unknown user name or user changed
            LibraryCache.getInstance().getCurrentState().userChanged = true;
        } else {
            LibraryCache.getInstance().getCurrentState().userChanged = false;
        }
    }

    /**
     * Builds the usher-app URI from the app scheme, the QR code (empty when null) and the callback
     * scheme. Setting loginRequested lets refreshLoginState reload the token when the user
     * returns.
     */
    private void launchUsherApp(String code) {
        String callback = getString(R.string.usher_scheme_dossierspec);
        Uri uri = Uri.parse(String.format("%s://authorize?qr=%s&client_id=0&redirect=true&redirect_uri=%s://",
                getString(R.string.usher_app_scheme),
                code == null ? "" : code,
                callback));

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        startActivityForResult(intent, 0);
        setLoginRequested(true);
    }
}
