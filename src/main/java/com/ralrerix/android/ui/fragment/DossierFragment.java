/*
 * Holds the per-document state of a dossier viewer screen: the loaded DocumentSettings and its
 * layout keys, prompt answers, a reusable prompt dialog and a one-permit load semaphore, plus many
 * flags that the viewer activity sets and reads. setDocument installs a document and derives from
 * it the page key, the orientation and the current layout key. setElementList then decides whether
 * the data needs a refresh, and handlePrompts either reports answers straight back to the activity
 * or shows the prompt dialog. The view is a single container, inflated once and reused, into which
 * attachView binds document views through a lazily created PagePagerHelper. clearView and
 * resetDocument tear the document down and release the semaphore that acquireLoadSemaphore blocks
 * on.
 */
package com.ralrerix.android.ui.fragment;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.collaboration.core.CollaborationManager;
import com.ralrerix.android.document.DossierLink;
import com.ralrerix.android.answers.EntryList;
import com.ralrerix.android.config.Project;
import com.ralrerix.android.filter.model.ContainerNode;
import com.ralrerix.android.filter.model.DocumentModel;
import com.ralrerix.android.filter.model.DocumentSettings;
import com.ralrerix.android.filter.model.FormattedNode;
import com.ralrerix.android.dossier.ui.view.PagePagerHelper;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.ui.PerformanceMonitor;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.adapter.ChapterListAdapter;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.controller.DefaultViewerController;
import com.ralrerix.android.ui.controller.DocumentViewerController;
import com.ralrerix.android.ui.controller.LayoutController;
import com.ralrerix.android.ui.controller.SectionViewerController;
import com.ralrerix.android.ui.manipulation.LayoutSwitchTask;
import com.ralrerix.android.ui.model.DataSource;
import com.ralrerix.android.ui.view.PromptDialog;
import com.ralrerix.android.ui.view.PromptPanelManager;
import com.ralrerix.android.utils.logging.MstrLog;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Semaphore;

import org.json.JSONObject;

/**
 * Most fields are plain state with a getter or setter. The methods with logic are the ones that
 * read the document, the prompt dialog, the view helper or the semaphore.
 */
public class DossierFragment extends Fragment {

    public static int MODE_ONE = 1;
    /**
     * isDisplayModeTwo compares displayMode with 2, which is this constant's value.
     */
    public static int MODE_TWO = 2;
    /**
     * Stays "0" until a page id, pending document id or execution id is set. setPersonalView sends
     * its flag to the transport under this id.
     */
    private String pageId = "0";
    private String objectId;
    private String title;
    private Project dataSource;
    private boolean pendingAction = false;
    private boolean fitToScreen;
    private boolean fullScreen = false;
    private boolean shown = false;
    private View containerView;
    private DossierLink filterSet;
    /**
     * setDocument sets this from the document's message id, and resetDocument sets it again just
     * before dropping the document, so the value outlives the document.
     */
    private String pageKey;
    private String sessionKey;
    /**
     * ensureViewHelper creates the helper when it is first needed. Methods that only act on an
     * existing helper do nothing until then.
     */
    private PagePagerHelper viewHelper;
    private boolean elementsLoaded = false;
    /**
     * Once true, this stays true until setNeedsRefresh(false) is called or setElementList is given
     * a non-empty list.
     */
    private boolean needsRefresh = false;
    /**
     * Starts at -1. handlePrompts clears prompt selections while the mode is below 1, and the
     * prompt dialog receives this value as its mode.
     */
    private int layoutMode = -1;
    /**
     * Holds the last layout key read from a document. getDocumentId falls back to it after
     * resetDocument drops the document; it is empty before any document is set.
     */
    private String lastDocId = "";
    protected SectionViewerController presenter;
    private PromptDialog alertDialog;
    /**
     * Caches the layout node for the document's current layout key. updateCurrentDocument replaces
     * it when that key changes.
     */
    private FormattedNode currentDocument;
    private boolean collapsed = false;
    private boolean pressed = false;
    private boolean suppressed = false;
    private boolean reportMode = false;
    /**
     * Set from the activity in onActivityCreated when the activity implements Callback, or through
     * setListener. resetDocument clears it, after which onStop no longer reports.
     */
    private Callback listener;
    /**
     * Carried across documents: setDocument replaces it only when the new document's layout node
     * has an orientation.
     */
    private DocumentSettings.DocOrientation docOrientation;
    private AbstractStubFragment fragmentRef;
    private Commander controller;
    private DocumentSettings document;
    /**
     * Has one permit and is created in onCreate. Before that, the acquire and release helpers do
     * nothing.
     */
    private Semaphore loadSemaphore;
    private boolean loading = false;
    private boolean personalView = true;
    private int displayMode;
    /**
     * Holds the page key of the last document set. setElementList reads it to decide whether a
     * refresh is needed.
     */
    private String previousKey = "";
    private boolean closed = false;
    private boolean previousRestoring = false;
    private boolean enabled = true;
    /**
     * The layout key this fragment shows. updateCurrentKey replaces it with the document's key
     * when it is empty or invalid, and restoreLayout switches back to it.
     */
    private String currentKey = "";
    private EntryList elementList;
    private JSONObject jsonDefinition;

