package com.ralrerix.android.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Dims whatever lies behind it and scrolls its children so the focused descendant stays visible.
 * Touches can be passed to a TouchDelegate2.
 */
public class PopoverContainerView extends RelativeLayout {

    private final Rect visibleRect = new Rect();
    private TouchDelegate2 delegate;

    public PopoverContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // An alpha of 38 out of 255 gives a black overlay at about 15% opacity.
        setBackgroundColor(Color.argb(38, 0, 0, 0));
        setContentDescription("PopoverBackgroundContainerView");
    }

    /**
     * Returns the bounding box of all children in this view's coordinates, or an empty rect at the
     * origin when there are none. The minimums start at the width and height and the maximums at
     * 0, so a box lying wholly past those edges is stretched to reach them.
     */
    private Rect getChildrenRange() {
        Rect rect = new Rect(0, 0, 0, 0);
        if (getChildCount() > 0) {
            int left = getWidth();
            int right = 0;
            int top = getHeight();
            int bottom = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getLeft() < left) {
                    left = child.getLeft();
                }
                if (child.getRight() > right) {
                    right = child.getRight();
                }
                if (child.getTop() < top) {
                    top = child.getTop();
                }
                if (child.getBottom() > bottom) {
                    bottom = child.getBottom();
                }
            }
            rect.left = left;
            rect.top = top;
            rect.right = right;
            rect.bottom = bottom;
        }
        return rect;
    }

    /**
     * Returns the vertical scroll that brings the rectangle (in this view's coordinates) on
     * screen; positive scrolls down. Example: height 800, scrollY 0, no fading edge, rect
     * 900–1000, content bottom 1500: delta is 1000 − 800 = 200, below the 700 left to the bottom,
     * so 200.
     */
    protected int computeScrollDelta(Rect rectangle) {
        int childCount = getChildCount();
        if (childCount == 0) {
            return 0;
        }
        int height = getHeight();
        int screenTop = getScrollY();
        int screenBottom = screenTop + height;
        int fadingEdge = getVerticalFadingEdgeLength();
        Rect contentRange = getChildrenRange();
        // The fading edge narrows the usable band only when the rect does not start at the top or
        // end at the content height.
        if (rectangle.top > 0) {
            screenTop += fadingEdge;
        }
        if (rectangle.bottom < contentRange.height()) {
            screenBottom -= fadingEdge;
        }
        int scrollYDelta = 0;

        // A rect that overhangs both edges, or already fits, gives 0. Downward scrolls are capped
        // at the content bottom, and upward scrolls never take scrollY below 0.
        if ((rectangle.bottom > screenBottom) && (rectangle.top > screenTop)) {
            // need to move down to get it in view: move down just enough so that the entire rectangle is in view (or at least the first screen size chunk).

            if (rectangle.height() > height) {
                // just enough to get screen size chunk on
                scrollYDelta += (rectangle.top - screenTop);
            } else {
                // get entire rect at bottom of screen
                scrollYDelta += (rectangle.bottom - screenBottom);
            }

            // make sure we aren't scrolling beyond the end of our content
            int bottom = contentRange.bottom;
            int distanceToBottom = bottom - screenBottom;
            scrollYDelta = Math.min(scrollYDelta, distanceToBottom);

        } else if ((rectangle.top < screenTop) && (rectangle.bottom < screenBottom)) {
            // need to move up to get it in view: move up just enough so that
            // entire rectangle is in view (or at least the first screen
            // size chunk).

            if (rectangle.height() > height) {
                // screen size chunk
                scrollYDelta -= (screenBottom - rectangle.bottom);
            } else {
                // entire rect at top
                scrollYDelta -= (screenTop - rectangle.top);
            }

            // make sure we aren't scrolling any further than the top our content
            scrollYDelta = Math.max(scrollYDelta, -getScrollY());
        }
        return scrollYDelta;
    }

    public TouchDelegate2 getDelegate() {
        return delegate;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Re-applies the current scroll through the clamping scrollTo, so a layout that shrank the
        // content leaves no out-of-range offset.
        scrollTo(getScrollX(), getScrollY());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // After a resize, scroll just enough to keep the focused descendant on screen.
        View currentFocused = findFocus();
        if ((currentFocused != null) && (this != currentFocused)) {
            // Make sure the focused view is fully visible.
            currentFocused.getDrawingRect(visibleRect);
            // The drawing rect is in the descendant's own coordinates and must be converted before
            // computing the delta.
            offsetDescendantRectToMyCoords(currentFocused, visibleRect);
            int scrollDelta = computeScrollDelta(visibleRect);
            if (scrollDelta != 0) {
                scrollBy(0, scrollDelta);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // RelativeLayout handling always runs first, and its result is kept by the final OR.
        boolean retVal = super.onTouchEvent(ev);
        boolean intercept = false;
        switch (ev.getAction()) {
            // Without a delegate a down is consumed so the rest of the gesture arrives. With one,
            // it is consumed unless the delegate returns true.
            case MotionEvent.ACTION_DOWN:{
                if (delegate != null) {
                    intercept = !delegate.onTouchIntercept(ev);
                } else {
                    intercept = true;
                }
            }
            break;
            // An up is consumed only when a delegate exists. The delegate is told of the release
            // either way.
            case MotionEvent.ACTION_UP: {
                if (delegate != null) {
                    delegate.onTouchRelease();
                    intercept = true;
                }
            }
        }
        return retVal || intercept;
    }

    @Override
    public void scrollTo(int x, int y) {
        // we rely on the fact the View.scrollBy calls scrollTo.
        if (getChildCount() > 0) {

            // With no children, scrolling is ignored entirely. Otherwise each axis is clamped to
            // the children's extent, and super runs only on an actual change.
            Rect range = getChildrenRange();

            int childWidth = range.width();
            // Padding is removed so only the space children can occupy counts.
            int parentWidth = getWidth() - getPaddingRight() - getPaddingLeft();
            x = clampScroll(x, parentWidth, childWidth);

            int childHeight = range.height();
            int parentHeight = getHeight() - getPaddingBottom() - getPaddingTop();
            y = clampScroll(y, parentHeight, childHeight);

            if (x != getScrollX() || y != getScrollY()) {
                super.scrollTo(x, y);
            }
        }
    }

    public void setDelegate(TouchDelegate2 delegate) {
        this.delegate = delegate;
    }

    /**
     * Keeps scroll within 0 and childSize − parentSize, and returns 0 when the content fits.
     * Example: parent 400, child 1000, scroll 700 gives 600.
     */
    private int clampScroll(int scroll, int parentSize, int childSize) {
        if ((parentSize >= childSize) || scroll < 0) {
            scroll = 0;
        } else if ((parentSize + scroll) > childSize) {
            scroll = childSize - parentSize;
        }
        return scroll;
    }

    public interface TouchDelegate2 {
        /**
         * Called on a down event; returning true leaves the event unconsumed by this view.
         */
        public boolean onTouchIntercept(MotionEvent ev);

        /**
         * Called on an up event.
         */
        public void onTouchRelease();
    }
}
