/*
 * Runs the login screen for one server connection. onCreate reads the server index and display
 * flags from the launching intent, builds the layout and adds a DossierLoginFragment to the card
 * view. That fragment then drives authentication by calling back into public methods such as
 * submitCredentials, completeLogin, showChangeServer, showChangePassword and showSamlLogin.
 * Secondary screens replace the login fragment in the same card container and are pushed on the
 * back stack under their tags, so Back returns to the form. While dismissOnTouchOutside is on,
 * touches outside a set of registered screen rectangles are turned into cancel events. finishLogin
 * guards its cleanup with sessionCleanedUp, so only its first completed call does the work.
 */
package com.ralrerix.android.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.cache.RecentDossierCache;
import com.ralrerix.android.config.ServerConfig;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.dossier.model.User;
import com.ralrerix.android.dossier.ui.fragment.ChangePasswordFragment;
import com.ralrerix.android.dossier.ui.fragment.ChangeServerFragment;
import com.ralrerix.android.dossier.ui.fragment.DossierLoginFragment;
import com.ralrerix.android.dossier.ui.fragment.SamlLoginFragment;
import com.ralrerix.android.dossier.ui.fragment.SsoLoginFragment;
import com.ralrerix.android.dossier.ui.fragment.SsoLoginFragment2;
import com.ralrerix.android.dossier.ui.view.setting.AdvancedSettingPanelView;
import com.ralrerix.android.resources.ColorRes;
import com.ralrerix.android.resources.DimenRes;
import com.ralrerix.android.resources.DrawableIds;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.infrastructure.AuthRequestManager;
import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.infrastructure.LoginManager;
import com.ralrerix.android.infrastructure.SamlLoginLauncher;
import com.ralrerix.android.infrastructure.login.LoginCustomization;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.UrlLinkHandler;
import com.ralrerix.android.utils.RestrictedFeature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import java.util.HashMap;

public class DossierLoginActivity extends MstrActivity implements View.OnClickListener
{
    /**
     * Connection being logged into. It is taken from the profile in onCreate and replaced by
     * switchServer, and stays null if onCreate returns early.
     */
    private ServerConnection server;
    private DossierLoginFragment loginFragment;
    private ChangeServerFragment changeServerFragment;
    private ChangePasswordFragment changePasswordFragment;

    private static final String DOSSIERLOGIN_CHANGESERVER_TAG = "changeServer";
    private static final String DOSSIERLOGIN_CHANGEPASSWORD_TAG = "changePassword";
    private static final String DOSSIERLOGIN_WEBVIEW_SAML_TAG = "samlLogin";

    /**
     * Position of server in the profile's server list, read from the "serverIndex" extra with a
     * default of 0.
     */
    private int serverIndex = 0;
    /**
     * Inflated on the first showOfflineIndicator call and attached to the decor view; later calls
     * only switch its visibility.
     */
    private View offlineIndicatorView;

    /**
     * Implemented by screens that must reload when the user backs out of a pushed fragment;
     * onBackPressed calls refresh on every registered one before popping.
     */
    public interface Refreshable
    {
        public void refresh();
    }

    /**
     * Screen-coordinate areas where touches still reach the views while dismissOnTouchOutside is
     * true; isTouchInsideRects skips any that are null.
     */
    private Rect cardRect;
    private Rect changeServerRect;
    private Rect advancedSettingRect;
    private Rect actionBarRect;

    /**
     * Custom action bar content, inflated once by setupActionBar and reused on later calls.
     */
    private View actionBarView;

    /**
     * When true, dispatchTouchEvent cancels touches that land outside the action bar, the advanced
     * panel and the stored rects; popAllFragments turns it back off.
     */
    private boolean dismissOnTouchOutside = false;
    /**
     * Read from the intent. It selects the whole-screen splash layout over the masked card layout,
     * and it decides whether exitLogin stores the server in the profile and whether it calls
     * finishAffinity or finish.
     */
    private boolean fullScreenLogin = false;

    /**
     * Set by finishLogin after its first completed run; while it is true, finishLogin returns
     * immediately.
     */
    boolean sessionCleanedUp = false;

    /**
     * Flag to determine if the activity should request authentication modes.
     */
    private boolean requestAuthModes = true;

    /**
     * Cleared when onCreate returns because the app is not initialized, so that onDestroy skips
     * finishLogin for an activity that never set up a login.
     */
    private boolean shouldCleanupOnDestroy = true;

    /**
     * Listener created for the gear icon by showAdvancedSettingAnchored. It is kept here so later
     * calls can remove this same instance instead of registering a second one.
     */
    private View.OnLayoutChangeListener layoutChangeListener;

    /**
     * Maps each input field id to the id of the divider view drawn under it; setFieldDividerFocus
     * reads it. Fields not in the map get no divider styling.
     */
    public static HashMap<Integer, Integer> fieldDividerIds = new HashMap<Integer, Integer>() {
        {
            put(ViewIds.user_name, ViewIds.user_name_divider);
            put(ViewIds.password, ViewIds.password_divider);
            put(ViewIds.new_password, ViewIds.new_password_divider);
            put(ViewIds.confirm_password, ViewIds.confirm_password_divider);
        }
    };

    /**
     * Guarded by synchronizing on the list itself in addRefreshable, removeRefreshable and
     * notifyRefreshables.
     */
    private ArrayList<Refreshable> refreshables = new ArrayList<Refreshable>();

    /**
     * Handles the saml login flow.
     */
    private SamlLoginLauncher sessionController;

    /**
     * Logic to make the card transparent when simple layout is not set.
     */
    private void makeCardTransparent()
    {
        // The card is looked up by id and left untouched if the current layout has none.
        CardView cardView = (CardView) findViewById(ViewIds.card_view);
        if (cardView != null)
        {
            cardView.setCardBackgroundColor(Color.TRANSPARENT);
            // Elevation is zeroed as well as the color, because a CardView still draws its shadow
            // around a transparent background.
            cardView.setCardElevation(0.0f);
            cardView.setMaxCardElevation(0.0f);
        }
    }

