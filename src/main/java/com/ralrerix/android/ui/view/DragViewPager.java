/*
 * Vertical slide-up panel built from an inflated drag handle (infoDragView) above a ViewPager of
 * info window fragments. ViewDragHelper moves the handle, and each move is passed through
 * DragCallback into infoViewTop, which onLayout uses to place both the handle and the pager. The
 * panel settles at fixed tops: 0, the anchor at anchorPercent of the parent height, lowerTop where
 * summaryHeight pixels stay visible, and parentHeight, where it is hidden. onTouchEvent fixes each
 * gesture as horizontal or vertical after half the touch slop and then routes it either to the
 * pager or to the drag helper. Flings are snapped by GestureListener, and computeScroll drives the
 * settle animations. The pager adapter and the gesture detector are created only when the context
 * is a DocumentViewerActivity.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import com.ralrerix.android.resources.ActionPopoverAttrs;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.adapter.FragmentTabPagerAdapter;
import com.ralrerix.android.ui.controller.InfoWindowController;
import com.ralrerix.android.ui.fragment.InfoWindowFragment;

/**
 * Draggable info window panel: a drag handle view on top of a view pager holding the
 * info window contents.
 */
public class DragViewPager extends RelativeLayout implements Clearable {

    /**
     * Set on the first move past half the touch slop; null until then and reset on down and up.
     */
    private enum DragDirection{ Horizontal, Vertical };
    public static final String TAG = DragViewPager.class.getSimpleName();

    /**
     * Manages motion.
     */
    private final androidx.customview.widget.ViewDragHelper dragHelper;
    /**
     * Fraction top / verticalDragRange, 0 at the top; read only by onViewReleased when
     * anchorPercent is 0.
     */
    private float slideOffset;
    /**
     * parentHeight minus the handle's measured height, recomputed on every layout.
     */
    private int verticalDragRange;
    /**
     * Current top of the panel: starts at parentHeight (off screen) in initLayout, is updated by
     * DragCallback, and is read by onLayout.
     */
    private int infoViewTop;

    /**
     * Whether this layout has laid out views yet.
     */
    private boolean laidOut = false;

    /**
     * The only view the drag helper captures; the pager is laid out from the same top, so it
     * follows the handle.
     */
    private View infoDragView;
    private ViewPager viewPager; // contents of the info window.
    private FragmentTabPagerAdapter pagerAdapter;
    private LayoutInflater inflater;

    /**
     * The act of returning the infoView to it's original position.
     */
    public void collapse() {
        //sanity check 1:
        ViewGroup viewPager = getPager();
        // Acts only while the pager is visible; it slides to lowerTop so that only summaryHeight
        // pixels remain visible.
        if ( viewPager == null || viewPager.getVisibility() != View.VISIBLE) {
            // better to make sure than to crash.
            return;
        }

        smoothSlideTo(getLowerTop());

    }
    private DragDirection dragDirection;
    /**
     * Pointer id recorded on down; events from other pointers are ignored until up clears it.
     */
    private Integer   activePointerId;
    /**
     * True once a gesture is judged horizontal; while it is set, moves and the final up go
     * straight to the pager.
     */
    private boolean pagingEnabled;

    public ViewPager getPager() {
        return viewPager;
    }

    public FragmentTabPagerAdapter getPagerAdapter() {
        return pagerAdapter;
    }

    /**
     * sender is only logged; sliding to parentHeight puts the panel fully below the parent, after
     * which isOpen returns false.
     */
    public void hideInfoWindow (String sender) {
        Log.i(TAG, "hideInfoWindow " + sender);
        //sanity check 1:
        ViewGroup viewPager = getPager();
        if ( viewPager == null || viewPager.getVisibility() != View.VISIBLE) {
            // better to make sure than to crash.
            return;
        }

        smoothSlideTo(parentHeight);

    }

    public void setPagingEnabled(boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }

    public DragViewPager(Context context) {
        this(context, null);
    }

    private GestureDetector gestureDetector;
    private androidx.fragment.app.FragmentManager fragmentManager;
    private InfoWindowController controller;

    public InfoWindowController getController() {
        return controller;
    }

    public void setController(InfoWindowController controller) {
        this.controller = controller;
    }

