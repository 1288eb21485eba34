/*
 * Runs the dossier library screen, which stacks a library list, a downloaded-files list and, when
 * a server is configured, a dossier web view in one container and switches between them with
 * fragment transactions. onCreate builds the action bar controller, search presenter and drawer,
 * then adds the fragments, and may open a shared link from the launching intent or go to a
 * configured home dossier. Network changes, privilege changes, login errors and activity results
 * feed shared helpers that pick one full-screen status layout through updateViewVisibility. A
 * touch flag, switched by the sort dialog, overlays and link opening, makes dispatchTouchEvent
 * cancel touches outside the action bar. Nested static classes carry the asynchronous home-dossier
 * lookup and the server-down display back onto this activity.
 */
package com.ralrerix.android.dossier.ui.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.common.collect.ImmutableMap;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.document.RefreshNotifier;
import com.ralrerix.android.config.ServerConfig;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.offline.queue.OfflineTransactionQueue;
import com.ralrerix.android.dossier.model.DossierItem;
import com.ralrerix.android.dossier.model.DossierLink;
import com.ralrerix.android.dossier.ui.fragment.DossierDownloadManager;
import com.ralrerix.android.dossier.ui.fragment.DossierWebFragment;
import com.ralrerix.android.dossier.ui.fragment.DownloadedFilesFragment;
import com.ralrerix.android.dossier.ui.fragment.LibraryFragment;
import com.ralrerix.android.dossier.ui.fragment.PanelListener;
import com.ralrerix.android.dossier.ui.fragment.TutorialDialogFragment;
import com.ralrerix.android.dossier.ui.view.DefaultImageKitStyle2;
import com.ralrerix.android.dossier.ui.view.IconFontTextView;
import com.ralrerix.android.dossier.ui.view.ImageButtonView;
import com.ralrerix.android.dossier.ui.view.PlaceholderChecker;
import com.ralrerix.android.dossier.ui.view.export.ExportOptions;
import com.ralrerix.android.dossier.ui.view.infowindow.InfoWindowFragment;
import com.ralrerix.android.dossier.ui.view.librarySearch.LibrarySearchPresenter;
import com.ralrerix.android.dossier.ui.view.sortAndFilter.SortDialogFragment;
import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.infrastructure.LoginManager;
import com.ralrerix.android.cache.SessionManager;
import com.ralrerix.android.cache.LibraryCache;
import com.ralrerix.android.cache.NotificationController;
import com.ralrerix.android.cache.NotificationHelper;
import com.ralrerix.android.cache.RecentDossierCache;
import com.ralrerix.android.cache.SelectedDossierState;
import com.ralrerix.android.cache.SessionUtils;
import com.ralrerix.android.collaboration.core.CollaborationManager;
import com.ralrerix.android.collaboration.OfflineItem;
import com.ralrerix.android.adapters.DossierLibraryAdapter;
import com.ralrerix.android.groups.dialog.LibraryDialogHelper;
import com.ralrerix.android.share.DossierLoadTask;
import com.ralrerix.android.share.LibraryActionBar;
import com.ralrerix.android.share.ShareHelper;
import com.ralrerix.android.share.TutorialPrefs;
import com.ralrerix.android.resources.ColorRes;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.keyboard.UiThread;
import com.ralrerix.android.ui.LinkDrillManager;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.UrlParser;
import com.ralrerix.android.ui.activity.OptionsPopupActivity;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.dialog.DialogFactory;
import com.ralrerix.android.utils.AppRestrictionHelper;
import com.ralrerix.android.utils.ErrorEmailHelper;
import com.ralrerix.android.utils.NetworkChangeReceiver;
import com.ralrerix.android.utils.PrivilegeManager;
import com.ralrerix.android.utils.toast.SafeToast;

import com.ralrerix.android.dossier.error.ErrorServer;
import com.ralrerix.android.dossier.ui.view.DefaultImageKitStyle2_1;
import com.ralrerix.android.utils.JsonHelper;
import java.util.Map;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Many methods dereference recyclerFragment, libraryController, librarySearch or drawerManager
 * without a null check, so they assume onCreate has run its initialized branch.
 */
public class DossierLibraryActivity extends OptionsPopupActivity implements PopupWindow.OnDismissListener, RefreshNotifier.RefreshListener, SessionUtils.UserInfoListener, NotificationController.NotificationListener, Commander.OverlayHost, SortDialogFragment.SortDialogListener, PrivilegeManager.PrivilegeListener, InfoWindowFragment.RefreshListener, DossierDownloadManager.DownloadCallback, DossierLibraryAdapter.OnItemClickListener {
    /**
     * Created in onCreate only when the app configuration has a current server, so it stays null
     * otherwise and most uses check for that.
     */
    private DossierWebFragment webFragment;
    /**
     * Package-visible because the nested DossierLoadCallback reaches it through its activity
     * reference.
     */
    LibraryFragment recyclerFragment;
    public LibrarySearchPresenter librarySearch;
    private SortDialogFragment sortAndFilterDialog;
    private PlaceholderChecker blockingView;
    private InfoWindowFragment infoWindowDialog;
    /**
     * 0 shows the library list and any other value shows the downloaded-files fragment;
     * setViewMode and switchLibraryFragment write it.
     */
    private int viewMode = 0;
    public LibraryDrawerManager drawerManager;
    private DownloadedFilesFragment downloadedFileFragment;
    /**
     * When false, dispatchTouchEvent turns every touch outside the action bar into a cancel;
     * isSelectionBlocked and isOverlayLocked read the same flag inverted.
     */
    private boolean touchInterceptEnabled = true;
    public LibraryActionBar libraryController;
    /**
     * Boxed flag read once at construction, then refreshed by
     * manageNetworkConnectivityListenersWhenOnResume and onNetworkConnectivityChanged;
     * refreshConnectionState branches on it.
     */
    private Boolean networkOnline = MstrApplication.getInstance().isNetworkReachable();
    /**
     * Starts true on phones and false on tablets; toggleFullscreen flips it and pushes the new
     * value into both list fragments.
     */
    private boolean fullscreenEnabled = !MstrApplication.getInstance().isTablet();
    /**
     * Last selection given to setServerWarningVisible; reapplied to the trash and add-to-group
     * buttons when connectivity changes while multi-select is on.
     */
    private int savedSelection = 0;
    /**
     * Set when handleStartupRefresh runs after the fragment state was saved; onResume performs the
     * deferred search dismissal and clears it.
     */
    private boolean pendingRefresh;
    /**
     * Captured in onStart from the app's pending-reconnect flag, read once by onResume to call
     * checkStartupState, then cleared there.
     */
    private boolean resumeRefreshPending = false;
    /** True while a shared link given at start is opening; that link decides what is shown. */
    private boolean linkOpening = false;
    /**
     * Built with this activity during field initialization, before onCreate; the prompts it shows
     * are used by the privilege, offline and error paths below.
     */
    LibraryDialogHelper offlineErrorHandler = new LibraryDialogHelper(this);

    /**
     * Returns the drawer manager's closeDrawer result, so each check also calls closeDrawer;
     * callers treat true as the current Back or dismiss being consumed. False when there is no
     * drawer manager.
     */
    private boolean isDrawerOpen() {
        return (this.drawerManager != null) && this.drawerManager.closeDrawer();
    }

    /**
     * True when the registry holds a session for the application's server with a non-empty id; a
     * missing session yields null, which TextUtils.isEmpty counts as empty.
     */
    public static boolean hasLoginInfo() {
        ServerConnection server = MstrApplication.getInstance().getServerInfo();
        com.ralrerix.android.infrastructure.SessionManager.SessionInfo sessions = LoginManager.getInstance().getSessionRegistry().getSession(server);
        return !TextUtils.isEmpty(sessions == null ? null : sessions.getSessionId());
    }

    private void dismissMultiSelectIfNeeded() {
        // Evaluation stops at the first dismiss call that returns true, so later calls are not
        // made; multi-select ends only when popup, presenter, search and drawer all return false
        // and the delete action bar is showing.
        if ((!this.dismissOptionsPopupWindow(true)) && !this.closePresenterIfShowing() && !this.librarySearch.dismissAllSearch() && !this.isDrawerOpen() && this.libraryController.isDeleteActionBarVisible()) {
            this.exitMultiSelectMode();
        }
    }

    private void dismissOpenDialogs() {
        PlaceholderChecker blockingView = this.blockingView;
        if (blockingView != null) {
            blockingView.isAvailable();
            throw null;
        }

        // isFragmentVisible counts the info window only when its view is the topmost visible child
        // of the library container.
        if (this.infoWindowDialog != null && this.isFragmentVisible("InfoWindowDialogFragment")) {
            this.dismissInfoWindow();
        }

        // The sort dialog is ended through its onConfirm path rather than dismissed directly.
        if (this.sortAndFilterDialog != null && this.isFragmentVisible("SortAndFilterDialogFragment")) {
            this.sortAndFilterDialog.onConfirm();
        }
    }

    private void exitMultiSelectMode() {
        // Passing selection 0 and count 0 also stores 0 in savedSelection and restores the server
        // warning before the active fragment leaves the mode.
        this.setServerWarningVisible(false, 0, 0);
        this.getActiveFragment().onModeChanged(false);
        MstrApplication.trackEvent("DossierLibrary", "Dossier Multi Select Mode Dismissed", null, 1);
    }

