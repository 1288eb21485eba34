package com.ralrerix.android.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.R;
import com.ralrerix.android.cache.CollaborationPanelController;
import com.ralrerix.android.cache.LibraryCache;
import com.ralrerix.android.collaboration.CollaborationManager;
import com.ralrerix.android.document.DossierLink;
import com.ralrerix.android.config.ApplicationConfig;
import com.ralrerix.android.config.ServerConfig;
import com.ralrerix.android.filter.model.DocumentSettings;
import com.ralrerix.android.offline.queue.OfflineTransactionQueue;
import com.ralrerix.android.dossier.model.DossierItem;
import com.ralrerix.android.dossier.model.DossierManager;
import com.ralrerix.android.dossier.ui.fragment.DossierDownloadManager;
import com.ralrerix.android.dossier.ui.view.PagePagerHelper;
import com.ralrerix.android.dossier.ui.view.TransactionPendingPopup;
import com.ralrerix.android.dossier.ui.view.infowindow.InfoWindowFragment;
import com.ralrerix.android.ui.controller.ErrorHandler;
import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.infrastructure.LoginManager;
import com.ralrerix.android.infrastructure.ReconcilerService;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.network.SubmitTransactions;
import com.ralrerix.android.ui.LinkDrillManager;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.UrlLinkHandler;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.controller.DocumentViewerController;
import com.ralrerix.android.ui.controller.GridActionPopoverController;
import com.ralrerix.android.ui.controller.GroupbyController;
import com.ralrerix.android.ui.controller.InfoWindowViewerController;
import com.ralrerix.android.ui.controller.SectionViewerController;
import com.ralrerix.android.ui.fragment.DossierFragment;
import com.ralrerix.android.ui.fragment.ViewerFragment;
import com.ralrerix.android.ui.view.PromptPanelManager;
import com.ralrerix.android.ui.view.RSDActionBarView;
import com.ralrerix.android.ui.view.transaction.IntentHandler;
import com.ralrerix.android.utils.ScreenCaptureHelper;
import com.ralrerix.android.utils.StringUtils;
import com.ralrerix.android.utils.logging.MSTRLogFeature;
import com.ralrerix.android.utils.logging.MSTRLogInclude;
import com.ralrerix.android.utils.logging.MstrLog;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