    @Override
    public void clearState() {
        // Clears only this field; gestureDetector was built with the listener and still refers to
        // it.
        gestureListener = null;
    }

    /**
     * @return pixel distance from top of animation range representing anchorPercent
     * of total dragging range.
     */
    private int getAnchorPoint() {
        // Example: parentHeight 2000 and anchorPercent 30 give 600; the cast truncates any
        // fraction.
        float anchorPoint = (parentHeight *
                (float) (anchorPercent / 100.0));
        return ((int) anchorPoint);
    }
    private int getLowerTop() {
        return (lowerTop);
    }
    /**
     * The constructor overwrites this with the layout attribute, which yields 0 when the attribute
     * is absent; 0 makes onViewReleased settle by velocity instead of by anchor.
     */
    private int anchorPercent = 30;
    private int parentHeight;
    /**
     * Pixels of the panel left visible when collapsed; 0 means the handle's measured height is
     * used.
     */
    private int summaryHeight;
    private int lowerTop;

    public int getanchorPercent() {
        return anchorPercent;
    }


    public DragViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                Log.i(TAG, "page selected = " + position);
                // Forwards pager page selections to the adapter's page listeners.
                pagerAdapter.getPageListeners().notifyPageSelected(position);
            }

            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

        };
        pagingEnabled = false;
        // Attributes are read inside try, so a failure is only logged and the earlier values stay;
        // recycle in finally releases the array in both cases.
        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, ActionPopoverAttrs.DraggableInfoWindowViewer);
        try {
            anchorPercent = styledAttrs.getInteger(ActionPopoverAttrs.DraggableInfoWindowViewer_docPercent, 0);
            summaryHeight = (int) styledAttrs.getDimension(ActionPopoverAttrs.DraggableInfoWindowViewer_summaryHeight, 0);
        }catch (Exception e) {
            Log.e(TAG, "Error in getting values from layout xml");
        }finally {
            styledAttrs.recycle();
        }
        dragHelper = androidx.customview.widget.ViewDragHelper.create(this, 1f, new DragCallback());
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, inflate returns this view, so the lookups below search this
        // layout.
        ViewGroup dragInfoViewLayout = (ViewGroup)inflater.inflate(LayoutRes.drag_info_wnd, this, true);
        viewPager = (ViewPager)dragInfoViewLayout.findViewById(ViewIds.dragInfoWndViewPager);
        viewPager.addOnPageChangeListener(pageChangeListener);
        infoDragView = findViewById(ViewIds.infoDragView);
        // Outside a DocumentViewerActivity the fragment manager, gesture listener, gesture
        // detector and pager adapter all stay null.
        if (context instanceof DocumentViewerActivity) {
            fragmentManager = ((DocumentViewerActivity) context).getSupportFragmentManager();
            gestureListener = new GestureListener();
            gestureDetector = new GestureDetector(context, gestureListener);
            pagerAdapter = new FragmentTabPagerAdapter(viewPager, fragmentManager);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // parentHeight 0 means the stops were never computed; initLayout reads the parent's
        // height, and laidOut limits it to a single run.
        if (parentHeight == 0){
            initLayout();
        }
        // Both children span the full width r; the handle uses its measured height, and the pager
        // runs from the same top down to the parent's bottom.
        verticalDragRange = parentHeight - infoDragView.getMeasuredHeight();
        infoDragView.layout(
                0, infoViewTop, r, infoViewTop + infoDragView.getMeasuredHeight());
        viewPager.layout(0, infoViewTop, r, parentHeight);
    }
    private void initLayout() {
        if (!laidOut) {
            parentHeight = ((ViewGroup)getParent()).getHeight();
            if (summaryHeight == 0){
                summaryHeight = infoDragView.getMeasuredHeight();
            }
            {
                // Example: parentHeight 2000 and summaryHeight 300 give lowerTop 1700, while the
                // panel starts at 2000, fully hidden, and requestLayout re-lays it out with these
                // values.
                lowerTop = parentHeight - summaryHeight;
                infoViewTop = parentHeight;
                requestLayout();

            }
            laidOut = true;
        }
    }

    /**
     * True while the info window is on screen, i.e. not slid below the parent.
     */
    public boolean isOpen() {
        return infoDragView != null && infoDragView.getTop() < parentHeight;
    }

    public boolean isAnchored() {
        // Exact match: a top even one pixel away from the anchor counts as not anchored.
        return (getAnchorPoint() == infoDragView.getTop());
    }

    @Override
    public void computeScroll() {
        // Each step of a running settle moves the handle and triggers onViewPositionChanged;
        // invalidating keeps this going until the helper reports it is done.
        if (dragHelper.continueSettling(true)) {
            androidx.core.view.ViewCompat.postInvalidateOnAnimation(this);
        }
    }