    private void handleStartupRefresh() {
        // Dossier builds go to the home dossier. Otherwise, once onSaveInstanceState has run, the
        // search dismissal waits in pendingRefresh until onResume.
        if (MstrApplication.getInstance().isDossierBuild()) {
            this.goToLibraryHome();
        } else if (this.getSupportFragmentManager().isStateSaved()) {
            this.pendingRefresh = true;
        } else {
            this.librarySearch.dismissAllSearch();
        }

    }

    private boolean hasValidSession() {
        // Asks about LoginManager's server, whereas hasLoginInfo and checkStartupState look up the
        // application's server info.
        return LoginManager.getInstance().getSessionRegistry().hasSession(LoginManager.getInstance().getServer());
    }

    private void updateViewToggleIcons() {
        TextView iconCardView = (TextView)this.findViewById(ViewIds.dossier_library_icon_card_view);
        TextView iconListView = (TextView)this.findViewById(ViewIds.dossier_library_icon_list_view);
        // Exactly one of the two toggle icons is visible: tablets show the list icon, phones the
        // card icon.
        if (MstrApplication.getInstance().isTablet()) {
            iconCardView.setVisibility(View.GONE);
            iconListView.setVisibility(View.VISIBLE);
        } else {
            iconCardView.setVisibility(View.VISIBLE);
            iconListView.setVisibility(View.GONE);
        }

    }

    /**
     * Picks the first matching status: no network shows the offline screen; no session shows the
     * log-in prompt unless checkLibrary is true; missing mobile access shows the mobile prompt.
     * For example, checkLibrary true with network, no session and mobile access shows nothing new.
     */
    private void updateOfflineState(boolean checkLibrary) {
        if (!MstrApplication.getInstance().isNetworkReachable()) {
            this.setOfflineVisible(true);
        } else if (!this.hasValidSession() && !checkLibrary) {
            this.setCancelButtonVisible(true);
        } else if (!PrivilegeManager.getInstance().hasMobileAccess()) {
            this.offlineErrorHandler.showUseMobilePrompt(true);
        }

        // Whichever branch ran, the library recycler view is hidden afterwards.
        this.setRecyclerVisible(false);
    }

    private void setSearchEnabled(boolean enabled) {
        this.librarySearch.setSearchBarsEnabled(enabled);
    }

    public void showTutorialsIfNeeded() {
        // Kiosk mode only; the shown flag is stored right after show, so later calls do nothing
        // even if the dialog was closed at once.
        if (!TutorialPrefs.isDossierTutorialShown() && MstrApplication.getInstance().isKioskMode()) {
            TutorialDialogFragment dialog = new TutorialDialogFragment();
            dialog.show(this.getSupportFragmentManager(), "tutorials_dossier");
            TutorialPrefs.setDossierTutorialShown(true);
        }

    }

    public void launchGettingStartedIfNeeded() {
        if (MstrApplication.getInstance().isKioskMode()) {
            boolean tutorialShown = TutorialPrefs.isLibraryTutorialShown();
            if (!tutorialShown) {
                // The flag is stored before the onboarding activity starts, so it launches at most
                // once per stored flag; the UI mode extra 3 is passed as is.
                TutorialPrefs.setLibraryTutorialShown(true);
                Intent onboardingIntent = new Intent(this, OnboardingGettingStartedActivity.class);
                onboardingIntent.putExtra("extra_activity_ui_mode", 3);
                this.startActivity(onboardingIntent);
            }
        }

    }

    /**
     * Called when no home dossier comes back: refreshes the library with false and clears
     * linkOpening, so tutorials and home navigation are no longer held back.
     */
    public void onReset() {
        this.recyclerFragment.refreshLibrary(false);
        linkOpening = false;
    }

    @Override
    public boolean canShowPresenter() {
        // Non-dossier builds allow it; dossier builds allow it outside offline mode, and in
        // offline mode only when the dossier home screen is set.
        if (!MstrApplication.getInstance().isDossierBuild()) {
            return true;
        } else {
            ServerConfig cfg = MstrApplication.getInstance().getAppConfig();
            return !cfg.getGeneralSettings().isInOfflineMode() ? true : cfg.isDossierHomeScreen();
        }
    }

    public boolean isWebFragmentInteractive() {
        return this.webFragment != null && this.webFragment.hasLibraryOverlay();
    }

    public boolean isWebTabletWidth() {
        return this.webFragment != null && this.webFragment.isTabletWidth();
    }

    /**
     * Only disables the library toolbar icons; it starts no reload, unlike reloadLibrary and
     * refreshLibraryContent.
     */
    public void refreshLibrary() {
        if (this.recyclerFragment != null) {
            this.recyclerFragment.disableToolbarIcons();
        }

    }

    public void dismissInfoWindow() {
        if (this.isInfoWindowShowing()) {
            this.infoWindowDialog.closeInfoWindow();
        }

    }

    public void dismissWebDialog() {
        if (this.webFragment != null && this.webFragment.getSharePanel() != null) {
            this.webFragment.getSharePanel().dismiss();
        }

    }

    public void hideKeyboard() {
        ScreenUtils.hideKeyboard((View)null, (Activity)this);
    }

    public void resumeWebDialog() {
        if (this.webFragment != null && this.webFragment.getSharePanel() != null) {
            this.webFragment.getSharePanel().refresh();
        }

    }

    public PanelListener getActiveFragment() {
        // Returns the downloads adapter while the library fragment reports it is showing
        // downloads, else the library fragment; both act as PanelListener. Both fragments must
        // exist.
        return this.recyclerFragment.isShowingDownloads() ? this.downloadedFileFragment.getAdapter() : this.recyclerFragment;
    }

    public int getViewMode() {
        return this.viewMode;
    }

    public LibraryDialogHelper getOfflineHandler() {
        return this.offlineErrorHandler;
    }

    public LibraryFragment getRecyclerFragment() {
        return this.recyclerFragment;
    }

    public InfoWindowFragment getInfoWindow() {
        return this.infoWindowDialog;
    }

    public View findActionBarView(int id) {
        // Looks inside the custom action bar view; with no custom view set, getCustomView returns
        // null and this throws.
        return this.getSupportActionBar().getCustomView().findViewById(id);
    }

    public void ensureLoggedIn() {
        ServerConnection server = MstrApplication.getInstance().getServerInfo();
        // A null server leaves everything as is.
        if (server == null) {
            return;
        }
        if (!server.isLoggedIn()) {
            // The per-server cache state is asked to ensure the current user, with this activity
            // passed along; onReady below refreshes the profile when it reports back.
            LibraryCache.getInstance().getState(server).ensureCurrentUser(server, this);
        } else {
            this.libraryController.updateUserProfile(true);
        }

    }

    /**
     * Sets viewMode, shows the matching fragment, then fills the view: mode 0 pushes the library
     * list or shows an empty or offline state, any other mode filters downloads. The card icon is
     * updated last only when no early return happened.
     */
    public void setViewMode(int mode) {
        this.viewMode = mode;
        ArrayList dossierArray = this.recyclerFragment.getDossierList();
        // Passing null keeps the viewMode just set, so the fragment swap follows mode.
        this.switchLibraryFragment((Boolean)null);
        boolean listMode;
        if (mode == 0) {
            this.libraryController.setEditMode(false);
            boolean dossierListInvalid = this.recyclerFragment.getNeedsReload();
            // No reload pending and no list means nothing was ever loaded, so the offline or
            // log-in state is shown instead and the icon update is skipped.
            if (!dossierListInvalid) {
                if (dossierArray == null) {
                    this.updateOfflineState(false);
                    return;
                }
            } else {
                // With a reload pending and no network the offline mask is hidden; a missing list
                // or adapter then shows the empty layout.
                if (!MstrApplication.getInstance().isNetworkReachable()) {
                    this.setOfflineMaskVisible(false);
                }

                if (dossierArray == null || this.recyclerFragment.getLibraryAdapter() == null) {
                    this.updateViewVisibility(ViewIds.dossier_library_none, true);
                    return;
                }
            }

            // The list is copied into an array and pushed to both fragment and adapter by
            // updateDossierList.
            this.updateDossierList((DossierItem[])dossierArray.toArray(new DossierItem[dossierArray.size()]));
            listMode = this.recyclerFragment.isInListMode();
        } else {
            this.libraryController.setEditMode(true);
            // mode 1 gives filter 0 and mode 2 gives filter 1; any other non-zero mode also gives
            // filter 1.
            this.downloadedFileFragment.setFilter(mode - 1 == 0 ? 0 : 1);
            // In downloads mode the card-mode icon follows the adapter's select-all state.
            listMode = this.downloadedFileFragment.getAdapter().isSelectAllEnabled();
        }

        this.libraryController.setIconCardMode(listMode);
    }