    /* ------------------------------------ Logic to handle the advanced setting page ---------------------- */

    private AdvancedSettingPanelView advancedSettingPanel = null;

    /**
     * The panel counts as shown only when it exists, is VISIBLE and is still attached to a parent;
     * a panel that was hidden or detached is treated as closed.
     */
    private boolean isAdvancedSettingPanelShown()
    {
        return advancedSettingPanel != null && advancedSettingPanel.getVisibility() == View.VISIBLE
            && advancedSettingPanel.getParent() != null;
    }

    /**
     * refresh is called on each entry while the lock is held. A refresh implementation must not
     * add or remove refreshables, because the list is being iterated at that moment.
     */
    private void notifyRefreshables()
    {
        synchronized (refreshables)
        {
            Iterator<Refreshable> i = refreshables.iterator();
            Refreshable r;
            while (i.hasNext())
            {
                r = i.next();
                r.refresh();
            }
        }
    }

    /**
     * Precedence: an open advanced panel is closed first. Otherwise the top back stack entry is
     * popped, unless it is a SAML web fragment in card mode. In every other case the login is
     * exited. Example: in card mode with an SsoLoginFragment on top, backToSaml is true, so Back
     * leaves the login entirely instead of returning to the form.
     */
    @Override
    public void onBackPressed()
    {
        if (isAdvancedSettingPanelShown())
        {
            showAdvancedSettingPanel(false);
        }
        else
        {
            int backStackEntryCount = getSupportFragmentManager().getBackStackEntryCount();
            Fragment fragment = null;
            if (backStackEntryCount > 0)
            {
                // Every push uses the same string as both the back stack name and the fragment
                // tag, so the entry name finds the fragment on top.
                String tag = getSupportFragmentManager().getBackStackEntryAt(backStackEntryCount - 1).getName();
                fragment = getSupportFragmentManager().findFragmentByTag(tag);
            }

            // instanceof is false for null, so an empty back stack never counts as SAML.
            boolean backToSaml = fragment instanceof SamlLoginFragment && !fullScreenLogin;

            if (backStackEntryCount > 0 && !backToSaml)
            {
                notifyRefreshables();
                popAllFragments();
            }
            else
            {
                exitLogin();
            }
        }
    }

    /**
     * popBackStack with no arguments pops only the topmost entry, and does so asynchronously;
     * outside-touch dismissal is switched off at the same time.
     */
    private void popAllFragments()
    {
        getSupportFragmentManager().popBackStack();
        setDismissOnTouchOutside(false);
    }

    /**
     * Relies on ServerConnection.equals. Logging in again to the server the profile already has
     * selected leaves the profile untouched. server must be non-null here.
     */
    private void updateProfileServer()
    {
        ServerConfig profile = getProfile();
        ServerConnection currentServer = profile.getCurrentServer();

        // if server changed from the one stored in the profile, add it to the profile to make it the current
        // one.
        if (!server.equals(currentServer))
        {
            profile.addAndSelectServer(server);
        }
    }

    /**
     * Full-screen mode shows the splash image on a white window, using a smaller image when the
     * screen height is at or below the small-screen dimension. Card mode hides the image and masks
     * the container. The gear icon margin, the portrait lock on phones and the offline indicator
     * are applied in both modes.
     */
    private void setupLoginLayout()
    {
        boolean tablet = MstrApplication.getInstance().isTablet();

        ImageView iv = (ImageView) findViewById(ViewIds.dossier_login_big_background);
        if (fullScreenLogin)
        {
            if (ScreenUtils.getScreenHeight(this) <= getResources().getDimensionPixelSize(
                DimenRes.dossier_login_small_screen_height))
            {
                iv.setImageDrawable(getResources().getDrawable(DrawableIds.dossier_splash_bg_800));
            }

            getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        }
        else
        {
            iv.setVisibility(View.INVISIBLE);
            View container = findViewById(ViewIds.dossier_login_view_container);
            container.setBackgroundColor(getResources().getColor(ColorRes.dossier_login_card_mask_color));

            // A color value of 0 is fully transparent ARGB, so on tablets the screen behind shows
            // through around the card; phones get white.
            getWindow().setBackgroundDrawable(new ColorDrawable(tablet ? 0 : Color.WHITE));
        }

        if (!LoginCustomization.getInstance().isSimpleLayout())
        {
            makeCardTransparent();
        }

        if (fullScreenLogin && tablet && LoginCustomization.getInstance().isSimpleLayout())
        {
            LoginCustomization.getInstance().applyServerStyles(iv);
        }

        boolean isPhone = !MstrApplication.getInstance().isTablet();
        if (isPhone)
        {
            // Phones are locked to portrait; tablets keep whatever orientation the system chooses.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Resources resources = getResources();
        // The same padding dimension is used for both the top and right margins, which keeps the
        // gear icon an equal distance from both edges.
        int margin = resources.getDimensionPixelSize(isPhone ? DimenRes.dossier_login_setting_phone_padding
            : DimenRes.dossier_login_setting_tablet_padding);

        View setting = findViewById(ViewIds.dossier_login_advanced_setting_icon);
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) setting.getLayoutParams();
        lp.topMargin = margin;
        lp.rightMargin = margin;
        setting.setLayoutParams(lp);
        setting.setOnClickListener(this);

        boolean hasNetwork = MstrApplication.getInstance().isNetworkReachable();
        showOfflineIndicator(!hasNetwork);
    }

