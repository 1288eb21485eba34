package com.ralrerix.android.ui.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.ralrerix.android.memory.StabilityGuard;
import com.ralrerix.android.filter.model.DocumentSettings;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.controller.ControllerNode;
import com.ralrerix.android.ui.controller.DocumentViewerController;

/**
 * Root of the document viewer. Children are added in a fixed order: the controller's root view,
 * the root scroll view, a 1x1 performance-ending view and the alternating size view.
 * RelativeLayout draws children in that order, so later children paint on top.
 */
public class RootViewerContainer extends SimplifiedRelativeLayout implements ChildContainer, ContainerView.ScrollListener {
    PinchZoomOperator gestureHandler;
    private boolean overlayAdded;
    DocumentViewerController rootViewerController;
    RootScrollView rootScrollView;
    PerformanceEndingView performanceEndingView;
    /**
     * View that alternates between different sizes.
     */
    private AlternatingSizeView alternatingSizeView;
    /**
     * Runnable that will be called as soon as the layout operation is done and size is changed.
     */
    private Runnable oneTimeRunnableAfterLayout;
    /**
     * Set by onSizeChanged when a size change arrives before any one-time runnable is registered.
     * setOneTimeRunnableAfterLayout then posts the runnable at once instead of waiting for a
     * change that already happened.
     */
    private boolean sizeChangedBeforeRunnable = false; //if size changed before Runnable created;

    private View graphTooltipViewerContainer;

    /**
     * The boolean flag to enable or disable the layout state. It's default value is true.
     */
    private boolean layoutEnabled = true;

    /**
     * Bounds and screen size from the previous changed layout pass. onLayout compares against them
     * to detect a screen size change that moved only the right or bottom edge.
     */
    Rect lastLayoutRect = new Rect();
    Point lastSize = new Point();
    private Point currentSize = new Point();

    public RootViewerContainer(Context context, DocumentViewerController rootViewerController) {
        super(context);
        this.rootViewerController = rootViewerController;
        setBackgroundColor(Color.WHITE);

        // Added first so the root view sits below the scroll view. addChild relies on the scroll
        // view's index to insert the top controller's view beneath it.
        addRootView();

        rootScrollView = new RootScrollView(context);
        rootScrollView.setHorizontalScrollBarEnabled(true);
        rootScrollView.setVerticalScrollBarEnabled(true);
        rootScrollView.setOnScrollListener(this);
        rootScrollView.setFillViewport(true);

        RelativeLayout.LayoutParams params = rootViewerController.getDocumentLayoutParams();
        addView(rootScrollView, params);

        setContentDescription("RootViewerContainer");

        //add layout finishing view
        performanceEndingView = new PerformanceEndingView(context);
        // A 1x1 size keeps the view in every layout pass while it takes almost no space.
        params = new RelativeLayout.LayoutParams(1,1);
        addView(performanceEndingView, params);

        // add a view that alternates between two sizes. Setting its size triggers a layout pass
        alternatingSizeView = new AlternatingSizeView(context);
        // The first call returns {1, 2}, and each later call swaps the size. The view's width
        // therefore changes on every refreshSizeView.
        int[] s = alternatingSizeView.getAnotherSize();
        params = new RelativeLayout.LayoutParams(s[0], s[1]);
        alternatingSizeView.setLayoutParams(params);
        addView(alternatingSizeView);

        if (isGestureEnabled()) {
            gestureHandler = new PinchZoomOperator(this);
        }

        // remember the current screen size
        if (rootViewerController != null) {
            Activity context2 = rootViewerController.getActivityCompat();
            if (context2 != null) {
                lastSize.x = ScreenUtils.getScreenWidth(context2);
                lastSize.y = ScreenUtils.getScreenHeight(context2);
            }
        }
    }

    private boolean isSizeChangedBeforeRunnable() {
        return sizeChangedBeforeRunnable;
    }

    @Override
    public void onScrollStarted(ContainerView m) {
        getRootViewerController().refreshAfterPost();
    }

    @Override
    public void onScrollEnded(ContainerView m) {
        getRootViewerController().showDocumentWithAnimation();
    }

