/*
 * Manages a tree of child view controllers on top of ControllerNode. It carries bounds, scale,
 * zoom, offset, enable, lock and highlight state down to every descendant by recursing into
 * ContainerController children and applying the value directly to leaves. A render runs in steps
 * on the main looper: startRender posts phases 1 to 3 through renderHandler, and phase 3 calls
 * render, which hands a RenderTask to postActionToGroup. RenderTask and RenderContinuation then
 * repeat while pending children remain and finish in renderWithList. The highlighted flag, set by
 * markAll and destroy, is the cancel signal that postRenderCancel checks between steps, and
 * progress reaches the listener as phase numbers with 100 as the last.
 */
package com.ralrerix.android.ui.controller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ralrerix.android.filter.model.BaseNode;
import com.ralrerix.android.filter.model.Geometry;
import com.ralrerix.android.keyboard.UiThread;
import com.ralrerix.android.ui.PerformanceMonitor;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.view.ChildContainer;
import com.ralrerix.android.ui.view.Clearable;
import com.ralrerix.android.utils.StyleUtils;
import com.ralrerix.android.utils.logging.MstrLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;

/**
 * Most recursive methods read the child list through getChildren, while sortChildrenByOrder reads
 * the children field directly.
 */
public class DefaultViewerController extends ControllerNode implements ContainerController {
    /**
     * Created by setRefreshing(true) on the main looper and dropped by setRefreshing(false);
     * layout uses it to schedule a delayed relayout as message 100.
     */
    private Handler refreshHandler;
    /**
     * Main-looper handler made by startRender that runs render phases 1 to 3; sendPhase and
     * endDefer post to it, so startRender must have run before either is used.
     */
    private Handler renderHandler;
    /**
     * Last phase that sendPhase was asked for while deferring was true; endDefer posts it.
     */
    private int pendingPhase;

    /**
     * Read by render and RenderContinuation and passed to postActionToGroup; when this is false,
     * RenderContinuation refreshes the decoration's children with fitEnabled as the force flag.
     */
    private boolean layoutEnabled = true;
    private boolean fitEnabled = true;
    /**
     * While true, sendPhase stores the next render phase instead of posting it, pausing
     * startRender between phases until endDefer.
     */
    private boolean deferring = false;

    /**
     * Default primary view, created by onPause; children added to it are attached through
     * ScreenUtils with this controller as their owner, and it keeps no state of its own to clear.
     */
    public class ControllerLayout extends RelativeLayout implements ChildContainer {
        public ControllerLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public void addChild(Clearable view) {
            ScreenUtils.attachView(view, this, DefaultViewerController.this);
        }

        @Override
        public void clearState() {
        }
    }

    /**
     * Package-private, so ViewerControllerFactory in the same package builds it for the default
     * kind.
     */
    DefaultViewerController(Commander commander, BaseNode inModel) {
        super(commander, inModel);
    }

    /**
     * Synchronized wrapper, so each single add, remove or get is atomic; a for-each over it is a
     * series of separate calls.
     */
    protected List<ViewController> children = Collections.synchronizedList(new ArrayList<ViewController>());

    @Override
    public List<ViewController> getChildren() {
        return children;
    }

    /**
     * Stretches the content rect so its right edge meets the parent view's width, keeping left,
     * top and bottom; e.g. left 10 and width 100 in a 300-wide parent give right 300 and width
     * 290. Falls back to refreshLayout when there is no parent or either rect is null.
     */
    public void fitViewToWidth() {
        if (getParent() != null) {
            RectF bounds = getContentRect();
            RectF parentBounds = getParent().getViewRect();
            if (parentBounds != null && bounds != null) {
                RectF newBounds = new RectF(bounds);
                if (bounds.left + bounds.width() != parentBounds.width()) {
                    newBounds.right = parentBounds.width();
                }
                setContentRect(newBounds);
            } else {
                super.refreshLayout();
            }
        } else {
            super.refreshLayout();
        }
    }

    /**
     * Changed only through setRefreshing, and briefly cleared by the refresh handler while it runs
     * its own layout.
     */
    private boolean refreshing = false;

