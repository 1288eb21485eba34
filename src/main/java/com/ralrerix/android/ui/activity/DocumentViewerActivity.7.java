package com.ralrerix.android.ui.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Message;
import android.util.SparseArray;
import android.view.View;
import androidx.fragment.app.i_2;

import com.google.android.gms.maps.SupportMapFragment;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.R;
import com.ralrerix.android.dossier.model.DossierItem;
import com.ralrerix.android.dossier.ui.fragment.DossierDownloadManager;
import com.ralrerix.android.dossier.ui.view.PagePagerHelper;
import com.ralrerix.android.dossier.ui.view.export.ExportOptions;
import com.ralrerix.android.infrastructure.FragmentStack;
import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.document.ModelFactory;
import com.ralrerix.android.config.Project;
import com.ralrerix.android.config.Project.ProjectIdentity;
import com.ralrerix.android.filter.model.ContainerNode;
import com.ralrerix.android.filter.model.DocumentSettings;
import com.ralrerix.android.filter.model.DocumentSettings.DocOrientation;
import com.ralrerix.android.filter.model.FormattedNode;
import com.ralrerix.android.answers.AnswerBase;
import com.ralrerix.android.answers.ValueHolder;
import com.ralrerix.android.offline.queue.OfflineTransactionQueue;
import com.ralrerix.android.offline.queue.OfflineTransactionQueue.SubmitTarget;
import com.ralrerix.android.network.SubmitTransactions;
import com.ralrerix.android.memory.StabilityGuard;
import com.ralrerix.android.keyboard.TaskExecutor;
import com.ralrerix.android.ui.PerformanceMonitor;
import com.ralrerix.android.ui.PerformanceMonitor.RecordType;
import com.ralrerix.android.ui.ViewerState;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.controller.Commander.DisableType;
import com.ralrerix.android.ui.controller.DocumentViewerController;
import com.ralrerix.android.ui.controller.InfoWindowViewerController;
import com.ralrerix.android.ui.controller.LayoutController;
import com.ralrerix.android.ui.controller.LayoutController.RotateType;
import com.ralrerix.android.ui.dialog.DialogFactory;
import com.ralrerix.android.ui.dialog.DialogFactory.ConfirmListener;
import com.ralrerix.android.ui.fragment.DocumentFragment;
import com.ralrerix.android.ui.fragment.DossierFragment;
import com.ralrerix.android.ui.view.PromptPanelManager;
import com.ralrerix.android.ui.view.RSDActionBarView;
import com.ralrerix.android.ui.view.multimedia.GMapWidgetViewer;
import com.ralrerix.android.ui.view.transaction.IntentHandler;
import com.ralrerix.android.utils.BitmapUtils;
import com.ralrerix.android.utils.ImageShareHelper;
import com.ralrerix.android.utils.JsonUtils;
import com.ralrerix.android.utils.ScreenCaptureHelper;
import com.ralrerix.android.utils.ScreenCaptureHelper.CaptureCallback;
import com.ralrerix.android.utils.logging.LogCategory;
import com.ralrerix.android.utils.logging.MSTRLogFeature;
import com.ralrerix.android.utils.logging.MSTRLogInclude;
import com.ralrerix.android.utils.logging.MstrLog;
import com.ralrerix.android.utils.logging.PerfTimer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts a document or dossier fragment and is the callback target for prompts, the action bar,
 * page paging, downloads and the commander. currentDocument is the active fragment; async results
 * compare against it and drop themselves once it has changed.
 */
