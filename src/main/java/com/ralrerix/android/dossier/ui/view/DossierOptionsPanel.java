/*
 * Builds and drives the side options popup. The constructor calls initViews after super, which
 * looks up every row and sub-panel in popupContent, sets each settings row's first visibility from
 * the general settings, and makes this object the click listener for every row. updateState is the
 * usual way to open the panel: it stores the restricted flag, shows the popup at the right edge,
 * then recomputes the row visibility, the profile header and the embedded basic, advanced and
 * debug setting panels. onClick sends each row to a sub-panel, to a shared LegalHelpPopup for web
 * pages, or to the host activity for logout. dismiss first gives an open sub-panel the chance to
 * consume back.
 */
package com.ralrerix.android.dossier.ui.view;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.R;
import com.ralrerix.android.cache.SettingsManager;
import com.ralrerix.android.cache.SessionUtils;
import com.ralrerix.android.dossier.model.User;
import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity;
import com.ralrerix.android.dossier.ui.view.setting.AdvancedSettingPanelView;
import com.ralrerix.android.dossier.ui.view.setting.BasicSettingPanelView;
import com.ralrerix.android.dossier.ui.view.setting.DebugSettingView;
import com.ralrerix.android.dossier.ui.view.setting.LogListener;
import com.ralrerix.android.infrastructure.LoginManager;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.config.Settings2;
import com.ralrerix.android.keyboard.TaskExecutor;
import com.ralrerix.android.keyboard.UiThread;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.utils.AppRestrictionHelper;
import com.ralrerix.android.utils.ErrorEmailHelper;
import com.ralrerix.android.utils.FileUtils;
import com.ralrerix.android.utils.RestrictedFeature;
import com.ralrerix.android.utils.logging.LogEntry;

import java.util.List;
import com.ralrerix.android.resources.ColorRes;
import com.ralrerix.android.resources.DimenRes;
import com.ralrerix.android.resources.DrawableIds;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.StyleResources;
import com.ralrerix.android.resources.ViewIds;

/**
 * Pop up panel for options menu including following items: - Settings - Advanced
 * Settings - Help - Legal - Log Out
 */
public class DossierOptionsPanel extends OfflineAwarePopup implements View.OnClickListener {
    BasicSettingPanelView basicSettingPanel;
    AdvancedSettingPanelView advancedSettingPanel;
    DebugSettingView debugSettingPanel;

    public static String autoAddToLibraryKey = "autoAddToLibrary";
    public static String useAddToLibraryBeforeKey = "useAddToLibraryBefore";
    public static String appBadgeKey = "appBadge";
    public static boolean defaultEnabled = true;

    private LegalHelpPopup helpPopup;

    /**
     * Host activity, used for strings, resources and colors, for logout dispatch and as the parent
     * of the help popup.
     */
    private androidx.appcompat.app.AppCompatActivity activity3;

    private TextView titleView;
    private TextView profileTextView;
    private ImageView profileImage;
    private TextView profileNameView;
    private TextView settingsButton;
    private TextView advancedSettingsButton;
    private TextView reportProblemButton;
    private TextView versionButton;
    private TextView logOutButton;
    private TextView backButton;
    private TextView helpSupportButton;
    private TextView legalButton;
    private TextView serverCheckButton;

    /**
     * Written only by updateState; while true, refreshSettingsVisibility hides both settings rows
     * whatever the configuration or login state.
     */
    private boolean restrictedFlag = false;

    View serverWarningContainer;

    private View settingsDivider;
    private View advancedDivider;

    public DossierOptionsPanel(androidx.appcompat.app.AppCompatActivity activity) {
        super(activity);
        activity3 = activity;
        initViews(activity);
    }

