package com.ralrerix.android.ui.view;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.ralrerix.android.utils.logging.MstrLog;

import java.lang.reflect.Field;

/**
 * Helps a parent ViewGroup resolve nested scrolling conflicts: a move beyond the
 * touch slop is intercepted when the deepest touched child (and its ancestors up
 * to the parent) cannot scroll in the direction of the move.
 *
 * Usage:
 *
 * public class MyParent extends ViewGroup {
 *   private NestedScrollHelper nestedScrollHelper;
 *
 *   public MyParent(Context context, AttributeSet attrs){
 *     super(context, attrs);
 *
 *     nestedScrollHelper = new NestedScrollHelper(this);
 *   }
 *
 *   public boolean onInterceptTouchEvent(MotionEvent ev) {
 *     return nestedScrollHelper.interceptTouch(ev) || super.onInterceptTouchEvent(ev);
 *   }
 * }
 *
 */
public class NestedScrollHelper {
    private View targetView;
    /**
     * Minimum distance in pixels a move must cover from the recorded touch point before its
     * direction is judged. The value is scaled for the display density.
     */
    private int touchSlop;
    // state for processing touch event
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;
    private int lastTouchX;
    private int lastTouchY;
    private boolean isHorizontalIntercepted = false;
    private boolean isVerticalIntercepted = false;

    /**
     * @param targetView On which the ViewGroup holds nested scrolling capacity
     */
    public NestedScrollHelper(View targetView){
        this.targetView = targetView;
        final ViewConfiguration configuration = ViewConfiguration.get(targetView.getContext());
        touchSlop = configuration.getScaledTouchSlop();
    }

    /**
     * Note
     * We consider that multiple-finger nested scrolling is needless.
     * Therefore, this code is just for successful interception.
     */
    private void updateActivePointer(MotionEvent event) {
        // The index of the pointer that went up is packed into the action value, so it is masked
        // out and shifted down here.
        final int actionIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >>
                MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        final int pointerId = event.getPointerId(actionIndex);

        // When a pointer other than the active one goes up, nothing changes.
        if (pointerId == activePointerId){
            // This was our active pointer going up. Choose a new
            // active pointer and adjust accordingly.
            final int newPointerIndex = actionIndex == 0 ? 1 : 0;
            lastTouchX = (int) event.getX(newPointerIndex);
            lastTouchY = (int) event.getY(newPointerIndex);
            activePointerId = event.getPointerId(newPointerIndex);
        }
    }

