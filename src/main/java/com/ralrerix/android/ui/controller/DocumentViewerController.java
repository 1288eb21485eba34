/*
 * Drives the top-level document viewer: it holds the DocumentSettings and derives a zoom from its
 * zoom type (fixed, fit width or fit page). It places optional top and bottom flow panels around
 * the scrolling content, and keeps info-window and map controllers on a stack that decides what
 * counts as showing. A layout pass in runWhenLaidOut runs as a chain: request a layout, apply the
 * zoom after it, size the full-screen page and apply the group-by selection, then run the
 * superclass's laid-out callback, record per-controller RotationState snapshots, render, and
 * animate controllers in and out from those snapshots. startRender wraps the render listener, so a
 * forced fixed-zoom render wider than the configured maximum opens a scale-down dialog. Overlay
 * views, graph tooltips, popovers and canvas captures of map tiles and info windows all go through
 * the document's root container.
 */
package com.ralrerix.android.ui.controller;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;

import com.ralrerix.android.document.Viewport;
import com.ralrerix.android.filter.model.BaseNode;
import com.ralrerix.android.filter.model.ContainerNode;
import com.ralrerix.android.filter.model.DocumentModel;
import com.ralrerix.android.filter.model.DocumentSettings;
import com.ralrerix.android.filter.model.DocumentSettings.DocOrientation;
import com.ralrerix.android.filter.model.DocumentSettings.DocZoomType;
import com.ralrerix.android.filter.model.FormattedNode;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.controller.DocumentViewerController.RotationState.RotationType;
import com.ralrerix.android.ui.controller.SectionViewerController.RenderPhaseListener;
import com.ralrerix.android.ui.view.ChildContainer;
import com.ralrerix.android.ui.view.Clearable;
import com.ralrerix.android.ui.view.GraphTooltipViewerContainer;
import com.ralrerix.android.ui.view.RootViewerContainer;
import com.ralrerix.android.utils.BitmapUtils;
import com.ralrerix.android.utils.PanelLayoutCache;
import com.ralrerix.android.utils.StyleUtils;
import com.ralrerix.android.utils.logging.MstrLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Stack;

public class DocumentViewerController extends DefaultViewerController {
    /**
     * Info window popups registered through addObject; addObject and removeObject keep entries
     * unique under a lock on this list. findInfoWindowFor and drawInfoWindowBitmaps iterate it and
     * consider only InfoWindowViewerController entries.
     */
    protected ArrayList<Object> infoWindows = new ArrayList<>(1); // InfoWindow popups
    /**
     * Each push or pop notifies the render listeners. The top entry decides isInfoWindowShowing
     * and isInfoWindowHidden, and setInfoWindowsVisible walks a copy from the top down.
     */
    protected Stack<Object> controllerStack = new Stack<>();  // InfoWindow/GoogleMap controllers
    /**
     * Set to null by destroy, which also uses that null as its guard against a second call.
     * Listeners are deduplicated on add and copied under lock before they are notified.
     */
    protected ArrayList<ViewerControllerListener> renderListeners = new ArrayList<>(1);
    /**
     * Per-controller rotation snapshots, created lazily by recordControllerStates and
     * clearControllerStates. Each runWhenLaidOut empties the map and stores source bounds first,
     * then later records fill in target bounds and the animation type.
     */
    protected HashMap<ViewController, RotationState> controllerStates;
    /**
     * Copied from the document in setDocument. The switch in applyZoom and the isFitToPage,
     * isFitToWidth and isFixedZoom checks read it, so setDocument must run before any of them.
     */
    protected DocZoomType zoomType;

    /**
     * saveRotationState and updateRotationState apply this alpha to views that are about to fade
     * in. The fade-in listener in animateRotationIn restores alpha 1 when the animation ends or is
     * cancelled.
     */
    protected static float HIDDEN_ALPHA = 0.0005f;  // we set visible view's initial alpha as this value, later we will animate this to 1.0.
    /**
     * Serves two purposes: it is the lower bound for the computed scale ratios, and it is the size
     * under which a target width or height counts as zero, in which case the ratio falls back to
     * 1.0 instead of dividing.
     */
    protected static float MIN_SCALE_RATIO = 0.001f;

    public FlowLayoutController topController;
    public FlowLayoutController bottomController;

    private boolean updating;
    /**
     * A value of -1 means unset, and applyZoom then falls back to the report unit's zoom factor.
     * proceedWithScaleDown stores the reduced factor here.
     */
    private double zoomFactor = -1;
    private DocumentSettings document;
    /**
     * Stays null until the first addResizeListener call; dismissActivePopovers and
     * removeResizeListener both accept the null.
     */
    private ArrayList<GridActionPopoverController> resizeListeners; // Grid Action Popup
    /**
     * -1 until a doc view index has been taken from the definition. updatePanelIndex hides info
     * windows only when the index changes away from a value that was already set.
     */
    private int panelIndex = -1;
    /**
     * Created lazily by getRootView from the document's watermark JSON. dismissOverlay refreshes
     * it only once it has a view.
     */
    private ScaledImageController overlayHolder;

    protected ArrayList<View> overlayViews = new ArrayList<>(1);

    private PanelLayoutCache overlayManager;

    static class RenderSettings {
        float maxRenderWidth; // dp; zero or less: no limit
    }

    /**
     * startRender reads the width limit at phase 1 of a forced render, and proceedWithScaleDown
     * reads it to compute the reduced zoom.
     */
    private final RenderSettings renderSettings = new RenderSettings();

    RenderSettings getRenderSettings() {
        return renderSettings;
    }

    /**
     * Defers while the scale-down dialog is open. The proceed path ends the deferral with
     * endDefer; the cancel path leaves the screen instead.
     */
    private void showScaleDownRequest() {
        beginDefer();
    }

    private void goBackFromScaleDown() {
        // Auto refresh is turned off on a DocumentViewerActivity before the back press leaves the
        // viewer.
        if (getActivityCompat() instanceof DocumentViewerActivity) {
            ((DocumentViewerActivity) getActivityCompat()).setAutoRefresh(false);
        }

        getActivityCompat().onBackPressed();
    }

    /**
     * New zoom is maxRenderWidth divided by the current width in dp, multiplied by the report's
     * zoom factor; for example, max 2000 dp, width 4000 dp and zoom 1.0 give 0.5. The zoom is then
     * applied, all views disabled, a layout requested, phase 3 reported to the listener, and the
     * deferral begun by showScaleDownRequest ended.
     */
    private void proceedWithScaleDown(RenderPhaseListener listener) {
        // The conversion works on a new RectF, so the controller's own view rect is not changed.
        RectF bounds = StyleUtils.rectToDpScaled(new RectF(getViewRect()), this);

        float width = bounds.width();

        double zoomValue = getReportUnit().getZoomFactor();
        zoomFactor = (getRenderSettings().maxRenderWidth / width) * zoomValue;

        applyZoom();
        setEnabledAll(false);
        requestViewLayout();

        if (listener != null) {
            // Phase 3 is the phase on which the rotation listener built in runWhenLaidOut records
            // controller states.
            listener.onDocumentRenderPhase(3);
        }
        endDefer();
    }

    /**
     * Unlike showDocumentWithAnimation, this variant does not call cleanUp and keeps info windows
     * hidden after rendering.
     */
    public void showDocumentWithoutAnimation() {
        requestViewLayout();
        renderDocument(null);
        setInfoWindowsVisible(false);
    }

    public void resetPanels() {
        layoutPanels();
    }

    /**
     * Runs cleanUp before rendering and shows any stacked info windows and maps afterwards.
     */
    public void showDocumentWithAnimation() {
        cleanUp();
        renderDocument(null);
        setInfoWindowsVisible(true);
    }

    /**
     * Reloads now, then on the view's next posted frame shows stacked info windows, but only while
     * the root container's alternating size is not yet ready, and hides overlay views without
     * detaching them.
     */
    public void refreshAfterPost() {
        reloadContent();

        getDocumentView().post(new Runnable() {
            @Override
            public void run() {
                if (!isViewerTouchable() && hasControllerStack()) {
                    setInfoWindowsVisible(true);
                }

                hideOverlayViews();
            }
        });
    }

    public void hidePanelsAndRefresh() {
        requestViewLayout();
    }

    private boolean releaseOnSwitch; // without a layout cache the outgoing layout is released on a switch

    public void setReleaseOnSwitch(boolean release) {
        releaseOnSwitch = release;
    }

    public boolean supportsInfoWindows() {
        return infoWindows != null; // the viewer keeps its info window popups there
    }

    /**
     * Info windows are hidden in place and their controllers stay on the stack; the graph tooltip
     * view is removed and every tracked overlay view is detached from its parent.
     */
    public void hideInfoWindows() {
        setInfoWindowsVisible(false);
        removeGraphTooltip();
        clearOverlayViews();
    }

    public void hideTooltipAndInfo() {
        setInfoWindowsVisible(false);
        removeGraphTooltip();
        clearOverlayViews();
    }

    public void hideMenuBar() {
        getDocumentView().scrollToTop();
    }