@MSTRLogInclude(tag = MSTRLogFeature.RSDExecution)
public class DocumentViewerActivity extends OptionsPopupActivity implements 
    PromptPanelManager.PromptPanelCallback, 
    DossierFragment.Callback, 
    DocumentFragment.Listener, 
    StabilityGuard.ErrorCallback, 
    i_2.c_2,
    Commander.OverlayHost,
    Commander.DocumentHost,
    Commander.ViewHost,
    Commander.ToolbarHost,
    RSDActionBarView.ActionBarClickListener,
    PagePagerHelper.PageListener,
    DossierDownloadManager.DownloadCallback{
    private boolean autoRefreshEnabled = true;
    private List<Runnable> pendingRunnables = Collections.synchronizedList(new ArrayList<>(2));
    private boolean isDeferring;
    private View loadingView;
    
    private ArrayList<RSDActionBarView.StateListener> actionItems = new ArrayList<>();
    private String documentName;
    private RSDActionBarView actionBarView;
    
    private int currentOrientation;
    
    private ScreenCaptureHelper screenshotHelper;

    DossierFragment currentDocument;
    private ViewerState viewerState;
    private DossierItem dossierItem = null;
    private ArrayList<DossierFragment> fragments = new ArrayList<>(1);
    private boolean resumed = false;
    private boolean restarted = false;
    private boolean layoutRendered = false;
    private boolean promptShown = false;
    boolean reloadRequested = false;
    private String pendingDocumentKey = null;
    private boolean addedToLibrary = false;
    private boolean exportPending = false;
    
    public static interface ActivityLifecycleListener {
        void onActivityAttached(Activity activity);
        void onActivityDetached(Activity activity);
        void onActivityChanged(Activity activity);
    }
    
    public static interface BitmapCallback {
        public void onBitmapReady(Bitmap bmp);
    }
    
    @Override
    public void onDocumentReset() {
        // autoRefreshEnabled is cleared by updateActionBarSpinner and set again only here. The
        // fragment is refreshed just on that false-to-true step, so repeated resets do nothing.
        if (!autoRefreshEnabled) {
            autoRefreshEnabled = true;
            if (currentDocument != null) {
                onFragmentUpdated(currentDocument);
            }
        }
    }

    public void setOrientationType(DocOrientation orientation) {
        currentDocument.setOrientation(orientation);
    }
    
    /**
     * Interaction is disabled before connecting. On success the data source is marked connected
     * before executing, so the execute path sees it as connected. A failure reported in the
     * response goes to the server error dialog; a failure thrown by connect itself is shown as a
     * plain message.
     */
    private void loadDocumentModel(DossierFragment document, final boolean forceCache, final boolean forceCurrent, String pageKey) {
        Commander.setDisableType(this, DisableType.EnumDisableTypeExecuteDocument);
        try {
            final DossierFragment localDocument = document;
            RequestHelper.connect(myApp, document.getDataSource(), true, new SubmitTransactions.ResponseListener() {

                @Override
                public void returnResponse(String response, boolean isSuccess) {
                    if (isSuccess) {
                        localDocument.getDataSource().setConnected(true);
                        executeDocument(localDocument, forceCache, forceCurrent, pageKey);
                    } else {
                        showServerError(new InfrastructureException(response), true, forceCache);
                    }
                }

                @Override
                public void reportProgress(int progress) {
                }
            });
        } catch (InfrastructureException e) {
            showMessage(e.errorMessage, true);
        }
    }
    
    private void updateOrientation(boolean scaleChanged, boolean newDocument) {
        finishWithResult(scaleChanged, newDocument, false);
    }
        
    @Override
    public void onPromptError(String error) {
        showMessage(error, true);
    }
    
    /**
     * Needs at least four coordinates; extra entries are ignored. Keys "100" to "103" take list
     * positions 0 to 3 in order.
     */
    private void applyGeoLocation(List<Double> position) {
        if (position != null && position.size() >= 4) {
            Map<String, Double> positions = new HashMap<String, Double>();
            positions.put("100", (Double) position.get(0));
            positions.put("101", (Double) position.get(1));
            positions.put("102", (Double) position.get(2));
            positions.put("103", (Double) position.get(3));
            
            Collection<AnswerBase> parameters = currentDocument.getPromptAnswers().getEntries();
            for (AnswerBase param : parameters) {
                // Only value-holding answers styled "GeoLocation" whose GeographicCoordinate
                // matches one of the keys are set. The Double is stored as its string form, e.g.
                // 12.5 becomes "12.5".
                if (!(param instanceof ValueHolder)) {
                    continue;
                }
                if ("GeoLocation".equals(param.formatValue("DisplayStyle"))) {
                    String descriptionString = param.formatValue("GeographicCoordinate");
                    if (positions.containsKey(descriptionString)) {
                        Double dValue = positions.get(descriptionString);
                        ((ValueHolder) param).setValue((Object) ("" + dValue));
                    }
                }
            }
        }
    }
    
    /**
     * When offline-ready the request is ignored unless force is true.
     */
    public void setRequestedOrientationSafe(int requestedOrientation, boolean force) {
        if (isOfflineReady() && !force) {
            return;
        } else {
            super.setRequestedOrientation(requestedOrientation);
        }
    }

    /**
     * While deferring, runnables are queued instead of run; otherwise they run at once on the
     * caller's thread. The list is synchronized so adds and drains need no extra locking.
     */
    public void runWhenReady(Runnable runnable) {
        if (isDeferring) {
            pendingRunnables.add(runnable);
        } else {
            runnable.run();
        }
    }

    private void showAddToLibraryError(InfrastructureException e) {
        // No dialog is shown once the activity is finishing. Try Again re-runs the add with a null
        // argument.
        if (isFinishing()) {
            return;
        }

        if (Commander.usesActionBarView()) {
            actionBarView.setAddToLibraryVisible(false);
        }

        DialogFactory.showDialog(this, getString(R.string.SERVER_ERROR), 
                getString(R.string.ADD_TO_LIBRARY_FAIL_MESSAGE),
                getDrawable(R.drawable.server_error), 
                getString(R.string.TRY_AGAIN), 
                getString(R.string.CLOSE), null, 
                new ConfirmListener() {

                    @Override
                    public void onConfirm() {
                        DocumentViewerActivity.this.onAddToLibraryPerformed(null);
                    }
                }, null);
    }

    /**
     * Portrait matches only 1 and landscape only 2, so "Both" or any other value never matches.
     */
    private boolean isOrientationMatch(int currentOrientation, DocOrientation docOrientation) {
        return (currentOrientation == 1 && docOrientation == DocOrientation.EnumRWDocOrientationTypePortrait)
                || (currentOrientation == 2 && docOrientation == DocOrientation.EnumRWDocOrientationTypeLandscape);
    }

    /**
     * A reverse orientation is used only when the device default is already that reverse value.
     * Otherwise the normal landscape or portrait value is used, and anything other than landscape
     * or portrait yields SCREEN_ORIENTATION_USER.
     */
    public int getScreenOrientation(DocOrientation orientation) {
        int deviceDefOrientation = Commander.getDeviceDefaultOrientation(this);
        int screenOrientation;
        if (orientation == DocOrientation.EnumRWDocOrientationTypeLandscape) {
            screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            if (deviceDefOrientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }
        } else if (orientation == DocOrientation.EnumRWDocOrientationTypePortrait) {
            screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            if (deviceDefOrientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
                screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
        } else {
            screenOrientation = ActivityInfo.SCREEN_ORIENTATION_USER;
        }
        return screenOrientation;
    }

    public void setTransactionManager(IntentHandler transController) {
        transactionController = transController;
    }
    private IntentHandler transactionController;

    /**
     * In dossier mode the dossier name wins. Otherwise, or when there is no dossier item, the
     * model id is used. Returns null when neither is available.
     */
    public String getDocumentTitle(DocumentSettings model) {
        if (Commander.isDossierMode()) {
            DossierItem dossierInfo = getDossierModel();
            if (dossierInfo != null) {
                return dossierInfo.getName();
            }
        }
        if (model != null) {
            return model.getId();
        }
        return null;
    }


    public void openDocument(String json, String documentName) {
        boolean needShowMark = false;
        // A document is loaded only when both json and name are non-empty. Otherwise this call
        // just refreshes the pending-transaction state.
        if (json != null && !json.isEmpty() && documentName != null && !documentName.isEmpty()) {
            loadDocumentFromJson(currentDocument, json, true, documentName);
        } else {
            // reset pending icon when no longer pending
            boolean hasEntries = false;
            OfflineTransactionQueue queue = OfflineTransactionQueue.getInstance();
            if (Commander.isDossierMode()) {
                // Dossier mode counts only entries for this document; other modes treat any queued
                // group as pending.
                hasEntries = queue.countEntriesFor(currentDocument.getDataSource(), currentDocument.getObjectId()) > 0;
            }
            else {
                hasEntries = queue.hasGroups();
            }

            if (hasEntries) {
                needShowMark = true;
            }
            if (!needShowMark) {
                invalidateOptionsMenu();
            }
        }

        if (Commander.usesActionBarView()) {
            needShowMark = false;
            View view = findViewById(R.id.rsd_offline_trans_button);
            RSDActionBarView.tintIconView(view, needShowMark);
        }
    }

    public boolean isValidIndex(int index) {
        // Index 0 and negatives are rejected, and any index is rejected while the network is
        // unreachable.
        return index > 0 && MstrApplication.getInstance().isNetworkReachable();
    }

    /**
     * Interaction state changes only when shouldSetCommander is true and the document has a
     * commander. The view change is posted through messageHandler rather than applied on the
     * calling thread.
     */
    private void setLoadingVisibility(final int visibility, boolean shouldSetCommander) {
        if (shouldSetCommander) {
            if (visibility == View.VISIBLE) {
                if (currentDocument != null && currentDocument.getCommander() != null) {
                    Commander.setDisableType(this, DisableType.EnumDisableTypeNone);
                }
            }else {
                if (currentDocument != null && currentDocument.getCommander() != null) {
                    currentDocument.getCommander().restoreDisable();
                }
            }
        }
        messageHandler.post(new Runnable() {
            public void run() {
                loadingView.setVisibility(visibility);
            }
        });
    }

    @Override
    public void onFragmentUpdated(final DossierFragment fragment) {

        if (DocumentViewerActivity.this.isFinishing()) {
            return;
        }

        // Action-bar mode binds the layout and stops here; the title and menu work below is
        // skipped.
        if (Commander.usesActionBarView()) {
            actionBarView.bindLayout(fragment);
            return;
        }

        if (fragment == null) {
            return;
        }

        Commander commander = fragment.getCommander();
        DocumentViewerController viewerController = null;
        DocumentSettings model = fragment.getModel();

        setupFullScreen(fragment);

        if (commander != null && commander.getViewerController() != null) {
            viewerController = commander.getViewerController();
        }

        // Title priority: popup key while busy, then the info window title, then the document
        // title. With no model and no info window, the method returns before the layout is set up.
        String textTitle;
        if (isBusy() && viewerController.getPopup() != null) {
            textTitle = viewerController.getPopup().getPopupKey();
        } else {
            if (isInfoWindowShown()) {
                textTitle = getActionBarTitle();
            } else if (model != null) {
                textTitle = getDocumentTitle(model);
            } else {
                return;
            }
        }

        updateTitle(textTitle);

        setupLayoutForFragment(fragment);

        // Enable the search button if the layout is not null and contains more than 1 page.
        if (model != null && model.getData() != null) {
            
            // Underlined panels are not counted. Search needs at least two counted pages; e.g.
            // three panels with one underlined gives 2, so search is enabled.
            int pagesCount = 0;
            boolean canSearch = false;
            boolean hasPanelStack = false;
            
            if (model.getLayout().hasPages()) {
                List<FormattedNode> panels = model.getLayout().getPanels();
                for (FormattedNode fn : panels) {
                    if (!fn.isUnderlined()) {
                        pagesCount++;
                    }
                }
            }
            if (pagesCount > 1) {
                canSearch = true;
            }
            fragment.setSearchEnabled(canSearch);
            
            ContainerNode node = model.getData().findNode(model.getTitle());
            // The panel-stack flag is written only when the title node is found; otherwise it
            // keeps its previous value.
            if (node != null) {
                if (node.getItemList() != null && node.getItemList().getSize() > 0) {
                    hasPanelStack = true;
                }
                fragment.setPanelStackEnabled(hasPanelStack);
            }
            // Prompts are only ever switched on here, never off.
            if (model.getEntries() != null && model.getEntries().getCount() > 0) {
                fragment.setPromptsEnabled(true);
            }
            invalidateOptionsMenu();
        }
    }

    /**
     * Runs on a background task. A result for a fragment that is no longer current, or one
     * arriving while finishing, is dropped after interaction is re-enabled, so the UI is not left
     * disabled.
     */
    private void loadDocumentFromJson(final DossierFragment fragment, final String jsonResponse,
            final boolean forceLoadDocument, final String pendingDocument) {
        TaskExecutor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    if (fragment != currentDocument || isFinishing()) {
                        Commander.enableInteraction(DocumentViewerActivity.this, true, false, false);

                        return;
                    }

                    JSONObject jsonObject = JsonUtils.parse(jsonResponse);

                    if (forceLoadDocument) {
                        PerformanceMonitor monitor = PerformanceMonitor.getInstance();
                        monitor.stop(RecordType.REQUEST, null);
                        monitor.start(RecordType.MODELCREATION, null);

                        ModelFactory factory = ModelFactory.getInstance();
                        DocumentSettings model = factory.create(jsonObject);
                        model.setProject(getDocumentManager());

                        // A model without data is discarded and the fragment is left untouched.
                        if (model.getData() == null) {
                        } else {
                            fragment.setModel(model);
                            fragment.setProject(getDocumentManager());
                            fragment.setTitle(getDocumentTitle(model));
                            fragment.setLayoutKey(model.getLayoutKey());
                            fragment.setTransactionKey(pendingDocument);

                            JSONObject reqStatus = jsonObject.optJSONObject("txrcd");
                            // A missing "txrcd" object or a missing "pending" flag both count as
                            // pending.
                            boolean isPending = reqStatus == null ? true : reqStatus.optBoolean("pending", true);
                            fragment.setPending(isPending);

                            // The submit target is cleared when there is no pending document, so
                            // later submits never point at a document loaded earlier.
                            if (pendingDocument != null && !pendingDocument.isEmpty()) {
                                SubmitTarget target = new SubmitTarget();
                                ProjectIdentity projectId = new ProjectIdentity();

                                projectId.projectId = getDocumentManager().getProjectId();
                                projectId.serverName = getDocumentManager().getServerName();
                                projectId.sessionName = getDocumentManager().getSessionName();
                                projectId.sessionPort = getDocumentManager().getSessionPort();

                                target.project = projectId;
                                target.objectId = fragment.getObjectId();
                                target.stateId = fragment.getStateId();
                                target.pending = isPending;
                                OfflineTransactionQueue.getInstance().setSubmitTarget(target);
                            } else {
                                OfflineTransactionQueue.getInstance().setSubmitTarget((SubmitTarget) null);
                            }

                            final String documentInfoID = fragment.getDocumentInfoId();
                            // Only fragments already on the stack trigger a data fetch; a failed
                            // fetch is logged and loading continues.
                            if (FragmentStack.contains(documentInfoID)) {
                                try {
                                    RequestHelper.fetchData(myApp, new ArrayList<String>() {
                                        {
                                            add(documentInfoID);
                                        }
                                    }, "0", "", getDocumentManager(), true, null);
                                } catch (InfrastructureException e) {
                                    MstrLog.logException(e);
                                }
                            }

                            // Defaults to "0" when the key is absent.
                            fragment.setPendingDocument(jsonObject.optString("pendingDocument", "0"));

                            updateTitle(fragment.getDocumentName());

                            // Existing prompt answers are copied only when the model has none of
                            // its own.
                            if (fragment.getPromptAnswers() != null && model.getEntries() == null) {
                                model.setEntries(fragment.getPromptAnswers());
                            }

                            // Rendering a new layout takes over from here. Otherwise
                            // model-creation timing is closed and the fragment is handed to
                            // messageHandler.
                            if (LayoutController.getRotateType(DocumentViewerActivity.this, model) == RotateType.EnumRotateTypeRenderNewLayout) {
                                LayoutController.renderLayout(DocumentViewerActivity.this, model, 6, 0);
                            } else {
                                monitor.stop(RecordType.MODELCREATION, null);
                                monitor.report(model.getId());

                                // hand the fragment to the handler to render its layout
                                Message message = messageHandler.obtainMessage(2);
                                message.obj = fragment;
                                messageHandler.sendMessage(message);
                            }
                        }
                    } else {
                        // Without forceLoadDocument the response is shown as a message; an absent
                        // "message" gives an empty string.
                        showMessage(jsonObject.optString("message"), true);
                    }
                } catch (JSONException exception) {
                    showMessage(getString(R.string.JSON_ERROR), true);
                }
            }
        });
    }

    /**
     * No-op for a null node or a "Both" orientation. A mismatch locks the activity to the
     * document's orientation (0 landscape, 1 portrait, as in ActivityInfo) and starts listening
     * for changes.
     */
    private void applyDocumentOrientation(ContainerNode node) {
        if (node == null) {
            return;
        }

        DocOrientation otype = ((FormattedNode) node.getBounds()).getOrientation();
        if (otype != DocOrientation.EnumRWDocOrientationTypeBoth && !isOrientationMatch(currentOrientation, otype)) {
            setOrientationType(otype);
            setRequestedOrientation(otype == DocOrientation.EnumRWDocOrientationTypeLandscape ? 0 : 1);
            setOrientationListening(true);
        }
    }

    @Override
    public void handleResult(boolean needShare, String shareMessage) {
        shareOrAnnotateDocument(needShare, shareMessage);
    }

    /**
     * Map fragments are snapshotted separately and merged with the view bitmap. capturedBitmap is
     * a one-element array so the inner callbacks can write the result back.
     */
    public void captureScreenshot(final BitmapCallback callback, float scale, float dpi) {
        final Bitmap[] capturedBitmap = new Bitmap[1];
        final float dpiScaleFactor = dpi;
        final float scaleFactor = scale;
        List<Integer> mapFragmentIDs = GMapWidgetViewer.getGMapFragmentIDs();
        List<Integer> readyMapFragmentIDs = new ArrayList<Integer>();
        
        if (mapFragmentIDs != null && mapFragmentIDs.size() != 0) {

            final SparseArray<Bitmap> mapSnapshots = new SparseArray<Bitmap>(mapFragmentIDs.size());
            
            SupportMapFragment supportMapFragment;
            ScaledSnapshotCallback snapshotCallback;
            for (int i = 0; i < mapFragmentIDs.size(); i++) {
                Integer mapFragmentID = mapFragmentIDs.get(i);
                supportMapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(mapFragmentID);
                
                // Only map fragments that pass this check are asked for a snapshot and listed as
                // ready.
                if (supportMapFragment != null && supportMapFragment.Y()) {
                    readyMapFragmentIDs.add(mapFragmentID);
                    snapshotCallback = new ScaledSnapshotCallback(this, scaleFactor, dpiScaleFactor, mapSnapshots, supportMapFragment);
                    supportMapFragment.a(snapshotCallback);                  
                }
            }
            
            // When no map is ready, the plain view capture is used.
            if (readyMapFragmentIDs.size() == 0) {
                captureAndDeliver(callback, scaleFactor, dpiScaleFactor, capturedBitmap);           
            } else {
                // only the ready map fragments have snapshots to merge with the view bitmap
                TaskExecutor.execute(new WholeDocumentBitmapTask(this, mapSnapshots, readyMapFragmentIDs, capturedBitmap, callback, scaleFactor, dpiScaleFactor));
            }
        } else {
            captureAndDeliver(callback, scaleFactor, dpiScaleFactor, capturedBitmap);           
        }
    }

    /**
     * On Lollipop and later the capture is asynchronous through the helper, which is created once
     * and reused. A failed capture never calls the callback. A null callback still captures but
     * delivers nothing. The callback always runs on the UI thread.
     */
    private void captureAndDeliver(BitmapCallback callback, final float scaleFactor, final float dpiScaleFactor, final Bitmap[] capturedBitmap) {
        final Runnable runnable = new Runnable(){

            @Override
            public void run() {
                callback.onBitmapReady(capturedBitmap[0]);
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (screenshotHelper == null) {
                screenshotHelper = ScreenCaptureHelper.create(this);
            }
            screenshotHelper.setCallback(new CaptureCallback() {
                
                @Override
                public void onCaptureSuccess(Bitmap snapshot) {
                    capturedBitmap[0] = snapshot;
                    
                    if (callback != null) {
                        runOnUiThread(runnable);
                    }
                }
                
                @Override
                public void onCaptureFailed() {

                }
            });

        } else {
            // Before Lollipop the view is captured synchronously on the calling thread.
            capturedBitmap[0] = captureCurrentView(scaleFactor, dpiScaleFactor);
            if (callback != null) {
                runOnUiThread(runnable);
            }
        }
    }

    @Override
    public void updateActionBarSpinner() {
        final boolean enable;
        // Acts only once until onDocumentReset sets the flag again; later calls do nothing.
        if(autoRefreshEnabled) {
            autoRefreshEnabled = false;
            if (actionBarSpinner != null) {
                enable = isMenuEnabled() && !isInfoWindowControllerShowing()
                        && !isInfoWindowShown();
                actionBarSpinner.setEnabled(enable);
            }
            invalidateOptionsMenu();
        }
    }

    private void saveBitmap(Bitmap bmp, boolean exporting, String exportType) {
        // Exporting shares the bitmap under the document name; otherwise it opens annotation.
        if (exporting) {
            ImageShareHelper.share(getSafeDocumentName(), bmp, this, exportType);
        } else {
            openAnnotationActivity(bmp);
        }
    }
    
    public void updateGeoLocations(List<Double> position) {
        // Coordinates are applied before the prompt result is submitted, so the submit carries
        // them.
        applyGeoLocation(position);
        onPromptResult(true);
    }

    /**
     * Widget and map snapshots are drawn at the container's window offset so they line up with the
     * captured content.
     */
    private Bitmap captureCurrentView(final float scaleFactor, final float dpiScaleFactor) {
        Bitmap screenshot = BitmapUtils.fromView(getContentContainer());
        
        Canvas canvas = new Canvas(screenshot);
        int xy[] = new int[2];
        getContentContainer().getLocationInWindow(xy);

        DocumentViewerController viewerController = getFragmentController();
        if (viewerController != null) {
            viewerController.drawWidgetSnapshots(canvas, xy, viewerController, scaleFactor, dpiScaleFactor);
            
            viewerController.drawMapSnapshots(canvas, xy, scaleFactor, dpiScaleFactor);
        }
        
        return screenshot;
    }

    @Override
    public void onInfoWindowClosed(InfoWindowViewerController controller) {
        onFragmentUpdated(currentDocument);
        invalidateOptionsMenu();
    }

    private void decompressData(ArrayList<String> infoHubReqIDs) {
        // Any outstanding execute request is cancelled before the fetch starts.
        cancelExecuteRequest();

        try {
            PerfTimer.info(LogCategory.RSD_EXECUTION, String.format("document name: \"%s\"", currentDocument.getDocumentName()));
            PerfTimer.start(LogCategory.RSD_EXECUTION, "Data Decompress");
            Commander.setDisableType(this, DisableType.EnumDisableTypeExecuteManipulation);
            final DossierFragment localFragment = currentDocument;
            RequestHelper.fetchData(myApp, infoHubReqIDs, currentDocument.getDocumentInfoId(), currentDocument.getMessageId(), getDocumentManager(), true,
                    new SubmitTransactions.ResponseListener() {

                        @Override
                        public void returnResponse(String response, boolean isSuccess) {
                            // A response for a document that is no longer current is ignored.
                            if (localFragment != currentDocument) {
                                return;
                            }
                            loadDocumentData(currentDocument.getDocumentInfoId());
                        }

                        @Override
                        public void reportProgress(int progress) {
                        }
                    });
        } catch (InfrastructureException e) {
            MstrLog.logException(e);
        }
    }

    /**
     * The result has the content's size. The overlay is placed at the view's offset from the
     * container; e.g. a view at (100, 300) in a container at (0, 200) lands at (100, 100).
     */
    private Bitmap overlayBitmaps(View view, Bitmap overlayBitmap, Bitmap contentBitmap) {
        if (contentBitmap == null) {
            View containerView = getContentContainer();
            contentBitmap = BitmapUtils.fromView(containerView);
        }

        int[] viewInWindow = new int[2];
        int[] containerInWindow = new int[2];
        view.getLocationInWindow(viewInWindow);
        getContentContainer().getLocationInWindow(containerInWindow);

        Bitmap result = Bitmap.createBitmap(contentBitmap.getWidth(), contentBitmap.getHeight(),
            Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(overlayBitmap, viewInWindow[0] - containerInWindow[0], viewInWindow[1]
            - containerInWindow[1], null);

        // the content bitmap is drawn over the overlay bitmap
        canvas.drawBitmap(contentBitmap, 0, 0, null);

        return result;
    }
    
    public void shareExport(View anchorView, ExportOptions options) {
        exportDocument(anchorView, options);
        // Registers as the download callback only when it is not already this activity.
        if (DossierDownloadManager.getInstance().getCallback() == null || 
                DossierDownloadManager.getInstance().getCallback() != this) {
            DossierDownloadManager.getInstance().setCallback((DossierDownloadManager.DownloadCallback) this);
        }
    }
}
