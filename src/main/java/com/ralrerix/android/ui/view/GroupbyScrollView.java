/*
 * Horizontal scroll container that runs its own dragging and flinging, using an OverScroller for
 * flings and a VelocityTracker for release speed. onInterceptTouchEvent claims a gesture only when
 * the child is wider than the view and the finger moves mostly sideways past the touch slop;
 * onTouchEvent then scrolls by each move's delta, clamped to the child's extent, and flings on
 * release. computeScroll steps the scroller each frame until the fling ends.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.HorizontalScrollView;
import android.widget.OverScroller;

public class GroupbyScrollView extends HorizontalScrollView {
	private int minFlingVelocity;
	private int maxFlingVelocity;
	/**
	 * Position of the last motion event.
	 */
	private float lastTouchY;

	/**
	 * Last X seen on a down or drag move; drag deltas are measured from it.
	 */
	private float lastTouchX;

	private int touchSlop;

	/**
	 * Created in initScroller; every constructor ends in the three-argument one, which calls it.
	 */
	protected OverScroller scroller;
	private boolean isDragging = false;

	private VelocityTracker velocityTracker;

	public GroupbyScrollView(Context context) {
		this(context, null);
	}

	/**
	 * Whether the child is wider than the space available in this view.
	 */
	private boolean canScroll()
    {
        View child = getChildAt(0);
        boolean getFlip = false;
        if (child != null)
        {
            int childWidth = child.getWidth();
            // True when the child's width plus this view's horizontal padding exceeds the view's
            // width; false with no child.
            if (getWidth() < childWidth + getPaddingLeft() + getPaddingRight())
            {
                getFlip = true;
            } else
            {
                getFlip = false;
            }
        }
        return getFlip;
    }

	private void initScroller() {
		scroller = new OverScroller(getContext());

		final ViewConfiguration configuration = ViewConfiguration
				.get(getContext());
		touchSlop = configuration.getScaledTouchSlop();
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();

		// Fill viewport stretches a narrow child to the view's width, in which case canScroll
		// stays false and no gestures are claimed.
		setFillViewport(true);
		setHorizontalScrollBarEnabled(true);
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
            // postInvalidate asks for another frame, so this runs again until the scroller
            // finishes.
            scrollTo(scroller.getCurrX(), scroller.getCurrY()); 
            postInvalidate();
            awakenScrollBars();
        }
	}
	
	@Override
	public void fling(int velocityX) {
		if (getChildCount() > 0) {
			int width = getWidth() - getPaddingLeft() -getPaddingRight();
			int w = getChildAt(0).getWidth();
			// Flings from the current position over X from 0 to the child's width minus the inner
			// width, never negative, with up to half the inner width of overscroll.
			scroller.fling(getScrollX(), getScrollY(), velocityX, 0, 0,
					Math.max(0, w- width), 0, 0, width/2, 0);
			postInvalidate();
			
		}
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		isDragging = false;
		final int action = event.getAction();
		// Do not intercept the touch gesture if there is no scroll in this container
		if (canScroll() == false || (event.getAction() == MotionEvent.ACTION_DOWN && event.getEdgeFlags() != 0)) {
			return false;
		}
		
		final float y = event.getY();
		final float x = event.getX();
		
        switch (action) {
        case MotionEvent.ACTION_MOVE: {
     
            final int yDiff =  (int)Math.abs(y - lastTouchY);
            final int xDiff =  (int)Math.abs(x - lastTouchX);
            // Claims the gesture only when the sideways move passes the slop and beats the
            // vertical move; lastTouchX is not updated here, so the distance is measured from the
            // down point.
            if (xDiff > touchSlop && xDiff > yDiff) {
                isDragging = true;
            }
        } break;
        case MotionEvent.ACTION_DOWN: {

            lastTouchY = y;
            lastTouchX = x;

            // A down during a running fling is claimed at once so the fling can be stopped, and
            // the parent is asked not to take the gesture.
            isDragging = !scroller.isFinished();
            this.getParent().requestDisallowInterceptTouchEvent(true);
            break;
        }

        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:

            isDragging = false;
            break;
        }

        return isDragging;
		
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (this.velocityTracker==null) {
			velocityTracker = VelocityTracker.obtain();
		}

		velocityTracker.addMovement(ev);
		final int action = ev.getAction();
		final float y = ev.getY();
		final float x = ev.getX();
		
		switch (action) {
		case MotionEvent.ACTION_MOVE:
			float deltaX = lastTouchX - x;
			lastTouchX = x;
			lastTouchY = y;
			int scrollX = getScrollX();
			int rightEdge = getWidth() - getPaddingRight();
			// The child's right edge is the far limit of scrolling.
			int scrollRange = getChildAt(0).getRight();
			
			int scrollDelta = (int)deltaX; 
			// Clamps the step to what is left on each side; e.g. width 300, no padding, scrollX
			// 100, child right 500: a 150px move right allows 500 - 400 = 100, and a 150px move
			// left allows at most -100.
			if (scrollDelta>0) {
				rightEdge += scrollX;
				int availableToScroll = scrollRange - rightEdge;
				if (availableToScroll > 0) {
					scrollDelta = Math.min(availableToScroll, scrollDelta);
				} else {
					scrollDelta = 0;
				}
			} else if (scrollDelta<0) {
				if (scrollX>0) {
					scrollDelta = Math.max( -scrollX, scrollDelta);
	
				}else {
					scrollDelta = 0;
				}
			}
			
			if (scrollDelta!=0) {
				scrollBy(scrollDelta, 0);
			}

			break;

		case MotionEvent.ACTION_DOWN:
			if (!scroller.isFinished()) {
                scroller.abortAnimation();
            }
			lastTouchX = x;
			lastTouchY = y;
			break;

		case MotionEvent.ACTION_UP:

			final VelocityTracker velocityTracker = this.velocityTracker;
            // Velocity in pixels per second, capped at the maximum fling speed; it is negated
            // because content moves opposite to the finger.
            velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);            
            int initialVelocity = (int)velocityTracker.getXVelocity();
            if ((Math.abs(initialVelocity) > minFlingVelocity) && getChildCount() > 0) {
                fling(-initialVelocity);
            }
            // The tracker is released after each gesture; the next event obtains a new one.
            if (this.velocityTracker != null) {
                this.velocityTracker.recycle();
                this.velocityTracker = null;
            }
			// Lets the parent intercept again once the finger lifts.
			this.getParent().requestDisallowInterceptTouchEvent(false);
			break;
		}
        return true;
	}

	public GroupbyScrollView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.horizontalScrollViewStyle);
	}

	public GroupbyScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initScroller();
	}

}