    public void goToLibraryHome() {
        this.navigateToHome(false);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent iEvent) {
        // On release of Back the dossier fragment's web history is cleared; the event still
        // continues through super, which leads to onBackPressed.
        if (iEvent.getKeyCode() == KeyEvent.KEYCODE_BACK && iEvent.getAction() == KeyEvent.ACTION_UP) {
            DossierWebFragment df = DossierWebFragment.findDossierFragment(this.getSupportFragmentManager());
            if (df != null) {
                df.clearWebHistory();
            }
        }

        return super.dispatchKeyEvent(iEvent);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        ActionBar ab = this.getSupportActionBar();
        float y = ev.getRawY();
        int statusBarHeight = ScreenUtils.getStatusBarHeight(this);
        // The action bar band is measured in raw screen y from the status bar height down by the
        // bar height; for a 72 px status bar and a 168 px bar, y from 72 to 240 counts as the
        // action bar.
        boolean actionbarTouched = ab.isShowing() && y >= (float)statusBarHeight && y <= (float)(statusBarHeight + ab.getHeight());

        if (this.recyclerFragment != null && this.recyclerFragment.getLibraryAdapter() != null) {
            // Every touch cancels a pending adapter update, whether or not the touch is then
            // blocked.
            this.recyclerFragment.getLibraryAdapter().cancelUpdate();
        }

        if (!this.touchInterceptEnabled && !actionbarTouched) {
            // 3 is MotionEvent.ACTION_CANCEL; the cancelled event is still dispatched so views end
            // any gesture in progress, and true reports the touch as handled.
            ev.setAction(3);
            super.dispatchTouchEvent(ev);
            return true;
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    public void updateSortOrder(int mode) {
        this.libraryController.updateTrashButton(mode, this.getViewMode());
    }

    public void showWebFragment() {
        // Hides the downloads fragment but leaves the library fragment as it is; webFragment must
        // be non-null.
        FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
        ft.hide(this.downloadedFileFragment);
        ft.show(this.webFragment);
        ft.commit();
    }

    public void setLayoutMode(int mode) {
        this.libraryController.updateAddToGroupButton(mode);
    }

    public boolean isLinkOpening() {
        return linkOpening;
    }

    public void navigateToHome(boolean _viaBook) {
        ServerConfig cfg = MstrApplication.getInstance().getAppConfig();
        // When the server status changed, the open web page is reloaded before navigating.
        boolean changed = cfg.updateServerStatus();
        if (changed && this.webFragment != null) {
            this.webFragment.reloadPage();
        }

        // Library loading is cancelled, then the cached home dossier is launched at once, or, when
        // none is cached, a banner shows while DossierLoadCallback fetches and launches it.
        this.recyclerFragment.cancelLoading();
        // _viaBook travels as goToHomePage in the launch parameters; onActivityResult reads the
        // same key back from a returned intent.
        ImmutableMap paramMap = ImmutableMap.of("goToHomePage", _viaBook);
        DossierItem dossier = cfg.getHomeScreenObject();
        if (dossier == null) {
            this.recyclerFragment.showIndicatingBanner();
            cfg.requestHomeScreenObject(new DossierLoadCallback(this, paramMap, cfg));
        } else {
            this.dismissProgress();
            // The selected dossier is recorded before launch, as DossierLoadCallback also does for
            // a fetched one.
            SelectedDossierState.INSTANCE.setSelectedDossier(dossier);
            DossierLibraryAdapter.launchDossier(this, dossier, null, -1, paramMap);
        }
    }

    public boolean isFullscreenEnabled() {
        return this.fullscreenEnabled;
    }

    public void setSearchMode(boolean mode) {
        // Edit mode goes to the info window only while it is visible; the global search view is
        // reset either way when search exists.
        if (this.isInfoWindowShowing()) {
            this.infoWindowDialog.setEditMode(mode);
        }

        if (this.librarySearch != null) {
            this.librarySearch.resetGlobalSearchView();
        }

    }

    public boolean isInfoWindowShowing() {
        Fragment infoWindow = this.infoWindowDialog;
        return infoWindow != null && infoWindow.isVisible();
    }

    public void setOfflineVisible(boolean visible) {
        this.updateViewVisibility(ViewIds.dossier_fullscreen_offline, visible);
    }

    /** Logs the user out of the current server: the signed-in user and its REST session are dropped. */
    private void clearUserSession() {
        ServerConnection server = MstrApplication.getInstance().getServerInfo();
        SessionUtils.logout(server);
        // The map holds the server as its one entry and is handed to onServerChanged after the
        // registry refreshes the session.
        java.util.HashMap<String, Object> params = new java.util.HashMap<>();
        params.put("server", server);
        LoginManager.getInstance().getSessionRegistry().refreshSession(server);
        LoginManager.getInstance().getSessionRegistry().onServerChanged(params);
    }

    public void handleLogout() {
        // Offline, logout does nothing at all.
        if (!myApp.isNetworkReachable()) {
            return;
        }

        // Link drilling and library data are cleared before the session, so nothing from the old
        // user stays displayed.
        LinkDrillManager.INSTANCE.reset();
        if (this.recyclerFragment != null) {
            this.recyclerFragment.clearData();
        }

        this.clearUserSession();
        // Servers without auth modes go to the login screen, and the method still continues to the
        // checks below.
        if (!MstrApplication.getInstance().getServerInfo().usesAuthModes()) {
            ScreenUtils.navigateToLogin((Context)this);
            MstrApplication.trackEvent("DossierLibrary", "Log Out", null, 1);
        }

        ServerConnection server = MstrApplication.getInstance().getServerInfo();
        // hasLoginInfo is read after clearUserSession, so this branch runs only if a session id is
        // still present for a server without auth modes; other cases just refresh the library.
        if (hasLoginInfo() && !server.usesAuthModes()) {
            ServerConnection.setBannerStatus(MstrApplication.getInstance().getServerInfo(), ServerConnection.STATUS_LOGGED_OUT);
            // openCurrentDossier opens the login screen on start; on result it refreshes server
            // status, reloads and updates the dossier fragment, clears search, refreshes library
            // and drawer, hides the keyboard and empties the offline transaction queue.
            DossierLoadTask.openCurrentDossier(new DossierLoadTask.LoadListener() {
                @Override
                public void onStart() {
                    DossierLibraryActivity.this.showLoginScreen();
                }

                @Override
                public void onResult(Boolean loaded) {
                    MstrApplication.getInstance().getAppConfig().updateServerStatus();
                    DossierWebFragment.findDossierFragment(DossierLibraryActivity.this.getSupportFragmentManager()).reloadPage();
                    DossierWebFragment.updateDossierFragment(DossierLibraryActivity.this.getSupportFragmentManager(), false);
                    DossierLibraryActivity.this.librarySearch.dismissAllSearch();
                    if (DossierLibraryActivity.this.recyclerFragment != null) {
                        DossierLibraryActivity.this.recyclerFragment.refreshLibrary(true);
                    }

                    DossierLibraryActivity.this.drawerManager.refreshDrawer();
                    DossierLibraryActivity.this.hideKeyboard();
                    OfflineTransactionQueue.getInstance().clearAll();
                }
            });
        } else if (this.recyclerFragment != null) {
            this.recyclerFragment.refreshLibrary(true);
        }
    }

    public void setCancelButtonVisible(boolean visible) {
        // setViewVisible also updates the action bar icons, and the drawer follows the same flag.
        this.setViewVisible(ViewIds.dossier_library_cancel, visible);
        if (this.drawerManager != null) {
            this.drawerManager.setDrawerVisible(visible);
        }

        // Showing the log-in prompt stops pull-to-refresh; hiding it lets the library fragment
        // decide whether refresh is enabled again.
        if (visible) {
            this.recyclerFragment.stopPullRefresh();
        } else {
            this.recyclerFragment.updateRefreshEnabled();
        }

    }

    public void refreshConnectionState() {
        if (this.recyclerFragment != null && this.recyclerFragment.getLibraryAdapter() != null) {
            // runOnUiThread runs the redraw at once on the UI thread or posts it from any other
            // thread.
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DossierLibraryActivity.this.recyclerFragment.getLibraryAdapter().notifyDataSetChanged();
                }
            });
        }

        // Offline, the offline screen appears only when no library is cached, so a cached library
        // stays on screen; the mask is hidden in every branch.
        if (!this.networkOnline) {
            if (LibraryCache.getInstance().hasCurrentLibrary()) {
                this.setOfflineMaskVisible(false);
                this.setOfflineVisible(false);
            } else {
                this.setOfflineVisible(true);
                this.setOfflineMaskVisible(false);
            }
        } else {
            this.setOfflineMaskVisible(false);
            this.setOfflineVisible(false);
        }

