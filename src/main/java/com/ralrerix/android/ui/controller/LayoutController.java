/*
 * Decides which layout page of a document is on screen and moves between pages as the user picks
 * one or the device rotates. Pages come from the document's layouts, filtered by orientation and
 * visibility. The controller keeps a current index and a stored index for portrait and for
 * landscape. A switch runs in this order: applyParams, switchToPage, switchLayoutAsync, then
 * cacheCurrentLayout, detachPreviousLayout, showPage and setCurrentIndex. The outgoing page
 * controller, with its header and footer, goes into a two-slot layout cache. The incoming page is
 * either reattached from that cache or rendered afresh by a SectionViewerController. Static
 * helpers let the activity switch pages and react to rotation, and a dialog lists page titles for
 * selection.
 */
package com.ralrerix.android.ui.controller;

import android.app.Dialog;
import android.content.res.TypedArray;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.ralrerix.android.R;
import com.ralrerix.android.filter.model.BaseNode;
import com.ralrerix.android.filter.model.ContainerNode;
import com.ralrerix.android.filter.model.DocumentSettings;
import com.ralrerix.android.filter.model.FormattedNode;
import com.ralrerix.android.filter.model.Geometry;
import com.ralrerix.android.ui.BorderDrawable;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.fragment.DossierFragment;
import com.ralrerix.android.ui.manipulation.LayoutSwitchTask;
import com.ralrerix.android.ui.manipulation.Manipulation;
import com.ralrerix.android.ui.view.Clearable;
import com.ralrerix.android.ui.view.PagingScrollView;
import com.ralrerix.android.ui.view.LayoutContainerViewer;
import com.ralrerix.android.ui.view.PinchZoomOperator;
import com.ralrerix.android.ui.view.RSDActionBarView;
import com.ralrerix.android.utils.BoundedCache;
import com.ralrerix.android.utils.PanelLayoutCache;
import com.ralrerix.android.utils.StyleUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Its children include the page controllers. The active page is the CacheManagedController child
 * whose model key equals the document's current layout key.
 */
public class LayoutController extends DefaultViewerController implements Commander.ErrorHandler {
    /**
     * Source of the layouts and the current layout key. It stays null until setDocument is called,
     * and while it is null the static page lists come back empty.
     */
    DocumentSettings document;
    /**
     * previousOrientation trails currentOrientation by one setOrientation call. When the two
     * differ, switchToPage and syncIndexAfterRotation treat it as a rotation, and
     * findPreviousActiveController looks up the outgoing page under the old orientation.
     */
    DocumentSettings.DocOrientation currentOrientation;
    DocumentSettings.DocOrientation previousOrientation;
    Commander.ManipulationListener commandCallback;
    LayoutListAdapter listAdapter;
    /**
     * Index of the page actually shown in each orientation, or -1 when unknown. Only
     * setCurrentIndex writes these, after a switch has finished.
     */
    int portraitIndex = -1;
    int landscapeIndex = -1;
    /**
     * Stored indices are written as soon as a page is picked, in onLayoutSelected. The dialog's
     * check mark and the repeat-selection test therefore follow the choice before rendering ends.
     */
    int storedPortraitIndex = -1;
    int storedLandscapeIndex = -1;
    /**
     * Only written through setRendering and only read through isRendering.
     */
    boolean rendering = false;
    /**
     * Set by handleRotation when a rotation needs a different layout. The next applyParams then
     * skips its own setOrientation call, so previousOrientation still names the outgoing
     * orientation, and clears the flag.
     */
    boolean pendingSwitch = false;
    boolean cacheEnabled = false;
    /**
     * Read by the eviction listener. removeFromCache changes them only for the length of one
     * updateCache call and then puts both back to true.
     */
    boolean clearModel = true;
    boolean clearController = true;
    final PanelLayoutCache.CacheType cacheType = PanelLayoutCache.CacheType.EnumCacheTypeLayout;
    /**
     * Start of the current switch in milliseconds, or -1. It is logged once when the new page is
     * ready and then reset to -1.
     */
    long switchStartTime = -1;

    /**
     * Created lazily by showLayoutDialog and reused on later calls. onDestroy dismisses it and
     * sets it to null.
     */
    Dialog layoutDialog;

