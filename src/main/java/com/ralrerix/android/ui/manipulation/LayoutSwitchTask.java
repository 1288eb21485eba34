/*
 * Switches a document to another layout page. execute picks the toolbar host and decides whether
 * the target page can be shown as already loaded. It is shown as not loaded when a pending
 * group-by selection from the current page differs from the target's. It then sets a completion
 * action that depends on whether this is a layout-only request, and hands a server-request
 * runnable to loadLayoutAsync. Under low memory, loadLayoutAsync first moves the target's cached
 * page into layoutState and detaches the previous layout, then posts the runnable on the UI
 * thread. Right after starting this, execute asks the activity to show the document.
 */
package com.ralrerix.android.ui.manipulation;

import android.app.Activity;
import android.os.AsyncTask;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.collaboration.core.CollaborationManager;
import com.ralrerix.android.document.Viewport;
import com.ralrerix.android.filter.model.ContainerNode;
import com.ralrerix.android.filter.model.DocumentSettings;
import com.ralrerix.android.filter.model.FormattedNode;
import com.ralrerix.android.filter.model.ItemList;
import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.memory.MemoryUtils;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.controller.DocumentViewerController;
import com.ralrerix.android.ui.controller.GroupbyController;
import com.ralrerix.android.ui.controller.LayoutController;
import com.ralrerix.android.ui.controller.ViewController;
import com.ralrerix.android.ui.fragment.DossierFragment;
import com.ralrerix.android.utils.logging.MSTRLogFeature;
import com.ralrerix.android.utils.logging.MSTRLogInclude;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@MSTRLogInclude(tag = MSTRLogFeature.ChangeLayout)
public class LayoutSwitchTask extends Manipulation {

    /**
     * Target layout container. When it is null, execute returns right after registering the
     * callback. Its bounds node, cast to FormattedNode, drives the loaded check, the title and
     * loadLayoutAsync.
     */
    private ContainerNode layoutModel;
    /**
     * Sent to the server by loadDocLayout, used to find the requested page in the completion
     * action, and appended to the document id given to showDocument.
     */
    private String layoutKey;
    /**
     * Stays -1 until execute runs.
     */
    private long startTime = -1;
    /**
     * When true, the local page is not cached through applyFormattedTitle. Instead the document's
     * current layout key changes at once and the panel is refreshed on completion.
     */
    private boolean isLayoutOnly;

    /**
     * Receives the manipulation callback and onFragmentUpdated notifications. It is taken from the
     * activity only when there is no controller.
     */
    private Commander.ToolbarHost layoutController;
    /**
     * Null unless loadLayoutAsync ran under low memory and found a cache entry for the target node
     * key.
     */
    private LayoutController.LayoutCacheEntry layoutState;

    /**
     * isPartialRequest is a Boolean unboxed into a primitive field, so passing null throws
     * NullPointerException here.
     */
    public LayoutSwitchTask(ContainerNode layout, String key, Boolean isPartialRequest,
                            HashMap<String, Object> params, ViewController controller, final Runnable completionAction) {
        super(ManipulationType.ManipulationSwitchLayout, params, controller, completionAction);
        this.layoutModel = layout;
        this.layoutKey = key;
        this.isLayoutOnly = isPartialRequest;
    }

    /**
     * Returns the group-by selection of the document's current page when the document is saved or
     * the fragment has group-by elements, and that selection differs from the target layout's
     * selection. Otherwise it returns null. For example, a current selection "A" with a target
     * selection "B" returns "A", while equal selections return null.
     */
    private String getPendingLayoutKey() {
        String tempStateKey = null;
        DocumentSettings document = this.getDocument();
        DossierFragment fragment = getFragment();
        boolean hasGroupByElements = fragment != null && fragment.hasGroupByElements() ;
        if (document != null && (document.isSaved() || hasGroupByElements)) {
            String docTitle = null;
            if (document != null) {
                docTitle = this.getDocument().getCurrentLayoutKey();
            }
            // The current page is found by the document's current layout key. If that page is
            // missing or has no group-bys, buildLayoutSelection yields null and no pending key is
            // reported.
            ContainerNode backPage = LayoutController.findPage(this.getDocument(), docTitle);
            String currentMetaDataKey = buildLayoutSelection(backPage);
            String currentStateKey = buildLayoutSelection(this.layoutModel);
            if (currentMetaDataKey != null && !currentMetaDataKey.equals(currentStateKey)) {
                tempStateKey = currentMetaDataKey;
            }
        }
        return tempStateKey;
    }