/*
 * Collapses the info window when it is anchored, otherwise hides it.
 * */
public void onMapTouched(){
    // Map touches hide the panel unless it sits at the anchor, in which case it collapses to
    // lowerTop.
    if (isAnchored()) {
        collapse();
    }
    else {
        hideInfoWindow("DragViewPager::mapTouched");
    }
}

private String   getNextElementId() {
    return "";
}

private float touchStartX;
private float touchStartY;
/**
 * @return summary view of the cached info window fragment at the given position
 */
public View getSummaryView(int position) {
    // Casts the adapter's cached fragment at that position to InfoWindowFragment; the pager
    // adapter must exist.
    InfoWindowFragment iwFragment = (InfoWindowFragment)pagerAdapter.getCachedFragment(position);
    View summaryView = iwFragment.getHeadView();
    return (summaryView);
}

/**
 * @return body view of the cached info window fragment at the given position
 */
public View getDocumentView(int position) {
    InfoWindowFragment iwFragment = (InfoWindowFragment)pagerAdapter.getCachedFragment(position);
    View documentView = iwFragment.getBodyView();
    return (documentView);
}
/**
 * Intercepts a down event that lands on the info drag view; any other action cancels the drag helper.
 */
@Override
public boolean onInterceptTouchEvent(final MotionEvent ev)
{
    final int action = ev.getActionMasked();
    // Every action except down cancels the drag helper and defers to RelativeLayout, so the switch
    // is reached only for down, which is intercepted when it lands on the handle; this view's
    // onTouchEvent then receives the rest of the gesture.
    if (action != MotionEvent.ACTION_DOWN) {
        dragHelper.cancel();
        return super.onInterceptTouchEvent(ev);
    }
    switch (action) {
    case MotionEvent.ACTION_CANCEL:
    case MotionEvent.ACTION_UP:
        dragHelper.cancel();
        return false;
    case MotionEvent.ACTION_DOWN:
        default:
            return dragHelper.isViewUnder(infoDragView, (int) ev.getX(), (int) ev.getY());
    }

}

private boolean smoothSlideTo(int slideOffset) {
    Log.i(TAG, "smooth slide to " + slideOffset);
    Log.i(TAG, "visibility = " + getVisibility());
    // The target includes top padding; smoothSlideViewTo returns true when motion is needed, and
    // the invalidate hands the animation to computeScroll.
    final int topBound = getPaddingTop() + slideOffset;

    if (dragHelper.smoothSlideViewTo(infoDragView, infoDragView.getLeft(), topBound)) {
        androidx.core.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }
    return false;
}

/**
 * x and y are relative to this view and are converted to screen coordinates, then tested against
 * the view's screen box, inclusive at the left and top and exclusive at the right and bottom.
 */
private boolean isPointInView(View view, int x, int y) {
    int[] viewLocation = new int[2];

    //get location on screen
    view.getLocationOnScreen(viewLocation);

    int[] parentLocation = new int[2];
    this.getLocationOnScreen(parentLocation);

    // get absolute position
    int absoluteX = parentLocation[0] + x;
    int absoluteY = parentLocation[1] + y;

    return absoluteX >= viewLocation[0] &&
        absoluteX < viewLocation[0] + view.getWidth() &&
        absoluteY >= viewLocation[1] && absoluteY < viewLocation[1] + view.getHeight();
}