        // Search bars follow live reachability, which may differ from the networkOnline field read
        // above.
        this.setSearchEnabled(myApp.isNetworkReachable());
    }

    public void setRecyclerVisible(boolean visible) {
        // Targets the recycler view of the current list mode; the other recycler view is left as
        // it is.
        if (this.recyclerFragment.isInListMode()) {
            this.updateViewVisibility(ViewIds.dossier_library_recycler_view_in_list, visible);
        } else {
            this.updateViewVisibility(ViewIds.dossier_library_recycler_view, visible);
        }

    }

    public void reloadLibrary() {
        if (this.recyclerFragment != null) {
            this.recyclerFragment.reloadLibrary();
        }

    }

    public void showPopupMenu(boolean show) {
        this.showOptionsPopup(show, new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Once the popup is closed, the getting-started onboarding may launch.
                if (DossierLibraryActivity.this.getOptionsPopup() != null && !DossierLibraryActivity.this.getOptionsPopup().isShowing()) {
                    DossierLibraryActivity.this.launchGettingStartedIfNeeded();
                }

            }
        });
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void refreshOnResume() {
        // Re-reads connectivity first; then the startup refresh runs, or, with the search overlay
        // shown, search results are refreshed instead.
        this.manageNetworkConnectivityListenersWhenOnResume();
        if (!this.librarySearch.isSearchOverlayShown()) {
            this.handleStartupRefresh();
        } else {
            this.setSearchActive(true);
        }

        this.setTouchEnabled(true);
        boolean loggedIn = this.hasValidSession();
        // A non-dossier build with a session restarts the cache load; touches are re-enabled
        // before this either way.
        if (loggedIn && this.recyclerFragment != null && !MstrApplication.getInstance().isDossierBuild()) {
            this.recyclerFragment.startCacheLoad();
        }

    }

    public void setSearchActive(boolean active) {
        this.librarySearch.updateSearchDossiers(active);
    }

    public void restartCollaboration() {
        // A shown dossier is reloaded and its fragment updated, and search is dismissed.
        boolean dossierVisible = DossierWebFragment.isDossierFragmentShown(this.getSupportFragmentManager());
        if (dossierVisible) {
            DossierWebFragment df = DossierWebFragment.findDossierFragment(this.getSupportFragmentManager());
            df.reloadPage();
            DossierWebFragment.updateDossierFragment(this.getSupportFragmentManager(), true);
        }

        if (dossierVisible) {
            this.librarySearch.dismissAllSearch();
        }

        // The cached library for the server is dropped before reloading, so the reload cannot
        // reuse it.
        LibraryCache.getInstance().removeLibrary(MstrApplication.getInstance().getServerInfo());
        if (MstrApplication.getInstance().isDossierBuild()) {
            this.goToLibraryHome();
        } else if (this.recyclerFragment != null) {
            this.recyclerFragment.clearData();
            this.recyclerFragment.clearLibraryState();
            this.recyclerFragment.startCacheLoad();
        }

        // Stop comes before start for the same server, so collaboration restarts.
        CollaborationManager.getInstance().stopCollaboration(MstrApplication.getInstance().getServerInfo());
        CollaborationManager.getInstance().startCollaboration(MstrApplication.getInstance().getServerInfo());
    }

    @Override
    protected void manageNetworkConnectivityListenersWhenOnResume() {
        // Reachability is re-read here and pushed to the action bar offline indicator, the status
        // layouts and the web fragment.
        this.networkOnline = myApp.isNetworkReachable();
        this.libraryController.setOfflineIndicatorVisible(!this.networkOnline.booleanValue());
        this.refreshConnectionState();
        if (this.webFragment != null) {
            this.webFragment.onNetworkConnectivityChanged(this.networkOnline);
        }
    }

    public void setSearchFocus(boolean visible) {
        if (visible) {
            // Showing focus resumes search and opens quick search; hiding dismisses every search
            // view.
            this.librarySearch.onLibraryResume();
            this.librarySearch.showQuickSearch();
        } else {
            this.librarySearch.dismissAllSearch();
        }

    }

    public void checkStartupState() {
        boolean loggedIn = LoginManager.getInstance().getSessionRegistry().hasSession(MstrApplication.getInstance().getServerInfo());
        if (loggedIn && MstrApplication.getInstance().isNetworkReachable()) {
            // This is the cache package's CollaborationManager, a different class from the one
            // that starts and stops collaboration; it reconnects only with both a session and
            // network.
            com.ralrerix.android.cache.CollaborationManager.getInstance().reconnectIfNeeded();
        }

        // Tutorials stay hidden while a shared link is opening.
        if (!linkOpening) {
            this.showTutorialsIfNeeded();
        }

    }

    public void setOfflineMaskVisible(boolean visible) {
        this.updateViewVisibility(ViewIds.offline_mask_view, visible);
    }

    public void resetAfterLogin() {
        this.showLoginScreen();
        this.refreshLibrary();
        if (this.recyclerFragment != null) {
            this.recyclerFragment.clearData();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 2048 goes to the web fragment's file chooser only when that fragment exists;
        // otherwise it falls to the general branch.
        if (requestCode == 2048 && this.webFragment != null) {
            this.webFragment.handleFileChooserResult(requestCode, resultCode, data);
        } else {
            // Home navigation runs when the result carries BackToHomeScreen true and the request
            // was 1 with any result code, or 3 with RESULT_OK; for example request 3 cancelled
            // with that extra skips it.
            if (requestCode != 1 && (requestCode != 3 || resultCode != Activity.RESULT_OK || data == null) || data == null || !data.getBooleanExtra("BackToHomeScreen", false)) {
                // Request 1 with RESULT_OK reloads the cache when the result reports a new item or
                // a changed session.
                if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null && this.recyclerFragment != null && (data.getBooleanExtra("isNewAdded", false) || data.getBooleanExtra("sessionChanged", false))) {
                    this.recyclerFragment.startCacheLoad();
                }

                // Requests 2 and 3 with RESULT_OK and data handle the account and settings results
                // below.
                if ((requestCode == 2 || requestCode == 3) && resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        if (LinkDrillManager.INSTANCE.isLinkDrillAllowed()) {
                            boolean dossierVisible = DossierWebFragment.isDossierFragmentShown(this.getSupportFragmentManager());
                            // A shown dossier is closed only when link drilling is allowed and the
                            // link path is empty.
                            if (dossierVisible && LinkDrillManager.INSTANCE.getLinkPathSize() == 0) {
                                DossierWebFragment df = DossierWebFragment.findDossierFragment(this.getSupportFragmentManager());
                                df.closeDossierView(true);
                                DossierWebFragment.updateDossierFragment(this.getSupportFragmentManager(), true);
                            }
                        }

                        // A logout result ends handling here; collaboration and launch steps below
                        // are skipped.
                        if (data.getBooleanExtra("logout", false)) {
                            this.handleLogout();
                            return;
                        }

                        boolean userChanged = data.getBooleanExtra("user_changed", false);
                        // refreshOnResume runs for every such result, before the user-change
                        // check.
                        this.refreshOnResume();
                        if (userChanged) {
                            CollaborationManager.getInstance().stopCollaboration(MstrApplication.getInstance().getServerInfo());
                        }

                        // Without a session collaboration stays stopped and no dossier is
                        // launched.
                        if (!this.hasValidSession()) {
                            return;
                        }

                        // After a user change this starts collaboration again, following the stop
                        // above.
                        CollaborationManager.getInstance().startCollaboration(MstrApplication.getInstance().getServerInfo());
                        DossierItem card = null;
                        if (data.hasExtra("dossierInfo")) {
                            Bundle bundle = data.getExtras();
                            card = (DossierItem)bundle.getSerializable("dossierInfo");
                        }

                        // The link_drill flag defaults to false and is forwarded to the launch as
                        // a parameter.
                        boolean linkDrill = data.getBooleanExtra("link_drill", false);
                        if (card != null) {
                            DossierLibraryAdapter.launchDossier(this, card, null, ImmutableMap.of("link_drill", linkDrill));
                        }

                        if (this.getPresenter() != null) {
                            this.getPresenter().refreshActivityFor((OfflineItem)null);
                        }
                    }

                }
            } else {
                this.navigateToHome(data.getBooleanExtra("goToHomePage", false));
            }
        }
    }

    @Override
    public void onBackPressed() {
        // While the web fragment's action helper is ready, Back is consumed with nothing done.
        if (this.webFragment != null && this.webFragment.isActionHelperReady()) {
            return;
        }

        PlaceholderChecker blockingView = this.blockingView;
        if (blockingView != null) {
            blockingView.isAvailable();
            throw null;
        }

        // An info window in front handles Back itself.
        if (this.infoWindowDialog != null && this.isFragmentVisible("InfoWindowDialogFragment")) {
            this.infoWindowDialog.handleBack();
            return;
        }

        boolean dossierVisible = DossierWebFragment.isDossierFragmentShown(this.getSupportFragmentManager());
        DossierItem homeDossier;
        if (dossierVisible) {
            // Link drill history is unwound first; a successful drill back ends handling.
            boolean drilled = LinkDrillManager.INSTANCE.drillBackToSource(this, DossierWebFragment.currentDossier);
            if (!drilled) {
                homeDossier = DossierWebFragment.currentDossier;
                // When the current dossier is the home screen, Back leaves through super unless
                // the web fragment can drill back to a link source; with no web fragment nothing
                // happens.
                if (homeDossier != null && homeDossier.isUseAsHomeScreen()) {
                    if (this.webFragment != null && !this.webFragment.drillBackToLinkSource()) {
                        SelectedDossierState.INSTANCE.clear();
                        super.onBackPressed();
                    }

                    return;
                }

                homeDossier = MstrApplication.getInstance().getAppConfig().getHomeScreenObject();
                // Dossier builds close the dossier view only when a viewable home dossier exists;
                // the fragment is updated in both cases.
                if (!MstrApplication.getInstance().isDossierBuild() || homeDossier != null && homeDossier.canBeViewed()) {
                    DossierWebFragment df = DossierWebFragment.findDossierFragment(this.getSupportFragmentManager());
                    df.closeDossierView(true);
                }

                DossierWebFragment.updateDossierFragment(this.getSupportFragmentManager(), true);
            }

            return;
        }

        // Below, layers consume Back in turn: search, drawer, presenter, multi-select, then the
        // document home click; only when all decline is the selection cleared and Back passed to
        // super.
        if (this.librarySearch.handleBackPressed()) {
            return;
        }

        if (this.isDrawerOpen()) {
            return;
        }

        if (this.closePresenterIfShowing()) {
            return;
        }

        if (this.libraryController.isDeleteActionBarVisible()) {
            this.exitMultiSelectMode();
        } else if (!this.libraryController.handleDocumentHomeClick()) {
            SelectedDossierState.INSTANCE.clear();
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The downloads fragment is refreshed under the recyclerFragment check; both are created
        // together in onCreate.
        if (this.recyclerFragment != null) {
            this.downloadedFileFragment.refreshData();
        }

        if (this.recyclerFragment != null) {
            this.recyclerFragment.rebuildAdapter();
        }

        PlaceholderChecker blockingView = this.blockingView;
        if (blockingView != null) {
            blockingView.isAvailable();
            throw null;
        }

        // With no reload pending and no cached library, updateOfflineState(true) shows the offline
        // or mobile prompt but never the log-in prompt.
        boolean needsReload = this.recyclerFragment.getNeedsReload();
        if (!needsReload) {
            boolean hasCurrentLibrary = LibraryCache.getInstance().hasCurrentLibrary();
            if (!hasCurrentLibrary) {
                this.updateOfflineState(true);
            }
        }

    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base activity reports it is not initialized, everything below is skipped and
        // the fields stay null.
        if (this.isInitialized()) {
            // Link drill path and pending links start empty for this screen.
            LinkDrillManager.INSTANCE.clearLinkPath();
            DossierLink.flushPendingLinks();
            this.setContentView(LayoutRes.dossier_library_layout);
            this.drawerManager = new LibraryDrawerManager(this);
            this.setupActionBarIfNecessary();
            // initLibraryViews runs before any fragment exists, so the connectivity pass it
            // triggers sees recyclerFragment and webFragment as null.
            this.initLibraryViews();
            this.ensurePresenter();
            PrivilegeManager.getInstance().setListener(this);
            RefreshNotifier.getInstance().setListener(this);
            // Three transactions add library, downloads and web fragments to the same container in
            // that order, the last two hidden.
            FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
            this.recyclerFragment = new LibraryFragment();
            ft.add(ViewIds.dossier_library_layout, this.recyclerFragment, "RecyclerViewFragment");
            ft.commit();
            this.downloadedFileFragment = new DownloadedFilesFragment();
            ft = this.getSupportFragmentManager().beginTransaction();
            ft.add(ViewIds.dossier_library_layout, this.downloadedFileFragment, "DownloadedFileManageFragment");
            ft.hide(this.downloadedFileFragment);
            ft.commit();
            if (MstrApplication.getInstance().getAppConfig().getCurrentServer() != null) {
                String sharedUrl = this.getIntent().getStringExtra("SharedLink");
                this.webFragment = new DossierWebFragment();
                // The web fragment becomes the application's session listener.
                MstrApplication.getInstance().setSessionListener((MstrApplication.SessionListener)this.webFragment);
                ft = this.getSupportFragmentManager().beginTransaction();
                ft.add(ViewIds.dossier_library_layout, this.webFragment, "DossierWeb");
                ft.hide(this.webFragment);
                ft.commit();
                // executePendingTransactions attaches the fragments now, so openSharedLink below
                // finds them added and can query webFragment.isVisible.
                this.getSupportFragmentManager().executePendingTransactions();
                // The URL also goes into the web fragment's arguments; with data-loss prevention
                // on, a restriction dialog appears instead and linkOpening stays false.
                if (sharedUrl != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("url", sharedUrl);
                    this.webFragment.setArguments(bundle);
                    MstrApplication.getInstance().onExternalLinkOpened();
                    if (!AppRestrictionHelper.isDataLossPreventionEnabled()) {
                        NotificationHelper.getInstance().clearPending();
                        // linkOpening takes openSharedLink's result: false for a null, unsafe or
                        // unknown-server URL, true once opening starts.
                        linkOpening = this.openSharedLink(sharedUrl);
                        // The cache's pending-load flag is set whatever openSharedLink returned.
                        LibraryCache.getInstance().getCurrentState().pendingLoad = true;
                    } else {
                        ScreenUtils.showRestrictedDialog((Context)this);
                    }
                }

                if (!linkOpening) {
                    this.showTutorialsIfNeeded();
                }
                // A configuration whose home screen is a dossier opens it on start.
                if (!linkOpening && MstrApplication.getInstance().getAppConfig().isHomeScreenMode()) {
                    this.goToLibraryHome();
                }
            }

            this.dismissProgress();
            // A custom-share action goes to ShareHelper; removeExtra then drops an extra of that
            // name, leaving the action on the intent.
            if (this.getIntent() != null && this.getIntent().getAction() != null && this.getIntent().getAction().equals("MSTROpenCustomShareWindow")) {
                ShareHelper.handleNotificationIntent(this, this.getIntent());
                this.getIntent().removeExtra("MSTROpenCustomShareWindow");
            }

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.librarySearch.cancelSuggestionRequests();
        // Teardown runs only while this activity is still the registered privilege listener;
        // otherwise the shared singletons are left as they are.
        if (PrivilegeManager.getInstance().getListener() == this) {
            // The server last used by the library fragment is preferred, with the application's
            // server info as fallback.
            ServerConnection server = this.recyclerFragment == null ? null : this.recyclerFragment.getLastServer();
            if (server == null) {
                server = MstrApplication.getInstance().getServerInfo();
            }

            CollaborationManager.getInstance().stopCollaboration(server);
            com.ralrerix.android.cache.CollaborationManager.getInstance().clearListeners();
            DossierLink.flushPendingLinks();
            PrivilegeManager.getInstance().clearListener();
            RefreshNotifier.getInstance().setListener(null);
            LinkDrillManager.INSTANCE.reset();
        }

    }

    @Override
    public void onDismiss() {
        ((IconFontTextView)this.findActionBarView(ViewIds.dossier_library_sort)).setTextColor(this.getResources().getColor(ColorRes.menu_icon_text_color_normal));
        ((TextView)this.findActionBarView(ViewIds.dossier_library_user_profile_text)).setTextColor(this.getResources().getColor(ColorRes.color_primary_popover));
    }

    @Override
    public void onNetworkConnectivityChanged(boolean online) {
        this.networkOnline = online;
        this.libraryController.setOfflineIndicatorVisible(!online);
        if (this.recyclerFragment != null) {
            this.recyclerFragment.onNetworkConnectivityChanged(online);
        }

        this.refreshConnectionState();
        boolean libraryShouldRefresh;
        // The library reloads only when no reconnect is pending, this is the app's current
        // activity, the network is back, it is not a dossier build, no dossier is shown, the
        // library is the topmost fragment and not already loading.
        if (!MstrApplication.getInstance().isPendingReconnect() && MstrApplication.getInstance().getCurrentActivity() == this && online && !MstrApplication.getInstance().isDossierBuild()) {
            libraryShouldRefresh = !DossierWebFragment.isDossierFragmentShown(this.getSupportFragmentManager()) && this.isFragmentVisible("RecyclerViewFragment");
            if (this.recyclerFragment != null && !this.recyclerFragment.isLoading() && libraryShouldRefresh && !MstrApplication.getInstance().isPendingReconnect()) {
                this.recyclerFragment.startCacheLoad();
            }
        }

        if (this.webFragment != null) {
            this.webFragment.onNetworkConnectivityChanged(online);
        }

        // Queued offline transactions are submitted on every change, online or not, with no
        // callback.
        OfflineTransactionQueue.getInstance().submitQueue((OfflineTransactionQueue.SubmitCallback)null);
        PlaceholderChecker blockingView = this.blockingView;
        if (blockingView != null) {
            blockingView.isAvailable();
            throw null;
        }

        DialogFragment infoWindow = this.infoWindowDialog;
        // The info window hears about the change when it has a dialog or is the topmost visible
        // fragment.
        if (infoWindow != null && (infoWindow.getDialog() != null || this.isFragmentVisible("InfoWindowDialogFragment"))) {
            this.infoWindowDialog.onNetworkConnectivityChanged(online);
        }

        // In multi-select the trash and add-to-group buttons are recomputed from the saved
        // selection.
        if (this.libraryController.isDeleteActionBarVisible()) {
            this.updateSortOrder(this.savedSelection);
            this.setLayoutMode(this.savedSelection);
        }

        if (this.getOptionsPopup() != null) {
            this.getOptionsPopup().applyMode(online);
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Open dialogs close first. A home-screen dossier in the intent stops handling; otherwise
        // the first match wins: an execute URL, the shared-dossier action, the go-to-downloads
        // flag, else notification handling.
        this.dismissOpenDialogs();
        DossierItem homepageDossier = (DossierItem)intent.getSerializableExtra("dossierInfo");
        if (homepageDossier == null || !homepageDossier.isUseAsHomeScreen()) {
            if (!this.tryOpenExecuteUrl(intent)) {
                if (intent != null && intent.getAction() != null && intent.getAction().equals("MSTROpenSharedDossier")) {
                    this.openSharedLink(intent.getStringExtra("SharedLink"));
                } else if (intent != null && intent.getBooleanExtra("extra_go_to_downloads", false)) {
                    this.drawerManager.showDownloads();
                } else {
                    ShareHelper.handleNotificationIntent(this, intent);
                }

            }
        }
    }

    /**
     * Left empty, so nothing runs here when the activity pauses.
     */
    @Override
    protected void manageNetworkConnectivityListenersWhenOnPause() {
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SessionUtils manager = LibraryCache.getInstance().getState(MstrApplication.getInstance().getServerInfo());
        // A refresh flag on the server's cache state triggers one collaboration restart; the flag
        // is cleared first.
        if (manager != null && manager.isRefreshNeeded()) {
            manager.clearRefreshNeeded();
            this.restartCollaboration();
        }

        this.ensureLoggedIn();
        this.setTouchEnabled(true);
        // resumeRefreshPending is consumed once and cleared whether or not it was set.
        if (this.resumeRefreshPending) {
            this.checkStartupState();
        }

        this.resumeRefreshPending = false;
        // Performs the search dismissal deferred by handleStartupRefresh.
        if (this.pendingRefresh) {
            this.pendingRefresh = false;
            this.librarySearch.dismissAllSearch();
        }

        if (this.webFragment != null) {
            this.webFragment.runPendingAction();
        }

        // The extra opens the downloads view and is then removed so later resumes do not reopen
        // it; without a drawer manager it stays.
        if (this.getIntent() != null && this.getIntent().getBooleanExtra("MSTROpenCustomShareWindow", false)) {
            if (this.drawerManager != null) {
                this.drawerManager.showDownloads();
                this.getIntent().removeExtra("MSTROpenCustomShareWindow");
            }
        }

        if (this.drawerManager != null) {
            this.drawerManager.refreshLibrary();
        }
    }

    @Override
    public void onStart() {
        // Captured before super.onStart runs.
        this.resumeRefreshPending = MstrApplication.getInstance().isPendingReconnect();
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregisters this activity from network change notifications on stop.
        myApp.removeNetworkListener((NetworkChangeReceiver.NetworkConnectivityListener)this);
    }

    public void updateWebDossier() {
        if (this.webFragment != null) {
            this.webFragment.prewarmServer(MstrApplication.getInstance().getServerInfo());
        }

    }

    public void refreshLibraryContent() {
        // Dossier builds go home; otherwise the cache load starts unless a refresh is already
        // running.
        if (MstrApplication.getInstance().isDossierBuild()) {
            this.goToLibraryHome();
        } else if (this.recyclerFragment != null && !this.recyclerFragment.isRefreshing()) {
            this.recyclerFragment.startCacheLoad();
        }

    }

    public void refreshRecyclerView() {
        if (this.recyclerFragment != null && this.recyclerFragment.getLibraryAdapter() != null) {
            this.recyclerFragment.getLibraryAdapter().notifyDataSetChanged();
        }

    }

    public void removeInfoWindow() {
        // The tag lookup only decides whether to act; the transaction removes the held
        // infoWindowDialog.
        Fragment fr = this.getSupportFragmentManager().findFragmentByTag("InfoWindowDialogFragment");
        if (fr != null && this.infoWindowDialog != null) {
            FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
            ft.remove(this.infoWindowDialog);
            ft.commit();
        }

    }

    public void resetLinkState() {
        linkOpening = false;
    }

    @SuppressLint({"NewApi"})
    public void initLibraryViews() {
        // The controller and search presenter are built before the connectivity pass at the end,
        // which uses both.
        this.libraryController = new LibraryActionBar(this);
        this.libraryController.setupActionBar();
        this.updateViewToggleIcons();
        this.librarySearch = new LibrarySearchPresenter(this);
        this.onNetworkConnectivityChanged(this.networkOnline);
    }

    public void resetRecyclerState() {
        if (this.recyclerFragment != null) {
            // Clears library state and marks no reload as needed, so later checks of
            // getNeedsReload see false.
            this.recyclerFragment.clearLibraryState();
            this.recyclerFragment.setNeedsReload(false);
        }

    }

    public void showCertificateError() {
        // The error layout itself is cast to the image button view so the email-sending click
        // listener can be attached.
        this.setViewVisible(ViewIds.server_certificate_error, true);
        ImageButtonView sendButton = (DefaultImageKitStyle2)this.findViewById(ViewIds.server_certificate_error);
        if (sendButton != null) {
            sendButton.setOnButtonClickListener(new ImageButtonView.OnButtonClickListener() {
                @Override
                public void onClick(View view) {
                    ErrorEmailHelper.sendCertificateErrorEmail(DossierLibraryActivity.this);
                }
            });
        }

    }

    public void onInfoWindowDismissed() {
        if (this.infoWindowDialog != null) {
            // Dropping the reference makes isInfoWindowShowing false.
            this.infoWindowDialog = null;
        }

    }

    public void showLoginScreen() {
        ScreenUtils.openLoginScreen(null, this);
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        Fragment libraryFragment = this.recyclerFragment;
        // Reloads only when the library fragment is attached.
        if (libraryFragment != null && libraryFragment.isAdded()) {
            this.recyclerFragment.startCacheLoad();
        }

    }

    public void showSortDialog() {
        MstrApplication.trackEvent("DossierLibrary", "Sort Invoked", null, 1);
        FragmentManager fm = this.getSupportFragmentManager();
        this.sortAndFilterDialog = new SortDialogFragment();
        this.sortAndFilterDialog.show(fm, "SortAndFilterDialogFragment");
        // Touches stay blocked until setTouchEnabled(true) is called, for example by onResume or
        // handleLoginError.
        this.setTouchEnabled(false);
    }

    @Override
    public void onReady() {
        this.libraryController.refreshUserProfile();
    }

    public void toggleFullscreen() {
        // The new flag becomes both the library's list mode and the downloads fragment's edit
        // mode; on a phone it starts true, so the first toggle sets both to false.
        this.fullscreenEnabled = !this.isFullscreenEnabled();
        if (this.recyclerFragment != null) {
            this.recyclerFragment.setInListMode(this.fullscreenEnabled);
        }

        if (this.downloadedFileFragment != null) {
            this.downloadedFileFragment.setEditMode(this.fullscreenEnabled);
        }

    }

    public void onSearchResults(DossierItem[] dossiers, boolean hasResults) {
        // The results flag alone decides whether the global search view shows.
        this.librarySearch.setGlobalSearchVisible(hasResults);
    }

    public void setViewVisible(int id, boolean visible) {
        this.updateViewVisibility(id, visible);
        this.libraryController.updateActionBarIcons(visible);
    }

    @Override
    public void openCopiedUrl(String url) {
        linkOpening = this.openSharedLink(url);
        // When the link does not open, the library refreshes instead.
        if (!linkOpening) {
            this.recyclerFragment.refreshLibrary(false);
        }

    }

    /**
     * True only when the tagged fragment is visible and its view is the topmost laid-out child of
     * the container; children are scanned from last to first because later children draw on top.
     * With web and downloads hidden, the library view is found first, so RecyclerViewFragment
     * gives true.
     */
    public boolean isFragmentVisible(String tag) {
        FrameLayout layout_detail = (FrameLayout)this.findViewById(ViewIds.dossier_library_layout);
        // the topmost child of the layout that is visible and laid out
        View topView = null;
        if (layout_detail.getChildCount() > 0) {
            for(int i = layout_detail.getChildCount() - 1; i >= 0; --i) {
                View child = layout_detail.getChildAt(i);
                // A child of zero width or height, such as one not yet laid out, is skipped.
                if (child.getVisibility() == View.VISIBLE && child.getWidth() > 0 && child.getHeight() > 0) {
                    topView = child;
                    break;
                }
            }
        }

        Fragment fragment = this.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment != null && fragment.isVisible() && topView != null && fragment.getView() == topView;
    }

    @Override
    public void onConfirmed() {
        // Requires the adapter; the filter indicator updates and the current list is pushed again,
        // with a null list becoming an empty array.
        if (this.recyclerFragment != null && this.recyclerFragment.getLibraryAdapter() != null) {
            MstrApplication.trackEvent("DossierLibrary", "Sort Performed", null, 1);
            this.libraryController.updateFilterIndicator();
            ArrayList items = this.recyclerFragment.getDossierList();
            this.updateDossierList(items != null ? (DossierItem[])items.toArray(new DossierItem[0]) : new DossierItem[0]);
        }

    }

    private boolean tryOpenExecuteUrl(Intent intent) {
        // Needs link drilling allowed and a non-empty executeUrl extra; the dossier, link
        // parameter, page key and drill flags are read from the same intent. Returns whether it
        // opened.
        if (LinkDrillManager.INSTANCE.isLinkDrillAllowed() && intent != null && !TextUtils.isEmpty(intent.getStringExtra("executeUrl"))) {
            com.ralrerix.android.document.DossierLink linkParameter = (com.ralrerix.android.document.DossierLink)intent.getSerializableExtra("RWLinkParameter");
            DossierWebFragment.openDossierFragment(this.getSupportFragmentManager(), intent.getStringExtra("executeUrl"), (DossierItem)intent.getSerializableExtra("dossierInfo"), linkParameter, intent.getStringExtra("currentPageKey"), intent.getBooleanExtra("link_drill", false), intent.getBooleanExtra("link_drill_back", false));
            return true;
        }
        return false;
    }

    public void updateViewVisibility(int viewId, boolean visible) {
        View view = this.findViewByIdOrActivity(viewId);
        if (view != null) {
            // Hiding just sets GONE. Showing a listed full-screen layout first hides the others,
            // so for example showing the offline screen hides the recycler view and the docked
            // group header.
            if (!visible) {
                view.setVisibility(View.GONE);
            } else {
                view.setVisibility(View.VISIBLE);
                // Showing requires recyclerFragment; only the recycler view of the current list
                // mode is listed, so the other one is not hidden here.
                Integer[] arr = new Integer[]{this.recyclerFragment.isInListMode() ? ViewIds.dossier_library_recycler_view_in_list : ViewIds.dossier_library_recycler_view, ViewIds.dossier_library_none, ViewIds.dossier_library_cancel, ViewIds.dossier_fullscreen_server_error, ViewIds.dossier_fullscreen_offline, ViewIds.dossier_library_permission, ViewIds.connection_timed_out_layout, ViewIds.server_is_down_layout, ViewIds.server_certificate_error, ViewIds.docked_group_header, ViewIds.home_screen_item_not_found};
                ArrayList layoutIds = new ArrayList(Arrays.asList(arr));
                int i;
                // Showing a recycler view leaves the docked group header as it is.
                if (viewId == ViewIds.dossier_library_recycler_view_in_list || viewId == ViewIds.dossier_library_recycler_view) {
                    layoutIds.remove(Integer.valueOf(ViewIds.docked_group_header));
                }

                // hide the other full-screen layouts when one of them is shown
                if (layoutIds.contains(viewId)) {
                    for(i = 0; i < layoutIds.size(); ++i) {
                        int layoutId = (Integer)layoutIds.get(i);
                        if (viewId != layoutId) {
                            View layoutView = this.findViewByIdOrActivity(layoutId);
                            if (layoutView != null) {
                                layoutView.setVisibility(View.GONE);
                            }
                        }
                    }
                }

                // The log-in prompt text is the LOG_IN_REQUIRED_INFO string formatted with the
                // server's display name.
                if (viewId == ViewIds.dossier_library_cancel) {
                    ServerConnection serverInfo = MstrApplication.getInstance().getServerInfo();
                    String projectName = serverInfo.getDisplayName();
                    String infoMessage = this.getResources().getString(StringResourceIds.LOG_IN_REQUIRED_INFO);
                    infoMessage = String.format(infoMessage, projectName);
                    TextView cancel_info = (TextView)view.findViewById(ViewIds.dossier_library_cancel_info2);
                    cancel_info.setText(infoMessage);
                }

                // bringToFront raises the shown view above its siblings in its parent.
                view.bringToFront();
            }

        }
    }

    public void switchLibraryFragment(Boolean showLibrary) {
        // null keeps the current viewMode; true sets 0 and false sets 1.
        if (showLibrary != null) {
            this.viewMode = showLibrary ? 0 : 1;
        }

        boolean showRecycler = this.viewMode == 0;
        // Skipped after state was saved, since committing then throws an IllegalStateException.
        if (!this.getSupportFragmentManager().isStateSaved()) {
            FragmentTransaction showActiveTransaction = this.getSupportFragmentManager().beginTransaction();
            showActiveTransaction.show(showRecycler ? this.recyclerFragment : this.downloadedFileFragment);
            showActiveTransaction.hide(showRecycler ? this.downloadedFileFragment : this.recyclerFragment);
            showActiveTransaction.commit();
        }
    }

    /** Shows or hides the library list's fragment, which switchLibraryFragment shows again in the library's view mode. */
    public void setLibraryVisible(boolean visible) {
        if (!this.getSupportFragmentManager().isStateSaved()) {
            FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
            if (visible) {
                transaction.show(this.recyclerFragment);
            } else {
                transaction.hide(this.recyclerFragment);
            }
            transaction.commit();
        }
    }

    @Override
    public void onItemClick(View v, DossierItem card, int position, int viewMode) {
        // An existing info window is removed, ended and refreshed, then a new one is built for the
        // clicked card and position and shown under the tag that isFragmentVisible and
        // removeInfoWindow look up.
        this.removeInfoWindow();
        if (this.infoWindowDialog != null) {
            this.infoWindowDialog.endEditing();
            this.infoWindowDialog.refreshRelatedAdapter();
        }

        FragmentManager fm = this.getSupportFragmentManager();
        this.infoWindowDialog = new InfoWindowFragment();
        this.infoWindowDialog.initialize(this, this, position, card);
        this.infoWindowDialog.show(fm, "InfoWindowDialogFragment");
    }

    public void setSearchBarVisible(boolean visible, boolean valid) {
        this.libraryController.updateHeaderVisibility(visible, valid);
    }

    @Override
    public void onPrivilegesChanged(boolean mobilitySupported) {
        boolean hasViewMobileAccess = PrivilegeManager.getInstance().hasMobileAccess();
        // Library builds show the mobile prompt exactly when access is missing and redraw the
        // list.
        if (!MstrApplication.getInstance().isDossierBuild()) {
            this.offlineErrorHandler.showUseMobilePrompt(!hasViewMobileAccess);
            if (this.recyclerFragment != null && this.recyclerFragment.getLibraryAdapter() != null) {
                this.recyclerFragment.getLibraryAdapter().notifyDataSetChanged();
            }
        } else {
            // Dossier builds update a shown dossier, then show the mobile prompt without access;
            // with access the privilege request appears only when the privilege check fails and no
            // home dossier is configured.
            if (DossierWebFragment.isDossierFragmentShown(this.getSupportFragmentManager())) {
                DossierWebFragment.updateDossierFragment(this.getSupportFragmentManager(), false);
            }

            if (!hasViewMobileAccess) {
                this.offlineErrorHandler.showUseMobilePrompt(true);
            } else {
                DossierItem homeDossier = MstrApplication.getInstance().getAppConfig().getHomeScreenObject();
                boolean hasCurrentDossierPrivilege = PrivilegeManager.getInstance().checkDossierPrivilege(homeDossier);
                if (!hasCurrentDossierPrivilege && homeDossier == null) {
                    this.offlineErrorHandler.showPrivilegeRequest(true);
                }
            }
        }

    }

    public boolean openSharedLink(String url) {
        // A null URL returns false at once.
        if (url == null) {
            return false;
        } else if (UrlParser.hasUnsafeCharacters(url)) {
            DialogFactory.showDialog(this, this.getResources().getString(StringResourceIds.INVALID_LINK), this.getResources().getString(StringResourceIds.THE_URL_IS_INVALID), null, this.getResources().getString(StringResourceIds.OK), null, null, null, null, true, false);
            return false;
        } else {
            this.dismissOpenDialogs();
            // The URL is converted to share form and its server is derived from that; an unknown
            // server shows a toast and returns false.
            String shareUrl = DossierLink.toShareLink(url);
            ServerConnection shareServer = ServerConnection.fromName(shareUrl);
            if (shareServer == null) {
                SafeToast.makeText(this.getApplicationContext(), "Invalid shared link", Toast.LENGTH_SHORT).show();
                return false;
            } else {
                // Multi-select and open dialogs are closed, and recent-dossier tracking captures
                // the current dossier, before the link opens.
                this.dismissMultiSelectIfNeeded();
                RecentDossierCache.getInstance().captureCurrentDossier();
                RecentDossierCache.getInstance().updateCurrent(true);
                RecentDossierCache.getInstance().setRecentEnabled(true);
                String invitationId = null;
                MstrApplication.trackEvent("Dossier", "Dossier Execution from Share", null, 1);
                LinkDrillManager.INSTANCE.reset();
                // A visible web fragment is updated before the new link replaces its content.
                if (this.webFragment.isVisible()) {
                    DossierWebFragment.updateDossierFragment(this.getSupportFragmentManager(), true);
                }

                // A server other than the current one is added to the configuration before
                // opening.
                if (!MstrApplication.getInstance().getServerInfo().isSameServer(shareServer)) {
                    MstrApplication.getInstance().getAppConfig().addServer(shareServer, false);
                }

                this.recyclerFragment.showIndicatingBanner();
                // The banner shows and touches are blocked while the link opens.
                this.setTouchEnabled(false);
                String linkUrl = DossierLink.withDemoApp(shareUrl, shareServer);
                DossierLink dl = DossierLink.parse(linkUrl);
                // true is returned whenever a share server was found, whether or not
                // DossierLink.parse succeeded.
                if (dl != null) {
                    // The offline-transaction popup flag is added only when the URL text contains
                    // that key; link_from_outside is set in both maps.
                    ImmutableMap extraMap = linkUrl.contains("openRSDOfflineTransactionPopup")
                            ? ImmutableMap.of("openRSDOfflineTransactionPopup", true, "link_from_outside", true)
                            : ImmutableMap.of("link_from_outside", true);
                    Intent intent = this.getIntent();
                    if (intent != null) {
                        // A notificationId on the launching intent becomes the link's invitation
                        // id, and both notification extras are removed so the id is used once.
                        invitationId = intent.getStringExtra("notificationId");
                    }

                    if (invitationId != null) {
                        dl.setInvitationId(invitationId);
                        intent.removeExtra("notificationId");
                        intent.removeExtra("notificationType");
                    }

                    dl.open(this, shareServer, extraMap, true);
                }

                return true;
            }
        }
    }

    public void setServerWarningVisible(boolean visible, int selection, int count) {
        // The selection is stored so onNetworkConnectivityChanged can reapply it to the action bar
        // buttons.
        this.savedSelection = selection;
        this.libraryController.updateSelectionBar(visible, selection, count);
        Fragment libraryFragment = this.recyclerFragment;
        if (libraryFragment != null && libraryFragment.isVisible()) {
            View serverWarningView = this.recyclerFragment.getRootView().findViewById(ViewIds.server_version_warning_container);
            if (serverWarningView != null) {
                // The warning is made INVISIBLE rather than GONE while the selection bar shows, so
                // it keeps its layout space.
                serverWarningView.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
            }
        }

    }

    /** Ends the loading indicator that navigateToHome shows while the home dossier is fetched. */
    void dismissProgress() {
        if (this.recyclerFragment != null) {
            this.recyclerFragment.setRefreshing(false);
        }
    }

    /** A long press enters no selection while touches are blocked. */
    public boolean isSelectionBlocked() {
        return !this.touchInterceptEnabled;
    }

    /** A click on the custom action bar outside its buttons drops the keyboard. */
    public void onActionBarClick() {
        this.hideKeyboard();
    }

    public boolean isTouchEnabled() {
        return this.touchInterceptEnabled;
    }

    private void updateDossierList(DossierItem[] dossiers) {
        // The fragment gets the array in every case; the adapter, when present, gets the same
        // array, redraws and recomputes its width.
        this.recyclerFragment.setDossierList(dossiers);
        if (this.recyclerFragment.getLibraryAdapter() != null) {
            this.recyclerFragment.getLibraryAdapter().setDossierArray(dossiers);
            this.recyclerFragment.getLibraryAdapter().notifyDataSetChanged();
            this.recyclerFragment.updateAdapterWidth();
        }

    }

    @Override
    public void onDownloadFinished(String type) {
        if (this.getPresenter() != null) {
            this.getPresenter().refreshActivityFor((OfflineItem)null);
        }

        if (this.isFragmentVisible("DownloadedFileManageFragment")) {
            // Any type other than PDF selects filter 1 and PDF selects 0, matching setViewMode's
            // mapping for modes 2 and 1.
            this.downloadedFileFragment.setFilter(!type.equals("PDF") ? 1 : 0);
        }

    }

    public void showServerError(int errorCode, String errorMessage) {
        // Runs on the UI thread, so DossierLoadCallback's error path can call it.
        UiThread.runOnUiThread(new ServerDownRunnable(this, errorCode, errorMessage));
    }

    public void handleLoginError(InfrastructureException e) {
        // Library state is reset and the mask hidden before a status is chosen; the keyboard,
        // touch flag and server state are handled after every branch.
        this.resetRecyclerState();
        this.setOfflineMaskVisible(false);
        boolean connected = MstrApplication.getInstance().isNetworkReachable();
        if (!connected) {
            this.setOfflineVisible(true);
        } else {
            com.ralrerix.android.infrastructure.SessionManager.SessionInfo sessionInfo = LoginManager.getInstance().getSessionRegistry().getSession(MstrApplication.getInstance().getServerInfo());
            String session = sessionInfo == null ? null : sessionInfo.getSessionId();
            boolean hasSession = session != null && !session.isEmpty();
            if (!hasSession) {
                this.setCancelButtonVisible(true);
            } else if (InfrastructureException.isConnectionError(e) || InfrastructureException.isTimeout(e)) {
                if (LibraryCache.getInstance().getCurrentLibrary() != null) {
                    this.recyclerFragment.setLibraryCollection(LibraryCache.getInstance().getCurrentLibrary());
                } else if (InfrastructureException.isConnectionError(e)) {
                    this.showServerError(e.statusCode, e.errorMessage);
                } else {
                    this.offlineErrorHandler.showConnectionTimedOut();
                }
            } else if (InfrastructureException.isCertificateError(e)) {
                this.showCertificateError();
            } else {
                // Any remaining error, not a connection, timeout or certificate error, shows the
                // general server error prompt.
                this.offlineErrorHandler.showServerError(true);
            }
        }

        this.hideKeyboard();
        this.setTouchEnabled(true);
        this.recyclerFragment.updateServerState();
    }

    private View findViewByIdOrActivity(int id) {
        // The library fragment's root view is searched first, then the activity's window.
        View view = this.recyclerFragment != null && this.recyclerFragment.getRootView() != null ? this.recyclerFragment.getRootView().findViewById(id) : null;
        return view != null ? view : this.findViewById(id);
    }

    public void onSearchStateChanged(boolean visible, boolean searchVal) {
        this.libraryController.updateActionBarIcons(visible);
        // Closing the search with searchVal true reloads the library.
        if (!visible && searchVal) {
            this.recyclerFragment.startCacheLoad();
        }

    }

    public void onDownloadSelected(String type) {
        // Opens the downloads view through the drawer for every type.
        this.drawerManager.showDownloads();
    }

    public void setTouchEnabled(boolean enabled) {
        this.touchInterceptEnabled = enabled;
    }

    // Commander.OverlayHost: an overlay switches touch handling off until it is hidden again.
    @Override
    public void setInteractive(boolean interactive) {
        // Overlay interactivity maps straight onto the touch flag read by dispatchTouchEvent.
        this.setTouchEnabled(interactive);
    }

    @Override
    public void onOverlayShown() {}

    @Override
    public void onOverlayHidden() {}

    @Override
    public boolean isOverlayLocked() {
        return !this.touchInterceptEnabled;
    }

    @Override
    public void showOverlay() {
        // Shows the overlay with disable type None.
        Commander.showOverlay(this, Commander.DisableType.EnumDisableTypeNone);
    }

    @Override
    public void hideOverlay() {
        Commander.hideOverlay(this);
    }

    public void exportDossier(View view, ExportOptions options) {
        this.webFragment.exportDossier(view, options);
        // The download callback is replaced only when it is not already this activity, so
        // onDownloadFinished reaches this screen after the export.
        if (DossierDownloadManager.getInstance().getCallback() == null || DossierDownloadManager.getInstance().getCallback() != this) {
            DossierDownloadManager.getInstance().setCallback((DossierDownloadManager.DownloadCallback)this);
        }
    }

    public void onDownloadStarted() {}

    public void onDownloadCancelled() {}

    /**
     * Carries the goToHomePage parameter map and the configuration from navigateToHome to the
     * asynchronous home dossier lookup.
     */
    static class DossierLoadCallback implements DossierLink.DossierLinkListener {
        final DossierLibraryActivity activity;
        final Map linkParams;
        final ServerConfig serverConfig;

        DossierLoadCallback(DossierLibraryActivity activity, Map map, ServerConfig config) {
            this.activity = activity;
            this.linkParams = map;
            this.serverConfig = config;
        }

        @Override
        public void onLinkResolved(String var1, String var2, String var3, DossierItem dossier) {
            // Progress and loading end before any branch.
            this.activity.dismissProgress();
            this.activity.recyclerFragment.cancelLoading();
            // No home dossier to open: the library is shown.
            if (dossier == null) {
                this.activity.onReset();
                return;
            }
            SelectedDossierState.INSTANCE.setSelectedDossier(dossier);
            // With privilege the dossier launches on the UI thread through OpenDossierRunnable;
            // without it one of two privilege prompts is chosen by whether the dossier can be
            // viewed.
            if (PrivilegeManager.getInstance().checkDossierPrivilege(dossier)) {
                UiThread.runOnUiThread(new OpenDossierRunnable(this, dossier));
            } else if (dossier.canBeViewed()) {
                this.activity.offlineErrorHandler.showPrivilegeTwoInfo(true);
            } else {
                this.activity.offlineErrorHandler.showPrivilegeOneInfo(true);
            }

        }

        @Override
        public void onError(InfrastructureException exception) {
            this.activity.recyclerFragment.cancelLoading();
            // The selected dossier is cleared for every error.
            SelectedDossierState.INSTANCE.clear();
            // A session is null message is handled as a Back press.
            if ("session is null".equals(exception.errorMessage)) {
                this.activity.onBackPressed();
            } else if (InfrastructureException.isTimeout(exception)) {
                this.activity.offlineErrorHandler.showConnectionTimedOut();
            } else if (-2147214568 != InfrastructureException.extractServerCode(exception) && !InfrastructureException.isFatalServerError(exception)) {
                if (-2147216373 == InfrastructureException.extractServerCode(exception)) {
                    this.activity.offlineErrorHandler.showItemNotFound(true);
                } else if (InfrastructureException.isConnectionError(exception)) {
                    this.activity.showServerError(exception.statusCode, exception.errorMessage);
                } else if (InfrastructureException.isNetworkError(exception)) {
                    this.activity.offlineErrorHandler.showServerError(true);
                }
            } else {
                // The error message text is parsed as JSON into ErrorServer and passed with the
                // current server.
                PrivilegeManager.getInstance().onServerError(this.serverConfig.getCurrentServer(), JsonHelper.getInstance().fromJson(exception.errorMessage, ErrorServer.class));
            }

        }
    }

    static class OpenDossierRunnable implements Runnable {
        final DossierLoadCallback this$1;
        final DossierItem dossier;

        OpenDossierRunnable(DossierLoadCallback loadCallback, DossierItem item) {
            this.this$1 = loadCallback;
            this.dossier = item;
        }

        @Override
        public void run() {
            DossierLoadCallback loadCallback = this.this$1;
            // Launches with the same parameter map as the navigateToHome request and position -1.
            DossierLibraryAdapter.launchDossier(loadCallback.activity, this.dossier, null, -1, loadCallback.linkParams);
        }
    }

    static class ServerDownRunnable implements Runnable {
        final DossierLibraryActivity activity;
        final int errorCode;
        final String errorMessage;

        ServerDownRunnable(DossierLibraryActivity activity, int errorCode, String errorMessage) {
            this.activity = activity;
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }

        @Override
        public void run() {
            // setViewVisible hides the other full-screen layouts and updates the action bar icons
            // before the button is wired.
            this.activity.setViewVisible(ViewIds.server_is_down_layout, true);
            ImageButtonView sendButton = (DefaultImageKitStyle2_1)this.activity.findViewById(ViewIds.server_is_down_layout);
            if (sendButton != null) {
                sendButton.setOnButtonClickListener(new ServerDownClickListener(this));
            }

        }
    }

    static class ServerDownClickListener implements ImageButtonView.OnButtonClickListener {
        final ServerDownRunnable runnable;

        ServerDownClickListener(ServerDownRunnable serverDownRunnable) {
            this.runnable = serverDownRunnable;
        }

        @Override
        public void onClick(View view) {
            ServerDownRunnable serverDownRunnable = this.runnable;
            // Sends the error email with the code and message captured when the server-down screen
            // was shown.
            ErrorEmailHelper.sendServerErrorEmail(serverDownRunnable.activity, serverDownRunnable.errorCode, serverDownRunnable.errorMessage);
        }
    }
}
