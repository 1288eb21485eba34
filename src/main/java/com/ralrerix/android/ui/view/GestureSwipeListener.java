/*
 * Turns horizontal flings on a view into left or right swipe callbacks, plus a callback when a
 * gesture ends. The object is installed as a view's touch listener: onTouch hands every event to
 * an internal GestureDetector, which calls back into this same object's onFling. onFling accepts a
 * fling only when it is mostly horizontal, travels farther than the paging touch slop and is
 * faster than the minimum fling velocity. On an up or cancel event, onGestureEnd runs before the
 * detector sees the event, so it comes before any swipe callback raised by that same event.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public abstract class GestureSwipeListener extends GestureDetector.SimpleOnGestureListener implements
        View.OnTouchListener {

    private final GestureDetector gestureDetector;
    /**
     * Both thresholds are static and shared by every instance, and each constructor overwrites
     * them with the scaled values for its own context, so the most recently built listener sets
     * them for all.
     */
    private static int pagingTouchSlop = 100;
    private static int minFlingVelocity = 100;

    public GestureSwipeListener(Context context) {
        gestureDetector = new GestureDetector(context, this);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        // A convenient approximation of the touch slop that should be appropriate for a page
        // flung using an x-axis gesture (at 160dpi). Using this method on your own classes
        // is not recommended.
        pagingTouchSlop = configuration.getScaledPagingTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        float diffX = e2.getX() - e1.getX();
        float diffY = e2.getY() - e1.getY();

        // With a slop of 100 and a minimum velocity of 100, a move of -150 px in x and 40 px in y
        // at -800 px/s counts as a left swipe, while a 90 px horizontal move is rejected for
        // distance.
        if (Math.abs(diffX) > Math.abs(diffY) && Math.abs(diffX) > pagingTouchSlop
                && Math.abs(velocityX) > minFlingVelocity) {

            // horizontal swipe
            if (diffX > 0) {
                // swipe right
                onSwipeRight();
            } else {
                // swipe left
                onSwipeLeft();
            }

            return true;

        } else {
            // Leaving vertical, short or slow flings unconsumed lets the detector, and so onTouch,
            // report false for them.
            return false;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Runs on both up and cancel, so a subclass can reset its gesture state even when the
        // touch is taken away before it finishes.
        if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
            onGestureEnd();
        }
        return gestureDetector.onTouchEvent(event);
    }

    public abstract void onGestureEnd();

    public abstract void onSwipeLeft();

    public abstract void onSwipeRight();

}
