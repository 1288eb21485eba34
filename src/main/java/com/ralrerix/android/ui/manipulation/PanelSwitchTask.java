/*
 * Switches a panel stack to another panel. execute stops early when the target key is empty or
 * already current. Otherwise it finds the target titled control and treats it as local when it is
 * loaded and unchanged. It applies the control value and asks every matching panel stack to show a
 * preview. The server request then runs directly on the UI thread for local targets, or after
 * clearPanelCacheAsync for remote ones. Under low memory, clearPanelCacheAsync hands removed cache
 * entries to the task, where getCachedPanel can find them, and detaches current panels.
 * getPanelItems, clearPanelCacheAsync and setPreviewPanelForTask are also used by
 * SelectorLoadTask.
 */
package com.ralrerix.android.ui.manipulation;

import android.os.AsyncTask;
import android.util.Log;

import com.ralrerix.android.filter.model.ControlGroup;
import com.ralrerix.android.filter.model.DocumentSettings;
import com.ralrerix.android.filter.model.InfoWindow;
import com.ralrerix.android.filter.model.TitledControl;
import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.memory.MemoryUtils;
import com.ralrerix.android.ui.controller.CacheManagedController;
import com.ralrerix.android.ui.controller.PanelStackController;
import com.ralrerix.android.ui.controller.ViewController;
import com.ralrerix.android.ui.controller.XmlLayoutController;
import com.ralrerix.android.utils.logging.MSTRLogFeature;
import com.ralrerix.android.utils.logging.MSTRLogInclude;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@MSTRLogInclude(tag = MSTRLogFeature.SwitchPanel)
public class PanelSwitchTask extends Manipulation {

    /**
     * Panel stack model. Its current panel key decides the early return in execute, and its own
     * key, not panelKey, is what getPanelKey reports.
     */
    private ControlGroup panelModel;
    /**
     * Key of the panel to switch to; it is used for the property lookup and sent to the server.
     */
    private String panelKey;

    /**
     * Passed to setPreviewPanelForTask and chooses between the UI-thread path and
     * clearPanelCacheAsync.
     */
    private boolean isRemote;
    private long startTime;
    /**
     * Set only by clearPanelCacheAsync under low memory; getCachedPanel searches it.
     */
    private List<XmlLayoutController> items;

    public PanelSwitchTask(ControlGroup panelModel, String panelKey,
                           HashMap<String, Object> params, ViewController controller, final Runnable completionAction) {
        super(ManipulationType.ManipulationSwitchPanel, params, controller, completionAction);
        this.panelModel = panelModel;
        this.panelKey = panelKey;

        // Assumed remote until execute finds an expanded, non-editable cached control.
        this.isRemote = true;
    }

