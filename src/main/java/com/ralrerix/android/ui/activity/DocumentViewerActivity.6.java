package com.ralrerix.android.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import androidx.fragment.app.i_2;
import com.ralrerix.android.R;
import com.ralrerix.android.filter.model.DocumentSettings;
import com.ralrerix.android.filter.model.FormattedNode;
import com.ralrerix.android.dossier.model.DossierItem;
import com.ralrerix.android.dossier.ui.fragment.DossierPageFragment;
import com.ralrerix.android.dossier.ui.view.PagePagerHelper;
import com.ralrerix.android.infrastructure.ReconcilerService;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.network.SubmitTransactions;
import com.ralrerix.android.ui.controller.LayoutController;
import com.ralrerix.android.ui.controller.DocumentViewerController;
import com.ralrerix.android.ui.controller.DefaultViewerController;
import com.ralrerix.android.ui.controller.SectionViewerController;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.controller.ControllerNode;
import com.ralrerix.android.ui.controller.GroupbyController;
import com.ralrerix.android.ui.fragment.DossierFragment;
import com.ralrerix.android.ui.fragment.DocumentFragment;
import com.ralrerix.android.ui.view.RSDActionBarView;
import com.ralrerix.android.ui.view.RootViewerContainer;
import com.ralrerix.android.ui.view.PerformanceEndingView;
import com.ralrerix.android.ui.view.PromptPanelManager;
import com.ralrerix.android.utils.JsonUtils;
import com.ralrerix.android.utils.ToastUtils;
import com.ralrerix.android.utils.logging.MSTRLogFeature;
import com.ralrerix.android.utils.logging.MSTRLogInclude;
import com.ralrerix.android.utils.logging.LogFeatureNames;
import com.ralrerix.android.utils.logging.PerfTimer;
import com.ralrerix.android.ui.UrlLinkHandler;
import com.ralrerix.android.ui.BannerUtils;
import com.ralrerix.android.ui.PerformanceMonitor;
import com.ralrerix.android.ui.view.multimedia.GMapWidgetViewer;
import com.ralrerix.android.ui.view.selector.SelectorViewerBase;
import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.infrastructure.PrivilegeChecker;
import com.ralrerix.android.keyboard.TaskExecutor;
import com.ralrerix.android.keyboard.UiThread;
import com.ralrerix.android.memory.StabilityGuard;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@MSTRLogInclude(tag = MSTRLogFeature.RSDExecution)
public class DocumentViewerActivity extends OptionsPopupActivity implements
        PromptPanelManager.PromptPanelCallback,
        DossierFragment.Callback, DocumentFragment.Listener, StabilityGuard.ErrorCallback,
        i_2.c_2,
        Commander.OverlayHost,
        Commander.DocumentHost, Commander.ViewHost,
        Commander.ToolbarHost,
        RSDActionBarView.ActionBarClickListener,
        PagePagerHelper.PageListener,
        DossierPageFragment.DownloadCallback {

    private View contentView;

    private ReconcilerService.ReconcileObserver reconcileCallback;

    private UrlLinkHandler linkHandler;

    private DossierItem documentModel = null;

    /**
     * Holds the displayed fragments in order, with the newest last.
     */
    private ArrayList<DossierFragment> documentStack = new ArrayList<>(1);

    private DossierFragment previousFragment;

    private ArrayList<ActivityLifecycleListener> activityListeners;

    private boolean isPaused = false;

    private boolean actionBarHidden = false;

    DossierFragment currentDocument; //current document fragment displayed

    private boolean autoRefreshEnabled = true;

    private boolean isDrillBlocked = false;

    private ExecutionState executionState;

    boolean isDataLoaded = false; //whether document data is loaded or not

    private boolean hasPartialManipulations = false;

    boolean hasReset = false;

    public int displayMode = 1;

    private SelectorViewerBase.PopupDismissListener selectorCallback;

    private int renderProgress = 0;

    /**
     * Starts as the inverse of SectionViewerController.defaultFlag. Each new section controller
     * gets the inverse of this value back as its default flag.
     */
    private boolean isAnimated = !SectionViewerController.defaultFlag;

    private ProgressBar progressBar;

    private androidx.appcompat.app.a_2 supportActionBar;

    private ArrayList<Commander> controllers;

    private boolean isDeferring;
    private Map<String, StringCallback> callbacks = new HashMap<>();

    boolean hasPendingSwitch = false;

    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            runRefresh();
        }
    };

    private RSDActionBarView actionBarView;

    private boolean checkSubscriptionCache = false;

    private ArrayList<String> documentNames;

    boolean isFromLibrary = false;

    private boolean fragmentAttached = false;

    private boolean isRefreshing = false;

    private String pendingKey = null;

    private boolean isClosing = false;

    private boolean errorShowing;

    private String documentName;

    String pendingRequest;
    View loadingView2;

    private String currentDocumentName;

    private void requestDocumentData(final DossierFragment fragment) {
        try {
            pendingRequest = RequestHelper.pollStatus(myApp, fragment.getPageKey(), fragment.getDataSource(),
                    new SubmitTransactions.ResponseListener() {
                        @Override
                        public void returnResponse(String result, boolean success) {
                            // The request is marked finished before parsing, so it stays cleared
                            // even when parsing fails or the response reports failure.
                            pendingRequest = null;
                            try {
                                JSONObject jsonObj = JsonUtils.parseJson(result);
                                if (success) {
                                    handleExecutionStatus(fragment, fragment.getPageKey(), jsonObj.optInt("status"), true, null);
                                } else {
                                    showMessage(jsonObj.optString("message"), true);
                                }
                            } catch (JSONException e) {
                                showMessage(getString(R.string.JSON_ERROR), true);
                            }
                        }

                        @Override
                        public void reportProgress(int progress) {

                        }
                    });
        } catch (InfrastructureException e) {
            showMessage(e.getMessage(), false);
        }
    }

    @Override
    public boolean isPressed() {
        // Reports false while no document fragment is displayed.
        return currentDocument != null ? currentDocument.isPressed() : false;
    }

    @Override
    public void handleBackPress() {
        onBackPressed();
    }

    public interface BitmapCallback {
        void onBitmapReady(Bitmap bmp);
    }

    /**
     * update render progress
     *
     * @param progress integer value represent the progress of the task
     */
    private void setRenderProgress(final int progress) {
        // The update is posted through messageHandler, so the progress bar is touched on the
        // handler's thread rather than the caller's.
        messageHandler.post(new Runnable() {
            @Override
            public void run() {
                progressBar.setProgress(progress);
            }
        });
    }

    /**
     * close the document and finish the activity
     */
    public void closeDocument(boolean keepAffinity, boolean forceClose) {
        // Pending requests and the local document stack are released before the close request is
        // sent.
        cancelExecuteRequest();
        releaseDocumentStack();

        try {
            DocumentSettings doc = currentDocument != null ? currentDocument.getDocument() : null;
            if (myApp != null && doc != null) {
                ArrayList<String> ids = new ArrayList<>();
                for(DossierFragment item : documentStack) {
                    ids.add(item.getDossierId());
                    // Each stacked fragment's page key is reset to "0" once its id has been
                    // collected for closing.
                    item.setPageKey("0");
                }
                RequestHelper.closeDocuments(myApp, ids, "0", "", doc.getLayout(), false, null);
            }
        } catch (InfrastructureException e) {
            showMessage(e.getMessage(), false);
        }

        // ShouldFinishAffinity is set to false on a forced close, or when affinity is kept and the
        // previous fragment has a back target.
        if ((keepAffinity && previousFragment != null && previousFragment.hasBackTarget()) ||
                forceClose) {
            getIntent().putExtra("com.ralrerix.android.webapp.ShouldFinishAffinity", false);
        }
        finish();
    }

    @Override
    public void showFilter() {
        showFilterPopup(true);
    }

    private enum ExecutionState {
        ATRFSTNil,
        ATRFSTIdle,
        ATRFSTRunning,
        ATRFSTTerminated
    }

    private DocumentViewerController getFragmentController(DossierFragment fragment) {
        Commander controller = fragment != null ? fragment.getCommander() : null;
        // Returns null unless both the fragment's Commander and that Commander's controller exist.
        return (controller != null && controller.getController() != null) ? controller.getController() : null;
    }

    /**
     * Linear scan that returns the first node whose key matches, or null when none does. key must
     * not be null, and currentDocument must be set.
     */
    private FormattedNode findNodeByKey(String key) {
        ArrayList<FormattedNode> nodes = currentDocument.getDocument().getData().getItems();
        for (FormattedNode node : nodes) {
            if (key.equals(node.getKey())) {
                return node;
            }
        }
        return  null;
    }

    @Override
    public DossierItem getDossierItem() {
        return getDocumentModel();
    }

    /**
     * Returns the page count for portrait when type is 1 and for landscape for any other value.
     * Returns 0 when there is no current document.
     */
    private int getOrientationIndex(int type) {
        DocumentSettings doc = currentDocument == null ? null : currentDocument.getDocument();
        if (doc == null) {
            return 0;
        }
        int pageCount = LayoutController.getPageCount(doc, type == 1 ?
                DocumentSettings.DocOrientation.EnumRWDocOrientationTypePortrait :
                DocumentSettings.DocOrientation.EnumRWDocOrientationTypeLandscape);
        return pageCount;
    }

    /**
     * Load document data
     */
    private void loadDocumentData(String docId) {
        try {
            final DossierFragment fragment = currentDocument;
            setOrientation(getResources().getConfiguration().orientation);
            pendingRequest = RequestHelper.getDocumentJSON(this, getCurrentOrientation().getValue(),
                    docId, getDocumentManager(), new SubmitTransactions.ResponseListener() {
                        @Override
                        public void returnResponse(String result, boolean success) {
                            // a newer document replaced this one while the data was loading
                            if (fragment != currentDocument) {
                                pendingRequest = null;
                                return;
                            }
                            PerfTimer.endTimer(LogFeatureNames.rsdExecutionName, "Data Decompress");
                            pendingRequest = null;
                            // This flag is set before handing off to runInBackground.
                            // onFragmentReady reads it to skip the fragment transaction and then
                            // resets it.
                            isDataLoaded = true;
                            runInBackground(fragment, result, success, null, true);
                        }

                        @Override
                        public void reportProgress(int progress) {

                        }
                    });
        } catch (InfrastructureException e) {
            isDataLoaded = false;
            showMessage(e.getMessage(), false);
        }
    }

    @Override
    public void onFragmentReady(final DossierFragment fragment) {
        final DocumentSettings doc = fragment.getDocument();
        if (isFinishing() || fragment != currentDocument || doc == null) {
            return;
        }

        runWhenReady(new Runnable() {
            @Override
            public void run() {
                // The fragment is put into content_container again only when it is fit-to-screen
                // or collapsed, its data has not been loaded, and fragment.R() is false.
                if ((fragment.isFitToScreen() || fragment.isCollapsed()) && (!isDataLoaded)  && !fragment.R()) {
                    androidx.fragment.app.p tran = getSupportFragmentManager().a();
                    tran.b(R.id.content_container, fragment, fragment.getJsonDefinition());
                    tran.a();
                }
                // These flags are reset after every ready pass, so each load starts with no
                // data-loaded, closing or error state.
                isDataLoaded = false;
                isClosing = false;
                errorShowing = false;
            }
        });

        PerfTimer.startTimer(LogFeatureNames.rsdExecutionName, "Document Rendering");

        //create a render controller for the document
        final Commander controller = new Commander();
        controllers.add(controller);

        // A controller created while execution is running starts out pending.
        if (getExecutionState() == ExecutionState.ATRFSTRunning) {
            controller.isPending = true;
        }
        controller.setActivity(this);
        controller.setDocumentHost(this);
        controller.setToolbarHost(this);
        controller.setViewHost(this);
        controller.setFragment(fragment);

        fragment.clearView();
        fragment.setCommander(controller);
        final SectionViewerController sectionController =
                new SectionViewerController(controller);
        fragment.setSectionController(sectionController);
        sectionController.setDefaultFlag(!isAnimated);

        sectionController.setRenderPhaseListener(new SectionViewerController.RenderPhaseListener() {
            @Override
            @MSTRLogInclude(tag = MSTRLogFeature.RSDExecution)
            public void onDocumentRenderPhase(int state) {
                // Once the section controller reports ready, every later phase only resets the
                // drill, reset and manipulation flags and sets displayMode to 0.
                if (sectionController.isReady()){
                    isDrillBlocked = false;
                    hasReset = false;
                    hasPartialManipulations = false;
                    displayMode = 0;
                    return;
                }
                // the controller no longer belongs to the displayed fragment
                if (controller.getFragment() != fragment) {
                    if(controllers.contains(controller)) {
                        controllers.remove(controller);
                    }
                    return;
                }

                PerformanceMonitor monitor = PerformanceMonitor.getInstance();
                if (state == 2) {
                    // A one-element array holds the root so the value can be reached from code
                    // that needs a final reference.
                    final ControllerNode[] rootNode = new ControllerNode[1];
                    rootNode[0] = sectionController.getRootContainer();
                    loadingView2.setVisibility(View.INVISIBLE);
                    if(fragment.getPendingCount() > 0){
                        fragment.refreshViewHelperView();
                    }
                    fragment.refreshViewHelper();
                    fragment.setContentView((View) rootNode[0].getViewInstance());
                    monitor.addFinishedRecord(PerformanceMonitor.RecordType.VIEWERCREATION,null);
                    monitor.addStartedRecord(PerformanceMonitor.RecordType.DRAWING,null);
                    monitor.addStartedRecord(PerformanceMonitor.RecordType.VIEWERCONTENTRENDER,null);

                    onFragmentUpdated(fragment);
                } else if (state == 0) {
                    bindRoot(sectionController.getRootContainer());
                    monitor.addFinishedRecord(PerformanceMonitor.RecordType.CONTROLLERSBUILDING, null);
                } else if (state == 4) {
                    runWhenReady(new Runnable() {
                        @Override
                        public void run() {
                            // Back-stack entries named "prompt" and "reprompt" are popped once the
                            // activity is ready, using flag 1.
                            getSupportFragmentManager().a("prompt", 1);
                            getSupportFragmentManager().a("reprompt", 1);
                        }
                    });
                    DocumentViewerController fController = getCurrentController();
                    if (fController != null) {
                        fController.clearLayoutPanels();
                    }
                } else if (state == 100) {
                    logExecutionFinished(fragment, true, null);
                    Commander.recordTiming(null, null, "Document General", null, "Document Render", 1L, false);

                    if (controllers.contains(controller)) {
                        controllers.remove(controller);
                    }
                    if (selectorCallback != null) {
                        selectorCallback.onDismiss();
                    }

                    monitor.addFinishedRecord(PerformanceMonitor.RecordType.VIEWERCONTENTRENDER,null);
                    RootViewerContainer container = (RootViewerContainer) sectionController.getRootContainer().getViewInstance();

                    if(container != null && null != container.getPerformanceEndingView())
                    {
                        PerformanceEndingView view = container.getPerformanceEndingView();
                        view.setEndPD(true);
                        view.invalidate();
                    }
                    // Each banner is shown once per render: its flag is cleared before the banner
                    // appears.
                    if(hasPartialManipulations) {
                        hasPartialManipulations = false;
                        BannerUtils.showCloseableBanner(DocumentViewerActivity.this,
                                (ViewGroup) findViewById(android.R.id.content),
                                0, getString(R.string.DOSSIER_PARTIAL_MANIPULATIONS), null);
                    }
                    if(hasReset) {
                        hasReset = false;
                        displayMode = 0;
                        BannerUtils.showFeedbackBanner(DocumentViewerActivity.this,
                                (ViewGroup) findViewById(android.R.id.content),
                                0, getString(R.string.DOSSIER_RESET_BANNER), null);
                    }
                    // isLast is true whenever execution is in any state other than running.
                    ExecutionState previousState = getExecutionState();
                    ExecutionState savedState = executionState;
                    boolean isLast = previousState != ExecutionState.ATRFSTRunning;
                    // The viewer state is applied unless a drill is blocked while the fragment is
                    // still loading.
                    if(!isDrillBlocked || !fragment.isLoading()) {
                        fragment.setReadyState(false);
                        Commander.applyViewerState(DocumentViewerActivity.this, true, isLast, false);
                    }
                    isDrillBlocked = false;
                    // The refresh is stopped before it is restarted, under the activity lock, so
                    // at most one refresh schedule is active.
                    synchronized (this) {
                        stopRefresh();
                        startRefreshIfNeeded();
                    }
                    // The load semaphore taken before loadDocument is released only here, on phase
                    // 100. A load that never reaches this phase keeps holding it.
                    fragment.setSectionController(null);
                    fragment.releaseLoadSemaphore();
                    // A refresh that was in progress reopens the filter popup without animation
                    // once rendering finishes.
                    if (isRefreshing) {
                        showFilterPopup(false);
                        isRefreshing = false;
                    }
                    // The privilege dialog is posted to the UI thread because this callback may
                    // run on another thread.
                    if (fragment.isClosed()) {
                        UiThread.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                PrivilegeChecker.getInstance().showNoPrivilegeDialogIfNeeded(DocumentViewerActivity.this, getDocumentManager());
                            }
                        });
                    }
                }
            }
        });

        setContentTopMargin(!fragment.isPressed());

        // A pressed fragment outside report mode hides the action bar first and starts loading 250
        // ms later. Every other case loads at once.
        if (fragment.isPressed() && !fragment.isReportMode()) {
            setActionBarVisible(false);
            messageHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The semaphore is taken inside the delayed task, so it is held only once
                    // loading actually starts.
                    fragment.acquireLoadSemaphore();
                    sectionController.loadDocument(doc);
                }
            }, 250L);
        } else {
            fragment.acquireLoadSemaphore();
            sectionController.loadDocument(doc);
        }
    }

    private void setCurrentTitle(String name) {
        currentDocumentName = name;
        // The title is stored on every call but pushed to the action bar view only on tablets.
        if (Commander.isTablet()) {
            actionBarView.setCurrentTitle(name);
        }
    }

    public static boolean isHex32Id(String str) {
        // Accepts only exactly 32 characters, each being 0-9, a-f or A-F. For example, 32
        // lowercase hex digits pass, while 31 characters or a single 'g' fail.
        if (str == null || str.length() != 32) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if ((c > '9' || c < '0') && (c > 'f' || c < 'a') && (c > 'F' || c < 'A')) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onPromptError(String url) {
        pendingRequest = url;
    }

    private void setupFullScreen(DossierFragment doc) {
        documentStack.add(doc);
        // only the two most recent documents keep their controllers and state
        if (documentStack.size() >= 3) {
            DossierFragment old = documentStack.get(documentStack.size() - 3);
            DefaultViewerController controller = getFragmentController(old);
            if (controller != null) {
                controller.destroy();
            }
            old.clearState();
        }
    }

    private void overlayAndShare(final boolean share, final String text) {
        // Sharing requires canShowShare. Annotating (share == false) requires canNavigateBack.
        // Otherwise a toast is shown and nothing is captured.
        if ((share && !canShowShare()) || (!share && !canNavigateBack())) {
            ToastUtils.ToastMessage.make(this, R.string.FEATURE_NOT_AVAILABLE_MSG, 0).show();
            return;
        }
        final List<Integer> mapFragmentIds = GMapWidgetViewer.getGMapFragmentIDs();
        final List<Integer> taskedMapIds = new ArrayList<>();
        if(mapFragmentIds != null && mapFragmentIds.size() != 0){
            final SparseArray<Bitmap> snapshots = new SparseArray<>(mapFragmentIds.size());
            for (Integer id: mapFragmentIds){
                final com.google.android.gms.maps.h_2 mapFragment = (com.google.android.gms.maps.h_2) getSupportFragmentManager().a(id.intValue());
                if (mapFragment != null && mapFragment.Y()) {
                    taskedMapIds.add(id);
                    SnapshotCaptureCallback callback = new SnapshotCaptureCallback(this, snapshots, mapFragment);
                    mapFragment.a(callback);
                }
            }
            // No map fragment passed the check, so nothing will ever arrive in the array. Sharing
            // right away avoids waiting forever.
            if (taskedMapIds.size()==0) {
                shareOrAnnotateDocument(share, text);
            } else {
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        Log.i("DocumentView", "starting new runnable");

                        // Runs on a TaskExecutor thread and polls every 100 ms until every map
                        // fragment that was asked for a snapshot has put one into the array. This
                        // wait never runs on the thread that called overlayAndShare.
                        while (snapshots.size() < taskedMapIds.size()) { // when reach final size, it means all snapshots were added into the sparse array
                            try {
                                // If the wait is interrupted, the first non-null snapshot that has
                                // arrived is shared alone. When none has arrived, a capture of the
                                // current view at scale 1.0 is shared instead.
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                Log.e("DocumentView", "shareOrAnnotateTask interrupted");
                                for (int i = 0; i < snapshots.size(); i++){
                                    Bitmap snap = snapshots.valueAt(i);
                                    if (snap != null) {
                                        shareOrAnnotateBitmap(snap, share, text);
                                        snap.recycle();
                                        snapshots.clear();
                                        return;
                                    }
                                }
                                shareOrAnnotateBitmap(captureCurrentView(1.0f, 1.0f), share, text);
                                return;
                            }
                        }

                        Bitmap overlaid = null;
                        for (Integer id: taskedMapIds){
                            com.google.android.gms.maps.h_2 mapFragment = (com.google.android.gms.maps.h_2) getSupportFragmentManager().a(id.intValue());
                            Bitmap snap = snapshots.get(id.intValue());
                            // Each map's snapshot is layered onto the result of the previous pass.
                            // With maps A and B, A is drawn first and B is drawn over that result.
                            overlaid = overlayBitmaps(mapFragment.P(), snap, overlaid);
                            // The array entry is set to null before the bitmap is recycled, so the
                            // array no longer holds a recycled bitmap.
                            snapshots.put(id, null);
                            snap.recycle();
                        }
                        shareOrAnnotateBitmap(overlaid, share, text);
                        snapshots.clear();
                        if (overlaid != null) {
                            overlaid.recycle();
                        }
                        taskedMapIds.clear();
                    }
                };
                TaskExecutor.execute(task);
            }
        } else {
                shareOrAnnotateDocument(share, text);
        }
    }

    public interface ActivityLifecycleListener {
        void onActivityAttached(Activity activity);
        void onActivityDetached(Activity activity);
        void onActivityChanged(Activity activity);
    }

    @Override
    public androidx.appcompat.app.a_2 j() {
            return supportActionBar;
        }

    @Override
    public void removeActivityListener(ActivityLifecycleListener listener) {
        // Locked on the activity. The listener list may be null, in which case nothing is removed.
        synchronized (this) {
            if (activityListeners != null) {
                activityListeners.remove(listener);
            }
        }
    }

    /**
     * Pending refresh messages are cancelled first. Message 8 is then sent at once, and message 9
     * after delay milliseconds.
     */
    public void postDelayedUpdate(long delay) {
        cancelRefreshMessages();
        messageHandler.sendEmptyMessage(8);
        messageHandler.sendEmptyMessageDelayed(9, delay);
    }

    @Override
    public void openGroupby(HashMap<String, String> dstAttrForms) {
        Commander commander = currentDocument.getCommander();
        DocumentViewerController controller = commander != null ? commander.getController() : null;
        GroupbyController groupbyElem = controller != null ? controller.getGroupbyController() : null;

        if (groupbyElem != null && !groupbyElem.isGroupbyVisible()) {
            groupbyElem.showGroupbyWithFilter(dstAttrForms);
        }
    }

    @Override
    public void openUrl(Bundle b) {
        dismissPopups();
        String url = b.getString("url");
        // The title falls back to the document name when the bundle has none.
        String title = b.getString("title", getDocumentName());
        Intent intent = new Intent(getApplicationContext(), InlineBrowserActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        // Share and annotation are offered only when the current fragment has a loaded document.
        intent.putExtra("showShare", currentDocument.getDocument() != null && canShowShare());
        intent.putExtra("showAnnotation", currentDocument.getDocument() != null && canNavigateBack());
        intent.putExtra("documentName", currentDocument.getDocumentName());
        intent.putExtra("documentID", getCurrentPageKey());
        intent.putExtra("projectID", getDocumentManager().getProjectId());
        intent.putExtra("dossierInfo", getDocumentModel());
        startActivityForResult(intent, 0);
        overridePendingTransition(R.anim.slide_bottom_enter, R.anim.hold);
    }

}