    public boolean getRefreshing() {
        return refreshing;
    }

    @Override
    public void onShow() {
        // Sorting first makes children get shown in ascending x order. Containers recurse and
        // leaves attach and refresh, and this controller attaches and refreshes last.
        sortChildrenByOrder();
        List<ViewController> children = getChildren();
        for (ViewController vc : children) {
            if (vc instanceof ContainerController) {
                ((ContainerController)vc).onShow();
            } else {
                vc.onAttach();
                vc.refresh();
            }
        }
        // Bounds are taken bottom-up: a container's inner bounds come from its children's.
        onAttach();
        refresh();
    }

    public boolean getFitEnabled() {
        return fitEnabled;
    }

    public boolean getLayoutEnabled() {
        return layoutEnabled;
    }

    @Override
    public void onHide() {
        // Skipped while getFlagN is true; activateAll sets the flag after relaying out, so onHide
        // does its work only before activation.
        if (!getFlagN()) {
            List<ViewController> children = getChildren();
            for (ViewController vc : children) {
                if (vc instanceof ContainerController) {
                    ((ContainerController)vc).onHide();
                } else {
                    vc.relayout();
                }
            }

            relayout();
        }
    }

    /**
     * Restacks children vertically in list order starting at y 0 and sizes this controller to the
     * stack: e.g. heights 50 and 30 give tops 0 and 50 and a content rect of (0, 0, widest right,
     * 80).
     */
    public void stackChildren() {
        float y = 0, right = 0;

        List<ViewController> children = getChildren();
        for (int i = 0; i < children.size(); i++) {
            ViewController vc = children.get(i);
            RectF rect = getChildRect(vc);
            RectF bounds = vc.getContentRect();
            // With the default getChildRect, rect and bounds are the same rect, so noChange holds;
            // a subclass returning a different rect leaves that child where it is while its height
            // still advances y.
            boolean noChange = rect == null || rect.equals(bounds);
            if (bounds != null) {
                float height = rect.height();
                if (noChange) {
                    bounds.top = y;
                    bounds.bottom = bounds.top + height;
                    vc.setContentRect(bounds);
                }
                y +=  height;
                right = Math.max(right, rect.right);
            }
        }

        setContentRect(new RectF(0, 0, right, y));
    }

    /**
     * Hides and relayouts the whole subtree, reactivates it, then asks Android to lay out the
     * primary view; does nothing while getFlagN is true.
     */
    public void requestViewLayout() {
        if (!getFlagN()) {
            asContainer().onHide();
            asContainer().activateAll();

            Clearable view = getPrimaryView();
            if (view != null) {
                if (view instanceof View) {
                    ((View)view).requestLayout();
                }
            }
        }
    }

    public void forceLayout() {
        requestViewLayout();
        requestViewLayout();
    }

    @Override
    public void detachView() {
        if (getParent() != null) {
            getParent().removeChild(this);
        }
    }

    public void reloadContent() {
        onContentChanged();
        notifyChildrenEnd();
    }

    public void cleanUp() {
        onDestroy();
        notifyChildrenStart();
    }

    /**
     * Pauses the startRender phase chain: a phase sent while deferring waits in pendingPhase.
     */
    public void beginDefer() {
        this.deferring = true;
    }

    /**
     * Clears the pause and posts pendingPhase to renderHandler; pendingPhase starts at 0, which
     * matches no case in renderHandler.
     */
    public void endDefer() {
        this.deferring = false;
        renderHandler.obtainMessage(pendingPhase).sendToTarget();
    }

    /**
     * Returning false makes applyBounds in this class take its per-child branch.
     */
    public boolean shouldDeferRender() {
        return false;
    }

    @Override
    public void removeAllChildren() {
        // Clears each child's state link before emptying the list, the same as removeChild does
        // for one child.
        List<ViewController> vcs = getChildren();
        for (ViewController vc : vcs) {
            vc.setState(null);
        }
        vcs.clear();
    }