@MSTRLogInclude(tag = MSTRLogFeature.RSDExecution)
public class DocumentViewerActivity extends OptionsPopupActivity
        implements PromptPanelManager.PromptPanelCallback, DossierFragment.Callback,
        ViewerFragment.FragmentListener, ErrorHandler.ErrorCallback,
        FragmentManager.OnBackStackChangedListener,
        Commander.OverlayHost, Commander.DocumentHost, Commander.ViewHost,
        Commander.ToolbarHost,
        RSDActionBarView.ActionBarClickListener,
        PagePagerHelper.PageListener,
        DossierDownloadManager.DownloadCallback {

    /**
     * Delay used by scheduleAutoRefresh: 3000 ms, or 3 s.
     */
    private static long DEFAULT_TIMEOUT_MS = 3000L;

    private boolean isErrorDialogShowing;
    private String documentName;

    private ArrayList<DossierFragment> documentStack = new ArrayList<>(1);
    private DossierItem documentModel = null;

    DossierFragment currentDocument;
    private boolean actionBarHidden = false;
    private ArrayList<String> documentNames;
    private ArrayList<Commander> controllers;
    private DossierFragment previousFragment;
    private boolean autoRefreshEnabled = true;
    private boolean actionBarVisible = true;
    private String currentDocId;
    private int pendingOrientation;
    private String lastLinkTarget;
    private boolean isActive;
    private boolean isReloading = false;
    private View.OnAttachStateChangeListener attachStateListener = null;
    private Timer pollTimer;
    private String currentDocumentName;
    private InfoWindowFragment activeFragment;
    private RSDActionBarView actionBarView;
    private TransactionPendingPopup documentView;
    private boolean isDataLoaded = false;
    boolean isSwitchingDoc = false;
    private IntentHandler transactionController;
    boolean hasReset = false;
    private View subscriptionView;
    private int actionBarToggleHeight = 0;
    private boolean errorShown = false;
    private boolean isAnimated = !SectionViewerController.defaultFlag;
    /**
     * Result callbacks keyed by request code as a string; onActivityResult consumes them.
     */
    private Map<String, StringCallback> callbacks = new HashMap<String, StringCallback>();
    private ExecutionState executionState;
    boolean hasPendingSwitch = false;
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            runAutoRefresh();
        }
    };

    private boolean checkSubscriptionCache = false;

    private boolean collaborationPending = false;
    private String pendingUrl = null;
    boolean isFromLibrary = false;
    private boolean isExporting = false;
    private boolean isClosing = false;

    private ScreenCaptureHelper screenshotHelper;
    private CollaborationPanelController collaborationManager;
    private UrlLinkHandler displayManager;
    private ReconcilerService.ReconcileObserver reconcileCallback;
    View loadingView2;

    public interface ActivityLifecycleListener {
        void onActivityAttached(Activity activity);

        void onActivityDetached(Activity activity);

        void onActivityChanged(Activity activity);
    }

    public interface StringCallback {
        void onResult(String jsonString);
    }

    /**
     * Refresh states. Nil means nothing is scheduled, Idle means waiting for the next run, and
     * Running means a run is in progress. Terminated makes startRefreshIfNeeded return without
     * scheduling.
     */
    private enum ExecutionState {
        ATRFSTNil, ATRFSTIdle, ATRFSTRunning, ATRFSTTerminated;
    }

    private void saveCollaborationState() {
        if (collaborationManager != null) {
            // Needs currentDocument to be non-null whenever a collaboration panel exists. An empty
            // title skips the whole update.
            String jsonStr = getDocumentTitle(currentDocument.getDocument());
            if (!TextUtils.isEmpty(jsonStr)) {
                collaborationManager.refreshCollaborationView();
                collaborationManager.setObjectId(currentDocument.getCacheKey(), jsonStr);
                CollaborationManager.getInstance().sendMessage(currentDocument.getCacheKey(), jsonStr);
            }
        }
    }

    public boolean isUsedAsHomeScreen() {
        GroupbyController activeController = getActiveController();
        return activeController != null && activeController.isGroupbyVisible();
    }

    /**
     * Tells whether no fragment is on the back stack, at most the previous fragment is on the document stack and the
     * viewer is used as the home screen.
     */
    protected boolean isAtRootScreen() {
        // && binds tighter than ||. So this is true for a null or empty stack, or for a single
        // entry that is previousFragment. It is also only evaluated when the fragment back stack
        // is empty.
        boolean rootFrag = false;
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            rootFrag = documentStack == null || documentStack.isEmpty()
                    || documentStack.size() == 1
                    && getTopDocumentFragment() == previousFragment;
        }
        return rootFrag && isUsedAsHome();
    }

    @Override
    public void dismissOverlay() {
        if (isBusy()) {
            getFragmentController().setInfoWindowsVisible(false);
        }
    }

    public boolean isInfoWindowShown() {
        return isReloading;
    }

    @Override
    public String getPageKey() {
        return currentDocument.getPageKey();
    }

    public boolean isInfoWindowDialogShowing() {
        // Looks up the dialog by the same tag that invokeInfoWindow uses when showing it.
        return getSupportFragmentManager().findFragmentByTag("InfoWindowDialogFragment") != null
                && getSupportFragmentManager().findFragmentByTag("InfoWindowDialogFragment").Y();
    }

    public boolean isInfoWindowControllerShowing() {
        boolean isShowing = false;
        DocumentViewerController controller = getFragmentController();
        if (controller != null && controller.hasControllerStack()) {
            Object commander = controller.peekControllerStack();
            if (commander instanceof InfoWindowViewerController) {
                InfoWindowViewerController infoViewer = (InfoWindowViewerController) commander;
                isShowing = !infoViewer.isStandalonePopup()
                        && infoViewer.isFixedPlacement();
            }
        }
        return isShowing;
    }

    public boolean isControllerBusy() {
        DocumentViewerController controller = getFragmentController();
        return controller != null && controller.isInfoWindowShowing();
    }

    public void reloadCurrentPage() {
        // Needs a non-empty stack. The top fragment is removed, and the one beneath becomes
        // current.
        if (currentDocument != null && !currentDocument.R() && !documentStack.isEmpty()) {
            DossierFragment outgoing = getTopDocumentFragment();

            if (!LinkDrillManager.ErrorDialogs.isSameSource(
                    outgoing.getDataSource().getSource(), outgoing.getObjectId())) {
                DossierLink link = outgoing.getFilterSet();
                if (link != null) {
                    LinkDrillManager.ErrorDialogs.isSameSource(
                            link.getProjectId(), link.getDid());
                }
            }

            // The removed page's id is captured before removal so its selection can be sent once
            // the previous fragment is current.
            ArrayList<String> requestPageIds = new ArrayList<String>();
            requestPageIds.add(outgoing.getPageId());

            removeFragment(outgoing);

            setCurrentFragment(getTopDocumentFragment());
            sendSelection(requestPageIds);
            Commander.register(this);
        }
    }

    public boolean isOverlayActive() {
        return isControllerBusy() || isInfoWindowShown();
    }

    public void updatePageByButton() {
        if (isVisibleToUser()) {
            scheduleAutoRefresh();
        }

        if (Commander.isTabletMode()) {
            RSDActionBarView.tintIconView(findViewById(R.id.rsd_pageby_button), false);
        }
    }

    public void switchUser() {
        // Without a back target on previousFragment, the caller is told the user changed, and no
        // collaboration or stack work is done.
        if (previousFragment == null
                || !previousFragment.hasBackTarget()) {
            Intent data = new Intent();
            data.putExtra("user_changed", true);
            setResult(Activity.RESULT_OK, data);
            updateView(false);
            return;
        }

        // Collaboration is stopped and then started again against the same server info.
        CollaborationManager.getInstance().stopCollaboration(
                MstrApplication.getInstance().getServerInfo());

        CollaborationManager.getInstance().startCollaboration(
                MstrApplication.getInstance().getServerInfo());

        LinkDrillManager.ErrorDialogs.reset();

        cancelExecuteRequest();

        releaseDocumentStack();

        try {
            DocumentSettings doc = (currentDocument != null) ? currentDocument.getDocument()
                    : null;
            if (myApp != null && doc != null) {
                // Page ids are collected from the stack as it stands after the release and before
                // it is cleared below. Each fragment's pending key is set to "0".
                ArrayList<String> pages = new ArrayList<String>();
                for (DossierFragment fragment : documentStack) {
                    pages.add(fragment.getPageId());
                    fragment.setPendingKey("0");
                }
                RequestHelper.setCurrentView(myApp, pages, "0", "",
                        doc.getDocument(), true, null);
            }
        } catch (InfrastructureException e) {
            showMessage(e.getMessage(), false);
        }

        // After the switch, the stack holds only previousFragment, which becomes the current
        // document and is placed in the content container.
        documentStack.clear();

        documentStack.add(previousFragment);

        currentDocument = previousFragment;

        FragmentTransaction transaction = getSupportFragmentManager().a();

        transaction.b(R.id.content_container, previousFragment);

        transaction.a();

        updateNavigationState();
    }

    /**
     * Tells whether any actions that invoked from the UI is allowed.
     *
     * @return TRUE if the actions are allowed, otherwise FALSE.
     */
    @Override
    public boolean isInteractionAllowed() {
        ServerConfig config = MstrApplication.getInstance().getAppConfig();
        return MstrApplication.isAppReady() && hasActiveSession()
                && config.isPlatformHomeScreen();
    }

    public void reloadFragment() {
        onFragmentUpdated(currentDocument);
    }

    public void cancelRefreshMessages() {
        messageHandler.removeMessages(9);
        messageHandler.removeMessages(8);
    }

    @Override
    public boolean isHomeScreenEnabled() {
        ServerConfig config = MstrApplication.getInstance().getAppConfig();
        return MstrApplication.isAppReady() && config instanceof ApplicationConfig
                && ((ApplicationConfig) config).loadEnabledHomeItems();
    }

    public void scheduleAutoRefresh() {
        postDelayedUpdate(DEFAULT_TIMEOUT_MS);
    }

    public boolean isUsedAsHome() {
        return getIntent().getBooleanExtra("UsedAsHomeScreen", false);
    }

    public boolean isCollaborating() {
        return previousFragment != null && previousFragment.hasBackTarget();
    }

    /**
     * Refresh step shared by the handler post and the poll timer, so it may run on the timer's
     * thread. It acts only when the state is Idle and the network is reachable. It sets Running
     * first so that an overlapping call sees a non-Idle state and does nothing.
     */
    public void runAutoRefresh() {
        synchronized (this) {
            if (getRefreshState() == ExecutionState.ATRFSTIdle
                    && MstrApplication.getInstance().isNetworkReachable()) {
                setExecutionState(ExecutionState.ATRFSTRunning);
                DocumentSettings refreshingDocument = currentDocument.getDocument();
                String docId = refreshingDocument.getName();
                int orientation = orientationFor(refreshingDocument);
                // A refresh is already tracked, but the document reports a blank name. The state
                // goes back to Idle without touching the timer or refreshing.
                if ((StringUtils.isNotBlank(currentDocId) && StringUtils.isNullOrBlank(docId))) {
                    setExecutionState(ExecutionState.ATRFSTIdle);
                    return;
                }

                // The poll timer is rebuilt unless a document id is already tracked and the
                // interval is unchanged. A first run, or a new interval, therefore always replaces
                // the timer.
                if (!(StringUtils.isNotBlank(currentDocId) && orientation == pendingOrientation)) {

                    // With no name and not active, this run is retried in 1000 ms instead of
                    // starting a timer.
                    if (!StringUtils.isNotBlank(docId) && !isActive) {
                        messageHandler.postDelayed(refreshRunnable, 1000);
                        setExecutionState(ExecutionState.ATRFSTIdle);
                        return;
                    }

                    if (StringUtils.isNotBlank(docId)) {
                        currentDocId = docId;
                    } else {
                        currentDocId = null;
                        isActive = false;
                    }

                    // Any earlier timer is cancelled before a new one is created, so only one poll
                    // timer ever drives this method.
                    if (pollTimer != null) {
                        pollTimer.cancel();
                        pollTimer.purge();
                    }

                    pendingOrientation = orientation;
                    pollTimer = new Timer();
                    // The interval is in seconds. For example, 30 gives a first run after 30000 ms
                    // and then one every 30000 ms.
                    pollTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            runAutoRefresh();
                        }
                    }, pendingOrientation * 1000, pendingOrientation * 1000);
                } else {
                    // currentDocId is non-blank here because the check above required it.
                    if (!currentDocId.equals(docId)) {
                        currentDocId = docId;
                    }
                }
                // While a user-driven request is in progress, this run is dropped and the state
                // returns to Idle. The next poll tries again.
                boolean isBusy = currentDocument != null
                        && currentDocument.getPendingRequest() != null
                        && currentDocument.getPendingRequest().isInProgress();
                if (isBusy) {
                    stopRefresh();
                    MstrLog.warningWithTag("MSTR Android Library",
                            "auto refresh will be ignored when user manipulation is executing");
                } else {
                    updateDocumentState();
                }
            }
        }

    }

    /**
     * Resets the document refresh state to [ATRFSTNil].
     */
    public void resetRefreshState() {
        // Unlike cancelRefresh, this leaves the timer and handler posts in place, and marks the
        // interval as -1 rather than 0.
        setExecutionState(ExecutionState.ATRFSTNil);
        pendingOrientation = -1;
        isActive = false;
    }

    public boolean isRefreshRunning() {
        return getRefreshState() == ExecutionState.ATRFSTRunning;
    }

    public void stopRefresh() {
        if (isRefreshRunning()) {
            setExecutionState(ExecutionState.ATRFSTIdle);
        }
    }

    /**
     * Schedules auto-refresh for the current document, restarting it when the document's label changed.
     */
    public void startRefreshIfNeeded() {
        DocumentSettings refreshingDocument = currentDocument.getDocument();

        if (getRefreshState() == ExecutionState.ATRFSTTerminated || refreshingDocument == null) {
            return;
        }

        synchronized (this) {
            // If the document's label differs from the one the refresh was started for, the old
            // schedule is cancelled. This drops the state to Nil, so the block below starts a
            // fresh schedule. Needs currentDocument to be non-null.
            if (executionState != ExecutionState.ATRFSTNil
                    && !lastLinkTarget.equals(refreshingDocument.getLabel())) {
                cancelRefresh();
            }
            if (executionState == ExecutionState.ATRFSTNil) {
                lastLinkTarget = refreshingDocument.getLabel();
                pendingOrientation = orientationFor(refreshingDocument);
                // Scheduling happens only for a valid interval. The screen is kept on while the
                // refresh is scheduled; cancelRefresh turns it off. For example, an interval of 60
                // posts the first run after 60000 ms.
                if (isValidIndex(pendingOrientation)) {
                    setKeepScreenOn(true);
                    setExecutionState(ExecutionState.ATRFSTIdle);
                    messageHandler.postDelayed(refreshRunnable, pendingOrientation * 1000);
                }
            }
        }

    }

    /**
     * Does nothing when already Nil. Otherwise it clears the handler post, the timer,
     * keep-screen-on and the tracked ids, and returns to Nil so startRefreshIfNeeded can schedule
     * again.
     */
    public void cancelRefresh() {
        synchronized (this) {
            if (executionState != ExecutionState.ATRFSTNil) {
                currentDocId = null;
                setKeepScreenOn(false);
                messageHandler.removeCallbacks(refreshRunnable);
                if (pollTimer != null) {
                    pollTimer.cancel();
                    pollTimer.purge();
                    pollTimer = null;
                }
                lastLinkTarget = null;
                pendingOrientation = 0;
                setExecutionState(ExecutionState.ATRFSTNil);
            }
        }
    }

    public void updateDocumentState() {
        if (!MstrApplication.getInstance().isNetworkReachable()) {
            return;
        }
        if (currentDocument != null) {
            if (currentDocument.getDocument() != null && currentDocument.getDocument().getStyle() != null) {

                openDownloads(currentDocument.getDocument().getStyle());
            }
        }
    }

    public void flushCache() {
        if (collaborationManager != null && collaborationManager.isPanelShowing()) {
            collaborationManager.hidePanel();
        }
    }

    public void dismissSharePopup() {
        if (actionBarView != null
                && actionBarView.getSharePopupWindow() != null) {
            actionBarView.getSharePopupWindow().dismiss();
        }
    }

    public void showSharePopup() {
        if (actionBarView != null
                && actionBarView.getSharePopupWindow() != null) {
            actionBarView.getSharePopupWindow().show();
        }
    }

    /** Logs out from the current user and closes the document. */
    public void logoutAndFinish() {
        Intent data = new Intent();
        data.putExtra("logout", true);
        setResult(Activity.RESULT_OK, data);
        closeDocument(false, true);
    }

    /**
     * @return the attach state change listener, created on first use.
     */
    public View.OnAttachStateChangeListener getAttachStateListener() {
        // Created once and reused, so the same listener instance can be added to and removed from
        // views.
        if (attachStateListener == null) {
            attachStateListener = new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    // On attach, pending refresh messages are removed and any popup and fragment
                    // are dismissed. On detach, a refresh is scheduled again after
                    // DEFAULT_TIMEOUT_MS.
                    if (isVisibleToUser()) {
                        cancelRefreshMessages();
                    }
                    dismissPopupIfShowing(false);
                    popFragment(false);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    if (isVisibleToUser()) {
                        scheduleAutoRefresh();
                    }
                }
            };
        }
        return attachStateListener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        ActionBar actionBar = getSupportActionBar();
        float yPos = event.getRawY();
        int actionBarStart = ScreenUtils.getStatusBarHeight(this);
        // The action bar is taken to span from the bottom of the status bar down by the action
        // bar's height. For example, a 72 px status bar and a 168 px bar give y from 72 to 240.
        boolean isActionBarTouched = actionBar.q()
                && (yPos >= actionBarStart && yPos <= actionBarStart + actionBar.j());
        // While the action bar is hidden, touches outside it are consumed, so the content receives
        // none.
        if (!actionBarVisible && !isActionBarTouched) {

            return true;
        }

        // On the home screen, touches on the action bar never reach the views. Only the ACTION_UP
        // of the gesture dismisses a popup.
        if (isActionBarTouched && isUsedAsHomeScreen()) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                dismissPopupIfShowing(true);
            }
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Gets the action bar height when the toggle is enabled. The value is calculated based on the inflated toggle
     * layout.
     */
    public int getActionBarToggleHeight() {
        int toggleHeight = 0;

        DossierFragment fragment = currentDocument;
        boolean showsToggle = fragment != null && fragment.isReportMode();
        if (showsToggle) {
            // The measured height is cached after the first inflate, so the layout is inflated
            // only once. The child's height is doubled; for example, 24 px gives 48. Outside
            // report mode the result is 0 and nothing is cached.
            if (actionBarToggleHeight <= 0) {
                LayoutInflater inflater = LayoutInflater.from(this);

                ViewGroup toggle = (ViewGroup) inflater.inflate(R.layout.action_bar_toggle_icon, null,
                        false);
                int maxSize = (int) getResources().getDimension(R.dimen.action_bar_toggle_max_size);
                int spec = View.MeasureSpec.makeMeasureSpec(maxSize, View.MeasureSpec.AT_MOST);
                toggle.measure(spec, spec);

                toggleHeight = toggle.getChildAt(0).getMeasuredHeight();
                toggleHeight *= 2;

                actionBarToggleHeight = toggleHeight;
            } else {
                toggleHeight = actionBarToggleHeight;
            }
        }
        return toggleHeight;
    }

    /**
     * Creates a {@link RelativeLayout.LayoutParams} object with the width and height set to the maximum toggle size.
     * The layout object is right aligned.
     *
     * @return newly created layout params
     */
    public RelativeLayout.LayoutParams createToggleLayoutParams() {
        final int size = (int) getResources().getDimension(R.dimen.action_bar_toggle_max_size);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(size, size);

        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        return layoutParams;
    }

    public RSDActionBarView getActionBarView() {
        return actionBarView;
    }

    /**
     * Synchronized because the state is also changed from the poll timer's thread.
     */
    public ExecutionState getRefreshState() {
        synchronized (this) {
            return executionState;
        }
    }

    public CollaborationPanelController getDocumentCache() {
        return collaborationManager;
    }

    @Override
    public void invalidateOptionsMenu() {
        if (Commander.isTabletMode())
            actionBarView.setUpMenuIcons(currentDocument);
        else
            super.invalidateOptionsMenu();
    }

    public void invokeInfoWindow(View v) {
        if (actionBarView != null) {
            actionBarView.dismissSharePopup();
        }
        FragmentManager manager = getSupportFragmentManager();
        activeFragment = new InfoWindowFragment();
        activeFragment.initialize(null, this, 3, documentModel);
        // On tablets the info window fragment is created and initialized but not shown here.
        if (!ScreenUtils.isTablet((Context) this)) {
            activeFragment.show(manager, "InfoWindowDialogFragment");
        }
    }

    public DocumentSettings.DocOrientation getTransaction() {

        return currentDocument.getDocOrientation();
    }

    public String getDocumentName() {
        return documentName;
    }

    /**
     * Returns the current size of the document stack.
     */
    public int getStackSize() {
        return documentStack.size();
    }

    /**
     * Returns the current page's object id.
     */
    public String getCurrentPageKey() {
        return currentDocument.getObjectId();
    }

    /**
     * Returns the bounds (in screen coordinates) of the content container.
     */
    public Rect getViewBounds() {
        // For example, a container at (0, 200) on screen sized 1080×1600 gives Rect(0, 200, 1080,
        // 1800).
        int[] coordinates = new int[2];
        final View container = getContentContainer();
        container.getLocationOnScreen(coordinates);
        return new Rect(coordinates[0], coordinates[1], coordinates[0] + container.getWidth(),
                coordinates[1] + container.getHeight());
    }

    public DossierItem getDossierModel() {
        DossierItem item = null;
        if (Commander.isDossierSupported()) {
            DossierManager manager = LibraryCache.getInstance().getLibrary(
                    LoginManager.getInstance().getServer());
            if (manager != null) {
                // Returns null when dossiers are unsupported or the server has no library. Needs
                // currentDocument to be non-null.
                item = manager.getItemByKeys(getCurrentPageKey(), getDocumentManager().getKey());
            }
        }
        return item;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes select the handler. Codes 10 and 11 run a callback stored in callbacks
        // under the code as a string. Each callback is removed after it runs, so it fires at most
        // once.
        if (requestCode == 10) {
            if (resultCode == Activity.RESULT_OK && callbacks.containsKey(String.valueOf(requestCode))) {
                // The image path and description are wrapped in a JSON object with keys "imgurl"
                // and "imgdesc". A JSON error is logged, and the callback still receives what was
                // built.
                String imgurl = data.getStringExtra("imagePath");
                String imgdesc = data.getStringExtra("imageDesc");
                StringCallback callback = callbacks.get(String.valueOf(requestCode));
                JSONObject json = new JSONObject();
                try {
                    json.put("imgurl", imgurl);
                    json.put("imgdesc", imgdesc);
                } catch (JSONException e) {
                    MstrLog.ignoreThrowable(e);
                }
                callback.onResult(json.toString());
                callbacks.remove(String.valueOf(requestCode));
            }
        } else if (requestCode == 11) {
            if (callbacks.containsKey(String.valueOf(requestCode))) {
                overridePendingTransition(R.anim.slide_in_left,
                        R.anim.slide_out_right);
                callbacks.get(String.valueOf(requestCode)).onResult("");
                callbacks.remove(String.valueOf(requestCode));
            }
        } else if (requestCode == 1) {
            // With no result data, the options menu is refreshed only when the offline transaction
            // queue has no groups.
            if (data != null) {
                String dossierStr = data.getStringExtra("result");
                loadDocumentFromJson(currentDocument, dossierStr,
                        true,
                        data.getStringExtra("offlineTransactionTimestamp"));
            } else {
                OfflineTransactionQueue.getInstance();
                if (!OfflineTransactionQueue.getInstance().hasGroups()) {
                    invalidateOptionsMenu();
                }
            }
        } else if (requestCode == 16) {
            // The pending intent handler is cleared whatever the result, and gets the intent only
            // on RESULT_OK.
            if (transactionController != null) {
                if (resultCode == Activity.RESULT_OK) {
                    transactionController.handleIntent(data);
                }
                transactionController = null;
            }
        } else if (requestCode == 30) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && screenshotHelper != null)
                screenshotHelper.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == 19) {
            handleActionBarClick();
        }
    }

    @Override
    public void onAddToLibraryPerformed(View view) {
        registerResponseListener(new SubmitTransactions.ResponseListener() {

            @Override
            public void returnResponse(String results, boolean status) {
                // The document is added to the library only when the response reports success;
                // otherwise the error is shown.
                if (status) {
                    addToLibrary(view);
                } else {
                    showAddToLibraryError(null);
                }
            }

            @Override
            public void reportProgress(int status) {

            }
        });
    }

    @Override
    public void onAnnotationItemClicked(View view) {
        shareOrAnnotateDocument(false, null);
    }


    /**
     * Handles a click event on the back button by performing the back navigation.
     *
     * @param view the [view] clicked.
     */
    @Override
    public void onBackButtonClicked(View view) {
        onBackPressed();
    }


    @Override
    public void onBackPressed() {
        // Stops here only when the back press was handled and the document is idle; otherwise it
        // falls through to the checks below.
        if (handleBackPressed() && isRsdIdle()) {
            return;
        }
        if (currentDocument.isAlertShowingAgain()) {
            return;
        }

        if (!dismissPopupIfShowing(true)) {

            loadingView2.setVisibility(View.INVISIBLE);

            cancelRefresh();

            FragmentManager fragmentManager = getSupportFragmentManager();

            // Handles pressing back on a reprompt or prompt fragment.
            if (fragmentManager.getBackStackEntryCount() >= 1) {
                String entryName = fragmentManager.getBackStackEntryAt(
                        fragmentManager.getBackStackEntryCount() - 1).getName();
                if (entryName != null) {
                    if (entryName.equals("reprompt")) {
                        getSupportFragmentManager().h();
                        return;
                    } else if (entryName.equals("prompt")) {
                        getSupportFragmentManager().h();
                        onBackPressed();
                        return;
                    }
                }
            }

            String entryName = null;
            if (fragmentManager.getBackStackEntryCount() >= 1) {
                entryName = fragmentManager.getBackStackEntryAt(
                        fragmentManager.getBackStackEntryCount() - 1).getName();
            }
            DocumentViewerController fDocumentViewController = getFragmentController();
            GridActionPopoverController fSourceContainer =
                    ((fDocumentViewController != null)
                            && (fDocumentViewController.getCommander() != null)) ?
                            fDocumentViewController.getCommander().getGridPopover()
                            : null;

            if (fSourceContainer != null && fSourceContainer.isShowing()) {
                // Dismisses the source container when it is showing
                fSourceContainer.dismissAnimated(true);
            } else if (isBusy()) {
                fDocumentViewController.setTopInfoWindowVisible(true);
            } else if (fragmentManager.getBackStackEntryCount() == 0
                    || (entryName != null && entryName
                    .equals("document"))) {
                // A document with a back target that is not the same document keeps its place. The
                // listener is set and nothing is popped.
                if (currentDocument.hasBackTarget()
                        && !currentDocument.isSameDocument()) {
                    currentDocument.setListener(this);
                    return;
                } else {
                    if (fDocumentViewController != null) {
                        fDocumentViewController.clearPanelState();
                    }
                }
                // When drilling back to the source succeeds, the document fragment is popped only
                // if the stack holds one entry or none. With more entries, only isExporting is
                // set.
                if (LinkDrillManager.ErrorDialogs.drillBackToSource(this, getDocumentModel())) {
                    if (documentStack.size() <= 1) {
                        handleDocumentFragmentPopped(false, true);
                    } else {
                        isExporting = true;
                    }
                } else {
                    // Without a drill-back source, the document fragment is always popped.
                    handleDocumentFragmentPopped(true, true);
                }
            }
        }
    }

}
