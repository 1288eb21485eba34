package com.ralrerix.android.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.R;
import com.ralrerix.android.share.ShareHelper;
import com.ralrerix.android.collaboration.session.CollaborationController;
import com.ralrerix.android.cache.LibraryCache;
import com.ralrerix.android.cache.UserInfoManager;
import com.ralrerix.android.collaboration.CollaborationManager;
import com.ralrerix.android.dossier.error.DossierErrorHandler;
import com.ralrerix.android.dossier.model.DossierItem;
import com.ralrerix.android.dossier.ui.fragment.DossierDownloadManager;
import com.ralrerix.android.dossier.ui.view.PagePagerHelper;
import com.ralrerix.android.dossier.ui.view.infowindow.InfoWindowDialogFragment;
import com.ralrerix.android.infrastructure.LoginManager;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.document.DossierLink;
import com.ralrerix.android.config.ApplicationConfig;
import com.ralrerix.android.model.config.LibraryConfig;
import com.ralrerix.android.config.Project;
import com.ralrerix.android.filter.model.DocumentSettings;
import com.ralrerix.android.offline.queue.OfflineTransactionQueue;
import com.ralrerix.android.memory.StabilityGuard;
import com.ralrerix.android.ui.LinkDrillManager;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.ViewerContext;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.controller.DocumentViewerController;
import com.ralrerix.android.ui.controller.GroupbyController;
import com.ralrerix.android.ui.fragment.DocumentFragment;
import com.ralrerix.android.ui.fragment.DossierFragment;
import com.ralrerix.android.ui.view.PromptPanelManager;
import com.ralrerix.android.ui.view.RSDActionBarView;
import com.ralrerix.android.ui.view.transaction.IntentHandler;
import com.ralrerix.android.utils.ToastUtils;
import com.ralrerix.android.utils.logging.MSTRLogFeature;
import com.ralrerix.android.utils.logging.MSTRLogInclude;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@MSTRLogInclude(tag = MSTRLogFeature.RSDExecution)
public class DocumentViewerActivity extends OptionsPopupActivity implements PromptPanelManager.Callback,
        DossierFragment.Callback,
        DocumentFragment.Listener,
        StabilityGuard.ErrorCallback,
        FragmentManager.OnBackStackChangedListener,
        Commander.OverlayHost,
        Commander.DocumentHost,
        Commander.ViewHost,
        Commander.ToolbarHost,
        RSDActionBarView.ActionBarClickListener,
        PagePagerHelper.PageListener,
        DossierDownloadManager.DownloadCallback
{
    private ArrayList<String> pendingIds;
    private InfoWindowDialogFragment activeFragment;
    private RSDActionBarView actionBarView;
    private ArrayList<Commander> commanders;
    private boolean isDeferring;
    private String documentName;
    View loadingView2;
    DossierFragment currentDocument;
    private CollaborationController collaborationManager;
    private IntentHandler intentHandler;
    private ArrayList<ActivityLifecycleListener> activityListeners;
    private ViewerContext viewerContext;
    private boolean isInitialized;
    private DossierItem documentModel = null;
    private ArrayList<DossierFragment> documentStack = new ArrayList<>(1);
    private boolean isPaused = false;
    private boolean actionBarHidden = false;
    private boolean autoRefreshEnabled = true;
    private boolean actionBarVisible = true;
    private boolean isSwitchingDoc = false;
    private int refreshCount = 0;
    boolean hasPendingSwitch = false;
    /**
     * Synchronized list of work queued until the next onResume, which runs and removes each entry.
     */
    private List<Runnable> pendingRunnables = Collections.synchronizedList(new ArrayList<Runnable>(2));
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };
    private boolean checkSubscriptionCache = false;
    private boolean collaborationPending = false;
    private String pendingUrl = null;
    boolean isFromLibrary=false;
    private boolean fragmentAttached = false;
    private ArrayList<RSDActionBarView.StateListener> actionItems = new ArrayList<>();
    private String lastDossierId = null;
    private String actionLabel = null;
    private boolean isExporting = false;
    private boolean isClosing=false;

    /**
     * The shown lifecycle calls onActivityDetached from onPause, onActivityChanged from onResume
     * and onActivityAttached from onStop.
     */
    public interface ActivityLifecycleListener {
        public void onActivityAttached(Activity activity);
        public void onActivityDetached(Activity activity);
        public void onActivityChanged(Activity activity);
    }

    private enum AutoRefreshState {
        ATRFSTNil,
        ATRFSTIdle,
        ATRFSTRunning,
        ATRFSTTerminated
    }

    @Override
    public void onNetworkConnectivityChanged(boolean connected) {
        super.onNetworkConnectivityChanged(connected);
        if (connected) {
            // When the connection returns, queued offline transactions are submitted. The menu is
            // rebuilt afterwards because the offline-transaction item depends on whether the queue
            // still has groups.
            OfflineTransactionQueue.getInstance().submitQueue(new OfflineTransactionQueue.SubmitCallback() {
                @Override
                public void onSubmitFinished(boolean result) {
                    invalidateOptionsMenu();
                }
            });
        }

        if (Commander.isRsdMode()) {
            // The second argument is true only when the current fragment holds a loaded document.
            actionBarView.updateOfflineState(connected, (currentDocument != null && currentDocument.getDocument() != null));
            // In RSD mode the overlay stays up for as long as the device is offline.
            setOverlayVisible(!connected);
        }

        // If an info window is showing, it will also have to be updated.
        if (activeFragment != null && activeFragment.z0() != null) {
            // The info window is told about the change only while its dialog is actually on
            // screen.
            if (isInfoWindowDialogShowing()) {
                activeFragment.onNetworkConnectivityChanged(connected);
            }
        }

        boolean isMissingDocument;
        // A fragment with a back target but no document ID is checked against the cached copy of
        // the model's target. Any other fragment asks the model whether its document ID can still
        // be requested.
        if (currentDocument.hasBackTarget() && TextUtils.isEmpty(currentDocument.getDocumentId())) {
            isMissingDocument = !RequestHelper.isDocumentCached2(getDocumentModel().getProjectObject(),
                    getDocumentModel().getTargetID(), DossierItem.defaultSubType, true, true);
        } else {
            isMissingDocument = !getDocumentModel().canAccessRequest(currentDocument.getDocumentId());
        }

        // A collapsed fragment that still holds its document is not treated as missing
        isMissingDocument = isMissingDocument
                && (!currentDocument.isCollapsed() || currentDocument.getDocument() == null);

        // The error is raised only when offline and the document is unreachable. Once it is
        // dismissed, the current fragment runs its document again.
        dErrorHandler.handleConnectionChange(!connected && isMissingDocument, new DossierErrorHandler.DismissListener() {
            @Override
            public void onDismiss() {
                executeDocument(currentDocument, false, false, null);
            }
        });


        // Runs after the error handling so refresh resumes with the connectivity state just
        // applied.
        startRefreshIfNeeded();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ShareHelper.handleNotificationIntent(this, intent);

        // The share notification is still handled when link drilling is disallowed, but no dossier
        // intent is processed.
        if (!LinkDrillManager.Config.isLinkDrillAllowed()) {
            return;
        }

        if(Commander.isDossierMode()){
            // A pending export is closed first by popping the document fragment, so the new
            // dossier is not handled on top of it.
            if(isExporting){
                handleDocumentFragmentPopped(false, false);
                isExporting = false;
            }
            DossierItem di = (DossierItem) intent.getSerializableExtra("dossierInfo");
            if(di == null){
                return;
            }
            boolean goToTargetFolder = intent.getBooleanExtra("goToHomePage", false);
            // if it's the document being used as home and there's a document being collaborated
            if(di.isUseAsHomeScreen() && isCollaborating()){
                pushFragment(goToTargetFolder);
                return;
            }
            // Stored on the activity, so the link-drill flag outlives this intent.
            isClosing = intent.getBooleanExtra("link_drill", false);

            boolean isLinkDrillBack = intent.getBooleanExtra("link_drill_back", false);
            if (isClosing) { // link drilling
                String docName = di.getName();
                String projectId = di.getProjectID();
                String did = di.getTargetID();
                DossierLink linkParam = (DossierLink) intent.getSerializableExtra("RWLinkParameter");
                // When the intent carries no link parameter, one is built from the dossier item's
                // project and target IDs.
                if (linkParam == null) {
                    linkParam = new DossierLink();
                    linkParam.setProjectAndDid(projectId, did);
                }
                this.onLinkDrill(linkParam);
            } else if (isLinkDrillBack) {
                // A link-drill back is posted to messageHandler instead of being handled inline.
                Message message = messageHandler.obtainMessage();
                message.what = 11;
                messageHandler.sendMessage(message);
            }
        }
    }

    @Override
    public void onNotificationClicked(View view) {
        actionBarView.setDismissListener();
    }

    @Override
    public void onOfflineTransactionItemClicked(View view) {
        showFilterPopup(false);
    }

    @Override
    public void onOptionsClicked(View view) {
        actionBarView.setDismissListenerSilent();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_pageby_selection) {
            popFragment(false);
            Commander commander = currentDocument.getController();
            GroupbyController controller = null;
            DocumentViewerController dvc = commander == null ? null : commander.getDocumentController();
            if (dvc != null) {
                controller = dvc.getViewerController();
            }
            // The page-by panel opens only for a loaded document. Refresh messages are cancelled
            // and the action bar is forced visible while it is shown.
            if (controller != null && controller.isDocumentLoaded()) {
                controller.toggleGroupby(true);
                cancelRefreshMessages();
                setActionBarVisible(true);
            }
        } else if (itemId == R.id.action_annotation) {
            shareOrAnnotateDocument(false, null);
            return true;
        } else if (itemId == R.id.action_share) {
            shareOrAnnotateDocument(true, null);
            return true;
        } else if (itemId == R.id.action_reprompt) {
            popFragment(false);
            dismissPopupIfShowing(false);
            loadDocument(false);
        } else if (itemId == android.R.id.home) {
            // app icon in action bar clicked; go home
            if (currentDocument.handleBackPress()) {
                onBackPressed();
            } else if (currentDocument.isPendingAction()) {
                onBackPressed();
                currentDocument.setBackHandled(false);
            } else {
                if (isBusy()) {
                    cancelBusyOperation();
                } else if (!isUsedAsHome()) {
                    updateView(false);
                } else {
                    cancelExecuteRequest();
                    loadingView2.setVisibility(View.INVISIBLE);
                    FragmentManager fm = getSupportFragmentManager();
                    // Touches the back stack only when it has an entry and the fragment has loaded
                    // elements.
                    if ((fm.getBackStackEntryCount() >= 1) && currentDocument.hasElementsLoaded()) {
                        getSupportFragmentManager().h();
                        int size = fm.getBackStackEntryCount();
                    }
                    if (isBusy()) {
                        getFragmentController().setTopInfoWindowVisible(true);
                    }

                    dismissPopupIfShowing(false);
                    pushFragment(false);
                    Commander.notifyViewerClosed(this);
                }
            }
            // Home is always consumed. The page-by, reprompt and offline items fall through to the
            // superclass.
            return true;
        } else if (itemId == R.id.action_offline_transaction) {
            showFilterPopup(false);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (currentDocument != null && currentDocument.getController() != null) {
            DocumentViewerController controller = currentDocument.getController().getDocumentController();
            if (controller != null) {
                controller.hideGraphTooltip();
            }
        }

        // Listeners are walked while holding the activity's monitor, the same lock used by the
        // onResume and onStop loops.
        synchronized (this) {
            if (activityListeners != null) {
                for (int i = 0; i < activityListeners.size(); i++) {
                    activityListeners.get(i).onActivityDetached(this);
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // In RSD mode every menu item is hidden. Reprompt, reset and offline transactions arrive
        // instead through the action bar view's click callbacks in this class.
        if(Commander.isRsdMode()){
            // we'll have to set the icons to invisible
            for (int i = 0; i < menu.size(); i++) {
                MenuItem mi = menu.getItem(i);
                mi.setVisible(false);
            }
            return super.onPrepareOptionsMenu(menu);
        }
        if (currentDocument != null) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem mi = menu.getItem(i);
                // Menu enablement follows autoRefreshEnabled through isMenuEnabled.
                mi.setEnabled(isMenuEnabled());
            }
            MenuItem item = menu.findItem(R.id.action_pageby_selection);
            boolean isOverlayShowing = isOverlayActive();
            boolean isInfoWindowControllerShowing = isInfoWindowControllerShowing();
            if (item != null) {
                item.setVisible(currentDocument.hasFavoriteFlag() && !isOverlayShowing);
                item.setEnabled(isMenuEnabled() && !isInfoWindowControllerShowing);
                // The icon is chosen after setEnabled so it reflects the final enabled state.
                item.setIcon(item.isEnabled() ? R.drawable.mstr_action_bar_page_by_dark : R.drawable.mstr_action_bar_page_by_off);
            }

            item = menu.findItem(R.id.action_reprompt);
            if (item != null) {
                item.setVisible(currentDocument.hasLinks() && !isOverlayShowing);
                item.setEnabled(isMenuEnabled() && !isInfoWindowControllerShowing);
                item.setIcon(item.isEnabled() ? R.drawable.mstr_action_bar_filter_dark : R.drawable.mstr_action_bar_filter_off);
            }

            item = menu.findItem(R.id.action_offline_transaction);
            if (item != null) {
                OfflineTransactionQueue queue = OfflineTransactionQueue.getInstance();
                // The offline-transaction item shows only when a document is loaded and the queue
                // has groups.
                boolean visible = currentDocument.getDocument() != null && queue.hasGroups();
                item.setVisible(visible && !isOverlayShowing);
                item.setEnabled(isMenuEnabled() && !isInfoWindowControllerShowing);
                item.setIcon(item.isEnabled() ? R.drawable.mstr_action_bar_offline_transactions_dark : R.drawable.mstr_action_bar_offline_transactions_off);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRePromptItemClicked(View view) {
        popFragment(false);
        dismissPopupIfShowing(false);
        loadDocument(false);
    }

    @Override
    public void onResetItemClicked(View view) {
        if (actionBarView != null) {
            actionBarView.dismissSharePopup();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(DocumentViewerActivity.this);
        builder.setTitle(getResources().getString(R.string.DOSSIER_RESET));
        builder.setMessage(getResources().getString(R.string.DOSSIER_RESET_MSG));
        builder.setNegativeButton(getResources().getString(R.string.CANCEL_UPPERCASE), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Reset reloads the current fragment's document. Cancel only closes the dialog.
        builder.setPositiveButton(getResources().getString(R.string.DOSSIER_RESET), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                reloadDocument(currentDocument, false);
            }
        });
        Dialog dialog = builder.create();
        // This runs however the dialog closes, so the reset button tint is cleared on cancel as
        // well as on reset.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                RSDActionBarView.tintIconView(findViewById(R.id.rsd_reset_button), false);
            }
        });
        dialog.show();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Pairs with cancelRefresh in onStop, so auto refresh runs only while the activity is
        // started.
        startRefreshIfNeeded();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Check for a refresh needed. If so, do an activity refresh with switchUser..
        if (Commander.isDossierMode()) {
            LibraryCache cache = LibraryCache.getInstance();
            UserInfoManager manager = cache.getState(LoginManager.getInstance().getServer());
            // A pending user refresh replaces the rest of onResume. Pending runnables, listener
            // callbacks and the orientation check are all skipped in favour of switchUser.
            if (manager.isRefreshNeeded()) {
                isSwitchingDoc = false;
                isDeferring = false;
                manager.clearRefreshNeeded();
                switchUser();
                return;
            }
        }

        if (isSwitchingDoc){
            refreshOnResume();
        }

        // Runnables are taken from the head before they run, so each runs once and in queue order.
        // Any runnable queued during the loop also runs before it ends.
        while(pendingRunnables.size() > 0) {
            Runnable runnable = pendingRunnables.remove(0);
            runnable.run();
        }
        // Set in onSaveInstanceState and cleared only after the queued work has drained.
        isDeferring = false;

        ensureOrientationListener();

        DocumentSettings document = currentDocument != null ? currentDocument.getDocument() : null;
        if (document != null) {
            boolean hasLoggedIn = true;
            if (Commander.isDossierMode()) {
                LoginManager loginManager = LoginManager.getInstance();
                hasLoggedIn = loginManager.getSessionRegistry().isRegistered(MstrApplication.getInstance().getServerInfo());
            }
            // In RSD mode hasLoggedIn stays true, so the message depends only on the switch flag
            // there.
            if (isSwitchingDoc && hasLoggedIn) {
                showMessage(document.getStyle(), false);
            }
        }
        isSwitchingDoc = false;

        synchronized (this) {
            if (activityListeners != null) {
                for (int i = 0; i < activityListeners.size(); i++) {
                    activityListeners.get(i).onActivityChanged(this);
                }
            }
        }

        if (shouldCheckOrientation()){
            // Posted to the content view so the check runs after onResume returns, on the UI
            // thread.
            findViewById(android.R.id.content).post(new Runnable() {
                @Override
                public void run() {
                    int orientation = Commander.getDisplayRotation(DocumentViewerActivity.this);
                    boolean matchesOrientation = false;
                    DocumentSettings.DocOrientation transOrientation = getTransaction();

                    // Both always matches. Portrait accepts normal or reverse portrait, and
                    // Landscape accepts normal or reverse landscape.
                    if ((transOrientation == DocumentSettings.DocOrientation.EnumRWDocOrientationTypeBoth) ||
                            (transOrientation == DocumentSettings.DocOrientation.EnumRWDocOrientationTypePortrait && (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT)) ||
                            (transOrientation == DocumentSettings.DocOrientation.EnumRWDocOrientationTypeLandscape && (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE))) {
                        matchesOrientation = true;
                    }
                    if (!matchesOrientation) {
                        setOrientation(getResources().getConfiguration().orientation);
                        int requestedOrientation = getRequestedOrientation();
                        // Any setting other than Portrait, including an unmatched Both or
                        // Landscape, requests sensor landscape.
                        if (transOrientation == DocumentSettings.DocOrientation.EnumRWDocOrientationTypePortrait) {
                            orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
                        } else {
                            orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                        }
                        // Goes through the override below, which forwards to
                        // setRequestedOrientationSafe with false.
                        setRequestedOrientation(orientation);
                    }
                }
            });
            setActionBarHidden(false);
        }

        if (this.actionBarView != null) {
            this.actionBarView.applyCollaborationStyle();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Marks that state has been saved; it stays set until onResume drains the pending
        // runnables.
        isDeferring = true;
    }

    @Override
    protected void onStart() {
        // Read before super.onStart so onResume can see whether a reconnect was pending. onResume
        // clears it once it has been used.
        isSwitchingDoc = MstrApplication.getInstance().isPendingReconnect();

        super.onStart();

        if (Commander.analyticsEnabled) {
            GoogleAnalytics.getInstance(this).reportActivityStart(this);
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        cancelRefresh();

        if (Commander.analyticsEnabled) {
            GoogleAnalytics.getInstance(this).reportActivityStop(this);
        }

        synchronized (this) {
            if (activityListeners != null) {
                for (int i = 0; i < activityListeners.size(); i++) {
                    activityListeners.get(i).onActivityAttached(this);
                }
            }
        }
    }

    /**
     * Returns null when the fragment has no commander or the commander has no document controller.
     * It expects currentDocument to be set.
     */
    public GroupbyController getActiveController() {
        Commander commander = currentDocument.getController();
        GroupbyController result = null;
        DocumentViewerController dvc = commander == null ? null : commander.getDocumentController();
        if (dvc != null) {
            result = dvc.getViewerController();
        }
        return result;
    }


    @Override
    protected void postLogin(String message, boolean state) {
        // A failed login shows the given message, or the generic FAILED text when it is null. A
        // successful login handles the launch intent again.
        if (!state) {
            ToastUtils.SafeToast.makeText(this, message == null? getString(R.string.FAILED) : message, Toast.LENGTH_LONG).show();
        }
        else {
            handleLaunchIntent(true);
        }
    }
    /**
     * Creates the toggle view for the action bar
     */
    public View createActionBarToggle() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View result = inflater.inflate(R.layout.action_bar_toggle_icon, null, false);
        result.setOnClickListener(getOptionsClickListener());
        return result;
    }

    /**
     * Returns the current fragment's Project if it has one;
     * otherwise the application's Project object.
     */
    public Project getDocumentManager() {
        // Falls back to the application's client settings when there is no fragment or it has no
        // data source.
        Project result = currentDocument != null ? currentDocument.getDataSource() : null;
        if (result == null) {
            result = myApp.getClientSettings();
        }
        return result;
    }

    public DocumentViewerController getFragmentController() {
        return getFragmentController(currentDocument);
    }

    @Override
    protected void setActionBarCustomView() {
        // The custom RSD action bar is built only once. After that actionBarView is non-null and
        // later calls go to the superclass.
        if (Commander.isRsdMode() && actionBarView == null) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.e(true);
                actionBar.g(false);
                actionBar.h(false);
                actionBar.setCustomView(R.layout.rsd_new_actionbar);
                View toolbar = actionBar.getCustomView();
                actionBarView = (RSDActionBarView) toolbar.findViewById(R.id.rsd_action_bar);
                actionBarView.setActivity(this);
                actionBarView.initViews();
                actionBarView.setActionBarClickListener(this);
                actionBarView.setCurrentTitle(getDocumentName());

                // On phones the toolbar has no insets or padding and the drop shadow is hidden
                if (ScreenUtils.isPhone()) {
                    Toolbar viewParent = (Toolbar) toolbar.getParent();
                    viewParent.a(0, 0);
                    viewParent.setPadding(0, 0, 0, 0);
                    actionBarView.findViewById(R.id.rsd_dropshadow).setVisibility(View.GONE);
                }

                // The action bar view is registered for collaboration topic updates.
                CollaborationManager.getInstance().addTopicListener(actionBarView);
            }
            actionBarView.setUpdateDelegateForPageSwitch(this);
        } else {
            super.setActionBarCustomView();
        }
    }

    @Override
    public void setActionBarTitle(String titleString) {
      // In RSD mode the title is shown by the custom action bar view, not the platform title.
      if (Commander.isRsdMode()) {
        updateTitle(titleString);
        actionBarView.updateTitleView();
      } else {
        super.setActionBarTitle(titleString);
      }
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        setRequestedOrientationSafe(requestedOrientation, false);
    }


    public boolean isFragmentInStack() {
        return currentDocument != null ? currentDocument.hasElementsLoaded() : false;
    }


    public boolean isOfflineMode() {
        ApplicationConfig config = MstrApplication.getInstance().getAppConfig();
        // True only under a custom configuration whose LibraryConfig reports resetCaches.
        return MstrApplication.isCustomConfig() && config instanceof LibraryConfig && ((LibraryConfig) config).resetCaches();
    }


    public boolean isMenuEnabled() {
        return autoRefreshEnabled;
    }

    public boolean isOfflineReady() {
        // True only on tablets while the collaboration view is showing.
        if (ScreenUtils.isTablet() && collaborationManager != null && collaborationManager.isCollaborationViewShowing()) {
            return true;
        }
        return false;
    }

    public boolean isOfflineDossierReady() {
        if (collaborationManager != null && collaborationManager.isPanelShowing()) {
            return true;
        }
        return false;
    }

    public boolean canShowOnlineContent() {
        ApplicationConfig config = MstrApplication.getInstance().getAppConfig();
        // && binds tighter than ||. Without a custom configuration this is always true. With one,
        // it needs a LibraryConfig that filters non-home servers.
        return !MstrApplication.isCustomConfig() ||
                config instanceof LibraryConfig && ((LibraryConfig)config).filterNonHomeServers();
    }

    public boolean isFragmentEmpty() {
        // A missing fragment counts as empty. A fit-to-screen fragment never does, even without a
        // document.
        return currentDocument == null || (!currentDocument.isFitToScreen() && currentDocument.getDocument() == null);
    }

    /**
     * Returns false when there is no controller, or when the controller reports that nothing was
     * handled.
     */
    private boolean popFragment(boolean fireListener) {
        boolean popped = false;

        DocumentViewerController controller = getFragmentController();
        if (controller != null) {
            popped = controller.notifyResizeListeners(fireListener);
        }

        return popped;
    }




}