    /**
     * The hosting activity implements this to learn when the fragment stops; onStop calls it.
     */
    public interface Callback {
        void onFragmentStopped(DossierFragment fragment);
    }

    private boolean backAllowed = false;

    /**
     * Creates the helper on the first call. attachView, setCurrentPage and setChapterAdapter go
     * through here, so they always have a helper.
     */
    private void ensureViewHelper() {
        if (viewHelper == null) {
            viewHelper = new PagePagerHelper(this);
        }
    }

    private void updateCurrentKey() {
        // There is nothing to validate the key against until a document is set.
        if (document == null) return;

        DocumentModel layout = document.getDefinition();
        // && binds tighter than ||, so the key is replaced when it is empty, when report mode is
        // on, or when a layout exists and has no node for the key. Without a layout, a non-empty
        // key is kept outside report mode. Example: with currentKey "K2" and a layout holding only
        // K1, the key becomes the document's current layout key.
        if (TextUtils.isEmpty(currentKey) || isReportMode() || layout != null && layout.findNode(currentKey) == null) {
            currentKey = document.getCurrentLayoutKey();
        }
    }

    /**
     * Returns zero until onCreateView or attachView has created the container.
     */
    public int getChildCount() {
        if (containerView == null) return 0;
        return ((ViewGroup) containerView).getChildCount();
    }

    /**
     * Copies the document's current layout key into lastDocId on every call, so the value survives
     * resetDocument. It is empty before the first document.
     */
    public String getDocumentId() {
        if (document != null) {
            lastDocId = document.getCurrentLayoutKey();
        }
        return lastDocId;
    }

    /**
     * Keeps currentDocument in step with the document's current layout key. hasFavoriteFlag and
     * hasLinks call it before reading node flags.
     */
    private void updateCurrentDocument() {
        if (document == null) return;

        // Looks up the node again only when the title changed. Without a layout there is no node.
        if (currentDocument == null || !(document.getCurrentLayoutKey().equals(currentDocument.getNodeKey()))) {
            DocumentModel layout = document.getDefinition();
            // The result is null when the layout lacks that key, so callers check for null before
            // reading flags from the node.
            currentDocument = layout != null ? layout.findNode(document.getCurrentLayoutKey()) : null;
        }
    }

    public boolean hasDocument() {
        return this.getDocument() != null;
    }

    /**
     * With a document, the node is looked up live, and the method returns null if the layout or
     * node is missing, without falling back. Only when there is no document (for example after
     * resetDocument) does it use the cached currentDocument.
     */
    public DocumentSettings.DocOrientation getDocumentStatus() {
        if (document != null) {
            DocumentModel layout = document.getDefinition();
            if (layout != null) {
                FormattedNode node = layout.findNode(document.getCurrentLayoutKey());
                if (node != null) {
                    return node.getOrientation();
                }
            }
        } else if (currentDocument != null) {
            return currentDocument.getOrientation();
        }
        return null;
    }

    /**
     * Example: project id P, object id O and layout key K give "P:O:K". In a collaborative project
     * the layout key is left out, giving "P:O", so all layouts share one entry. dataSource must be
     * set before this is called.
     */
    public String getCacheKey() {
        if (CollaborationManager.getInstance().isCurrentProjectCollaborative()) {
            return dataSource.getProjectId() + ":" + objectId;
        }
        return dataSource.getProjectId() + ":" + objectId + ":" + getDocumentId();
    }

    public DocumentSettings.DocOrientation getDocOrientation() {
        return docOrientation;
    }

    public String getObjectId() {
        return objectId;
    }

    /**
     * True when the document's current layout key equals the fragment's currentKey. Both are empty
     * if no document was ever set.
     */
    public boolean isSameDocument() {
        String docId = getDocumentId();
        String currentDocId = getCurrentKey();
        return Objects.equals(docId, currentDocId);
    }

    public String getPageId() {
        return pageId;
    }

    public String getTitleValue() {
        return title;
    }