    public interface ViewerControllerListener {
        void onStackChanged(DocumentViewerController vController);
    }

    /**
     * Snapshot of one controller across a layout change: bounds before (source) and after (target)
     * in scaled dp, attached and rendered flags before and after, per-axis scale source/target,
     * and a type that selects the animation.
     */
    public static class RotationState {
        public enum RotationType {
            EnumControllerRotationTypeCreateController,
            EnumControllerRotationTypeViewerAppear,
            EnumControllerRotationTypeResetViewerSize,
            EnumControllerRotationTypeViewerDisappear
        }

        /**
         * The rects are copied, so later changes to the arguments do not reach the state; a null
         * rect becomes an empty RectF. The parameters map in order to wasVisible, isVisible,
         * wasRendered, isRendered, scaleX and scaleY.
         */
        public RotationState(RectF srcRect, RectF dstRect, boolean viewer, boolean layoutCache,
                             boolean viewH, boolean layoutH,
                             float w, float h) {
            sourceBounds = null != srcRect ? new RectF(srcRect) : new RectF();
            targetBounds = null != dstRect ? new RectF(dstRect) : new RectF();
            wasVisible = viewer;
            isVisible = layoutCache;
            wasRendered = viewH;
            isRendered = layoutH;
            scaleX = w;
            scaleY = h;
        }

        /**
         * Empty bounds, all flags false, scale 1.0 on both axes and no type.
         */
        public RotationState() {
            this(null, null, false, false, false, false, 1.0f, 1.0f);
        }

        /**
         * Unlike the constructor, both setters store the reference itself and accept null;
         * saveRotationState passes null when a controller has no view rect.
         */
        public void setTargetBounds(RectF dstRect) {
            targetBounds = dstRect;
        }

        public void setSourceBounds(RectF srcRect) {
            sourceBounds = srcRect;
        }

        public RectF sourceBounds;
        public RectF targetBounds;

        public boolean wasVisible;
        public boolean isVisible;

        public boolean wasRendered;
        public boolean isRendered;

        public float scaleX;
        public float scaleY;
        public RotationType type;
    }

    /**
     * Touchable once the root container reports its alternating size ready; always false without a
     * root container.
     */
    public boolean isViewerTouchable() {
        if (null != getDocumentView())
            return getDocumentView().isAlternatingSizeReady();
        return false;
    }
    /**
     * Enables layout, fit and refreshing on the base controller and creates the panel layout
     * cache, which destroy clears and drops.
     */
    DocumentViewerController(Commander activity, BaseNode layout) {
        super(activity, layout);
        setLayoutEnabled(true);
        setFitEnabled(true);
        setRefreshing(true);
        overlayManager = new PanelLayoutCache();
    }

    /**
     * Outside full-screen mode and when the active cache controller has no group-by key, widens
     * the view rect to at least the document width. For example, a 360-wide view with a 500-wide
     * document gets right = left + 500; a width of -1 never triggers this.
     */
    private void updateTopPanelLayout() {

        CacheManagedController cacheController = null;

        if (getMiniViewController() != null) {
            cacheController = getMiniViewController().findActiveController();
        }
        boolean isGroupBy = cacheController != null ? cacheController.hasGroupByKey() : false;

        if (!isFullScreen() && !isGroupBy) {
            RectF outerBounds = getViewRect();
            if (outerBounds.width() < getDocumentWidth()) {
                outerBounds.right = outerBounds.left + getDocumentWidth();
            }
            setViewRect(outerBounds);
        }
    }

    /**
     * The activity's android.R.id.content frame, used as the overlay container in full-screen
     * mode.
     */
    private FrameLayout getContentFrame() {
        Window window = getActivityCompat().getWindow();
        return (FrameLayout) window.findViewById(android.R.id.content);
    }

    /**
     * Width is the view rect's width, and height is the sum of the children's content heights, so
     * children of 100 and 250 give 350. Returns null when there is no view rect, which
     * computeFitPageScale turns into a scale of 1.0.
     */
    private RectF computeDocumentRect() {

        RectF bounds = getViewRect();
        RectF outerRect = null;

        if (bounds != null) {
            outerRect = new RectF();

            float width = getViewRect().width();
            float height = 0;

            List<ViewController> children = getChildren();
            if (null != children && children.size() > 0) {
                for (int idx = 0; idx < children.size(); idx++) {
                    ViewController item = children.get(idx);

                    if (item.getContentRect() != null) {
                        height += item.getContentRect().height();
                    }
                }
            }
            outerRect.set(0, 0, width, height);
        }

        return outerRect;
    }

    /**
     * The first VisualizationController child, or null when there is none.
     */
    private VisualizationController findPageController() {


        ArrayList<ViewController> pages = getChildrenOfType(VisualizationController.class);

        return pages.size() >= 1? (VisualizationController)pages.get(0) : null;
    }

    /**
     * The selected doc view's orientation decides the result: 0 is portrait and 1 is landscape.
     * Any other value, or no selection (-1), falls back to comparing the report's page width with
     * its page height, where a square page counts as portrait. Requires a document to be set.
     */
    private boolean isLandscapeOrientation() {

        boolean isLandscape  = false;
        boolean known = false;

        DocumentModel layout = document.getDefinition();
        List<Viewport> viewports = layout.getDocViews();

        int idx = layout.getSelectedDocViewIndex();

        if (idx != -1) {
            Viewport viewport = viewports.get(idx);
            int ori = viewport.getOrientation();

            if (ori == 0) {
                isLandscape = false;
                known = true;
            } else if (ori == 1) {
                isLandscape = true;
                known = true;
            }
        }
        if (!known) {
            FormattedNode format = getReportUnit();
            if (format.getPageWidth() > format.getPageHeight()) {
                isLandscape = true;
            }
        }

        return isLandscape;
    }

    /**
     * Only in full-screen mode: the first page is given the screen bounds in dp and laid out
     * again; a ReportSectionController parent is marked as resizing and given a copy of the page's
     * new rect.
     */
    private void updatePageLayoutForFullScreen() {
        if (isFullScreen()) {
            VisualizationController page = findPageController();

            if (null != page) {

                RectF bounds =getViewerBounds();

                // getViewerBounds returns a new RectF each call, so converting it in place affects
                // nothing else.
                StyleUtils.rectPxToDp(bounds);

                page.setContentRect(new RectF(bounds));
                page.layout();

                ContainerController active = page.getParent();
                if (active instanceof ReportSectionController) {
                    ReportSectionController sectionView = (ReportSectionController) active;
                    sectionView.setResizing(true);
                    sectionView.setContentRect(new RectF(page.getContentRect()));
                }
            }
        }
    }

    /**
     * Listeners are notified only while this controller is not attached and at least one is
     * registered. The copy taken under the lock lets a callback add or remove listeners without
     * disturbing the loop.
     */
    private void notifyStackChanged() {
        if (!isAttached() && null != renderListeners && renderListeners.size() > 0) {
            ArrayList<ViewerControllerListener> list;
            synchronized (renderListeners) {
                list = new ArrayList<>(renderListeners);
            }

            for (ViewerControllerListener listener : list)
                listener.onStackChanged(this);
        }
    }

    /**
     * Reaches the active cache controller through the mini view controller; nothing happens when
     * either is missing.
     */
    void notifyPanelsRendered() {
        CacheManagedController cacheController = null;
        if (getMiniViewController() != null) {
            cacheController = getMiniViewController().findActiveController();
        }

        //we apply the groupby selection, if have the group key
        if (null != cacheController) {
            cacheController.applyGroupBySelection();
        }
    }