    /**
     * listAdapter is created together with the dialog, so it exists whenever this check passes.
     * Calling it while the dialog is showing redraws the check mark to follow
     * getCurrentStoredIndex.
     */
    public void refreshDialogAdapter(){
        if(this.layoutDialog != null && this.layoutDialog.isShowing()){
            this.listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Called at the end of a switch so an open dialog moves its check mark to the new page.
     */
    private void refreshOpenDialog(){
        if(this.layoutDialog != null && this.layoutDialog.isShowing()){
            this.refreshDialogAdapter();
        }
    }

    /**
     * Builds the options view background from the active page's format. A BorderDrawable insets
     * the content by its four border widths. Any other background sets the padding back to zero,
     * so the insets of an earlier bordered page do not carry over. The page's fill colour is then
     * applied to the header and footer.
     */
    private void applyBackground() {
        AppCompatActivity activity = this.getCommander().getActivity();
        CacheManagedController firstChild = findActiveController();
        if (firstChild != null) {
            // Page bounds are cast to FormattedNode to read their Geometry format.
            FormattedNode formattedNode = (FormattedNode) firstChild.getModel().getBounds();
            Geometry fmt = formattedNode.getFormat();
            RelativeLayout options = getOptionsView();
            if (fmt != null && options != null) {
                Drawable bkg = StyleUtils.buildBackground(fmt, activity);
                options.setBackgroundDrawable(bkg);
                if (bkg instanceof BorderDrawable) {
                    BorderDrawable border = (BorderDrawable) bkg;
                    options.setPadding(border.getLeftWidth(), border.getTopWidth(), border.getRightWidth(), border.getBottomWidth());
                } else {
                    options.setPadding(0, 0, 0, 0);
                }
                applyFillColor(fmt);
            }
        }
    }

    /**
     * Both orientation fields start equal, so the first applyParams does not look like a rotation.
     * If no decoration exists yet, setCacheEnabled only records the flag and no cache is created.
     */
    LayoutController(Commander commander, BaseNode node) {
        super(commander, node);
        previousOrientation = currentOrientation = getCommander().getCurrentOrientation();
        this.setCacheEnabled(true);
        registerCommandCallback();
    }

    /**
     * The layout cache lives in the decoration's overlay manager. Every cache helper here returns
     * null, false, or does nothing when this returns null.
     */
    private PanelLayoutCache getCacheManager(){
        if(getDecoration() != null){
            return getDecoration().getOverlayManager();
        } else {
            return null;
        }
    }

    /**
     * The listener runs after each manipulation. It turns interaction back on across the whole
     * decoration, which a switch turns off. Only a DocumentViewerActivity then gets its custom
     * action bar menu and its action bar state refreshed.
     */
    public void registerCommandCallback(){

        commandCallback = new Commander.EmptyManipulationListener() {
            @Override
            public void onEventFinished(ArrayList<ViewController> controllers) {
                LayoutController.this.getDecoration().setInteractiveAll(true);
                // The native dossier viewer hosts layouts too; it has no document action bar or toolbar to refresh.
                if (!(LayoutController.this.getActivityCompat() instanceof DocumentViewerActivity)) {
                    return;
                }
                DocumentViewerActivity activity = (DocumentViewerActivity) LayoutController.this.getActivityCompat();
                if (Commander.usesCustomActionBar()) {
                    ((RSDActionBarView) activity.getSupportActionBar().getCustomView()).refreshMenuState();
                }
                activity.updateActionBarState();
            }
        };
        getCommander().addManipulationListener(commandCallback);
    }

    @Override
    public ContainerController asContainer() {
        return this.getDecoration();
    }

    /**
     * The first cache-managed child's content rect is copied into a new RectF. Later changes to
     * the child's rect therefore do not reach this controller.
     */
    @Override
    public void onAttach() {
        ControllerNode controllerNode = this.getFirstCacheManagedChild();
        if (controllerNode != null) {
            RectF rect = new RectF(controllerNode.getContentRect());
            this.setContentRect(rect);
        }
    }

    /**
     * The options view serves as the navigation spinner listener. The result is null when the
     * primary view is not a LayoutContainerViewer.
     */
    public AdapterView.OnItemSelectedListener getItemSelectedListener(){
        return this.getOptionsView();
    }

    public int getCurrentOrientationIndex(){
        return getOrientationIndexFor(this.getOrientation());
    }

    /**
     * Looks up the current layout key in the filtered list for the current orientation, ignoring
     * case. For example, pages [A, B, C] with current key "b" give 1. It returns -1 when the page
     * is hidden or belongs only to the other orientation.
     */
    public int findCurrentPageIndex(){
        String currentKey = this.document.getCurrentLayoutKey();

        List<ContainerNode> list = this.getPagesForOrientation(this.document, getOrientation());

        for(int i=0; list != null && i < list.size(); i++){
            BaseNode page = list.get(i);
            String key = page.getKey();
            if(key.equalsIgnoreCase(currentKey)){
                return i;
            }
        }
        return -1;
    }

    public String getCurrentPageName(){
        return this.getPageName(this.findCurrentPageIndex());
    }

    /**
     * Unlike findCurrentPageIndex, this matches the model key exactly, including case. It returns
     * null when no child matches.
     */
    public CacheManagedController findActiveController(){
        List<ViewController> children = getChildren();
        String modelKey = this.document == null ? null: this.document.getCurrentLayoutKey();
        for(ViewController child: children){
            if(child instanceof CacheManagedController){
                if(child.getModel() != null && modelKey.equals(child.getModel().getKey())){
                   return (CacheManagedController)child;
                }
            }
        }
        return null;
    }

    public DocumentSettings.DocOrientation getOrientation(){
        return this.currentOrientation;
    }

    public int getCurrentStoredIndex(){
        return this.getStoredIndexFor(getOrientation());
    }

    public LayoutContainerViewer getOptionsView() {
        Clearable view = getPrimaryView();
        if (view instanceof LayoutContainerViewer) {
            return (LayoutContainerViewer) view;
        }
        return null;
    }

    public CacheManagedController getFirstCacheManagedChild() {
        return (CacheManagedController) findChildOfType(CacheManagedController.class);
    }

    /**
     * Falls back to the default chapter name when the page is missing, has no bounds, or has an
     * empty title.
     */
    public String getPageTitle(int index) {
        BaseNode page = getPageAt(index);
        String title;
        if (page != null && page.getBounds() != null) {
            title = ((FormattedNode) page.getBounds()).getTitle();
        } else {
            title = null;
        }
        return TextUtils.isEmpty(title)
                ? getContext().getResources().getString(R.string.default_chapter_name) : title;
    }

    /**
     * Caps pinch zoom at the ratio of viewer size to the page frame after subtracting the options
     * view's padding. For example, a 1000x800 viewer and a 500x400 frame with no padding give
     * min(2, 2) = 2, which is then limited by the global maximum. The positivity checks prevent
     * division by zero, in which case only the global maximum applies.
     */
    public float getMaxScale() {
        float scale = PinchZoomOperator.getMaxZoomFactor();
        RectF frame = getViewRect();
        int width = Math.round(getDecoration().getViewerBounds().width());
        int height = Math.round(getDecoration().getViewerBounds().height());
        if (frame != null && frame.width() > 0.0F && frame.height() > 0.0F && width > 0 && height > 0) {
            RectF rect = StyleUtils.copyRect(frame);
            View insets = getOptionsView(); // its padding keeps content off the border
            if (insets != null) rect.set(rect.left + insets.getPaddingLeft(), rect.top + insets.getPaddingTop(), rect.right - insets.getPaddingRight(), rect.bottom - insets.getPaddingBottom());
            scale = Math.min(scale, Math.min(width / rect.width(), height / rect.height()));
        }
        return scale;
    }

    public ContainerNode getPageAt(int index) {
        return getPageFor(getOrientation(), index);
    }

    public int getPageCount() {
        return countPages(document, getOrientation());
    }

    /**
     * The selection changes only when the action bar is in list navigation mode and a different
     * index is selected. No action bar or no toolbar host means nothing happens.
     */
    public void selectNavigationItem(int index) {
        ActionBar actionBar;
        if (getCommander() != null && getCommander().getToolbarHost() != null) {
            actionBar = getCommander().getToolbarHost().getHostActionBar();
        } else {
            actionBar = null;
        }
        // navigation mode 1 is the list navigation mode
        if (actionBar != null && actionBar.getNavigationMode() == 1 && actionBar.getSelectedNavigationIndex() != index) {
            actionBar.setSelectedNavigationItem(index);
        }
    }

    /**
     * Finds the child for the page at the previous orientation's current index. It compares the
     * page's bounds node key with each child's model key. Right after a rotation this is the page
     * that was on screen before it.
     */
    public CacheManagedController findPreviousActiveController() {
        List<ViewController> children = getChildren();
        DocumentSettings.DocOrientation orientation = previousOrientation;
        String key = getPageNameFor(orientation, getOrientationIndexFor(orientation));
        if (key != null) {
            for (ViewController child : children) {
                if (child instanceof CacheManagedController && child.getModel() != null && key.equals(child.getModel().getKey())) {
                    return (CacheManagedController) child;
                }
            }
        }
        return null;
    }

    /**
     * Orientations other than portrait and landscape leave both current indices unchanged. The
     * stored index is still written, into the landscape slot, because setStoredIndexFor treats
     * every non-portrait orientation as landscape.
     */
    public void setCurrentIndex(int index) {
        if (getOrientation() == DocumentSettings.DocOrientation.EnumRWDocOrientationTypePortrait) {
            portraitIndex = index;
        } else if (getOrientation() == DocumentSettings.DocOrientation.EnumRWDocOrientationTypeLandscape) {
            landscapeIndex = index;
        }
        setStoredIndex(index);
    }

    public boolean isRendering() {
        return rendering;
    }

    public void setStoredIndex(int index) {
        setStoredIndexFor(index, getOrientation());
    }

    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public boolean isPendingSwitch() {
        return pendingSwitch;
    }

    /**
     * The dialog, adapter and list are built only once. Tapping a row passes the position as a
     * base-10 string with sequence -1, the same path the navigation spinner uses, and then closes
     * the dialog.
     */
    public void showLayoutDialog() {
        if (layoutDialog == null) {
            layoutDialog = new Dialog(getContext());
            layoutDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            listAdapter = new LayoutListAdapter(this);
            ListView listView = new ListView(getContext());
            listView.setPadding(0, 0, 0, 0);
            listView.setAdapter(listAdapter);
            LinearLayout layout = new LinearLayout(getContext());
            layout.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            layoutDialog.setContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    LayoutController controller = LayoutController.this;
                    controller.onLayoutSelected(controller.getPageAt(position), Integer.toString(position, 10), -1);
                    LayoutController.this.layoutDialog.dismiss();
                }
            });
        }
        layoutDialog.show();
    }

    /**
     * Runs only after the orientation has changed. If the page shown before the rotation is meant
     * for both orientations, it stays current, so its index is recomputed against the new
     * orientation's page list.
     */
    public void syncIndexAfterRotation() {
        if (previousOrientation == currentOrientation) {
            return;
        }
        ControllerNode previous = findPreviousActiveController();
        FormattedNode format = null;
        BaseNode page;
        if (previous == null) {
            page = null;
        } else {
            page = (ContainerNode) previous.getModel();
        }
        if (page != null) {
            format = (FormattedNode) page.getBounds();
        }
        if (format != null && format.getOrientation() == DocumentSettings.DocOrientation.EnumRWDocOrientationTypeBoth) {
            setCurrentIndex(findCurrentPageIndex());
        }
    }

    /**
     * The layout cache is removed and the dialog is dismissed before the manipulation listener is
     * unregistered and the base class tears down.
     */
    @Override
    public void onDestroy() {
        if (getCacheManager() != null) {
            getCacheManager().removeCache("LayoutCache");
        }
        Dialog dialog = this.layoutDialog;
        if (dialog != null && dialog.isShowing()) {
            this.layoutDialog.dismiss();
        }
        this.layoutDialog = null;
        if (commandCallback != null && getCommander() != null) {
            getCommander().removeManipulationListener(commandCallback);
        }
        super.onDestroy();
    }

    /**
     * Removes the outgoing page, header and footer from their parent views and clears the
     * decoration's header and footer slots. When cached is true, these controllers stay alive in
     * the cache entry so showPage can attach them again. When it is false they are destroyed here.
     * Any info window is torn down in both cases.
     */
    public void detachPreviousLayout(boolean cached) {
        CacheManagedController previous = findPreviousActiveController();
        if (previous != null) {
            FlowLayoutController header = getDecoration().getTopController();
            FlowLayoutController footer = getDecoration().getBottomController();
            if (header != null) {
                header.detachView();
                View view = (View) header.getPrimaryView();
                if (view != null && view.getParent() != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                getDecoration().topController = null;
            }
            if (footer != null) {
                footer.detachView();
                View view = (View) footer.getPrimaryView();
                if (view != null && view.getParent() != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                getDecoration().bottomController = null;
            }
            // Only pages left out of the cache are destroyed. A cached page must survive detaching
            // so it can be reused.
            if (!cached) {
                previous.destroy();
                if (header != null) {
                    header.destroy();
                }
                if (footer != null) {
                    footer.destroy();
                }
            }
            previous.detachView();
            // An Android view can have only one parent. The page view is removed from its old
            // parent so a later addChild does not fail.
            Clearable controllerView = previous.getPrimaryView();
            if (controllerView != null && controllerView instanceof View) {
                View view = (View) controllerView;
                ViewGroup parent = (ViewGroup) view.getParent();
                if (parent != null) {
                    parent.removeView(view);
                }
            }
        }
        // Runs even when there is no previous page, so an info window never outlives a switch.
        InfoWindowViewerController popover = (InfoWindowViewerController) getDecoration().findChildOfType(InfoWindowViewerController.class);
        if (popover != null) {
            popover.onDestroy();
            popover.detachView();
        }
    }

    public void setRendering(boolean rendering) {
        this.rendering = rendering;
    }

    /**
     * Creates a two-slot layout cache with an eviction listener and an add listener, or removes
     * the cache when enabled is false. The add listener marks a controller as in the cache.
     * Eviction marks it as out of the cache and, with both flags at their default true, destroys
     * the controller, header and footer and collapses the page model. removeFromCache(key, false,
     * false) lets an entry leave the cache with its controller still alive so it can be
     * reattached.
     */
    public void setCacheEnabled(boolean enabled) {
        cacheEnabled = enabled;
        PanelLayoutCache cache = getCacheManager();
        if (cache != null) {
            if (enabled) {
                cache.createCache(cacheType, "LayoutCache", 2);
                cache.addItem("LayoutCache", new BoundedCache.EvictionListener() {
                    @Override
                    public void onEvicted(BoundedCache.CacheItem entry) {
                        LayoutCacheEntry cacheEntry = (LayoutCacheEntry) entry;
                        // The page key is read first because the debug log line at the end uses
                        // it.
                        String key = ((ContainerNode) cacheEntry.controller.getModel()).getKey();
                        String controllerDestroyed = "false";
                        String modelCleaned;
                        if (entry != null && entry instanceof LayoutCacheEntry) {
                            CacheManagedController controller = cacheEntry.controller;
                            if (controller != null) {
                                controller.setInCache(false);
                            }
                            // With clearModel false, the entry only leaves the cache, and its
                            // controller, header and footer stay usable.
                            if (LayoutController.this.clearModel) {
                                DefaultViewerController removed = cacheEntry.controller;
                                modelCleaned = "true";
                                if (removed != null) {
                                    removed.destroy();
                                    // The model is collapsed only when both flags are true. With
                                    // clearController false the controller is destroyed but the
                                    // model is left as it is.
                                    if (LayoutController.this.clearController) {
                                        ContainerNode node = (ContainerNode) cacheEntry.controller.getModel();
                                        if (node != null) {
                                            node.collapse();
                                            controllerDestroyed = "true";
                                        } else {
                                            modelCleaned = "false";
                                            controllerDestroyed = "true";
                                        }
                                    } else {
                                        modelCleaned = "false";
                                        controllerDestroyed = "true";
                                    }
                                } else {
                                    modelCleaned = "false";
                                }
                                DefaultViewerController header = cacheEntry.header;
                                if (header != null) {
                                    header.destroy();
                                }
                                DefaultViewerController footer = cacheEntry.footer;
                                if (footer != null) {
                                    footer.destroy();
                                }
                            } else {
                                modelCleaned = "false";
                            }
                        } else {
                            modelCleaned = "false";
                        }
                        Log.d("CacheManager", key + " removed, controller destroyed: " + controllerDestroyed + ", model cleaned: " + modelCleaned);
                    }
                });
                cache.addHeader("LayoutCache", new BoundedCache.AddListener() {
                    @Override
                    public void onAdded(BoundedCache.CacheItem entry) {
                        if (entry != null && entry instanceof LayoutCacheEntry) {
                            CacheManagedController controller = ((LayoutCacheEntry) entry).controller;
                            if (controller != null) {
                                controller.setInCache(true);
                            }
                        }
                    }
                });
            } else {
                cache.removeCache("LayoutCache");
            }
        }
    }

    public void setPendingSwitch(boolean pendingSwitch) {
        this.pendingSwitch = pendingSwitch;
    }

    /**
     * Builds the LayoutContainerViewer only when no primary view exists yet. It syncs the index,
     * attaches the viewer to the layout, applies the background and updates elevation.
     */
    @Override
    public void onPause() {
        if (getPrimaryView() == null) {
            setCurrentIndex(findCurrentPageIndex());
            LayoutContainerViewer viewer = new LayoutContainerViewer(getCommander().getActivity(), this);
            setView(viewer);
            getLayout().addChild(viewer);
            applyBackground();
            updateElevation();
        }
    }

    @Override
    public void onResume() {
        // The background is applied again and the children are refreshed without a full reload.
        super.onResume();
        applyBackground();
        refreshChildren(false);
    }

    /**
     * The index arrives as a decimal string, and a non-numeric value throws NumberFormatException.
     * Picking the page already stored does nothing. Otherwise the stored index is updated at once,
     * tooltips are hidden, and a LayoutSwitchTask is queued on the commander.
     */
    @Override
    public void onLayoutSelected(ContainerNode page, String index, int sequence) {
        int parseInt = Integer.parseInt(index, 10);
        if (parseInt != getCurrentStoredIndex()) {
            setStoredIndex(parseInt);
            getDecoration().hideTooltipAndInfo();
            LayoutSwitchTask task = new LayoutSwitchTask(page, getPageName(parseInt), false, null,
                    this, null);
            getCommander().addManipulation(task);
        }
    }

    /**
     * In fit-to-page mode a layout smaller than the area is centred. For example, a width of 800
     * on a 1080-pixel screen gives a left margin of (1080 - 800) / 2 = 140. The "> 0" tests skip
     * zero and the negative MATCH_PARENT and WRAP_CONTENT sizes. A paging scroll view fills its
     * parent.
     */
    @Override
    public ViewGroup.LayoutParams createLayoutParams(Clearable view) {
        RelativeLayout.LayoutParams params;
        if (getDecoration().isFitToPage()) {
            params = (RelativeLayout.LayoutParams) super.createLayoutParams(view);
            int screenWidth = ScreenUtils.getScreenWidth(getCommander().getActivity());
            int availableHeight = getDecoration().getPanelHeight(true);
            // center the layout when it is smaller than the available area
            if (params.width < screenWidth && params.width > 0) {
                params.leftMargin = (screenWidth - params.width) / 2;
            }
            if (params.height < availableHeight && params.height > 0) {
                params.topMargin = (availableHeight - params.height) / 2;
            }
        } else if (view instanceof PagingScrollView) {
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        } else {
            params = (RelativeLayout.LayoutParams) super.createLayoutParams(view);
        }
        return params;
    }

    /**
     * Shifts the current orientation into previousOrientation. Calling it with the same value
     * makes the two equal, so no rotation is seen.
     */
    public void setOrientation(DocumentSettings.DocOrientation orientation) {
        previousOrientation = currentOrientation;
        currentOrientation = orientation;
    }

    @Override
    public void startRender(boolean refresh, boolean async, SectionViewerController.RenderPhaseListener callback) {
        // The active page is laid out again before the base render starts.
        if (findActiveController() != null) {
            findActiveController().relayout();
        }
        super.startRender(refresh, async, callback);
    }

    /**
     * Switch data comes either from a LayoutSwitchTask, which gives the loaded flag, start time
     * and a cached layout state, or from plain map keys, which give no cached entry. A missing map
     * key means false for the data flag and -1 for the start time. The event callback is optional
     * in both cases.
     */
    @Override
    public void applyParams(HashMap<String, Object> params) {
        ViewController.CommanderListener callback = null;
        boolean dataReceived;
        LayoutCacheEntry cachedEntry;
        if (params != null) {
            if (Commander.useManipulationTasks) {
                LayoutSwitchTask task = Manipulation.getManipulation(params,
                        LayoutSwitchTask.class);
                if (task != null) {
                    dataReceived = task.isDocumentLoaded();
                    switchStartTime = task.getStartTime();
                    cachedEntry = task.getLayoutState();
                } else {
                    cachedEntry = null;
                    dataReceived = false;
                }
            } else {
                dataReceived = params.containsKey("IS_DATA_RECEIVED_FROM_RESPONSE")
                        ? ((Boolean) params.get("IS_DATA_RECEIVED_FROM_RESPONSE")).booleanValue() : false;
                switchStartTime = params.containsKey("MANIPULATON_START_TIME")
                        ? ((Long) params.get("MANIPULATON_START_TIME")).longValue() : -1L;
                cachedEntry = null;
            }
            if (params.containsKey("HANDLE_EVENT_CALLBACK")) {
                callback = (ViewController.CommanderListener) params.get("HANDLE_EVENT_CALLBACK");
            }
        } else {
            cachedEntry = null;
            dataReceived = false;
        }
        // Without a pending rotation switch, previousOrientation is set equal to
        // currentOrientation, so the switch below does not look for a page under an old
        // orientation.
        if (!isPendingSwitch()) {
            setOrientation(getOrientation());
        }
        setPendingSwitch(false);
        int index = findCurrentPageIndex();
        // When the current key is not in this orientation's list, no switch happens. The callback
        // is still dispatched so its listeners are not left waiting.
        if (index >= 0) {
            switchToPage(index, dataReceived, callback, cachedEntry);
        } else if (callback != null) {
            callback.dispatchAll(this);
        }
    }

    /**
     * Nothing needs to change when the same index is already shown and the orientation is the
     * same, so only the callback fires. Otherwise the decoration releases outgoing content on
     * switch only when caching is off.
     */
    public void switchToPage(int index, boolean dataReceived, ViewController.CommanderListener callback, LayoutCacheEntry cachedEntry) {
        if (getCurrentOrientationIndex() == index && previousOrientation == currentOrientation) {
            if (callback != null) {
                callback.dispatchAll(this);
            }
        } else {
            getDecoration().setReleaseOnSwitch(!isCacheEnabled());
            switchLayoutAsync(index, dataReceived, callback, cachedEntry);
        }
    }

    /**
     * Every orientation other than portrait reads the landscape slot.
     */
    public int getStoredIndexFor(DocumentSettings.DocOrientation orientation) {
        return orientation == DocumentSettings.DocOrientation.EnumRWDocOrientationTypePortrait ? storedPortraitIndex : storedLandscapeIndex;
    }

    /**
     * Returns 0 when the document or its layouts are missing.
     */
    public static int countPages(DocumentSettings document, DocumentSettings.DocOrientation orientation) {
        List<ContainerNode> list = getPagesForOrientation(document, orientation);
        return list == null ? 0 : list.size();
    }

    public String getPageName(int index) {
        return getPageNameFor(getOrientation(), index);
    }

    /**
     * Returns null for an index outside the filtered list, including -1.
     */
    public ContainerNode getPageFor(DocumentSettings.DocOrientation orientation, int index) {
        List<ContainerNode> list = getPagesForOrientation(document, orientation);
        return list != null && index >= 0 && index < list.size() ? list.get(index) : null;
    }

    /**
     * The base class is always told not to run the runnable. This method runs it itself, after the
     * title bar is relaid and any open dialog is refreshed, so the runnable sees both updates.
     */
    @Override
    public void postAction(Runnable runnable, boolean runAfter) {
        super.postAction(runnable, false);
        if (getOptionsView() != null) {
            getOptionsView().relayoutTitleBar();
        }
        Dialog dialog = this.layoutDialog;
        if (dialog != null && dialog.isShowing()) {
            refreshDialogAdapter();
        }
        if (runAfter && runnable != null) {
            runnable.run();
        }
    }

    /**
     * doInBackground does no work. The whole switch runs in onPostExecute on the UI thread, one
     * message-loop turn after this call, and the null result passed in is replaced.
     * setCurrentIndex comes after showPage, so showPage still sees the old current index.
     */
    public void switchLayoutAsync(final int index, final boolean dataReceived, final ViewController.CommanderListener callback,
            final LayoutCacheEntry cachedEntry) {
        new AsyncTask<Void, Void, SwitchResult>() {
            @Override
            protected SwitchResult doInBackground(Void... params) {
                return null;
            }

            @Override
            protected void onPostExecute(SwitchResult result) {
                LayoutController controller0 = LayoutController.this;
                // The outgoing page is cached, or its stale entry is handed back, before it is
                // detached.
                result = controller0.cacheCurrentLayout(dataReceived, cachedEntry, controller0.isCacheEnabled());
                LayoutCacheEntry staleEntry = result.staleEntry;
                if (staleEntry != null) {
                    DefaultViewerController controller = staleEntry.controller;
                    if (controller != null) {
                        controller.destroy();
                    }
                    DefaultViewerController header = staleEntry.header;
                    if (header != null) {
                        header.destroy();
                    }
                    DefaultViewerController footer = staleEntry.footer;
                    if (footer != null) {
                        footer.destroy();
                    }
                }
                // A page that went into the cache is detached without being destroyed.
                LayoutController.this.detachPreviousLayout(result.addedToCache);
                // Fit-to-page views apply zoom for the new page. Scrolling views return to the top
                // instead.
                if (LayoutController.this.getDecoration().isFitToPage()) {
                    LayoutController.this.getDecoration().applyZoom();
                } else {
                    LayoutController.this.getDecoration().getDocumentView().scrollToTop();
                }
                LayoutController.this.showPage(index, result.reusedEntry, dataReceived, callback);
                LayoutController.this.setCurrentIndex(index);
                LayoutController.this.refreshOpenDialog();
            }
        }.execute(new Void[]{null, null});
    }

    /**
     * Runs on the UI thread. It decides what happens to the outgoing layout
     * before the new one is shown. When caching is on, the outgoing controller is stored with its
     * header and footer. Without new data, a cached copy of the incoming page is taken out without
     * being released, so showPage can attach it again. With new data, that cached copy is dropped
     * and the stale entry is handed back to be released on the UI thread.
     */
    public SwitchResult cacheCurrentLayout(boolean dataReceived, LayoutCacheEntry staleEntry, boolean cacheEnabled) {
        SwitchResult result = new SwitchResult();
        boolean replace = false;
        result.addedToCache = false;
        result.staleEntry = null;
        result.reusedEntry = null;
        // Without an outgoing page nothing is cached and all result fields keep their defaults.
        CacheManagedController previous = findPreviousActiveController();
        if (previous != null) {
            if (cacheEnabled) {
                FlowLayoutController header = getDecoration().getTopController();
                FlowLayoutController footer = getDecoration().getBottomController();
                // Without new data the incoming page's cached copy, if any, is taken out with both
                // flags false so its controller survives, and is returned as reusedEntry. When
                // there is no cached copy, the replace flag is passed on to loadItem.
                if (!dataReceived) {
                    LayoutCacheEntry entry = getCachedEntry(getCurrentPageName());
                    if (entry != null) {
                        removeFromCache(getCurrentPageName(), false, false);
                    } else {
                        replace = true;
                    }
                    result.reusedEntry = entry;
                } else {
                    // New data makes any cached copy of the incoming page out of date. It is
                    // evicted with its model cleared, and the caller's entry is returned to be
                    // destroyed.
                    removeFromCache(getCurrentPageName(), true, false);
                    result.staleEntry = staleEntry;
                    replace = true;
                }
                if (addToCache(previous, header, footer, replace)) {
                    result.addedToCache = true;
                }
            }
            // The outgoing page stops taking input whether or not it was cached.
            previous.setInteractiveAll(false);
        }
        return result;
    }

    /**
     * Either reattaches a cached controller for the page or renders the page afresh. With caching
     * on and no new data, the caller's entry is preferred over a cache lookup by page key. New
     * data purges the cached copy, which forces a fresh render.
     */
    public void showPage(final int index, LayoutCacheEntry cachedEntry, boolean dataReceived, final ViewController.CommanderListener callback) {
        SectionViewerController renderer = new SectionViewerController(getCommander());
        ContainerNode page = getPageAt(index);
        final DocumentViewerController root = getDecoration();
        if (root == null) {
            return;
        }
        renderer.setRootContainer(root);
        boolean cacheEnabled = isCacheEnabled();
        View oldView = null;
        LayoutCacheEntry entry;
        if (cacheEnabled) {
            if (!dataReceived) {
                if (cachedEntry != null) {
                    entry = cachedEntry;
                } else {
                    entry = getCachedEntry(page.getKey());
                }
            } else {
                removeFromCache(page.getKey(), true, false);
                entry = null;
            }
        } else {
            entry = null;
        }
        if (entry != null) {
            ControllerNode cachedController = entry.controller;
            // The entry is reused only if its controller's model key matches the requested page.
            // Otherwise the page is rendered afresh.
            if (cachedController != null && cachedController.getModel().getKey().equals(page.getKey())) {
                float scale = entry.controller.getScale();
                addChild((ViewController) entry.controller);
                if (cachedEntry != null) {
                    // oldView is set only when the caller supplied the entry, in which case it is
                    // the same view as cachedView.
                    oldView = (View) cachedEntry.controller.getPrimaryView();
                }
                if (oldView != null && oldView.getParent() != null) {
                    ((ViewGroup) oldView.getParent()).removeView(oldView);
                }
                View cachedView = (View) entry.controller.getPrimaryView();
                if (cachedView != null && cachedView.getParent() != null) {
                    ((ViewGroup) cachedView.getParent()).removeView(cachedView);
                }
                // Each view is detached from any earlier parent before being added to the child
                // container, because a view with a parent cannot be added again.
                getChildContainer((ViewController) entry.controller).addChild(entry.controller.getPrimaryView());
                onCachedLayoutAttached(callback, entry.header, entry.footer, scale);
                // Switch timing is logged once and then reset, so a later render does not report
                // it again.
                if (ScreenUtils.isLoggingEnabled(getContext()) && switchStartTime != -1L) {
                    Log.d("LayoutContainerViewer",
                            "swtich layout time duration: " + (System.currentTimeMillis() - switchStartTime) + " ms");
                    switchStartTime = -1L;
                }
                Log.d("CacheManager", "=== " + getPageName(index) + " is added from cache ===");
                return;
            }
        }
        // Fresh render path. Scale goes back to 1 and the decoration ignores input until the
        // render phase listener reaches phase 100.
        applyScale(1.0F);
        root.setInteractiveAll(false);
        SectionViewerController.RenderPhaseListener renderCallback = new SectionViewerController.RenderPhaseListener() {
            @Override
            public void onDocumentRenderPhase(int phase) {
                // Phase 2 reapplies the background. Phase 4 tells the decoration that its panels
                // are rendered and logs the switch time. Phase 100 turns interaction back on.
                // Every phase, including ones not handled here, is passed on to the caller's
                // callback.
                if (phase != 2) {
                    if (phase != 4) {
                        if (phase == 100) {
                            root.setInteractiveAll(true);
                        }
                    } else {
                        root.notifyPanelsRendered();
                        if (ScreenUtils.isLoggingEnabled(LayoutController.this.getContext()) && LayoutController.this.switchStartTime != -1L) {
                            Log.d("LayoutContainerViewer",
                                    "swtich layout time duration: " + (System.currentTimeMillis() - LayoutController.this.switchStartTime)
                                    + " ms");
                            LayoutController.this.switchStartTime = -1L;
                        }
                        Log.d("CacheManager", "=== " + LayoutController.this.getPageName(index) + "render finishes ===");
                    }
                } else {
                    LayoutController.this.applyBackground();
                }
                ViewController.CommanderListener eventCallback = callback;
                if (eventCallback != null) {
                    eventCallback.dispatch(phase, LayoutController.this);
                }
            }
        };
        renderer.setLayoutController(this);
        renderer.setVisibleFlag(true);
        renderer.setRenderPhaseListener(renderCallback);
        // In fit-to-page mode the renderer's default flag is turned off.
        if (root.isFitToPage()) {
            renderer.setDefaultFlag(false);
        }
        // Updating is cleared and the container laid out before loadNode starts the asynchronous
        // render.
        root.setUpdating(false);
        // the new page is laid out afresh, whether or not the one it replaces left the container laid out
        layout();
        renderer.loadNode((BaseNode) page);
    }

    public void setDocument(DocumentSettings document) {
        this.document = document;
    }

    /**
     * Any orientation other than portrait is written to the landscape slot.
     */
    public void setStoredIndexFor(int index, DocumentSettings.DocOrientation orientation) {
        if (orientation == DocumentSettings.DocOrientation.EnumRWDocOrientationTypePortrait) {
            storedPortraitIndex = index;
        } else {
            storedLandscapeIndex = index;
        }
    }

    /**
     * Orientations other than portrait and landscape, such as Both, give -1.
     */
    public int getOrientationIndexFor(DocumentSettings.DocOrientation orientation) {
        return orientation == DocumentSettings.DocOrientation.EnumRWDocOrientationTypePortrait ? portraitIndex
                : orientation == DocumentSettings.DocOrientation.EnumRWDocOrientationTypeLandscape ? landscapeIndex : -1;
    }

    public String getPageKey(int index) {
        List<ContainerNode> list = getPagesForOrientation(document, getOrientation());
        if (list != null && list.size() > index && index >= 0) {
            return list.get(index).getKey();
        }
        return null;
    }

    /**
     * Returns the page's bounds node key, which findPreviousActiveController compares with the
     * model keys of the children.
     */
    public String getPageNameFor(DocumentSettings.DocOrientation orientation, int index) {
        BaseNode page = getPageFor(orientation, index);
        return page != null && page.getBounds() != null ? page.getBounds().getNodeKey() : null;
    }

    /**
     * Does nothing when there is no commander or no toolbar host.
     */
    public void setNavigationListener(AdapterView.OnItemSelectedListener listener) {
        Commander current = commander;
        if (current != null && current.getToolbarHost() != null) {
            commander.getToolbarHost().updateLayoutSpinner(listener, commander);
        }
    }

    /**
     * Looks up by page key and returns null when no cache manager is available.
     */
    public LayoutCacheEntry getCachedEntry(String key) {
        PanelLayoutCache cache = getCacheManager();
        return cache != null ? (LayoutCacheEntry) cache.getItem("LayoutCache", key) : null;
    }

    /**
     * Wraps the controller, header and footer in one entry. Whether it was stored is whatever
     * loadItem returns, and false when there is no cache manager.
     */
    public boolean addToCache(CacheManagedController controller, FlowLayoutController header, FlowLayoutController footer, boolean replace) {
        PanelLayoutCache cache = getCacheManager();
        boolean added;
        if (cache != null) {
            LayoutCacheEntry entry = new LayoutCacheEntry();
            entry.controller = controller;
            entry.header = header;
            entry.footer = footer;
            added = cache.loadItem("LayoutCache", entry, getContext(), replace);
        } else {
            added = false;
        }
        return added;
    }

    /**
     * The flags affect the eviction listener only while updateCache runs. An eviction that happens
     * later sees the defaults, true and true, again.
     */
    public void removeFromCache(String key, boolean clearModel, boolean clearController) {
        this.clearModel = clearModel;
        this.clearController = clearController;
        PanelLayoutCache cache = getCacheManager();
        if (cache != null) {
            cache.updateCache("LayoutCache", key);
        }
        this.clearModel = true;
        this.clearController = true;
    }

    /**
     * Uses the activity's current orientation and an exact, case-sensitive key match, unlike
     * findCurrentPageIndex. It returns -1 for a null argument, an empty key, or no match.
     */
    public static int findPageIndex(DocumentViewerActivity activity, DocumentSettings document, String key) {
        if (activity != null && document != null && !TextUtils.isEmpty(key)) {
            List<ContainerNode> list = getPagesForOrientation(document, activity.getTransaction());
            if (list != null && list.size() != 0) {
                for (int i = 0; i < list.size(); i++) {
                    BaseNode page = list.get(i);
                    if (page != null && TextUtils.equals(key, page.getKey())) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Keeps a page when its orientation equals the requested one or is Both, and its format, if
     * present, is visible. For example, [P (portrait), L (landscape), B (both, hidden), X (both)]
     * asked for portrait gives [P, X]. A page without format has a null orientation and is dropped
     * for any non-null request. When there is no document, no data or no layouts, the shared
     * immutable empty list is returned.
     */
    public static List<ContainerNode> getPagesForOrientation(DocumentSettings document,
            DocumentSettings.DocOrientation orientation) {
        List list = Collections.EMPTY_LIST;
        if (document != null && document.getData() != null) {
            List<ContainerNode> layouts = document.getData().getLayouts();
            if (layouts != null && layouts.size() > 0) {
                list = new ArrayList<>(layouts.size());
                Iterator<ContainerNode> iterator = layouts.iterator();
                while (iterator.hasNext()) {
                    BaseNode page = iterator.next();
                    FormattedNode format = (FormattedNode) page.getBounds();
                    DocumentSettings.DocOrientation pageOrientation;
                    if (format == null) {
                        pageOrientation = null;
                    } else {
                        pageOrientation = format.getOrientation();
                    }
                    // skip hidden pages and pages meant for the other orientation
                    if (pageOrientation != orientation && pageOrientation != DocumentSettings.DocOrientation.EnumRWDocOrientationTypeBoth
                            || format != null && !format.isVisible()) {
                        continue;
                    }
                    list.add(page);
                }
            }
        }
        return list;
    }

    /**
     * Searches every layout regardless of orientation or visibility and returns the first one
     * whose key matches exactly, or null.
     */
    public static ContainerNode findPage(DocumentSettings document, String key) {
        if (document != null && document.getData() != null && document.getData().getLayouts() != null) {
            List<ContainerNode> list = document.getData().getLayouts();
            if (list != null && list.size() > 0) {
                Iterator<ContainerNode> iterator = list.iterator();
                ContainerNode page;
                do {
                    if (!iterator.hasNext()) {
                        return null;
                    }
                    page = iterator.next();
                } while (!page.getKey().equals(key));
                return page;
            }
        }
        return null;
    }

    /**
     * Queues a switch on the activity's current orientation list after hiding tooltips. An index
     * out of range falls back to 0, so index 5 in a list of three opens the first page. It returns
     * true whenever that list has pages, even if no task was queued.
     */
    public static boolean switchPage(DocumentViewerActivity activity, DocumentSettings document, int mode, int index) {
        List<ContainerNode> list = getPagesForOrientation(document, activity.getTransaction());
        if (list != null && list.size() > 0) {
            DossierFragment fragment = activity.getCurrentFragment();
            DocumentViewerController root = null;
            Commander commander;
            if (fragment == null) {
                commander = null;
            } else {
                commander = activity.getCurrentFragment().getController();
            }
            if (commander != null) {
                root = commander.getDocumentController();
            }
            if (root != null) {
                root.hideTooltipAndInfo();
            }
            if (index < 0 || index >= list.size()) {
                index = 0;
            }
            // Mode 6 runs the task at once through Commander.bindManipulation with the flag true.
            // Every other mode runs the task on this fragment's commander with the flag false.
            if (mode == 6) {
                Commander.bindManipulation(new LayoutSwitchTask(list.get(index),
                        list.get(index).getKey(), Boolean.valueOf(true), null, null, null), activity);
            } else if (commander != null) {
                commander.addManipulation(new LayoutSwitchTask(list.get(index), list.get(index).getKey(), Boolean.valueOf(false),
                        null, null, null));
            }
            return true;
        }
        return false;
    }

    /**
     * Decides what a rotation does, based on the current page's orientation and the activity's new
     * orientation. A page that does not fit triggers a new layout when the new orientation has
     * pages, or turns the device back when it has none. A fitting page keeps the viewer as it is,
     * updates the allowed orientations, and resyncs the index. EnumRotateTypeResetViewer is
     * returned when the document is null or the page has no bounds.
     */
    public static LayoutController.RotateType handleRotation(DocumentViewerActivity activity, DocumentSettings document) {
        LayoutController.RotateType rotateType = LayoutController.RotateType.EnumRotateTypeResetViewer;
        Commander commander = activity.getCurrentFragment().getController();
        LayoutController layoutController;
        if (commander != null && commander.getDocumentController() != null) {
            layoutController = commander.getDocumentController().getMiniViewController();
        } else {
            layoutController = null;
        }
        if (document != null) {
            BaseNode page = findPage(document, document.getCurrentLayoutKey());
            if (page.getBounds() != null) {
                DocumentSettings.DocOrientation pageOrientation = ((FormattedNode) page.getBounds()).getOrientation();
                if (pageOrientation != DocumentSettings.DocOrientation.EnumRWDocOrientationTypeBoth
                        && pageOrientation != activity.getTransaction()) {
                    // pendingSwitch makes the next applyParams keep the previous orientation, so
                    // the old layout can be found and detached.
                    if (countPages(document, activity.getTransaction()) > 0) {
                        // The mini view controller moves to the new orientation and marks the
                        // switch as pending for applyParams.
                        rotateType = LayoutController.RotateType.EnumRotateTypeRenderNewLayout;
                        if (layoutController != null) {
                            layoutController.setOrientation(activity.getTransaction());
                            layoutController.setPendingSwitch(true);
                        }
                    } else {
                        rotateType = LayoutController.RotateType.EnumRotateTypeRotateDevice;
                        // The activity's orientation type becomes the XOR of the Both value with
                        // the current orientation's value. The screen is then asked for the
                        // orientation that suits the page.
                        activity.setOrientationType(DocumentSettings.DocOrientation.fromValue(DocumentSettings.DocOrientation.EnumRWDocOrientationTypeBoth.getValue()
                                ^ activity.getTransaction().getValue()));
                        int requested = activity.getScreenOrientation(pageOrientation);
                        if (activity.getRequestedOrientation() != requested) {
                            activity.setRequestedOrientation(requested);
                        }
                    }
                } else {
                    // 2 lets the user rotate, 1 is portrait and 0 is landscape
                    int requested;
                    // A single-orientation page lets the user rotate only when the orientation
                    // computed the same way by XOR has pages of its own.
                    if (pageOrientation != DocumentSettings.DocOrientation.EnumRWDocOrientationTypeBoth && countPages(document,
                            DocumentSettings.DocOrientation.fromValue(DocumentSettings.DocOrientation.EnumRWDocOrientationTypeBoth.getValue()
                                    ^ activity.getTransaction().getValue())) > 0) {
                        requested = 2;
                    } else {
                        requested = activity.getScreenOrientation(pageOrientation);
                    }
                    if (activity.getRequestedOrientation() != requested) {
                        activity.setRequestedOrientation(requested);
                    } else {
                        // When the request is unchanged and that other orientation has no pages,
                        // the screen is locked to the page's orientation.
                        if (pageOrientation != DocumentSettings.DocOrientation.EnumRWDocOrientationTypeBoth && countPages(document,
                                DocumentSettings.DocOrientation.fromValue(DocumentSettings.DocOrientation.EnumRWDocOrientationTypeBoth.getValue()
                                        ^ activity.getTransaction().getValue()))
                                == 0) {
                            activity.setRequestedOrientation(pageOrientation
                                    != DocumentSettings.DocOrientation.EnumRWDocOrientationTypePortrait ? 0 : 1);
                        }
                    }
                    // The document controller's current mini view controller takes the new
                    // orientation, and its index and navigation selection are recomputed.
                    if (layoutController != null) {
                        LayoutController current = commander.getDocumentController().getMiniViewController();
                        current.setOrientation(activity.getTransaction());
                        int index = current.findCurrentPageIndex();
                        current.setCurrentIndex(index);
                        if (index >= 0) {
                            current.selectNavigationItem(index);
                        }
                    }
                }
            }
        }
        return rotateType;
    }

    /**
     * A colour of 0 counts as no fill. Since 0 is fully transparent black, such a fill also leaves
     * the header and footer unchanged.
     */
    private void applyFillColor(Geometry format) {
        int color;
        if (format.hasProperty("FillColor")) {
            color = StyleUtils.getColor(getCommander().getActivity(), format, "FillColor");
        } else {
            color = 0;
        }
        if (color != 0) {
            FlowLayoutController header = getDecoration().topController;
            FlowLayoutController footer = getDecoration().bottomController;
            if (header != null) {
                header.setBackgroundColor(color);
            }
            if (footer != null) {
                footer.setBackgroundColor(color);
            }
        }
    }

    /**
     * Prepares a reattached page. Input is turned off, then background, bounds and scale are
     * restored, with the scale forced back to 1. The layout is requested again when fit-to-page is
     * on or the scale was reset. Finally the cached header and footer are put back and the
     * callback is fired for all listeners.
     */
    private void onCachedLayoutAttached(ViewController.CommanderListener callback, FlowLayoutController header, FlowLayoutController footer, float scale) {
        getDecoration().setInteractiveAll(false);
        applyBackground();
        applyBounds(getInnerBounds());
        boolean scaleReset;
        if (scale != 1.0F) {
            applyScale(1.0F);
            scaleReset = true;
        } else {
            scaleReset = false;
        }
        if (getDecoration().isFitToPage() || scaleReset) {
            requestViewLayout();
            if (getDecoration().isFitToPage()) {
                findActiveController().relayout();
            }
        }
        getDecoration().setPanels(header, footer);
        if (callback != null) {
            callback.dispatchAll(this);
        }
    }

    /**
     * Output of cacheCurrentLayout. addedToCache tells detachPreviousLayout whether to keep the
     * outgoing controllers. staleEntry is destroyed by the caller, and reusedEntry is handed to
     * showPage.
     */
    private class SwitchResult {
        public boolean addedToCache = false;
        public LayoutCacheEntry staleEntry = null;
        public LayoutCacheEntry reusedEntry = null;
    }

    /**
     * The entry's key is its page model key, or "" when there is none. Two entries are equal only
     * when they hold the same controller instance, whatever their header and footer.
     */
    public static class LayoutCacheEntry implements BoundedCache.CacheItem {
        public CacheManagedController controller;
        public FlowLayoutController header;
        public FlowLayoutController footer;

        @Override
        public String getKey() {
            ControllerNode node = controller;
            return node != null && node.getModel() != null && controller.getModel().getKey() != null ? controller.getModel().getKey() : "";
        }

        @Override
        public boolean equals(Object other) {
            return other != null && other instanceof LayoutCacheEntry && controller == ((LayoutCacheEntry) other).controller;
        }
    }

    /**
     * Rows come from the current orientation's page count and titles. The check mark follows the
     * stored index, and every item id is 0.
     */
    public class LayoutListAdapter extends BaseAdapter {
        final int[] checkAttrs = {android.R.attr.listChoiceIndicatorSingle};
        private LayoutController controller;

        public LayoutListAdapter(LayoutController controller) {
            this.controller = controller;
        }

        @Override
        public int getCount() {
            return LayoutController.this.getPageCount();
        }

        @Override
        public Object getItem(int position) {
            return LayoutController.this.getPageTitle(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Row styling is set up only when a view is first created. Recycled rows just get new
            // text and a new check state.
            if (convertView == null) {
                CheckedTextView textView = new CheckedTextView(controller.getContext());
                convertView = textView;
                convertView.setBackgroundResource(R.drawable.mstr_groupby_list_selector);
                // The theme's single-choice indicator is read into a TypedArray, which is recycled
                // once the drawable has been taken from it.
                TypedArray array = LayoutController.this.getContext().getTheme().obtainStyledAttributes(checkAttrs);
                Drawable drawable = array.getDrawable(0);
                array.recycle();
                textView.setCheckMarkDrawable(drawable);
                textView.setCompoundDrawablePadding(StyleUtils.roundDpToPx(16.0F, LayoutController.this.getContext()));
                textView.setSingleLine(true);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0F);
                textView.setGravity(Gravity.CENTER_VERTICAL);
                textView.setPadding(StyleUtils.roundDpToPx(16.0F, LayoutController.this.getContext()),
                        StyleUtils.roundDpToPx(13.0F, LayoutController.this.getContext()),
                        StyleUtils.roundDpToPx(16.0F, LayoutController.this.getContext()),
                        StyleUtils.roundDpToPx(13.0F, LayoutController.this.getContext()));
            }
            CheckedTextView textView = (CheckedTextView) convertView;
            textView.setText((String) getItem(position));
            if (LayoutController.this.getCurrentStoredIndex() == position) {
                textView.setChecked(true);
                // Jumping the drawables shows the new check state at once on recycled rows instead
                // of animating to it.
                convertView.jumpDrawablesToCurrentState();
            } else {
                textView.setChecked(false);
                convertView.jumpDrawablesToCurrentState();
            }
            convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            return convertView;
        }

        @Override
        public long getItemId(int position) {
            return 0L;
        }
    }

    /**
     * Result of handleRotation. It tells the caller whether to render another layout, whether the
     * device orientation was turned back, or whether to keep or reset the viewer.
     */
    public enum RotateType {
        EnumRotateTypeRenderNewLayout,
        EnumRotateTypeRotateDevice,
        EnumRotateTypeResetViewer
    }
}
