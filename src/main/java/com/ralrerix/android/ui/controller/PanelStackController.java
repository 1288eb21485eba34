package com.ralrerix.android.ui.controller;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrerix.android.filter.model.BaseNode;
import com.ralrerix.android.filter.model.ControlGroup;
import com.ralrerix.android.filter.model.FormattedNode;
import com.ralrerix.android.filter.model.Geometry;
import com.ralrerix.android.filter.model.LayoutElement;
import com.ralrerix.android.filter.model.InfoWindow;
import com.ralrerix.android.filter.model.MessageNode;
import com.ralrerix.android.filter.model.NodeContainer;
import com.ralrerix.android.filter.model.SectionType;
import com.ralrerix.android.filter.model.TitledControl;
import com.ralrerix.android.ui.BorderDrawable;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.manipulation.Manipulation;
import com.ralrerix.android.ui.manipulation.PanelSwitchTask;
import com.ralrerix.android.ui.manipulation.SelectorLoadTask;
import com.ralrerix.android.ui.view.ChildContainer;
import com.ralrerix.android.ui.view.Clearable;
import com.ralrerix.android.ui.view.PagingScrollView;
import com.ralrerix.android.ui.view.PanelStackView;
import com.ralrerix.android.ui.view.PanelViewerView;
import com.ralrerix.android.ui.view.TitleBarView;
import com.ralrerix.android.utils.FileUtils;
import com.ralrerix.android.utils.StyleUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Controller for one panel stack. It shows the selected panel and keeps other panels in the
 * document viewer's panel cache, which also saves a snapshot image of each rendered panel. A title
 * bar is shown above the panels only when isExtraPanelsEnabled() is true.
 */
public class PanelStackController extends DefaultViewerController implements Commander.LinkHandler {

    Commander.ManipulationListener commandListener;

    int currentPanelIndex = -1;

    InfoWindow reportModel;
    /**
     * whether the report model supports panels
     */
    protected boolean panelSupported;

    private boolean container, drawingSurfaceOwner, documentLayout;

    private SectionViewerController.RenderPhaseListener renderPhaseListener;

    boolean cacheEnabled = false;

    boolean cacheRenderAllowed = true;

    boolean containerScrollAllowed;

    private Bitmap cachedBitmap = null;
    private String cacheKey = null;
    Runnable cacheScheduleRunnable = null;
    PanelCacheSaveTask cacheTask = null;

    //flag indicating that panel selection is initiated.
    boolean panelChangePending = false;
    long manipulationStartTime = -1l;

    /**
     * flag indicating if this is an embedded panel
     */
    boolean embeddedPanel = false;

    /**
     *  cached panel scales, keyed by cache file name
     */
    private Map<String, Integer> panelScaleCache = new HashMap<String, Integer>();

    /**
     * extra panel controller
     */
    ControlViewBuilder extraPanelsController;

    /**
     * reportModel must be assigned first: isExtraPanelsEnabled() and isDocumentPanelMode() below
     * both read it.
     */
    PanelStackController(Commander commander, BaseNode model) {
        super(commander, model);
        reportModel = (InfoWindow) model.getBounds();
        panelSupported = reportModel.isSelected();

        // The title-bar controller exists only in this case, so getExtraPanelsController() returns
        // null whenever isExtraPanelsEnabled() is false.
        if (isExtraPanelsEnabled()) {
            extraPanelsController = new ControlViewBuilder(model, this);
            extraPanelsController.setTitle(getCurrentPanelTitle());
        }

        setContainer(true);
        if (isDocumentPanelMode()) {
            setDrawingSurfaceOwner(true);
            setDocumentLayout(true);
        }
        // Deletes panel snapshot files left over from an earlier controller for the same document.
        refreshPanelAssets();
        setContainerScrollAllowed(reportModel.isEnableHorizontalSwipe());
        // check if it is an embedded panel and set the flag
        updateEmbeddedPanelFlag();
        registerCommandListener();
        setCacheEnabled(true);
        setCacheRenderAllowed(true);
    }

    /**
     * cancel on running cache save task
     */
    private void cancelCacheTask() {

        // cancel current task
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // cancel scheduled task
        if (cacheScheduleRunnable != null) {

            // The runnable was posted on the panel container, so it can only be removed from
            // there. If the container is gone, the reference is just dropped.
            if (getPanelContainer() != null) {
                getPanelContainer().removeCallbacks(cacheScheduleRunnable);
            }
            cacheScheduleRunnable = null;
        }
    }

    /**
     * gets current section id
     *
     * @return current section id
     */
    private int getCurrentPanelId() {
        if (getCurrentPanelSection() != null) {
            return getCurrentPanelSection().getWid();
        }
        return 0;
    }

    /**
     * schedule async task to save the panel image
     */
    private void scheduleCacheTask() {

        // Only one save is ever pending. A new schedule drops any earlier task and any runnable
        // not yet run.
        cancelCacheTask();

        // An AsyncTask instance can run only once, so every schedule builds a new one.
        cacheTask = new PanelCacheSaveTask();
        // Posted on the panel container with a 200 ms delay. A quick run of changes then cancels
        // and reschedules, and only the last one captures.
        cacheScheduleRunnable = new Runnable() {
            @Override
            public void run() {
                // run only while this controller is not released
                if (!isHighlighted()) {
                    // doInBackground ignores these arguments.
                    cacheTask.execute(new Void[]{null, null});
                }
            }
        };

        // schedule async task
        getPanelContainer().postDelayed(cacheScheduleRunnable, 200l);
    }


    /**
     * Runs after a panel switch. It refreshes the title bar padding (18 dp each side) and title
     * for the new panel. In document panel mode it lays out the drawing surface again, then
     * remeasures the panels.
     */
    private void applyPanelViewState() {
        int paddingDp, padding;
        if (getExtraPanelsController() != null) {
            TitleBarView panelStackHeader = getExtraPanelsController().getView();

            paddingDp = 18;
            padding = StyleUtils.dipToPixels(paddingDp, getContext());
            panelStackHeader.setPadding(padding, 0, padding, 0);

            // set panel title
            panelStackHeader.setTitle(getCurrentPanelTitle());
        }

        if (isDocumentPanelMode()) {
            // apply drawing surface layout
            getInfoWindowViewer().scheduleRefreshAfterResize();
        }

        getPanelContainer().measurePanels();
    }

    private void resetPanelContainer() {
        if (getPanelContainer() != null) {
            getPanelContainer().resetContainer();
        }
    }

    /**
     * Returns false while there is no report model.
     */
    public boolean isDocumentPanelMode() {
        if (reportModel != null) {
            return reportModel.isInfoWin();
        }
        return false;
    }

    /**
     * indicates if caching is enabled
     *
     * @return true if caching is enabled
     */
    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    /**
     * indicates if caching is allowed to be rendered.
     *
     * @return true if caching is allowed to be rendered.
     */
    public boolean isCacheRenderAllowed() {
        return cacheRenderAllowed;
    }

    public boolean isContainerScrollAllowed() {
        return containerScrollAllowed;
    }

    /**
     * No title bar when the commander is enabled. Otherwise one is shown only for panel-capable
     * stacks outside document panel mode.
     */
    public boolean isExtraPanelsEnabled() {
        if (isCommanderEnabled()) {
            return false;
        }
        else {
            return (isPanelSupported() && !isDocumentPanelMode());
        }
    }

    /**
     * gets the panel supported flag of current report model
     * @return true if panels are supported
     */
    public boolean isPanelSupported()  {
        return panelSupported;
    }

    /**
     * Marks this controller as a container of panels (set for every panel stack).
     */
    public void setContainer(boolean container) {
        this.container = container;
    }

    /**
     * In document panel mode the stack owns the info window's drawing surface.
     */
    public void setDrawingSurfaceOwner(boolean drawingSurfaceOwner) {
        this.drawingSurfaceOwner = drawingSurfaceOwner;
    }

    /**
     * In document panel mode the stack lays out a whole document.
     */
    public void setDocumentLayout(boolean documentLayout) {
        this.documentLayout = documentLayout;
    }

    /**
     * The listener told about this stack's render phases; InfoWindowViewerController clears it
     * when it waits for the next completed render instead.
     */
    public void setRenderPhaseListener(SectionViewerController.RenderPhaseListener listener) {
        this.renderPhaseListener = listener;
    }

    public boolean isTextOverflowEnabled() {
        return getReportDefinition().isSet("TextOverflow");
    }

    /**
     * indicates if style allows display panel background content
     *
     * @return true if style allows display panel background content
     */
    public boolean isPanelAllowedByStyle() {

        // Without a title-bar controller the answer is isExtraPanelsEnabled(). With one, only the
        // panel stack's fill style decides, and a missing geometry counts as solid, so the result
        // is true.
        boolean isPanelAllowedByStyle = isExtraPanelsEnabled();
        ControlViewBuilder extraPanelsController = getExtraPanelsController();

        if (extraPanelsController != null) {
            BaseNode panelStack = extraPanelsController.getDefinition();
            FormattedNode panelStackViewModel = panelStack == null ? null : (FormattedNode) panelStack.getBounds();
            Geometry def = panelStackViewModel == null ? null : panelStackViewModel.getFormat();
            isPanelAllowedByStyle = isSolidFillStyle(def == null ? null : def);
        }

        return isPanelAllowedByStyle;
    }