    /**
     * Fades in each recorded controller whose type is Create or ViewerAppear. The animations are
     * collected first and then started together, each after a 50 ms delay; the end and cancel
     * callbacks both reset alpha to 1, so views left at HIDDEN_ALPHA become fully visible even
     * when interrupted.
     */
    private void animateRotationIn() {

        ArrayList<AnimatorSet> animations = new ArrayList<>();

        for (Map.Entry<ViewController, RotationState> entry : controllerStates.entrySet()) {
            ViewController view = entry.getKey();
            RotationState state = entry.getValue();

            AnimatorSet animator = null;

            if (RotationType.EnumControllerRotationTypeCreateController == state.type ||
                    RotationType.EnumControllerRotationTypeViewerAppear == state.type) {
                animator = view.createFadeAnimator(true);
            }
            if (null != animator) {
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        ((View) getPrimaryView()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Do nothing.
                            }
                        }, 70);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        ((View) view.getPrimaryView()).clearAnimation();
                        ((View) view.getPrimaryView()).setAlpha(1);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        ((View) view.getPrimaryView()).clearAnimation();
                        ((View) view.getPrimaryView()).setAlpha(1);
                    }
                });
                animator.setStartDelay(50);
                animations.add(animator);
            }
        }
        for (AnimatorSet animator : animations)
            animator.start();
    }

    /**
     * Skips this controller, LayoutController and CacheManagedController entries. A
     * ResetViewerSize entry with both bounds moves from the source origin to the target origin
     * with the recorded scales; a ViewerDisappear entry fades out. Every other type gets no
     * animation.
     */
    private void animateRotationOut() {
        ArrayList<AnimatorSet> animations = new ArrayList<>();
        for (final Map.Entry<ViewController, RotationState> entry : controllerStates.entrySet()) {
            final ViewController view = entry.getKey();
            if (view == this || (view instanceof LayoutController) || (view instanceof CacheManagedController)) // skip base controller
                continue;

            RotationState state = entry.getValue();

            AnimatorSet animator = null;
            if (RotationType.EnumControllerRotationTypeResetViewerSize == state.type &&
                    state.sourceBounds != null && state.targetBounds != null) {
                // May be null when the parent was never recorded, and the scales are then used
                // unchanged.
                RotationState sState = controllerStates.get(view.getParent());
                float x1 = state.sourceBounds.left;
                float y1 = state.sourceBounds.top;
                float x2 = state.targetBounds.left;
                float y2 = state.targetBounds.top;
                // Each scale is divided by the recorded scale of the controller returned by
                // getParent(), which makes it relative to that controller. For example,
                // 0.5 / 0.5 gives 1.0.
                float w1 = state.scaleX;
                if (null != sState)
                    w1 /= sState.scaleX;
                float h1 = state.scaleY;
                if (null != sState)
                    h1 /= sState.scaleY;
                animator = view.createAnimator(x1, x2, y1, y2, w1, h1);
            } else if (RotationType.EnumControllerRotationTypeViewerDisappear == state.type) {
                animator = view.createFadeAnimator(false);
                if (null != animator) {
                    // After fading out, the view becomes GONE and its alpha goes back to 1, so a
                    // later appearance does not start transparent; a cancelled animation gets the
                    // same treatment.
                    animator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            ((View) view.getPrimaryView()).setVisibility(View.GONE);
                            ((View) view.getPrimaryView()).clearAnimation();
                            ((View) view.getPrimaryView()).setAlpha(1);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            ((View) view.getPrimaryView()).setVisibility(View.GONE);
                            ((View) view.getPrimaryView()).clearAnimation();
                            ((View) view.getPrimaryView()).setAlpha(1);
                        }
                    });
                }
            }

            if (null != animator) {
                animations.add(animator);
            }
        }
        for (AnimatorSet animator : animations)
            animator.start();
    }
    /**
     * Walks the whole controller tree from this one. Controllers already in the map get their
     * target bounds and type filled in; new ones get a fresh Create state.
     */
    private void recordControllerStates() {
        if (null == controllerStates)
            controllerStates = new HashMap<>();
        recordControllerState(this);
    }

    /**
     * Empties the map, then stores every controller's current bounds and flags as the before side
     * with no type. This is what lets the next recordControllerStates decide appear, disappear or
     * resize.
     */
    private void clearControllerStates() {
        if (null == controllerStates)
            controllerStates = new HashMap<>();
        controllerStates.clear();
        clearControllerState(this);
    }

    /**
     * Full-screen mode is tied to the document being a report; requires a document to be set.
     */
    public boolean isFullScreen() {
        return document.isReport();
    }

    @Override
    public void refreshView() {
        super.refreshView();

        // The scroll layout update is skipped when there is no root container.
        if (getDocumentView() != null)
            getDocumentView().updateRootScrollLayout();
    }
    /**
     * Only the top of the stack counts: an info window counts as showing when it is a standalone
     * popup, and a map controller when it is not registered. An empty stack or any other top type
     * gives false, which isInfoWindowHidden also gives for those cases.
     */
    public boolean isInfoWindowShowing() {
        Object top = peekControllerStack();
        if (null != top) {
            if (top instanceof InfoWindowViewerController) {
                return ((InfoWindowViewerController) top).isStandalonePopup();
            } else if (top instanceof GoogleMapController) {
                return !((GoogleMapController) top).isRegistered();
            }
        }
        return false;
    }

    public boolean isInfoWindowHidden() {
        Object top = peekControllerStack();
        if (null != top) {
            if (top instanceof InfoWindowViewerController) {
                return !((InfoWindowViewerController) top).isStandalonePopup();
            } else if (top instanceof GoogleMapController) {
                return ((GoogleMapController) top).isRegistered();
            }
        }
        return false;
    }

    /**
     * Reads the orientation from the bounds node of the page found for the current layout key.
     * Returns false when there is no document or the page has no bounds.
     */
    public boolean isBothOrientation() {
        DocOrientation layoutAlign = null;
        if (null != document) {
            // Get orientation
            BaseNode pageNode = LayoutController.findPage(document, document.getCurrentLayoutKey());
            if (pageNode.getBounds() != null) {
                FormattedNode node = (FormattedNode) pageNode.getBounds();
                layoutAlign = node.getOrientation();
            }
        }
        return (layoutAlign == DocOrientation.EnumRWDocOrientationTypeBoth);
    }

    /**
     * Nothing happens without a root container.
     */
    public void refreshPanelView() {
        RootViewerContainer documentView = getDocumentView();
        if (null != documentView) {
            documentView.updateLayoutState();
            documentView.requestSizeChange();
        }
    }

    public void refreshZoom() {
        reloadContent();
    }

    /**
     * Fixed zoom uses the stored zoomFactor when it is set and the report's zoom factor otherwise,
     * and a value of 0 or less becomes 1.0; for example, an unset factor with a report zoom of 0
     * gives 1.0. Fit width returns early, leaving zoom and overlay untouched, while the document
     * width is -1. Fit page scales the child-height document rect to the screen, and any other
     * type applies 1.0.
     */
    public void applyZoom() {
        float factor = 1.0f;
        switch (zoomType) {
            case EnumRWDocZoomTypeFixed:
                double value = getReportUnit().getZoomFactor();
                if (zoomFactor != -1) {
                    value = zoomFactor;
                }
                if (value <= 0) {
                    value = 1.0f;
                }
                factor = (float) value;
                break;
            case EnumRWDocZoomTypeFitWidth:
                float docWidth = getDocumentWidth();
                if (docWidth == -1) {
                    return;
                }

                factor = computeFitWidthScale(docWidth, this);
                break;
            case EnumRWDocZoomTypeFitPage:
                factor = computeFitPageScale(computeDocumentRect(), this);
                break;
            default:
                break;
        }

        setZoomFactor(factor);

        StyleUtils.dpToPxScaled(100.0F, this);

        dismissOverlay();
    }

    @Override
    public void onAttach() {
        // Attaching only restacks the children through the superclass.
        super.stackChildren();
    }

    /**
     * Returns null on an empty stack, and notifies listeners only when something was actually
     * popped.
     */
    public Object popControllerStack() {
        Object object = null;
        if (controllerStack.size() > 0) {
            object = controllerStack.pop();
            notifyStackChanged();
        }
        return object;
    }

    /**
     * Stack accepts null and duplicate entries; listeners are notified on every push.
     */
    public void pushControllerState(Object item) {
        controllerStack.push(item);
        notifyStackChanged();
    }

    /**
     * Each tracked view must still have a parent, because it is removed through that parent; the
     * list is emptied afterwards.
     */
    public void clearOverlayViews() {
        synchronized (overlayViews) {
            for (View v : overlayViews) {
                ViewGroup g = (ViewGroup) v.getParent();
                g.removeView(v);
            }
        }
        overlayViews.clear();
    }

    /**
     * Sets scale 1 without touching zoomFactor, so the next fixed-zoom applyZoom restores the
     * stored factor.
     */
    public void zoomToDefault() {
        setZoomFactor(1.0f);
        StyleUtils.dpToPxScaled(100.0F, this);
    }

    /**
     * Flips the toolbar to the opposite of the action bar's current visibility; nothing happens
     * without a commander or toolbar host.
     */
    public void toggleFullScreen() {
        if (null != commander && null != commander.getToolbarHost()) {
            commander.getToolbarHost().setToolbarVisible(!commander.getToolbarHost().isActionBarVisible());
        }
    }

    /**
     * Screen size in pixels, with its origin at 0,0.
     */
    public RectF getViewerBounds() {
        Activity activity = getCommander().getActivity();
        int width = ScreenUtils.getScreenWidthPx(activity);
        int height = ScreenUtils.getScreenHeightPx(activity, true);

        RectF bounds = new RectF(0, 0, width, height);

        return bounds;
    }

    /**
     * Display metrics in pixels, converted to scaled dp for this controller.
     */
    @Override
    public RectF getInnerBounds() {
        Activity activity = getCommander().getActivity();
        Resources resources = activity.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();


        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        RectF bounds = new RectF(0, 0, width, height);

        StyleUtils.rectPxToDpScaled(bounds, this);

        return bounds;
    }


    public void dismissOverlay() {
        if (null != overlayHolder && null != overlayHolder.getView()) {
            overlayHolder.refresh();
        }
    }

    /**
     * The top panel is moved to be the first child, and its view is inserted at index 0 of the
     * root container; the bottom panel is appended last. Each panel view is first removed from its
     * old parent, because Android's addView rejects a view that already has one. A view layout is
     * requested only when at least one panel was placed.
     */
    public void layoutPanels() {
        boolean dirty = false;

        if (null != topController) {
            if (null != topController.getParent()) {
                topController.getParent().layout();
            }

            topController.detachView();

            // The children are copied before removeAllChildren so they can be re-added after the
            // top panel in their original order.
            List<ViewController> children = new ArrayList<>(getChildren());
            removeAllChildren();

            addChild(topController);

            for (ViewController child : children) {
                addChild(child);
            }

            View panelView = (View) topController.getPrimaryView();

            if (null != panelView && null != panelView.getParent()) {
                ViewGroup group = (ViewGroup) panelView.getParent();
                group.removeView(panelView);
            }

            RootViewerContainer container = getDocumentView();
            container.addView(panelView, 0);
            layout();

            dirty = true;
        }

        if (null != bottomController) {
            if (null != bottomController.getParent()) {
                bottomController.getParent().layout();
            }

            bottomController.detachView();
            addChild(bottomController);

            View panelView = (View) bottomController.getPrimaryView();
            if (null != panelView && null != panelView.getParent()) {
                ViewGroup group = (ViewGroup) panelView.getParent();
                group.removeView(panelView);
            }
            getDocumentView().addView(panelView);
            layout();

            dirty = true;
        }

        if (dirty)
            requestViewLayout();
    }

    /**
     * Sends tracking events: full screen or not; the doc view count when there is more than one; a
     * single orientation category, checked in the order landscape, portrait, both; and the zoom
     * mode. Requires a document with data layouts.
     */
    public void logDocumentStats() {
        Commander c = getCommander();
        if (null != c) {
            Commander.trackEvent(null, null, "Document General", null,
                    document.isFullScreen() ? "Full Screen" : "Non Full Screen", 1, false);

            int rotationSupport = 1;

            if (document.getDefinition().getDocViews() != null) {
                rotationSupport = document.getDefinition().getDocViews().size();
            }

            if (rotationSupport > 1) {
                Commander.trackEvent(null, null, "Document General", null, "Mobile Rotation",
                        rotationSupport, false);
            }

            List<ContainerNode> rootContainers = document.getData().getLayouts();

            int landscapeHits = 0;
            int portraitHits = 0;
            int bothHits = 0;

            for (ContainerNode rootContainer : rootContainers) {

                FormattedNode formatted = (FormattedNode) rootContainer.getBounds();

                DocOrientation value = formatted.getOrientation();

                switch (value) {
                    case EnumRWDocOrientationTypePortrait:
                        portraitHits++;
                        break;
                    case EnumRWDocOrientationTypeLandscape:
                        landscapeHits++;
                        break;
                    case EnumRWDocOrientationTypeBoth:
                        bothHits++;
                        break;
                }
            }

            // Only the first category with hits is reported, so one landscape layout hides any
            // portrait or both counts.
            if (landscapeHits > 0) {
                Commander.trackEvent(null, null, "Document General", null, "Landscape Only",
                        landscapeHits, false);
            } else if (portraitHits > 0) {
                Commander.trackEvent(null, null, "Document General", null, "Portrait Only",
                        portraitHits, false);
            } else if (bothHits > 0) {
                Commander.trackEvent(null, null, "Document General", null, "Both Orientation",
                        bothHits, false);
            }

            // handle zoom last
            String entry = "Zoom Factor";
            if (isFitToPage()) {
                entry = "Fit To Page";
            } else if (isFitToWidth()) {
                entry = "Fit To Width";
            }

            // Fit modes report the value 1. Fixed zoom reports the average zoom times 100, with
            // truncation at each step: zooms 1.0 and 1.5 give (100 + 150) / 2 = 125, and 0.333
            // adds only 33.
            long zoomAvg = 1;
            if (Objects.equals(entry, "Zoom Factor")) {
                zoomAvg = 0;
                for (ContainerNode rootContainer : rootContainers) {
                    FormattedNode formatted = (FormattedNode) rootContainer.getBounds();
                    double fontSize = formatted.getZoomFactor();
                    zoomAvg = (int) (zoomAvg + fontSize * 100);
                }
                if (!rootContainers.isEmpty()) {
                    zoomAvg /= rootContainers.size();
                }
            }
            Commander.trackEvent(null, null, "Document General", null, entry,
                    zoomAvg, false);
        }
    }


    /**
     * Clears the cached layouts, while resumeOverlayManager clears the cached panels; both are
     * skipped after destroy has dropped the cache.
     */
    public void clearOverlayManager() {
        PanelLayoutCache cache = getOverlayManager();
        if (null != cache) {
            cache.clearLayouts();
        }
    }

    /**
     * Needs both a document and its model manager.
     */
    public void stopMiniView() {
        if (null != document && null != document.getModelManager())
            document.getModelManager().resetOtherSections();
    }

    public void resumeOverlayManager() {
        PanelLayoutCache cache = getOverlayManager();
        if (null != cache) {
            cache.clearPanels();
        }
    }

    /**
     * Only disables layout on the root container and leaves the tooltip view in place;
     * removeGraphTooltip is the method that removes it.
     */
    public void hideGraphTooltip() {
        RootViewerContainer rootView = getDocumentView();
        if (null != rootView) {
            rootView.setLayoutEnabled(false);
        }
    }

    public boolean hasControllerStack() {
        return controllerStack.size() > 0;
    }

    /**
     * Removes the view only when it is a GraphTooltipViewerContainer; requires a root container.
     */
    public void removeGraphTooltip() {
        View view = getDocumentView().getGraphTooltipViewerContainer();
        if (view != null && view instanceof GraphTooltipViewerContainer) {
            removeGraphTooltipView(view);
        }
    }

    /**
     * Looks up the current layout key among the data's sections, while getReportUnit looks it up
     * among the definition's nodes; both require a document.
     */
    public ContainerNode getDocumentUnit() {
        DocumentSettings settings = getDocument();
        String key = getDocument().getCurrentLayoutKey();
        return settings.getData().findSection(key);
    }

    public FormattedNode getReportUnit() {
        DocumentSettings settings = getDocument();
        String key = getDocument().getCurrentLayoutKey();
        return settings.getDefinition().findNode(key);
    }

    public DocumentSettings getDocument() {
        return document;
    }

    public FlowLayoutController getBottomController() {
        return bottomController;
    }

    // The group-by bar of this document; SectionViewerController registers it when it builds one.
    private GroupbyController groupbyController;

    public GroupbyController getGroupbyController() {
        return groupbyController;
    }

    public void setGroupByController(GroupbyController controller) {
        this.groupbyController = controller;
    }

    private boolean groupbyPending; // a group-by selection is re-rendering its section

    public boolean isPending() {
        return groupbyPending;
    }

    public void setPending(boolean pending) {
        groupbyPending = pending;
    }

    public void markPending() {
        setPending(true);
    }

    public void clearPending() {
        setPending(false);
    }

    /**
     * Refreshes the panel view through the root container.
     */
    public void notifyRendered() {
        refreshPanelView();
    }

    public FlowLayoutController getTopController() {
        return topController;
    }

    /**
     * The default bounds are moved to the origin and grown to the inner (screen) bounds where
     * those are larger. Panel heights are added to inner.top, which shrinks the inner height: an
     * 800-tall screen with panels of 60 and 40 leaves 700, so a 500-tall default grows to 700.
     */
    public RectF getContentBounds() {
        RectF defaultBounds = computeDefaultBounds();
        RectF bounds = new RectF(defaultBounds == null ? new RectF() : defaultBounds);
        bounds.offsetTo(0, 0);
        RectF inner = getInnerBounds();
        if (topController != null) {
            RectF topRect = topController.getContentRect();
            if (topRect != null) {
                inner.top += topRect.height();
            }
        }
        if (bottomController != null) {
            RectF bottomRect = bottomController.getContentRect();
            if (bottomRect != null) {
                inner.top += bottomRect.height();
            }
        }
        if (inner.width() > bounds.width()) {
            bounds.right = inner.width();
        }
        if (inner.height() > bounds.height()) {
            bounds.bottom = inner.height();
        }
        return bounds;
    }

    public SectionLayoutController getSectionController() {
        return (SectionLayoutController) findChildOfType(SectionLayoutController.class);
    }

    /**
     * Returns early once renderListeners is null, so only the first call releases the cache and
     * listeners and tells the commander the viewer was released.
     */
    @Override
    public void destroy() {
        if (renderListeners == null) {
            return;
        }
        super.destroy();
        if (getOverlayManager() != null) {
            getOverlayManager().clearAll();
            overlayManager = null;
        }
        renderListeners.clear();
        renderListeners = null;
        getCommander().onViewerReleased();
    }

    public LayoutController getMiniViewController() {
        return (LayoutController) findChildOfType(LayoutController.class);
    }

    /**
     * With no panels the document fills its parent. Otherwise its height is the space left between
     * the panels, and its top margin is the top panel's height converted to pixels.
     */
    public RelativeLayout.LayoutParams getDocumentLayoutParams() {
        RelativeLayout.LayoutParams params;
        if (topController == null && bottomController == null) {
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
        } else {
            float topHeight = topController != null && topController.getContentRect() != null
                    ? topController.getContentRect().height() : 0;
            int panelHeight = getPanelHeight(true);
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, panelHeight);
            params.topMargin = StyleUtils.roundDpToPxScaledInt(topHeight, this);
        }
        return params;
    }

    /**
     * In full-screen mode with a page controller, the page's content width is used. Otherwise the
     * report unit supplies the value of getLineHeight() when it uses the page width as layout
     * width, or else its format's width. Returns -1 when none of these apply.
     */
    public float getDocumentWidth() {
        VisualizationController page;
        float width;
        if (isFullScreen() && (page = findPageController()) != null) {
            width = page.getContentRect().width();
        } else {
            width = -1;
        }
        if (-1 == width) {
            FormattedNode format = getReportUnit();
            if (format != null) {
                if (format.isUsePageWidthAsLayoutWidth()) {
                    width = format.getLineHeight();
                } else if (format.getFormat() != null) {
                    width = format.getFormat().getWidth();
                }
            }
        }
        return width;
    }

    /**
     * After a pinch or double tap: grid action popovers are anchored to cells at the old scale,
     * so they are closed when the scale changed.
     */
    public void notifyScaleChanged(float oldScale, float newScale) {
        if (oldScale != newScale) {
            dismissActivePopovers(false);
        }
    }

    /**
     * Returns true if at least one showing popover was dismissed; the flag is passed through to
     * dismissAnimated unchanged.
     */
    public boolean dismissActivePopovers(boolean value) {
        ArrayList<GridActionPopoverController> listeners = resizeListeners;
        boolean dismissed = false;
        if (listeners != null) {
            for (GridActionPopoverController popover : listeners) {
                if (popover.isShowing()) {
                    dismissed = true;
                    popover.dismissAnimated(value);
                }
            }
        }
        return dismissed;
    }

    /**
     * Walks a copy of the stack from the top down: info windows get dismiss(visible) and map
     * controllers get setShowing(visible), while other entries are ignored.
     */
    public void setInfoWindowsVisible(boolean visible) {
        ArrayList<Object> stack = new ArrayList<Object>(controllerStack);
        for (int i = stack.size() - 1; i >= 0; i--) {
            Object object = stack.get(i);
            if (object instanceof InfoWindowViewerController) {
                ((InfoWindowViewerController) object).dismiss(visible);
            } else if (object instanceof GoogleMapController) {
                ((GoogleMapController) object).setShowing(visible);
            }
        }
    }

    @Override
    public void onPause() {
        // A new root container replaces the primary view, and elevation is updated for it.
        setView(new RootViewerContainer(getCommander().getActivity(), this));
        updateElevation();
    }

    @Override
    public void onConfigChanged() {
        super.onConfigChanged();

        // Commander-enabled documents (see isCommanderEnabled) take no further action after the
        // superclass.
        if (isCommanderEnabled()) {
            return;
        }

        if (isFitToPage()) {
            updateTopPanelLayout();

            // While updating is true, fit-to-page leaves the zoom alone; runWhenLaidOut and forced
            // renders at phase 100 set it.
            if (!updating) {
                applyZoom();
            }
        } else if (isFitToWidth()) {
            //remove and update the layout for fit to width


            CacheManagedController cacheController = null;

            if (getMiniViewController() != null) {
                cacheController = getMiniViewController().findActiveController();
            }
            boolean isGroupBy = cacheController != null ? cacheController.hasGroupByKey() : false;

            if (!isGroupBy) {
                float width = getDocumentWidth();
                RectF outerBounds = getViewRect();

                // The width is changed only when the document width is known; with -1 the view
                // rect is set back unchanged.
                if (outerBounds.width() != width && width != -1) {
                    outerBounds.right = outerBounds.left + width;
                }
                setViewRect(outerBounds);
            }
        } else if (isFixedZoom()) {
            updateTopPanelLayout();
        }
    }


    /**
     * Hides the views but keeps them attached and tracked; clearOverlayViews detaches them.
     */
    public void hideOverlayViews() {
        for (View v : overlayViews) {
            if (v.getVisibility() != View.GONE) {
                v.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the current section is missing or not yet loaded.
     */
    public boolean isCurrentDocumentLoaded() {
        ContainerNode container = getDocumentUnit();

        boolean loaded = false;
        if (container != null && container.isLoaded()) {
            loaded = true;
        }

        return loaded;
    }


    public boolean isFitToPage() {
        return zoomType == DocZoomType.EnumRWDocZoomTypeFitPage;
    }

    public boolean isFitToWidth() {
        return zoomType == DocZoomType.EnumRWDocZoomTypeFitWidth;
    }

    public boolean isFixedZoom() {
        return zoomType == DocZoomType.EnumRWDocZoomTypeFixed;
    }

    /**
     * Creates the overlay holder on first call and its view only when it has none, then returns
     * that view.
     */
    public View getRootView() {
        if (overlayHolder == null) {
            overlayHolder = new ScaledImageController(getCommander(), getDocument().getWaterMarkJson());
        }
        if (overlayHolder.getView() != null) {
            return (View) overlayHolder.getView();
        } else {
            return (View) overlayHolder.createView();
        }
    }

    /**
     * Recurses through every ContainerController. A controller seen for the first time gets a
     * Create state and is dimmed; one already present is updated in place.
     */
    private void recordControllerState(ViewController viewController) {
        if (!controllerStates.containsKey(viewController)) {
            saveRotationState(viewController, true);
        } else {
            RotationState rotationState = controllerStates.get(viewController);
            RotationState state = updateRotationState(viewController, rotationState);
            controllerStates.put(viewController, state);
        }

        // recursive
        if (viewController instanceof ContainerController) {
            ContainerController container = (ContainerController) viewController;
            for (ViewController controller : container.getChildren()) {
                recordControllerState(controller);
            }
        }
    }

    /**
     * Overwrites every controller's entry with a fresh state whose before side holds its current
     * bounds and flags.
     */
    private void clearControllerState(ViewController viewController) {
        saveRotationState(viewController, false);
        if (viewController instanceof ContainerController) {
            ContainerController container = (ContainerController) viewController;
            for (ViewController controller : container.getChildren()) {
                clearControllerState(controller);
            }
        }
    }

    @Override
    public ChildContainer getChildContainer(ViewController controller) {
        // Top and bottom panels go directly into the document view
        RootViewerContainer documentView = getDocumentView();
        ChildContainer childContainer = null;

        if (controller == topController || controller == bottomController) {
            childContainer = documentView;
        } else {
            // Every other child goes into the root scroll view; the result is null without a root
            // container.
            childContainer = (documentView != null ? documentView.getRootScrollView() : null);
        }
        return childContainer;
    }

    /**
     * The runnable runs once after the requested layout, and never when there is no root
     * container.
     */
    public void runAfterLayout(final Runnable afterLayoutRunnable) {
        RootViewerContainer rootView = this.getDocumentView();
        if (rootView != null) {
            rootView.requestLayout();
            rootView.setOneTimeRunnableAfterLayout(afterLayoutRunnable);
        }
    }

    public void setZoomFactor(float value) {
        // The second argument, false, is passed unchanged to the superclass's applyZoom.
        super.applyZoom(value, false);
    }

    @Override
    public ViewGroup.LayoutParams createLayoutParams(Clearable view) {

        RootViewerContainer container = getDocumentView();

        return container.createElementLayoutParams(view);
    }

    /**
     * Starts from the page view's rect in dp times the page controller's zoom, with a height of at
     * least the report's page height times that zoom. Fit-to-page then uses the full screen width
     * and a height of at least the panel-free height. Otherwise each size is raised to that screen
     * size unless it is negative (a MATCH_PARENT or WRAP_CONTENT constant) or already larger: 300
     * px becomes 1080 on a 1080 px screen, while -1 stays.
     */
    public ViewGroup.LayoutParams getLayoutParamsForPage(Clearable pageView) {
        ViewGroup.LayoutParams params = createLayoutParams(pageView);
        RectF rect = getViewRect(pageView);
        ViewController pageController = findChildByView(pageView);

        if (null != rect) {
            RectF bounds = StyleUtils.copyRectPxToDp(new RectF(rect));
            params.width = Math.round(bounds.width() * pageController.getZoom());
            params.height = Math.round(bounds.height() * pageController.getZoom());
            // the page keeps its own height, as tall as its layout is set, however little of it is filled
            FormattedNode format = getReportUnit();
            if (format != null) {
                params.height = Math.max(params.height, Math.round(format.getPageHeight() * pageController.getZoom()));
            }
        }

        int parentWidth = ScreenUtils.getScreenWidthPx(getCommander().getActivity());
        int panelHeight = getPanelHeight(true);

        if (isFitToPage()) {
            params.width = parentWidth;
            params.height = Math.max(params.height, panelHeight);
        } else {
            params.width = (params.width < 0 || params.width >= parentWidth) ? params.width : parentWidth;
            params.height = (params.height < 0 || params.height >= panelHeight) ? params.height : panelHeight;
        }

        return params;
    }

    @Override
    public boolean intersectsViewport(RectF frame) {
        setLocked(true);
        return true;
    }

    public void setUpdating(boolean updating) {
        this.updating = updating;
    }

    /**
     * Does nothing, and never runs finishedLayoutRunnable, while the current section is not
     * loaded. The chain is: snapshot before, layout, apply zoom, size the full-screen page and
     * apply group-by, the superclass's laid-out callback, then record, render and animate.
     */
    @Override
    public void runWhenLaidOut(final Runnable finishedLayoutRunnable) {
        // is the document ready to layout?
        if (!isCurrentDocumentLoaded()) {
            return;
        }

        // This snapshot becomes the source side that later recordControllerStates calls compare
        // against.
        clearControllerStates();
        // While updating is false, onConfigChanged reapplies the zoom on fit-to-page layout passes.
        // It is set back to true at the end of the chain below.
        setUpdating(false);
        // Hides info windows when the selected doc view changed since the last pass.
        updatePanelIndex(getDocument());
        Runnable applyZoomAfterLayoutRunnable = new Runnable() {
            @Override
            public void run() {
                applyZoom();

                Runnable runAfterApplyZoom = new Runnable() {
                    @Override
                    public void run() {
                        if (null != bottomController) {
                            // A bottom panel changes the mini view's rect (see getChildRect), so
                            // children are laid out again before forceLayout.
                            layout();
                        }

                        forceLayout();

                        // Recording after layout fills the target bounds and decides each
                        // controller's animation type.
                        recordControllerStates();

                        // The root container runs this later, recording the newest bounds before
                        // animating resizes and disappearing views.
                        getDocumentView().setAnimationRunnable(new Runnable() {
                            @Override
                            public void run() {
                                recordControllerStates();
                                animateRotationOut();
                            }
                        });

                        getDocumentView().refreshSizeView();


                        // Phase 3 only refreshes the recorded states; phase 4 refreshes them and
                        // starts the fade-ins for controllers that appeared.
                        RenderPhaseListener rotatePhaseListener = new RenderPhaseListener() {
                            @Override
                            public void onDocumentRenderPhase(int phase) {

                                switch (phase) {
                                    case 3:
                                        recordControllerStates();
                                        break;
                                    case 4:
                                        recordControllerStates();
                                        animateRotationIn();
                                        break;
                                    default:
                                        break;
                                }
                            }
                        };
                        renderDocument(rotatePhaseListener);

                        if (getDocumentView() != null) {
                            getDocumentView().requestLayout();
                        }

                        // calling the passed in Runnable
                        if (finishedLayoutRunnable != null) {
                            finishedLayoutRunnable.run();
                        }

                        // update the updating flag
                        setUpdating(true);

                        // hide all the tooltip
                        if (getDocumentView().getGraphTooltipViewerContainer() != null) {
                            // Clears the overlay state of any graph tooltip controller after the
                            // rotation.
                            View view = getDocumentView().getGraphTooltipViewerContainer();
                            if (view instanceof GraphTooltipViewerContainer) {
                                GraphTooltipViewerContainer container = (GraphTooltipViewerContainer) view;
                                if (null != container.getGraphTooltipViewerController()) {
                                    container.getGraphTooltipViewerController().getOverlay().clearState();
                                }
                            }
                        }
                    }
                };

                // These run before the superclass callback so the page size and group-by selection
                // are in place when the callback's layout and records happen.
                updatePageLayoutForFullScreen();
                notifyPanelsRendered();

                DocumentViewerController.super.runWhenLaidOut(runAfterApplyZoom);
            }
        };

        // The chain starts only when a root container exists to deliver the after-layout callback.
        RootViewerContainer rootView = this.getDocumentView();
        if (rootView != null) {
            rootView.requestLayout();
            rootView.setOneTimeRunnableAfterLayout(applyZoomAfterLayoutRunnable);
        }
    }

    @Override
    protected RectF getChildRect(ViewController controller) {
        // With a bottom panel, the mini view controller gets its own content width and the free
        // height between the panels, converted back to scaled dp.
        if (null != bottomController && null != controller && controller == getMiniViewController() && null != controller.getContentRect()) {
            RectF source = controller.getContentRect();
            RectF bounds = new RectF();

            bounds.left = 0;
            bounds.right = source.width();
            bounds.top = 0;
            bounds.bottom = StyleUtils.pxToDpScaled(getPanelHeight(true), this);

            return bounds;
        }

        return super.getChildRect(controller);
    }

    @Override
    public ViewGroup.LayoutParams createChildLayoutParams(Clearable view) {
        // The width is always set to the full screen width in pixels.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) super.createChildLayoutParams(view);

        int parentWidth = ScreenUtils.getScreenWidthPx(getCommander().getActivity());
        params.width = parentWidth;

        if (isFitToPage()) {
            if (params.width < parentWidth && params.width > 0) {
                params.leftMargin = (parentWidth - params.width) / 2;
            }
        }

        return params;
    }

    public void removeObject(Object obj) {
        // Removing an object that is not registered has no effect.
        synchronized (infoWindows) {
            if (infoWindows.contains(obj)) {
                infoWindows.remove(obj);
            }
        }
    }

    public void removeResizeListener(GridActionPopoverController listener) {
        if (null != resizeListeners) {
            resizeListeners.remove(listener);
        }
    }

    @Override
    public ViewGroup.LayoutParams buildLayoutParams(Clearable view) {
        // Page params are enlarged by the controller's scale only when it exceeds 1, and
        // non-positive sizes stay as they are: 1080 at scale 1.5 becomes 1620.
        ViewGroup.LayoutParams params = getLayoutParamsForPage(view);
        ViewController viewController = findChildByView(view);

        if (viewController.getScale() > 1.0f) {
            params.width = params.width > 0 ? Math.round(params.width * viewController.getScale()) : params.width;
            params.height = params.height > 0 ? Math.round(params.height * viewController.getScale()) : params.height;
        }
        return params;
    }

    public void addObject(Object obj) {
        // Adding the same object twice keeps a single entry.
        synchronized (infoWindows) {
            if (!infoWindows.contains(obj)) {
                infoWindows.add(obj);
            }
        }
    }

    /**
     * Does nothing for the same instance. The order matters: the zoom type must be stored before
     * applyZoom reads it, and a null argument fails at getZoomType.
     */
    public void setDocument(DocumentSettings documentSettings) {
        if (documentSettings != document) {
            document = documentSettings;
            zoomType = documentSettings.getZoomType();
            applyZoom();
            updatePanelIndex(documentSettings);
            logDocumentStats();
        }
    }

    public void removeGraphTooltipView(View view) {
        getDocumentView().removeGraphTooltipView(view);
    }

    /**
     * Full-screen overlays go into the activity's content frame; others go into the root
     * container.
     */
    private ViewGroup resolveContainer(boolean fullscreen) {
        if(fullscreen){
            return getContentFrame();
        }
        return getDocumentView();
    }

    // detach the current panel views
    public void detachPanels(FlowLayoutController newTop, FlowLayoutController newBottom) {
        // A panel is destroyed only when it is not the replacement passed in, so setPanels can
        // reuse the same instance. A view layout is requested only if a detached panel had a
        // parent controller.
        boolean dirty = false;

        if (null != topController) {
            if (null != topController.getParent()) {
                dirty = true;
                ContainerController items = topController.getParent();
                items.layout();
            }

            if (topController != newTop) {
                topController.destroy();
            }

            topController.detachView();

            View panelView = (View) topController.getPrimaryView();
            if (null != panelView && null != panelView.getParent()) {
                ViewGroup group = (ViewGroup) panelView.getParent();
                group.removeView(panelView);
            }

            topController = null;
        }

        if (null != bottomController) {
            if (null != bottomController.getParent()) {
                dirty = true;
                ContainerController last = bottomController.getParent();
                last.layout();
            }

            if (bottomController != newBottom) {
                bottomController.destroy();
            }

            bottomController.detachView();

            View panelView = (View) bottomController.getPrimaryView();
            if (null != panelView && null != panelView.getParent()) {
                ViewGroup group = (ViewGroup) panelView.getParent();
                group.removeView(panelView);
            }

            bottomController = null;
        }

        if (dirty)
            requestViewLayout();
    }

    public void addResizeListener(GridActionPopoverController listener) {
        // The list is created on first use; null listeners are ignored and duplicates are kept.
        if (null == resizeListeners)
            resizeListeners = new ArrayList<GridActionPopoverController>(1);
        if (null != listener)
            resizeListeners.add(listener);
    }

    @Override
    public void startRender(final boolean forceUpdate, final boolean showProgress,
                            final RenderPhaseListener listener) {
        // The page size, group-by selection and zoom are applied before the superclass render
        // begins.
        updatePageLayoutForFullScreen();
        notifyPanelsRendered();
        applyZoom();
        super.startRender(forceUpdate, showProgress, new RenderPhaseListener() {
            @Override
            public void onDocumentRenderPhase(int phase) {
                // The caller's listener sees each phase before the checks below run.
                if (listener != null) {
                    listener.onDocumentRenderPhase(phase);
                }

                if (forceUpdate && isFixedZoom() &&
                        phase == 1) {

                    RectF bounds = getViewRect();

                    bounds = StyleUtils.rectToDpScaled(new RectF(bounds), DocumentViewerController.this);

                    float width = bounds.width();

                    // A limit of 0 or less disables the check. With a limit of 1500 dp and a width
                    // of 2400 dp, the dialog opens and layout is deferred until the user picks an
                    // answer.
                    if ((getRenderSettings().maxRenderWidth > 0) && (width > getRenderSettings().maxRenderWidth)) {

                        MstrLog.info(" Report/Document too large to be rendered!");

                        ScaleDownDialogFragment dlg = new ScaleDownDialogFragment();
                        dlg.listener = listener;
                        dlg.controller = DocumentViewerController.this;
                        dlg.show(getActivityCompat().getSupportFragmentManager(), "askForScaleDownDialogFragment");
                        showScaleDownRequest();
                    }
                }

                // Phase 100 of a forced render sets updating, which stops onConfigChanged from
                // reapplying the zoom.
                if (forceUpdate && phase == 100) {
                    setUpdating(true);
                }
            }
        });
    }

    public void setPanels(FlowLayoutController newTop, FlowLayoutController newBottom) {
        // Detaching first lets panels that are being replaced be destroyed while reused ones
        // survive.
        detachPanels(newTop, newBottom);
        topController = newTop;
        bottomController = newBottom;
        layoutPanels();
        requestViewLayout();
    }

    public void addRenderListener(ViewerControllerListener listener) {
        // Ignored while the inherited highlighted flag is set. Must be called before destroy,
        // because the list is locked on and becomes null there.
        if (highlighted)
            return;
        synchronized (renderListeners) {
            if (!renderListeners.contains(listener))
                renderListeners.add(listener);
        }
    }

    private void updatePanelIndex(DocumentSettings documentSettings) {
        // Reads the selected doc view index from the current document's definition; with no
        // document the index stays as it was.
        DocumentModel docModel = getDocument() != null ? getDocument().getDefinition() : null;
        int panelIndex;
        if (docModel != null) {
            panelIndex = docModel.getSelectedDocViewIndex();

            if (panelIndex != getPanelIndex()) {

                if (getPanelIndex() != -1) {
                    setInfoWindowsVisible(false);
                }

                this.panelIndex = panelIndex;
            }
        }
    }

    public int getPanelIndex() {
        return panelIndex;
    }

    public PanelLayoutCache getOverlayManager() {
        return overlayManager;
    }


    public InfoWindowViewerController findInfoWindowFor(PanelStackController panelStack) {
        InfoWindowViewerController result = null;

        // Returns the first registered info window whose model key equals the key of the panel
        // stack's current panel section, or null.
        for (Object item : infoWindows) {
            if (item instanceof InfoWindowViewerController) {
                BaseNode panelNode = panelStack.getCurrentPanelSection();
                InfoWindowViewerController info = (InfoWindowViewerController) item;
                BaseNode infoNode = info.getModel();
                if (null != panelNode && null != infoNode && panelNode.getKey().equals(infoNode.getKey())) {
                    result = info;
                    break;
                }
            }
        }

        return result;
    }

    public void addGraphTooltipView(View view) {
        getDocumentView().addGraphTooltipView(view);
    }


    /**
     * Finds the relative view's rect in the container's coordinates, left-aligns the overlay to
     * it, and places it above when there is room or below otherwise. The overlay is added or
     * updated and tracked for hiding and clearing.
     */
    public void attachOverlayView(View overlayView,
                                  ViewGroup.MarginLayoutParams params,
                                  View relativeView,
                                  boolean fullscreen) {
        Rect rect = new Rect(0, 0, relativeView.getWidth(), relativeView.getHeight());

        ViewGroup g = resolveContainer(fullscreen);

        g.offsetDescendantRectToMyCoords(relativeView, rect);

        // Show the overlay above the relative view; if there is no room above it, show it below.
        int x = rect.left;
        // The overlay must be measured first. With a rect top of 40 and an overlay 100 tall it
        // goes below at rect.bottom; an unmeasured height of 0 always places it above.
        if (rect.top < overlayView.getMeasuredHeight()) { // out of boundaries, show below relativeView
            int y = rect.bottom;
            params.topMargin = y;
        } else { // otherwise show above relativeView
            params.topMargin = rect.top - overlayView.getMeasuredHeight();
        }

        params.leftMargin = x;
        if (overlayView.getParent() == null) {
            g.addView(overlayView, params);
        } else {
            g.updateViewLayout(overlayView, params);
        }

        synchronized (overlayViews) {
            if (!overlayViews.contains(overlayView)) {
                overlayViews.add(overlayView);
            }
        }
    }

    // Scale that fits the document width to the display width.
    @SuppressLint("NewApi")
    static float computeFitWidthScale(float width, DocumentViewerController viewer) {
        // Converts the document width from dp to pixels and divides the display width by it: a 540
        // dp document at density 2 is 1080 px, and on a 1080 px display that gives 1.0. For
        // both-orientation documents whose orientation differs from the device's natural one, the
        // display height is used instead of the width.
        Context context = viewer.getContext();
        float docWidth = StyleUtils.dpToPxFloat(width, context);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Activity activity = viewer.getActivityCompat();
        if (null != activity) {
            Display display = activity.getWindowManager().getDefaultDisplay();
            display.getRealMetrics(displayMetrics);
        }

        float screenWidth = ScreenUtils.getDisplayWidth(viewer.getActivityCompat());
        float screenHeight = ScreenUtils.getDisplayHeight(viewer.getActivityCompat());
        if (viewer.isBothOrientation()) {
            boolean naturallyLandscape = ScreenUtils.isNaturallyLandscape(viewer.getContext());
            boolean b1 = viewer.isLandscapeOrientation();

            if ((b1 && !naturallyLandscape)
                    || (!b1 && naturallyLandscape)) {
                screenWidth = screenHeight;
            }
        }

        return screenWidth / docWidth;
    }

    static float computeFitPageScale(RectF docRect, DocumentViewerController viewer) {
        // Returns 1.0 for a null rect. Otherwise it takes the smaller of the height and width
        // ratios in dp: a 400×800 frame with an 800×400 document gives min(2.0, 0.5) = 0.5. A zero
        // document dimension makes that ratio infinite in float arithmetic, so the other ratio
        // wins.
        float result = 1.0f;

        if (null != docRect) {
            RectF displayFrame = viewer.getViewerBounds();//screen frame

            float frameHeight = StyleUtils.pxToDp(displayFrame.height(), viewer.getContext());
            float frameWidth = StyleUtils.pxToDp(displayFrame.width(), viewer.getContext());
            result = Math.min(frameHeight / docRect.height(), frameWidth / docRect.width());
        }

        return result;
    }

    /**
     * A new entry fills the after side with Create type and dims attached views to HIDDEN_ALPHA;
     * otherwise only the before side is filled and the type is left null. Both replace any
     * existing entry for the controller.
     */
    private void saveRotationState(ViewController controller, boolean isNew) {
        RotationState state = new RotationState();
        RectF bounds = controller.getViewRect();
        RectF converted = null;
        RectF copy;
        if (bounds == null) {
            copy = null;
        } else {
            copy = new RectF(controller.getViewRect());
        }
        if (copy != null) {
            converted = StyleUtils.rectToDpScaled(copy, controller);
        }
        if (isNew) {
            state.setTargetBounds(converted);
            state.isVisible = controller.isAttached();
            state.isRendered = controller.isRendered();
            state.type = RotationType.EnumControllerRotationTypeCreateController;
            if (controller.getPrimaryView() != null && state.isVisible) {
                ((View) controller.getPrimaryView()).setAlpha(HIDDEN_ALPHA);
            }
        } else {
            state.setSourceBounds(converted);
            state.wasVisible = controller.isAttached();
            state.wasRendered = controller.isRendered();
        }
        controllerStates.put(controller, state);
    }

    /**
     * Target bounds and current flags are always refreshed, but the type is chosen only once,
     * while it is still null. Becoming rendered or attached means appear (shown at HIDDEN_ALPHA);
     * losing attachment means disappear (shown opaque for the fade); staying rendered and attached
     * means resize.
     */
    private RotationState updateRotationState(ViewController controller, RotationState state) {
        RectF bounds = controller.getViewRect();
        RectF converted = null;
        RectF copy;
        if (bounds == null) {
            copy = null;
        } else {
            copy = new RectF(controller.getViewRect());
        }
        state.setTargetBounds(copy != null ? StyleUtils.rectToDpScaled(copy, controller) : converted);
        state.isRendered = controller.isRendered();
        state.isVisible = controller.isAttached();
        if (state.type == null) {
            float defaultScale = 1.0f;
            if (!state.wasRendered && state.isRendered || !state.wasVisible && state.isVisible) {
                state.type = RotationType.EnumControllerRotationTypeViewerAppear;
                if (controller.getPrimaryView() != null) {
                    ((View) controller.getPrimaryView()).setVisibility(View.VISIBLE);
                    ((View) controller.getPrimaryView()).setAlpha(HIDDEN_ALPHA);
                }
            } else if (state.wasVisible && !state.isVisible) {
                state.type = RotationType.EnumControllerRotationTypeViewerDisappear;
                if (controller.getPrimaryView() != null) {
                    ((View) controller.getPrimaryView()).setVisibility(View.VISIBLE);
                    ((View) controller.getPrimaryView()).setAlpha(1.0f);
                }
            } else if (state.wasRendered && state.isRendered && state.wasVisible && state.isVisible) {
                state.type = RotationType.EnumControllerRotationTypeResetViewerSize;
            }
            // scale ratios between the old and the new bounds, skipping the base controllers
            if (controller != this && !(controller instanceof LayoutController)
                    && !(controller instanceof CacheManagedController) && state.sourceBounds != null) {
                // Scale per axis is source over target, with a floor of MIN_SCALE_RATIO: 200 wide
                // to 400 wide gives 0.5. A target below that size gives 1.0.
                RectF target = state.targetBounds;
                if (target != null) {
                    state.scaleX = target.width() < MIN_SCALE_RATIO ? 1.0f : state.sourceBounds.width() / state.targetBounds.width();
                    state.scaleX = Math.max(MIN_SCALE_RATIO, state.scaleX);
                    state.scaleY = !(state.targetBounds.height() < MIN_SCALE_RATIO)
                            ? state.sourceBounds.height() / state.targetBounds.height() : defaultScale;
                    state.scaleY = Math.max(MIN_SCALE_RATIO, state.scaleY);
                }
            }
        }
        return state;
    }

    /**
     * Null when the primary view is missing or is not a RootViewerContainer.
     */
    public RootViewerContainer getDocumentView() {
        Clearable view = getPrimaryView();
        if (null != view && view instanceof RootViewerContainer)
            return (RootViewerContainer) view;

        return null;
    }

    @Override
    public boolean isCommanderEnabled() {
        // Requires a document; true only when Commander is globally enabled and the document is a
        // VI dashboard.
        DocumentSettings document = getDocument();
        return Commander.isEnabled() && document.isVIDashboard();
    }


    public Object peekControllerStack() {
        Object object = null;
        if (hasControllerStack()) {
            object = controllerStack.peek();
        }
        return object;
    }

    /**
     * Affects only the top entry; lower stacked windows keep their state.
     */
    public void setTopInfoWindowVisible(boolean visible) {
        if (hasControllerStack()) {
            Object top = controllerStack.peek();

            if (top instanceof InfoWindowViewerController) {
                InfoWindowViewerController container = (InfoWindowViewerController) top;

                container.dismiss(visible);

            }

            if (top instanceof GoogleMapController) {
                GoogleMapController container = (GoogleMapController) top;
                container.setShowing(visible);
            }
        }
    }

    /**
     * Searches from the top for the first info window that is a standalone popup, or returns null.
     */
    public InfoWindowViewerController findVisibleInfoWindow() {
        InfoWindowViewerController result = null;

        if (hasControllerStack()) {
            ArrayList<Object> stack = new ArrayList<Object>(controllerStack);
            for (int i = stack.size() - 1; i >= 0; i--) {
                Object object = stack.get(i);
                if (object instanceof InfoWindowViewerController) {
                    InfoWindowViewerController viewer = (InfoWindowViewerController) object;
                    if (viewer.isStandalonePopup()) {
                        result = viewer;
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Screen height minus the heights of both panels converted to pixels, floored at 0: screen
     * 1920 with panels of 50 and 30 dp at scale 2 gives 1920 - 160 = 1760. The exact flag uses the
     * content rects; otherwise the default bounds are used.
     */
    public int getPanelHeight(boolean exact) {
        float topHeight = 0;
        float bottomHeight = 0;
        if (topController != null) {
            RectF rect = (exact) ? topController.getContentRect() : topController.computeDefaultBounds();
            if (rect != null) {
                topHeight = rect.height();
            }
        }

        if (bottomController != null) {
            RectF rect = (exact) ? bottomController.getContentRect() : bottomController.computeDefaultBounds();
            if (rect != null) {
                bottomHeight = rect.height();
            }
        }
        int screenHeight = ScreenUtils.getScreenHeightPx(commander.getActivity(), true);
        int panelHeight = StyleUtils.roundDpToPxScaledInt(topHeight + bottomHeight, this);
        return Math.max(screenHeight - panelHeight, 0);
    }

    /**
     * Returns the top entry only if it is an info window.
     */
    public InfoWindowViewerController peekInfoWindow() {
        InfoWindowViewerController info = null;
        if (hasControllerStack()) {
            Object object = controllerStack.peek();
            if (object instanceof InfoWindowViewerController) {
                info = (InfoWindowViewerController) object;
            }
        }
        return info;
    }

    public void setPanelsVisible(boolean value) {
        // Always scrolls to the top; true detaches and destroys both panels, because no
        // replacements are passed.
        getDocumentView().scrollToTop();

        if (value) {
            detachPanels(null, null);
        }
    }

    /**
     * The caller sets controller and listener before show. Proceed scales the document down, while
     * Cancel, or cancelling with back, leaves via goBackFromScaleDown. With null fields the
     * buttons do nothing.
     */
    public static class ScaleDownDialogFragment extends DialogFragment {

        public DocumentViewerController controller;
        public RenderPhaseListener listener;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            android.app.AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setMessage(StringResourceIds.DOC_NEEDs_SCALE_DOWN_MSG)
                    .setPositiveButton(StringResourceIds.PROCEED_BUTTON, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (controller != null) {
                                controller.proceedWithScaleDown(listener);
                            }
                        }
                    })
                    .setNegativeButton(StringResourceIds.CANCEL_BUTTON, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // e.g. go back to doc list
                            if (controller != null) {
                                controller.goBackFromScaleDown();
                            }
                        }
                    });

            // The title is the document name only when the host is a DocumentViewerActivity.
            Activity parentActivity = getActivity();
            if (parentActivity instanceof DocumentViewerActivity) {

                String documentName = ((DocumentViewerActivity) parentActivity).getDocumentName();
                builder.setTitle(documentName);
            }

            AlertDialog dlg = builder.create();

            // A touch outside does not dismiss the dialog, so the user has to choose a button or
            // press back.
            dlg.setCanceledOnTouchOutside(false);

            return dlg;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            // e.g. go back to doc list
            if (controller != null) {
                controller.goBackFromScaleDown();
            }
        }
    }

    /**
     * Only loaded map visualizations in paged or detail mode are drawn. The graph's capture is
     * placed at its global visible rect minus targetLocation, so a graph at 100,300 over a target
     * at 0,200 lands at 100,100; an animating graph also has its overlay captured at its window
     * location.
     */
    public void drawContainerBitmaps(Canvas targetCanvas, int[] targetLocation, ContainerController controller, float scaleX, float scaleY) {
        ArrayList<ViewController> children = controller.getChildrenOfType(VisualizationController.class);
        for (ViewController child : children) {
            VisualizationController viz = (VisualizationController) child;
            boolean tiledMap = viz.isLoaded() && viz.isMapType() &&
                    (viz.getDefaultStyle().isPagedMode() || viz.getDefaultStyle().isDetailMode());
            if (tiledMap) {
                GraphViewController graph = viz.getDefaultStyle().getPagePart();

                Bitmap bitmap = graph.captureBitmap(false, scaleX, scaleY);

                if (null != bitmap) {
                    Rect rect = new Rect();
                    graph.getViewerLayout().getGlobalVisibleRect(rect);

                    targetCanvas.drawBitmap(bitmap, rect.left - targetLocation[0], rect.top - targetLocation[1], null);
                }
                if (graph.isAnimating()) {
                    View animator = graph.getAnimator().getOverlay();

                    Bitmap animatorBitmap = BitmapUtils.captureView(animator);

                    int coordinates[] = new int[2];
                    animator.getLocationInWindow(coordinates);
                    targetCanvas.drawBitmap(animatorBitmap, coordinates[0] - targetLocation[0], coordinates[1] - targetLocation[1], null);
                }
            }
        }
    }

    /**
     * For each info window whose parent viewer is a container, draws the popup at its window
     * position relative to targetLocation, then the tiled maps inside that parent on top.
     */
    public void drawInfoWindowBitmaps(Canvas targetCanvas, int[] targetLocation, float scaleX, float scaleY) {
        for (Object item : infoWindows) {
            if (item instanceof InfoWindowViewerController) {
                InfoWindowViewerController info = (InfoWindowViewerController) item;
                ViewController parent = info.getParentViewer();
                if (parent != null && parent instanceof ContainerController) {

                    RelativeLayout container = info.getPopupContainerView();

                    if (null != container) {
                        Bitmap infoBitmap = BitmapUtils.captureView(container);
                        int coordinates[] = new int[2];
                        container.getLocationInWindow(coordinates);
                        targetCanvas.drawBitmap(infoBitmap, coordinates[0] - targetLocation[0], coordinates[1] - targetLocation[1], null);
                    }

                    drawContainerBitmaps(targetCanvas, targetLocation, (ContainerController) parent, scaleX, scaleY);
                }
            }
        }
    }
}
