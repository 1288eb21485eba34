package com.ralrerix.android.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.i_2;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.R;
import com.ralrerix.android.datamodel.PromptSet;
import com.ralrerix.android.datamodel.manager.DocumentManager;
import com.ralrerix.android.datamodel.prompt.Prompt;
import com.ralrerix.android.datamodel.rw.RWDocument;
import com.ralrerix.android.datamodel.rw.RWLayout;
import com.ralrerix.android.dossier.model.DossierModel;
import com.ralrerix.android.dossier.model.SharedLinkParser;
import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity;
import com.ralrerix.android.dossier.ui.fragment.DossierContentFragment;
import com.ralrerix.android.dossier.ui.view.DossierOverlayView;
import com.ralrerix.android.dossier.ui.view.DossierPageView;
import com.ralrerix.android.dossier.ui.view.PendingTransactionsPopup;
import com.ralrerix.android.events.EventDispatcher;
import com.ralrerix.android.infrastructure.ReconcilerService;
import com.ralrerix.android.infrastructure.RequestException;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.network.RequestExecutor;
import com.ralrerix.android.threading.MainThread;
import com.ralrerix.android.ui.BannerUtils;
import com.ralrerix.android.ui.DisplayUtils;
import com.ralrerix.android.ui.PerformanceMonitor;
import com.ralrerix.android.ui.UrlLinkHandler;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.controller.DocumentController;
import com.ralrerix.android.ui.controller.LayoutViewController;
import com.ralrerix.android.ui.controller.PopupController;
import com.ralrerix.android.ui.ErrorDialogs;
import com.ralrerix.android.ui.fragment.DocumentFragment;
import com.ralrerix.android.ui.fragment.DossierFragment;
import com.ralrerix.android.ui.view.FullScreenSelector;
import com.ralrerix.android.ui.view.PromptPanelManager;
import com.ralrerix.android.ui.view.RSDActionBarView;
import com.ralrerix.android.ui.view.transaction.TransactionController;
import com.ralrerix.android.ui.view.transaction.offline.TranspendingActivity;
import com.ralrerix.android.utils.JsonUtils;
import com.ralrerix.android.utils.ScreenCaptureHelper;
import com.ralrerix.android.utils.ToastUtils;
import com.ralrerix.android.utils.logging.MSTRLogFeature;
import com.ralrerix.android.utils.logging.MSTRLogInclude;
import com.ralrerix.android.utils.logging.MstrLog;
import com.ralrerix.android.utils.logging.PerfCategory;
import com.ralrerix.android.utils.logging.PerfLog;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@MSTRLogInclude(tag = MSTRLogFeature.RSDExecution)
public class DocumentViewerActivity extends OptionsPopupActivity implements
    PromptPanelManager.PromptPanelCallback, DossierFragment.Callback,
    DocumentFragment.Listener, EventDispatcher.EventListener, i_2.c_2,
    Commander.OverlayHost, Commander.DocumentHost, Commander.ViewHost, Commander.ToolbarHost,
    RSDActionBarView.ActionBarClickListener, DossierPageView.PageListener,
    DossierContentFragment.DownloadCallback {

  private ArrayList<String> documentNames;
  private String documentName;
  private DossierOverlayView overlayView;
  private RSDActionBarView actionbarView;
  private PendingTransactionsPopup documentView;
  private String lastLinkTarget;
  private int pendingOrientation;
  private View contentView;
  String pendingRequest;
  private String currentDocumentName;
  View loadingView;
  private int currentOrientation;
  private ReconcilerService.ReconcileObserver reconcileCallback;
  DossierFragment currentDocument;
  private TransactionController transactionController;
  private ScreenCaptureHelper screenshotHelper;
  private DossierFragment previousFragment;
  private ArrayList<ActivityLifecycleListener> activityListeners;
  private OrientationEventListener orientationListener;
  private UrlLinkHandler displayManager;
  private DossierModel documentModel = null;
  private ArrayList<DossierFragment> documentStack = new ArrayList<>(1);
  private boolean orientationTracking = false;
  private boolean actionBarHidden = false;
  private boolean autoRefreshEnabled = true;
  private boolean actionBarVisible = true;
  public int displayMode = 1;
  private Runnable refreshRunnable = new Runnable() {
    @Override
    public void run() {
      DocumentViewerActivity.this.onRefreshTick();
    }
  };
  private boolean checkSubscriptionCache = false;
  private boolean collaborationPending = false;
  private String pendingUrl = null;
  boolean isFromLibrary = false;

  /**
   * store listeners ArrayList for action bar view state change
   */
  private ArrayList<RSDActionBarView.StateListener> actionItems = new ArrayList<>();

  private boolean isClosing = false;

  public interface ActivityLifecycleListener {
    void onActivityStarted(Activity activity);

    void onActivityStopped(Activity activity);

    void onActivityDestroyed(Activity activity);
  }

  public interface ScreenshotCallback {
    void onBitmapReady(Bitmap bitmap);
  }

  private enum RefreshTimerState {
    ATRFSTNil,
    ATRFSTIdle,
    ATRFSTRunning,
    ATRFSTTerminated
  }

  // onCreate private functions

  private void handleLaunchIntent(final boolean applicationRestored) {
    boolean hasUrl = getExternalUrlParam(getIntent()) != null;

    // For a push-notification subscription, execution is blocked and deferred until the reconciler
    // reports back. The other two branches act immediately.
    if (getIntent().getBooleanExtra("isPushNotificationSubscription", false)) {

      // execution waits until the reconciler reports back, see reconcile callback below
      Commander.disableFor(this, Commander.DisableType.EnumDisableTypeExecuteDocument);

      final boolean urlParam = hasUrl;

      reconcileCallback = new ReconcilerService.ReconcileObserver() {

        @Override
        public void onReconciled() {
          // The observer removes itself after its first callback, so execution is dispatched at
          // most once per registration. It is skipped entirely if the activity is already
          // finishing.
          if (!isFinishing()) {
            dispatchExecution(applicationRestored, currentDocument, false, urlParam, null);
          }
          ReconcilerService.removeObserver(reconcileCallback);
        }
      };

      ReconcilerService.addObserver(reconcileCallback);

      // The application-level reconcile callback is cleared. Only the observer registered just
      // above drives execution from here on.
      myApp.setReconcileCallback((ReconcilerService.ReconcileObserver) null);
    } else if (getIntent().getBooleanExtra("reset_flag", false)) {
      reloadDocument(currentDocument, false);
    } else {
      // The closing flag is passed through only when ErrorDialogs.isReady() is also true.
      dispatchExecution(applicationRestored, currentDocument,
          ErrorDialogs.isReady() && isClosing, hasUrl, null);
    }
  }

  private void updateKeepScreenOn(boolean enabled) {
    // Keeping the screen on depends on the keep_screen_on_if_auto_refresh resource. When it is
    // false, this method does nothing.
    if (getResources().getBoolean(R.bool.keep_screen_on_if_auto_refresh)) {
      if (enabled) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      } else {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }
    }
  }

  private void setContentViewVisible(boolean visible) {
    View view = contentView;
    if (view != null) {
      view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
  }

  private void setActionBarHidden(boolean hidden) {
    actionBarHidden = hidden;
  }

  private void setOrientationTracking(boolean enabled) {
    orientationTracking = enabled;
    // orientationListener must be created before tracking is toggled.
    if (enabled) {
      orientationListener.enable();
    } else {
      orientationListener.disable();
    }
  }

  // region Public methods of DocumentHost

  /**
   * Resolve a dossier model from the host. If the host has none, a new one is built from the
   * current fragment.
   */
  @Override
  public DossierModel getDocumentModel() {
    // Personal view and page id are always taken from the current fragment, even when the host
    // already has a model.
    DossierModel model = getDossierModel();
    DossierFragment fragment = getCurrentFragment();

    if (model == null) {
      model = new DossierModel();
      model.setTitle(fragment.getTitleValue());
      model.setKey(getCurrentPageKey());
      // The project id falls back to an empty string when there is no document manager.
      model.setProjectId(getDocumentManager() != null ? getDocumentManager().getProjectId() : "");
      model.setCurrentPageKey(getCurrentPageKey());
      model.setType(fragment.isReportMode() ? 3 : 55);
    }
    model.setPersonalView(fragment.isPersonalView());
    model.setPageId(fragment.getPageId());
    return model;
  }

  // endregion

  // region Public WebView interfaces

  @Override
  public void onPromptsDone() {
    RelativeLayout actionBarLayout = getActionBarLayout();
    if (actionBarLayout != null) {
      RSDActionBarView.setButtonSelected(actionBarLayout.findViewById(R.id.rsd_reprompt_button),
          false);
    }
  }

  /**
   * Turns the auto-refresh of the current document on or off.
   *
   * @param enabled true if auto-refresh should be enabled.
   */
  public void setAutoRefresh(boolean enabled) {
    DossierFragment fragment = currentDocument;
    if (fragment != null) {
      fragment.setAutoRefresh(enabled);
    }
  }

  // endregion

  // region Public methods of documentHost interface

  @Override
  public void onDocumentRefresh() {
    loadDocument(false);
  }

  @Override
  public void updateActionBarState() {
    if (!Commander.isRenderedInline()) {
      boolean atRoot = isAtRootScreen();
      getSupportActionBar().d(!atRoot);
      getSupportActionBar().i(!atRoot);
    }
  }

  /**
   * Checks if the given document is different from the current one
   *
   * @param docName Document name to be checked against the current one
   *
   * @return true if the document name is different than the current document's name, or if the
   *     subscription cache has to be checked
   */
  private boolean isDocumentChanged(final String docName) {
    // A null current name always counts as a change, and checkSubscriptionCache forces true
    // regardless of the name.
    return (currentDocumentName == null) || !currentDocumentName.equals(docName)
        || checkSubscriptionCache;
  }

  /**
   * Handle a URL by passing it on to the Library.
   *
   * @param linkTo shared link to open
   */
  @Override
  public void openSharedLink(final String linkTo) {
    openSharedDossier(linkTo);
  }

  /**
   * Handle a URL Accepts a URL and tries to launch it in the Library
   *
   * @param linkTo shared link to open
   */
  public void openSharedDossier(final String linkTo) {
    // Only links the parser recognises are forwarded to the library. Anything else is ignored
    // without feedback.
    if (SharedLinkParser.parse(linkTo) != null) {
      // pass in the shared url to be opened inside the Dossier Library
      final Intent intent = new Intent(this, DossierLibraryActivity.class);
      int launchFlags = Intent.FLAG_ACTIVITY_NEW_TASK;
      // When an existing task is reused, the library is brought to the front instead of starting a
      // new task.
      if (ErrorDialogs.reuseExistingTask()) {
        launchFlags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
      }
      intent.addFlags(launchFlags);
      intent.setAction("MSTROpenSharedDossier");
      intent.putExtra("SharedLink", linkTo);
      startActivity(intent);
      if (!isInfoWindowDialogShowingOrBusy()) {
        updateView(false);
      }

    }
  }

  public boolean dismissPopupIfShowing(boolean dismissingBecauseTooltipIsShowing) {
    boolean result = false;

    PopupController groupbyController = getActiveController();

    if ((groupbyController != null) && groupbyController.isPopupShowing()) {
      result = true;
      groupbyController.dismissPopup(dismissingBecauseTooltipIsShowing);
    }

    return result;
  }

  public void updateView(boolean changeDocSelectedIndex) {
    closeDocument(changeDocSelectedIndex, false);
  }

  public void notifyActionBarListeners(boolean isInteractive) {
    for (int i = 0; i < this.actionItems.size(); i++) {
      this.actionItems.get(i).onStateChanged(isInteractive);
    }
  }

  @Override
  public void refreshPanel() {
    Commander commander = currentDocument.getCommander();
    LayoutViewController pdm = commander == null ? null : commander.getLayoutController();
    DocumentController docController = pdm == null ? null : pdm.getDocumentController();
    if (docController != null) {
      docController.reloadPanel();
    }
  }

  public void setActionBarVisible(boolean isVisible) {
    ActionBar bar = getSupportActionBar();

    // The method acts only when bar.q() differs from isVisible. A hide request is ignored while
    // actionbarView is pinned, and listeners are notified only when a show or hide call is made.
    if (bar.q() != isVisible) {
      if (isVisible) {
        bar.t();
        notifyActionBarListeners(true);
      } else if ((actionbarView == null) || !actionbarView.isPinned()) {
        bar.o();
        notifyActionBarListeners(false);
      }

      if (actionbarView != null) {
        actionbarView.refreshLayout();
      }
    }
  }

  public void showFilterPopup(boolean isPrompt) {
    // dismiss anything that may already be displayed
    dismissPopupIfShowing(false);

    // In popup transaction mode, the pending transactions are shown in a popup. Otherwise a
    // separate activity is started with request code 1.
    if (Commander.isPopupTransactionMode()) {
      if (documentView == null) {
        documentView = new PendingTransactionsPopup();
        // The dismiss listener is attached once, when the popup is first created, and is reused on
        // later shows.
        documentView.setOnDismissListener(new PopupWindow.OnDismissListener() {
          @Override
          public void onDismiss() {
            openDownloads((String) null, (String) null);
          }
        });
      }

      if (!documentView.isShowing()) {

        DocumentManager documentMgr = currentDocument.getDocumentManagerRef();

        // Running transactions needs a document that is idle and not read-only, and the app must
        // not be in read-only mode.
        boolean runEnabled =
            Commander.isPopupTransactionMode() && !currentDocument.isBusy()
                && !currentDocument.isReadOnly()
                && !myApp.getAppConfig().getGeneralSettings().isReadOnlyMode();
        // The popup sits below both the status bar and the action bar. The activity path passes
        // only the action bar height.
        int offsetY = DisplayUtils.getStatusBarHeight(this) + DisplayUtils.getActionBarHeight(this);


        documentView.show(this, documentMgr, currentDocument.getObjectId(), runEnabled, isPrompt,
            offsetY);

      }

      if (Commander.isRenderedInline()) {
        RSDActionBarView.setButtonSelected(findViewById(R.id.rsd_offline_trans_button),
            documentView.isShowing());
      }
    } else {
      Intent i = new Intent(this, TranspendingActivity.class);
      i.putExtra("offsetY", DisplayUtils.getActionBarHeight(this));
      i.putExtra("currentDocumentId", currentDocument.getDocument().getDocumentId());
      i.putExtra("isURLApi", isPrompt);

      startActivityForResult(i, 1);

      // Skips the enter transition when the app has transition animations disabled.
      if (MstrApplication.getInstance().isTransitionAnimationDisabled()) {
        overridePendingTransition(0, 0);
      }
    }
  }

  /**
   * Capture screenshot and open annotation activity
   */
  private void captureScreenshot(final boolean isForShare, final String docName) {
    // From Lollipop on, capture is asynchronous and the result arrives through the callback. Older
    // versions capture the current view synchronously at scale 1.0.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      if (screenshotHelper == null) {
        screenshotHelper = ScreenCaptureHelper.create(this);
      }

      screenshotHelper.setCallback(new ScreenCaptureHelper.CaptureCallback() {
        @Override
        public void onCaptureSuccess(final Bitmap bitmap) {
          openAnnotationActivity(bitmap, isForShare, docName);
        }

        @Override
        public void onCaptureFailed() {
          // The failure toast is posted to the main thread, because the failure callback may not
          // arrive on it.
          MainThread.post(new Runnable() {
            @Override
            public void run() {
              int msgId;
              // Error codes up to 3 get the "failed" message; higher codes get the "unsupported"
              // message.
              if (ScreenCaptureHelper.errorCode <= 3) {
                msgId = isForShare ? R.string.RSD_SCREENSHOT_SHARING_FAILED
                    : R.string.RSD_ANNOTATION_FAILED;
              } else {
                msgId = isForShare ? R.string.RSD_SCREENSHOT_SHARING_UNSUPPORTED
                    : R.string.RSD_ANNOTATION_UNSUPPORTED;
              }
              ToastUtils.MstrToast.makeText(DocumentViewerActivity.this, msgId, 0).show();
            }
          });
        }
      });
    } else {
      Bitmap bitmap = captureCurrentView(1.0f, 1.0f);
      openAnnotationActivity(bitmap, isForShare, docName);
    }

  }

  private int computeRotationOrientation(int orientation) {
    int rotation = -1;
    // Angles are in degrees. Near upright or upside down (350–360, 0–10, 170–190), the current
    // rotation state is kept. Near 90 or 270 (80–100, 260–280), the state flips: 1 becomes 2, and
    // any other value becomes 1. Angles in the gaps, such as 45 or 135, return -1. For example, 95
    // with a state of 1 gives 2.
    if ((orientation >= 350 && orientation <= 360) || (orientation >= 0 && orientation <= 10)
        || (orientation >= 170 && orientation <= 190)) {
      rotation = getRotationState();
    } else if ((orientation >= 80 && orientation <= 100)
        || (orientation >= 260 && orientation <= 280)) {
      rotation = getRotationState();
      if (rotation == 1) {
        rotation = 2;
      } else {
        rotation = 1;
      }
    }
    return rotation;
  }

  /**
   * Set up the action bar for the layouts of the given fragment.
   *
   * @param fragment The top level DossierFragment on screen
   */
  private void setupLayoutForFragment(DossierFragment fragment) {
    if (Commander.isRenderedInline()) {
      actionbarView.setUpForLayout(fragment);
    } else if (isRsdIdle()) {
      updateActionBarTitle();
    } else if (fragment.getDocument() != null) {
      List<RWLayout> pages =
          DocumentController.getLayouts(fragment.getDocument(), getTransaction());
      // Zero or one page needs only the title. Two or more pages show the layout selector.
      if (pages.size() <= 1) {
        updateActionBarTitle();
      } else if (pages.size() > 1) {
        showLayoutSelector(null, fragment.getCommander());
      }
    }
  }

  protected void setOrientation(int orientation) {
    this.currentOrientation = orientation;
    // Only the value 1 maps to portrait; every other value maps to landscape.
    RWDocument.DocOrientation docOrientation = currentOrientation == 1
        ? RWDocument.DocOrientation.EnumRWDocOrientationTypePortrait
        : RWDocument.DocOrientation.EnumRWDocOrientationTypeLandscape;
    if (currentDocument != null) {
      currentDocument.setOrientation(docOrientation);
    }
  }

  /**
   * Push the fragment setup previously.
   */
  public void pushFragment(boolean animate) {
    // If the only stacked fragment is already previousFragment, just the title and the optional
    // animation are refreshed. No fragment transaction is run.
    if (documentStack != null && documentStack.size() == 1
        && documentStack.get(0) == previousFragment) {
      setActionBarTitle(previousFragment.getTitleValue());
      if (animate) {
        previousFragment.playEnterAnimation(this);
      }
      return;
    }
    if (getActionBarLayoutHolder() != null) {
      getActionBarLayoutHolder().dismiss();
    }
    // The first entry is dropped before the new fragment is appended, so the pushed fragment is
    // always last.
    if (documentStack.size() > 0) {
      documentStack.remove(0);
    }
    documentStack.add(previousFragment);

    // Begin the transaction
    androidx.fragment.app.p transaction = getSupportFragmentManager().a();

    transaction.b(R.id.content_container, previousFragment);

    // Complete the changes added above
    transaction.a();
    setCurrentFragment(previousFragment);

    ArrayList<String> activeDocsKeys = new ArrayList<>();
    // Every entry except the last gets status "0", and its key is collected for the selection
    // update or the background run.
    for (int index = 0; index < (documentStack.size() - 1); index++) {
      activeDocsKeys.add(documentStack.get(index).getDocumentKey());
      documentStack.get(index).setStatus("0");
    }

    // A fragment that already holds its document can update the selection and animate now.
    // Otherwise the animation is deferred until loading finishes.
    if (previousFragment.getDocument() != null) {
      // the document is already loaded
      updateSelection(activeDocsKeys, previousFragment.getDocumentKey());
      if (animate) {
        previousFragment.playEnterAnimation(this);
      }
    } else {
      if (animate) {
        previousFragment.setAnimateOnLoad(true);
      }
      runInBackground(activeDocsKeys);
    }

    trimDocumentStack();
  }

  @Override
  public void onPageChanged() {
    // Counts page changes and clears any banner left from the previous page.
    displayMode++;

    ViewGroup parent = (ViewGroup) findViewById(android.R.id.content);
    BannerUtils.dismissBanner(parent, (BannerUtils.BannerListener) null);
  }

  /**
   * Set up the layout to support full screen these includes setup view bounds and contribute
   * different action bar layout.
   *
   * @param fragment the fragment to show in full screen
   */
  private void setupFullScreen(DossierFragment fragment) {
    if (Commander.isRenderedInline()) {
      actionbarView.setUpForFullScreen(fragment);
    } else {

      // The method returns before the document stack is released if any link to the full-screen
      // selector is missing. A null document returns only after the release.
      if (fragment == null
          || fragment.getCommander() == null
          || fragment.getCommander().getLayoutController() == null
          || fragment.getCommander().getLayoutController().getFullScreenSelector() == null) {
        return;
      }
      RWDocument document = fragment.getDocument();

      releaseDocumentStack();

      if (document == null) {
        return;
      }

      // The filter selector is shown only for a full-screen fragment that has a filter panel. A
      // fragment that is not full screen always gets the action bar made visible.
      boolean isReportOrDocNotRefreshed = fragment.isFullScreen();
      boolean isFilterEnabled = isReportOrDocNotRefreshed && fragment.hasFilterPanel();
      if (isReportOrDocNotRefreshed) {
        if (isFilterEnabled) {
          FullScreenSelector fss =
              fragment.getCommander().getLayoutController().getFullScreenSelector();
          if (!fss.isShowing()) {
            fss.show(getRootView(), getActionBarLayoutParams());
          }
        }
        if (getSupportActionBar().q()) {
          updateNavigationState();
        }
      } else {
        setActionBarVisible(true);
      }
    }
  }

  // endregion

  // region Public methods of ActionBarStateProvider interface
  @Override
  public boolean isInteractive() {
    return actionBarVisible;
  }

  @Override
  public void addActivityListener(ActivityLifecycleListener listener) {
    // Synchronised on the activity. The list is created lazily, and a listener that is already
    // registered is not added twice.
    synchronized (this) {
      if (activityListeners == null) {
        activityListeners = new ArrayList<>(1);
      }

      if (!activityListeners.contains(listener)) {
        activityListeners.add(listener);
      }
    }
  }

  // endregion

  //region IDocumentController

  @Override
  public void requestDocument(boolean forceReset) {
    beginRequest();
    // start loading the document now
    try {
      final DossierFragment fragment = currentDocument;
      pendingRequest = RequestHelper.refreshDocumentAndDownload(this,
          getTransaction().getValue(), currentDocument.getDocument(),
          getDocumentManager(), myApp, forceReset, fragment.getDocumentKey(),
          new RequestExecutor.ResponseListener() {
            @Override
            public void returnResponse(String response, boolean success) {
              // A response for a fragment that is no longer current is dropped. pendingRequest is
              // cleared on both paths, so a stale reply never leaves a request marked as
              // outstanding.
              if (fragment != currentDocument) {
                pendingRequest = null;
                return;
              }
              pendingRequest = null;

              try {
                JSONObject object = JsonUtils.parseJson(response);
                // An empty JSON object means there is nothing to render, so progress is completed
                // at 100 instead of handling a document.
                if (object.length() > 0) {
                  handleDocumentResponse(fragment, response, success, null, false);
                } else {
                  Commander.updateProgress(DocumentViewerActivity.this, 100);
                  Commander.finishProgress(DocumentViewerActivity.this, true, false, false);
                }
              } catch (JSONException e) {
                showMessage(getString(R.string.JSON_ERROR), true);
              }
            }

            @Override
            public void reportProgress(int progress) {
              // Progress is shown only while the activity is alive and the requesting fragment is
              // still current, so a superseded request cannot move the progress bar.
              if (!isFinishing()) {
                if (fragment == currentDocument) {
                  Commander.updateProgress(DocumentViewerActivity.this, progress);
                }
              }
            }
          });
    } catch (RequestException e) {
      showMessage(e.getMessage(), false);
    }
    invalidateOptionsMenu();
  }

  @Override
  public UrlLinkHandler getLinkHandler() {
    // Created on first use and reused afterwards.
    if (displayManager == null) {
      displayManager = new UrlLinkHandler(this, this);
    }
    return displayManager;
  }

  public void loadDocument(boolean forceReset) {
    RWDocument document = currentDocument.getDocument();
    String docName = document.getName();

    currentDocument.setRefreshed(true);

    // Prompts are copied from the document only when the fragment has none. If both are null, the
    // document model is loaded instead of binding elements.
    if (null == currentDocument.getPrompts()) {
      currentDocument.setPrompts(document.getPrompts());
    }

    if (null != currentDocument.getPrompts()) {
      if ((loadingView != null) && (loadingView.getVisibility() == View.VISIBLE)) {
        loadingView.setVisibility(View.GONE);
      }

      Commander.showProgress(this);

      DossierFragment currentDoc = currentDocument;
      currentDoc.bindElements(currentDoc.getPrompts(), forceReset, this);
    } else {
      loadDocumentModel(docName, false, false, -1, false);
    }
  }

  private void removeFragment(DossierFragment fragment) {
    // A null fragment is ignored. A removed fragment is detached and marked with status "0".
    if (fragment != null) {
      fragment.detach();
      documentStack.remove(fragment);
      fragment.setStatus("0");
    }
  }

  @Override
  public void setContentTopMargin(boolean withActionBar) {
    View decorView = getWindow().findViewById(android.R.id.content);
    ViewGroup contentContainer =
        (ViewGroup) decorView.findViewById(R.id.content_container);

    int topMargin = withActionBar ? DisplayUtils.getActionBarHeight(this) : 0;
    FrameLayout.LayoutParams params =
        (FrameLayout.LayoutParams) contentContainer.getLayoutParams();
    // The layout is updated only when the margin changes or no params exist yet, which avoids
    // redundant layout passes.
    if (params == null || params.topMargin != topMargin) {
      if (params == null) {
        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT);
      }
      params.topMargin = topMargin;

      ViewGroup v = (ViewGroup) contentContainer.getParent();
      v.updateViewLayout(contentContainer, params);
    }
  }

  @Override
  public boolean onPromptResult(boolean isRefresh) {
    Prompt prompt;

    boolean isPromptReadyToAnswer = true;
    PromptSet docPrompt = currentDocument.getPrompts();
    if (docPrompt != null) {
      // Every prompt must be valid before answers are sent. A single invalid prompt shows the
      // global error toast and returns false.
      for (Prompt element : docPrompt.getPromptList()) {
        prompt = element;
        if (!prompt.isValid()) {
          isPromptReadyToAnswer = false;
        }
      }
    }

    if (isPromptReadyToAnswer) {
      // Passing null here, unlike the push-notification path, does not name a specific disable
      // type.
      Commander.disableFor(this, null);

      PerformanceMonitor monitor = PerformanceMonitor.getInstance();
      monitor.reset();
      monitor.addEvent(PerformanceMonitor.EventType.REQUEST, null);
      PerfLog.start(PerfCategory.EXECUTION, "Answer Prompts Request");

      try {
        pendingRequest = RequestHelper.answerPrompts(myApp, getDocumentManager(),
            currentDocument.getPageId(), currentDocument.getPrompts(), false,
            currentDocument.isReprompt(),
            new RequestExecutor.ResponseListener() {
              @Override
              public void returnResponse(String response, boolean success) {
                pendingRequest = null;

                try {
                  PerfLog.end(PerfCategory.EXECUTION, "Answer Prompts Request");
                  JSONObject jsonObj = JsonUtils.parseJson(response);
                  if (success) {
                    currentDocument.setPromptsAnswered(true);
                    String jobId = jsonObj.optString("id");
                    int httpStatus = jsonObj.optInt("status");
                    handleExecutionStatus(currentDocument, jobId, httpStatus, true, null);
                  } else {
                    int httpStatus = jsonObj.optInt("status");
                    int mstrCode = jsonObj.optInt("code");
                    String errorMessage = jsonObj.optString("message");
                    // HTTP 502 and 503 are reported by their status code. Any other failure is
                    // reported by the server's own error code.
                    showErrorDialog(errorMessage, httpStatus >= 502
                        && httpStatus <= 503 ? httpStatus : mstrCode, true,
                        false);
                  }
                } catch (JSONException e) {
                  showMessage(getString(R.string.JSON_ERROR), true);
                  MstrLog.ignoreThrowable(e);
                }
              }

              @Override
              public void reportProgress(int progress) {
              }
            });
      } catch (RequestException e) {
        showMessage(e.getMessage(), false);
      }
    } else {
      ToastUtils.MstrToast.makeText(this, R.string.PROMPT_GLOBAL_ERROR_MESSAGE, 0)
          .show();
    }

    return isPromptReadyToAnswer;
  }
}