    /**
     * indicates if there is no info window or its animation has finished
     */
    public boolean isInfoWindowReady() {
        return (getInfoWindowViewer() == null || !getInfoWindowViewer().isDismissing());
    }

    /**
     * indicates whether this panel stack is embedded in the info window document.
     *
     * @return true if the panel stack is embedded
     */
    public boolean isEmbeddedPanel() {
        return embeddedPanel;
    }

    public void dismissPanelSelection() {

        // In document panel mode this controller renders itself; otherwise the decoration
        // re-renders. Pending commands are removed afterwards either way.
        if (isDocumentPanelMode()) {
            renderDocument((SectionViewerController.RenderPhaseListener) null);

        } else {
            getDecoration().renderDocument((SectionViewerController.RenderPhaseListener) null);
        }

        cancelCacheTask();
    }

    /**
     * close panel stack
     */
    public void closePanelStack() {

        // Pending commands are cancelled before the close request so none of them runs against a
        // closing stack.
        cancelCacheTask();

        getDecoration().hideInfoWindows();
    }

    public void updateEmbeddedPanelFlag() {

        // Marked as embedded when any element contained under this report's element key is a
        // MessageNode flagged embedded (docked). A missing model or map leaves the flag false.
        boolean embedded = false;
        InfoWindow rptElem = getReportModel();
        if (rptElem != null) {

            String cbKey = getModel().getKey();
            FormattedNode iwDef = (FormattedNode) getDecoration().getMiniViewController().findActiveController().getModel().getBounds();

            HashMap<String, ArrayList<LayoutElement>> iwContainersMap = iwDef.getMapTargetToControlNodes();
            if (iwContainersMap != null && iwContainersMap.containsKey(cbKey)) {
                ArrayList<LayoutElement> contained = iwContainersMap.get(cbKey);

                for (int idx = 0; contained != null && idx < contained.size(); idx++) {
                    LayoutElement content = contained.get(idx);
                    if (content instanceof MessageNode && ((MessageNode) content).isDocked()) {
                        embedded = true;
                        break;
                    }
                }
            }
        }

        embeddedPanel = embedded;
    }

    public void registerCommandListener() {
        // Schedules a snapshot save after manipulations that changed something inside this stack.
        commandListener = new Commander.EmptyManipulationListener() {
            @Override
            public void onEventFinished(final ArrayList<ViewController> changedViewers) {

                // a change caused by this panel stack's own selection only resets the flag
                if (panelChangePending) {
                    // The first change after this stack's own switch only clears the flag. The
                    // snapshot for a switch is scheduled by showPanel's render listener instead.
                    panelChangePending = false;
                    return;
                } else {
                    boolean panelSelectionChanged = false;
                    for (int index = 0; changedViewers != null && index < changedViewers.size(); index++) {
                        ViewController viewer = changedViewers.get(index);
                        // Only live viewers below this stack count. Changes elsewhere in the
                        // document never trigger a save.
                        if (!viewer.isHighlighted() && viewer.canTransition(PanelStackController.this)) {
                            panelSelectionChanged = true;
                            break;
                        }
                    }
                    if (!panelSelectionChanged) {
                        return;
                    }
                }

                if (isCacheRenderAllowed()) {
                    scheduleCacheTask();
                }
            }
        };

        getCommander().addManipulationListener(commandListener);
    }

    @Override
    public void onAttach() {
        // The stack's own place in the document is what its section sizes itself to.
        super.onAttach();

        // With the commander enabled, the bounds follow the current panel view. If no panel view
        // is attached yet, the bounds are left as they are.
        if (isCommanderEnabled()) {
            XmlLayoutController view = getCurrentPanelView();
            if(view != null) {
                // Save current panel outer bounds; a stack's panel has no layout-item rect of its own,
                // and then the stack keeps its own place in the document
                RectF panelBounds = getCurrentPanelView().getBounds() != null ? getCurrentPanelView().getBounds() : getDefaultRect();
                if (panelBounds != null) {
                    setViewRect(new RectF(panelBounds));
                }
            }
        }
        else {

            if (getDefaultRect() != null) {

                // save default outer bounds
                RectF outerBounds;

                // Default bounds are applied only once. Bounds already set are never widened
                // again.
                if (getBounds() == null) {
                    outerBounds = new RectF(getDefaultRect());

                    // need make space to place drop shadow
                    if (hasDropShadow()) {
                        // Room for the drop shadow is added to the right and bottom only. With a
                        // depth of 3, a 300×200 rect becomes 303×203.
                        int offset = getShadowOffset();
                        outerBounds.right += offset;
                        outerBounds.bottom += offset;
                    }

                    // Save current panel outer bounds
                    setViewRect(outerBounds);
                }
            }
        }
    }

    public void relayoutPanel() {
        // The title bar spans the full width, is as tall as the title bar offset, and uses the
        // panel padding as its top, left and right margins.
        if (isExtraPanelsEnabled()) {
            View extraPanelsView = getExtraPanelsController().getView();

            // layout extra panels area
            int extraOffset = StyleUtils.scaleToPixels(getExtraPanelsOffset(), this);

            // create layout params
            RelativeLayout.LayoutParams params;
            // Existing RelativeLayout params are reused so that other rules on them are kept.
            // Params of any other type are replaced.
            if (extraPanelsView.getLayoutParams() instanceof RelativeLayout.LayoutParams) {

                params = (RelativeLayout.LayoutParams)extraPanelsView.getLayoutParams();
                params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                params.height = extraOffset;

            } else {

                params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, extraOffset);
            }

            Rect rtPadding = getPanelPaddingRect();
            params.topMargin = rtPadding.top;
            params.leftMargin = rtPadding.left;
            params.rightMargin = rtPadding.right;

            int paddingDp, padding;

            paddingDp = 18;
            padding = StyleUtils.dipToPixels(paddingDp, getContext());
            extraPanelsView.setPadding(padding, 0, padding, 0);

            // apply layout params
            extraPanelsView.setLayoutParams(params);

            getExtraPanelsController().refreshView();
        }