    public void addRootView() {

        if (rootViewerController == null) {
            return;
        }
        View rootView = rootViewerController.getRootView();
        if (rootView != null) {
            this.addView(rootView);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Children receive the event first. The zoom is then refreshed once per gesture, on
        // ACTION_DOWN only.
        boolean result = super.dispatchTouchEvent(ev);
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            rootViewerController.refreshZoom();
        }
        return result;
    }

    /**
     * Draws this view and all of its children to the given Canvas,
     * catching stack overflow and out of memory errors.
     */
    @Override
    public void draw(Canvas c) {
        // A StackOverflowError is handed to StabilityGuard and an OutOfMemoryError is swallowed,
        // so a failed frame does not end the process.
        try {
            super.draw(c);
        } catch (java.lang.StackOverflowError e) {
            StabilityGuard.getInstance().handleError(e);
        } catch (OutOfMemoryError e) {
        }
    }


    /**
     * Refresh the size of this view
     */
    public void refreshSizeView() {
        // Swaps the alternating view between 1x2 and 2x1. The width always differs from the last
        // size, which makes AlternatingSizeView run its one-time size-changed runnable.
        if (alternatingSizeView != null) {
            int[] s = alternatingSizeView.getAnotherSize();
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(s[0], s[1]);
            alternatingSizeView.setLayoutParams(params);
            alternatingSizeView.requestLayout();
        }
    }

    /**
     * Return the flag overlayAdded, which indicates whether an overlay view has been added as a child of this view.
     */
    public boolean isOverlayAdded() {
        return overlayAdded;
    }

    /**
     * Return if the pinch zoom gesture is enabled. It is currently always disabled.
     */
    public boolean isGestureEnabled() {
        if (rootViewerController != null) {
            DocumentSettings document = rootViewerController.getDocument();
            if (document != null) {
                document.isEnablePinchZoom();
            }
        }
        return false;
    }

    /**
     * Getter for graphTooltipViewerContainer
     */
    public View getGraphTooltipViewerContainer() {
        return graphTooltipViewerContainer;
    }

    /**
     * Getter for oneTimeRunnableAfterLayout
     */
    public Runnable getOneTimeRunnableAfterLayout() {
        return oneTimeRunnableAfterLayout;
    }

    /**
     * Getter for performanceEndingView
     */
    public PerformanceEndingView getPerformanceEndingView() {
        return performanceEndingView;
    }

    /**
     * Getter for rootScrollView
     */
    public RootScrollView getRootScrollView() {
        return rootScrollView;
    }

    /**
     * Getter for rootViewerController
     */
    public DocumentViewerController getRootViewerController() {
        return rootViewerController;
    }

    /**
     * Returns the boolean flag layoutEnabled
     */
    public boolean isLayoutEnabled() {
        return layoutEnabled;
    }

    /**
     * Return whether a size change is pending on the alternating size view.
     */
    public boolean isAlternatingSizeReady() {
        // False when there is no alternating view, so callers never wait on a view that cannot
        // change size.
        if (alternatingSizeView != null) {
            return alternatingSizeView.isSizeChangePending();
        } else {
            return false;
        }
    }

    /**
     * Update the state of layout.
     */
    public void updateLayoutState() {
        // When layout is enabled, drop any recorded early size change. When it is disabled, only
        // re-enable it and keep the flag.
        if (isLayoutEnabled()) {
            setSizeChangedBeforeRunnable(false);
        } else {
            setLayoutEnabled(true);
        }
    }

    /**
     * Scroll to the top (0,0)
     */
    public void scrollToTop() {
        rootScrollView.scrollTo(0, 0);
    }

    /**
     * Mark a size change as pending on the alternating size view
     */
    public void requestSizeChange() {
        if (alternatingSizeView != null) {
            alternatingSizeView.requestSizeChange();
        }
    }

