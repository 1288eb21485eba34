package com.ralrerix.android.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import androidx.fragment.app.i_2;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.request.BaseRequestTask;
import com.ralrerix.android.share.ShareHelper;
import com.ralrerix.android.document.ClientInfo;
import com.ralrerix.android.document.DossierLink;
import com.ralrerix.android.config.Project;
import com.ralrerix.android.filter.model.DocumentSettings;
import com.ralrerix.android.dossier.error.DossierErrorHandler;
import com.ralrerix.android.dossier.error.ErrorAction;
import com.ralrerix.android.dossier.error.ErrorServer;
import com.ralrerix.android.dossier.model.DossierItem;
import com.ralrerix.android.dossier.ui.fragment.DossierDownloadManager;
import com.ralrerix.android.dossier.ui.view.PagePagerHelper;
import com.ralrerix.android.dossier.ui.view.export.ExportOptions;
import com.ralrerix.android.dossier.ui.view.export.MstrExportOptions;
import com.ralrerix.android.dossier.ui.view.librarySearch.LibrarySearchManager;
import com.ralrerix.android.infrastructure.DossierInstanceManager;
import com.ralrerix.android.infrastructure.FragmentStack;
import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.infrastructure.ReconcilerService;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.keyboard.TaskExecutor;
import com.ralrerix.android.memory.StabilityGuard;
import com.ralrerix.android.network.SubmitTransactions;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.ui.BannerUtils;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.ViewerDelegate;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.controller.DocumentViewerController;
import com.ralrerix.android.ui.fragment.DocumentFragment;
import com.ralrerix.android.ui.fragment.DossierFragment;
import com.ralrerix.android.ui.manipulation.ViewRotationTask;
import com.ralrerix.android.ui.view.PromptPanelManager;
import com.ralrerix.android.ui.view.RSDActionBarView;
import com.ralrerix.android.ui.view.selector.SelectorViewerBase;
import com.ralrerix.android.ui.view.transaction.IntentHandler;
import com.ralrerix.android.utils.ErrorEmailHelper;
import com.ralrerix.android.utils.JsonUtils;
import com.ralrerix.android.utils.LocaleFormatConfig;
import com.ralrerix.android.utils.logging.LogFeatureNames;
import com.ralrerix.android.utils.logging.MSTRLogFeature;
import com.ralrerix.android.utils.logging.MSTRLogInclude;
import com.ralrerix.android.utils.logging.MstrLog;
import com.ralrerix.android.utils.logging.PerfTimer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@MSTRLogInclude(tag = MSTRLogFeature.RSDExecution)
public class DocumentViewerActivity extends OptionsPopupActivity implements PromptPanelManager.PromptPanelCallback, DossierFragment.Callback, DocumentFragment.Listener,
        StabilityGuard.ErrorCallback, i_2.c_2, Commander.OverlayHost,
        Commander.DocumentHost, Commander.ViewHost, Commander.ToolbarHost, RSDActionBarView.ActionBarClickListener, PagePagerHelper.PageListener, DossierDownloadManager.DownloadCallback {

    /**
     * 3000 ms is 3 seconds.
     */
    private static long DEFAULT_TIMEOUT_MS = 3000L;

    View loadingView2;

    private DossierItem documentModel = null;

    DossierFragment currentDocument;

    private ArrayList<String> documentNames;

    private RSDActionBarView actionBarView;

    String pendingRequest;

    private ViewerDelegate viewerDelegate;

    /**
     * The initial capacity is 1; the list still grows as fragments are added.
     */
    private ArrayList<DossierFragment> documentStack = new ArrayList<>(1);

    private boolean isPaused = false;

    private boolean actionBarHidden = false;

    private boolean actionBarVisible = true;

    private boolean isDrillBlocked = false;

    private ReconcilerService.ReconcileObserver reconcileCallback;

    private int pendingCount = 0;

    private Map<String, StringCallback> callbacks = new HashMap<>();

    boolean hasPendingSwitch = false;

    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            runRefresh();
        }
    };

    private boolean checkSubscriptionCache = false;

    private String pendingUrl = null;

    boolean isFromLibrary = false;

    private String lastRequest;

    private IntentHandler transactionController;

    private String lastDossierId = null;

    private String actionLabel = null;

    private SelectorViewerBase.PopupDismissListener selectorCallback;

    private boolean errorShown = false;

    public interface StringCallback {
        void onResult(String size);
    }

    public interface ActivityLifecycleListener {
        void onActivityAttached(Activity dossierViewerActivity);

        void onActivityDetached(Activity dossierViewerActivity);

        void onActivityChanged(Activity dossierViewerActivity);
    }

    private void handleError(final ErrorServer error) {
        MstrLog.severe(error.toString());
        dErrorHandler.handleServerError(error, new DossierErrorHandler.ErrorActionListener() {
            @Override
            public void onPrimaryAction(ErrorAction action) {
                switch (action.actionType) {
                    case 0:
                        errorShown = true;
                        ErrorEmailHelper.handleServerError(DocumentViewerActivity.this, error, 19);
                        break;
                    case 1:
                        updateNavigationState();
                        dErrorHandler.removeCurrentView();
                        break;
                    case 2:
                        handleActionBarClick();
                        dErrorHandler.removeCurrentView();
                        break;
                }
            }

            @Override
            public void onSecondaryAction(ErrorAction action) {
                // This switch reads actionParam, not actionType. Only value 1 is handled; any
                // other value leaves the error view in place.
                switch (action.actionParam) {
                    case 1:
                        updateNavigationState();
                        dErrorHandler.removeCurrentView();

                        break;
                }
            }

            @Override
            public void onRetryAction(ErrorAction action) {
                // errorShown is set only by the type 0 primary action. It makes the next retry
                // skip back navigation once and is then cleared, so later retries behave normally.
                if (!errorShown) {
                    // || binds looser than &&. Go back when there is no current document at all,
                    // or when it is not fit-to-screen, has no document loaded and has no back
                    // target to return to.
                    if (currentDocument == null
                            || !currentDocument.isFitToScreen() && currentDocument.getDocument() == null && !currentDocument.hasBackTarget()) {
                        onBackPressed();
                    }
                }
                errorShown = false;
            }
        });
    }

    private void handleExecutionStatus(final DossierFragment fragment, String executionId, int status, boolean requestRender, final Project documentManager) {
        int mappedStatus = RequestHelper.mapCodeToType(status);
        fragment.setStatus(mappedStatus);
        // Render messages of type 1 for this execution id are dropped for every mapped status
        // except 4. Status 4 keeps any render already queued.
        if (mappedStatus != 4) {
            messageHandler.removeMessages(1, executionId);
        }
        fragment.setExecutionId(executionId);
        // 2 fetches prompts, 1 downloads results, 3 waits with no action. Every other status, 4
        // included, posts a render message only when requestRender is set.
        switch (mappedStatus) {
            case 2:
                showEmptyState(loadingView2, "Getting prompts...", true);
                fragment.setPromptsRequested(true);
                fragment.setFetchingPrompts(false);
                // The last argument feeds isOnlineState in requestPrompts. It is true only when
                // online, not fit-to-screen and not collapsed, and it forces answers to be
                // cleared.
                requestPrompts(executionId, false, false, fragment.getLayoutMode(), Commander.isOnline() && !fragment.isFitToScreen() && !fragment.isCollapsed());
                break;

            case 1:
                showEmptyState(loadingView2, "Getting results...", true);
                downloadResults(fragment, executionId, documentManager);
                break;

            case 3:
                break;

            default:
                if (requestRender) {
                    Message msg = messageHandler.obtainMessage(1);
                    msg.obj = fragment;
                    messageHandler.sendMessage(msg);
                }
                break;
        }
    }

    private void requestPrompts(final String executionId, final boolean stopLogging, final boolean uploadedFile, int layoutMode, boolean isOnlineState) {
        try {
            // Suppressed documents stop loading and show the unsupported-prompt error; no prompt
            // request is sent.
            if (currentDocument.isSuppressed()) {
                currentDocument.setLoading(false);
                showErrorDialog(getResources().getString(StringResourceIds.UNSUPPORTED_PROMPT), 0, false, currentDocument.isFitToScreen());
                return;
            }
            // With stopLogging set, no prompt timer is started, so none should be ended for this
            // request.
            if (!stopLogging) {
                PerfTimer.startTimer(LogFeatureNames.rsdExecutionName, "Get Prompts Request");
            }

            DossierLink filterSet = currentDocument.getFilterSet();
            // && binds tighter than ||, so this reads as (filter set present and needing server
            // application) or online state. An online state always forces clearing answers, even
            // with no filter set.
            boolean needsClearAnswers = filterSet != null && filterSet.requiresServerApplication() || isOnlineState;
            pendingRequest = RequestHelper.getPrompts(myApp, getDocumentManager(), executionId, new ContentRefresher(this, stopLogging, executionId, uploadedFile), currentDocument.isRestoring(), LocaleFormatConfig.getInstance().isLocaleChanged(), layoutMode, needsClearAnswers);
        } catch (InfrastructureException e) {
            showErrorDialog(e.getMessage(), 0, false, currentDocument.isFitToScreen());
        }
    }

    private void downloadResults(final DossierFragment fragment, String executionId, Project maybeProject) {
        fragment.setLoading(false);
        Commander.setDisableType(this, null);

        try {
            // A null project falls back to getDocumentManager(). The chosen value is final so the
            // response handler parses with the same project that issued the request.
            final Project project = maybeProject == null ? getDocumentManager() : maybeProject;
            String pendingDocument = FragmentStack.getTopPageId();
            String pageId = FragmentStack.getCurrentPageId();
            // an all-zero execution id means the document comes from the local cache
            final boolean hasDownload = executionId != null && !executionId.matches("0+");

            PerfTimer.startTimer(LogFeatureNames.rsdExecutionName, hasDownload ? "Data Download" : "Data Decompress");
            pendingRequest = RequestHelper.executeRWDocument(project, myApp, getTransaction().getValue(), ScreenUtils.getScreenWidth(this), ScreenUtils.getScreenHeight(this), executionId, isDocumentChanged(fragment.getObjectId()), pageId, pendingDocument, new SubmitTransactions.ResponseListener() {
                @Override
                public void reportProgress(int progress) {
                    Commander.setProgress(DocumentViewerActivity.this, progress);
                }

                @Override
                public void returnResponse(String response, boolean success) {
                    pendingRequest = null;
                    PerfTimer.endTimer(LogFeatureNames.rsdExecutionName, hasDownload ? "Data Download" : "Data Decompress");
                    // The response is handed to a DocumentLoadTask on TaskExecutor with fromCache
                    // false, so parsing stays off the calling thread.
                    runInBackground(fragment, response, success, project, false);
                }
            });
            // lastRequest keeps the request handle, while pendingRequest is cleared once the
            // response arrives.
            lastRequest = pendingRequest;
        } catch (InfrastructureException e) {
            showMessage(e.getMessage(), false);
        }
    }

    private void runInBackground(final DossierFragment fragment, String responseJson, boolean success, Project project, boolean fromCache) {
        TaskExecutor.execute(new DocumentLoadTask(this, fragment, responseJson, success, project, fromCache));
    }

    private void checkForUpdate(ClientInfo clientInfo, final boolean isPullToRefresh) {
        if (clientInfo == null) {
            return;
        }
        try {
            pendingRequest = RequestHelper.checkCache(myApp, clientInfo, getDocumentManager(), isPullToRefresh, new SubmitTransactions.ResponseListener() {
                @Override
                public void reportProgress(int progress) {
                }

                @Override
                public void returnResponse(String response, boolean success) {
                    try {
                        pendingRequest = null;
                        JSONObject json = JsonUtils.parseJson(response);
                        boolean needUpdate = json.optBoolean("needUpdate", false);
                        // JSON is parsed even for a failed response, and a non-JSON body ends in
                        // the JSON error message. Re-execution happens only when the call
                        // succeeded and the server reports needUpdate.
                        if (success && needUpdate) {
                            // The order matters: the pending switch is flagged and the current
                            // load cancelled before the fragment is marked pending. Only then is
                            // it re-executed from progress 0.
                            hasPendingSwitch = true;
                            cancelLoadRequest();
                            currentDocument.setUpdatePending(true);
                            Commander.setDisableType(DocumentViewerActivity.this, Commander.DisableType.EnumDisableTypeRefreshDocument);
                            Commander.setProgress(DocumentViewerActivity.this, 0);
                            startDocumentExecution(currentDocument, false, false, null, null, 0, false, true);
                        }
                    } catch (JSONException e) {
                        showMessage(getString(StringResourceIds.JSON_ERROR), true);
                        MstrLog.ignoreThrowable(e);
                    }
                }
            });
        } catch (InfrastructureException e) {
            MstrLog.ignoreThrowable(e);
        }
    }

    private void refreshDocument(ClientInfo clientInfo) {
        if (clientInfo == null) {
            return;
        }
        try {
            // Refresh-disable is set before the request. Every outcome except needUpdate must undo
            // it through stopRefresh and completeLoading.
            Commander.setDisableType(this, Commander.DisableType.EnumDisableTypeRefreshDocument);
            pendingRequest = RequestHelper.checkCache(myApp, clientInfo, getDocumentManager(), false, new SubmitTransactions.ResponseListener() {
                @Override
                public void reportProgress(int progress) {
                    // Ignored
                }

                @Override
                public void returnResponse(String response, boolean success) {
                    try {
                        pendingRequest = null;
                        JSONObject json = JsonUtils.parseJson(response);
                        if (success) {
                            boolean needUpdate = json.optBoolean("needUpdate", false);
                            if (needUpdate) {
                                Commander.setProgress(DocumentViewerActivity.this, 0);
                                // Only a successful needUpdate response keeps the refresh running
                                // and re-requests the document; progress restarts at 0.
                                requestDocument(false);
                            } else {
                                stopRefresh();
                                Commander.setProgress(DocumentViewerActivity.this, 100);
                                Commander.completeLoading(DocumentViewerActivity.this);
                            }
                        } else {
                            stopRefresh();
                            Commander.setProgress(DocumentViewerActivity.this, 100);
                            Commander.completeLoading(DocumentViewerActivity.this);
                        }
                    } catch (JSONException e) {
                        stopRefresh();
                        showMessage(getString(StringResourceIds.JSON_ERROR), true);
                        MstrLog.ignoreThrowable(e);
                    }
                }
            });
        } catch (InfrastructureException e) {
            // A request that cannot be issued only stops the refresh. No progress or completion is
            // reported.
            MstrLog.ignoreThrowable(e);
            stopRefresh();
        }
    }

    private void logExecutionFinished(DossierFragment fragment, boolean success, String message) {
        // A null fragment logs the name as "null". A null message is logged as an empty string.
        String docName = fragment == null ? null : fragment.getTitleValue();
        MstrLog.info(success ?
                String.format("[Document execution] finishes, document name: \"%s\", success: \"true\"", docName) :
                String.format("[Document execution] finishes, document name: \"%s\", success: \"false\", message: \"%s\"", docName, message == null ? "" : message));
        PerfTimer.endTimer(LogFeatureNames.rsdExecutionName, "Document Rendering");
        PerfTimer.removeTimer(LogFeatureNames.rsdExecutionName);
        // The per-action timer is closed only when startExecution set lastDossierId beforehand.
        if (!TextUtils.isEmpty(lastDossierId)) {
            MstrLog.infoWithTag(lastDossierId, String.format("[%s] ends, document name: \"%s\", success: \"%s\"", lastDossierId, docName, success ? "true" : "false"));
            PerfTimer.endTimer(lastDossierId, actionLabel);
            PerfTimer.removeTimer(lastDossierId);
        }
    }

    @Override
    public void exportAll(View triggerView, View menuView) {
        ExportOptions exportOptions = new MstrExportOptions();
        // "ALL" sets the download range to the whole document.
        exportOptions.setDownloadRange("ALL");
        exportDocument(triggerView, exportOptions);
    }

    @Override
    public void requestSharedLink(final SubmitTransactions.ResponseListener listener) {
        // Only single-entry documents are refreshed to obtain a fresh execution id. Any other
        // document reports success at once with an empty response.
        if (currentDocument.isSingleEntry()) {
            try {
                RequestHelper.refreshDocument(currentDocument.getDocument(), getDocumentManager(), new SubmitTransactions.ResponseListener() {
                    @Override
                    public void reportProgress(int progress) {
                    }

                    @Override
                    public void returnResponse(String response, boolean success) {
                        // No callback is made once the activity is finishing, or when no listener
                        // was given.
                        if (!isFinishing() && listener != null) {
                            if (success) {
                                String newExecutionId;
                                try {
                                    JSONObject json = JsonUtils.parseJson(response);
                                    // optString yields an empty string when "id" is absent, and
                                    // that value still replaces the execution id.
                                    newExecutionId = json.optString("id");
                                } catch (JSONException e) {
                                    listener.returnResponse(getString(StringResourceIds.JSON_ERROR), false);
                                    return;
                                }
                                currentDocument.setExecutionId(newExecutionId);
                                currentDocument.setRefreshPending(false);
                                listener.returnResponse("", true);
                            } else {
                                listener.returnResponse(response, false);
                            }
                        }
                    }
                });
            } catch (InfrastructureException e) {
                if (listener != null) {
                    listener.returnResponse(e.toString(), false);
                }
            }
        } else {
            if (listener != null) {
                listener.returnResponse("", true);
            }
        }
    }

    private void addToLibrary(View v) {

        DossierInstanceManager.getInstance().requestInstance(getDocumentManager().getProjectId(), getCurrentPageKey(), getMessageId(), new BaseRequestTask.EmptyRequestListener() {
            @Override
            public void onRequestSucceeded(BaseRequestTask task, Object result) {
                // Nothing is updated while finishing. The fragment and action bar change only when
                // Commander is ready, but the success banner shows either way.
                if (!isFinishing()) {
                    if (Commander.isReady()) {
                        currentDocument.setAddedToLibrary(true);
                        actionBarView.setAddToLibraryVisible(true);
                        try {
                            RequestHelper.fetchDocumentState(currentDocument.getPageId(), currentDocument.getPageKey(), currentDocument.getDataSource(), null);
                            currentDocument.getDocument().setFormat(currentDocument.getPageKey());
                        } catch (InfrastructureException e) {
                            MstrLog.ignoreThrowable(e);
                        }
                    }
                    BannerUtils.showFeedbackBanner(DocumentViewerActivity.this, (ViewGroup) findViewById(android.R.id.content), 0, String.format(getString(StringResourceIds.ADD_TO_LIBRARY_SUCCESS_MESSAGE), currentDocument.getTitleValue()), null);
                }
            }

            @Override
            public void onRequestFailed(BaseRequestTask task, InfrastructureException freshError) {
                showAddToLibraryError(freshError);
            }
        });
    }

    public void exportDocument(final View triggerView, final ExportOptions exportOptions) {
        final DossierItem document = getDocumentModel();
        if (document != null) {
            String mid = getMessageId();
            // A null, empty or all-zero message id cannot be exported with, so a fresh one is
            // fetched from the instance manager first.
            if (mid != null && mid.length() != 0 && !mid.matches("[0]+")) {
                ShareHelper.startExport(this, document, triggerView, mid, exportOptions);
            } else {
                DossierInstanceManager.getInstance().fetchInstanceMid(getDocumentManager().getProjectId(), getCurrentPageKey(), new DossierInstanceManager.InstanceCallback() {
                    @Override
                    public void onResult(boolean success, String resultMid) {
                        ShareHelper.startExport(DocumentViewerActivity.this, document, triggerView, resultMid, exportOptions);
                    }
                });
            }
        }
    }

    public void updateSelection(int newIndex, int newCount, String itemName) {
        DossierItem document = getDocumentModel();
        // Share content is updated only when a document model exists and Commander is ready.
        if (document != null && Commander.isReady()) {
            actionBarView.updateSharePopupContent(document, newIndex, newCount, itemName);
        }
    }

    private void bindMenuListener(DocumentViewerController controller) {
        controller.addViewerListener(new DocumentViewerController.ViewerControllerListener() {
            @Override
            public void onViewerChanged(DocumentViewerController viewerController) {
                // While the info window is showing, the action bar gets false instead of a state
                // refresh. The menu and layout are rebuilt in both cases.
                if (isInfoWindowControllerShowing()) {
                    getSupportActionBar().i(false);
                } else {
                    updateActionBarState();
                }
                invalidateOptionsMenu();
                setupLayoutForFragment(currentDocument);
            }
        });
    }

    @Override
    public void setActionBarVisible(boolean visible) {
        actionBarVisible = visible;
    }

    private void finishWithResult(boolean backToHome, boolean allowsBackToHome, boolean isHomePage) {
        // Offline, or when the current document has a back target, no result is set at all.
        if (!Commander.isOnline()) {
            return;
        }

        if (currentDocument != null && currentDocument.hasBackTarget()) {
            return;
        }

        Intent data = new Intent();

        boolean isFit = currentDocument != null && currentDocument.isFitToScreen();

        // Home-navigation extras are added only when back-to-home is enabled and the caller
        // disallows it or the document is not fit-to-screen. Otherwise RESULT_OK carries an empty
        // intent.
        if (MstrApplication.isBackToHomeEnabled()) {
            if (!allowsBackToHome || !isFit) {
                data.putExtra("BackToHomeScreen", backToHome);
                data.putExtra("goToHomePage", isHomePage);
            }
        }

        if (LibrarySearchManager.getInstance() != null)
            LibrarySearchManager.getInstance().reset();

        setResult(RESULT_OK, data);
    }

    @Override
    public void setSelectorCallback(SelectorViewerBase.PopupDismissListener listener) {
        selectorCallback = listener;
    }

    public void runWhenDocumentReady(Runnable runnable) {
        // With several sections the runnable is queued behind pending requests and silently
        // dropped when there is no current document or queue. Otherwise it runs on the UI thread,
        // and a null runnable is ignored.
        if (hasMultipleSections()) {
            if (currentDocument != null && currentDocument.getRequestQueue() != null) {
                ViewRotationTask task = new ViewRotationTask(null, null, runnable);
                currentDocument.getRequestQueue().enqueue(task);
            }
        } else {
            if (runnable != null) {
                runOnUiThread(runnable);
            }
        }
    }

    @Override
    public void startExecution(boolean isAnswerPrompts, boolean forceSwitchPage, final String newDocumentName, final int executionType) {
        // Setting lastDossierId here makes logExecutionFinished also end and remove the per-action
        // "Subsequent Action" timer under this tag.
        lastDossierId = MSTRLogFeature.TransactionAction.name;
        actionLabel = "Subsequent Action";
        MstrLog.info(String.format("[Document execution] starts, document name: \"%s\"", newDocumentName));
        PerfTimer.setTimerInfo(LogFeatureNames.rsdExecutionName, String.format("document name: \"%s\"", newDocumentName));
        PerfTimer.startTimer(LogFeatureNames.rsdExecutionName, "Server Execution Request");
        isDrillBlocked = false;
        // The previous document must be read before currentDocument is replaced below.
        // executeReport receives it as the context of the new execution; it is null when there was
        // no prior fragment.
        DossierFragment previousFragment = currentDocument;
        DocumentSettings previousDocument = previousFragment != null ? previousFragment.getDocument() : null;
        final DossierFragment fragment = new DossierFragment();
        fragment.setActionBarView(actionBarView);
        fragment.setDocumentName(newDocumentName);
        fragment.setNewExecution(true);
        fragment.setReloadRequired(true);
        // Execution mode is on only for execution type 3.
        fragment.setExecutionMode(executionType == 3);
        fragment.setProject(getDocumentManager());
        // The new fragment is pushed and made current before the request is sent. Response
        // handlers therefore act on the fragment captured here, not on whatever is current later.
        pushFragment(fragment);
        currentDocument = fragment;

        setOrientation(getResources().getConfiguration().orientation);
        Commander.setDisableType(this, Commander.DisableType.EnumDisableTypeExecuteDocument);
        try {
            pendingRequest = RequestHelper.executeReport(getDocumentManager(), newDocumentName, executionType, isAnswerPrompts, previousDocument, forceSwitchPage, true, new SubmitTransactions.ResponseListener() {
                @Override
                @MSTRLogInclude(tag = MSTRLogFeature.RSDExecution)
                public void returnResponse(String response, boolean success) {
                    pendingRequest = null;
                    try {
                        PerfTimer.endTimer(LogFeatureNames.rsdExecutionName, "Server Execution Request");
                        JSONObject json = JsonUtils.parseJson(response);
                        // A missing pendingDocument defaults to "0". Only ids that FragmentStack
                        // accepts as valid are stored on the fragment.
                        String pendingDocumentId = json.optString("pendingDocument", "0");
                        if (FragmentStack.isValidPageId(pendingDocumentId)) {
                            fragment.setPendingDocumentId(pendingDocumentId);
                        }
                        if (success) {
                            String id = json.optString("id");
                            // An all-zero id means the device cache served the document. It is
                            // only logged here; handleExecutionStatus and downloadResults treat
                            // the same id as cache input.
                            boolean isCurrent = id.matches("0+");
                            MstrLog.info(String.format(" Document \"%s\" is loaded from device cache: %s", newDocumentName, isCurrent ? "true" : "false"));

                            int status = json.optInt("status");
                            // requestRender is true so a ready status posts a render. The project
                            // is null, so downloadResults falls back to getDocumentManager().
                            handleExecutionStatus(fragment, id, status, true, null);
                        } else {
                            showErrorDialog(json.optString("message"), 0, true, fragment.isFitToScreen());
                        }
                    } catch (JSONException e) {
                        showErrorDialog(getString(StringResourceIds.JSON_ERROR), 0, true, fragment.isFitToScreen());
                        MstrLog.ignoreThrowable(e);
                    }
                }

                @Override
                public void reportProgress(int progress) {
                }
            });
        } catch (InfrastructureException e) {
            showErrorDialog(e.getMessage(), 0, false, fragment.isFitToScreen());
        }
        invalidateOptionsMenu();
    }
}