    /**
     * Orders children by z-index ascending, treating a missing Geometry as 0; e.g. z-indexes 3, 1,
     * 2 become 1, 2, 3, and Collections.sort is stable, so equal indexes keep their current
     * relative order.
     */
    void sortChildrenByOrder() {
        if (children != null && children.size() > 0) {
            Collections.sort(children, new Comparator<ViewController>() {
                @Override
                public int compare(ViewController lhs, ViewController rhs) {
                    BaseNode lhsModel = lhs.getModel();
                    BaseNode rhsModel = rhs.getModel();
                    if (lhsModel != null && rhsModel != null) {
                        Geometry lhsP = lhsModel.getBounds().getFormat();
                        Geometry rhsP = rhsModel.getBounds().getFormat();
                        return (lhsP == null? 0 : lhsP.getZIndex()) - (rhsP == null? 0 : rhsP.getZIndex());
                    } else {
                        return 0;
                    }
                }
            });
        }
    }

    @Override
    public void layout() {
        super.layout();
        // While refreshing, each layout restarts a 200 ms timer: removing message 100 first means
        // a burst of layouts yields a single delayed requestViewLayout.
        if (getRefreshing() && refreshHandler != null) {
            refreshHandler.removeMessages(100);
            refreshHandler.sendEmptyMessageDelayed(100, 200);
        }
    }

    @Override
    public List<ViewController> getVisibleChildren() {
        // Returns a copy, so callers can iterate or change it without touching the live child
        // list.
        return new ArrayList<>(getChildren());
    }

    // Use the given rectangle as our bounds and pass it on to the children.
    @Override
    public void applyBounds(RectF inrect) {
        boolean boundsChanged = intersectsViewport(inrect);
        if (shouldDeferRender()) {
            setInteractiveAll(boundsChanged);
        } else {
            // apply the new bounds to all the children
            for (int i = 0; i < getChildren().size(); i++) {
                ViewController vc = getChildren().get(i);

                RectF childRect;
                // A null rect is passed down as an empty rect, so every child still gets a call.
                if (inrect != null) {
                    childRect = new RectF(inrect);
                } else {
                    childRect = new RectF();
                }

                // Moves the rect into the child's coordinates before the child applies it to its
                // own children.
                offsetForChild(vc, childRect);

                if (vc instanceof ContainerController) {
                    ContainerController cc = (ContainerController) vc;
                    cc.applyBounds(childRect);
                } else {
                    vc.intersectsViewport(childRect);
                }
            }
        }
    }

    /**
     * Null when no direct child owns the view.
     */
    public RectF getViewRect(final Clearable view) {
        ViewController vc = findChildByView(view);
        if (vc != null) {
            return vc.getViewRect();
        }
        return null;
    }

    /**
     * 1 by 1 placeholder; buildLayoutParams overwrites width and height when a rect is known.
     */
    public ViewGroup.LayoutParams createLayoutParams(final Clearable view) {
        return new RelativeLayout.LayoutParams(1, 1);
    }

    @Override
    public void refreshChildren(boolean force) {
        // This controller is reconfigured when not yet rendered, on a non-forced call or, if
        // forced, only when it passes through.
        if (isRendered() == false) {
            if ((force == false) || (force && isPassThrough())) {
                onConfigChanged();
                setFlagT(true);
            }

        }
        
        // traverse the children and refresh the content of all children
        for (ViewController vc:getChildren()) {
            // A forced refresh reaches only pass-through children; containers apply the same rule
            // to their own children.
            if ((force == false) || (force == true && vc.isPassThrough() == true)) {
                if (vc instanceof ContainerController) {
                    ContainerController cc = (ContainerController) vc;
                    cc.refreshChildren(force);
                } else {
                    if (vc.isRendered() == false) {
                        vc.onConfigChanged();
                        // Marks this controller, not the child, with setFlagT(true).
                        setFlagT(true);
                    }

                }
            }
        }
    }