    /**
     * static method to get panel stack controllers by requestId in
     * current viewport.
     *
     * @param task
     */
    public static List<PanelStackController> getPanelItems(Manipulation task) {
        // The request id comes from the panel model's key for a PanelSwitchTask or getSelection
        // for a SelectorLoadTask. Any other task, a null task or an empty id yields null. When
        // controllers exist but none is a PanelStackController, the result is an empty list rather
        // than null.
        String requestId = null;
        if (task != null) {
            if (task instanceof PanelSwitchTask) {
                requestId = ((PanelSwitchTask) task).getPanelKey();
            } else if (task instanceof SelectorLoadTask) {
                requestId = ((SelectorLoadTask) task).getSelection();
            }
        }
        List<PanelStackController> panelItems = null;
        if (task != null && task.getController() != null && requestId != null && requestId.length() > 0) {
            List<ViewController> items = task.getController().getControllersByKey(requestId);
            if (items != null) {
                panelItems = new ArrayList<PanelStackController>();
                for (int i = 0; i < items.size(); ++i) {
                    if (items.get(i) instanceof PanelStackController) {
                        panelItems.add((PanelStackController) items.get(i));
                    }
                }
            }
        }
        return panelItems;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getPanelKey() {
        // An empty string when there is no model, which getPanelItems treats as no request id.
        return panelModel != null ? panelModel.getKey() : "";
    }

    public boolean isRemote() {
        return isRemote;
    }

    // implement ManipulationTask to process user action.
    @Override
    public void execute() {
        // validate model
        if (panelKey == null || panelKey.length() <= 0 || panelModel.getCurrentPanelKey().equals(panelKey)) {
            // Nothing to do when the key is empty or already current. The task is marked not
            // started and its end logged, before super.execute runs.
            this.setStarted(false);
            logEnd();
            return;
        }

        // validate model and other objects
        super.execute();

        // check "disable_info_window_poping" param
        HashMap<String, Object> params = this.params != null ? this.params : new HashMap<String, Object>(1);
        // When this.params is null the map here is a fresh local one and is not assigned to the
        // field. A caller-supplied DISABLE_INFO_WINDOW_POPING value is kept; only a missing one
        // defaults to true.
        if (!params.containsKey("DISABLE_INFO_WINDOW_POPING")) {
            params.put("DISABLE_INFO_WINDOW_POPING", true);
        }

        this.startTime = System.currentTimeMillis();
        final ResponseHandler handler = this.createCallback();
        // The bounds, cast to InfoWindow, are what setCurrentPanelForQuery receives.
        InfoWindow infoWindow = (InfoWindow) this.panelModel.getBounds();
        DocumentSettings document = this.getDocument();
        String targetName = panelModel.getLayoutKey();
        // Looked up by the target panel key within the panel model's layout. It may be null, which
        // makes isExpanded false and the switch remote.
        TitledControl titledControl = (TitledControl) document.getDefinition().getProperty(panelKey, targetName);
        boolean isExpanded = titledControl != null && titledControl.isLoaded()
                && !titledControl.hasChanged();
        // The last argument is true when the control is not expanded. The returned node key
        // becomes the local key on the cached path.
        String nodeKey = this.getFragment().getController().applyControlValue(document, titledControl, targetName, params, !isExpanded);
        final boolean cachedLocal;
        // Local path: the single node key is listed under LOCAL_PU_KEYS.
        if (isExpanded) {
            this.isRemote = false;
            cachedLocal = true;
            ArrayList<String> localKeys = new ArrayList<String>(1);
            localKeys.add(nodeKey);
            params.put("LOCAL_PU_KEYS", localKeys);
        } else {
            this.isRemote = true;
            cachedLocal = false;
        }
        // notify PS to show preview panel
        PanelSwitchTask.setPreviewPanelForTask(this, titledControl, this.isRemote); // remote/local
        final TitledControl selector = titledControl;
        final InfoWindow card = infoWindow;
        final Runnable loadRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // call server to process message
                    final String message = RequestHelper.setCurrentPanelForQuery(
                            card, panelKey, handler, cachedLocal);
                    showMessage(message);
                } catch (InfrastructureException e) {
                    PanelSwitchTask.this.reportError(e.getMessage(), false);
                }
            }
        };
        // Remote switches go through the async cache clear on the owner view. Local ones post the
        // request directly through the controller's activity.
        if (this.isRemote) { // remote
            PanelSwitchTask.clearPanelCacheAsync(this, this.owner, selector, loadRunnable);
        } else {
            controller.getActivity().runOnUiThread(loadRunnable);
        }
    }

    @Override
    public String getLogName() {
        return MSTRLogFeature.SwitchPanel.name;
    }


    /**
     * Does nothing but post onDone unless memory is low. In that case it removes the cache entries
     * for the control's node key and hands them to the task so getCachedPanel can still reach them.
     * It collects controllers matching the control's request id and clears the decoration's models
     * and controllers. Controllers are collected only when a cache manager exists.
     */
    public static void clearPanelCacheAsync(final Manipulation task,
                                            final ViewController view, final TitledControl titledControl,
                                            final Runnable onDone) {
        new AsyncTask<Void, Void, List<ViewController>>() {

            @Override
            protected List<ViewController> doInBackground(Void... params) {
                List<ViewController> backCopies = null;
                // Memory is checked against the view's context; with enough memory backCopies
                // stays null and onDone is simply posted.
                boolean noEnoughMemory = !MemoryUtils.hasEnoughMemory(view.getContext());
                if (noEnoughMemory) {
                    CacheManagedController cacheManager = null;
                    if (view.getDecoration() != null) {
                        if (view.getDecoration().getMiniViewController() != null) {
                            cacheManager = view.getDecoration().getMiniViewController().findActiveController();
                        }
                        String targetKey = titledControl.getNodeKey();
                        // Without a cache manager, no entries are moved and no controllers are
                        // collected, but the mini view is still stopped below.
                        if (cacheManager != null) {
                            List<XmlLayoutController> items = cacheManager.getEntries(targetKey);
                            if (items != null) {
                                cacheManager.removeEntries(targetKey, false, false);
                                // Removed entries reach the task only for PanelSwitchTask or
                                // SelectorLoadTask; for any other task type they are dropped.
                                if (task instanceof PanelSwitchTask) {
                                    ((PanelSwitchTask) task).setItems(items);
                                } else if (task instanceof SelectorLoadTask) {
                                    ((SelectorLoadTask) task).setItems(items);
                                }
                            }
                            String requestId = titledControl.getNodeKey();
                            backCopies = view.getCommander().getControllersByKey(requestId);
                        }

                        view.getDecoration().stopMiniView();
                        view.getDecoration().clearOverlayManager();

                        Log.d("CacheManager", "delete model and controller");
                    }

                    // free memory
                    System.gc();
                }

                return backCopies;
            }

            @Override
            protected void onPostExecute(List<ViewController> backCopies) {
                // Only PanelStackController copies are detached; other controllers under the same
                // key are left as they are.
                if (backCopies != null) {
                    for (int index = 0; index < backCopies.size(); ++index) {
                        ViewController copy = backCopies.get(index);
                        if (copy instanceof PanelStackController) {
                            ((PanelStackController) copy).detachCurrentPanel(false);
                        }
                    }
                }

                if (onDone != null) {
                    // Uses the task's controller activity; since onPostExecute runs on the main
                    // thread, onDone runs at once.
                    task.controller.getActivity().runOnUiThread(onDone);
                }
            }

        }.execute((Void) null, (Void) null);
    }

    /**
     * sync switch panel progress by setting preview panel
     * @param manipulation
     * @param model
     * @param isRemote
     */
    public static void setPreviewPanelForTask(Manipulation manipulation,
            TitledControl model, boolean isRemote) {
        // Does nothing when either argument is null or no panel stack matches the task's request
        // id.
        if (manipulation != null && model != null) {
            List<PanelStackController> items = PanelSwitchTask
                    .getPanelItems(manipulation);
            if (items != null) {
                for (int i = 0; i < items.size(); ++i) {
                    items.get(i).showPanelPreview(model.getNodeKey(), isRemote);
                }
            }
        }
    }

    /**
     * Linear scan over the entries handed over by clearPanelCacheAsync. When several share the
     * same wid the last match wins, and the result is null if no entries were handed over.
     */
    public XmlLayoutController getCachedPanel(int requestId) {
        XmlLayoutController item = null;
        for (int i = 0; items != null && i < items.size(); ++i) {
            XmlLayoutController temp = items.get(i);
            if (temp.getModel() != null && temp.getModel().getWid() == requestId) {
                item = temp;
            }
        }
        return item;
    }

    public void setItems(List<XmlLayoutController> items) {
        this.items = items;
    }
}
