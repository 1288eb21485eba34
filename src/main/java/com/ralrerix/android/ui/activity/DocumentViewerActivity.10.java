package com.ralrerix.android.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.i_2;
import com.ralrerix.android.R;
import com.ralrerix.android.collaboration.CollaborationManager;
import com.ralrerix.android.cache.CollaborationPanelController;
import com.ralrerix.android.document.DossierLink;
import com.ralrerix.android.config.Project;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.filter.model.ContainerNode;
import com.ralrerix.android.filter.model.DocumentSettings;
import com.ralrerix.android.data.list.DocumentListHolder;
import com.ralrerix.android.dossier.model.DossierItem;
import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity;
import com.ralrerix.android.dossier.ui.fragment.DossierDownloadManager;
import com.ralrerix.android.dossier.ui.view.PagePagerHelper;
import com.ralrerix.android.dossier.ui.view.TransactionPendingPopup;
import com.ralrerix.android.infrastructure.FragmentStack;
import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.infrastructure.LoginManager;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.memory.StabilityGuard;
import com.ralrerix.android.ui.LinkDrillManager;
import com.ralrerix.android.ui.UrlLinkHandler;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.controller.InfoWindowViewerController;
import com.ralrerix.android.ui.fragment.DocumentFragment;
import com.ralrerix.android.ui.fragment.DossierFragment;
import com.ralrerix.android.ui.manipulation.LayoutSwitchTask;
import com.ralrerix.android.ui.view.PromptPanelManager;
import com.ralrerix.android.ui.view.RSDActionBarView;
import com.ralrerix.android.utils.Coordinate;
import com.ralrerix.android.utils.GcmUtils;
import com.ralrerix.android.utils.LocationTracker;
import com.ralrerix.android.utils.PrivilegeManager;
import com.ralrerix.android.utils.logging.MSTRLogFeature;
import com.ralrerix.android.utils.logging.MSTRLogInclude;
import com.ralrerix.android.utils.logging.MstrLog;
import com.ralrerix.android.utils.toast.SafeToast;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