    /**
     * Phones fill the parent. Tablets use a fixed width and a height of ratio times screen height,
     * clamped to the min and max dimensions. Example: a ratio of 0.7 on a 1600 px screen gives
     * 1120, and a max of 1000 then lowers it to 1000. The method does nothing while the panel is
     * hidden or detached.
     */
    private void resizeAdvancedSettingPanel()
    {
        if (advancedSettingPanel == null || advancedSettingPanel.getVisibility() != View.VISIBLE
            || advancedSettingPanel.getParent() == null)
        {
            return;
        }

        Resources res = getResources();
        boolean isTablet = ScreenUtils.isTabletScreen((Context) this);
        int replaceWidth = isTablet ? res.getDimensionPixelSize(DimenRes.dossier_tablet_popup_width)
            : ViewGroup.LayoutParams.MATCH_PARENT;

        // First calculate the desired content height based on the percentage
        int replaceHeight = ViewGroup.LayoutParams.MATCH_PARENT;
        if (isTablet)
        {
            TypedValue ratio = new TypedValue();
            res.getValue(DimenRes.dossier_tablet_popup_height_ratio, ratio, true);
            // The cast truncates toward zero before the clamp is applied.
            int newHeight = (int) (ratio.getFloat() * ScreenUtils.getScreenHeight(this));
            int contentHeight = Math.max(
                res.getDimensionPixelSize(DimenRes.dossier_tablet_popup_min_height), newHeight);
            contentHeight = Math.min(res.getDimensionPixelSize(DimenRes.dossier_tablet_popup_max_height),
                contentHeight);

            replaceHeight = contentHeight;
        }

        ViewGroup.LayoutParams lp = advancedSettingPanel.getLayoutParams();
        lp.width = replaceWidth;
        lp.height = replaceHeight;

        // Set the size of the view
        ((ViewGroup) advancedSettingPanel.getParent()).updateViewLayout(advancedSettingPanel, lp);
    }

    /**
     * The change-server label's rect is its union with layoutLocationView, so that view must be
     * non-null for that id; any other view uses its own global visible rect. applyRectForView then
     * stores the result.
     */
    private void updateFocusRect(View view, View layoutLocationView)
    {
        if (isFinishing()) return;

        if (view == null) return;

        Rect r;
        if (view.getId() == ViewIds.change_server)
        {
            r = computeUnionRect(view, layoutLocationView);
        }
        else
        {
            r = new Rect();
            view.getGlobalVisibleRect(r);
        }

        applyRectForView(view, r);
    }

    /**
     * Passes the stored gear-icon listener, so repeated calls reuse one listener instead of adding
     * new ones.
     */
    private void showAdvancedSettingIcon(boolean show)
    {
        showAdvancedSettingAnchored(findViewById(ViewIds.dossier_login_advanced_setting_icon), null,
            layoutChangeListener, show);
    }

    /**
     * On first use, inflates the indicator, sizes it from dimensions and centres it at the top of
     * the decor view, which is cast to FrameLayout.
     */
    private void showOfflineIndicator(boolean show)
    {
        if (offlineIndicatorView == null)
        {
            offlineIndicatorView = LayoutInflater.from(this).inflate(LayoutRes.dossier_offline_indicator, null);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                (int) getResources().getDimension(DimenRes.offline_indicator_width),
                (int) getResources().getDimension(DimenRes.offline_indicator_height));
            params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

            // getIdentifier returns 0 when the platform has no status_bar_height dimension; in
            // that case the indicator stays at the very top with no margin.
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (0 < resourceId)
            {
                params.topMargin = getResources().getDimensionPixelSize(resourceId);
            }

            FrameLayout rootLayout = (FrameLayout) getWindow().getDecorView();
            rootLayout.addView(offlineIndicatorView, params);
        }

        offlineIndicatorView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * togglePanel returns the panel to keep, which may be a new instance, so the field is
     * reassigned on every call. After hiding, the login fragment refreshes its server container.
     */
    private void showAdvancedSettingPanel(boolean show)
    {
        LinearLayout container = (LinearLayout) findViewById(ViewIds.dossier_login_advanced_setting_container);
        advancedSettingPanel = UrlLinkHandler.Companion.togglePanel(this, advancedSettingPanel, show,
            container, false);
        if (!show && loginFragment != null)
        {
            loginFragment.refreshServerContainer();
        }
    }

    // ------------------------------------ end of the section--------------------------------------------

    /**
     * Refresh the login fragment if it is still alive.
     */
    public void refreshLoginFragment()
    {
        // Does nothing once onDestroy has cleared loginFragment.
        if (loginFragment == null) return;

        // notify the login fragment will start from a setting
        loginFragment.setStartedFromSettings(true);

        // pop all the fragment until the login
        popAllFragments();
    }

    /**
     * Order matters. The saved session is refreshed, then finishLogin runs (it updates the profile
     * only in full-screen mode), then the login fragment is removed. executePendingTransactions
     * runs that removal immediately instead of leaving it queued while the activity finishes.
     * Full-screen mode then closes the whole task stack of this affinity with finishAffinity; card
     * mode closes only this activity.
     */
    public void exitLogin()
    {
        LoginManager.getInstance().setState(2);

        if (loginFragment != null)
        {
            loginFragment.refreshSavedSession();
        }

        finishLogin(fullScreenLogin);

        if (loginFragment != null)
        {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(loginFragment);
            transaction.commit();
            getSupportFragmentManager().executePendingTransactions();
        }

        if (fullScreenLogin)
        {
            finishAffinity();
        }
        else
        {
            finish();
        }
    }