    /**
     * True only when the document definition has more than one viewport; the result is sent to the
     * server as the multiView flag. With no document it is false.
     */
    private boolean hasMultipleViews() {
        if (getDocument() != null) {
            List<Viewport> viewPortList = getDocument().getDefinition().getDocViews();
            return viewPortList != null && viewPortList.size() > 1;
        } else {
            return false;
        }
    }

    /**
     * Null unless loadLayoutAsync took a cached entry under low memory.
     */
    public LayoutController.LayoutCacheEntry getLayoutState() {
        return this.layoutState;
    }

    public ContainerNode getLayoutModel() {
        return this.layoutModel;
    }

    /**
     * Set from System.currentTimeMillis in execute, just before the request is prepared.
     */
    public long getStartTime() {
        return startTime;
    }

    @Override
    public void execute() {
        super.execute();

        // get related objects
        if (controller == null && activity instanceof Commander.ToolbarHost) {
            layoutController = (Commander.ToolbarHost) activity;
        } else {
            layoutController = controller.getToolbarHost();
        }
        // The callback is registered before the null-model check, so the host is set even when
        // execute returns without loading.
        this.setManipulationCallback(layoutController);
        if (layoutModel == null) {
            return;
        }
        // This local shadows the field. From here on, layoutModel means the FormattedNode bounds,
        // while getLayoutModel() still returns the ContainerNode field.
        final FormattedNode layoutModel = (FormattedNode) this.layoutModel.getBounds();

        // validate params list.
        if (this.params == null) {
            // params must be non-null because the full-request branch below stores
            // LOCAL_PU_CONTROLLERS in it.
            this.params = new HashMap<String, Object>();
        }

        this.setCanRefresh(false);
        startTime = System.currentTimeMillis();
        // Created before the runnable so the server reply of loadDocLayout is delivered to this
        // task's response handler.
        final ResponseHandler handler = this.createCallback();
        final boolean multiView = hasMultipleViews();

        final String pendingKey = getPendingLayoutKey();
        final boolean expanded;
        // A non-empty pending key collapses the target container and forces expanded to false.
        // Otherwise expanded is true only if the bounds node is already loaded. The flag is sent
        // to the server and selects the completion action below.
        if (pendingKey != null && pendingKey.length() > 0) {
            getLayoutModel().collapse();
            expanded = false;
        } else {
            expanded = layoutModel != null && layoutModel.isLoaded();
        }

        final Runnable loadRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // Prefers the task's own activity and falls back to the controller's. The
                    // returned message is shown, and an InfrastructureException is passed to
                    // reportError instead of propagating.
                    Activity activity = LayoutSwitchTask.this.activity != null ? LayoutSwitchTask.this.activity : LayoutSwitchTask.this.controller.getActivity();
                    // call server to load message
                    final String message = RequestHelper.loadDocLayout(activity, getFragment().getDocumentStatus().getValue(), layoutKey, handler, expanded, multiView, pendingKey, getFragment().getDataSource());
                    LayoutSwitchTask.this.showMessage(message);
                } catch (InfrastructureException e) {
                    LayoutSwitchTask.this.reportError(e.getMessage(), false);
                }
            }
        };

        // Full request: the controller applies the formatted title for the target page, and the
        // resulting layout controller is handed on in params.
        if (!isLayoutOnly) {
            // cache local page until request return: the layout controller switches to the new
            // page (caching the one it leaves) when the reply comes back
            LayoutController layout = getController().applyFormattedTitle(this.getDocument(), layoutModel, this.params);

            // The single layout controller goes into a list under LOCAL_PU_CONTROLLERS so later
            // stages can find the locally applied page.
            ArrayList<ViewController> localControllers = new ArrayList<ViewController>();
            localControllers.add(layout);
            params.put("LOCAL_PU_CONTROLLERS", localControllers);
            // For a loaded target, the completion action does work only when documentLoaded is
            // false. It then notifies the host and refreshes the requested page's group-by list.
            if (expanded) {
                setCompletionAction(new Runnable() {
                    @Override
                    public void run() {
                        if (!documentLoaded) {
                            if (layoutController != null) {
                                layoutController.onFragmentUpdated(getFragment());
                            }
                            ContainerNode requestPage = LayoutController.findPage(getDocument(), layoutKey);
                            ItemList pageItemList = requestPage == null ? null : requestPage.getGroupBys();
                            // A missing page or list counts as size 0, so refresh runs only when
                            // the list has at least one item.
                            int pageItemCount = pageItemList == null ? 0 : pageItemList.getSize();
                            if (pageItemCount > 0) {
                                pageItemList.refresh();
                            }
                        }
                    }
                });

                this.loadLayoutAsync(this, layoutModel,  loadRunnable);

            } else {
                // For a target that is not loaded, the completion action is replaced with one that
                // does nothing.
                setCompletionAction(new Runnable() {
                    @Override
                    public void run() {
                    }
                });

                this.loadLayoutAsync(this, layoutModel, loadRunnable);
            }
        } else {
            // Layout-only request: on completion, with a document present, the activity (cast to
            // DocumentViewerActivity) refreshes its panel and the host is notified.
            setCompletionAction(new Runnable() {
                @Override
                public void run() {
                    if (getDocument() != null) {
                        ((DocumentViewerActivity) getActivity()).refreshPanel();

                        if (layoutController != null) {
                            layoutController.onFragmentUpdated(getFragment());
                        }
                    }
                }
            });
            if (getDocument() != null) {
                // The current layout key is switched to the bounds node's key before the request
                // is sent, not when it returns.
                getDocument().setCurrentLayoutKey(layoutModel.getNodeKey()); // change title
            }
            this.loadLayoutAsync(this, layoutModel,loadRunnable);
        }

        // showDocument runs right after the load is started, without waiting for it. Outside
        // collaboration the key includes the layout; for example project "P", object "O" and
        // layout "L" give "P:O:L". In a collaborative project it is only "P:O".
        if (!CollaborationManager.getInstance().isCurrentProjectCollaborative()) {
            ((DocumentViewerActivity)getActivity()).showDocument(getFragment().getDataSource().getProjectId() + ":" + getFragment().getObjectId() + ":" + layoutKey, layoutKey,true);
        } else {
            ((DocumentViewerActivity)getActivity()).showDocument(getFragment().getDataSource().getProjectId() + ":" + getFragment().getObjectId(), layoutKey, true);
        }
    }

    // public methods
    @Override
    public String getLogName() {
        return MSTRLogFeature.ChangeLayout.name;
    }

    /**
     * The background step does work only when MemoryUtils reports low memory. It then moves the
     * target's cache entry from the mini view controller into the task, removes that entry, clears
     * the overlay manager, resets the model manager's other sections and calls System.gc. On the
     * main thread, onPostExecute detaches the previous layout of the returned controller and then
     * runs onDone.
     */
    public static void loadLayoutAsync(final LayoutSwitchTask task,
                                       final FormattedNode layoutModel, final Runnable onDone) {
        new AsyncTask<Void, Void, LayoutController>() {

            @Override
            protected LayoutController doInBackground(Void... params) {
                boolean noEnoughMemory = !MemoryUtils.hasEnoughMemory(MstrApplication.getInstance());
                LayoutController layoutController = null;
                if (noEnoughMemory) {
                    DocumentViewerController documentViewerController = null;
                    if (task.getController() != null) {
                        documentViewerController = task.getController().getDocumentController();
                        if (documentViewerController != null) {
                            layoutController = documentViewerController
                                    .getMiniViewController();
                        }
                        if (layoutController != null) {
                            String key = layoutModel.getNodeKey();
                            LayoutController.LayoutCacheEntry layoutCacheEntry = layoutController
                                    .getCachedEntry(key);
                            if (layoutCacheEntry != null) {
                                task.setLayoutState(layoutCacheEntry);
                                layoutController.removeFromCache(key, false, false);
                            }
                        }
                        if (documentViewerController != null) {
                            documentViewerController.clearOverlayManager();
                        }
                    }

                    // This reset runs under low memory even when the task has no controller.
                    DocumentSettings document = task.getDocument();
                    if (document != null && document.getModelManager() != null) {
                        document.getModelManager().resetOtherSections();
                    }

                    // free memory
                    System.gc();
                }
                // Null whenever memory is sufficient or no mini view controller exists, so
                // onPostExecute then skips the detach.
                return layoutController;
            }

            @Override
            protected void onPostExecute(
                    LayoutController layoutController) {
                if (layoutController != null) {
                    layoutController.detachPreviousLayout(false);
                }

                if (onDone != null) {
                    Activity activity = task.activity != null ? task.activity : task.controller.getActivity();
                    // onPostExecute already runs on the main thread, so runOnUiThread runs onDone
                    // immediately instead of queueing it.
                    activity.runOnUiThread(onDone);
                }
            }

        }.execute((Void)null, (Void)null);

    }

    // additional methods
    /** The layout's page on screen (its controller, header and footer) as a cache entry, kept until the request returns. */
    public void setLayoutState(LayoutController.LayoutCacheEntry layoutState) {
        this.layoutState = layoutState;
    }

    /**
     * Null for a null page or a page without group-bys. Otherwise it is the selection string
     * GroupbyController builds from the page's group-by list.
     */
    private String buildLayoutSelection(ContainerNode backPage) {
        ItemList newItemList = backPage == null ? null : backPage.getGroupBys();
        return newItemList == null ? null : GroupbyController.buildSelectionString(newItemList, false);
    }

}