@MSTRLogInclude(tag = MSTRLogFeature.RSDExecution)
public class DocumentViewerActivity extends OptionsPopupActivity implements PromptPanelManager.PromptPanelCallback,
        DossierFragment.Callback, DocumentFragment.Listener, StabilityGuard.ErrorCallback, i_2.c_2,
        Commander.OverlayHost, Commander.DocumentHost, Commander.ToolbarHost, Commander.DialogHost,
        RSDActionBarView.ActionBarClickListener, PagePagerHelper.PageListener, DossierDownloadManager.DownloadCallback {

    // Applies the user's location, if it is available, before continuing
    private void executeWithLocation(DocumentListHolder documentListHolder) {
        // Every path below ends in onPromptResult(false), so execution continues whether or not a
        // location is ever applied.
        final LocationTracker tracker = LocationTracker.getInstance();

        //early quit checks
        if (!tracker.isLocationEnabled(getApplicationContext())) {
            // Location services are off, so execution continues without a geo filter.
            onPromptResult(false);
            return;
        } else if (!tracker.isListening() || tracker.getLocation() == null) {
            //trigger the location lookup, apply our filter, and continue with execute
            LocationTracker.LocationCallback callback = new LocationTracker.LocationCallback() {

                // Runs once per lookup: it applies the fix, resumes execution, then unregisters
                // itself so later fixes do not execute again.
                @Override
                public void onLocation(Coordinate coord) {
                    applyLocation(coord);
                    onPromptResult(false);
                    tracker.removeListener(this);
                }
            };

            tracker.addListener(callback);
            LocationTracker.initialize(getApplicationContext());
        } else {
            //if we already have location data, use it right away
            applyLocation(tracker.getLocation());
            onPromptResult(false);
        }
    }

    // Builds a bounding box around the coordinate and applies it as the geo location
    private void applyLocation(Coordinate coord) {
        // A null or NaN coordinate adds no filter, but callers still continue execution.
        if (coord != null && !Double.isNaN(coord.getLatitude()) && !Double.isNaN(coord.getLongitude())) {
            double latitude = coord.getLatitude();
            double longitude = coord.getLongitude();
            // Bounds run north, west, south, east, 0.15 degrees from the point; lat 40.0, lon
            // -75.0 gives [40.15, -75.15, 39.85, -74.85].
            List<Double> bounds = new ArrayList<Double>();
            bounds.add(latitude + 0.15);
            bounds.add(longitude - 0.15);
            bounds.add(latitude - 0.15);
            bounds.add(longitude + 0.15);

            applyGeoLocation(bounds);
        }
    }

    private void createDocumentFragment(String did, String layoutKey, Project documentProject,
                                        JSONObject jsonDefinition) {
        DossierFragment fragment = new DossierFragment();
        // Report mode from the intent is a default; a matching external link below overrides it.
        if (getIntent().getExtras() != null) {
            fragment.setReportMode(getIntent().getExtras().getBoolean("isReport"));
        }

        DossierLink link = getExternalUrlParam(getIntent());
        // The external link applies only when it targets this same document id.
        if (link != null && did.equals(link.getDid())) {
            fragment.setDossierLink(link);
            fragment.setReportMode(link.isDossierNavigable());
        }
        fragment.setDocumentId(did);
        fragment.setLayoutKey(layoutKey);
        fragment.setJsonDefinition(jsonDefinition);
        fragment.setClosing(this.isClosing);
        fragment.setActionBar(actionBarView);

        DossierLink rwParams = (DossierLink) this.getIntent().getSerializableExtra("RWLinkParameter");
        // Applied after the external link, so an RWLinkParameter extra replaces it.
        if (rwParams != null) {
            fragment.setDossierLink(rwParams);
        }
        fragment.setProject(documentProject);

        // The new fragment becomes both the previous and the current document before it is shown.
        previousFragment = fragment;
        currentDocument = fragment;
        pushFragment(fragment);
        androidx.fragment.app.p ft = getSupportFragmentManager().a();
        ft.b(R.id.content_container, fragment, did);
        ft.a();
        // Orientation is applied after the fragment is added so the new document gets the current
        // configuration.
        int newOrientation = getResources().getConfiguration().orientation;
        setOrientation(newOrientation);
    }

    private enum ExecutionState {
        ATRFSTNil,
        ATRFSTIdle,
        ATRFSTRunning,
        ATRFSTTerminated;
    }

    //keep track of our documents stack.
    private ArrayList<DossierFragment> documentStack = new ArrayList<DossierFragment>(1);

    private ExecutionState executionState;

    private boolean isPaused = false;

    private RSDActionBarView actionBarView;

    private UrlLinkHandler displayManager;

    public interface ActivityLifecycleListener {
        void onActivityAttached(Activity activity);

        void onActivityDetached(Activity activity);

        void onActivityChanged(Activity activity);
    }

    private boolean actionBarHidden = false;

    private boolean autoRefreshEnabled = true;

    private Map<String, StringCallback> callbacks = new HashMap<String, StringCallback>();

    public interface StringCallback {
        void onResult(String result);
    }

    public interface BitmapCallback {
        void onBitmapReady(Bitmap result);
    }

    boolean hasPendingSwitch = false;
    /**
     * The synchronized wrapper guards single add and remove calls across threads; iterating still
     * needs a lock on the list.
     */
    private List<Runnable> pendingRunnables = Collections.synchronizedList(new ArrayList<Runnable>(2));
    // Opens the collaboration panel once the document is shown
    private boolean collaborationPending = false;

    private CollaborationPanelController collaborationManager;

    DossierFragment currentDocument;
    private DossierFragment previousFragment;
    private TransactionPendingPopup documentView;

    private String pendingUrl = null;

    private ArrayList<String> documentNames;

    boolean isFromLibrary = false;

    private ArrayList<Commander> controllers;

    private boolean isClosing = false;

    private void sendSelection(ArrayList<String> selections) {
        try {
            RequestHelper.setCurrentView(myApp, selections, "0", currentDocument.getDocumentId(), getDocumentManager(), true, null);
        } catch (InfrastructureException e) {
            MstrLog.ignoreThrowable(e);
        }
    }

    private void executeWithSelection(ArrayList<String> selections, String pageKey) {
        // mark any previous request as canceled
        cancelExecuteRequest();

        try {
            // With no valid page key the request carries no callback, so the Commander is
            // re-enabled here rather than on a response.
            if (!FragmentStack.isValidPageId(pageKey)) {
                RequestHelper.setCurrentView(myApp, selections, "0", "", getDocumentManager(), true, null);
                Commander.enable(this);
            } else {
                if (currentDocument != null && currentDocument.getController() != null) {
                    currentDocument.getController().setMode(1);
                }

                DocumentSettings ds = currentDocument.getDocument();
                String previousDocKey = (ds != null) ? ds.getLabel() : null;
                // Disabled before sending; the ResponseCallback path is expected to re-enable it.
                Commander.disable(this, Commander.DisableType.EnumDisableTypeExecuteManipulation);

                // Holds the previous document label so the response can be matched against the
                // document that was on screen.
                ResponseCallback c = new ResponseCallback(this, previousDocKey);
                if (ds == null) {
                    return;
                }

                RequestHelper.setCurrentView(myApp, selections, pageKey, ds.getTitle(), ds.getProject(), true, c);
            }
        } catch (InfrastructureException e) {
            MstrLog.ignoreThrowable(e);
        }
    }

    public void setExecutionState(final ExecutionState state) {
        // Locking on the activity publishes the new state to any thread that reads it under the
        // same lock.
        synchronized (this) {
            this.executionState = state;

        }
    }

    /**
     * This is used to set the correct screen orientation
     *
     * @param ds a reference to the DocumentSettings that is on our screen
     * @return  The orientation that we need to change to
     */
    public int orientationFor(DocumentSettings ds) {
        // Null settings yield -1; otherwise the result is the page count.
        int uiBits = -1;
        if (ds == null) {
            return uiBits;
        }
        final int pageCount = ds.getPageCount();
        uiBits = pageCount;
        return uiBits;

    }

    private DossierLink getExternalUrlParam(Intent intent) {
        String rwHost = intent.getStringExtra("com.ralrerix.android.webapp.ExternalUrl");
        // Without the extra there is no external link and null is returned.
        if (rwHost != null) {
            DossierLink rwExternalParams = new DossierLink();
            rwExternalParams.setLinkURL(rwHost);
            return rwExternalParams;
        }
        return null;
    }

    protected void showEmptyState(View root, String emptyMessageResourcesId, boolean isLoading) {
        TextView emptyTextView = (TextView) root.findViewById(R.id.empty_text);
        View emptyProgress = root.findViewById(R.id.empty_spinner);

        // Either view may be absent from the layout; each is updated only if found.
        if (emptyTextView != null) {
            emptyTextView.setText(emptyMessageResourcesId);
            emptyTextView.setVisibility(View.GONE);
        }
        if (emptyProgress != null) {
            emptyProgress.setVisibility(View.GONE);
        }
    }

    @Override
    public DossierFragment getCurrentDocument() {
        return currentDocument;
    }

    @Override
    public void openDocumentLink(String did, String layoutKey, String pageKey) {
        // Captured before the switch so the drill manager records both source and target.
        DossierItem currentDoc = getDocumentModel();
        DossierFragment newFragment;
        clearDocumentState();
        newFragment = new DossierFragment();
        newFragment.setTransitionEnabled(true);
        // Reads the outgoing document, so currentDocument must be non-null on entry.
        newFragment.setPressedState(currentDocument.isPressed());
        // The old report flag is kept before report mode is forced on for the linked document.
        newFragment.setReportFlag(currentDocument.isReportMode());

        newFragment.setReportMode(true);
        newFragment.setShowTitle(false);

        newFragment.setProject(getDocumentManager());

        // Set the document and page key
        newFragment.setDocumentKey(did);
        newFragment.setPageKey(pageKey);

        newFragment.setActionBar(actionBarView);

        // Push the fragment on the stack
        currentDocument = newFragment;
        pushFragment(newFragment);
        this.setOrientation(this.getResources().getConfiguration().orientation);
        DossierItem targetDoc = getDocumentModel();

        LinkDrillManager.instance.pushSourceAndTarget(currentDoc, targetDoc);
        runInBackground(newFragment, layoutKey, true, null, false);

    }

    @Override
    public void onOutOfMemory() {

    }

    /**
     * Makes the given fragment the current document if it is on top of the documents stack.
     *
     * @param fragment a reference to the fragment that we are about to push
     */
    @Override
    public void onDocumentFragmentShown(DossierFragment fragment) {
        // With no documents on the stack there is nothing to make current.
        if ((this.documentStack == null) || this.documentStack.isEmpty()) {
            return;
        }

        // Only the top fragment may become current; a fragment shown beneath it is ignored.
        if (fragment == this.getTopDocumentFragment()) {
            cancelRefresh();
            // Computed before currentDocument is replaced, since the comparison needs the old
            // value.
            boolean documentChanged = (currentDocument != null) && (currentDocument != fragment);
            // Save the new current fragment
            currentDocument = fragment;
            onFragmentUpdated(fragment);
            if (fragment != null && fragment.getController() != null && fragment.getController().getDocument() != null) {
                if (fragment.getController().getDocument().isReady() != null) {
                    setContentTopMargin(!isFullscreen());
                }
            }
            // Orientation is re-requested only for a different, unlocked document, and only when
            // it differs, so a redundant request is not made.
            if (!fragment.isOrientationLocked() && documentChanged) {
                DocumentSettings ds = fragment.getDocumentStatus();
                int newOrientation = orientationFor(ds);
                int currentOrientation = this.getRequestedOrientation();
                if (currentOrientation != newOrientation) {
                    setRequestedOrientation(newOrientation);
                }
            }
            // Refresh was cancelled above and restarts here for the new current document.
            startRefreshIfNeeded();
        }
    }

    @Override
    public void onInfoWindowUpdated(InfoWindowViewerController controller) {
        // Re-runs the shown logic for the same fragment; documentChanged is false, so orientation
        // is left alone.
        onDocumentFragmentShown(currentDocument);
    }

    @Override
    public void registerCallback(String key, StringCallback callback) {
        // One callback per key; a later registration replaces the earlier one.
        if (callbacks.containsKey(key)) {
            callbacks.remove(key);
        }
        callbacks.put(key, callback);
    }

    public void showDocument(String layout, String document, boolean flushCache) {

        // Ignored while the Commander is busy or the document is collapsed.
        if (!Commander.isIdle() || currentDocument.isCollapsed()) {
            return;
        }

        // A null or empty layout falls back to the current document's cache key and id.
        if (layout == null || layout.equals("")) {
            layout = currentDocument.getCacheKey();
            document = currentDocument.getDocumentId();
        }

        String docTitle;
        // Created once and reused on later calls.
        if (collaborationManager == null) {
            collaborationManager = new CollaborationPanelController(this, getDocumentModel());
        }
        if (flushCache) {
            flushCache();
        }
        docTitle = currentDocument.getDocument().getLayout().findNode(document).getTitle();
        // An empty title falls back to the document id.
        if (docTitle == null || docTitle.equals("")) {
            docTitle = currentDocument.getDocument().getId();
        }
        // Collaborative projects always use the document id, even when a title exists.
        if (CollaborationManager.getInstance().isCurrentProjectCollaborative()) {
            docTitle = currentDocument.getDocument().getId();
        }
        collaborationManager.setObjectId(layout, docTitle);
        CollaborationManager.getInstance().removeNotification((CollaborationManager.NotificationListener) collaborationManager);
        CollaborationManager.getInstance().addTopicListener((CollaborationManager.TopicListener) collaborationManager);
        addActivityListener(collaborationManager);
        // Load collaboration data for the document
        collaborationManager.refreshCollaborationView();
        ServerConnection server = LoginManager.getInstance().getServer();
        DossierItem doc = this.getDocumentModel();
        // Without the privilege, a pending collaboration request asks for access instead of
        // opening the panel.
        if (collaborationPending && !PrivilegeManager.getInstance().hasProjectPrivilege(server, doc.getProjectID(), 263)) {
            showAccessRequestDialog();
        } else if (collaborationPending) {
            actionBarView.onClick(actionBarView.getCollaborationIconLayoutView());
        }
        CollaborationManager.getInstance().sendMessage(layout, docTitle);
        // reset this flag
        collaborationPending = false;

    }

    /**
     * A null container is ignored.
     */
    private void switchLayout(ContainerNode container) {
        if (container != null) {
            Commander.execute(new LayoutSwitchTask(container, container.getKey(),
                    Boolean.valueOf(true), null, null, null), this);
        }
    }

    @Override
    public void showError(String errorKey, int errorCode, boolean bodyOnly) {
        showErrorDialog(errorKey, errorCode, bodyOnly, false);
    }

    @Override
    public void openDownloads(String action) {
        Intent intent = new Intent(this, DossierLibraryActivity.class);
        // Brings an existing library activity forward instead of stacking a new instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("extra_go_to_downloads", true);
        startActivity(intent);
    }

    private boolean checkUserMatch(Project doc, String userId) {
        final String user = getIntent().getStringExtra("userID");
        // With no user extra or no project, the check passes.
        if (user != null && doc != null) {
            // The login name is compared ignoring case, and only on server versions GcmUtils
            // supports.
            if (!doc.getAuthLogin().equalsIgnoreCase(user) && GcmUtils.isVersionSupported(doc.getServerVersion())) {
                SafeToast.makeText(DocumentViewerActivity.this, R.string.DOCUMENT_NOT_MATCH_LOGIN_USER, (Toast.LENGTH_SHORT)).show();
                // On a mismatch the activity closes and false is returned, so callers must stop.
                finish();
                return false;
            }
        }
        return true;
    }

    protected boolean isRSDEnabled() {
        return false;
    }

    protected boolean isCollaborationEnabled() {
        return false;
    }

    public void onDocumentIdle() {

    }

}