        PanelStackView panelStackView = getPanelContainer();
        if (panelStackView != null) {
            FrameLayout extraPanelsContainer = panelStackView.getExtraPanelsContainer();
            if (extraPanelsContainer != null) {
                // The title-bar container is given the same layout params as a panel, including
                // the offset.
                panelStackView.updateViewLayout(extraPanelsContainer, createPanelLayoutParams(true));
            }
            panelStackView.layoutPanels();
        }
        resetPanelContainer();
    }

    public void handleDocumentRefresh() {
        if (isDocumentPanelMode()) {
            renderDocument((SectionViewerController.RenderPhaseListener) null);
        }
    }

    public void removePanelView() {
        PanelStackView panelStackView = getPanelContainer();
        if (panelStackView != null) {
            panelStackView.removePanelViews();
        }
    }

    /**
     * Snapshot files are named per orientation. Both are deleted, whatever the current orientation
     * is.
     */
    public void refreshPanelAssets() {

        // remove the cached images of all panels for both orientations
        Commander commander = getCommander();
        if (commander != null) {
            AppCompatActivity activity = commander.getActivity();
            if (activity != null) {

                String cacheFile;
                for (int panelIndex = 0; panelIndex < getPanelCount(); panelIndex++) {

                    cacheFile = buildCacheFileName(panelIndex, Configuration.ORIENTATION_PORTRAIT);
                    if (cacheFile != null && cacheFile.length() > 0) {
                        FileUtils.deleteCachedImage(activity, cacheFile);
                    }

                    cacheFile = buildCacheFileName(panelIndex, Configuration.ORIENTATION_LANDSCAPE);
                    if (cacheFile != null && cacheFile.length() > 0) {
                        FileUtils.deleteCachedImage(activity, cacheFile);
                    }
                }
            }
        }
    }

    /**
     * Gets the full panel rect
     *
     * @return the rect
     */
    public Rect getFullPanelRect() {

        // The rect is in pixels, starts at the origin and has no padding. Its height excludes the
        // shadow offset.
        Rect rt = new Rect();
        rt.set(
                0,
                0,
                StyleUtils.scaleToPixels(getPanelWidth(), this),
                StyleUtils.scaleToPixels(getAvailablePanelHeight(), this));

        return rt;
    }

    /**
     * Gets panel content rect adjusted with offset and padding
     *
     * @return the rect
     */
    public Rect getPanelContentRect() {

        Rect rt = new Rect();
        // Padding is already in pixels and is not scaled again. For example, if scaleToPixels
        // gives 800×600 and the padding is 10 on every side under a 60 px title bar, the rect is
        // (10, 70, 790, 590).
        rt.set(
                getPaddingByName("LeftPadding"),
                StyleUtils.scaleToPixels(getExtraPanelsOffset(), this) + getPaddingByName("TopPadding"),
                StyleUtils.scaleToPixels(getPanelWidth(), this) - getPaddingByName("RightPadding"),
                StyleUtils.scaleToPixels(getAvailablePanelHeight(), this) - getPaddingByName("BottomPadding"));

        return rt;
    }

    public int getCurrentPanelIndex() {
        return currentPanelIndex;
    }

    /**
     * Gets the Model of currently selected panel
     *
     * @return model of currently selected panel
     */
    public BaseNode getCurrentPanelModel() {
        return getSelectedPanel(getCurrentPanelSection());
    }

    public Drawable getPanelBackgroundDrawable() {
        Geometry panelGeometry;

        if (getCurrentPanelSection() != null) {

            // Uses the selected panel's slot in the section. Returns null when the panel or its
            // geometry is missing.
            BaseNode currentPanel = getCurrentPanelSection().getChildren().get(getCurrentPanelSlot());
            if (currentPanel != null && currentPanel.getBounds() != null) {
                panelGeometry = currentPanel.getBounds().getFormat();

                if (panelGeometry != null) {
                    return StyleUtils.createDrawable(panelGeometry, getContext());
                }
            }
        }
        return null;
    }

    /**
     * find the current selected panel slot([0, total-1])
     *
     * @return the current selected panel slot([0, total-1])
     */
    public int getCurrentPanelSlot() {
        return findPanelIndexOf(getCurrentPanelSection());
    }

    /**
     * get unique identifier of current panel
     *
     * @return unique identifier of current panel
     */
    public String getCurrentPanelKey() {
        return getCurrentPanelSection().getCurrentPanelKey();
    }

    /**
     * gets current panel view
     *
     * @return current panel view
     */
    public XmlLayoutController getCurrentPanelView() {
        return findPanelByIndex(getCurrentPanelSlot());
    }

    public int getDropShadowDepth() {
        int shadowDepth = 0;
        if (hasDropShadow()) {
            // A stored depth of 0 is read as unset and replaced by 3.
            shadowDepth = (int)getReportDefinition().getLongProperty("DropShadowDepth");
            if (shadowDepth == 0) {
                // default shadow depth is 3
                shadowDepth = 3;
            }
        }
        return shadowDepth;
    }

    public int getShadowOffset() {
        // With platform elevation the shadow is drawn outside the view, so no layout space is
        // reserved for it.
        return !ScreenUtils.supportsElevation() ? getDropShadowDepth() : 0;
    }

    public float getPanelScale() {
        // Returns the shadow elevation where elevation is supported, otherwise 0.
        return ScreenUtils.supportsElevation() ? getDropShadowDepth() : 0;
    }

    public int getShadowOffsetPixels() {
        return StyleUtils.scaleToPixels(getShadowOffset(), this);
    }

    /**
     * Gets the panel height - available space
     *
     * @return the height in dp - without the shadow offset
     */
    public float getAvailablePanelHeight() {

        float availableHeight = 0f;
        RectF rect = getViewRect();
        if (rect != null) {
            // In dp. For example, a 400 dp outer bound with a 3 dp shadow offset leaves 397.
            availableHeight = rect.height();
            availableHeight -= getShadowOffset();
        }

        return availableHeight;
    }

    /**
     * Gets the panel height
     *
     * @return the height in dp
     */
    public float getPanelHeightDp() {

        // In document panel mode the outer bounds decide. Otherwise the report height minus the
        // title bar offset is used.
        if (isDocumentPanelMode()) {
            RectF outerBounds = getViewRect();
            if (outerBounds != null) {
                return outerBounds.height();
            }
        }

        return getReportDefinition().getHeight() - getExtraPanelsOffset();
    }

    /**
     * gets the vertical padding defined in the report geometry, including border insets
     *
     * @return the vertical padding
     */
    public int getExtraVerticalPadding() {
        float extraPadding = 0;

        // Stays 0 until the info window animation has finished.
        if (isInfoWindowReady()) {

            AppCompatActivity activity = getCommander().getActivity();

            Drawable borderDrawable = StyleUtils.createDrawable(getReportDefinition(), activity);
            BorderDrawable bd = borderDrawable instanceof BorderDrawable ? (BorderDrawable)borderDrawable : null;

            Geometry def = getReportDefinition();

            // The four parts are summed as floats and rounded once. For example, 2.4 + 2.4 gives
            // 5, while getPaddingByName rounds each side on its own and would give 2 + 2.
            extraPadding +=
                    // top padding
                    StyleUtils.getPadding(activity, def, "TopPadding") + (bd == null ? 0 : bd.getTopWidth())

                    // bottom padding
                    + StyleUtils.getPadding(activity, def, "BottomPadding") + (bd == null ? 0 : bd.getBottomWidth());

        }

        return Math.round(extraPadding);
    }

    public InfoWindowViewerController getInfoWindowViewer() {
        if (getDecoration() != null) {
            return getDecoration().findInfoWindowFor(this);
        }

        return null;
    }

    @Override
    public void invalidateLayout() {

        // The cache manager is told to release this controller before its own state is cleared
        // below.
        if (isCacheEnabled()) {

            CacheManagedController cacheManager = findCacheManager();
            if (cacheManager != null) {
                cacheManager.refreshChildren(this, true, false);
            }
        }

        // Cancelled before the fields are cleared, so a queued task cannot capture into or save
        // fields that are being reset.
        cancelCacheTask();

        // drop async generated data
        cachedBitmap = null;
        cacheKey = null;

        // Snapshots of the old layout would no longer match, so they are deleted.
        refreshPanelAssets();

        // remove command listener
        if (commandListener != null && getCommander() != null) {
            getCommander().removeManipulationListener(commandListener);
        }

        // The base invalidation runs last, after all panel-stack state is dropped.
        super.invalidateLayout();
    }

    /**
     * return the panel count of current section
     * @return the panel count
     */
    public int getPanelCount() {
        // Counts the panels of this controller's model. Returns 0 when the model or its panel list
        // is null.
        int panelCount = 0;
        BaseNode reportModelSection = getModel();
        if (reportModelSection != null) {
            List<BaseNode> allPanels = ((ControlGroup)getModel()).getChildren();
            if (allPanels != null) {
                panelCount = allPanels.size();
            }
        }
        return panelCount;
    }

    /**
     * Gets padding for panel content
     *
     * @return the content padding
     */
    public Rect getPanelPaddingRect() {

        // use 0 as default values if the panel does not allow to apply the panel style's padding
        int left = 0, right = 0, top = 0, bottom = 0;
        // Style padding applies only once the info window is ready. Before that only the shadow
        // space below is added.
        if (isInfoWindowReady()) {

            left =
                    // left padding
                    getPaddingByName("LeftPadding")
                            + 0;

            right =
                    // right padding
                    getPaddingByName("RightPadding")
                            + 0;

            top =
                    // top padding
                    getPaddingByName("TopPadding")
                            + 0;

            bottom =
                    // bottom padding
                    0 + getPaddingByName("BottomPadding");
        }

        // need apply shadow offset to make space for drop shadow
        if (hasDropShadow()) {
            // Shadow space goes on the right and bottom only, the same sides onAttach widens.
            int shadowOffset = getShadowOffsetPixels();
            right += shadowOffset;
            bottom += shadowOffset;
        }

        return new Rect(left, top, right, bottom);
    }

    public Drawable getPanelDrawable() {
        AppCompatActivity activity = getCommander().getActivity();
        InfoWindow ir = getReportModel();
        // When the report style yields a BorderDrawable, the panel's own background is set as its
        // content, and the returned drawable is that border.
        Drawable panelRd = StyleUtils.createDrawable(ir.getFormat(), activity);

        Drawable panelBackgroundDrawable = null;
        Geometry g = ((TitledControl)getCurrentPanelModel().getBounds()).getFormat();
        if (g != null) {
            panelBackgroundDrawable = StyleUtils.createDrawable(g, activity);

            if (panelRd != null && panelRd instanceof BorderDrawable) {
                BorderDrawable template = (BorderDrawable)panelRd;
                template.setInnerDrawable(panelBackgroundDrawable);
            }
            else {
                panelRd = panelBackgroundDrawable;
            }
        }
        else {
            // A panel without geometry gets no drawable at all, not even the report border.
            panelRd = null;
        }

        return panelRd;
    }

    /**
     * creates layout parameter for panel view
     *
     * @param applyPanelOffset if offset should be applied
     * @return the layout parameter for panel view
     */
    public RelativeLayout.LayoutParams createPanelLayoutParams(boolean applyPanelOffset) {

        // A full-screen panel takes the whole outer bounds, with no title bar offset, padding or
        // margins.
        if (isFullScreenPanel()) {
            RectF contentSpace = new RectF(getViewRect());
            contentSpace = StyleUtils.scaleRect(contentSpace, getScaleRatio());
            return new RelativeLayout.LayoutParams(Math.round(contentSpace.width()), Math.round(contentSpace.height()));
        }

        // layout panel
        float panelHeightDp = getAvailablePanelHeight();
        int extraPanelsOffset = getExtraPanelsOffset();
        // Everything is in pixels. For example, if scaleToPixels maps 397 to 794 and 40 to 80,
        // with 20 px vertical padding the height is 794 − 80 − 20 = 694.
        int panelHeight = StyleUtils.scaleToPixels(panelHeightDp, this) - StyleUtils.scaleToPixels(extraPanelsOffset, this) - getExtraVerticalPadding();
        int panelWidth = StyleUtils.scaleToPixels(getPanelWidth(), this) - getHorizontalPadding();

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(panelWidth, panelHeight);

        // Add margins for layout or set to 0
        Rect padding;
        // Only the top and left margins are set. Right and bottom space comes from the reduced
        // width and height.
        if (applyPanelOffset) {
            padding = getPanelPaddingRect();
            lp.topMargin = StyleUtils.scaleToPixels(getExtraPanelsOffset(), this) + padding.top;
            lp.leftMargin = padding.left;
        }
        else {
            lp.topMargin = 0;
            lp.leftMargin = 0;
        }

        return lp;
    }


    /**
     * gets the title of the current panel section model
     *
     * @return the title
     */
    public String getCurrentPanelTitle() {
        return getPanelTitleOf(getCurrentPanelSection());
    }

    /**
     * disconnects current panel in panel container
     */
    public void detachCurrentPanel(boolean saveInCache) {

        // Uses the stored index, so callers switching panels must detach before calling
        // setCurrentPanelIndex.
        XmlLayoutController panel = findPanelByIndex(getCurrentPanelIndex());
        if (panel != null) {

            // detach from container
            panel.detachView();

            // release if it will not be saved in cache
            if (!saveInCache) {
                // A cached panel is kept alive for reuse; any other panel is released here.
                panel.destroy();
            }

            // remove the panel view from its parent
            Clearable v = panel.getPrimaryView();
            // The view is taken out of its parent so it can later be added to a container again.
            if (v != null && v instanceof View) {
                ViewGroup parent = (ViewGroup)((View)v).getParent();
                if (parent != null) {
                    parent.removeView((View)v);
                }
            }

        }
    }

    public InfoWindow getReportModel() {
        return reportModel;
    }

    public void setContainerScrollAllowed(boolean containerScrollAllowed) {
        this.containerScrollAllowed = containerScrollAllowed;
    }

    public Geometry getReportDefinition() {
        return getReportModel().getFormat();
    }

    public void setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
    }

    public ControlGroup getCurrentPanelSection() {
        return (ControlGroup)getModel();
    }

    public void setCacheRenderAllowed(boolean cacheRenderAllowed) {
        this.cacheRenderAllowed = cacheRenderAllowed;
    }

    public PanelStackView getPanelContainer() {
        Clearable v = getPrimaryView();
        if (v instanceof PanelStackView) {
            return (PanelStackView)v;
        }
        return null;
    }

    @Override
    public void onPause() {
        AppCompatActivity activity = getCommander().getActivity();
        PanelStackView panelStackView = new PanelStackView(activity, this);
        panelStackView.setManipulateDelegate(this);
        setView(panelStackView);
        getLayout().addChild(panelStackView);
        updateElevation();

        if (isInfoWindowReady()) {
            Drawable borderDrawable = StyleUtils.createDrawable(getReportModel().getFormat(), activity);
            if (borderDrawable instanceof BorderDrawable) {
                ((BorderDrawable)borderDrawable).setInnerDrawable(null);
                panelStackView.setBorderDrawable(borderDrawable);
            }
        }

        panelStackView.measurePanels();
        resetPanelContainer();

        if (isExtraPanelsEnabled()) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    StyleUtils.scaleToPixels(getExtraPanelsOffset(), this));
            Rect rtPadding = getPanelPaddingRect();
            params.topMargin = rtPadding.top;
            params.leftMargin = rtPadding.left;
            params.rightMargin = rtPadding.right;

            View extraPanelsView = getExtraPanelsController().getView();
            int padding = StyleUtils.dipToPixels(18.0F, getContext());
            extraPanelsView.setPadding(padding, 0, padding, 0);
            panelStackView.addView(extraPanelsView, params);
        }

        setCurrentPanelIndex(getCurrentPanelSlot());
    }

    public ControlViewBuilder getExtraPanelsController() {
        return extraPanelsController;
    }

    @Override
    public void refreshLayout() {
        super.refreshLayout();
        if (getPrimaryView() != null) {
            relayoutPanel();
        }
    }

    /**
     * gets the height taken by the extra panels area
     */
    public int getExtraPanelsOffset() {
        if(!isExtraPanelsEnabled()){
            return 0;
        }

        return getExtraPanelsController().getScaledHeight();
    }

    /**
     * Gets the panel width
     *
     * @return the width in dp
     */
    public float getPanelWidth() {

        if (isDocumentPanelMode()) {
            RectF outerBounds = getViewRect();
            if (outerBounds != null) {
                return outerBounds.width();
            }
        }

        if (getReportDefinition() != null) {
            return (float)getReportDefinition().getWidth();
        }

        return 0;
    }

    /**
     * gets the horizontal padding defined in the report geometry, including border insets
     *
     * @return the horizontal padding
     */
    public int getHorizontalPadding() {
        float extraPadding = 0;

        if (isInfoWindowReady()) {

            AppCompatActivity activity = getCommander().getActivity();

            Drawable borderDrawable = StyleUtils.createDrawable(getReportDefinition(), activity);
            BorderDrawable bd = borderDrawable instanceof BorderDrawable ? (BorderDrawable)borderDrawable : null;

            Geometry def = getReportDefinition();
            extraPadding +=
                    // left padding
                    StyleUtils.getPadding(activity, def, "LeftPadding") + (bd == null ? 0 : bd.getLeftWidth())

                    // right padding
                    + StyleUtils.getPadding(activity, def, "RightPadding") + (bd == null ? 0 : bd.getRightWidth());
        }

        return Math.round(extraPadding);
    }

    /**
     * this method should check the showing report model's drop shadow properties
     *
     * @return true if the drop-shadow effect should be set
     */
    public boolean hasDropShadow() {
        // Only the value 1 turns the shadow on, and never inside an info window.
        Geometry def = getReportDefinition();
        // no drop shadow inside an info window
        return getInfoWindowViewer() == null && def != null && def.getLongProperty("DropShadowEffect") == 1;
    }

    /**
     * Gets a flag determining whether the panel should be shown full screen
     *
     * @return true if it is a full-screen panel
     */
    public boolean isFullScreenPanel() {

        ControlGroup sectionViewer = getCurrentPanelSection();

        // Full-screen applies only with the commander enabled and a section flagged full-screen.
        return
                isCommanderEnabled() &&
                sectionViewer != null &&
                sectionViewer.isActive();
    }

    /**
     * Determines whether the given section has a fill color by looking for the "FillColor" property in the selected panel
     *
     * @return true if the given section has a fill color
     */
    public static boolean hasFillColor(ControlGroup section){
        // The section must have a selected panel with a geometry.
        TitledControl panel = (TitledControl)getSelectedPanel(section).getBounds();
        return panel.getFormat().hasProperty("FillColor");
    }

    /**
     * Determines whether the given section contains an auto-sized panel
     *
     * @return true for an auto-sized panel
     */
    public static boolean isAutoSizedPanel(ControlGroup section) {
        InfoWindow panelStackModel = section != null ? (InfoWindow)section.getBounds() : null;
        return panelStackModel != null ? panelStackModel.canGrow() : false;
    }

    /**
     * Finds the container that holds the panel views
     *
     * @return the panel container
     */
    @Override
    public ChildContainer getChildContainer(ViewController child) {
        PanelStackView container = getPanelContainer();
        return container != null ? container.getPanelParent() : null;
    }

    /**
     * The panel at the index is read from this stack's section, not from a cache file.
     */
    public boolean isPanelFilledAt(int index) {
        LayoutElement panelAtIndex;
        Geometry g;

        // Return solid-fill by default if no matching panel model
        if (getCurrentPanelSection() != null) {

            BaseNode panel = getCurrentPanelSection().getChildren().get(index);

            if (panel != null) {
                panelAtIndex = panel.getBounds();

                if (panelAtIndex != null) {
                    g = panelAtIndex.getFormat();

                    if (g != null) {
                        return isSolidFillStyle(g);
                    }
                }
            }
        }

        // No section, panel, definition or geometry counts as solid. buildCacheFileName then picks
        // ".png".
        return true;
    }

    /**
     * set current panel index
     *
     * @param currentPanelIndex the current panel index
     */
    public void setCurrentPanelIndex(int currentPanelIndex) {
        this.currentPanelIndex = currentPanelIndex;
    }

    /**
     * check whether the given name matches the name of this panel stack
     *
     * @param panelName the panel stack name
     * @return true if it matches
     */
    public boolean matchesPanelName(String panelName) {
        return isPanelNamed(panelName, getCurrentPanelSection());
    }

    /**
     * gets the title of the given panel stack
     *
     * @param panelStack the panel stack model
     * @return the title
     */
    public static String getPanelTitleOf(ControlGroup panelStack) {
        InfoWindow section = (InfoWindow)panelStack.getBounds();
        // Title source 1 takes the stack's own title. Any other value takes the selected panel's
        // title.
        return section.getTitleSrc() == 1 ? section.getTitle() : ((TitledControl)getSelectedPanel(panelStack).getBounds()).getTitle();
    }

    @Override
    public ViewGroup.LayoutParams createChildLayoutParams(Clearable child) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)super.createChildLayoutParams(child);

        PanelStackView panelStackView = getPanelContainer();
        if (panelStackView != null && params != null) {
            // Without horizontal paging, child panels get the same offset and margins as
            // createPanelLayoutParams(true).
            if (!panelStackView.isHorizontalPaging()) {
                Rect padding = getPanelPaddingRect();
                params.topMargin = StyleUtils.scaleToPixels(getExtraPanelsOffset(), this) + padding.top;
                params.leftMargin = padding.left;
            } else if (panelStackView.getExtraPanelsContainer() instanceof PagingScrollView) {
                // With horizontal paging, panels are placed side by side. For example, slot 2 with
                // a width of 500 starts at 1000.
                params.leftMargin = getCurrentPanelSlot() * params.width;
            }
        }

        return params;
    }

    /**
     * indicates if the panel of given panel cache key is already cached or not
     *
     * @param key the panel cache key
     * @return true if the panel is cached
     */
    public boolean isPanelCachedByKey(String key) {
        CacheManagedController cacheManager = findCacheManager();
        return cacheManager != null && cacheManager.hasEntry(key, getCurrentPanelId());
    }

    @Override
    public ViewGroup.LayoutParams buildLayoutParams(Clearable childView) {
        ViewGroup.LayoutParams params = super.buildLayoutParams(childView);

        View panelParent = getPanelContainer() != null ? (View)getPanelContainer().getPanelParent() : null;
        // A parent only accepts layout params of its own type, so anything other than a
        // RelativeLayout gets FrameLayout params of the same size.
        if (panelParent != null && !(panelParent instanceof RelativeLayout)) {
            params = new FrameLayout.LayoutParams(params.width, params.height);
        }

        return params;
    }

    public static RectF getPanelBounds(ControlGroup panelStack) {
        RectF bounds = ControllerNode.nodeBounds(panelStack);

        // The top edge is moved down by the title bar height, but only for panel-capable stacks.
        float panelScale = ((InfoWindow)panelStack.getBounds()).isSelected() ? getPanelScaleValue((BaseNode)panelStack) : 0;

        bounds.top += panelScale;

        return bounds;
    }

    public static int getPanelFillColor(ControlGroup panelStack) {
        int color = 0;

        // Returns 0 when the selected panel has no fill color.
        if (hasFillColor(panelStack)) {
            TitledControl panelStackModel = (TitledControl)getSelectedPanel(panelStack).getBounds();
            color = StyleUtils.getColor(null, panelStackModel.getFormat(), "FillColor");
        }

        return color;
    }

    /**
     * Gets the cache file name of the panel at the given index for the current orientation
     *
     * @param index the panel index
     * @return the cache file name
     */
    private String getCacheFileName(int index){
        // The file name follows the current orientation, so portrait and landscape snapshots are
        // kept apart. Returns null without a context.
        return getContext() != null ? buildCacheFileName(index, getContext().getResources().getConfiguration().orientation) : null;
    }

    @Override
    public void applyParams(final HashMap<String, Object> params) {
        // Defaults to a full reload when there are no params or no matching panel task.
        boolean forceLoadPanel = true;
        XmlLayoutController selectedPanel = null;
        ViewController.CommanderListener renderListener = null;

        if (params != null) {
            // A task carries its own reload flag, start time and an already-prepared panel. A
            // selector task counts only when it selects a panel.
            if (Commander.USE_MANIPULATION_TASKS) {
                PanelSwitchTask singlePanelLoadTask = Manipulation.getManipulation(params, PanelSwitchTask.class);
                if (singlePanelLoadTask != null) {
                    forceLoadPanel = singlePanelLoadTask.isRemote();
                    manipulationStartTime = singlePanelLoadTask.getStartTime();
                    selectedPanel = singlePanelLoadTask.getCachedPanel(getCurrentPanelId());
                }
                else {
                    SelectorLoadTask multiPanelLoadTask = Manipulation.getManipulation(params, SelectorLoadTask.class);
                    if (multiPanelLoadTask != null && multiPanelLoadTask.isLocal()) {
                        forceLoadPanel = multiPanelLoadTask.isDownloading();
                        manipulationStartTime = multiPanelLoadTask.getStartTimeMillis();
                        selectedPanel = multiPanelLoadTask.getTargetPanel(getCurrentPanelId());
                    }
                }
            }
            else {
                // Without tasks, a missing flag means reuse the cache, unlike the default of true
                // when params are null. The key strings must match the ones the caller writes.
                forceLoadPanel = params.containsKey("NEED_NEWLY_RENDER") ? (Boolean)params.get("NEED_NEWLY_RENDER") : false;
                manipulationStartTime = params.containsKey("MANIPULATON_START_TIME") ? (Long)params.get("MANIPULATON_START_TIME") : -1l;
            }

            renderListener = (ViewController.CommanderListener)params.get("HANDLE_EVENT_CALLBACK");
        }

        // Cleared before the switch, so only a switch started below marks the next viewer change
        // as this stack's own.
        panelChangePending = false;

        // execute for selection, if there is no prior selection command
        if (!handleSelection(getCommander(), this, getCurrentPanelSection(), params)) {
            // Runs only when handleSelection issued no redirect to the first panel.
            switchToPanel(getCurrentPanelSlot(), forceLoadPanel, renderListener, selectedPanel);

        } else if (renderListener != null) {
            renderListener.dispatchAll(this);
        }
    }

    public void switchToPanel(int panelIndex, boolean forceLoadPanel, ViewController.CommanderListener renderListener, XmlLayoutController panel) {

        // A panel load only starts when the index really changes.
        if (getCurrentPanelIndex() != panelIndex) {

            // flag panel selection change in flight.
            panelChangePending = true;

            loadPanelAsync(panelIndex, forceLoadPanel, renderListener, panel);
        }

        // fire to listener when panel is already switched
        else if (renderListener != null) {
            // If the panel is already shown, the listener is answered at once.
            renderListener.dispatchAll(this);
        }
    }

    /**
     * gets the cached panel scale by key
     *
     * @param panelKey the cache file name of the panel
     * @return cached panel scale
     */
    public Integer getCachedPanelScale(String panelKey) {
        // A null key returns null. Also null when no snapshot has been captured for that key since
        // the last capture attempt.
        return panelKey != null ? panelScaleCache.get(panelKey) : null;
    }

    /**
     * find panel slot index by panel key
     *
     * @param panelKey the panel key
     * @return the panel slot, or -1 if not found
     */
    public int findPanelIndexByKey(String panelKey) {
        if (getModel() != null) {
            List<BaseNode> panelList = ((ControlGroup)getModel()).getChildren();
            for(int i=0; i< panelList.size(); i++) {
                BaseNode fn = panelList.get(i);
                // A case-sensitive match, unlike findPanelIndexOf.
                if (fn.getKey().equals(panelKey)) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * find registered panel by panel index
     *
     * @param panelIndex the panel index
     * @return registered panel on stack
     */
    public XmlLayoutController findPanelByIndex(int panelIndex){
        // Only child controllers are searched, so panels held in the document cache are not found.
        for (ViewController child : getChildren()) {
            if (child instanceof XmlLayoutController) {
                XmlLayoutController panel = (XmlLayoutController)child;

                if (panelIndex == panel.getIndex()) {
                    return panel;
                }
            }
        }

        return null;
    }

    /**
     * Finds the 0-based index of the selected panel of the given panel stack; returns -1 if there is none
     *
     * @param panelStack    the panel stack model
     * @return the slot index
     */
    public static int findPanelIndexOf(ControlGroup panelStack) {

        if (panelStack != null) {

            String panel = panelStack.getCurrentPanelKey();
            List<BaseNode> panels = panelStack.getChildren();

            for (int i = 0; i < panels.size(); i++) {
                // A case-insensitive match against the selected key. Returns −1 when there is no
                // section or no matching panel.
                if (panels.get(i).getKey().equalsIgnoreCase(panel)) {
                    return i;
                }
            }
        }

        return -1;
    }

    @Override
    public void postAction(final Runnable run, boolean executeInUI) {
        // The base is always told not to run on the UI thread; the runnable runs here instead,
        // after relayout.
        super.postAction(run, false);

        // force relayout if layout is ready
        if (isRendered() && getPanelContainer() != null) {
            relayoutPanel();
        }

        // When executeInUI is set, the runnable runs synchronously on the calling thread.
        if (executeInUI && run != null) {
            run.run();
        }
    }

    /**
     * Gets the top offset of the panels of the given panel stack
     *
     * @param panel the panel model
     * @return the offset
     */
    public static float getPanelScaleValue(BaseNode panel) {
        return ControlViewBuilder.getTitleHeight(panel);
    }

    /**
     * build cache file name
     *
     * @param panelIndex the panel index
     * @param mode       the orientation
     * @return the file name
     */
    private String buildCacheFileName(int panelIndex, int mode) {

        // Returns null without a document instance. Callers skip null or empty names.
        if (getModel() == null || getModel().getDocumentSettings() == null) {
            return null;
        }

        String prefix = getModel().getDocumentSettings().getLabel();
        // Built as "<documentId>_<orientation>_<panelKey>" and ends in ".png" for solid-fill
        // panels, otherwise ".jpg". For example, a landscape panel "K1" that is not solid gives
        // "<documentId>_2_K1.jpg".
        return prefix + "_" + mode + "_" + getPanelKeyAt(panelIndex) + (isPanelFilledAt(panelIndex) ? ".png" : ".jpg");
    }
    /**
     * Captures the current panel on the UI thread in onPreExecute, then writes the file in
     * doInBackground. The bitmap and name are passed between them through cachedBitmap and
     * cacheKey.
     */
    public class PanelCacheSaveTask extends AsyncTask<Void, Integer, Long> {

        /**
         * save the captured panel image
         *
         * @param voids the parameters
         * @return job id
         */
        @Override
        protected Long doInBackground(Void... voids) {
            // The fields are copied into locals first, so the clearing below does not affect the
            // save in progress.
            AppCompatActivity activity = getCommander() != null ? getCommander().getActivity() : null;
            Bitmap bitmap = cachedBitmap;
            String fileName = cacheKey;

            // Nothing is written when the task was cancelled or the capture produced no bitmap.
            if (!isCancelled() && activity != null && bitmap != null && fileName != null) {
                FileUtils.saveBitmap(activity, bitmap, fileName, 90);
            }

            // reset bitmap and file name
            if (bitmap != null && !bitmap.isRecycled()) {
                // The bitmap is recycled after use, whether or not it was saved.
                bitmap.recycle();
            }

            // Cleared only when no newer capture has replaced them, so the next task starts
            // without a bitmap.
            if (cachedBitmap == bitmap) {
                cachedBitmap = null;
                cacheKey = null;
            }

            return 1l;
        }

        /**
         * create bitmap
         */
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread, where views can be drawn into a bitmap.
            super.onPreExecute();

            if (!isCancelled()) {
                // The key must be set before capturing: captureLayoutBitmap stores the panel scale
                // under it.
                cacheKey = getCacheFileName(getCurrentPanelSlot());
                // An old scale entry is removed first. If capture fails, no stale scale is left
                // for this file.
                panelScaleCache.remove(cacheKey);
                if (cacheKey != null && cacheKey.length() > 0) {
                    cachedBitmap = captureLayoutBitmap(getCommander().getActivity());
                }

            } else {
                // A cancelled task frees any bitmap left from before.
                if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
                    cachedBitmap.recycle();
                }

                cachedBitmap = null;
                cacheKey = null;
            }
        }

        @Override
        protected void onPostExecute(Long value) {
            super.onPostExecute(value);
        }
    }

    /**
     * Hands the cache decisions made in onPreExecute over to the part of the switch in onPostExecute.
     */
    private class PanelSwitchResult {
        public XmlLayoutController cachedPanel;
        public ArrayList<XmlLayoutController> disposedPanels;
        public boolean savedInCache = false;
    }

    /**
     * The cache bookkeeping runs in onPreExecute on the UI thread. Releasing, detaching and showing
     * panels run in onPostExecute on the UI thread.
     */
    public void loadPanelAsync(final int panelIndex, final boolean forceLoadPanel, final ViewController.CommanderListener renderListener, final XmlLayoutController cachedPanel) {
        new AsyncTask<Void, Void, PanelSwitchResult>() {
            PanelSwitchResult switchResult;

            @Override
            protected void onPreExecute() {
                switchResult = prepareCachedPanels(forceLoadPanel, cachedPanel, isCacheEnabled());
            }

            @Override
            protected PanelSwitchResult doInBackground(Void... voids) {
                return switchResult;
            }

            @Override
            protected void onPostExecute(PanelSwitchResult result) {
                // Panels dropped by a forced reload are released on the UI thread.
                if (result.disposedPanels != null) {
                    for (int i = 0; i < result.disposedPanels.size(); i++) {
                        result.disposedPanels.get(i).destroy();
                    }
                }
                // Must come before setCurrentPanelIndex, because detach looks up the panel by the
                // old index.
                detachCurrentPanel(result.savedInCache);
                // The new index is set before showPanel and applyPanelViewState, which read the
                // current panel.
                setCurrentPanelIndex(panelIndex);
                showPanel(result.cachedPanel, panelIndex, forceLoadPanel, renderListener);
                applyPanelViewState();
            }
        }.execute(new Void[]{null, null});
    }

    /**
     * Moves the shown panel into the document cache. It also decides whether a cached panel for
     * the section's selected key is reused or dropped.
     */
    public PanelSwitchResult prepareCachedPanels(boolean forceLoadPanel, XmlLayoutController cachedPanel, boolean isCacheEnabled) {
        // Looked up by the index that is still current, meaning the outgoing panel.
        XmlLayoutController currentPanel = findPanelByIndex(getCurrentPanelIndex());
        PanelSwitchResult result = new PanelSwitchResult();
        ArrayList<XmlLayoutController> disposedPanelList = new ArrayList<XmlLayoutController>();

        // move current panel to cache
        if (currentPanel != null && isCacheEnabled) {

            int currentPanelId = getCurrentPanelId();
            CacheManagedController cacheManager = findCacheManager();
            boolean needToRelease = true;

            // find reload cached panel
            if (!forceLoadPanel) {

                // If the caller supplied no prepared panel, the cache is looked up by the selected
                // key.
                if (cachedPanel == null) {
                    cachedPanel = cacheManager.getEntry(getCurrentPanelKey(), currentPanelId);
                }

                if (cachedPanel != null) {
                    // remove from cache, but do not clear view, and will be reused
                    cacheManager.reloadEntry(getCurrentPanelKey(), currentPanelId, false, false);
                    // A reused panel keeps its view, so the outgoing panel is cached without
                    // asking for a release.
                    needToRelease = false;
                }
            } else {

                // A forced reload clears any cached copy. A supplied panel is queued for release
                // instead of being reused.
                cacheManager.reloadEntry(getCurrentPanelKey(), currentPanelId, true, false);

                if (cachedPanel != null ) {
                    disposedPanelList.add(cachedPanel);
                    cachedPanel = null;
                }
            }

            // push to cache
            if (cacheManager.cacheModel(currentPanel, needToRelease)) {
                // Only when the cache accepted the panel does detachCurrentPanel skip releasing
                // it.
                result.savedInCache = true;
            }
        }

        result.disposedPanels = disposedPanelList;
        result.cachedPanel = cachedPanel;
        return result;
    }

    /**
     * shows panel at the given index, from cache if possible
     */
    public void showPanel(XmlLayoutController cachedPanel, final int panelIndex, final boolean forceLoadPanel, final ViewController.CommanderListener renderListener) {

        // Shows the target panel, from the cache when allowed. Otherwise it renders the panel anew
        // through a SectionViewerController.
        final CacheManagedController cacheManager = findCacheManager();

        // check and load panel from document cache
        if (isCacheEnabled()) {
            // A forced reload removes and clears the cached entry, so it is always rendered anew.
            if (!forceLoadPanel) {
                if (cachedPanel == null) {
                    cachedPanel = cacheManager.getEntry(getPanelKeyAt(panelIndex), getCurrentPanelId());
                }

            } else {
                cacheManager.reloadEntry(getPanelKeyAt(panelIndex), getCurrentPanelId(), true, false);
                cachedPanel = null;
            }
        } else {
            cachedPanel = null;
        }

        // A cached panel is only reused when its model key matches the target slot's key.
        // Otherwise the panel is rendered anew.
        if (cachedPanel != null && cachedPanel.getModel().getKey().equals(getPanelKeyAt(panelIndex))) {

            // save elevation to restore it after the panel is attached
            float dsDepth = cachedPanel.getElevation();

            // The elevation read above must be taken before this call, since restorePanelState
            // compares it with this stack's elevation.
            addChild(cachedPanel);

            // Old panel views are removed before the cached view is added, so only one panel is
            // inside the container.
            getPanelContainer().removePanelViews();
            getChildContainer(this).addChild(cachedPanel.getPrimaryView());
            resetPanelContainer();

            // Repeats the layout-mode or elevation work that the cached panel still needs, then
            // answers the listener.
            restorePanelState(cachedPanel, dsDepth, renderListener);

            // Marks the entry as recently used in the cache.
            cacheManager.removeEntry(getPanelKeyAt(panelIndex), getCurrentPanelId());

            if (ScreenUtils.isLoggingEnabled(getContext()) && manipulationStartTime != -1l) {
                Log.d("PanelStackViewer", getModel().getKey() + " switch panel time duration: " + (System.currentTimeMillis() - manipulationStartTime) + " ms");
                manipulationStartTime = -1l;
            }
            Log.d("CacheManager", "=== " + getPanelKeyAt(panelIndex) + "_" + getCurrentPanelId() + " is added from cache ===");

        } else {

            // Each render phase is forwarded to the caller after this stack has handled it.
            SectionViewerController.RenderPhaseListener listener = new SectionViewerController.RenderPhaseListener() {
                @Override
                public void onDocumentRenderPhase(int phase) {
                    switch (phase) {
                        // Phase 2 resets the container.
                        case 2:
                            resetPanelContainer();
                            break;

                        // Phase 4 notifies the container that the panel is rendered and logs the
                        // switch time once.
                        case 4:
                            if (isCacheRenderAllowed()) {
                                getPanelContainer().onPanelRendered();
                            }
                            if (isCacheEnabled()) {
                                Log.d("CacheManager", "=== " + getPanelKeyAt(panelIndex) + "_" + getCurrentPanelId() + " render finish ===");
                            }

                            if (ScreenUtils.isLoggingEnabled(getContext()) && manipulationStartTime != -1l) {
                                Log.d("PanelStackViewer", getModel().getKey() + " switch panel time duration: " + (System.currentTimeMillis() - manipulationStartTime) + " ms");
                                manipulationStartTime = -1l;
                            }

                            break;

                        // Phase 100 schedules the snapshot save for the newly rendered panel.
                        case 100:
                            // cache the new panel
                            if (isCacheRenderAllowed()) {
                                scheduleCacheTask();
                            }
                            break;
                    }

                    if (renderListener != null) {
                        renderListener.dispatch(phase, PanelStackController.this);
                    }
                }
            };

            // ask container to load model and show
            final SectionViewerController v = new SectionViewerController(getCommander());
            v.setLayoutController(this);
            // Rendering starts hidden; the render phases reveal the result.
            v.setVisibleFlag(false);
            v.setRenderPhaseListener(listener);
            v.setSectionTypeResolver(new SectionViewerController.DefaultSectionTypeResolver() {
                @Override
                public ArrayList<BaseNode> getChildElements(NodeContainer elm) {
                    ArrayList<BaseNode> elements = super.getChildElements(elm);

                    // a panel stack contributes only its selected panel
                    SectionType hintType = elm.getBounds().getSectionType();
                    if (SectionType.DssRWSectionContainer == hintType) {
                        elements.clear();

                        ControlGroup panelStack = (ControlGroup)elm;
                        InfoWindow rwDoc = (InfoWindow)panelStack.getBounds();

                        // in document panel mode only this panel stack keeps its selected panel
                        if (!rwDoc.isInfoWin() || rwDoc.isInfoWin() && panelStack.getKey().equals(getCurrentPanelSection().getKey())) {
                            // In document panel mode, other panel stacks contribute no children at
                            // all.
                            elements.add(panelStack.findChild(panelStack.getCurrentPanelKey()));
                        }
                    }

                    return elements;
                }
            });
            // Loads this stack's model, so the resolver above limits it to the selected panel.
            v.loadNode(getModel());
        }
    }

    /**
     * gets the padding for a given name
     *
     * @param attributeName the attribute name
     * @return the padding
     */
    public int getPaddingByName(String attributeName) {
        // Returns 0 until the info window is ready.
        int paddingPx = 0;

        if (isInfoWindowReady()) {

            AppCompatActivity activity = getCommander().getActivity();

            Drawable borderDrawable = StyleUtils.createDrawable(getReportDefinition(), activity);
            BorderDrawable bd = borderDrawable instanceof BorderDrawable ? (BorderDrawable)borderDrawable : null;

            float padding = StyleUtils.getPadding(activity, getReportDefinition(), attributeName);

            // Each side adds its own border inset. A name that matches none of the four adds no
            // inset.
            if (attributeName.equals("LeftPadding")) {
                padding += bd == null ? 0 : bd.getLeftWidth();
            }
            else if (attributeName.equals("RightPadding")) {
                padding += bd == null ? 0 : bd.getRightWidth();
            }
            else if (attributeName.equals("TopPadding")) {
                padding += bd == null ? 0 : bd.getTopWidth();
            }
            else if (attributeName.equals("BottomPadding")) {
                padding += bd == null ? 0 : bd.getBottomWidth();
            }

            // Rounded per side. The sum of two sides can therefore differ by one from
            // getHorizontalPadding or getExtraVerticalPadding.
            paddingPx = Math.round(padding);
        }

        return paddingPx;
    }

    public String getPanelKeyAt(int index) {
        return getPanelKey(getCurrentPanelSection(), index);
    }

    @Override
    public void handleLink(ControlGroup viewModel, String id, HashMap<String, Object> oprSpec) {
        // The id is parsed as a base-10 panel index; non-numeric text throws
        // NumberFormatException.
        int panelIndex = Integer.parseInt(id, 10);
        if (panelIndex == getCurrentPanelIndex()) {
            return;
        }

        // The switch goes through the commander as a task, so it reaches applyParams with
        // its start time.
        PanelSwitchTask switchPanelCmd = new PanelSwitchTask(viewModel, getPanelKeyAt(panelIndex), oprSpec, this, null);
        getCommander().addManipulation(switchPanelCmd);
    }

    /**
     * captures the current panel into a bitmap
     *
     * @return the bitmap, or null if it can not be captured
     */
    public Bitmap captureLayoutBitmap(Activity activity) {

        // Returns null when there is no current panel view or while the container is animating.
        XmlLayoutController currController = findPanelByIndex(getCurrentPanelSlot());
        Bitmap saved = null;
        Clearable rView = currController != null ? currController.getPrimaryView() : null;
        PanelViewerView target = rView != null ? (PanelViewerView)rView : null;

        // do not capture while the panel container is animating
        if (target != null && !getPanelContainer().isAnimating()) {

            // The larger of the view size and the container's panel size is used, so a view
            // smaller than its slot is still covered.
            int w = Math.max(target.getWidth(), getPanelContainer().getPanelWidthInPixel());
            int h = Math.max(target.getHeight(), getPanelContainer().getPanelHeightInPixel());

            // The bitmap may be smaller than w×h. The canvas is scaled below so the full-size
            // drawing still fits.
            saved = createBitmapWithinLimit(w, h);
            if (saved != null) {

                /*
                 *  Draw current panel to a drawing board
                 */
                Canvas drawingBoard = new Canvas(saved);
                // For example, w = 3000 and a 1500-wide bitmap give a scale of 0.5.
                float scale = (float)saved.getWidth() / w;
                drawingBoard.scale(scale, scale);
                // Integer division. For the same example the stored value is 2; for a bitmap that
                // was not reduced it is 1.
                panelScaleCache.put(cacheKey, w / saved.getWidth());

                // draw background, if available
                Drawable panelBg = getPanelContainer().getBackground();
                // Only the border's content is drawn, so the snapshot holds no border.
                if (panelBg != null && panelBg instanceof BorderDrawable) {
                    panelBg = ((BorderDrawable)panelBg).getInnerDrawable();
                }

                if (panelBg != null) {
                    panelBg.setBounds(new Rect(0, 0, w, h));
                    panelBg.draw(drawingBoard);
                }

                // The panel's own background is drawn over the container background, and the panel
                // view is drawn last.
                if (getPanelBackgroundDrawable() != null) {
                    Drawable panelBackgroundDrawable = getPanelBackgroundDrawable();
                    panelBackgroundDrawable.setBounds(new Rect(0, 0, w, h));
                    panelBackgroundDrawable.draw(drawingBoard);
                }

                // draw panel
                target.draw(drawingBoard);

                // SurfaceView and TextureView content does not appear when a view tree is drawn
                // into a bitmap canvas, so those widgets are drawn in a separate step.
                drawPanelsOnCanvas(currController, drawingBoard);
            }
        }

        return saved;
    }

    /**
     * Creates a bitmap whose memory size stays within the limit derived from the screen size.
     *
     * @param w the image width desired
     * @param h the image height desired
     * @return the bitmap, or null if the size is not valid
     */
    private Bitmap createBitmapWithinLimit(int w, int h) {

        // System display metrics are used, so the limit depends on the screen, not on the activity
        // window.
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        if (w > 0 && h > 0 && metrics.widthPixels > 0 && metrics.heightPixels > 0) {
            // The limit is eight bytes per screen pixel, capped at 33554432. For a 1080×1920
            // screen: 2,073,600 × 8 = 16,588,800.
            int maxBitmapSize = Math.min(metrics.widthPixels * metrics.heightPixels * 8, 33554432);

            // halve the size until the ARGB_4444 bitmap (2 bytes per pixel) fits in the limit
            while (w * h * 2 > maxBitmapSize) {
                // Halving both sides roughly keeps the aspect ratio. On a 1080×1920 screen,
                // 3000×4000 needs 24,000,000 bytes and becomes 1500×2000, which needs 6,000,000.
                w /= 2;
                h /= 2;
            }

            // Repeated halving can reach 0 for a thin image; no bitmap is made then.
            if (h > 0 && w > 0) {
                return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
            }
        }

        return null;
    }

    /**
     * get panel image file by given index and rectangle size
     *
     * @param panelIndex the panel index
     * @param reqLayout the panel layout size
     * @return the image file instance
     */
    public File getPanelImageFile(int panelIndex, Rect reqLayout) {
        AppCompatActivity activity = getCommander() != null ? getCommander().getActivity() : null;
        String fileName = getCacheFileName(panelIndex);
        // Returns null without an activity or a file name.
        return activity != null && fileName != null && fileName.length() > 0
                ? FileUtils.getCachedImageFile(activity, fileName, reqLayout)
                : null;
    }

    /**
     * True when the panel stack's own format has a transparent fill (FillStyle 1).
     */
    public boolean isBackgroundTransparent() {
        Geometry def = getReportDefinition();
        return def != null && def.hasProperty("FillStyle") && def.getLongProperty("FillStyle") == 1L;
    }

    /**
     * Determines whether the given fill style is solid
     *
     * @param panelFillInfo the fill-style info
     * @return true for a solid fill-style
     */
    public boolean isSolidFillStyle(Geometry panelFillInfo) {
        // A null geometry counts as solid. Otherwise only a FillStyle of 1 does.
        return panelFillInfo == null || (int) panelFillInfo.getLongProperty("FillStyle") == 1;
    }

    /**
     * shows the preview of the panel with the given key unless it is already cached
     *
     * @param panelKey the panel key
     * @param force    true to show the preview anyway
     */
    public void showPanelPreview(String panelKey, boolean force) {
        PanelStackView panelStackView = getPanelContainer();
        // The preview is skipped for a cached panel, because that panel can be shown directly,
        // unless force is set.
        if (panelStackView != null && (force || panelKey != null && !isPanelCachedByKey(panelKey))) {
            panelStackView.setPreviewAt(findPanelIndexByKey(panelKey));
        }
    }

    public static BaseNode getSelectedPanel(ControlGroup panelStack) {
        // The panel stack must not be null.
        return panelStack.findChild(panelStack.getCurrentPanelKey());
    }

    public static String getPanelKey(ControlGroup panelStack, int index) {
        if (panelStack != null) {
            // The index must be within the panel list.
            return panelStack.getChildren().get(index).getKey();
        }
        return null;
    }

    /**
     * finds the key of the panel with the given title
     *
     * @param panelStack the panel stack model
     * @param title      the panel title
     * @return the panel key, or null if not found
     */
    public static String findPanelKeyByTitle(ControlGroup panelStack, String title) {
        if (panelStack != null) {
            List<BaseNode> panels = panelStack.getChildren();
            for (int i = 0; panels != null && i < panels.size(); i++) {
                TitledControl panel = (TitledControl)panels.get(i).getBounds();
                // Returns the element key of the first panel whose title matches exactly. A panel
                // with a null title throws here.
                if (panel.getTitle().equals(title)) {
                    return panel.getKey();
                }
            }
        }
        return null;
    }

    /**
     * switches the panel stack to its first panel when needed and no panel switch is requested yet
     *
     * @return true if the selection is handled here
     */
    public static boolean handleSelection(Commander commander, ViewController viewer, ControlGroup panelStack,
            HashMap<String, Object> params) {
        // For auto-sized stacks, only the first panel is kept selected. A stack showing another
        // panel is sent back to panel 0 unless this manipulation is itself a panel switch.
        boolean autoSized = isAutoSizedPanel(panelStack);
        boolean handled = true;
        Manipulation manipulation;
        boolean panelSwitchRequested;
        if (params != null) {
            manipulation = Manipulation.getManipulation(params, Manipulation.class);
            panelSwitchRequested = manipulation != null && (manipulation instanceof PanelSwitchTask
                    || manipulation instanceof SelectorLoadTask && ((SelectorLoadTask)manipulation).isLocal());
        } else {
            manipulation = null;
            panelSwitchRequested = false;
        }

        // A findPanelIndexOf result of −1 also counts as not on the first panel.
        if (!panelSwitchRequested && autoSized && findPanelIndexOf(panelStack) != 0) {
            // Only a stack outside an info window, or the info window viewer itself, issues the
            // switch. For other viewers the call still returns true without a command.
            if (viewer instanceof PanelStackController && ((PanelStackController)viewer).getInfoWindowViewer() == null
                    || viewer instanceof InfoWindowViewerController) {
                Manipulation switchPanelCmd = new PanelSwitchTask(panelStack, getPanelKey(panelStack, 0), params, viewer, null);
                if (manipulation != null) {
                    // Linked to the incoming manipulation so the switch runs as part of it.
                    switchPanelCmd.link(manipulation);
                }
                commander.addManipulation(switchPanelCmd);
            }
        } else {
            // false lets the caller switch panels itself.
            handled = false;
        }
        return handled;
    }

    public static boolean isPanelNamed(String name, ControlGroup panelStack) {
        boolean named = false;
        if (panelStack != null) {
            InfoWindow panelStackModel = (InfoWindow)panelStack.getBounds();
            if (panelStackModel != null && panelStackModel.getName().equals(name)) {
                named = true;
            }
        }
        return named;
    }

    /**
     * Draws the snapshots of rendered widget views onto the canvas at their offsets within the panel
     */
    private Canvas drawPanelsOnCanvas(XmlLayoutController currController, Canvas targetCanvas) {

        if(currController != null && currController.getPrimaryView() != null) {
            // The window positions of the panel view and each widget give the widget's offset
            // inside the panel.
            RelativeLayout rView = (PanelViewerView)currController.getPrimaryView();

            ArrayList<ViewController> widgets = currController.getChildrenOfType(VisualizationController.class);
            for(int i = 0 ; i < widgets.size() ; i ++){

                // Only visible, rendered widgets that draw through a SurfaceView or TextureView
                // are captured separately.
                if (((VisualizationController)widgets.get(i)).isAttached() &&
                    ((VisualizationController)widgets.get(i)).isLoaded() && !((VisualizationController)widgets.get(i)).usesStyleHandler() &&
                    (((VisualizationController)widgets.get(i)).getDefaultStyle().isPagedMode() || ((VisualizationController)widgets.get(i)).getDefaultStyle().isDetailMode())) {

                    GraphViewController renderer = ((VisualizationController)widgets.get(i)).getDefaultStyle().getPagePart();
                    Bitmap b = renderer.captureBitmap(true, 1.f, 1.f);
                    if (b != null) {
                        /*
                         * Calculate widget offset relative to the panel view
                         */
                        int[] offsetCur = new int[2];
                        int[] offsetParent = new int[2];
                        renderer.getViewerLayout().getLocationInWindow(offsetCur);
                        rView.getLocationInWindow(offsetParent);

                        // The offsets are in unscaled pixels; the canvas scale set by
                        // captureLayoutBitmap shrinks them along with the widget.
                        targetCanvas.drawBitmap(b, offsetCur[0] - offsetParent[0], offsetCur[1] - offsetParent[1], null);
                    }
                }
            }
        }
        return targetCanvas;

    }

    /**
     * Brings a panel taken from the cache in line with the current state, then answers the
     * listener exactly once.
     */
    private void restorePanelState(final XmlLayoutController cachedPanel, final float dsDepth, final ViewController.CommanderListener renderListener) {

        final XmlLayoutController documentBean = cachedPanel;
        // The panel was rendered for another layout mode, so its content is rendered again once it
        // is ready.
        if (getCommander().getCurrentOrientation() != cachedPanel.getCallback() && documentBean != null) {
            PanelRenderRunnable renderRunnable = new PanelRenderRunnable(this, documentBean, renderListener);

            // The elevation is corrected before the re-render is posted.
            if (getElevation() != dsDepth) {
                cachedPanel.updateElevation();
            }

            cachedPanel.runWhenLaidOut(renderRunnable);
        } else if (getElevation() != dsDepth && getCommander().getActivity() != null && documentBean != null) {
            // With only the elevation changed, no re-render happens. A layout pass on the UI
            // thread is enough.
            cachedPanel.updateElevation();

            getCommander().getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    setEnabledAll(false);

                    requestViewLayout();

                    if(renderListener != null){
                        renderListener.dispatchAll(PanelStackController.this);
                    }
                }
            });
        } else if (renderListener != null) {

            // Nothing changed, so the listener is answered at once.
            renderListener.dispatchAll(this);
        }

        // Runs on every branch, so a reused panel always gets the current scroll setting.
        getPanelContainer().setContainerAllowScroll(isContainerScrollAllowed());
    }

}