@Override
public boolean onTouchEvent(MotionEvent event) {
    int numPointers = event.getPointerCount();
    // Any event with more than one pointer is refused.
    if(numPointers > 1) {
        // multi-touch gestures are not handled here.
        return false;
    }
    // Only onFling returns true in GestureListener, so a vertical fling consumes its up event and
    // skips the tap and drag handling below.
    if (gestureDetector.onTouchEvent(event)){
        return(true);
    }


    // Get motion coords.
    int action = event.getAction();
    final float ev_x = event.getX();
    final float ev_y = event.getY();

    if ((activePointerId != null) &&
            (event.getPointerId(event.getActionIndex()) != activePointerId)) {
        // We only want to respond to the active pointer.
        return false;
    }

    // whether the touch lies over the info drag view
    boolean isInView = dragHelper.isViewUnder(infoDragView, (int)ev_x, (int)ev_y);

    // ACTION_MASK strips the pointer index from the action.
    switch (action & MotionEvent.ACTION_MASK) {
        // Down resets the gesture and is fed to both the drag helper and the pager, so either can
        // take over once the direction is known.
        case MotionEvent.ACTION_DOWN: {
            touchStartX = ev_x;
            touchStartY = ev_y;
            activePointerId = event.getPointerId(event.getActionIndex());
            dragDirection = null;
            setPagingEnabled(false);
            // dragHelper handles determining whether the child has captured this events.
            dragHelper.processTouchEvent(event);
            // more events for tracking.
            viewPager.onTouchEvent(event);

            break;
        }

        case MotionEvent.ACTION_UP: {
            activePointerId = null;
            float dx = ev_x - touchStartX;
            float dy = ev_y - touchStartY;
            int    slop = dragHelper.getTouchSlop();
            // A horizontal gesture ends in the pager so it can settle on a page.
            if (pagingEnabled) {
                dragDirection = null;
                setPagingEnabled(false);
                return viewPager.onTouchEvent(event);
            }
            else if ((dx*dx + dy*dy) < (slop*slop) && isInView) {
                // move with small move is a click - toggle the info window state.
                if (isAnchored()){
                    smoothSlideTo(getLowerTop());
                } else {
                    smoothSlideTo(getAnchorPoint());
                }
                return(true);
            } else if ((dragDirection != null)
                    && (dragDirection == DragDirection.Vertical)) {
                setPagingEnabled(false);
                dragDirection = null;
                dragHelper.processTouchEvent(event);
                // Passing up to the helper releases the captured handle, which runs onViewReleased
                // to pick a resting top.
                return dragHelper.shouldInterceptTouchEvent(event) || isInView;
            } else {
                dragDirection = null;
                setPagingEnabled(false);
            }
            break;
        }
        case MotionEvent.ACTION_MOVE:
        {
            Log.i(TAG, "onTouch Move");
            if (pagingEnabled) {
                return viewPager.onTouchEvent(event);
            }
            // Direction is fixed at half the touch slop, e.g. with slop 16 a move of dx 12, dy 3
            // exceeds 8 and becomes horizontal.
            final float dx = Math.abs(ev_x -touchStartX);
            final float dy = Math.abs(ev_y -touchStartY);
            final int slop = dragHelper.getTouchSlop()/2;
            if (dragDirection == null) {
                if ((dx > dy) && (dx > slop)) {
                    // Cancelling the helper stops the handle from following a sideways swipe.
                    dragDirection = DragDirection.Horizontal;
                    setPagingEnabled(true);
                    // cancel the state of the dragHelper.
                    dragHelper.cancel();
                    return(true);
                }
                else if ((dy > dx) && (dy > slop)) {
                    dragDirection = DragDirection.Vertical;
                    setPagingEnabled(false);
                    // A vertical start outside the handle goes to RelativeLayout; inside, the code
                    // falls through to the hit test at the end, and this first vertical move is
                    // not given to the drag helper.
                    if(!isPointInView(infoDragView, ((int) ev_x), ((int) ev_y))){
                        return super.onTouchEvent(event);
                    }
                }
                else {
                    // Movement still under half the slop is consumed without effect.
                    return true;
                }
            } else {
                switch (dragDirection)
                {
                    case Horizontal: {
                        if (dx > dy) {
                            return viewPager.onTouchEvent(event);
                        }
                        return super.onTouchEvent(event);
                    }

                    case Vertical: {
                        // Later vertical moves drive the captured handle.
                        dragHelper.processTouchEvent(event);
                        return true;
                    }
                    default:
                        break;
                }
            }
        }
    }
    // Operator precedence groups this as (on handle by both tests) OR inside the pager; returning
    // true keeps the rest of the gesture coming here.
    boolean handled = (isInView)&&(isPointInView(infoDragView, (int) ev_x, (int) ev_y))
        || isPointInView(viewPager, ((int)ev_x), ((int)ev_y));
    return handled;
}