    /**
     * update the root scroll view's layout with the controller's layout params
     */
    public void updateRootScrollLayout() {
        if (rootScrollView != null) {
            RelativeLayout.LayoutParams params = rootViewerController.getDocumentLayoutParams();
            updateViewLayout(rootScrollView, params);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (isGestureEnabled() && gestureHandler != null) {
            return gestureHandler.onInterceptTouchEvent(ev);
        }

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Only a changed layout with a live activity updates the recorded sizes.
        Activity activity = getRootViewerController() == null ? null : getRootViewerController().getActivityCompat();
        if (changed && activity != null) {
            currentSize.set(ScreenUtils.getScreenWidth(activity), ScreenUtils.getScreenHeight(activity));
            int width = r - l;
            int height = b - t;
            int lastWidth = lastLayoutRect.width();
            int lastHeight = lastLayoutRect.height();
            // An adjustment is considered only when several conditions all hold. The old and new
            // bounds must both be non-empty, and the origin must be unchanged. Right or bottom, or
            // both, must be unchanged, and the screen size itself must have changed.
            if (width > 0 && height > 0 && lastWidth > 0 && lastHeight > 0 &&
                    l == lastLayoutRect.left &&
                    t == lastLayoutRect.top &&
                    (r == lastLayoutRect.right || b == lastLayoutRect.bottom) &&
                    !lastSize.equals(currentSize)) {

                scheduleSizeAdjustment(activity, width, height, lastWidth, lastHeight, lastSize, currentSize);
            }

            // Always recorded after the check, so the next pass compares against this one whether
            // or not an adjustment was scheduled.
            lastLayoutRect.set(l, t, r, b);
            lastSize.set(currentSize.x, currentSize.y);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (!isSizeChangedBeforeRunnable()) {
            setSizeChangedBeforeRunnable(true);
        }
        // Height-only changes do nothing here. Only a width change releases the one-time runnable
        // and toggles full screen.
        if (w != oldw) {
            if (getOneTimeRunnableAfterLayout() != null) {
                // Posted 20 ms later and then cleared so it runs once. The flag is reset because
                // this change has been consumed.
                postDelayed(getOneTimeRunnableAfterLayout(), 20);
                setOneTimeRunnableAfterLayout(null);
                setSizeChangedBeforeRunnable(false);
            }

            // Posted on every width change of a container already laid out (a rotation), with or
            // without a one-time runnable; the first sizing keeps the action bar as the document
            // opened it.
            if (oldw != 0) {
                postDelayed(new Runnable() {
                    public void run() {
                        getRootViewerController().toggleFullScreen();
                    }
                }, 20);
            }
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (isGestureEnabled() && gestureHandler != null) {
            return gestureHandler.onTouchEvent(ev);
        }
        return super.onTouchEvent(ev);
    }


    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    /**
     * Set the one time runnable after size changed.
     */
    public void setAnimationRunnable(Runnable runnable) {
        // set a run once for the animation after the size changed
        if (alternatingSizeView != null) {
            alternatingSizeView.setOneTimeRunnableAfterSizeChanged(runnable);
        }
    }

    /**
     * Set a runnable that will be fired when the layout operation is done (call onSizeChanged)
     */
    public void setOneTimeRunnableAfterLayout(Runnable oneTimeRunnableAfterLayout) {
        // If a size change has already happened, post the runnable now (after 20 ms) and clear
        // both the field and the flag. Otherwise keep it for the next width change in
        // onSizeChanged. Passing null also clears the flag in that case.
        this.oneTimeRunnableAfterLayout = oneTimeRunnableAfterLayout;
        if (isSizeChangedBeforeRunnable()) {
            if (oneTimeRunnableAfterLayout != null) {
                postDelayed(oneTimeRunnableAfterLayout, 20);
                this.oneTimeRunnableAfterLayout = null;
            }
            setSizeChangedBeforeRunnable(false);
        }
    }

    /**
     * Setter for rootScrollView
     */
    public void setRootScrollView(RootScrollView rootScrollView) {
        this.rootScrollView = rootScrollView;
    }

    /**
     * Setter for rootViewerController
     */
    public void setRootViewerController(DocumentViewerController rootViewerController) {
        this.rootViewerController = rootViewerController;
    }

    /**
     * Setter for sizeChangedBeforeRunnable
     */
    public void setSizeChangedBeforeRunnable(boolean b) {
        sizeChangedBeforeRunnable = b;
    }

    public class RootScrollView extends ContainerView implements ChildContainer {
        public RootScrollView(Context context) {
            super(context);
        }

        @Override
        public void clearState() {
        }

        @Override
        public void addChild(Clearable object) {
            ViewGroup.LayoutParams lp = getRootViewerController().buildLayoutParams(object);
            addView((View) object, lp);
        }
    }

    @Override
    public void addChild(Clearable object) {
        ViewGroup.LayoutParams lp = getRootViewerController().createChildLayoutParams(object);
        // The top controller's view is inserted at the scroll view's index, just below the scroll
        // view. Any other view is appended and draws above everything added before it.
        ControllerNode top = rootViewerController.topController;
        if (top != null && object == top.getPrimaryView()) {
            this.addView((View) object, indexOfChild(rootScrollView), lp);
        } else {
            this.addView((View) object, lp);
        }
    }

    public ViewGroup.LayoutParams createElementLayoutParams(Clearable elementView) {
        // The element is not consulted; every element gets 1x1 FrameLayout params.
        return new FrameLayout.LayoutParams(1, 1);
    }


    public void addGraphTooltipView(final View view) {
        // Only GraphTooltipViewerContainer instances are added, and they fill the whole container.
        // Other views are ignored.
        if (view instanceof GraphTooltipViewerContainer) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            this.addView(view, layoutParams);
            this.graphTooltipViewerContainer = view;
        }
    }

    public void removeGraphTooltipView(View view) {
        if (view instanceof GraphTooltipViewerContainer) {
            this.removeView(view);
            this.graphTooltipViewerContainer = null;
        }
    }

    /**
     * Set this layout's state according to the given flag.
     */
    public void setLayoutEnabled(boolean layoutEnabled) {
        this.layoutEnabled = layoutEnabled;
    }

    @Override
    public void clearState() {
    }

    /**
     * Add a view to the top of root viewer container
     * @param overlayView the view to add
     * @param lp the layout parametesr of the added view
     */
    public void addOverlayView(View overlayView, RelativeLayout.LayoutParams lp) {
        // Make sure the overlay view is displayed on top. The Z value only works for Lollipop and onwards.
        overlayView.setZ(255);
        this.addView(overlayView, lp);

        // This flag is never cleared in this class, even if the overlay is later removed.
        overlayAdded = true;
    }

    /**
     * Judgement function of whether the size change is due to HUD animation
     */
    private void scheduleSizeAdjustment(Activity activity, int width, int height, int lastWidth, int lastHeight,
                                                 Point lastSize2, Point currentSize2) {
        // A change counts as a HUD animation under four conditions. The view changed along exactly
        // one axis, by the same amount as the screen. That amount is more than the status bar
        // height and at most a quarter of the screen height, and the quarter-height bound applies
        // to width changes too. Example: with a 24 px status bar and a 1920 px screen height, the
        // accepted range is 25 to 480. A height change of 100, matched by a screen height change
        // of 100 and no width change, qualifies; a change of 24 or 500 does not.
        boolean isHudAnimation = false;
        if (width > 0 && height > 0 && lastWidth > 0 && lastHeight > 0 && lastSize2 != null && currentSize2 != null) {
            int diffX = Math.abs(width - lastWidth);
            int diffY = Math.abs(height - lastHeight);
            int sizeDiffX = Math.abs(lastSize2.x - currentSize2.x);
            int sizeDiffY = Math.abs(lastSize2.y - currentSize2.y);

            int threadshold = ScreenUtils.getStatusBarHeight(activity);
            int minThreadshold = ScreenUtils.getScreenHeight(activity) / 4;

            if ((diffX == sizeDiffX && diffY == sizeDiffY && diffX == 0 && diffY > threadshold && diffY <= minThreadshold)
                    || (diffX == sizeDiffX && diffY == sizeDiffY && diffX > threadshold && diffX <= minThreadshold && diffY == 0)) {
                isHudAnimation = true;
            }
        }

        if (isHudAnimation) {
            final DocumentViewerController controller = getRootViewerController();
            Activity context2 = controller == null ? null : controller.getActivityCompat();
            // The layout refresh waits until the document is ready, and happens only inside a
            // DocumentViewerActivity.
            if (context2 != null && context2 instanceof DocumentViewerActivity) {
                ((DocumentViewerActivity) context2).runWhenDocumentReady(new Runnable() {
                    @Override
                    public void run() {
                        controller.refreshLayout();
                    }
                });
            }
        }
    }
}
