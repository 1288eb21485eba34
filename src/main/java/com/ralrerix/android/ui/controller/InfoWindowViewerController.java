/*
 * Shows an info window's document section as a popup, either anchored to a tapped view or, in
 * standalone mode, as a full-screen fragment over the content container. applyParams decides
 * whether a manipulation should open the window, loads the anchor data and calls show, which
 * builds a panel viewer through openPopupPanel. At render phase 0 the panel stack becomes
 * parentViewer, at phase 2 createPopup and openPopup run, and pendingRunnable later renders the
 * stack. The disabled and dismissing flags gate hidePopup, shown marks an open window, and
 * closePopup clears shown and dismissing. Static helpers find, check and dismiss viewers by the
 * info window keys of control targets.
 */
package com.ralrerix.android.ui.controller;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.document.ControlTargetInfo;
import com.ralrerix.android.filter.model.BaseNode;
import com.ralrerix.android.filter.model.ContainerNode;
import com.ralrerix.android.filter.model.ControlGroup;
import com.ralrerix.android.document.Element2;
import com.ralrerix.android.filter.model.FormattedNode;
import com.ralrerix.android.filter.model.Geometry;
import com.ralrerix.android.filter.model.InfoWindow;
import com.ralrerix.android.filter.model.LayoutElement;
import com.ralrerix.android.filter.model.NodeContainer;
import com.ralrerix.android.filter.model.ReportState;
import com.ralrerix.android.filter.model.SectionType;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.fragment.DocumentFragment;
import com.ralrerix.android.ui.manipulation.Manipulation;
import com.ralrerix.android.ui.view.Clearable;
import com.ralrerix.android.ui.view.PopoverView;
import com.ralrerix.android.ui.view.RootViewerContainer;
import com.ralrerix.android.ui.view.GraphTooltipViewerContainer;
import com.ralrerix.android.utils.StyleUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class InfoWindowViewerController extends ControllerNode
        implements Commander.ComponentListener {

    // Separates several info window keys within one target key.
    public static String SEPARATOR = "\u001E";

    /**
     * Reused output of collectPopupViews; it is cleared on each call, so callers get the same list
     * instance every time.
     */
    private ArrayList<View> collectedViews = new ArrayList<>(1);

    /**
     * Notified around show and hide; each listener is added at most once, and notification
     * iterates a copy so a listener can remove itself.
     */
    private ArrayList<PopupEventListener> popupListeners = new ArrayList<>(2);

    /**
     * Notified from the panel's render phases 0 and 100, see notifyStateListeners.
     */
    private ArrayList<PopupStateListener> stateListeners = new ArrayList<>(1);

    private MstrApplication mstrApplication;

    /**
     * Panel stack picked at render phase 0 from the panel controller's first child; getGraphViewer
     * returns it only when it is a PanelStackController, and closePopup clears it.
     */
    private ViewController parentViewer;

    /**
     * Set by applyParams before show so the teardown in dismissPopup can run, and cleared by
     * openPopup; while true, hidePopup proceeds.
     */
    private boolean disabled;

    /**
     * Set true by show after the popup is built and opened, so later hidePopup calls pass its
     * gate; closePopup clears it.
     */
    private boolean dismissing;

    /**
     * True from openPopup until closePopup; hidePopup tears down the popup or fragment only while
     * this is set.
     */
    private boolean shown;

    /**
     * Fragment hosting a standalone popup; showInfoFragment creates it, and hidePopup removes and
     * clears it.
     */
    private DocumentFragment infoFragment;

    /**
     * Package-visible so DeferredDismissTask and ContainerClearTask can play the exit animation
     * and clear it.
     */
    InfoWindowController2 popup;

    /**
     * Temporary full-screen layout added to the content container to animate a standalone popup in
     * or out; shared with the dismiss tasks.
     */
    View popupContainer;

    /**
     * Controller the manipulation came from; collectPopupViews keeps its view above the popup, and
     * onControllerRemoved clears it.
     */
    private ViewController sourceController;

    /**
     * Anchor area in px within anchorView; updatePopupBounds rescales it when the view's width
     * changes.
     */
    private Rect anchorRect;

    /**
     * Size of anchorView when anchorRect was last recorded, the base for that rescaling.
     */
    private Rect anchorBounds;

    private View anchorView;

    /**
     * Placements tried in order when the configured placement is Auto; see updatePlacement.
     */
    private ArrayList<InfoWindow.WindowPlacement> preferredPlacements;

    private InfoWindow.WindowMode windowMode;

    private InfoWindow.WindowPosition windowPosition;

    private InfoWindow.WindowPlacement placement;

    /**
     * Taken from the element's tap-to-close setting and read through isFixedPlacement, which the
     * suppressed flag overrides.
     */
    private boolean fixedPlacement;

    /**
     * Taken from the manipulation; when true, isFixedPlacement and isMovable both return false.
     */
    private boolean suppressed;

    /**
     * Taken from the manipulation; it treats the window as Default mode and turns off the
     * standalone and anchored-popup paths.
     */
    private boolean forcePopupMode;

    /**
     * Default viewer hosting the window's section; preparePanel keeps it across shows unless it is
     * highlighted, and resetPanel destroys it.
     */
    private ContainerController panelController;

    /**
     * Renders the panel stack once the popup is placed; it is passed to popup.show in
     * updatePlacement, or run once after the fragment is shown for a standalone popup.
     */
    private Runnable pendingRunnable;

    /**
     * Extra views from the manipulation that are kept above the popup along with the source
     * controller's view.
     */
    private List<View> extraViews;

    /**
     * Default rect of the panel stack in dp, captured in createPopup and used by
     * computeAnchorRect.
     */
    private RectF initialBounds;

    /**
     * Wraps the single target in a list for isPopupAllowedForAll.
     */
    public static boolean isPopupAllowedFor(ViewController controller,
                                            ControlTargetInfo target) {
        ArrayList<ControlTargetInfo> targets = new ArrayList<>(1);
        targets.add(target);
        return isPopupAllowedForAll(controller, targets);
    }

    /**
     * Returns false when the manipulation comes from this window's own viewer, when it was
     * cancelled, when the parent cannot host a popup, when no anchor view and rect are found, when
     * params disable popping, or when this controller or the commander is disabled. Params can
     * replace the manipulation's view and rect separately.
     */
    private boolean shouldShowPopup(HashMap<String, Object> params) {
        Manipulation manipulation = Manipulation.getManipulation(params, Manipulation.class);
        if (manipulation != null) {
            ViewController owner = manipulation.getOwner();
            ViewController current = parentViewer;
            if (owner != null && current != null) {
                // Because && binds tighter than ||, this means owner == current, or current is a
                // ContainerController the owner can transition to.
                if (owner == current || current instanceof ContainerController
                        && owner.canTransition((ContainerController) current)) {
                    return false;
                }
            }
            if (manipulation.isCancelled())
                return false;
        }
        if (!canShowPopup())
            return false;
        View view = null;
        Rect rect = null;
        if (manipulation != null) {
            view = manipulation.getView();
            rect = manipulation.getBounds();
        }
        if (params != null) {
            Object viewParam = params.get("POPUP_ANCHOR_VIEW");
            Object rectParam = params.get("POPUP_ANCHOR_RECT");
            if (viewParam instanceof View) {
                view = (View) viewParam;
            }
            if (rectParam instanceof Rect) {
                rect = (Rect) rectParam;
            }
        }
        // Both are needed before any popup state is loaded.
        if (view == null || rect == null) {
            return false;
        }
        if (params != null) {
            Boolean disablePopup = (Boolean) params.get("DISABLE_INFO_WINDOW_POPING");
            if (disablePopup != null && disablePopup) {
                return false;
            }
        }
        if (isDisabled())
            return false;
        if (!isCommanderEnabled())
            return false;
        return true;
    }

    /**
     * True only for a cancelled manipulation; null params or no manipulation give false.
     */
    private boolean isPopupDismissRequested(HashMap<String, Object> params) {
        Manipulation manipulation = Manipulation.getManipulation(params, Manipulation.class);
        return manipulation != null ? manipulation.isCancelled() : false;
    }

    /**
     * True only when at least one controller is found and every controller under every key is an
     * InfoWindowViewerController or a PanelStackController in document panel mode. Example: keys a
     * and b, where a maps to an info window viewer and b to a plain panel stack, return false at
     * b. If no key has any controllers, the result is false.
     */
    public static boolean isPopupAllowedForAll(ViewController controller,
                                               List<ControlTargetInfo> targets) {
        boolean found = false;
        if (targets != null) {
            for (ControlTargetInfo target : targets) {
                if (target != null) {
                    String keys = target.getTargetInfoWindowKey();
                    if (keys != null) {
                        for (String key : keys.split(SEPARATOR)) {
                            List<ViewController> controllers = controller.getCommander().getControllersByKey(key);
                            if (controllers != null) {
                                for (ViewController candidate : controllers) {
                                    // && binds tighter than ||, so a panel stack counts only in
                                    // document panel mode.
                                    if (candidate instanceof InfoWindowViewerController
                                            || candidate instanceof PanelStackController
                                            && ((PanelStackController) candidate).isDocumentPanelMode()) {
                                        found = true;
                                    } else {
                                        return false;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return found;
    }

    /**
     * Animated form of dismissViewersByKeyAnimated.
     */
    public static void dismissViewersByKey(ViewController controller, String keys) {
        dismissViewersByKeyAnimated(controller, keys, true);
    }

    public static void dismissViewersByKeyAnimated(ViewController controller,
                                                   String keys, boolean animated) {
        List<InfoWindowViewerController> viewers = findViewersByKeys(controller, keys);
        for (InfoWindowViewerController viewer : viewers) {
            viewer.dismiss(animated);
        }
    }

    /**
     * True if any found viewer was dismissed. The dismiss call is evaluated before the accumulated
     * flag, so every viewer is dismissed even after one has returned true.
     */
    public static boolean dismissAllFor(ViewController controller,
                                        ReportState state, boolean animated) {
        boolean dismissed = false;
        List<ControlTargetInfo> cells = state.getCells();
        List<InfoWindowViewerController> viewers = findViewers(controller, cells);
        for (InfoWindowViewerController viewer : viewers) {
            if (viewer.dismiss(animated) || dismissed) {
                dismissed = true;
            }
        }
        return dismissed;
    }

    /**
     * Concatenates the viewers of each non-null target; a viewer reached through several keys
     * appears once per key. The targets list must not be null.
     */
    public static List<InfoWindowViewerController> findViewers(
            ViewController controller, List<ControlTargetInfo> targets) {
        List<InfoWindowViewerController> viewers = new ArrayList<>(1);
        for (ControlTargetInfo target : targets) {
            if (target != null) {
                viewers.addAll(findViewersByKeys(controller, target.getTargetInfoWindowKey()));
            }
        }
        return viewers;
    }

    /**
     * Splits keys on SEPARATOR and collects every InfoWindowViewerController registered under each
     * part; null keys give an empty list.
     */
    public static List<InfoWindowViewerController> findViewersByKeys(
            ViewController controller, String keys) {
        List<InfoWindowViewerController> viewers = new ArrayList<>(1);
        if (keys != null) {
            String[] keyList = keys.split(SEPARATOR);
            for (String key : keyList) {
                List<ViewController> controllers = controller.getCommander().getControllersByKey(key);
                if (controllers != null) {
                    for (ViewController candidate : ControllerNode.findAllAssignable(InfoWindowViewerController.class, controllers)) {
                        if (candidate instanceof InfoWindowViewerController) {
                            viewers.add((InfoWindowViewerController) candidate);
                        }
                    }
                }
            }
        }
        return viewers;
    }

    /**
     * Returns the first info window viewer found under the earliest key that has one, or null;
     * target must not be null.
     */
    public static InfoWindowViewerController findViewer(ViewController controller,
                                                        ControlTargetInfo target) {
        String keys = target.getTargetInfoWindowKey();
        if (keys != null) {
            for (String key : keys.split(SEPARATOR)) {
                ViewController viewer = ControllerNode.findFirstAssignable(InfoWindowViewerController.class, controller.getCommander().getControllersByKey(key));
                if (viewer != null) {
                    return (InfoWindowViewerController) viewer;
                }
            }
        }
        return null;
    }

    /**
     * Renders a section into a new default viewer outside the popup path and hands its
     * cache-managed child to the listener. The viewer is registered with the commander while the
     * section loads and is unregistered at render phase 5, right before the listener is called;
     * the listener can receive null when no such child exists.
     */
    public static void createPopupFor(final ContainerNode section,
                                      final Commander commander,
                                      final ViewerAttachListener listener) {
        final DefaultViewerController viewer = (DefaultViewerController) ViewerControllerFactory.createController(
                ViewerControllerKind.ViewerControllerDefaultType, commander, null);
        final DocumentViewerController documentController = commander.getDocumentController();
        float zoom = computeZoomFactor(section, documentController);
        viewer.applyZoom(zoom, true);
        final SectionViewerController sectionViewer = new SectionViewerController(commander);
        sectionViewer.setLayoutController(viewer);
        sectionViewer.setVisibleFlag(true);
        commander.registerController(viewer);
        sectionViewer.setRenderPhaseListener(new SectionViewerController.RenderPhaseListener() {
            @Override
            public void onDocumentRenderPhase(int phase) {
                CacheManagedController cached = null;
                // Phase 0: under fit-to-page, the cached child is marked for a refresh.
                if (phase == 0) {
                    if (documentController.isFitToPage()) {
                        ViewController child = viewer.findChildOfType(CacheManagedController.class);
                        if (child != null) {
                            ((CacheManagedController) child).setNeedsRefresh(true);
                        }
                    }
                } else if (phase == 5) {
                    ViewController child = viewer.findChildOfType(CacheManagedController.class);
                    if (child != null) {
                        cached = (CacheManagedController) child;
                    }
                    commander.unregisterController(viewer);
                    if (listener != null) {
                        listener.onViewerAttached(cached, section);
                    }
                } else if (phase == 100) {
                    // Phase 100: the child's state is detached if it still has a parent.
                    ViewController child = viewer.findChildOfType(CacheManagedController.class);
                    if (child != null && child.getParent() != null) {
                        child.setState((ContainerController) null);
                    }
                }
            }
        });
        sectionViewer.setDefaultFlag(false);
        sectionViewer.loadNode(section);
    }

    /**
     * Fixed zoom takes the section's stored zoom factor, with zero or negative meaning 1.0;
     * fit-to-width scales from the section's format width; any other mode keeps 1.0. Example: a
     * stored factor of 0 or -2 gives 1.0, and a factor of 1.5 gives 1.5.
     */
    private static float computeZoomFactor(ContainerNode section,
                                           DocumentViewerController documentController) {
        float zoom = 1.0f;
        if (documentController.isFixedZoom()) {
            double value = ((FormattedNode) section.getBounds()).getZoomFactor();
            zoom = (float) (value <= 0 ? 1.0 : value);
        } else if (documentController.isFitToWidth()) {
            FormattedNode node = (FormattedNode) section.getBounds();
            Geometry geometry = node.getFormat();
            zoom = DocumentViewerController.computeFitWidthScale(geometry.getWidth(), documentController);
        }
        return zoom;
    }

    /**
     * Registers with the document controller, reads the window settings once and listens for
     * component changes; loadConfig expects the model's layout element to be an InfoWindow.
     */
    InfoWindowViewerController(Commander commander, BaseNode model) {
        super(commander, model);
        DocumentViewerController documentController = getDecoration();
        if (documentController != null) {
            documentController.addObject(this);
        }
        loadConfig();
        mstrApplication = MstrApplication.getInstance();
        this.commander.addComponentListener(this);
    }

    /**
     * Walks every ancestor and returns true at the first XmlLayoutController with layout enabled
     * or CacheManagedController already destroyed; either one blocks the popup.
     */
    private boolean hasAncestorOverlay() {
        ViewController parent = this.getParent();
        while (parent != null) {
            if (parent instanceof XmlLayoutController) {
                XmlLayoutController layoutController = (XmlLayoutController) parent;
                if (layoutController.isLayoutEnabled()) {
                    return true;
                }
            }
            if (parent instanceof CacheManagedController) {
                CacheManagedController cached = (CacheManagedController) parent;
                if (cached.isDestroyed()) {
                    return true;
                }
            }
            parent = parent.getParent();
        }
        return false;
    }

    /**
     * Requires a parent that has a subview and no blocking ancestor found by hasAncestorOverlay.
     */
    private boolean canShowPopup() {
        boolean canShow = true;
        ViewController parent = this.getParent();
        if (parent == null || !parent.hasSubview()) {
            canShow = false;
        } else if (hasAncestorOverlay()) {
            canShow = false;
        }
        return canShow;
    }

    /**
     * Scale that fits the window's default width to the screen. A landscape canvas on a tablet, or
     * a portrait one on a phone, uses the screen width; the other combinations use the available
     * height, or the screen width where that is less. Example: 1080 px available and a 360 dp default width at 3 px per dp give 1080 /
     * 1080 = 1.0. The divisor is at least 1, so a zero-width default rect yields the raw pixel
     * count.
     */
    private float computeFitScale() {
        boolean landscape = this.isLandscapeCanvas();
        boolean tablet = ScreenUtils.isTablet(this.getContext());
        float available = 1.0f;
        if (landscape && tablet || (!landscape && !tablet)) {
            available = ScreenUtils.getScreenWidth(this.getActivityCompat());
        } else {
            // never wider than the screen, where the window is shown
            available = Math.min(ScreenUtils.getUsableHeight(this.getActivityCompat(), true), ScreenUtils.getScreenWidth(this.getActivityCompat()));
        }
        float defaultWidth = StyleUtils.dpToPxFloat(
                this.getDefaultRect().width(), this.getContext());
        float divisor = Math.max(1.0f, defaultWidth);
        return available / divisor;
    }

    /**
     * Destroys the panel viewer but leaves the field set, so preparePanel decides whether to reuse
     * it.
     */
    private void resetPanel() {
        ContainerController panel = panelController;
        if (panel != null) {
            panel.destroy();
        }
    }

    /**
     * Makes the panel stack fill the screen; it does nothing before a panel stack is chosen.
     */
    private void refreshPopupPosition() {
        if (parentViewer != null) {
            PanelStackController viewer = getGraphViewer();
            if (viewer != null) {
                RectF bounds = computeBoundsFor(viewer);
                applyBounds(bounds);
            }
        }
    }

    /**
     * Screen width and usable height in px, converted to dp with the given controller's scale,
     * with the origin at 0,0.
     */
    private RectF computeBoundsFor(ViewController controller) {
        RectF bounds = new RectF();
        AppCompatActivity activity = getActivityCompat();
        int height = ScreenUtils.getUsableHeight(activity, true);
        bounds.right = StyleUtils.pxToDpScaled(
                ScreenUtils.getScreenWidth(activity), controller);
        bounds.bottom = StyleUtils.pxToDpScaled(height, controller);
        return bounds;
    }

    /**
     * Requires a panel stack in parentViewer; it lays out the current panel view, if any, and then
     * refreshes the stack.
     */
    private void applyBounds(RectF bounds) {
        PanelStackController viewer = getGraphViewer();
        viewer.setViewRect(bounds);
        // A layout pass takes the outer bounds from the inner ones, so both get the window's size.
        viewer.setContentRect(new RectF(bounds));
        DefaultViewerController current = viewer.getCurrentPanelView();
        if (current != null) {
            current.layout();
        }
        viewer.refreshLayout();
    }

    /**
     * Value passed as the popup's anchor offset, taken from the control group's panel fill colour;
     * 0 when the model is not a ControlGroup.
     */
    private int getPopupPlacementMode() {
        BaseNode node = getModel();
        if (node != null && node instanceof ControlGroup) {
            return PanelStackController.getPanelFillColor((ControlGroup) node);
        }
        return 0;
    }

    /**
     * Panel stack's view rect in dp, or null before a stack is chosen.
     */
    private RectF getViewerBounds() {
        ControllerNode viewer = this.getGraphViewer();
        return (viewer != null) ? viewer.getViewRect() : null;
    }

    /**
     * Slide bounds for a non-standalone popup, in the content container's coordinates.
     */
    private Rect getContainerRect() {
        return computeAnchorRect(getContentContainer());
    }

    /**
     * Views kept above the popup: the source controller's view and any extra views. A window with
     * fixed placement gets an empty list.
     */
    private List<View> collectPopupViews() {
        collectedViews.clear();
        if (!isFixedPlacement()) {
            ViewController source = this.sourceController;
            if (source != null) {
                View view = source.getAsView();
                if (view != null) {
                    collectedViews.add(view);
                }
            }
            List<View> views = extraViews;
            if (views != null) {
                collectedViews.addAll(views);
            }
        }
        return collectedViews;
    }

    /**
     * Looks up content_container inside the window's content view; null when it is missing or is
     * not a ViewGroup. Needs a live activity.
     */
    private ViewGroup getContentContainer() {
        View view = getActivityCompat().getWindow().findViewById(android.R.id.content)
                .findViewById(com.ralrerix.android.R.id.content_container);
        if (view != null && view instanceof ViewGroup) {
            return (ViewGroup) view;
        }
        return null;
    }

    /**
     * Compact layout follows whether the control group has a panel fill colour; false for other
     * models.
     */
    private boolean shouldUseCompactLayout() {
        BaseNode node = getModel();
        if (node != null && node instanceof ControlGroup) {
            return PanelStackController.hasFillColor((ControlGroup) node);
        }
        return false;
    }

    /**
     * Landscape when the element's format is wider than it is tall; a missing format counts as
     * portrait.
     */
    private boolean isLandscapeCanvas() {
        InfoWindow element = getDocumentElement();
        Geometry geometry = element.getFormat();
        return geometry != null && geometry.getWidth() > geometry.getHeight();
    }

    /**
     * Caches the element's mode, position, tap-to-close flag and placement; only the constructor
     * calls it, so later element changes are not picked up.
     */
    private void loadConfig() {
        InfoWindow element = getDocumentElement();
        windowMode = element.getMode();
        windowPosition = element.getPosition();
        fixedPlacement = element.isNeedTapToCloseInfoWindow();
        placement = element.getPlacement();
    }

    /**
     * Shows the popup. Anchoring on all four sides (flags 1, 2, 4 and 8, summed to 15) is allowed
     * only in Default or forced popup mode when placement is not Fixed. In those modes the allowed
     * flags come from preferredPlacements when placement is Auto and the list is non-empty,
     * otherwise from the single configured placement; Auto with no preferences leaves the list
     * empty. Example: Auto with Top and Left preferred yields flags 2 and 8.
     */
    private void updatePlacement() {
        boolean anchored = (windowMode == InfoWindow.WindowMode.EnumRWInfoWindowModeDefault || forcePopupMode)
                && placement != InfoWindow.WindowPlacement.EnumRWInfoWindowPlacementFixed;
        int anchorFlags = 0;
        if (anchored) {
            // top, bottom, left and right
            anchorFlags = 15;
        }
        if (windowMode == InfoWindow.WindowMode.EnumRWInfoWindowModeDefault || forcePopupMode) {
            ArrayList<Integer> flags = new ArrayList<>(2);
            if (preferredPlacements != null
                    && preferredPlacements.size() >= 1
                    && placement == InfoWindow.WindowPlacement.EnumRWInfoWindowPlacementAuto) {
                for (InfoWindow.WindowPlacement preferred : preferredPlacements) {
                    int flag = getPlacementFlag(preferred);
                    flags.add(flag);
                }
            } else {
                InfoWindow.WindowPlacement current = placement;
                if (current != InfoWindow.WindowPlacement.EnumRWInfoWindowPlacementAuto) {
                    int flag = getPlacementFlag(current);
                    flags.add(flag);
                }
            }
            popup.setAllowedAnchorFlags(flags);
        }
        popup.show(anchorView, anchorRect, anchorFlags, true, pendingRunnable);
    }

    private void setDismissing(boolean value) {
        dismissing = value;
    }

    /**
     * The panel viewer is reused across shows until it is released. Anchored popups scale to fit the
     * screen; others keep the document's scale ratio. Bounds are moved to origin 0,0 before being
     * applied.
     */
    private void preparePanel() {
        // A highlighted panel is replaced rather than reused.
        if (panelController == null || panelController.isHighlighted()) {
            panelController = (DefaultViewerController) ViewerControllerFactory.createController(
                    ViewerControllerKind.ViewerControllerDefaultType, this.getCommander(), null);
            panelController.setPassThrough(false);
        }

        if (this.isAnchoredPopup()) {
            float scale = computeFitScale();
            panelController.applyZoom(scale, true);
        } else {
            panelController.applyZoom(getScaleRatio(), true);
        }

        RectF bounds = new RectF(getDefaultRect());
        bounds.offsetTo(0, 0);
        panelController.setViewRect(bounds);
    }

    private void setShown(boolean value) {
        shown = value;
    }

    /**
     * Clears the per-show inputs that loadFromArguments sets; applyParams calls it before loading
     * new arguments, and closePopup calls it when asked to.
     */
    private void resetState() {
        anchorView = null;
        anchorRect = null;
        anchorBounds = null;
        preferredPlacements = null;
        sourceController = null;
        suppressed = false;
        forcePopupMode = false;
        extraViews = null;
        forcePopupMode = false;
    }

    /**
     * Resizes the popup to the panel stack's view rect, converted from dp to px with the parent
     * viewer's scale; needs a chosen panel stack.
     */
    private void updatePopupSize(boolean animated) {
        if (popup != null && parentViewer != null) {
            RectF bounds = getViewerBounds();
            int width = StyleUtils.roundDpToPxScaledInt(bounds.width(), parentViewer);
            int height = StyleUtils.roundDpToPxScaledInt(bounds.height(), parentViewer);
            popup.updateSize(width, height, animated);
        }
    }

    /**
     * Unanimated teardown without notifications or state reset; show calls it first so an earlier
     * popup is removed before the new one opens.
     */
    private void dismissPopup() {
        hidePopup(false, false, false, false);
    }

    /**
     * Iterates a copy so a listener may unregister itself during the callback.
     */
    private void notifyPopupHiding() {
        ArrayList<PopupEventListener> listeners = new ArrayList<PopupEventListener>(
                popupListeners);
        for (PopupEventListener listener : listeners) {
            listener.onPopupHide(this);
        }
    }

    private void notifyPopupShowing() {
        for (PopupEventListener listener : new ArrayList<PopupEventListener>(popupListeners)) {
            listener.onPopupShow(this);
        }
    }

    /**
     * Swipe handling applies only to slide-mode popovers on tablets or in embedded panel mode. A
     * swipe toward the edge the window sits at dismisses it; a swipe away from that edge while the
     * popover is shifted toward it replays the show animation. Bottom and Right windows with fixed
     * placement ignore both swipes, while Top and Left ones do not check placement. Example: a
     * Left window with translationX -40 comes back on a swipe right and closes on a swipe left.
     */
    private void installSwipeListener() {
        PopoverView view = popup == null ? null : popup.getPopover();
        if (view != null
                && (isEmbeddedPanelMode() || mstrApplication.isTablet())
                && popup.getPopupMode() == InfoWindowController2.PopupMode.EnumPopupModeTypeSlide) {
            final PopoverView popover = view;
            view.setOnSwipeListener(new PopoverView.SwipeListener() {
                @Override
                public void onSwipeUp(View swiped) {
                    InfoWindow.WindowPosition position = getWindowPosition();
                    if (position == InfoWindow.WindowPosition.EnumRWInfoWindowPositionTop) {
                        dismiss(true);
                    } else if (position == InfoWindow.WindowPosition.EnumRWInfoWindowPositionBottom
                            && !isFixedPlacement() && popover.getTranslationY() > 0.0F) {
                        popup.playAnimation(popover, true, null);
                    }
                }

                @Override
                public void onSwipeRight(View swiped) {
                    InfoWindow.WindowPosition position = getWindowPosition();
                    if (position == InfoWindow.WindowPosition.EnumRWInfoWindowPositionLeft) {
                        if (popover.getTranslationX() < 0.0F) {
                            popup.playAnimation(popover, true, null);
                        }
                    } else if (position == InfoWindow.WindowPosition.EnumRWInfoWindowPositionRight
                            && !isFixedPlacement()) {
                        dismiss(true);
                    }
                }

                @Override
                public void onSwipeLeft(View swiped) {
                    InfoWindow.WindowPosition position = getWindowPosition();
                    if (position == InfoWindow.WindowPosition.EnumRWInfoWindowPositionLeft) {
                        dismiss(true);
                    } else if (position == InfoWindow.WindowPosition.EnumRWInfoWindowPositionRight
                            && !isFixedPlacement() && popover.getTranslationX() > 0.0F) {
                        popup.playAnimation(popover, true, null);
                    }
                }

                @Override
                public void onSwipeDown(View swiped) {
                    InfoWindow.WindowPosition position = getWindowPosition();
                    if (position == InfoWindow.WindowPosition.EnumRWInfoWindowPositionTop) {
                        if (popover.getTranslationY() < 0.0F) {
                            popup.playAnimation(popover, true, null);
                        }
                    } else if (position == InfoWindow.WindowPosition.EnumRWInfoWindowPositionBottom
                            && !isFixedPlacement()) {
                        dismiss(true);
                    }
                }
            });
        }
    }

    /**
     * Maps a placement to one anchor flag: Bottom 1, Top 2, Right 4, Left 8; Auto, Fixed and any
     * other value give 0.
     */
    private int getPlacementFlag(InfoWindow.WindowPlacement windowPlacement) {
        int flag;
        switch (windowPlacement) {
            case EnumRWInfoWindowPlacementBottom:
                flag = 1;
                break;
            case EnumRWInfoWindowPlacementTop:
                flag = 2;
                break;
            case EnumRWInfoWindowPlacementLeft:
                flag = 8;
                break;
            case EnumRWInfoWindowPlacementRight:
                flag = 4;
                break;
            default:
                flag = 0;
                break;
        }
        return flag;
    }

    /**
     * Adds the fragment to content_container, tagged with the model's key; a null activity does
     * nothing.
     */
    private void attachInfoFragment(AppCompatActivity activity) {
        if (activity == null) {
            return;
        }
        FragmentManager manager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(com.ralrerix.android.R.id.content_container, infoFragment,
                getModel().getKey());
        transaction.commit();
    }

    /**
     * Creates a new fragment bound to this viewer, with callback as its start action and the
     * activity as its listener when that is a DocumentViewerActivity. A null or finishing activity
     * leaves infoFragment unchanged.
     */
    private void showInfoFragment(final AppCompatActivity activity,
                                  Runnable callback) {
        if (activity == null || activity.isFinishing())
            return;

        infoFragment = new DocumentFragment();
        infoFragment.setViewer(this);
        infoFragment.setStartAction(callback);
        if (activity instanceof DocumentViewerActivity) {
            infoFragment
                    .setListener((DocumentFragment.Listener) (DocumentViewerActivity) activity);
        }
        // A plain commit after the state has been saved throws, so the add is deferred in that
        // case.
        if (!activity.getSupportFragmentManager().isStateSaved()) {
            attachInfoFragment(activity);
        } else {
            // Wait until the activity is resumed before committing the fragment.
            activity.getLifecycle().addObserver(new LifecycleEventObserver() {
                @Override
                public void onStateChanged(LifecycleOwner source,
                                           Lifecycle.Event event) {
                    if (event == Lifecycle.Event.ON_RESUME) {
                        attachInfoFragment(activity);
                        // The observer removes itself so the fragment is added only once.
                        activity.getLifecycle().removeObserver(this);
                    }
                }
            });
        }
    }

    /**
     * Does nothing unless the controller is disabled or dismissing; when signalHiding is set,
     * listeners are notified first. While shown, it pops the stack entry pushed in openPopup, then
     * dismisses the anchored popup or removes the standalone fragment, and returns true;
     * removeViewsOnly skips dismissWithAnimation, as when the popover has hidden itself. When not
     * shown, it finishes through closePopup and returns false.
     */
    private boolean hidePopup(boolean animated, boolean signalHiding,
                              boolean removeViewsOnly, boolean resetState) {
        if (isDisabled() || isDismissing()) {
            if (signalHiding) {
                notifyPopupHiding();
            }
            if (isShown()) {
                getDecoration().popControllerStack();
                if (!isStandalonePopup()) {
                    InfoWindowController2 current = this.popup;
                    if (current != null) {
                        if (!removeViewsOnly) {
                            current.dismissWithAnimation(animated);
                        }
                        this.popup = null;
                    }
                } else {
                    // Animated standalone hide: the viewer's view moves into a new full-screen
                    // container so it stays visible while the fragment is removed. The fragment's
                    // resume action then runs DeferredDismissTask, which plays the exit animation
                    // and reaches closePopup through ContainerClearTask.
                    if (animated && infoFragment != null && this.popup != null) {
                        View viewerView = getViewerView();
                        if (viewerView.getParent() != null) {
                            ((ViewGroup) viewerView.getParent())
                                    .removeView(viewerView);
                        }
                        popupContainer = new LinearLayout(getContext());
                        popupContainer
                                .setLayoutParams(new ViewGroup.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.MATCH_PARENT));
                        getContentContainer().addView(popupContainer);
                        popupContainer
                                .setBackgroundDrawable(getGraphViewer().getPanelDrawable());
                        ((ViewGroup) popupContainer).addView(viewerView);
                        DeferredDismissTask task = new DeferredDismissTask(this, signalHiding, resetState);
                        infoFragment.setResumeAction(task);
                    }
                    if (infoFragment != null) {
                        AppCompatActivity activity = getCommander().getActivity();
                        FragmentManager manager = activity.getSupportFragmentManager();
                        // commitAllowingStateLoss lets the removal go ahead after the activity
                        // state was saved; a finishing activity or a fragment that was never added
                        // skips it.
                        if (!activity.isFinishing()
                                && infoFragment.isAdded()) {
                            FragmentTransaction transaction = manager.beginTransaction();
                            transaction.remove(infoFragment);
                            transaction.commitAllowingStateLoss();
                        }
                        infoFragment = null;
                    }
                }
                return true;
            }
            closePopup(signalHiding, resetState);
        }
        return false;
    }

    /**
     * Final cleanup: destroys or invalidates the parent viewer and drops it, destroys the panel,
     * optionally clears the per-show inputs, clears shown and dismissing, and sends a local
     * dismissal broadcast when asked.
     */
    private void closePopup(boolean broadcastDismiss, boolean resetState) {
        ViewController viewer = parentViewer;
        if (viewer instanceof ContainerController) {
            ((ContainerController) viewer).destroy();
        } else if (viewer != null) {
            viewer.invalidateLayout();
        }
        setParentViewer(null);
        resetPanel();
        if (resetState) {
            resetState();
        }
        setShown(false);
        setDismissing(false);
        if (broadcastDismiss) {
            Intent intent = new Intent(
                    "com.android.ui.controller.button.infowindowDismisal");
            LocalBroadcastManager.getInstance(
                    commander.getActivity()).sendBroadcast(intent);
        }
    }

    /**
     * Converts initialBounds from dp to px with this controller's scale, then shifts them by the
     * parent view's offset inside container. When the document's root scroll view lies between the
     * two, its scroll is added back, because offsetDescendantRectToMyCoords subtracts it on the
     * way up. Example: a parent 200 px down the content, scrolled by 150, maps to 50, and adding
     * the scroll restores 200.
     */
    private Rect computeAnchorRect(ViewGroup container) {
        RectF bounds = StyleUtils.rectDpToPxScaled(
                new RectF(initialBounds), this);

        Rect offset = new Rect();
        ViewController parent = getParent();
        View parentView = (View) parent.getPrimaryView();
        if (parentView != null && ScreenUtils.isViewInGroup(container, parentView)) {
            container.offsetDescendantRectToMyCoords(parentView, offset);
            DocumentViewerController documentController = getDecoration();
            RootViewerContainer documentView =
                    documentController != null ? documentController.getDocumentView() : null;
            FrameLayout scrollView = documentView != null ? documentView.getRootScrollView() : null;
            if (scrollView != null && ScreenUtils.isViewInGroup(container, scrollView)) {
                if (ScreenUtils.isViewInGroup(scrollView, parentView)) {
                    offset.offset(scrollView.getScrollX(), scrollView.getScrollY());
                }
            }
        }
        bounds.offset(offset.left, offset.top);
        return new Rect(Math.round(bounds.left), Math.round(bounds.top),
                Math.round(bounds.right), Math.round(bounds.bottom));
    }

    /**
     * True on phones unless forced popup mode or partial-screen display applies; preparePanel then
     * scales the panel to fit the screen.
     */
    public boolean isAnchoredPopup() {
        return !mstrApplication.isTablet() && !forcePopupMode && !isRenderedAsPanel();
    }

    /**
     * The element's partial-screen display flag; false when the model has no InfoWindow element.
     */
    public boolean isRenderedAsPanel() {
        InfoWindow element = getDocumentElement();
        return element != null && element.isDisplayInPartialScreen();
    }

    /**
     * Phone with partial-screen display; createPopup then makes the popup anchorless.
     */
    public boolean isEmbeddedPanelMode() {
        return !mstrApplication.isTablet() && isRenderedAsPanel();
    }

    /**
     * Same condition as isAnchoredPopup; it selects the full-screen fragment path.
     */
    public boolean isStandalonePopup() {
        return !mstrApplication.isTablet() && !forcePopupMode && !isRenderedAsPanel();
    }

    public ViewController getParentViewer() {
        return parentViewer;
    }

    public PopoverView getPopupContainerView() {
        InfoWindowController2 current = this.popup;
        return current != null ? current.getPopover() : null;
    }

    /**
     * The panel title when the element is selected, otherwise the document's label; null for a
     * model that is not a ControlGroup.
     */
    public String getPopupKey() {
        String key = null;
        BaseNode node = getModel();
        if (node instanceof ControlGroup) {
            InfoWindow element = (InfoWindow) node.getBounds();
            if (element.isSelected()) {
                key = PanelStackController.getPanelTitleOf((ControlGroup) node);
            } else {
                key = getDecoration().getDocument().getLabel();
            }
        }
        return key;
    }

    /**
     * The element's initial sliding-in width in dp, rounded to px with this controller's scale;
     * getPopupHeightPx does the same for height.
     */
    public int getPopupWidthPx() {
        InfoWindow element = getDocumentElement();
        return StyleUtils.roundDpToPxScaledInt(element.getInitialSlidingInWidth(), this);
    }

    public int getPopupHeightPx() {
        InfoWindow element = getDocumentElement();
        return StyleUtils.roundDpToPxScaledInt(element.getInitialSlidingInHeight(), this);
    }

    public InfoWindow.WindowMode getWindowMode() {
        return windowMode;
    }

    /**
     * The info window's title ("ttl"), shown in the action bar while the window opens; null
     * without an InfoWindow element.
     */
    public String getTitleValue() {
        InfoWindow element = getDocumentElement();
        return element == null ? null : element.getTitle();
    }

    /**
     * Null when there is no model or its layout element is not an InfoWindow.
     */
    public InfoWindow getDocumentElement() {
        BaseNode node = getModel();
        if (node != null) {
            LayoutElement element = node.getBounds();
            if (element instanceof InfoWindow) {
                return (InfoWindow) element;
            }
        }
        return null;
    }

    /**
     * Gives the controller an empty view rect; the window's content is laid out in the panel stack
     * instead.
     */
    @Override
    public void onAttach() {
        super.onAttach();
        setViewRect(new RectF(0.0F, 0.0F, 0.0F, 0.0F));
    }

    public ControlGroup getControlGroup() {
        BaseNode node = getModel();
        if (node instanceof ControlGroup) {
            return (ControlGroup) node;
        }
        return null;
    }

    /**
     * Primary view of the panel stack when it is a View; null before a stack is chosen.
     */
    public View getViewerView() {
        ControllerNode viewer = this.getGraphViewer();
        Clearable view = viewer != null ? viewer.getPrimaryView() : null;
        return view instanceof View ? (View) view : null;
    }

    public PanelStackController getGraphViewer() {
        ViewController viewer = parentViewer;
        return viewer instanceof PanelStackController ? (PanelStackController) viewer : null;
    }

    public InfoWindow.WindowPosition getWindowPosition() {
        return windowPosition;
    }

    public boolean isDismissing() {
        return dismissing;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public boolean isShown() {
        return shown;
    }

    /**
     * The tap-to-close setting, unless the manipulation suppressed it.
     */
    public boolean isFixedPlacement() {
        return fixedPlacement && !suppressed;
    }

    /**
     * Registers a one-time hook on the popover that, after its next size change, recomputes the
     * anchor and popup bounds and flips the document controller's refreshing flag; with no
     * popover, nothing is scheduled.
     */
    public void scheduleRefreshAfterResize() {
        Runnable refresh = new Runnable() {
            @Override
            public void run() {
                updatePopupBounds(null, false);
                Commander current = InfoWindowViewerController.this.commander;
                if (current != null && current.getDocumentController() != null) {
                    InfoWindowViewerController.this.commander.getDocumentController().setRefreshing(
                            !InfoWindowViewerController.this.commander.getDocumentController().getRefreshing());
                }
            }
        };
        if (getPopupContainerView() != null) {
            getPopupContainerView().setOneTimeRunnableAfterSizeChanged(refresh);
        }
    }

    /**
     * Reapplies document-dependent popup settings while shown: a standalone popup reloads the
     * activity's fragment, which requires a DocumentViewerActivity, and other popups refresh their
     * tag, compact layout and anchor offset and reset.
     */
    public void openPopupPanelForDocument() {
        if (shown) {
            if (isStandalonePopup()) {
                DocumentViewerActivity activity =
                        (DocumentViewerActivity) getCommander().getActivity();
                activity.reloadFragment();
            } else {
                if (popup != null) {
                    popup.setTag(getPopupKey());
                    popup.setCompactLayout(shouldUseCompactLayout());
                    popup.setAnchorOffset(getPopupPlacementMode());
                    popup.reset();
                }
            }
        }
    }

    /**
     * Movable when tap-to-close is set or the element is selected, and not suppressed; createPopup
     * uses it to turn on the tail of non-standalone popups.
     */
    public boolean isMovable() {
        return (fixedPlacement || getDocumentElement().isSelected())
                && !suppressed;
    }

    /**
     * Closes an open window with a broadcast and state reset, then deregisters from the document
     * controller that the constructor and openPopup added it to.
     */
    @Override
    public void invalidateLayout() {
        if (isShown()) {
            hidePopup(false, true, false, true);
        }
        DocumentViewerController documentController = getDecoration();
        if (documentController != null) {
            documentController.removeObject(this);
        }
        hideGraphTooltip();
        super.invalidateLayout();
    }

    /**
     * Full dismissal with listener notification and state reset; returns hidePopup's result, which
     * is true only when an open window was torn down.
     */
    public boolean dismiss(boolean animated) {
        return hidePopup(animated, true, false, true);
    }

    public void setDisabled(boolean value) {
        disabled = value;
    }

    /**
     * Loads the per-show inputs from the manipulation and then lets params override them; the
     * anchor view and rect are taken from params only as a pair. Without an anchor, the document's
     * primary view is used with an empty rect.
     */
    private void loadFromArguments(HashMap<String, Object> params) {
        Manipulation manipulation =
                Manipulation.getManipulation(params, Manipulation.class);
        if (manipulation != null) {
            anchorView = manipulation.getView();
            anchorRect = manipulation.getBounds();
            preferredPlacements = manipulation.getCardItems();
            sourceController = manipulation.getOwner();
            extraViews = manipulation.getViews();
            suppressed = manipulation.isRefreshRequired();
            forcePopupMode = manipulation.isShowLoading();
        }
        if (params != null) {
            Object viewParam = params.get("POPUP_ANCHOR_VIEW");
            Object rectParam = params.get("POPUP_ANCHOR_RECT");
            Object placementsParam = params.get("POPUP_PREFERRED_PLACEMENTS");
            Object controllerParam = params.get("VIEWER_CONTROLLER");
            if (viewParam instanceof View && rectParam instanceof Rect) {
                anchorView = (View) viewParam;
                anchorRect = (Rect) rectParam;
            }
            if (placementsParam instanceof ArrayList<?>) {
                preferredPlacements = (ArrayList<InfoWindow.WindowPlacement>) placementsParam;
            }
            if (controllerParam instanceof ViewController) {
                sourceController = (ViewController) controllerParam;
            }
        }
        if (anchorView == null || anchorRect == null) {
            ControllerNode documentController = this.getDecoration();
            if (documentController != null && documentController.getPrimaryView() != null) {
                anchorView = (View) documentController.getPrimaryView();
                anchorRect = new Rect();
            }
        }
        // Shrinks an anchor larger than 10 dp in both directions by 2 dp per side, in Default or
        // forced popup mode. Example: at 3 px per dp, a 100 by 40 px rect exceeds 30 px both ways
        // and becomes 88 by 28.
        if (anchorRect != null
                && anchorRect.width() > StyleUtils.roundDpToPx(10.0F, getContext())
                && anchorRect.height() > StyleUtils.roundDpToPx(10.0F, getContext())
                && (windowMode == InfoWindow.WindowMode.EnumRWInfoWindowModeDefault || forcePopupMode)) {
            anchorRect.inset(
                    StyleUtils.roundDpToPx(2.0F, getContext()),
                    StyleUtils.roundDpToPx(2.0F, getContext()));
        }
        // Records the anchor view's current size as the base for rescaling in updatePopupBounds.
        anchorBounds =
                new Rect(0, 0, anchorView.getWidth(),
                        anchorView.getHeight());
    }

    /**
     * Scales anchorRect by the anchor view's current width over the width last recorded, then
     * records the current size.
     * Example: recorded 1000 px, now 1500 px gives 1.5, so left 100 becomes 150. A detached
     * controller is hidden instead of repositioned. completionAction runs only when alwaysRun is
     * true.
     */
    private void updatePopupBounds(Runnable completionAction, boolean alwaysRun) {
        if (anchorRect != null && anchorView != null) {
            Rect bounds = anchorBounds;
            if (bounds != null && bounds.width() != 0) {
                float scale = (float) anchorView.getWidth() / anchorBounds.width();
                anchorRect
                        .set(Math.round(anchorRect.left * scale),
                                Math.round(anchorRect.top * scale),
                                Math.round(anchorRect.right * scale),
                                Math.round(anchorRect.bottom * scale));
                anchorBounds.set(0, 0, anchorView.getWidth(), anchorView.getHeight());
            }
        }
        if (!isRendered()) {
            hidePopup(true, true, false, true);
        } else {
            // Standalone popups refill the screen and resize while shown; other popups only
            // refresh their slide bounds.
            if (isStandalonePopup()) {
                refreshPopupPosition();
                if (shown) {
                    updatePopupSize(true);
                }
            } else if (popup != null) {
                popup.setSlideBounds(getContainerRect());
            }
            final Runnable action =
                    alwaysRun ? completionAction : null;
            // Runs after the panel stack is laid out: first the completion action, then, for
            // non-standalone Default-mode windows at fixed zoom, the panel bounds are moved to the
            // origin and applied, and the popup is shown again.
            Runnable afterRender = new Runnable() {
                @Override
                public void run() {
                    if (action != null)
                        action.run();
                    if (!isStandalonePopup()
                            && getWindowMode() == InfoWindow.WindowMode.EnumRWInfoWindowModeDefault
                            && getDecoration().isFixedZoom()) {
                        RectF bounds = PanelStackController.getPanelBounds((ControlGroup) getModel());
                        if (bounds != null) {
                            bounds.offsetTo(0, 0);
                            applyBounds(bounds);
                        }
                        updatePlacement();
                    }
                }
            };
            ViewController viewer = parentViewer;
            if (viewer instanceof ContainerController) {
                ((ContainerController) viewer).runWhenLaidOut(afterRender);
                // The panel stack's render phase listener is cleared once the layout callback is
                // queued.
                if (parentViewer instanceof PanelStackController) {
                    ((PanelStackController) parentViewer).setRenderPhaseListener(
                            (SectionViewerController.RenderPhaseListener) null);
                }
            } else if (action != null) {
                action.run();
            }
        }
    }

    /**
     * Super receives false so this method runs the action itself, after dismissing the window
     * without animation.
     */
    @Override
    public void postAction(Runnable action, boolean runAfter) {
        super.postAction(action, false);
        dismiss(false);
        if (action != null && runAfter) {
            action.run();
        }
    }

    /**
     * Tears down any earlier popup and then builds the panel. Once the panel reaches render phase
     * 2, the popup is created, marked dismissing so hidePopup can close it later, and opened. The
     * listener receives render phases from openPopupPanel.
     */
    public void show(final ViewController.CommanderListener listener) {
        dismissPopup();
        openPopupPanel(new Runnable() {
            @Override
            public void run() {
                createPopup(listener);
                setDismissing(true);
                openPopup(listener);
            }
        }, listener);
    }

    /**
     * Needs the panel stack chosen at render phase 0. Sizes the popup in px from the stack's dp
     * view rect and configures mode, anchoring, overlay views and slide bounds from the current
     * per-show inputs; forced popup mode replaces the configured mode with Default. After the
     * repeated setTailEnabled calls, the tail is on only for movable non-standalone popups.
     */
    private void createPopup(ViewController.CommanderListener listener) {
        initialBounds = getGraphViewer().getDefaultRect();
        RectF bounds = getViewerBounds();
        int width = StyleUtils.roundDpToPxScaledInt(bounds.width(), parentViewer);
        int height = StyleUtils.roundDpToPxScaledInt(bounds.height(), parentViewer);
        popup = new InfoWindowController2(getActivityCompat(), getViewerView(), width, height);
        popup.setAnchorless(isEmbeddedPanelMode());
        popup.setPopupHeight(getPopupHeightPx());
        popup.setPopupWidth(getPopupWidthPx());
        InfoWindow.WindowMode mode = forcePopupMode ? InfoWindow.WindowMode.EnumRWInfoWindowModeDefault
                : windowMode;
        // The window mode maps to the popup mode by its numeric value.
        popup.setPopupMode(InfoWindowController2.PopupMode.fromValue(mode.getValue()));
        popup.setPosition(getWindowPosition());
        popup.setSuppressed(isFixedPlacement());
        popup.setOverlayViews(collectPopupViews());
        popup.setTailEnabled(isMovable());
        popup.setHostContainer(getContentContainer());
        Rect slideBounds = computeAnchorRect(getContentContainer());
        popup.setSlideBounds(slideBounds);
        popup.setTailEnabled(isMovable() && !isStandalonePopup());
        popup.setTag(getPopupKey());
        popup.setCompactLayout(shouldUseCompactLayout());
        popup.setAnchorOffset(getPopupPlacementMode());
        popup.setActivity(getActivityCompat());
        popup.setCallback(getGraphViewer());
        popup.setPinned(isStandalonePopup());
        popup.setAnchorView(anchorView);
        popup.setAnchorRect(anchorRect);
        // A clipped popover feeds its px rect back as dp bounds for the panel stack; a popover
        // that hides itself calls hidePopup with removeViewsOnly, so dismissWithAnimation is
        // skipped.
        popup.setListener(new InfoWindowController2.PopoverListener() {
            @Override
            public void onPopoverClipped(Rect rect, InfoWindowController2 controller) {
                RectF newBounds = new RectF(rect);
                StyleUtils.rectPxToDpScaled(newBounds, getParentViewer());
                applyBounds(newBounds);
            }

            @Override
            public void onPopoverHidden(InfoWindowController2 controller) {
                hidePopup(true, true, true, true);
            }
        });
        if (isStandalonePopup()) {
            popup.setTailEnabled(false);
            popup.prepareFullScreen();
        }
    }

    /**
     * Entry point for ContainerClearTask, which cannot call the private closePopup.
     */
    static void closePopupFromTask(
            InfoWindowViewerController controller, boolean broadcastDismiss, boolean resetState) {
        controller.closePopup(broadcastDismiss, resetState);
    }

    /**
     * Marks the window shown and notifies listeners. Non-standalone popups are placed and get
     * swipe handling; standalone ones animate a full-screen container in, then show the fragment,
     * whose start action removes that container, and run pendingRunnable once. It then clears
     * disabled and registers with the document controller.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void openPopup(ViewController.CommanderListener listener) {
        setShown(true);
        final AppCompatActivity activity =
                this.getCommander().getActivity();
        notifyPopupShowing();
        if (!isStandalonePopup()) {
            updatePlacement();
            installSwipeListener();
        } else {
            popupContainer = new LinearLayout(this.getContext());
            popupContainer.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            this.getContentContainer().addView(this.popupContainer);
            this.popupContainer.setBackgroundDrawable(
                    this.getGraphViewer().getPanelDrawable());
            final Runnable showFragment = new Runnable() {
                @Override
                public void run() {
                    Runnable removeContainer = new Runnable() {
                        @Override
                        public void run() {
                            if (popupContainer != null
                                    && popupContainer.getParent() != null) {
                                ((ViewGroup) popupContainer.getParent())
                                        .removeView(popupContainer);
                            }
                            popupContainer = null;
                        }
                    };
                    showInfoFragment(activity, removeContainer);
                    if (pendingRunnable != null) {
                        pendingRunnable.run();
                        // Cleared so the panel stack is rendered only once.
                        pendingRunnable = null;
                    }
                }
            };
            this.popup.playAnimation(this.popupContainer, true, showFragment);

            this.popup.getPopover().setClickable(true);
        }
        this.setDisabled(false);
        this.getDecoration().addObject(this);
        // the top of the viewer's stack while shown; hidePopup pops it
        this.getDecoration().pushControllerState(this);
    }

    /**
     * True when the listener was registered and has now been removed.
     */
    public boolean removeStateListener(PopupStateListener listener) {
        boolean removed = false;
        if (stateListeners.contains(listener)) {
            stateListeners.remove(listener);
            removed = true;
        }
        return removed;
    }

    public boolean removePopupListener(PopupEventListener listener) {
        boolean removed = false;
        if (popupListeners.contains(listener)) {
            popupListeners.remove(listener);
            removed = true;
        }
        return removed;
    }

    /**
     * Delegates the name check to PanelStackController for the control group; false for other
     * models.
     */
    public boolean matchesDocumentKey(String key) {
        ControlGroup group = getControlGroup();
        if (group != null) {
            return PanelStackController.isPanelNamed(key, group);
        }
        return false;
    }

    /**
     * Only phases 0 and 100 notify: phase 0 calls onPopupHide and phase 100 calls onPopupShow on
     * each state listener, iterating the live list by index.
     */
    private void notifyStateListeners(int phase) {
        if (phase == 0 || phase == 100) {
            for (int i = 0; i < this.stateListeners.size(); i++) {
                PopupStateListener listener = this.stateListeners.get(i);
                if (phase == 0) {
                    listener.onPopupHide(this);
                } else {
                    listener.onPopupShow(this);
                }
            }
        }
    }

    /**
     * Forgets the source controller when it is removed, so collectPopupViews no longer includes
     * its view.
     */
    @Override
    public void onControllerRemoved(ViewController child) {
        if (child == sourceController) {
            sourceController = null;
        }
    }

    /**
     * When a popup should show, resets and loads the per-show inputs and lets PanelStackController
     * handle the selection. If it does not handle it, the controller is disabled, which opens
     * hidePopup's gate for the teardown in show, and the popup is shown. Otherwise, and whenever
     * no popup should show, the params' event callback runs, after a dismissal if the manipulation
     * was cancelled.
     */
    @Override
    public void applyParams(HashMap<String, Object> params) {
        if (shouldShowPopup(params)) {
            resetState();
            loadFromArguments(params);
            ViewController.CommanderListener listener = null;
            if (params != null) {
                listener = (ViewController.CommanderListener) params
                        .get("HANDLE_EVENT_CALLBACK");
                // Written after shouldShowPopup's check, so it affects only later readers of
                // params.
                if (getDocumentElement().isSetFirstPanel()) {
                    params.put("DISABLE_INFO_WINDOW_POPING", false);
                }
            }
            if (!PanelStackController.handleSelection(getCommander(), this,
                    getControlGroup(), params)) {
                setDisabled(true);
                show(listener);
            } else {
                invokeEventCallback(params);
            }
        } else if (params != null) {
            if (isPopupDismissRequested(params)) {
                dismiss(true);
            }
            invokeEventCallback(params);
        }
    }

    /**
     * Reads the callback from params and calls its dispatchAll().
     */
    private void invokeEventCallback(HashMap<String, Object> params) {
        if (params != null) {
            ViewController.CommanderListener listener =
                    (ViewController.CommanderListener) params
                            .get("HANDLE_EVENT_CALLBACK");
            if (listener != null) {
                listener.dispatchAll(this);
            }
        }
    }

    /**
     * Loads the window's section into the panel viewer through a section viewer whose resolver
     * turns only this window's own container into a panel stack. Render phase 0 picks the stack,
     * phase 2 runs onReady, and phases up to 2 go to the listener. pendingRunnable later renders
     * the stack with detachListener, which handles phases 4 and above.
     */
    private void openPopupPanel(final Runnable onReady,
                                final ViewController.CommanderListener listener) {
        preparePanel();
        getCommander().registerController(panelController);
        SectionViewerController sectionViewer = new SectionViewerController(getCommander());
        sectionViewer.setLayoutController(panelController);
        sectionViewer.setDefaultFlag(false);
        sectionViewer.setSectionTypeResolver(new SectionViewerController.DefaultSectionTypeResolver() {
            @Override
            public ViewerControllerKind resolveSectionType(BaseNode element) {
                ViewerControllerKind kind =
                        super.resolveSectionType(element);
                LayoutElement definition = element.getBounds();
                SectionType type = definition.getSectionType();
                // A container becomes a panel stack only when it is an info window with this
                // control group's key; every other element keeps its default kind.
                return SectionType.DssRWSectionContainer == type
                        && ((InfoWindow) element.getBounds()).isInfoWin()
                        && element.getKey().equals(
                        InfoWindowViewerController.this.getControlGroup().getKey())
                        ? ViewerControllerKind.ViewerControllerPanelStackType : kind;
            }

            @Override
            public ArrayList<BaseNode> getChildElements(NodeContainer container) {
                ArrayList<BaseNode> children = super.getChildElements(container);
                LayoutElement definition = container.getBounds();
                SectionType type = definition.getSectionType();
                // Each container keeps just the child selected by getWid, and another info
                // window's container gets no children, so other windows are not loaded into this
                // panel.
                if (SectionType.DssRWSectionContainer == type) {
                    children.clear();
                    ControlGroup group = (ControlGroup) container;
                    InfoWindow element = (InfoWindow) group.getBounds();
                    if (!element.isInfoWin()
                            || (element.isInfoWin() && group.getKey().equals(
                            InfoWindowViewerController.this.getControlGroup().getKey()))) {
                        children.add(group.getChild(group.getWid()));
                    }
                }
                return children;
            }
        });
        SectionViewerController.RenderPhaseListener renderListener
                = new SectionViewerController.RenderPhaseListener() {
            @Override
            public void onDocumentRenderPhase(int phase) {
                if (phase == 0) {
                    List<ViewController> children =
                            panelController.getChildren();
                    if (children.size() > 0) {
                        parentViewer = children.get(0);
                    }
                    // The stack's view rect is the control group's panel bounds moved to the
                    // origin.
                    RectF bounds = PanelStackController.getPanelBounds((ControlGroup) getModel());
                    bounds.offsetTo(0, 0);
                    parentViewer.setViewRect(bounds);
                    notifyStateListeners(phase);
                } else if (2 == phase) {
                    // Anchored popups fill the screen before the popup is built.
                    if (isAnchoredPopup()) {
                        refreshPopupPosition();
                    }
                    onReady.run();
                }
                if (phase <= 2) {
                    if (listener != null) {
                        listener.dispatch(phase, InfoWindowViewerController.this);
                    }
                }
            }
        };
        final SectionViewerController.RenderPhaseListener detachListener
                = new SectionViewerController.RenderPhaseListener() {
            @Override
            public void onDocumentRenderPhase(int phase) {
                // Acts only on phase 100: releases the panel, unregisters the panel and the stack,
                // and notifies state listeners.
                if (4 != phase && 100 == phase) {
                    resetPanel();
                    getCommander().unregisterController(panelController);
                    getCommander().unregisterController(parentViewer);
                    notifyStateListeners(phase);
                }
                if (phase >= 4) {
                    if (listener != null) {
                        listener.dispatch(phase, InfoWindowViewerController.this);
                    }
                }
            }
        };
        sectionViewer.setRenderPhaseListener(renderListener);
        sectionViewer.setCollapsibleFlag(false);
        // Renders the panel stack within its inner bounds unless the document or this controller
        // is highlighted. In that case the listener gets phase 4 and an update, and the window is
        // dismissed without animation after dismissing is set so hidePopup proceeds.
        pendingRunnable = new Runnable() {
            @Override
            public void run() {
                ControllerNode documentController = getDecoration();
                if (documentController != null && !documentController.isHighlighted()
                        && !InfoWindowViewerController.this.isHighlighted()) {
                    if (parentViewer instanceof ContainerController) {
                        // Like a document's, the window's panel stack gets its bounds before it
                        // renders, so its panels and their contents load.
                        ((ContainerController) parentViewer).applyBounds(parentViewer.getInnerBounds());
                        ((ContainerController) parentViewer).render(false, detachListener);
                    }
                } else {
                    if (listener != null) {
                        listener.dispatch(4, InfoWindowViewerController.this);
                        listener.update(InfoWindowViewerController.this);
                    }
                    setDismissing(true);
                    dismiss(false);
                }
            }
        };
        // Starts loading; the render listener drives every later step.
        sectionViewer.loadNode(getModel());
    }

    public void setParentViewer(ViewController viewer) {
        parentViewer = viewer;
    }

    public void addPopupListener(PopupEventListener listener) {
        if (listener != null && !popupListeners.contains(listener)) {
            popupListeners.add(listener);
        }
    }

    public void addStateListener(PopupStateListener listener) {
        if (listener != null && !stateListeners.contains(listener)) {
            stateListeners.add(listener);
        }
    }

    /**
     * Requires an open popover.
     */
    public void addPopupView(View view) {
        getPopupContainerView().addGraphTooltipViewer(view);
    }

    public void removePopupView(View view) {
        getPopupContainerView().removeGraphTooltipViewer(view);
    }

    /**
     * Removes a graph tooltip container from the popover if one is present; without a popover
     * nothing happens.
     */
    public void hideGraphTooltip() {
        if (getPopupContainerView() == null)
            return;
        View container =
                getPopupContainerView().getGraphTooltipViewerContainer();
        if (container != null && container instanceof GraphTooltipViewerContainer) {
            removePopupView(container);
        }
    }

    /**
     * Fed by notifyStateListeners from the panel's render phases.
     */
    public interface PopupStateListener {

        public void onPopupShow(InfoWindowViewerController popup);

        public void onPopupHide(InfoWindowViewerController popup);
    }

    /**
     * Fed by notifyPopupShowing in openPopup and by notifyPopupHiding when hidePopup signals.
     */
    public interface PopupEventListener {

        public void onPopupShow(InfoWindowViewerController popup);

        public void onPopupHide(InfoWindowViewerController popup);
    }

    /**
     * Empty implementation of both callbacks.
     */
    public static class NoOpPopupListener implements
            PopupEventListener {

        @Override
        public void onPopupHide(InfoWindowViewerController popup) {
        }

        @Override
        public void onPopupShow(InfoWindowViewerController popup) {
        }
    }

    /**
     * Receives the cache-managed child built by createPopupFor, which may be null, together with
     * the section it rendered.
     */
    public interface ViewerAttachListener {

        public void onViewerAttached(CacheManagedController viewer,
                                     ContainerNode documentSection);
    }
}