/**
 * Connects ViewDragHelper to the panel: it restricts capture to the handle, clamps the vertical
 * position, and picks the resting top on release.
 */
private class DragCallback extends androidx.customview.widget.ViewDragHelper.Callback {

@Override
public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
    // Storing the top and requesting layout makes onLayout move the pager along with the handle.
    infoViewTop = top;
    slideOffset = ((float) top / verticalDragRange);
    requestLayout();
}

@Override
public boolean tryCaptureView(View child, int pointerId) {
    return child == infoDragView;
}

@Override
public int getViewVerticalDragRange(View child) {
    return verticalDragRange;
}

@Override
public int clampViewPositionVertical(View child, int top, int dy) {
    final int topBound = getPaddingTop();
    // Example: height 2000, handle height 120 and no padding limit the top to 0..1880.
    final int bottomBound = getHeight() - infoDragView.getHeight() - infoDragView.getPaddingBottom();
    return Math.min(Math.max(top, topBound), bottomBound);
}

@Override
public void onViewReleased(View releasedChild, float xvel, float yvel) {
    // With an anchor, a release between 0 and the anchor goes to the nearer of the two; any other
    // release goes to the nearer of the anchor and lowerTop, with ties going to the anchor. For
    // example, with anchor 600 and lowerTop 1700, a release at 250 settles at 0 and one at 1200
    // settles at 1700.
    int top = getPaddingTop();
    if (anchorPercent != 0)
    {
        // consider anchor:
        final int anchor = getAnchorPoint();
        int cur = infoDragView.getTop();
        if ((cur >=0) && (cur <= anchor))
        {
            // between the top and the anchor: settle on the nearer of the two.
            if ((anchor - cur) > cur){
                top = 0;
            }
            else {
                top = anchor;
            }
        }
        else if ((cur - anchor) > (getLowerTop() - cur)){
            top = getLowerTop();
        }
        else {
            top = anchor;
        }
    }
    else {
        // Without an anchor, moving down, or resting more than halfway, settles one full drag
        // range lower; otherwise it settles at the top padding.
        if (yvel > 0 || (yvel == 0 && slideOffset > 0.5f)) {
            top += verticalDragRange;
        }
    }
    // Starts the settle animation, which computeScroll advances after the invalidate.
    dragHelper.settleCapturedViewAt(releasedChild.getLeft(), top);
    invalidate();
}
}

/**
 * Built in the constructor for the gesture detector and set to null by clearState.
 */
private GestureListener gestureListener;
private class GestureListener extends GestureDetector.SimpleOnGestureListener {

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning false from onDown does not stop the detector from reporting a later fling.
        return false;
    }


    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Only flings that are mainly vertical count, and they are ignored once the gesture is
        // locked horizontal. A downward fling from above the anchor goes to the anchor, and one
        // from between the anchor and lowerTop goes to lowerTop. An upward fling from between the
        // anchor and lowerTop goes to the anchor, and one from at or above the anchor goes to 0.
        // The method returns true even when no slide starts.
        if(Math.abs(velocityY) > Math.abs(velocityX)) {

            if (dragDirection != null) {
                if (dragDirection == DragDirection.Horizontal) {
                    return false;
                }

            }

            if (velocityY > 0) {
                if ((infoDragView.getTop() >= 0) && (infoDragView.getTop() < getAnchorPoint())) {
                    smoothSlideTo(getAnchorPoint());
                } else if ((infoDragView.getTop() >= getAnchorPoint()) && (infoDragView.getTop() <= lowerTop)) {
                    smoothSlideTo(lowerTop);
                }
            } else {
                if ((infoDragView.getTop() <= lowerTop) && (infoDragView.getTop() > getAnchorPoint())) {
                    smoothSlideTo(getAnchorPoint());
                } else if (infoDragView.getTop() <= getAnchorPoint()) {
                    smoothSlideTo(0);
                }
            }

            return true;
        }
        return false;
    }

}
}