    /**
     * Start the saml login flow.
     */
    public void showSamlLogin()
    {
        // With a secure cache, the launcher handles the flow; it is created once and reused on
        // later calls. Otherwise a web login fragment is pushed in the card, and its variant
        // depends on the server's auth mode value.
        if (server.hasSecureCache())
        {
            if (sessionController == null)
            {
                sessionController = new SamlLoginLauncher(this, server);
            }
            sessionController.startLogin();
        }
        else
        {
            if (sessionController != null)
            {
                // The fragment path does not use the launcher, so any in-progress flag left from
                // an earlier launcher attempt is cleared.
                sessionController.setLoginInProgress(false);
            }

            SamlLoginFragment fragment;
            if (server.getAuthModes().getMode() == 64)
            {
                fragment = new SsoLoginFragment2();
            }
            else
            {
                fragment = new SsoLoginFragment();
            }
            fragment.setSpecialMode(fullScreenLogin);
            // Registered so it refreshes when the user backs out; addRefreshable ignores it if it
            // is already registered.
            addRefreshable(fragment);

            hideKeyboard();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // replace swaps out whatever the card holds, and the tag matches the back stack name
            // so onBackPressed can find this fragment.
            transaction.replace(ViewIds.card_view, fragment, DOSSIERLOGIN_WEBVIEW_SAML_TAG);
            transaction.addToBackStack(DOSSIERLOGIN_WEBVIEW_SAML_TAG);
            transaction.commit();
        }
    }

    public ServerConnection getServer()
    {
        return server;
    }

    public int getServerIndex()
    {
        return serverIndex;
    }

    /**
     * Returns the application-wide configuration, so changes made through it are seen outside this
     * activity.
     */
    public ServerConfig getProfile()
    {
        return MstrApplication.getInstance().getAppConfig();
    }

    public void hideActionBarIfShown()
    {
        ActionBar actionBar = getSupportActionBar();
        // Requires a support action bar; getSupportActionBar returns null when the theme provides
        // none.
        if (actionBar.isShowing()) actionBar.hide();
    }