    /**
     * Falls back to the object id when the title is null or empty.
     */
    public String getDisplayTitle() {
        String title = getTitleValue();
        if (TextUtils.isEmpty(title)) {
            title = getObjectId();
        }
        return title;
    }

    public DossierLink getFilterSet() {
        return filterSet;
    }

    public String getPageKey() {
        return pageKey;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public Project getDataSource() {
        return dataSource;
    }

    public int getLayoutMode() {
        return layoutMode;
    }

    public EntryList getElementList() {
        return elementList;
    }

    public AbstractStubFragment getFragmentRef() {
        return fragmentRef;
    }

    public JSONObject getJsonDefinition() {
        return jsonDefinition;
    }

    /**
     * Calling this is not a pure query. Returns false when no dialog is showing; otherwise the
     * back press goes first to the dialog's sub-panel.
     */
    public boolean isAlertShowing() {
        if (alertDialog != null && alertDialog.isShowing()) {

            // A sub-panel that handles the back press keeps the dialog open, and the method
            // returns true.
            if (alertDialog.handleBackIfSubPanel()) return true;

            // Otherwise the dialog is closed, and the result is pendingAction.
            alertDialog.dismiss();

            return isPendingAction();
        }
        return false;
    }
    /**
     * Makes the same call as isAlertShowing, with the same dismiss side effect.
     */
    public boolean isAlertShowingAgain(){
        return isAlertShowing();
    }
    /**
     * Looks only for the groupByElements key in the link parameters. Returns false when there is
     * no link or no parameter map.
     */
    public boolean hasGroupByElements() {
        if (filterSet == null) return false;
        Map<String, String> linkParams = filterSet.getLinkParams();
        return linkParams != null && linkParams.containsKey("groupByElements");
    }

    public boolean isFitToScreen() {
        return fitToScreen;
    }

    public boolean isPersonalView() {
        return personalView;
    }

    /**
     * Needs both the flag set through setFavoriteFlag and a current node that shows the page-by
     * bar. It refreshes the cached node first.
     */
    public boolean hasFavoriteFlag() {
        updateCurrentDocument();
        return favoriteFlag && currentDocument != null && currentDocument.isDisplayPageByBar();
    }

    public boolean isSuppressed() {
        return suppressed;
    }

    /**
     * A non-null element list counts as loaded even when the flag is false.
     */
    public boolean hasElementsLoaded() {
        return elementsLoaded || elementList != null;
    }

    /**
     * Ignores a null view. controller must be set, because if onCreateView has not made the
     * container yet, it is inflated from the controller's activity. The helper then binds the view
     * into the container together with the document controller.
     */
    public void attachView(View view) {
        if (view != null) {
            if (containerView == null) {
                containerView = controller.getActivity().getLayoutInflater().inflate(LayoutRes.fragment_container, null);
            }
            ensureViewHelper();
            DocumentViewerController viewer = this.controller.getDocumentController();
            viewHelper.bind(containerView, view, viewer);
        }
    }

    public boolean hasBackTarget() {
        return backTarget;
    }

    /**
     * Needs loaded elements plus a current node that shows the reprompt icon.
     */
    public boolean hasLinks() {
        updateCurrentDocument();
        return elementsLoaded && currentDocument != null && currentDocument.isDisplayRepromptIcon();
    }

    public boolean isBackAllowed() {
        return backAllowed;
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    public boolean isPressed() {
        return pressed;
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isReportMode() {
        return reportMode;
    }

    public boolean isShown() {
        return shown;
    }

    // An empty or all-zero page key also counts as needing a refresh.
    public boolean isNeedsRefresh() {
        // This only ever moves needsRefresh from false to true; once set, it is not recomputed
        // until setNeedsRefresh(false). Example: pageKey "000" matches [0]+ and sets the flag,
        // while "0a0" does not.
        if (!needsRefresh) {
            needsRefresh = TextUtils.isEmpty(pageKey) || pageKey.matches("[0]+");
        }
        return needsRefresh;
    }

    public boolean isSingleEntry() {
        return singleEntry;
    }

    public boolean isRestoring() {
        return restoring;
    }

    public boolean isPreviousRestoring() {
        return previousRestoring;
    }

    /**
     * 2 is the value of MODE_TWO.
     */
    public boolean isDisplayModeTwo() {
        return displayMode == 2;
    }

    public boolean isPendingAction() {
        return pendingAction;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    public boolean isGrouped() {
        return grouped;
    }

    private boolean backTarget = false;
    private boolean favoriteFlag = false;
    private boolean restoring = false;
    private boolean grouped = false;
    private boolean singleEntry = false;

    public String getCurrentKey() {
        return currentKey;
    }

    public DocumentSettings getDocument() {
        return document;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public void setDisplayMode(int mode) {
        this.displayMode = mode;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setShown(boolean shown) {
        this.shown = shown;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public void setPageKey(String pageKey) {
        this.pageKey = pageKey;
    }

    /**
     * Also sends the flag to the binary transport under the current pageId, so pageId must already
     * name this document.
     */
    public void setPersonalView(boolean value) {
        personalView = value;
        MstrApplication.getInstance()
                .getBinaryTransport()
                .setIsPersonalView(pageId, value);
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public void setPendingAction(boolean pendingAction) {
        this.pendingAction = pendingAction;
    }

    public void setFitToScreen(boolean fitToScreen) {
        this.fitToScreen = fitToScreen;
    }

    public void setFavoriteFlag(boolean favoriteFlag) {
        this.favoriteFlag = favoriteFlag;
    }

    public void setElementsLoaded(boolean elementsLoaded) {
        this.elementsLoaded = elementsLoaded;
    }

    public void setNeedsRefresh(boolean needsRefresh) {
        this.needsRefresh = needsRefresh;
    }

    public void setLayoutMode(int layoutMode) {
        this.layoutMode = layoutMode;
    }

    public void setBackTarget(boolean backTarget) {
        this.backTarget = backTarget;
    }

    public void setGrouped(boolean grouped) {
        this.grouped = grouped;
    }

    public void setCollapsed(boolean c) {
        collapsed = c;
    }

    public void setFullScreen(boolean value) {
        fullScreen = value;
    }

    public void setSuppressed(boolean suppressed) {
        this.suppressed = suppressed;
    }

    public void setBackAllowed(boolean backAllowed) {
        this.backAllowed = backAllowed;
    }

    public void setRestoring(boolean restoring) {
        this.restoring = restoring;
    }

    public void setPreviousRestoring(boolean previousRestoring) {
        this.previousRestoring = previousRestoring;
    }

    public void setSingleEntry(boolean singleEntry) {
        this.singleEntry = singleEntry;
    }

    public void setPressed(boolean pressed) {
        this.pressed = pressed;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    public void setReportMode(boolean reportMode) {
        this.reportMode = reportMode;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Creates the helper if needed before changing the page.
     */
    public void setCurrentPage(int page) {
        ensureViewHelper();
        viewHelper.setCurrentPage(page);
    }

    public void setUnused(boolean unused) {
    }

    /**
     * Blocks until the single permit is free. An interrupt or any other exception is logged
     * through ignoreThrowable, and the method then returns without holding the permit.
     */
    public void acquireLoadSemaphore() {
        try {
            if (loadSemaphore != null) loadSemaphore.acquire();
        } catch (Exception e) {
            MstrLog.ignoreThrowable(e);
        }
    }

    /**
     * Semaphore does not track owners, so every call adds a permit; pair each call with exactly
     * one acquire. clearView and resetDocument also release the permit.
     */
    public void releaseLoadSemaphore() {
        try {
            if (loadSemaphore != null) {
                loadSemaphore.release();
            }
        } catch (Exception e) {
            MstrLog.ignoreThrowable(e);
        }
    }

    public void refreshViewHelperView() {
        // Before onCreateView (and attachView) there is no container, so no page to clear.
        if (viewHelper != null && containerView != null) {
            viewHelper.clearPage(containerView);
        }
    }

    /**
     * Does nothing until the helper exists.
     */
    public void onViewHelperStopped() {
        if (viewHelper != null) {
            viewHelper.preloadAdjacentPages();
        }
    }

    /**
     * Asks the helper to update its page count; does nothing before the helper exists.
     */
    public void resetViewHelper() {
        if (viewHelper != null) {
            viewHelper.updatePageCount();
        }
    }

    public Commander getController() {
        return controller;
    }

    /**
     * The pager helper is offered only outside the fit-to-screen and collapsed states, and only
     * when Commander reports that it is supported.
     */
    public boolean canShowViewHelper() {
        return !isFitToScreen() && !isCollapsed() && Commander.isViewHelperSupported();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The container is inflated once, without a parent, and the same object is returned on
        // later calls, so views bound into it by attachView are kept.
        if (containerView == null) {
            containerView = inflater.inflate(LayoutRes.fragment_container, null);
        }
        return containerView;
    }

    /**
     * Forwarded only once a prompt dialog has been built.
     */
    public void onOrientationChanged(int orientation) {
        if (alertDialog != null) {
            alertDialog.onOrientationChanged(orientation);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A single permit lets only one holder in at a time between acquire and release.
        loadSemaphore = new Semaphore(1);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FragmentActivity activity = getActivity();
        // When the activity implements Callback, it replaces any listener given through
        // setListener.
        if (activity instanceof Callback) {
            listener = (Callback) activity;
        }
        if (activity instanceof DocumentViewerActivity) {
            DocumentViewerActivity viewerActivity = (DocumentViewerActivity) activity;
            ActionBar supportActionBar = viewerActivity.getSupportActionBar();
            // Without an action bar, the home button is left as it is.
            if (supportActionBar == null) {
                return;
            }
            // Home-as-up is hidden when the activity serves as the home screen and the fragment is
            // not fit-to-screen. Otherwise it is shown, unless Commander hides it, in which case
            // the setting is left unchanged.
            if (viewerActivity.isUsedAsHome() && !fitToScreen) {
                supportActionBar.setDisplayHomeAsUpEnabled(false);
            } else if (!Commander.isHomeButtonHidden()) {
                supportActionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }


    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onStop() {
        super.onStop();
        // Tells the activity that this fragment stopped. This is skipped once resetDocument has
        // cleared the listener.
        if (listener != null) {
            listener.onFragmentStopped(this);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returns false until elements are loaded and a stub fragment is referenced; after that, the
     * stub's availability decides.
     */
    public boolean handleBackPress() {
        if (hasElementsLoaded() && getFragmentRef() != null) {
            // A prompt fragment that is showing takes the back press.
            return getFragmentRef().isAvailable();
        }
        return false;
    }

    /**
     * Tears down the rendered document but keeps the document and its keys. The presenter is
     * refreshed if there is one; otherwise the document controller is destroyed. Afterwards
     * controller is null, so setController must be called again before attachView.
     */
    public void clearView() {
        if (presenter != null) {
            presenter.refresh();
        } else if (controller != null) {
            DefaultViewerController viewController = controller.getDocumentController();
            if (viewController != null)
                viewController.destroy();
        }
        if (containerView != null) {
            ((ViewGroup) containerView).removeAllViews();
        }
        controller = null;
        presenter = null;
        // This is only a request, which the runtime may ignore.
        System.gc();
        // Frees the load permit so that a waiting load can proceed.
        if (loadSemaphore != null) {
            loadSemaphore.release();
        }
    }

    /**
     * Before dropping the document, saves its layout key into lastDocId and its message id into
     * pageKey, so getDocumentId and getPageKey still return values. It also clears controller,
     * presenter and listener. The permit is released even when no document was set.
     */
    public void resetDocument() {
        if (document != null) {
            lastDocId = document.getCurrentLayoutKey();
            if (presenter != null) {
                presenter.refresh();
            }
            pageKey = document.getMessageID();
            document = null;
            if (containerView != null) {
                ((ViewGroup) containerView).removeAllViews();
            }
            controller = null;
            presenter = null;
            listener = null;

            System.gc();
        }
        if (loadSemaphore != null) {
            loadSemaphore.release();
        }
    }

    /** The orientation of the document's current layout ("or" of its layout node); fallback when it has none. */
    private static DocumentSettings.DocOrientation orientationOf(DocumentSettings document, DocumentSettings.DocOrientation fallback) {
        FormattedNode layout = document.getDefinition() != null ? document.getDefinition().findNode(document.getCurrentLayoutKey()) : null;
        return layout != null && layout.getOrientation() != null ? layout.getOrientation() : fallback;
    }

    /**
     * Requires a non-null document. Call it after setObjectId and setGrouped, because it copies
     * their values into the document.
     */
    public void setDocument(DocumentSettings document) {
        closed = false;
        this.document = document;
        // Keeps the previous orientation when the layout node has none.
        setDocOrientation(orientationOf(document, docOrientation));
        // The grouped flag marks the document as a report, with objectId as its report id.
        document.setReport(grouped);
        if (grouped) {
            document.setReportID(objectId);
        }
        // previousKey keeps this page key for the refresh test in setElementList.
        pageKey = document.getMessageID();
        previousKey = pageKey;
        // Runs after the document is stored because it reads the new document's layout.
        updateCurrentKey();
        // playEnterAnimation clears the flag, so the animation fires once. If the view does not
        // exist yet, nothing animates, but the flag is still used up.
        if (animateOnLoad) {
            playEnterAnimation(getActivity());
        }
    }

    /**
     * Returns early if already showing. The dialog is built once and then reused with new entries
     * and layout mode. The activity must implement PromptPanelCallback or the cast throws.
     */
    public void showPromptDialog(EntryList entries, boolean refresh, AppCompatActivity activity) {
        // Checks the dialog field directly instead of calling isAlertShowing, which would dismiss
        // the dialog.
        AlertDialog dialog = this.alertDialog;
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        if (alertDialog == null) {
            alertDialog = new PromptDialog(activity);
            // The first build wires in the entries, the activity as callback, and the layout mode.
            alertDialog.setup(activity, entries, (PromptPanelManager.PromptPanelCallback) activity, layoutMode);
        } else {
            // Later calls only swap the new entries and mode into the existing dialog.
            alertDialog.setDataSource(entries);
            alertDialog.setMode(layoutMode);
        }
        // Passes pendingAction to the dialog as its sub-panel request.
        alertDialog.setSubPanelRequested(pendingAction);
        alertDialog.show();
        // The window is sized after show() so the dialog fills the screen in both directions.
        alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Does nothing when the stub fragment is visible or a prompt dialog is already showing.
     * Example: with a link set and pendingAction false, answers are bound from the link; if no
     * prompt is left visible, the activity gets onPromptResult(refresh) and no dialog appears.
     */
    public void handlePrompts(EntryList entries, boolean refresh, AppCompatActivity activity) {
        Fragment fragment = this.fragmentRef;
        if (fragment == null || !fragment.isVisible()) {
            AlertDialog dialog = this.alertDialog;
            if (dialog == null || !dialog.isShowing()) {
                // Layout modes below 1, including the initial -1, start with no selection.
                if (entries != null && layoutMode < 1) {
                    entries.clearSelection();
                }
                DossierLink link = getFilterSet();
                if (link != null) {
                    // When a link is set, entries must also be a DataSource, or this cast throws.
                    DataSource promptSource = (DataSource) entries;
                    // With pendingAction set, all prompts are used and the link's answers are not
                    // applied.
                    promptSource.setUseAllPrompts(pendingAction);
                    if (!pendingAction) {
                        entries.bindData(link);
                        if (promptSource.getVisibleCount() == 0) {
                            ((PromptPanelManager.PromptPanelCallback) activity).onPromptResult(refresh);
                            return;
                        }
                    }
                }
                // The performance monitor is stopped only on the path that shows the dialog.
                PerformanceMonitor.getInstance().stop();
                showPromptDialog(entries, refresh, activity);
            }
        }
    }

    /**
     * A non-empty list marks the elements as loaded, is styled for dataSource and sets
     * needsRefresh. A null or empty list is stored as null and clears the loaded flag, but leaves
     * needsRefresh unchanged.
     */
    public void setElementList(EntryList elementList) {
        this.elementList = elementList;
        boolean value = false;
        if (elementList != null && elementList.getCount() > 0) {
            elementsLoaded = true;
            elementList.bindStyle(dataSource);
            // A refresh is needed when the page key was all zeros or the document was not served
            // from cache. Example: previousKey "000" gives true. An empty previousKey does not
            // match [0]+, so then only a non-cached document gives true, and with no document the
            // result is false.
            if ((previousKey.matches("[0]+") || (document != null && !document.isFromCache()))
                    && elementList.getCount() != 0) {
                value = true;
            }
            needsRefresh = value;
        } else {
            this.elementList = null;
            elementsLoaded = false;
        }
    }

    public void setController(Commander controller) {
        this.controller = controller;
    }

    /**
     * The restore runs only once per restoring flag, because restoreLayout clears the flag.
     */
    public boolean restoreLayoutIfNeeded(DocumentViewerActivity activity) {
        if (isRestoring()) {
            return restoreLayout(activity);
        }
        return false;
    }

    public void setFilterSet(DossierLink filterSet) {
        this.filterSet = filterSet;
    }

    public void setPresenter(SectionViewerController presenter) {
        this.presenter = presenter;
    }

    public void setDataSource(Project dataSource) {
        this.dataSource = dataSource;
    }

    public void setJsonDefinition(JSONObject jsonDefinition) {
        this.jsonDefinition = jsonDefinition;
    }

    public void setDocOrientation(DocumentSettings.DocOrientation docOrientation) {
        this.docOrientation = docOrientation;
    }

    public void setChapterAdapter(ChapterListAdapter adapter) {
        ensureViewHelper();
        viewHelper.setAdapter(adapter);
    }

    /**
     * Returns true when a switch to currentKey was dispatched. It acts only after a previous
     * restore, only when the document's key differs from currentKey, and only while the activity
     * is not finishing.
     */
    public boolean restoreLayout(DocumentViewerActivity activity) {
        // Cleared first, so a restore that fails is not retried.
        setRestoring(false);
        if (isPreviousRestoring() && !isSameDocument() && activity != null && !activity.isFinishing()) {
            DocumentSettings settings = getDocument();
            String key = getCurrentKey();
            ContainerNode node = LayoutController.findPage(settings, key);
            Commander commander = getController();
            LayoutController layoutController = null;
            DocumentViewerController viewController;
            if (commander == null) {
                viewController = null;
            } else {
                viewController = commander.getDocumentController();
            }
            if (viewController != null) {
                layoutController = viewController.getMiniViewController();
            }
            // If there is no page for the key, there is nothing to switch to.
            if (node == null) {
                return false;
            }
            // With a mini view controller, the page is selected by its index, passed as a string.
            // Otherwise a LayoutSwitchTask is queued through Commander.
            if (layoutController != null) {
                int index = LayoutController.findPageIndex(activity, settings, key);
                // A negative index means the page was not found, so nothing is switched.
                if (index < 0) {
                    return false;
                }
                layoutController.onLayoutSelected(node, String.valueOf(index), 0);
            } else {
                Commander.bindManipulation(new LayoutSwitchTask(node, node.getKey(),
                        Boolean.valueOf(true), null, null, null), activity);
            }
            return true;
        }
        return false;
    }

    // Execution state the viewer activity records on its fragment.
    private com.ralrerix.android.ui.view.RSDActionBarView actionBarView;
    private JSONObject subscription;
    private boolean serverFlag;
    private boolean localFlag;
    private boolean projectFlag;
    private boolean pendingRender;
    private boolean usedAsHomeScreen;
    private boolean fromLinkDrill;
    private boolean dossierNavigable;
    private boolean autoRefresh;
    private boolean animateOnLoad;
    private boolean refreshed;
    private boolean promptsAnswered;
    private boolean readyState;
    private boolean searchEnabled;
    private boolean panelStackEnabled;
    private boolean promptsEnabled;
    private boolean promptsRequested;
    private boolean fetchingPrompts;
    private boolean updatePending;
    private boolean refreshPending;
    private boolean addedToLibrary;
    private boolean newExecution;
    private boolean reloadRequired;
    private boolean executionMode;
    private boolean transitionEnabled;
    private boolean showTitle;
    private String pendingDocumentId;
    private String executionId;
    private String layoutKey;
    private String errorMessage;
    private int status;
    private int showPromptCount;

    public void setListener(Callback listener) {
        this.listener = listener;
    }

    public void setActionBarView(com.ralrerix.android.ui.view.RSDActionBarView actionBarView) {
        this.actionBarView = actionBarView;
    }

    public void setSubscription(JSONObject subscription) {
        this.subscription = subscription;
    }

    public void setServerFlag(boolean serverFlag) {
        this.serverFlag = serverFlag;
    }

    public void setLocalFlag(boolean localFlag) {
        this.localFlag = localFlag;
    }

    public void setProjectFlag(boolean projectFlag) {
        this.projectFlag = projectFlag;
    }

    public void setPendingRender(boolean pendingRender) {
        this.pendingRender = pendingRender;
    }

    public void setUsedAsHomeScreen(boolean usedAsHomeScreen) {
        this.usedAsHomeScreen = usedAsHomeScreen;
    }

    public void setFromLinkDrill(boolean fromLinkDrill) {
        this.fromLinkDrill = fromLinkDrill;
        // Also records the fragment as pushed, which isPushed reports.
        this.pushed = fromLinkDrill;
    }

    public void setDossierNavigable(boolean dossierNavigable) {
        this.dossierNavigable = dossierNavigable;
    }

    public void setAutoRefresh(boolean autoRefresh) {
        this.autoRefresh = autoRefresh;
    }

    /** The prompt dialog of this document, or null before prompts were first shown. */
    public PromptDialog getAlertDialog() {
        return alertDialog;
    }

    public void setAnimateOnLoad(boolean animateOnLoad) {
        this.animateOnLoad = animateOnLoad;
    }

    /** Fades the fragment's view in (a fragment shown again from the document stack). */
    public void playEnterAnimation(android.app.Activity activity) {
        // The flag is cleared before the view check, so a call made without a view still uses up a
        // pending animation.
        animateOnLoad = false;
        View view = getView();
        if (activity != null && view != null) {
            view.startAnimation(android.view.animation.AnimationUtils.loadAnimation(activity, com.ralrerix.android.R.anim.fade_in));
        }
    }

    public void setRefreshed(boolean refreshed) {
        this.refreshed = refreshed;
    }

    public void setPromptsAnswered(boolean promptsAnswered) {
        this.promptsAnswered = promptsAnswered;
    }

    public void setReadyState(boolean readyState) {
        this.readyState = readyState;
    }

    public void setSearchEnabled(boolean searchEnabled) {
        this.searchEnabled = searchEnabled;
    }

    public void setPanelStackEnabled(boolean panelStackEnabled) {
        this.panelStackEnabled = panelStackEnabled;
    }

    public void setPromptsEnabled(boolean promptsEnabled) {
        this.promptsEnabled = promptsEnabled;
    }

    public boolean isPromptsRequested() {
        return promptsRequested;
    }

    public void setPromptsRequested(boolean promptsRequested) {
        this.promptsRequested = promptsRequested;
    }

    public void setFetchingPrompts(boolean fetchingPrompts) {
        this.fetchingPrompts = fetchingPrompts;
    }

    public void setUpdatePending(boolean updatePending) {
        this.updatePending = updatePending;
    }

    public void setRefreshPending(boolean refreshPending) {
        this.refreshPending = refreshPending;
    }

    public void setAddedToLibrary(boolean addedToLibrary) {
        this.addedToLibrary = addedToLibrary;
    }

    public void setNewExecution(boolean newExecution) {
        this.newExecution = newExecution;
    }

    public void setReloadRequired(boolean reloadRequired) {
        this.reloadRequired = reloadRequired;
    }

    public void setExecutionMode(boolean executionMode) {
        this.executionMode = executionMode;
    }

    public void setTransitionEnabled(boolean transitionEnabled) {
        this.transitionEnabled = transitionEnabled;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    /** The engine's page of this document: later requests name it as their current document. */
    public void setPendingDocumentId(String pendingDocumentId) {
        setPageId(pendingDocumentId);
    }

    // The execution's message id is the page id the requests name the document by.
    public void setExecutionId(String executionId) {
        // Writes the same pageId field as setPageId and setPendingDocumentId, so whichever is
        // called last wins.
        this.pageId = executionId;
    }

    public void setLayoutKey(String layoutKey) {
        this.layoutKey = layoutKey;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /** The timestamp of the queued transaction this document was reopened from; a submit sends it (getSessionKey). */
    public void setTransactionKey(String transactionKey) {
        // Shares the sessionKey field with setSessionKey.
        this.sessionKey = transactionKey;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setShowPromptCount(int showPromptCount) {
        this.showPromptCount = showPromptCount;
    }

    /**
     * Idle here just means not loading.
     */
    public boolean isRenderIdle() {
        return !loading;
    }

    public boolean isReadOnly() {
        // Returns false when there is no document.
        return document != null && document.isVIDashboard();
    }

    private boolean pushed;
    private boolean reprompt;
    private boolean orientationLocked;
    private boolean interactive;
    private boolean enabledState;
    private boolean promptsPending;
    private boolean hasDataInputControls;
    private boolean active;
    private boolean hasMultipleSections;
    private boolean retryable;
    private boolean linksShown;
    private String documentName;
    private int pendingCount;

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    public void setEnabledState(boolean enabledState) {
        this.enabledState = enabledState;
    }

    public void setPromptsPending(boolean promptsPending) {
        this.promptsPending = promptsPending;
    }

    public void setHasDataInputControls(boolean hasDataInputControls) {
        this.hasDataInputControls = hasDataInputControls;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setHasMultipleSections(boolean hasMultipleSections) {
        this.hasMultipleSections = hasMultipleSections;
    }

    public void setHasLinks(boolean hasLinks) {
        this.linksShown = hasLinks;
    }

    public void setDocumentName(String documentName) {
        this.documentName = documentName;
    }

    public boolean isPushed() {
        return pushed;
    }

    public boolean isReprompt() {
        return reprompt;
    }

    public boolean isOrientationLocked() {
        return orientationLocked;
    }

    /** A document with a group-by section has a group-by controller, which the page-by button opens. */
    public boolean isPageBySupported() {
        // Returns false before setController is called, and after clearView or resetDocument has
        // cleared the controller.
        DocumentViewerController viewer = controller == null ? null : controller.getDocumentController();
        return viewer != null && viewer.getGroupbyController() != null;
    }

    // The bar offers reprompt under the same condition as the options menu's reprompt item.
    public boolean isRepromptSupported() {
        return hasLinks();
    }

    public boolean isRetryable() {
        return retryable;
    }

    public int getPendingCount() {
        return pendingCount;
    }

    // The message id the document's transactions are sent and queued under (its label, as SubmitTransactionAction sends it).
    public String getMessageId() {
        // Returns null after resetDocument.
        return document != null ? document.getLabel() : null;
    }

    // True when a restoring fragment switched back to its layout, so a load needs no new layout.
    public boolean isAttachedTo(DocumentViewerActivity activity) {
        // Has side effects: through restoreLayoutIfNeeded it clears the restoring flag and may
        // switch the layout.
        return restoreLayoutIfNeeded(activity);
    }
}