    /**
     * @param ev
     * @return true when a move beyond the touch slop cannot be scrolled by the touched child views
     */
    public boolean interceptTouch(MotionEvent ev) {
        final int action = ev.getAction() & MotionEvent.ACTION_MASK;

        int x;
        int y;

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                x = (int) ev.getX();
                y = (int) ev.getY();

                lastTouchX = x;
                lastTouchY = y;

                isHorizontalIntercepted = false;
                isVerticalIntercepted = false;

                // ACTION_DOWN starts a gesture with a single pointer, which is always at index 0.
                activePointerId = ev.getPointerId(0);
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                final int pointerId = activePointerId;
                // After UP or CANCEL there is no active pointer, so moves are never intercepted
                // until the next ACTION_DOWN.
                if (pointerId == MotionEvent.INVALID_POINTER_ID){
                    break;
                }

                final int pointerIndex = ev.findPointerIndex(pointerId);
                if (pointerIndex == -1){
                    Log.e("NestedScrollHelper", "Invalid pointerId=" + pointerId
                            + " in onInterceptTouchEvent");
                    break;
                }

                x = (int) ev.getX(pointerIndex);
                y = (int) ev.getY(pointerIndex);

                View firstScrollView = null;
                boolean canRight = false;
                boolean canLeft = false;
                boolean canDown = false;
                boolean canUp = false;

                // The touched child is looked up again on every move, even after both axes have
                // been judged.
                firstScrollView = findDeepestTouchChild(targetView);

                // Each axis is judged at most once per gesture. Once either flag is set, this
                // block is skipped until the next ACTION_DOWN, so later moves never intercept.
                if (firstScrollView != null && !isHorizontalIntercepted && !isVerticalIntercepted) {
                    // lastTouchX is not updated on moves, so distance is measured from the down
                    // point or the last pointer change. Example: with a slop of 8 and a down at
                    // x=100, a move to x=109 differs by 9, so the horizontal direction is judged.
                    if (Math.abs(x - lastTouchX) > touchSlop) {
                        if (x > lastTouchX) { // moving to right
                            canRight = canScrollInDirection(targetView, firstScrollView, NestedScrollHelper.Direction.Right);
                        } else if (x < lastTouchX) { // moving to left
                            canLeft = canScrollInDirection(targetView, firstScrollView, NestedScrollHelper.Direction.Left);
                        }
                        isHorizontalIntercepted = true;
                    }

                    if (Math.abs(y - lastTouchY) > touchSlop) {
                        if (y > lastTouchY) { // moving down
                            canDown = canScrollInDirection(targetView, firstScrollView, NestedScrollHelper.Direction.Down);
                        } else { // moving up
                            canUp = canScrollInDirection(targetView, firstScrollView, NestedScrollHelper.Direction.Up);
                        }
                        isVerticalIntercepted = true;
                    }

                    // An axis still within the slop leaves its flags false. The gesture is taken
                    // only when some axis passed the slop and no checked direction can scroll.
                    if ((Math.abs(x - lastTouchX) > touchSlop || Math.abs(y - lastTouchY) > touchSlop)
                            && !(canLeft || canRight || canUp || canDown)) {
                        return true;
                    }
                }
                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // A newly pressed pointer becomes the active one, and the baseline moves to its
                // position.
                final int actionIndex = ev.getActionIndex();

                lastTouchX = (int) ev.getX(actionIndex);
                lastTouchY = (int) ev.getY(actionIndex);
                activePointerId = ev.getPointerId(actionIndex);
                break;

            case MotionEvent.ACTION_POINTER_UP:
                updateActivePointer(ev);

                // Re-reads the active pointer's position. If that pointer cannot be found in this
                // event, the earlier baseline is kept.
                try {
                    final int pointerIndex = ev.findPointerIndex(activePointerId);
                    lastTouchX = (int) ev.getX(pointerIndex);
                    lastTouchY = (int) ev.getY(pointerIndex);
                } catch (IllegalArgumentException e) {
                    MstrLog.ignoreThrowable(e);
                }
                break;
        }

        return false;
    }

    // event which can not be intercepted in onInterceptTouchEvent will flood into deeper child View
    // the task here is to decide which View should receive the event

    private boolean canScrollInDirection(View container, View containee, NestedScrollHelper.Direction direction) {
        // Walks up from the touched child and stops at the container, so the container's own
        // scrolling never counts. A null parent also ends the walk with false.
        if (containee == null || containee == container) {
            return false;
        }

        boolean canScroll = false;

        switch (direction) {
            // Direction names the finger's movement, and content scrolls the opposite way. A
            // finger moving left needs content further to the right, so the positive direction is
            // checked.
            case Left:
                canScroll = containee.canScrollHorizontally(1);
                break;
            case Right:
                canScroll = containee.canScrollHorizontally(-1);
                break;
            case Up:
                canScroll = containee.canScrollVertically(1);
                break;
            case Down:
                canScroll = containee.canScrollVertically(-1);
                break;
        }

        if (canScroll) {
            return canScroll;
        }

        // Assumes every parent between the touched child and the container is a View.
        return canScrollInDirection(container, (View) containee.getParent(), direction);
    }

    /**
     * 查找ViewGroup中deepest touch child的View
     */
    private View findDeepestTouchChild(View parent) {

        int count = 0;
        View current = parent;
        while (true) {
            try {
                // An exception in the loop ends the search with no child. This cap ensures the
                // loop ends within 100 passes either way.
                if (count++ >= 100) {

                    return current;
                }
                if (!(current instanceof ViewGroup)) {
                    return current;
                } else {
                    // first we try to use mFirstTouchTarget, it works in most case
                /* ViewGroup.TouchTarget */
                    Field f = ViewGroup.class.getDeclaredField("mFirstTouchTarget");
                    f.setAccessible(true);
                    Object mTouchTarget = f.get(current);
                    // With no touch target, no child took the gesture, so current is the deepest.
                    if (mTouchTarget == null) {
                        return current;
                    }

                    f = mTouchTarget.getClass().getDeclaredField("child");
                    f.setAccessible(true);
                    Object child = f.get(mTouchTarget);
                    if (child instanceof View == false) {
                        return current;
                    }
                    current = (View) child;
                }
            } catch (Exception ex) {
                MstrLog.ignoreThrowable(ex);
                return null;
            }
        }

    }

    public enum Direction {
        Left, Right, Up, Down
    }
}