    public void hideKeyboard()
    {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View v = getCurrentFocus();
        // The soft keyboard is hidden through a window token, so nothing is done when no view has
        // focus.
        if (v == null) return;

        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Check if any session will do a login
     */
    public boolean isSessionBusy()
    {
        // False when no launcher exists, for example when only the web fragment path has run.
        return sessionController != null ? sessionController.getLoginInProgress() : false;
    }

    /**
     * Requires loginFragment. The dialog height comes from the login fragment, except in
     * non-simple full-screen mode, where it is 80% of the login view's smaller side. Example: a
     * 1080x1920 view gives min 1080 times 0.8, which is 864. The fragment instance is reused
     * across calls.
     */
    public void showChangeServer()
    {
        if (changeServerFragment == null)
        {
            changeServerFragment = new ChangeServerFragment();
        }

        int height = loginFragment.getViewHeight();
        View loginView = loginFragment.getLoginView();

        if (!LoginCustomization.getInstance().isSimpleLayout() && fullScreenLogin && loginView != null)
        {
            int w = loginView.getWidth();
            int h = loginView.getHeight();
            height = (int) (Math.min(w, h) * 0.8);
        }

        changeServerFragment.setDialogHeight(height);

        hideKeyboard();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(ViewIds.card_view, changeServerFragment, DOSSIERLOGIN_CHANGESERVER_TAG);
        transaction.addToBackStack(DOSSIERLOGIN_CHANGESERVER_TAG);
        transaction.commit();

        // after going to change server, set the session loading to false
        setSessionLoading(false);
    }

    /**
     * Start the saml login flow if the fragment manager allows it.
     */
    public void showSamlLoginIfNeeded()
    {
        // isStateSaved is true after onSaveInstanceState, and committing a transaction then throws
        // IllegalStateException, so the request is skipped silently.
        if (!getSupportFragmentManager().isStateSaved())
        {
            showSamlLogin();
        }
    }

    public void setActionBarRect(Rect rect)
    {
        actionBarRect = rect;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // Raw screen coordinates are used because the stored rects come from getGlobalVisibleRect.
        final int touchX = (int) ev.getRawX();
        final int touchY = (int) ev.getRawY();

        ActionBar actionBar = getSupportActionBar();
        final int statusBarHeight = ScreenUtils.getStatusBarHeight(this);
        // The action bar band runs from statusBarHeight to statusBarHeight plus the bar height.
        // Example: a 72 px status bar and a 168 px bar make y values 72 to 240 count as the action
        // bar.
        boolean inActionBar = actionBar.isShowing() && touchY >= statusBarHeight
            && touchY <= actionBar.getHeight() + statusBarHeight;

        // Unlike isAdvancedSettingPanelShown, this checks only visibility, not attachment.
        boolean inAdvancedSettingPanel = advancedSettingPanel != null
            && advancedSettingPanel.getVisibility() == View.VISIBLE;

        if (dismissOnTouchOutside && !inActionBar && !inAdvancedSettingPanel && !isTouchInsideRects(touchX, touchY))
        {
            // The event is still dispatched, but as ACTION_CANCEL, so views tracking a gesture
            // reset; returning true marks the touch consumed.
            ev.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(ev);
            return true;
        }

        return super.dispatchTouchEvent(ev);
    }

    public void setDismissOnTouchOutside(boolean newDismissOnTouchOutside)
    {
        dismissOnTouchOutside = newDismissOnTouchOutside;
    }

    /**
     * Clean up the login session once.
     * 
     * @param updateProfile
     *            Whether the current server is stored in the profile.
     */
    public synchronized void finishLogin(boolean updateProfile)
    {
        if (sessionCleanedUp) return;

        hideKeyboard();

        if (updateProfile)
        {
            updateProfileServer();
        }

        getProfile().notifyHomeScreenChanged();
        LoginManager.getInstance().releaseWaiter();
        sessionCleanedUp = true;
    }

    /**
     * Full-screen mode hides the whole container; card mode hides only the scroll view and keeps
     * the mask. Card mode reads loginFragment, so it must be non-null there.
     */
    public void showLoading(boolean loading)
    {
        View scrollView = findViewById(ViewIds.card_scrollview);
        View loadingView = findViewById(ViewIds.usher_login_loading);
        View container = findViewById(ViewIds.dossier_login_view_container);

        if (loading)
        {
            if (fullScreenLogin)
            {
                container.setVisibility(View.INVISIBLE);
                loadingView.setVisibility(View.VISIBLE);
            }
            else
            {
                scrollView.setVisibility(View.INVISIBLE);
                loadingView.setVisibility(View.VISIBLE);

                // If the server is saml flagged, the background of the decor view would be transparent. Its background
                // needs to be changed.
                if (loginFragment.isSamlFlagged())
                {
                    getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
                }
            }
        }
        else
        {
            if (fullScreenLogin)
            {
                container.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
            }
            else
            {
                scrollView.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
                if (loginFragment.isSamlFlagged())
                {
                    // Restores the same background setupLoginLayout chose for card mode:
                    // transparent on tablets, white on phones.
                    getWindow().setBackgroundDrawable(new ColorDrawable(
                        MstrApplication.getInstance().isTablet() ? 0 : Color.WHITE));
                }
            }
        }
    }

    public void setSessionLoading(boolean loading)
    {
        // Has no effect before a launcher exists.
        if (sessionController != null)
        {
            sessionController.setLoginInProgress(loading);
        }
    }

    /**
     * Show the advanced setting icon only when the feature is allowed and the caller asks for it.
     */
    public void updateAdvancedSettingVisibility(boolean shouldShowSetting)
    {
        View advancedSetting = findViewById(ViewIds.dossier_login_advanced_setting_icon);
        // Returns early when the current layout has no gear icon.
        if (advancedSetting == null) return;

        MstrApplication application = MstrApplication.getInstance();

        // Both checks must pass: the process mode must allow the feature, and the general settings
        // must not disable it.
        boolean advancedAvaliable = application.getProcessMode().isFeatureAllowed(RestrictedFeature.AdvancedSettings)
            && !application.getAppConfig().getGeneralSettings().isAdvancedSettingsDisabled();

        int visibility = advancedAvaliable && shouldShowSetting ? View.VISIBLE : View.GONE;
        if (advancedSetting.getVisibility() != visibility)
        {
            advancedSetting.setVisibility(visibility);
        }

        // Also sets or clears the icon's touch rect, so a hidden icon stops letting touches
        // through.
        showAdvancedSettingIcon(visibility == View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Forwarded to the fragment before the base class; loginFragment must be non-null.
        loginFragment.onActivityResult(requestCode, resultCode, data);

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();

        if (id == ViewIds.dossier_login_actionbar_icon)
        {
            TextView tx = (TextView) v;
            CharSequence iconText = tx.getText();
            // setupActionBar sets this icon's text to either the back or the close string, so the
            // text decides the action: back goes through onBackPressed, close exits the login.
            if (iconText.toString().equals(getString(StringResourceIds.back_button)))
            {
                onBackPressed();
            }
            else
            {
                exitLogin();
            }
        }
        else if (id == ViewIds.dossier_login_advanced_setting_icon)
        {
            showAdvancedSettingPanel(true);
        }
        else if (id == ViewIds.tv_icon_back)
        {
            // A click on tv_icon_back closes the advanced panel.
            showAdvancedSettingPanel(false);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        if (isFinishing()) return;

        // Once the content is laid out again, resize the advanced setting panel and refresh its icon
        View rootView = findViewById(android.R.id.content);
        // The work waits for the next layout, because the new sizes are not known yet when the
        // configuration change arrives.
        rootView.addOnLayoutChangeListener(new ScreenUtils.LayoutChangeListener(rootView,
            new ScreenUtils.LayoutChangeListener.LayoutChangeCallback()
            {
                @Override
                public void onLayoutChanged()
                {
                    resizeAdvancedSettingPanel();
                    showAdvancedSettingIcon(true);
                }
            }));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Returning early here still leaves the activity to be destroyed, and the cleared flag
        // makes onDestroy skip finishLogin.
        if (!isInitialized())
        {
            shouldCleanupOnDestroy = false;
            return;
        }

        Intent intent = getIntent();
        serverIndex = intent.getIntExtra("serverIndex", 0);
        ServerConnection svr = getProfile().getServerAt(serverIndex);
        // An index with no server finishes the activity. shouldCleanupOnDestroy stays true on this
        // path, so onDestroy still runs finishLogin(false).
        if (svr == null)
        {
            finish();
            return;
        }

        // Both flags must be read before setupLoginLayout and showLoginFragment, which use them.
        fullScreenLogin = intent.getBooleanExtra("fullScreenLogin", false);
        requestAuthModes = intent.getBooleanExtra("requestAuthModes", true);

        setContentView(LayoutRes.dossier_login_container);
        setupActionBarIfNecessary();
        setupLoginLayout();

        // server must be set before showLoginFragment, because card mode hands it to the fragment.
        server = svr;
        showLoginFragment(intent.getBooleanExtra("needShowSessionTimeOutError", false),
            intent.getBooleanExtra("needSwitchServerHint", false));

        boolean fromLogout = getIntent().getBooleanExtra("fromLogout", false);
        // After a logout into full-screen mode, a secure auth session is logged out through the
        // launcher when guests are allowed, and auto-login is turned off for this screen in either
        // case.
        if (fullScreenLogin && fromLogout)
        {
            if (MstrApplication.getInstance().isGuestAllowed() && svr.hasSecureAuthCache())
            {
                if (sessionController == null)
                {
                    sessionController = new SamlLoginLauncher(this, svr);
                }

                sessionController.startLogout();
            }

            loginFragment.setAutoLoginAllowed(false);
        }

        // Paired with unregisterActivity in onDestroy.
        LoginManager.getInstance().registerActivity(this);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (shouldCleanupOnDestroy)
        {
            // Runs cleanup even when the user closed the screen without logging in; it does
            // nothing if finishLogin already ran.
            finishLogin(false);
        }

        if (loginFragment != null)
        {
            loginFragment.clearLoginSession();
        }
        if (changePasswordFragment != null)
        {
            changePasswordFragment.cancelLoginRequest();
        }

        // Fragment references are dropped, so later calls that check for null, such as
        // refreshLoginFragment and dispatchRequestResult, do nothing.
        loginFragment = null;
        changeServerFragment = null;
        changePasswordFragment = null;

        refreshables.clear();
        sessionController = null;
        LoginManager.getInstance().unregisterActivity(this);
    }

    /* -------------------- Network Connection Changed event handler. ----------- */
    @Override
    public void onNetworkConnectivityChanged(boolean isNetworkReachable)
    {
        super.onNetworkConnectivityChanged(isNetworkReachable);

        // The panel's own indicator is updated only while the panel is shown and attached.
        if (isAdvancedSettingPanelShown())
        {
            advancedSettingPanel.updateOfflineIndicator(isNetworkReachable);
        }

        showOfflineIndicator(!isNetworkReachable);
    }

    @Override
    protected boolean shouldShowOfflineIndicator()
    {
        // Returns false; this activity manages its own indicator through showOfflineIndicator.
        return false;
    }

    // --------------------------------- end of the section--------------------------------------------------------------

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        if (intent == null)
        {
            return;
        }

        // Two callback kinds are handled. The dossier spec scheme reloads a pending login. A
        // browser callback with ACTION_VIEW on a secure-cache server carries the login token.
        // Intents without data are ignored.
        Uri data = intent.getData();
        String intentAction = intent.getAction();

        if (data == null)
        {
            return;
        }

        String scheme = data.getScheme();
        if (scheme.equals(getString(StringResourceIds.usher_scheme_dossierspec)))
        {
            if (loginFragment != null && loginFragment.isLoginRequested())
            {
                showLoading(true);
                loginFragment.reloadLogin();
            }
        }
        else if (Intent.ACTION_VIEW.equals(intentAction)
            && scheme.equals(getString(StringResourceIds.systemBrowserCallBackURLScheme))
            && server.hasSecureCache())
        {
            // extract token.
            String token = data.getQueryParameter("token");
            // With a token, pending requests are cancelled and a token login is started with the
            // launcher as the session controller. Without one, failure code 4 goes to the login
            // fragment with an empty-message exception.
            if (token != null)
            {
                // mstr login here with token.
                loginRequest.cancelAll();
                loginRequest.setCacheable(true);
                loginRequest.requestMstrLogin(token, server, sessionController);
            }
            else
            {
                dispatchRequestResult(loginRequest, 4, new InfrastructureException(""));
            }
        }
    }

    /**
     * At most one deferred sizing is pending; setContentViewSize removes the previous listener
     * before registering a new one, so only the latest anchor gets sized.
     */
    private ViewTreeObserver.OnPreDrawListener preDrawListener = null;

    /**
     * An empty visible display frame means the decor view has not been measured yet. In that case
     * sizing waits for the next pre-draw, where the listener runs once and removes itself;
     * otherwise sizing happens immediately.
     */
    public void setContentViewSize(final View anchorView)
    {
        final ViewGroup cardView = (ViewGroup) findViewById(ViewIds.card_view);
        if (cardView == null || cardView.getViewTreeObserver() == null)
        {
            return;
        }
        final ViewTreeObserver observer = cardView.getViewTreeObserver();

        if (preDrawListener != null)
        {
            observer.removeOnPreDrawListener(preDrawListener);
        }

        Rect visibleRect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleRect);

        // Check whether the decor view is measured. If visibleRect.height() or width() is 0, it isn't measured yet.
        boolean deferOperation = visibleRect.width() == 0 || visibleRect.height() == 0;
        if (deferOperation)
        {
            preDrawListener = new ViewTreeObserver.OnPreDrawListener()
            {
                @Override
                public boolean onPreDraw()
                {
                    sizeDialogViews(cardView, anchorView);
                    // The observer is fetched again from cardView, because an earlier
                    // ViewTreeObserver instance may no longer be alive by the time the draw
                    // happens.
                    cardView.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
                    // Returning true lets the pending draw continue.
                    return true;
                }
            };

            observer.addOnPreDrawListener(preDrawListener);
        }
        else
        {
            // Directly call sizeDialogViews if the decor view is measured
            sizeDialogViews(cardView, anchorView);
        }
    }

    /**
     * Takes the horizontal span of both views, the top of view2 and the bottom of view1. Example:
     * view2 spanning x 100 to 500 with top 300, and view1 spanning x 150 to 450 with bottom 380,
     * give (100, 300, 500, 380).
     */
    private Rect computeUnionRect(View view1, View view2)
    {
        Rect r1 = new Rect();
        view2.getGlobalVisibleRect(r1);

        Rect r2 = new Rect();
        view1.getGlobalVisibleRect(r2);

        return new Rect(Math.min(r1.left, r2.left), r1.top, Math.max(r1.right, r2.right), r2.bottom);
    }

    /**
     * In full-screen mode with show true, the rect is computed now if the anchor has a size.
     * Otherwise it is computed from a layout listener once the anchor has a non-zero size. In card
     * mode, or when hiding, the listener is removed and the rect is cleared, so touches on that
     * area are no longer let through.
     */
    public void showAdvancedSettingAnchored(final View anchor, final View container,
        View.OnLayoutChangeListener layoutChangeListener, boolean show)
    {
        if (anchor == null) return;

        // Do nothing if the activity is finishing
        if (isFinishing()) return;

        // If we are trying to show the panel anchored to the gear icon or change server label
        // but the view didn't get laid out yet we postpone till the onLayoutChangeListener is called.
        if (show && fullScreenLogin)
        {
            if (anchor.getWidth() > 0 && anchor.getHeight() > 0)
            {
                updateFocusRect(anchor, container);
            }
            else
            {
                if (layoutChangeListener == null)
                {
                    layoutChangeListener = new View.OnLayoutChangeListener()
                    {
                        @Override
                        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                            int oldTop, int oldRight, int oldBottom)
                        {
                            if (right != 0 && bottom != 0)
                            {
                                updateFocusRect(anchor, container);
                            }
                        }
                    };
                    // Only the gear icon's listener is kept in the field; listeners for other
                    // anchors live only in the caller.
                    if (anchor.getId() == ViewIds.dossier_login_advanced_setting_icon)
                    {
                        this.layoutChangeListener = layoutChangeListener;
                    }
                }
                // Removing before adding keeps a single registration when this runs more than once
                // with the same listener.
                anchor.removeOnLayoutChangeListener(layoutChangeListener);
                anchor.addOnLayoutChangeListener(layoutChangeListener);
            }
        }
        else
        {
            if (layoutChangeListener != null)
            {
                anchor.removeOnLayoutChangeListener(layoutChangeListener);
            }
            applyRectForView(anchor, null);
        }
    }