    @Override
    public void ensureViews() {
        // Highlighting, set by markAll and destroy, stops views being rebuilt; this controller or
        // a leaf child without a primary view gets one through onPause then onResume.
        if (!highlighted) {
            if (getPrimaryView() == null) {
                onPause();
                onResume();
            }
            List<ViewController> vcs = getChildren();
            for (ViewController vc : vcs) {
                if (vc instanceof ContainerController) {
                    ((ContainerController)vc).ensureViews();
                } else {
                    if (vc.getPrimaryView() == null) {
                        vc.onPause();
                        vc.onResume();
                    }
                }
            }
        }
    }

    @Override
    public void markAll() {
        // Highlighting also cancels a render in progress, since postRenderCancel returns this
        // flag.
        setHighlighted(true);

        for (int i = 0; i < getChildren().size(); i++) {
            ViewController vc = getChildren().get(i);

            if (vc instanceof ContainerController) {
                ContainerController cc = (ContainerController) vc;
                cc.markAll();
            } else {
                vc.setHighlighted(true);
            }
        }
    }

    @Override
    public void onPause() {
        if (!highlighted) {
            // Creates the ControllerLayout as the primary view; ensureViews and the factory call
            // this to build views, and it does nothing once highlighted.
            setView(new ControllerLayout(getCommander().getActivity(), null));
        }
    }

    @Override
    public void setEnabledAll(boolean enabled) {
        // Sets getFlagN across the whole subtree, which gates onHide, requestViewLayout and
        // activateAll.
        this.setFlagN(enabled);

        for (int i = 0; i < getChildren().size(); i++) {
            ViewController vc = getChildren().get(i);

            if (vc instanceof ContainerController) {
                ContainerController cc = (ContainerController) vc;
                cc.setEnabledAll(enabled);
            } else {
                vc.setFlagN(enabled);
            }
        }
    }

    @Override
    public void setLayoutEnabled(boolean enabled) {
        layoutEnabled = enabled;
    }

    @Override
    public void setFitEnabled(boolean enabled) {
        fitEnabled = enabled;
    }

    /**
     * Returns a copy, so callers can change it without moving the controller; null when no content
     * rect is set.
     */
    public RectF getContentBounds() {
        return getContentRect() == null ? null : new RectF(getContentRect());
    }

    /**
     * Hook for stackChildren; the default is the child's own content rect.
     */
    protected RectF getChildRect(ViewController child) {
        return child.getContentRect();
    }

    @Override
    public void activateAll() {
        // Once setFlagN(true) below takes effect, later calls skip until the flag is cleared, e.g.
        // by setEnabledAll(false).
        if (!getFlagN()) {
            refreshLayout();
            setFlagN(true);

            List<ViewController> children = getChildren();
            for (ViewController vc : children) {
                if (vc instanceof ContainerController) {
                    ((ContainerController) vc).activateAll();
                } else {
                    vc.refreshLayout();
                    vc.setFlagN(true);
                }
            }
        }
    }