    /**
     * Runs off the UI thread. It loads the stored log entries, joins each entry's toString() with
     * a newline, and zips that text as logs.txt under the storage root's logs folder. Only then
     * does it post to the UI thread to open the log email with the activity and screen size. The
     * email is started inside the load callback, after the zip call has returned.
     */
    private void reportProblem() {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                SettingsManager.getInstance().loadLogs(new LogListener() {
                    @Override
                    public void onLogsLoaded(List<LogEntry> logEntries) {
                        StringBuilder logString = new StringBuilder();
                        for (int i = 0; i < logEntries.size(); i++) {
                            logString.append(logEntries.get(i).toString());
                            logString.append("\n");
                        }
                        String outPath = MstrApplication.getInstance().getStorageRoot() + "/logs/";
                        FileUtils.zipFile(logString.toString(), outPath, "logs.txt");
                        UiThread.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ErrorEmailHelper.sendLogsEmail(activity3, ScreenUtils.getScreenSize((Context) activity3), null);

                            }
                        });
                    }
                });
            }
        });
    }

    private void bindClickListeners() {
        backButton.setOnClickListener(this);
        logOutButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        advancedSettingsButton.setOnClickListener(this);
        reportProblemButton.setOnClickListener(this);
        helpSupportButton.setOnClickListener(this);
        legalButton.setOnClickListener(this);
        serverCheckButton.setOnClickListener(this);
        versionButton.setOnClickListener(this);
    }

    /**
     * Chooses one of three header states. No session wins even for a named user and shows
     * NOT_LOGGED_IN. A session with a null or guest user shows HI_GUEST. Only a named user with a
     * session gets initials, the name and the certified background. Example: session present and
     * getActiveUser() null, so isGuestUser is true and the header reads HI_GUEST. In the two
     * guest-style branches the text view keeps whatever background it already had.
     */
    private void updateProfileInfo() {
        profileImage.setVisibility(View.GONE);
        profileTextView.setVisibility(View.VISIBLE);
        User user = SessionUtils.getActiveUser();
        boolean isGuestUser = user == null || user.isGuest();

        boolean loggedIn = LoginManager.getInstance().getSessionRegistry().hasSession(MstrApplication.getInstance().getServerInfo());
        String initialsName = "";
        String name = "";
        if (user != null) {
            initialsName = user.getInitials();
            name = user.getDisplayName();
            // An empty display name falls back to the user's abbreviation.
            if (TextUtils.isEmpty(name)) {
                name = user.getAbbreviation();
            }
        }
        if (!loggedIn) {
            profileTextView.setText(activity3.getString(StringResourceIds.guest_info_icon_text));
            profileNameView.setText(activity3.getString(StringResourceIds.NOT_LOGGED_IN));
        } else if (isGuestUser) {
            profileTextView.setText(activity3.getString(StringResourceIds.guest_info_icon_text));
            profileNameView.setText(activity3.getString(StringResourceIds.HI_GUEST));
        } else {
            profileTextView.setBackground(activity3.getResources().getDrawable(DrawableIds.white_circular_background_certified_icon));
            profileTextView.setText(initialsName);
            profileNameView.setText(name);
        }
    }

    /**
     * Refresh Settings Visibility.
     */
    private void refreshSettingsVisibility() {
        // Basic settings need all of these: the feature allowed by the process mode, not disabled
        // in general settings, not a tablet, a live session, a non-guest user and no restriction.
        // Advanced settings need only the feature allowed, not disabled and no restriction, so
        // they do not depend on login. Null general settings hide both rows. Example: a logged-in
        // named user on a tablet still gets no basic settings row.
        MstrApplication application = MstrApplication.getInstance();
        AppRestrictionHelper processMode = application.getProcessMode();
        boolean isBasicSettingAccessible = processMode.isFeatureAllowed(RestrictedFeature.Preferences);
        boolean isAdvancedSettingAccessible = processMode.isFeatureAllowed(RestrictedFeature.AdvancedSettings);
        Settings2 appSetting = application.getAppConfig().getGeneralSettings();
        final User user = SessionUtils.getActiveUser();
        final ServerConnection serverConnection = application.getServerInfo();
        boolean loggedIn = LoginManager.getInstance().getSessionRegistry().hasSession(serverConnection);
        boolean isGuest = user == null || user.isGuest();
        boolean isBasicSettingVisible = appSetting != null && !appSetting.isPreferencesDisabled();
        boolean isAdvancedSettingVisible = appSetting != null && !appSetting.isAdvancedSettingsDisabled();

        isBasicSettingAccessible = isBasicSettingAccessible && isBasicSettingVisible && (!MstrApplication.getInstance().isTablet());
        boolean makeBasicSettingsVisible = !restrictedFlag && !isGuest && loggedIn && isBasicSettingAccessible;
        settingsButton.setVisibility(makeBasicSettingsVisible ? View.VISIBLE : View.GONE);
        // Each divider copies its row's visibility, so a hidden row leaves no stray separator.
        settingsDivider.setVisibility(settingsButton.getVisibility());
        isAdvancedSettingAccessible = isAdvancedSettingAccessible && isAdvancedSettingVisible;
        boolean makeAdvancedSettingsVisible = !restrictedFlag && isAdvancedSettingAccessible;
        advancedSettingsButton.setVisibility(makeAdvancedSettingsVisible ? View.VISIBLE : View.GONE);
        advancedDivider.setVisibility(advancedSettingsButton.getVisibility());

        // refresh setting values
        basicSettingPanel.hidePanel();
        // Closes any open basic panel and reloads the advanced panel's values, so a reopened popup
        // starts on the menu.
        advancedSettingPanel.refresh();

        // refresh the server warning icon
        serverWarningContainer.setVisibility(
                ServerConnection.isCompatibleWithApp(serverConnection) ? View.GONE : View.VISIBLE);
        
        // Passes network reachability as the log button's enabled flag.
        updateLogButton(application.isNetworkReachable());

        // This only ever reveals the debug row. Once debug mode is on, the row stays visible
        // across refreshes.
        if (debugSettingPanel != null && debugSettingPanel.isDebugMode()) {
            View debugSettings = popupContent.findViewById(ViewIds.dossier_debug_settings);
            debugSettings.setVisibility(View.VISIBLE);
            debugSettings.setOnClickListener(this);
        }
    }

    @Override
    public void bindItems() {
        // Tablet or landscape layouts use the fixed side_panel_width, and others use the full
        // screen width. The height is the screen height minus the bottom inset. Only a phone-sized
        // screen in landscape gets extra padding: right padding from insets[1] on API 24 or later
        // (else 0) and bottom padding from insets[0]. Every other case resets the right padding to
        // 0 and keeps the bottom padding.
        final boolean isLandscape = isTabletOrLandscape();
        int width = isLandscape ? activity3.getResources().getDimensionPixelSize(DimenRes.side_panel_width) : ScreenUtils.getScreenWidth();
        int height = ScreenUtils.getScreenHeight(activity3) - ScreenUtils.getBottomInset(activity3);
        int [] insets = ScreenUtils.getInsets(activity3);
        int rightMargin = isApiLevel24() ? insets[1] : 0;
        setWidth(width);
        setHeight(height);
        if (!isTabletSized() && isLandscape) {
            popupContent.setPadding(
                popupContent.getPaddingLeft(),
                popupContent.getPaddingTop(),
                rightMargin,
                insets[0]);
        } else {
            popupContent.setPadding(
                popupContent.getPaddingLeft(),
                popupContent.getPaddingTop(),
                0,
                popupContent.getPaddingBottom());
        }
    }

    /**
     * Passes the same flag to the log button and to both setting panels. The popup's own offline
     * indicator receives its negation.
     */
    public void applyMode(boolean inOfflineMode) {
        setOfflineIndicatorVisible(!inOfflineMode);
        updateLogButton(inOfflineMode);
        advancedSettingPanel.updateOfflineIndicator(inOfflineMode);
        basicSettingPanel.updateOfflineIndicator(inOfflineMode);
    }

    @Override
    public int getLayoutResId() {
        // Disabling clipping is a side effect of the superclass asking for the layout id.
        clippingDisabled = true;
        return LayoutRes.dossier_options;
    }

    @Override
    public void dismiss() {
        // While reanchoring, the popup closes without consulting sub-panels. Otherwise back closes
        // the first open sub-panel, and the popup itself closes only when none of them consumed
        // it. The overlay is cleared after the superclass dismiss.
        if(reanchoring || noSubPanelHandledBack()) {
            super.dismiss();
            clearOverlay();
        }
    }

    public void showCurrentServerInfo() {
        // Opens server details in the advanced panel for the configured current server index.
        advancedSettingPanel.showServerInfo(MstrApplication.getInstance().getAppConfig().getCurrentServerIndex(), false);
    }

    public boolean noSubPanelHandledBack() {
        // Short-circuits, so the first panel whose handleBackPressed returns true stops the rest. Returns
        // true only when none of the three handled it.
        return !basicSettingPanel.handleBackPressed() && !advancedSettingPanel.handleBackPressed() && !debugSettingPanel.handleBackPressed();
    }

    /**
     * Repositions this popup and, if it exists, the help popup with the same argument. The basic
     * panel's indicator is then updated from network reachability.
     */
    public void refreshAll() {
        repositionTo(5);
        advancedSettingPanel.requestLayout();
        if (helpPopup != null) {
            helpPopup.repositionTo(5);
        }
        basicSettingPanel.updateOfflineIndicator(MstrApplication.getInstance().isNetworkReachable());
    }

    public void refreshSettingPanels() {
        basicSettingPanel.hidePanel();
        advancedSettingPanel.refresh();
    }

    /**
     * Each branch matches one row id from initViews. A version tap refreshes visibility only when
     * the debug panel reports the tap as counted, which is how the debug row appears. Logout is
     * forwarded only when the host is a DossierLibraryActivity or a DocumentViewerActivity, and
     * any other host ignores the tap.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == ViewIds.dossier_setting) {
            basicSettingPanel.setPanelVisible(true);
        } else if (id == ViewIds.dossier_advanced_settings) {
            advancedSettingPanel.setPanelVisible(true);
        } else if (id == ViewIds.dossier_report_problem) {
            reportProblem();
        } else if (id == ViewIds.dossier_help_support) {
            showWebPage(activity3.getString(StringResourceIds.dossier_help_url), activity3.getString(StringResourceIds.HELP_AND_SUPPORT));
        } else if (id == ViewIds.dossier_legal) {
            showWebPage(activity3.getString(StringResourceIds.dossier_legal_url), activity3.getString(StringResourceIds.LEGAL));
        } else if (id == ViewIds.tv_icon_back) {
            dismiss();
        } else if (id == ViewIds.tv_icon_log_out) {
            if (activity3 instanceof DossierLibraryActivity) {
                ((DossierLibraryActivity) activity3).handleLogout();
            } else if (activity3 instanceof DocumentViewerActivity) {
                ((DocumentViewerActivity) activity3).logoutAndFinish();
            }
        } else if (id == ViewIds.side_panel_title_server_check_icon) {
            showCurrentServerInfo();
        } else if (id == ViewIds.dossier_version) {
            if (debugSettingPanel.registerVersionTap() ) {
                refreshSettingsVisibility();
            }
        } else if (id == ViewIds.dossier_debug_settings) {
            debugSettingPanel.showPanel( true );
        }
    }
    
    /**
     * Sub-panels are embedded in the same layout, so they exist as soon as the popup content does.
     * The reset tips inside the basic panel show only in kiosk mode. When general settings are
     * null, both settings rows keep the visibility the layout gives them. Login and restriction
     * are not checked here and wait for refreshSettingsVisibility.
     */
    private void initViews(Activity activity) {
        setAnimationStyle(StyleResources.PopupWindowAnim);
        titleView = (TextView) popupContent.findViewById(ViewIds.tv_side_panel_title);
        titleView.setText(StringResourceIds.DOSSIER_OPTIONS_1);
        // init popup panels
        basicSettingPanel = (BasicSettingPanelView) popupContent.findViewById(ViewIds.dossier_setting_right_panel);
        advancedSettingPanel = (AdvancedSettingPanelView) popupContent.findViewById(ViewIds.layout_dossier_settings_advanced);
        debugSettingPanel = (DebugSettingView) popupContent.findViewById(ViewIds.layout_dossier_settings_debug);
        View settingTips = basicSettingPanel.findViewById(ViewIds.dossier_setting_reset_tips);
        settingTips.setVisibility(MstrApplication.getInstance().isKioskMode() ? View.VISIBLE : View.GONE);
        // user info
        profileTextView = (TextView) popupContent.findViewById(ViewIds.iv_options_profile_text);
        profileImage = (ImageView) popupContent.findViewById(ViewIds.iv_options_profile_image);
        profileNameView = (TextView) popupContent.findViewById(ViewIds.tv_profile_name);
        TextView profileEmailView = (TextView) popupContent.findViewById(ViewIds.tv_profile_email);
        // menu items
        reportProblemButton = (TextView) popupContent.findViewById(ViewIds.dossier_report_problem);
        settingsButton = (TextView) popupContent.findViewById(ViewIds.dossier_setting);
        advancedSettingsButton = (TextView) popupContent.findViewById(ViewIds.dossier_advanced_settings);
        // check the app setting to determine the visibility of setting button
        Settings2 appSetting = MstrApplication.getInstance().getAppConfig().getGeneralSettings();
        if (appSetting != null) {
            settingsButton.setVisibility(!appSetting.isPreferencesDisabled() && !MstrApplication.getInstance().isTablet() ? View.VISIBLE : View.GONE);
            advancedSettingsButton.setVisibility(appSetting.isAdvancedSettingsDisabled() ? View.GONE : View.VISIBLE);
        }
        settingsDivider = popupContent.findViewById(ViewIds.view_line_below_settings);
        settingsDivider.setVisibility(settingsButton.getVisibility());
        advancedDivider = popupContent.findViewById(ViewIds.view_line_below_advanced);
        advancedDivider.setVisibility(advancedSettingsButton.getVisibility());
        // server warning container
        serverWarningContainer = popupContent.findViewById(ViewIds.server_version_warning_container);

        logOutButton = (TextView) popupContent.findViewById(ViewIds.tv_icon_log_out);

        // footer
        versionButton = (TextView) popupContent.findViewById(ViewIds.dossier_version);
        // Replaces a fixed literal inside the version template with the text of the
        // dossier_version resource.
        versionButton.setText(activity3.getString(StringResourceIds.DOSSIER_VERSION_STRING).replace("10.8.100", activity3.getString(StringResourceIds.dossier_version)));
        backButton = (TextView) popupContent.findViewById(ViewIds.tv_icon_back);
        helpSupportButton = (TextView) popupContent.findViewById(ViewIds.dossier_help_support);
        legalButton = (TextView) popupContent.findViewById(ViewIds.dossier_legal);
        serverCheckButton = (TextView) popupContent.findViewById(ViewIds.side_panel_title_server_check_icon);
        // setup click listener
        bindClickListeners();
    }

    /**
     * True gives an enabled button in the full theme color, and false gives a disabled one in the
     * 30 percent color. The row is hidden when exactly one server is configured and that
     * connection is locked to it, or when logout is disabled. Example: two servers with a locked
     * connection still show the row unless logout is disabled. The label is LOG_IN for a null
     * user, a guest or a missing session, and LOG_OUT otherwise.
     */
    private void updateLogButton(boolean inOfflineMode) {
        int logOutTextColor = activity3.getResources().getColor(inOfflineMode ?
            ColorRes.color_primary_theme :ColorRes.color_primary_theme_30percent);

        logOutButton.setEnabled(inOfflineMode);
        logOutButton.setTextColor(logOutTextColor);

        ServerConnection serverConnection = MstrApplication.getInstance().getServerInfo();
        User user = SessionUtils.getActiveUser();
        boolean loggedIn = LoginManager.getInstance().getSessionRegistry().hasSession(serverConnection);
        boolean isGuest = user == null || user.isGuest() || !loggedIn;
        boolean hideLogOut = (MstrApplication.getInstance().getAppConfig().getServers().length == 1 && serverConnection.isLockedToServer()) || serverConnection.isLogoutDisabled();
        logOutButton.setVisibility( hideLogOut ? View.GONE : View.VISIBLE);
        logOutButton.setText(isGuest ? StringResourceIds.LOG_IN_CAPITAL : StringResourceIds.LOG_OUT_CAPITAL);
    }

    /**
     * The selected position is used directly as the server index shown by the advanced panel.
     */
    @Override
    public void onItemSelected(int position) {
        if (advancedSettingPanel != null) {
            advancedSettingPanel.showServerInfo(position, false);
        }
    }

    /**
     * Shows the popup first, then refreshes the rows, the header and the panels, so they are
     * rebuilt on each opening with the new restricted flag.
     */
    public void updateState(boolean inOfflineMode, boolean restricted){
        restrictedFlag = restricted;
        showAtPosition(Gravity.RIGHT);
        refreshSettingsVisibility();
        updateProfileInfo();
        refreshSettingPanels();
    }

    /**
     * One help popup is created lazily and reused. A request that arrives while it is showing is
     * ignored instead of replacing the page.
     */
    private void showWebPage(String url, String title) {
        if (helpPopup == null) {
            helpPopup = new LegalHelpPopup(activity3);
        }
        if (!helpPopup.isShowing()) {
            helpPopup.loadHelpPage(url, title);
        }
    }
}