    public void setChangeServerRect(Rect changeServerRect)
    {
        this.changeServerRect = changeServerRect;
    }

    /**
     * The fragment is built once and configured from the intent flags; card mode also hands it the
     * server. It is added, not replaced, and kept off the back stack, so it stays as the base that
     * pushed screens return to.
     */
    private void showLoginFragment(boolean hasSessionTimeOut, boolean needSwitchServerHint)
    {
        if (loginFragment == null)
        {

            loginFragment = new DossierLoginFragment();

            loginFragment.setFullScreen(fullScreenLogin);
            loginFragment.setServerChanging(hasSessionTimeOut);
            loginFragment.setSwitchServerHint(needSwitchServerHint);
            loginFragment.setWaitingForLogin(requestAuthModes);

            if (!fullScreenLogin)
            {
                loginFragment.setLoginSession(server);
            }

        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(ViewIds.card_view, loginFragment);
        transaction.commit();

    }

    /**
     * Requires loginFragment. The new server is read from the profile at the given position, and
     * auto-login is allowed again.
     */
    public void switchServer(int position)
    {
        serverIndex = position;
        server = getProfile().getServerAt(serverIndex);

        // allow automatic login again for the newly selected server
        loginFragment.setAutoLoginAllowed(true);
    }

    /**
     * Routes a rect to the change-server or gear-icon field by view id; other ids are ignored, and
     * a null rect clears the field.
     */
    private void applyRectForView(View view, Rect rect)
    {
        if (view == null)
        {
            return;
        }

        int id = view.getId();

        if (id == ViewIds.change_server)
        {
            setChangeServerRect(rect);
        }
        else if (id == ViewIds.dossier_login_advanced_setting_icon)
        {
            setAdvancedSettingRect(rect);
        }
    }

    public void setAdvancedSettingRect(Rect advancedSettingRect)
    {
        this.advancedSettingRect = advancedSettingRect;
    }

    /**
     * One fragment instance is reused and reconfigured with the new credentials and user on each
     * call before it is pushed under its tag.
     */
    public void showChangePassword(String user, String pass, int graceLogins, User userObject, boolean remember)
    {
        if (changePasswordFragment == null)
        {
            changePasswordFragment = new ChangePasswordFragment();
        }
        changePasswordFragment.setSpecialMode(fullScreenLogin);
        changePasswordFragment.setLoginInfo(user, pass, graceLogins);
        changePasswordFragment.setRememberPassword(remember);
        changePasswordFragment.setUser(userObject);

        hideKeyboard();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(ViewIds.card_view, changePasswordFragment, DOSSIERLOGIN_CHANGEPASSWORD_TAG);
        transaction.addToBackStack(DOSSIERLOGIN_CHANGEPASSWORD_TAG);
        transaction.commit();
    }

    /**
     * On phones, both the dialog and the card fill the parent. On tablets, the dialog's minimum
     * height is dropped and the card gets a fixed width with wrap-content height. Non-simple
     * full-screen mode makes the card fill the parent in every case.
     */
    private void sizeDialogViews(ViewGroup donglerView, View dialog)
    {
        if (dialog == null)
        {
            return;
        }

        boolean isPhone = !MstrApplication.getInstance().isTablet();
        if (isPhone)
        {
            ViewGroup.LayoutParams lp = dialog.getLayoutParams();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.setLayoutParams(lp);
        }
        else
        {
            dialog.setMinimumHeight(0);
        }

        ViewGroup.LayoutParams lp = donglerView.getLayoutParams();

        lp.width = !isPhone ? getResources().getDimensionPixelSize(DimenRes.dossier_login_dialog_width)
            : ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = !isPhone ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT;

        if (!LoginCustomization.getInstance().isSimpleLayout() && fullScreenLogin)
        {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        donglerView.setLayoutParams(lp);
    }

    public void setCardRect(Rect rect)
    {
        cardRect = rect;
    }

    private boolean isTouchInsideRects(final int x, final int y)
    {
        // Rect.contains includes the left and top edges and excludes the right and bottom. If all
        // four rects are null, every touch counts as outside.
        Rect[] rects = new Rect[] { cardRect, actionBarRect, changeServerRect, advancedSettingRect };

        List<Rect> rectList = Arrays.asList(rects);
        Iterator<Rect> it = rectList.iterator();
        while (it.hasNext())
        {
            Rect rect = it.next();
            if (rect != null && rect.contains(x, y))
            {
                return true;
            }
        }

        return false;
    }

    public void removeRefreshable(Refreshable refreshable)
    {
        synchronized (refreshables)
        {
            // Uses equals, so an equal instance is removed even if it is not the same object.
            refreshables.remove(refreshable);
        }
    }

    public void setupActionBar(boolean showCloseButton, String label)
    {
        ActionBar actionBar = getSupportActionBar();
        // The bar is configured and the custom view inflated only on the first call.
        // Toolbar-backed bars lose their insets and padding so the custom view spans the full
        // width.
        if (actionBarView == null)
        {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            ActionBar.LayoutParams params = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

            actionBarView = getLayoutInflater().inflate(LayoutRes.dossier_login_action_bar, null);
            actionBar.setCustomView(actionBarView, params);
            if (ScreenUtils.usesToolbarActionBar())
            {
                Toolbar parent = (Toolbar) actionBarView.getParent();
                parent.setContentInsetsAbsolute(0, 0);
                parent.setPadding(0, 0, 0, 0);
            }

        }

        TextView textView = (TextView) actionBarView.findViewById(ViewIds.dossier_login_actionbar_icon);
        textView.setOnClickListener(this);
        // The text doubles as state: onClick compares it with the back string to choose between
        // going back and exiting.
        textView.setText(getString(showCloseButton ? StringResourceIds.rsd_close_button
            : StringResourceIds.back_button));

        TextView tv = (TextView) actionBarView.findViewById(ViewIds.dossier_login_actionbar_title);
        tv.setText(label);

        if (!actionBar.isShowing())
        {
            actionBar.show();
        }
    }

    /**
     * Stores the session state for the connection when one is given, marks the login state, then
     * finishLogin(true) stores the server in the profile before the activity finishes.
     */
    public void completeLogin(ServerConnection con, int authMode, Map<String, Object> sessionStateMap)
    {
        RecentDossierCache.getInstance().setCacheEnabled(true);
        LoginManager lm = LoginManager.getInstance();
        if (sessionStateMap != null)
        {
            lm.getSessionRegistry().putSessionWrapper(con, sessionStateMap);
        }

        lm.setState(1);
        finishLogin(true);
        finish();
    }

    public void addRefreshable(Refreshable refreshable)
    {
        synchronized (refreshables)
        {
            // Duplicates, as judged by equals, are ignored, so a fragment registered twice is
            // refreshed only once.
            if (!refreshables.contains(refreshable))
            {
                refreshables.add(refreshable);
            }
        }
    }

    /**
     * One request manager per activity; each new request first cancels any earlier pending one on
     * it.
     */
    private AuthRequestManager loginRequest = new AuthRequestManager();

    /**
     * Sends the login form's credentials again through this activity's request; the login fragment
     * gets the result (completeLogin on success, its error handling on failure).
     */
    public void submitCredentials(String userName, String password, int authMode, User user, boolean remember)
    {
        loginRequest.cancelAll();
        loginRequest.requestDossierLogin(remember, userName, password, null, null, authMode, server, loginFragment);
    }

    public void dispatchRequestResult(AuthRequestManager authRequest, int retCode, InfrastructureException e)
    {
        // Results that arrive after onDestroy cleared the fragment are dropped.
        if (loginFragment != null)
        {
            loginFragment.onFailure(authRequest, retCode, e);
        }
    }

    public static void setLoginEnabled(View loginView, boolean enabled)
    {
        // Returns quietly when either the view or its login button is absent.
        if (loginView == null) return;

        TextView loginButton = (TextView) loginView.findViewById(ViewIds.login);
        if (loginButton == null) return;

        loginButton.setEnabled(enabled);

        // This line is necessary in case the previous click hide the loginButton without brining back,
        // if the loginButton is not visible, we just set it visible
        if (loginButton.getVisibility() != View.VISIBLE)
        {
            loginButton.setVisibility(View.VISIBLE);
            loginView.findViewById(ViewIds.login_progress).setVisibility(View.GONE);
        }
    }

    public static void setFieldDividerFocus(View view, boolean hasFocus, int focusId)
    {
        if (view == null) return;

        // containsKey is checked first so that an unmapped id yields -1 instead of unboxing a null
        // Integer.
        int dividerId = fieldDividerIds.containsKey(focusId) ? fieldDividerIds.get(focusId) : -1;

        if (dividerId != -1)
        {
            View dividerView = view.findViewById(dividerId);
            if (dividerView == null)
            {
                return;
            }

            int colorId = hasFocus ? ColorRes.dossier_login_edit_divider_focus_color
                : ColorRes.dossier_login_edit_divider_color;
            int color = dividerView.getResources().getColor(colorId);

            // A non-zero custom text color replaces the focus color; the unfocused state always
            // uses the default divider color.
            int customColor = LoginCustomization.parseColorOrZero(LoginCustomization.getConfig().textColor);
            if (hasFocus && customColor != 0)
            {
                color = customColor;
            }
            dividerView.setBackgroundColor(color);
        }
    }

    /**
     * False when the view or its login button is missing.
     */
    public static boolean isLoginEnabled(View loginView)
    {
        if (loginView == null) return false;

        TextView loginButton = (TextView) loginView.findViewById(ViewIds.login);

        return loginButton != null && loginButton.isEnabled();
    }

    /**
     * Hides the login or anonymous button and shows the progress bar found in the same parent;
     * setLoginEnabled reverses this for the login button. It does nothing if any of these views is
     * missing.
     */
    public static void showLoginProgress(View loginView, boolean showAnonymous)
    {
        if (loginView == null) return;

        View loginButton = loginView.findViewById(showAnonymous ? ViewIds.anonymous_button : ViewIds.login);

        if (loginButton == null) return;

        View parent = (View) loginButton.getParent();
        View progressBar = parent == null ? null : parent.findViewById(ViewIds.login_progress);

        if (progressBar == null) return;

        loginButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * The divider is looked up under root using the focused field's id. This replaces any focus
     * listener already set on the field, since a view holds only one.
     */
    public static void bindFocusListener(final View root, EditText et)
    {
        if (et != null)
        {
            et.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View v, boolean hasFocus)
                {
                    setFieldDividerFocus(root, hasFocus, v.getId());
                }
            });
        }
    }
}