    /**
     * Only a change of value creates or drops the handler; calling with the current value leaves
     * everything as it is.
     */
    public void setRefreshing(boolean refreshing) {
        if (refreshing && !this.refreshing) {
            refreshHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 100) {
                        // The layouts this pass causes are its own: they schedule no further pass.
                        DefaultViewerController.this.refreshing = false;
                        requestViewLayout();
                        DefaultViewerController.this.refreshing = true;
                    }
                }
            };
        } else if (!refreshing && this.refreshing) {
            // Once the handler is dropped, layout no longer schedules refresh passes.
            refreshHandler = null;
        }
        this.refreshing = refreshing;
    }

    @Override
    public void destroy() {
        // Highlighting first cancels a render in progress and stops ensureViews and onPause from
        // rebuilding views during teardown.
        setHighlighted(true);

        for (int i = 0; i < getChildren().size(); i++) {
            ViewController vc = getChildren().get(i);

            if (vc instanceof ContainerController) {
                ContainerController cc = (ContainerController) vc;
                cc.destroy();
            } else {
                // Tests this controller's attachment, not the child's: leaves are invalidated only
                // when this controller is detached.
                if (!isAttached()) {
                    vc.invalidateLayout();
                }
            }
        }

        if (!isAttached()) {
            invalidateLayout();
        }
    }

    /**
     * Linear search of direct children only; returns the first whose primary view equals the given
     * view, or null for a null view or no match.
     */
    public ViewController findChildByView(final Clearable view) {
        if (view == null) {
            return null;
        }

        ViewController result = null;
        Clearable instance;
        for (ViewController vc : getChildren()) {
            instance = vc.getPrimaryView();
            if (view.equals(instance)) {
                result = vc;
                break;
            }
        }
        return result;
    }

    @Override
    public void setInteractiveAll(boolean interactive) {
        setLocked(interactive);

        for (int i = 0; i < getChildren().size(); i++) {
            ViewController vc = getChildren().get(i);

            if (vc instanceof ContainerController) {
                ContainerController cc = (ContainerController) vc;
                cc.setInteractiveAll(interactive);
            } else {
                vc.setLocked(interactive);
            }
        }
    }

    /**
     * Turns outrect from this controller's coordinates into the child's: it subtracts the child's
     * view origin and then, when the child sits in a container other than the primary view, adds
     * the container and child view offsets converted from px to scaled dp. E.g. outrect (0, 0,
     * 500, 800) and child origin (100, 200) give (-100, -200, 400, 600) before the container
     * offset.
     */
    public void offsetForChild(ViewController child, RectF outrect) {
        RectF childOuter = child.getViewRect();

        if (childOuter != null) {
            outrect.offset(-childOuter.left, -childOuter.top);

            Rect tempRect = new Rect();
            // Stays zero unless the container path below completes, so the final offset then
            // changes nothing.
            RectF offset = new RectF();

            // get the container view for the child
            ChildContainer container = getChildContainer(child);
            if (container != getPrimaryView()) {
                if (child.getPrimaryView() != null && getPrimaryView() instanceof ViewGroup) {
                    // offsetRectIntoDescendantCoords throws IllegalArgumentException when the view
                    // is not a descendant; the offset is then left at zero.
                    try {
                        ((ViewGroup) getPrimaryView()).offsetRectIntoDescendantCoords((View)container, tempRect);
                        Rect tempRect2 = new Rect();
                        ((ViewGroup) container).offsetRectIntoDescendantCoords((View) child.getPrimaryView(),tempRect2);

                        // tempRect2 gets the child's view origin added, rounded from dp to px,
                        // before both offsets are summed.
                        tempRect2.offset(StyleUtils.roundDpToPxInt(childOuter.left, getContext()),
                                StyleUtils.roundDpToPxInt(childOuter.top, getContext()));
                        offset = new RectF(tempRect.left+tempRect2.left, tempRect.top+tempRect2.top,
                                tempRect.right+tempRect2.right, tempRect.bottom+tempRect2.bottom);

                        StyleUtils.rectPxToDpScaled(offset, this);
                    } catch (IllegalArgumentException e) {
                        MstrLog.ignoreThrowable(e);
                    }
                }
            }

            outrect.offset(offset.left, offset.top);
        }
    }

    @Override
    public void applyScale(float scale) {
        setScale(scale);

        // apply the scale to all the children
        List<ViewController> children = getChildren();
        for (ViewController vc : children) {
            if (vc instanceof ContainerController) {
                ContainerController cc = (ContainerController) vc;
                cc.applyScale(scale);
            } else {
                vc.setScale(scale);
            }
        }
    }

    /**
     * Reports the last two phases, 6 and then 100, in that order.
     */
    private void notifyRenderComplete(final SectionViewerController.RenderPhaseListener listener) {
        if (listener != null) {
            listener.onDocumentRenderPhase(6);
            listener.onDocumentRenderPhase(100);
        }
    }

    @Override
    public void applyOffset(float x, float y) {
        setPosition(x, y);

        List<ViewController> children = getChildren();
        for (ViewController vc : children) {
            if (vc instanceof ContainerController) {
                ContainerController cc = (ContainerController) vc;
                cc.applyOffset(x, y);
            } else {
                vc.setPosition(x, y);
            }
        }
    }

    @Override
    public void removeChild(ViewController vc) {
        getChildren().remove(vc);
        vc.setState(null);
    }

    /**
     * Returns highlighted, the cancel signal checked at each render step; when cancelled with a
     * listener present it also posts phase 100 on the UI thread, so the listener learns the render
     * ended.
     */
    boolean postRenderCancel(final SectionViewerController.RenderPhaseListener listener) {
        if (listener != null && highlighted) {
            UiThread.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onDocumentRenderPhase(100);
                }
            });
        }
        return highlighted;
    }

    @Override
    public ChildContainer getChildContainer(ViewController child) {
        // Every child shares the primary view as container when that view is a ChildContainer;
        // otherwise the result is null.
        if (getPrimaryView() instanceof ChildContainer) {
            return (ChildContainer) getPrimaryView();
        }
        return null;
    }


    @Override
    public void applyZoom(float zoom, boolean useSelf) {
        setZoom(zoom);
        List<ViewController> children = getChildren();
        for (ViewController vc : children) {
            // Without useSelf, zoom reaches only pass-through children, and containers pass
            // useSelf on unchanged; this controller is zoomed either way.
            if (useSelf || (!useSelf && vc.isPassThrough())) {
                if (vc instanceof ContainerController) {
                    ContainerController cc = (ContainerController) vc;
                    cc.applyZoom(zoom, useSelf);
                } else {
                    vc.setZoom(zoom);
                }
            }
        }
    }

    /**
     * Returns the last direct child, not the first, for which getClass().isAssignableFrom(type)
     * holds; null when none does.
     */
    public ViewController findChildOfType(Class<?> type){
        List<ViewController> children = getChildren();
        ViewController result = null;
        for (int i = 0; i < children.size(); i++) {
            if (children.get(i).getClass().isAssignableFrom(type)) {
                result = children.get(i);
            }
        }
        return result;
    }

    @Override
    public ViewGroup.LayoutParams createChildLayoutParams(final Clearable view) {
        // Stays null when the view belongs to no direct child or that child has no view rect.
        RelativeLayout.LayoutParams lyoutParams = null;
        ViewController vc = findChildByView(view);
        RectF rect = getViewRect(view);
        if (vc != null && rect != null) {
            RectF tempRect = StyleUtils.copyRectPxToDp(new RectF(rect));

            // Width and left margin are the dp rect scaled by this controller's ratio, e.g. width
            // 200 at ratio 1.5 gives 300; the height argument and top margin come from the child's
            // page index and top offset.
            lyoutParams = new RelativeLayout.LayoutParams(Math.round(tempRect.width() * this
                    .getScaleRatio()), vc.getPageIndex());

            lyoutParams.leftMargin = Math.round(tempRect.left * this.getScaleRatio());
            lyoutParams.topMargin = vc.getTopOffset();
        }
        return lyoutParams;
    }

    @Override
    public void runWhenLaidOut(Runnable r) {
        // One arrival is counted for this controller plus one per direct child; a container child
        // passes call to its own runWhenLaidOut, so it arrives here through its subtree's counter.
        final Counter counter = new Counter(getChildren().size() + 1, r);

        final Runnable call = new Runnable() {
            @Override
            public void run() {
                counter.arrive();
            }
        };

        postAction(call, true);

        for (ViewController vc : getChildren()) {
            if (vc instanceof ContainerController) {
                ((ContainerController)vc).runWhenLaidOut(call);
            } else {
                vc.postAction(call, true);
            }
        }
    }

    /**
     * Runs three phases as separate main-looper messages, so other queued work runs between them:
     * phase 1 shows and lays out the tree, phase 2 applies inner bounds and ensures views, and
     * phase 3 starts render when reload is set or else reports phase 100. Each phase checks for
     * cancellation, and a new call replaces renderHandler.
     */
    @SuppressLint("HandlerLeak")
    @Override
    public void startRender(final boolean layout, final boolean reload, final SectionViewerController.RenderPhaseListener listener) {
        renderHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1: { // first phase
                        PerformanceMonitor.getInstance().addStartedRecord(
                                PerformanceMonitor.RecordType.VIEWERCREATION, null);
                        if (postRenderCancel(listener)) {
                            return;
                        }
                        onShow();
                        requestViewLayout();
                        if (listener != null) {
                            listener.onDocumentRenderPhase(1);
                            listener.onDocumentRenderPhase(3);
                        }
                        // Chained through sendPhase, so beginDefer can hold the next phase.
                        sendPhase(2);
                        break;
                    }
                    case 2: { // second phase, build the rect for layout
                        applyBounds(getInnerBounds());
                        if (postRenderCancel(listener)) {
                            return;
                        }
                        ensureViews();
                        sendPhase(3);
                        break;
                    }
                    case 3: { // last phase, do the data rendering
                        if (listener != null) {
                            listener.onDocumentRenderPhase(2);
                        }
                        if (postRenderCancel(listener)) {
                            return;
                        }
                        // render receives this call's layout flag; with reload false, phase 100 is
                        // sent here instead of from renderWithList.
                        if (reload) {
                            render(layout, listener);
                        } else if (listener != null) {
                            listener.onDocumentRenderPhase(100);
                        }
                        break;
                    }
                }
            }
        };

        // Phase 1 also goes through sendPhase, so a render started while deferring waits for
        // endDefer.
        sendPhase(1);
    }

    private void sendPhase(int phase) {
        if (deferring) {
            pendingPhase = phase;
        } else {
            renderHandler.obtainMessage(phase).sendToTarget();
        }
    }

    @Override
    public void render(final boolean layout, final SectionViewerController.RenderPhaseListener listener) {
        // Filled by RenderContinuation with the children moved from pending on each round, then
        // filtered by renderWithList.
        final List rendered = Collections.synchronizedList(new ArrayList());
        List pending = Collections.synchronizedList(new ArrayList());
        // pending is handed both to postActionToGroup and, as layoutTarget, to RenderTask, so both
        // hold the same list object.
        final List layoutTarget = pending;
        // The layout flag becomes RenderTask's reload field.
        final Runnable runner = new RenderTask(this, listener, layoutTarget, rendered, layout);
        postActionToGroup(runner, getLayoutEnabled(), getFitEnabled(), pending);
    }

    /**
     * Final render step: keeps the rendered children that pass the filter below and starts them;
     * with none ready, phases 5, 6 and 100 are reported at once.
     */
    void renderWithList(boolean layout, final SectionViewerController.RenderPhaseListener listener, List<ViewController> rendered) {
        // collect the children that are ready to be rendered
        ArrayList<ViewController> ready = new ArrayList<>();

        filterChildren(rendered, ready, new ViewController.ControllerFilter() {
            @Override
            public boolean accept(ViewController vc) {
                // A child is rendered only if it takes callbacks, is expanded and ready, and
                // passes through or else is loaded and rendered.
                return (vc instanceof ViewController.ControllerCallback
                        && vc.isExpanded()
                        && ((ViewController.ControllerCallback) vc).isReady()
                        && (vc.isPassThrough() || (vc.isLoaded() && vc.isRendered())));
            }
        });

        if (ready.size() > 0) {
            renderChildrenAsync(ready, layout, listener);
        } else {
            if (listener != null) {
                listener.onDocumentRenderPhase(5);
            }
            notifyRenderComplete(listener);
        }
    }

    /**
     * Counts one arrival per started child with Counter; the AsyncTask given to it reports phases
     * 6 and 100 from onPostExecute through notifyRenderComplete.
     */
    private void renderChildrenAsync(ArrayList<ViewController> children, boolean reload, final SectionViewerController.RenderPhaseListener listener) {
        final Counter cnt = new Counter(children.size(), new AsyncTask<Void,Void,Void>() {
            @Override
            protected void onPostExecute(Void aVoid) {
                notifyRenderComplete(listener);
            }

            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }
        });

        ViewController.CompletionCallback call = new ViewController.CompletionCallback() {
            @Override
            public void onComplete() {
                cnt.arrive();
            }
        };

        // The completion callback is set before onStart, so it is in place if a child finishes
        // while it starts.
        for (ViewController vc:children) {
            if (vc instanceof ViewController.ControllerCallback) {
                ViewController.ControllerCallback callback = (ViewController.ControllerCallback) vc;
                callback.onFinished(call);
                callback.onStart(); // then start it
            }
        }

        // Phase 5 is sent once all children have been started, not when they finish.
        if (listener != null) {
            listener.onDocumentRenderPhase(5);
        }
    }

    @Override
    public ArrayList<ViewController> getChildrenOfType(final Class<?> type) {
        // Uses collectMatching with one filter and one collector, so the result covers the whole
        // subtree including this controller, in depth-first order, with every controller whose
        // class is type or a subtype of it.
        ArrayList<ArrayList<ViewController>> vcs = new ArrayList<>(1);
        ArrayList<ViewController.ControllerFilter> filters = new ArrayList<>(1);
        filters.add(new ViewController.ControllerFilter() {
            @Override
            public boolean accept(ViewController vc) {
                return type.isAssignableFrom(vc.getClass());
            }
        });

        ArrayList<ViewController> matching = new ArrayList<>(1);
        vcs.add(matching);

        collectMatching(vcs, filters);
        return matching;
    }

    /**
     * Iterative preorder walk from this controller: children are pushed in reverse so they pop in
     * list order. Filter i adds to collectors.get(i), so collectors needs at least as many lists
     * as filters; a node matching several filters lands in each of their lists.
     */
    public void collectMatching(ArrayList<ArrayList<ViewController>> collectors, ArrayList<ViewController.ControllerFilter> filters) {
        // self first
        Stack<ViewController> stack = new Stack<>();
        stack.push(this);
        while (!stack.empty()) {
            ViewController node = stack.pop();

            // collect this if it matches query
            for (int i = 0; i < filters.size(); i++) {
                ViewController.ControllerFilter filter = filters.get(i);
                if (filter.accept(node)) {
                    collectors.get(i).add(node);
                }
            }

            if (node instanceof ContainerController) {
                List<ViewController> children = ((ContainerController) node).getChildren();
                for (int i = children.size() - 1; i >= 0; i--) {
                    stack.push(children.get(i));
                }
            }
        }
    }

    /**
     * Appends matches in the order of the given list; filtered is not cleared first.
     */
    public void filterChildren(List<ViewController> children, ArrayList<ViewController> filtered, ViewController.ControllerFilter filter) {
        for (ViewController vc:children) {
            if (filter.accept(vc)) {
                filtered.add(vc);
            }
        }
    }


    @Override
    public void addChild(ViewController vc) {
        // Null is ignored; the same controller can be added twice, since the list allows
        // duplicates.
        if (vc != null) {
            List<ViewController> children = this.getChildren();
            children.add(vc);
            vc.setState(this);

            // Pass-through children take this container's current zoom and scale when added.
            if (vc.isPassThrough()) {
                vc.setZoom(this.getZoom());
                vc.setScale(this.getScale());
            }
        }
    }

    @Override
    public ViewGroup.LayoutParams buildLayoutParams(final Clearable view) {
        // Starts from the 1 by 1 placeholder and, when a rect is found, sizes it from the dp rect
        // times the child's scale ratio; without a rect the placeholder is returned as is.
        ViewGroup.LayoutParams lyoutParams = createLayoutParams(view);
        RectF rect = getViewRect(view);
        ViewController vc = findChildByView(view);

        if (rect != null) {
        	RectF tempRect = StyleUtils.copyRectPxToDp(new RectF(rect));

            lyoutParams.width = Math.round(tempRect.width() * vc.getScaleRatio());
            lyoutParams.height = Math.round(tempRect.height() * vc.getScaleRatio());
        }

        return lyoutParams;
    }

    /**
     * Renders with interaction off across the subtree and with layout false, so RenderTask gets
     * reload false.
     */
    public void renderDocument(SectionViewerController.RenderPhaseListener listener) {
        this.setInteractiveAll(false); // disable subtree interaction initially
        this.applyBounds(this.getInnerBounds());
        this.render(false, listener);
    }

    public ContainerController asContainer() {
        return this;
    }
}
