package com.ralrerix.android.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.R;
import com.ralrerix.android.collaboration.core.CollaborationManager;
import com.ralrerix.android.cache.CollaborationPanelController;
import com.ralrerix.android.collaboration.ui.CollaborationState;
import com.ralrerix.android.document.DossierLink;
import com.ralrerix.android.config.Project;
import com.ralrerix.android.data.document.DocumentInstance;
import com.ralrerix.android.offline.queue.OfflineTransactionQueue;
import com.ralrerix.android.dossier.model.DossierItem;
import com.ralrerix.android.dossier.ui.fragment.DossierPageFragment;
import com.ralrerix.android.dossier.ui.view.PagePagerHelper;
import com.ralrerix.android.infrastructure.ErrorDialogs;
import com.ralrerix.android.infrastructure.FragmentStack;
import com.ralrerix.android.infrastructure.ImageLoader2;
import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.infrastructure.LoginManager;
import com.ralrerix.android.infrastructure.ReconcilerService;
import com.ralrerix.android.infrastructure.RenderManager;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.memory.StabilityGuard;
import com.ralrerix.android.ui.PerformanceMonitor;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.UrlLinkHandler;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.controller.DocumentViewerController;
import com.ralrerix.android.ui.controller.GroupbyController;
import com.ralrerix.android.ui.controller.LayoutController;
import com.ralrerix.android.ui.dialog.DialogManager;
import com.ralrerix.android.ui.fragment.DocumentFragment;
import com.ralrerix.android.ui.fragment.DossierFragment;
import com.ralrerix.android.ui.view.PromptPanelManager;
import com.ralrerix.android.ui.view.RSDActionBarView;
import com.ralrerix.android.ui.view.grid.GridRenderers;
import com.ralrerix.android.ui.view.transaction.IntentHandler;
import com.ralrerix.android.utils.ImageShareHelper;
import com.ralrerix.android.utils.logging.MSTRLogFeature;
import com.ralrerix.android.utils.logging.MSTRLogInclude;
import com.ralrerix.android.utils.logging.MstrLog;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

@MSTRLogInclude(tag = MSTRLogFeature.RSDExecution)
public class DocumentViewerActivity extends OptionsPopupActivity implements PromptPanelManager.PromptPanelCallback, DossierFragment.Callback, DocumentFragment.Listener, StabilityGuard.ErrorCallback, FragmentManager.OnBackStackChangedListener, Commander.OverlayHost, Commander.DocumentHost, Commander.ViewHost, Commander.ToolbarHost, RSDActionBarView.ActionBarClickListener, PagePagerHelper.PageListener, DossierPageFragment.DownloadCallback {

    private RSDActionBarView actionBarView;
    private ReconcilerService.ReconcileObserver reconcileCallback;
    private ArrayList<Commander> controllers;
    private IntentHandler intentHandler;
    private ArrayList<ActivityListener> activityListeners;
    String pendingRequest;
    private int currentOrientation;
    private CollaborationPanelController collaborationManager;

    public interface ActivityListener {
        void onActivityResumed(Activity activity);

        void onActivityPaused(Activity activity);

        void onActivityDestroyed(Activity activity);
    }

    public interface BitmapCallback {
        void onBitmapReady(Bitmap bitmap);
    }

    private DossierItem documentModel = null;
    DossierFragment currentDocument;
    /**
     * Capacity 1: normally a single fragment, and link drills push more.
     */
    private ArrayList<DossierFragment> documentStack = new ArrayList<DossierFragment>(1);

    private static long DEFAULT_TIMEOUT_MS = 3000L;

    private boolean isPaused = false;
    private boolean actionBarHidden = false;
    private boolean autoRefreshEnabled = true;
    private boolean isFromLibrary = false;
    boolean renderPending = false;

    private boolean isReloading = false;
    private String currentDocumentName;
    Runnable pendingAction = null;
    private View.OnClickListener optionsClickListener = null;
    private View.OnAttachStateChangeListener attachStateListener = null;
    private boolean collaborationPending = false;
    private boolean collaborationPanelShown = false;
    private boolean isRefreshing = false;
    private boolean isClosing = false;

    private boolean isDrillBlocked = false;

    private ProgressBar progressBar;
    private View contentView;
    private View loadingView;

    private int renderCount = 0;

    private boolean errorShown = false;

    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            reloadDocumentView();
        }
    };

    private boolean checkSubscriptionCache = false;

    private String pendingUrl = null;
    private String anchorComment = null;
    private String pageKey = null;
    private boolean isExporting = false;

    private enum ExecutionState {
        ATRFSTNil,
        ATRFSTIdle,
        ATRFSTRunning,
        ATRFSTTerminated
    }

    View loadingView2;
    private DossierFragment previousFragment;
    private UrlLinkHandler displayManager;

    @Override
    @MSTRLogInclude(tag = MSTRLogFeature.PressBack)
    public void onCloseButtonClicked(View button) {
        // Order matters. The fragment's own back handling wins, then a pending action, then a busy
        // viewer, which only hides overlays. Only an idle viewer takes the close path.
        if (currentDocument.handleBackPress()) {
            onBackPressed();
        } else if (currentDocument.isPendingAction()) {
            onBackPressed();
            currentDocument.setPendingAction(false);
        } else if (isBusy()) {
            hideOverlays();
        } else {
            MstrLog.info(String.format("Press Back or Close in DocumentViewerActivity, current document: \"%s\", use as home screen: %s", currentDocument.getTitleValue(), isUsedAsHome()));

            // A cancelled execute request on a document with a back target finishes at once,
            // skipping the release and result steps below.
            if (cancelExecuteRequest()) {
                if (currentDocument.hasBackTarget()) {
                    finish();
                    return;
                }
            }

            // As home screen, or when the previous fragment has a back target, the activity
            // navigates back in place instead of finishing. A back-stack pop happens only with at
            // least one entry and loaded elements.
            if (isUsedAsHome() || (this.previousFragment != null && this.previousFragment.hasBackTarget())) {
                DialogManager.dismissAll();
                loadingView2.setVisibility(View.INVISIBLE);
                FragmentManager fm = getSupportFragmentManager();
                if (fm.getBackStackEntryCount() >= 1 && currentDocument.hasElementsLoaded()) {
                    fm.popBackStack();
                    fm.getBackStackEntryCount();
                }

                if (isBusy()) {
                    getViewerController().setRenderingFlag(true);
                }

                dismissPopupIfShowing(false);
                navigateBack(button != null);
                Commander.detach(this);
                return;
            }
            stopAutoRefresh();
            try {
                DocumentInstance document = null;
                if (currentDocument != null) {
                    document = currentDocument.getDocument();
                }
                if (myApp != null && document != null) {
                    // Page ids are collected before each key is reset to "0", so the cancel call
                    // targets the pages that were open.
                    ArrayList<String> pageKeys = new ArrayList<String>();
                    if (Commander.isDossierModel()) {
                        LoginManager.getInstance().getSessionRegistry().finishConnection(LoginManager.getInstance().getServer());
                    }
                    for (DossierFragment fragment : documentStack) {
                        pageKeys.add(fragment.getPageId());
                        fragment.setPageKey("0");
                    }
                    RequestHelper.cancelDocumentRequests(myApp, pageKeys, "0", "", document.getDocument(), false, null);
                }
            } catch (InfrastructureException e) {
                showMessage(e.getMessage(), false);
            }

            DialogManager.dismissAll();
            releaseDocumentStack();
            // button != null records whether a view triggered the close.
            finishWithResult(true, false, button != null);
            finish();
        }
    }

    /**
     * anchorComment is consumed by the first open, so later taps open the panel unanchored.
     */
    @Override
    public void onCollaborationClicked(final View collaborationButton) {
        dismissPopupIfShowing(false);
        collaborationManager.showCollaborationAnchored(collaborationButton, this.anchorComment);
        if (collaborationManager.isPanelShowing()) {
            updateActionBarState();
        }
        anchorComment = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // With no document fragment there is nothing to relayout. Only the base class handles the
        // change.
        if (this.currentDocument == null) {
            return;
        }
        boolean offline = isOfflineReady();
        if (collaborationManager != null) {
            collaborationManager.setPanelVisible();
        }
        // When offline-ready, only the orientation record is updated. No relayout or action-bar
        // refresh takes place.
        if (offline) {
            updateOrientation(newConfig);
            return;
        }

        boolean shouldMoveHome = false;
        LayoutController.RotateType type = null;
        refreshActionBarState();

        final DocumentInstance document = this.currentDocument.getDocument();
        this.currentDocument.setOrientation(newConfig.orientation);

        int ori = getOrientationIndex(newConfig.orientation);

        // Relayout happens only when the orientation differs from the last recorded one, the
        // transaction does not already match it, and the index is positive.
        if (newConfig.orientation != this.currentOrientation && !isOrientationMatch(newConfig.orientation, getTransaction()) && ori > 0) {
            setOrientation(newConfig.orientation);
            this.currentDocument.refreshViewHelper();
            if (this.currentDocument.getController() != null) {
                final DocumentViewerController controller = this.currentDocument.getController().getViewerController();
                if (controller != null) {
                    controller.refreshPanelView();
                    type = LayoutController.getRotateType(this, document);
                    if (type == LayoutController.RotateType.EnumRotateTypeRenderNewLayout) {
                        this.currentDocument.setPendingRender(true);
                        controller.postRunnable(new Runnable() {
                            public void run() {
                                LayoutController ctrl = controller.getMiniViewController();
                                int index = ctrl.getOrientationIndexFor(getTransaction());
                                // A negative index means no layout matches the current
                                // transaction, so the first layout (index 0) is used.
                                if (index < 0) {
                                    index = 0;
                                }
                                ctrl.setOrientationIndex(index, getTransaction());
                                LayoutController.navigateToPage(DocumentViewerActivity.this, document, 5, index);
                                setupLayoutForFragment(DocumentViewerActivity.this.currentDocument);
                                DocumentViewerActivity.this.currentDocument.setPendingRender(false);
                            }
                        });

                    } else if (type == LayoutController.RotateType.EnumRotateTypeResetViewer) {
                        final Runnable r = new Runnable() {
                            public void run() {
                                controller.getDocumentView().setSizeChangedBeforeRunnable(true);
                                controller.hideGraphTooltip();
                                controller.refreshPanelView();
                                controller.addRenderListener((Runnable) null);
                                setupLayoutForFragment(DocumentViewerActivity.this.currentDocument);
                            }
                        };
                        // The reset is posted to the controller first and then handed to
                        // postRenderCallback, so it runs only after the queued work and a render.
                        controller.postRunnable(new Runnable() {
                            public void run() {
                                postRenderCallback(r);
                            }
                        });
                    }
                    shouldMoveHome = true;
                }
            }

            final boolean finalFlag = shouldMoveHome;
            // The runnable is stored, not run. The layout listener registered in onCreate posts it
            // once the content view's bottom edge changes, that is, after the rotation has resized
            // the window.
            pendingAction = new Runnable() {
                public void run() {
                    if (!finalFlag) {
                        setContentTopMargin(!isInteractive());
                    }
                }
            };
        }

        updateOrientation(newConfig);
        // type stays null unless the relayout branch ran, so the action bar is hidden only on a
        // device-rotate result.
        if (type == LayoutController.RotateType.EnumRotateTypeRotateDevice) {
            setActionBarHidden(true);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // An uninitialized activity lets the base class run and stops there, so none of the setup
        // below happens.
        if (!isInitialized()) {
            super.onCreate(savedInstanceState);
            return;
        }

        ScreenUtils.setup((Context) this);

        if (Commander.isRsdMode()) {
            setTheme(R.style.RSDActivityTheme);
            if (!CollaborationManager.getInstance().isActive(LoginManager.getInstance().getServer())) {
                CollaborationState.getInstance().setPaused(true);
                CollaborationManager.getInstance().startCollaboration(LoginManager.getInstance().getServer());
            }

        }

        // Window features must be requested before content is added. Android throws if this moves
        // below setContentView.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        // Registered before super.onCreate so the stack is already in place when the base class
        // initializes.
        FragmentStack.setFragments(documentStack);
        this.isDrillBlocked = true;

        super.onCreate(savedInstanceState);

        // super.onCreate can leave the activity uninitialized. Bail out before reading extras or
        // inflating the layout.
        if (!isInitialized()) {
            return;
        }
        this.updateWindowRotationMode();

        Bundle extras = getIntent().getExtras();
        String confirmationResult = null;
        String documentId = null;
        String title = null;
        String projectId = null;
        JSONObject submitReply = null;

        collaborationPending = false;
        collaborationPanelShown = false;
        anchorComment = null;
        isFromLibrary = false;
        if (extras != null) {
            extras.getBoolean("reset_flag", false);
            collaborationPending = extras.getBoolean("showCollaborationPanel", false);
            collaborationPanelShown = collaborationPending;

            anchorComment = extras.getString("anchorComment");
            pageKey = extras.getString("pageKey");

            // The collaboration panel opens only with a non-empty pageKey. Null or "" cancels the
            // pending flag, while collaborationPanelShown keeps the requested value.
            if (pageKey == null || pageKey.equals("")) {
                collaborationPending = false;
            }
            isFromLibrary = extras.getBoolean("openRSDLayoutFromLibrarySearch", false);
            isRefreshing = extras.getBoolean("openRSDOfflineTransactionPopup", false);

            checkSubscriptionCache = extras.getBoolean("checkSubscriptionCache", false);


            isClosing = extras.getBoolean("link_drill", false);

            // Dossier mode takes name, project id and target id from the serialized DossierItem.
            // Other modes read three string extras. A missing DossierItem leaves all three null.
            if (Commander.isDossierModel()) {
                documentModel = (DossierItem) extras.getSerializable("dossierInfo");
                if (documentModel != null) {
                    title = documentModel.getName();
                    projectId = documentModel.getProjectID();
                    documentId = documentModel.getTargetID();
                }
            } else {
                documentId = extras.getString("documentID");
                title = extras.getString("documentName");
                projectId = extras.getString("projectID");
            }
            String submitReplyJSON = extras.getString("sub");
            currentDocumentName = documentId;

            // Malformed "sub" JSON shows an error and finishes, so nothing after this point is set
            // up.
            if (submitReplyJSON != null) {
                try {
                    submitReply = new JSONObject(submitReplyJSON);
                } catch (JSONException e) {
                    showMessage(getString(R.string.JSON_ERROR), true);
                    MstrLog.ignoreThrowable(e);
                    finish();

                    return;
                }
            }
            confirmationResult = extras.getString("documentResult");
        }

        // With a "documentResult" payload the id check is skipped, because the document is loaded
        // from that JSON below. Otherwise the id must be non-empty and pass isHex32Id, or the
        // activity finishes.
        if (confirmationResult == null) {
            if (documentId == null || documentId.length() <= 0 || !isHex32Id(documentId)) {
                finish();
                return;
            }
        }

        setContentView(R.layout.activity_document_viewer);
        this.setupActionBarIfNecessary();
        final View contentView = getWindow().findViewById(android.R.id.content);
        contentView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Posted rather than run inline so the action executes after this layout pass
                // completes. It is cleared right away, so it runs once, on the first layout where
                // the bottom edge moves.
                if (bottom != oldBottom && pendingAction != null) {
                    v.post(pendingAction);
                    pendingAction = null;
                }
            }
        });
        // If no configured project matches, report mode builds a Project carrying the requested id
        // as its cached pid. Other modes fall back to the app's project settings.
        Project project = myApp.getAppConfig().findProject(LoginManager.getInstance().getServer(), projectId);
        if (project == null) {
            if (Commander.isReportMode()) {
                project = new Project(null, myApp.getServerInfo(), -1);
                project.setCachedPid(projectId);
            } else {
                project = myApp.getProjectSettings();
            }

        }

        // The user check applies outside report mode only. A failed check returns before any
        // fragment is created.
        if (!Commander.isReportMode()) {
            if (!checkUserMatch(project, title)) {
                return;
            }
        }
        createDocumentFragment(documentId, title, project, submitReply);
        if (this.documentModel != null && this.documentModel.isUseAsHomeScreen()) {
            currentDocument.setUsedAsHomeScreen(true);
        }
        // Posted so the top margin is applied after the content view has been laid out.
        contentView.post(new Runnable() {
            public void run() {
                setContentTopMargin(true);
            }
        });

        // set document name even though the document hasn't been retrieved yet
        if (title != null) {
            this.updateTitle(title);
            this.updateActionBarTitle();
        }


        loadingView2 = this.findViewById(R.id.empty_view); // the view displayed during rendering
        showEmptyState(loadingView2, "Executing document...", true);

        findViewById(R.id.dossier_fullscreen_offline);
        this.contentView = this.findViewById(R.id.dossier_offline_indicator);

        // With a project id outside report mode, execution goes through a login to that project's
        // server. Otherwise a document id alone triggers the launch intent directly.
        if (projectId != null && projectId.length() > 0 && !Commander.isReportMode()) {
            if (project == null) {
                final String alert = String.format(getString(R.string.PROJECT_NOT_FOUND_FOR_X), title);
                ErrorDialogs.showErrorDialog(this, alert, null);

                return;
            }
            this.login(project.getServer(), project);
        } else if (documentId != null) {
            this.handleLaunchIntent(Commander.isReportMode());
        }

        // The JSON result is loaded into the fragment created above. The offline timestamp
        // override comes from the intent and may be null.
        if (confirmationResult != null) {
            String overridenOfflineTimestamp = getIntent().getStringExtra("offlineTransactionTimestamp");
            this.loadDocumentFromJson(currentDocument, confirmationResult, true, overridenOfflineTimestamp);
        }

        progressBar = (ProgressBar) findViewById(R.id.refresh_progress_bar);
        loadingView = findViewById(R.id.refresh_layout);
        resetRefreshState();

        setupActionBarListeners();

        if (isUsedAsHome()) {
            getSupportActionBar().d(false);
            getSupportActionBar().i(false);

            setActionBarVisible(false);
        }

        getSupportFragmentManager().addOnBackStackChangedListener(this);

        StabilityGuard.initialize(this, this);

        this.controllers = new ArrayList<Commander>();

        Commander.bind(this.getApplicationContext());

        this.setupViews();
        this.setupListeners();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Outside RSD mode the menu is inflated and share and annotation are hidden as their
        // checks require. RSD mode inflates no menu.
        if (!Commander.isRsdMode()) {
            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.document_viewer_menu, menu);
            if (!isShareVisible()) {
                MenuItem item = menu.findItem(R.id.action_share);
                item.setVisible(false);
            }
            if (!isAnnotationVisible()) {
                MenuItem item = menu.findItem(R.id.action_annotation);
                item.setVisible(false);
            }
        } else {
            androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
            actionBar.i(false);
            actionBar.d(false);
            actionBar.f(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // The reconcile observer and back-stack listener are detached before the fragment stack is
        // cleared.
        ReconcilerService.removeObserver(reconcileCallback);
        getSupportFragmentManager().removeOnBackStackChangedListener(this);
        clearFragmentStack();

        GridRenderers.WebHtmlView.clearPool();
        // An outstanding push request is cancelled only if the app and its push service exist. The
        // field is nulled in either case.
        if (this.pendingRequest != null) {
            MstrApplication myApp = this.myApp;
            if (myApp != null && myApp.getPushService() != null) {
                this.myApp.getPushService().cancelRequest(pendingRequest);
            }
            pendingRequest = null;
        }
        StabilityGuard.release();
        cancelRefresh();

        if (getCurrentDocumentName() != null) {
            ImageShareHelper.deleteImage(getCurrentDocumentName(), this);
        }

        Log.i("DocumentView", "calling onDestroy");
        if (activityListeners != null) {
            activityListeners.clear();
        }

        Commander.releaseResources();

        // Restores user-controlled rotation, in case an orientation lock was set while viewing.
        if (this.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_USER) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }

        // Exactly one image pipeline is stopped, depending on RenderManager.enabled.
        if (RenderManager.enabled) {
            RenderManager.getInstance().cancelAll();
        } else {
            ImageLoader2.shutdownThreadPool();
        }

        if (Commander.isDossierModel()) {
            releaseDocumentStack();
        }
        // Detaches the offline queue so it no longer targets this activity.
        OfflineTransactionQueue.getInstance().setTarget((OfflineTransactionQueue.Target) null);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        super.onDestroy();
    }

    @Override
    public void onGroupByItemClicked(View button) {
        // The fragment is popped before the controller is read. The group-by toggle, action-bar
        // update and showing the bar happen only when the group-by view exists and its document is
        // loaded.
        this.popFragment(false);
        Commander commander = this.currentDocument.getController();
        DocumentViewerController viewerController = commander == null ? null : commander.getViewerController();
        GroupbyController grpyView = viewerController != null ? viewerController.getGroupbyView() : null;
        if (grpyView != null && grpyView.isDocumentLoaded()) {
            grpyView.toggleGroupby(true);
            this.updateActionBarState();
            this.setActionBarVisible(true);
        }
    }

    @Override
    public void onInfoItemClicked(View infoButton) {
        this.invokeInfoWindow(infoButton);
    }

    @Override
    @MSTRLogInclude(tag = MSTRLogFeature.LinkDrill)
    public void onLinkDrill(DossierLink link) {
        if (link == null) {
            return;
        }
        String documentId = link.getDid();
        // The target id must pass isHex32Id. Otherwise an error is shown and no navigation occurs.
        if (!isHex32Id(documentId)) {
            showMessage(getString(R.string.INVALID_OBJECT_ID), true);
            return;
        }
        if (MstrLog.isInfoEnabled()) {
            MstrLog.info(String.format("Link drill start, source document name: \"%s\", target id: \"%s\", parameter json: %s", this.currentDocument.getTitleValue(), documentId, link.toJsonString()));
        }

        hideOverlays();
        resetFragmentStackForLink();
        DocumentInstance srcRXDocument = this.currentDocument.getDocument();
        link.setMessageID(srcRXDocument != null ? srcRXDocument.getName() : this.currentDocument.getPageKey());

        String urlSchema = link.getLinkURL();
        String exurlSchema = getString(R.string.platform_external_url_schema) + "://pr";
        // A link whose URL equals the external schema plus "://pr" is opened as a shared link, and
        // no fragment is pushed.
        if (exurlSchema.equals(urlSchema)) {
            openSharedLink(this.getLinkPathFor());

            return;
        }

        link.setSrcAnswerXML(srcRXDocument);
        link.setMessageID(this.currentDocument.getPageKey());
        DossierFragment fragment = new DossierFragment();
        fragment.setActionBarView(actionBarView);
        fragment.setName(documentId);
        fragment.setFromLinkDrill(true);
        fragment.setFitToScreen(false);
        fragment.setEntry(link);
        fragment.setDossierNavigable(link.isDossierNavigable());
        // The default is -1 when the link has no "showPrompts". A present value must be a decimal
        // integer string, or parseInt throws NumberFormatException.
        int showPromptCount = -1;
        if (link.getLinkParams() != null && link.getLinkParams().containsKey("showPrompts")) {
            showPromptCount = Integer.parseInt((String) link.getLinkParams().get("showPrompts"));
        }
        fragment.setShowPromptCount(showPromptCount);
        HashMap<String, Object> params = new HashMap<String, Object>();
        link.addToMap(params);
        Project targetProject = myApp.getAppConfig().findProject(params);
        // When no configured project matches the link parameters, the current document manager's
        // project is used.
        if (targetProject == null) {
            targetProject = getDocumentManager();
        }
        // This is a reference comparison. Only a different Project instance is logged as a drill
        // between projects.
        if (targetProject != getDocumentManager()) {
            if (this.currentDocument != null && this.currentDocument.getController() != null) {
                this.currentDocument.getController();
                Commander.logEvent(null, null, "URL API/Link Drill", null, "Link Between Projects", 1L, true);
            }
        }

        fragment.setProject(targetProject);
        this.currentDocument = fragment;

        pushFragment(fragment);

        // If the lifecycle is not yet RESUMED, the replace is deferred to ON_RESUME, because
        // committing after state is saved throws IllegalStateException. The observer removes
        // itself on the first ON_PAUSE.
        if (DialogManager.isInDialogMode() && isClosing) {
            Lifecycle.State state = getLifecycle().getCurrentState();
            if (state == Lifecycle.State.RESUMED) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.content_container, fragment, fragment.getObjectId());
                fragmentTransaction.commit();

            } else {
                getLifecycle().addObserver(new LifecycleEventObserver() {
                    @Override
                    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
                        switch (event) {
                            case ON_RESUME:
                                FragmentManager fragmentManager = getSupportFragmentManager();
                                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                fragmentTransaction.replace(R.id.content_container, fragment, fragment.getObjectId());
                                fragmentTransaction.commit();
                                break;
                            case ON_PAUSE:
                                source.getLifecycle().removeObserver(this);
                                break;
                            default:
                                break;
                        }
                    }
                });
            }
        }

        int ori = getResources().getConfiguration().orientation;
        setOrientation(ori);
        PerformanceMonitor monitor = PerformanceMonitor.getInstance();
        monitor.start();
        monitor.startRequest(PerformanceMonitor.RecordType.REQUEST, null);
        // Drilling is unblocked only after the new fragment is pushed and timing has started.
        this.isDrillBlocked = false;

        // Passes the source document key, or null when the source fragment had no document.
        this.executeDocument(Commander.isReportMode(), this.currentDocument, true, false, srcRXDocument != null ? srcRXDocument.getKey() : null);

        invalidateOptionsMenu();
    }

}
