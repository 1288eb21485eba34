/*
 * Scrolling container for grid content whose size is set with setContentSize instead of measured
 * from its children. Children are measured with no size limit and laid out at the origin, except
 * GridCell3 cells, which place themselves. Touch input passes through onInterceptTouchEvent, which
 * claims a gesture once it moves past the touch slop, and then onTouchEvent, which scrolls with
 * overScrollBy, pulls the edge glows and starts a fling when the finger lifts. computeScroll then
 * moves the fling one frame at a time through the same overScrollBy path, and onOverScrolled
 * applies the position. The programmaticScroll flag marks scrolls started by scrollContentTo so
 * that onScrollChanged reports only touch-driven scrolls to the listener.
 */
package com.ralrerix.android.ui.view.grid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.EdgeEffect;
import android.widget.OverScroller;

import com.ralrerix.android.ui.view.HitBoundTarget;
import com.ralrerix.android.ui.view.HitBoundUtils;

public class GridScrollView extends ViewGroup implements HitBoundTarget {

    public GridScrollView(Context context) {
        this(context, null);
    }

    public GridScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.scrollViewStyle);
    }

    public GridScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * setWillNotDraw(false) is needed so that draw runs and can paint the edge glows over the
     * children. The edge effects themselves are created in setOverScrollMode, not here.
     */
    private void init() {
        setLayoutParams(new ViewGroup.LayoutParams(
                LayoutParams.FILL_PARENT, 
                LayoutParams.FILL_PARENT));

        listener = null;
        programmaticScroll = false;
        scroller = new OverScroller(getContext());
        setWillNotDraw(false);
        final ViewConfiguration configuration = ViewConfiguration.get(getContext());
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        overscrollDistance = configuration.getScaledOverscrollDistance();
        overflingDistance = configuration.getScaledOverflingDistance();
        this.setContentDescription("CustScrollView");
    }
    
    /**
     * After setContentSize these are at least the layout width and height, so content is never
     * reported smaller than the frame.
     */
    private int contentWidth;
    private int contentHeight;
 
    private VelocityTracker velocityTracker;
    private float lastTouchY;
    private float lastTouchX;
    /**
     * Shared by both touch handlers, so a drag begun during interception carries on in
     * onTouchEvent.
     */
    private boolean dragging = false;

    private EdgeEffect leftEdge;
    private EdgeEffect topEdge;
    private EdgeEffect rightEdge;
    private EdgeEffect bottomEdge;

    private int touchSlop;
    private int minFlingVelocity;
    private int maxFlingVelocity;

    private OverScroller scroller;
    private int overscrollDistance;
    private int overflingDistance;
    
    /**
     * Set by scrollContentTo and cleared at the start of each touch handler. It stays true until
     * the next touch, so several programmatic scrolls in a row are all kept from the listener.
     */
    public boolean programmaticScroll;
    public Rect frame = new Rect();

    public ScrollListener listener;

    public interface ScrollListener {
    	public void onScrolled(GridScrollView scrolledView);
    }
    
	/**
	 * Called on ACTION_DOWN so that velocity from an earlier gesture does not affect a fling.
	 */
	private void resetVelocityTracker() {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		} else {
			velocityTracker.clear();
		}
	}
	
	/**
	 * Requests a velocity tracker if required.
	 */
	private void ensureVelocityTracker() {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
	}
	
	/**
	 * Recycles the velocity tracker, if there is one.
	 */
	private void recycleVelocityTracker() {
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}
	
    /**
     * Marks the scroll as programmatic before moving, so onScrollChanged does not call the
     * listener for it.
     */
    public void scrollContentTo(int x, int y, boolean animated) {
    	programmaticScroll = true;
    	
    	if (animated) {
    		smoothScrollTo(x, y); 
    	} else {
    		scrollTo(x, y);
    	}
    }
    
    /**
     * Sizes smaller than the layout params are raised to them. For example, with a layout width of
     * 800 and content 500 wide, contentWidth becomes 800, which leaves no horizontal range when
     * the view is 800 wide with no padding. Before setFrame the params are FILL_PARENT, which is
     * negative, so any non-negative size is kept as given.
     */
    public void setContentSize(int width, int height) {
        this.contentWidth = width;
        if (contentWidth < getLayoutParams().width) {
            contentWidth = getLayoutParams().width;
        }
        
        contentHeight = height;
        if (contentHeight < getLayoutParams().height) {
            contentHeight = getLayoutParams().height;
        }
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#computeHorizontalScrollRange()
     */
    @Override
    protected int computeHorizontalScrollRange(){
        int x = contentWidth;
        
        return x;
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#computeScroll()
     */
    @Override
    public void computeScroll() {
        // Runs each frame while the OverScroller is animating. The step from the current scroll to
        // the scroller position goes through overScrollBy, and onOverScrolled then applies it. An
        // edge absorbs the fling velocity only on the frame when the position first crosses a
        // bound. For example, with rangeX 200, oldX 190 and x 215, the right edge absorbs it.
        if (scroller.computeScrollOffset()) {
            final int oldX = getScrollX();
            final int oldY = getScrollY();
            final int x = scroller.getCurrX();
            final int y = scroller.getCurrY();

            if ((oldX != x) || (oldY != y)) {
                final int rangeX = getHorizontalScrollRange();
                final int rangeY = getVerticalScrollRange();
                final int overScrollMode = getOverScrollMode();

                final boolean canOverscroll = 
                        overScrollMode == OVER_SCROLL_ALWAYS ||
                        (overScrollMode == OVER_SCROLL_IF_CONTENT_SCROLLS &&
                        (rangeX > 0 || rangeY > 0));

                overScrollBy((x - oldX), (y - oldY), oldX, oldY, Math.max(0, rangeX), Math.max(0, rangeY),
                        overflingDistance, overflingDistance, false);

                if (canOverscroll) {
                    if (x < 0 && oldX >= 0) {
                        leftEdge.onAbsorb((int) scroller.getCurrVelocity());
                    } else if (x > rangeX && oldX <= rangeX) {
                        rightEdge.onAbsorb((int) scroller.getCurrVelocity());
                    }

                    if (y < 0 && oldY >= 0) {
                        topEdge.onAbsorb((int) scroller.getCurrVelocity());
                    } else if (y > rangeY && oldY <= rangeY) {
                        bottomEdge.onAbsorb((int) scroller.getCurrVelocity());
                    }
                }
            }
            // awakenScrollBars invalidates only when it shows the scrollbars, so otherwise a
            // redraw is posted to keep the animation going.
            if (!awakenScrollBars()) {
                postInvalidate();
            }
        }
    }
    
    /*
     * (non-Javadoc)
     * @see android.view.View#computeVerticalScrollRange()
     */
    @Override
    protected int computeVerticalScrollRange() {
        int y = contentHeight;

        return y;
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#draw(android.graphics.Canvas)
     */
    @Override
    public void draw(Canvas canvas) {
        // Edge glows are drawn after the content. Each EdgeEffect draws along its top edge, so the
        // canvas is rotated and moved to put it on the right side. Checking only leftEdge and
        // topEdge covers all four, because setOverScrollMode creates and clears them together.
        super.draw(canvas);
        if (leftEdge != null) {
            final int scrollX = getScrollX();
            if (!leftEdge.isFinished()) {
                final int restoreCount = canvas.save();
                final int height = getHeight() - getPaddingTop() - getPaddingBottom();

                canvas.rotate(270);
                // After the 270 degree turn, x runs along the view height. Math.min(0, scrollX)
                // keeps the left glow with the content while it is overscrolled past 0.
                canvas.translate(-height + getPaddingTop() - getScrollY(), Math.min(0, scrollX));
                leftEdge.setSize(height, getWidth());
                if (leftEdge.draw(canvas)) {
                    postInvalidate();
                }
                canvas.restoreToCount(restoreCount);
            }
            if (!rightEdge.isFinished()) {
                final int restoreCount = canvas.save();
                final int width = getWidth();
                final int height = getHeight() - getPaddingTop() - getPaddingBottom();

                canvas.rotate(90);
                canvas.translate(-getPaddingTop() + getScrollY(),
                        -(Math.max(getHorizontalScrollRange(), scrollX) + width));
                rightEdge.setSize(height, width);
                if (rightEdge.draw(canvas)) {
                    postInvalidate();
                }
                canvas.restoreToCount(restoreCount);
            }
        }

        if (topEdge != null) {
            final int scrollY = getScrollY();
            if (!topEdge.isFinished()) {
                final int restoreCount = canvas.save();
                final int width = getWidth() - getPaddingLeft() - getPaddingRight();

                canvas.translate(getPaddingLeft() + getScrollX(), Math.min(0, scrollY));
                topEdge.setSize(width, getHeight());
                if (topEdge.draw(canvas)) {
                    postInvalidate();
                }
                canvas.restoreToCount(restoreCount);
            }
            if (!bottomEdge.isFinished()) {
                final int restoreCount = canvas.save();
                final int width = getWidth() - getPaddingLeft() - getPaddingRight();
                final int height = getHeight();

                // The bottom glow is moved below max(range, scrollY) and then turned 180 degrees
                // so it faces upward from the bottom edge.
                canvas.translate(-width - getScrollX() + getPaddingLeft(),
                        Math.max(getVerticalScrollRange(), scrollY) + height);
                canvas.rotate(180, getScrollX() + width, 0);
                bottomEdge.setSize(width, height);
                if (bottomEdge.draw(canvas)) {
                    postInvalidate();
                }
                canvas.restoreToCount(restoreCount);
            }
        }
    }
    
    public int getContentHeight() {
        return contentHeight;
    }

    public int getContentWidth() {
        return contentWidth;
    }

    /**
     * Content width minus the width inside the padding. It can be negative when the content fits,
     * which is why callers clamp it with Math.max(0, ...). For example, content 1200 in an
     * 800-wide view with 10 padding on each side gives 1200 - 780 = 420.
     */
    public int getHorizontalScrollRange() {
        int width = getWidth() - getPaddingRight() - getPaddingLeft();
        int horizontalRange = contentWidth - width;
        
        return horizontalRange;
    }
    
    public int getVerticalScrollRange() {
        int height = getHeight() - getPaddingBottom() - getPaddingTop();
        int verticalRange = contentHeight - height;
        
        return verticalRange;
    }
    
    
    /*
     * (non-Javadoc)
     * @see android.view.ViewGroup#onInterceptTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        
        // programmaticScroll is cleared because any touch from here on is a user scroll. A MOVE
        // during a drag that is already running is claimed before the popover check, so an open
        // GridActionPopover only stops new gestures from being claimed.
        int action = event.getAction();
        this.programmaticScroll = false;
        
        if (!canScroll()) {
            return false;
        }
        
        if ((action == MotionEvent.ACTION_MOVE) && (dragging)) {
            return true;
        }
        
        final float y = event.getY();
        final float x = event.getX();
        
        if (GridActionPopover.visibleCount > 0) {
            return false;
        }
        
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                // Distances are measured from the DOWN point, or from the last point that started
                // a drag. Passing touchSlop on either axis takes the gesture away from the
                // children.
                final int yDiff = (int) Math.abs(y - lastTouchY);
                final int xDiff = (int) Math.abs(x - lastTouchX);
                
                if ((yDiff > touchSlop) || (xDiff > touchSlop)) {
                    dragging = true;
                    lastTouchX = x;
                    lastTouchY = y;
                    
                    ensureVelocityTracker();
                    velocityTracker.addMovement(event);
                }
                break;

            case MotionEvent.ACTION_DOWN:
                lastTouchY = y;
                lastTouchX = x;
                resetVelocityTracker();
                velocityTracker.addMovement(event);
                // A touch that lands during a fling is claimed at once, so the finger stops and
                // takes over the scroll. The parent is told not to intercept for the rest of this
                // gesture.
                dragging = !scroller.isFinished();
                getParent().requestDisallowInterceptTouchEvent(true);
                break;

            case MotionEvent.ACTION_UP:
                dragging = false;
                break;
                
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        
        return dragging;
    }

    /*
     * (non-Javadoc)
     * @see android.view.ViewGroup#onLayout(boolean, int, int, int, int)
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int count = getChildCount();

        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);

            if (child.getVisibility() != View.GONE) {
                // Matches the exact class GridCell3, so subclasses are laid out at the origin like
                // other children.
                if (child.getClass().equals(GridCell3.class)) {
                    ((GridCell3)child).layoutCell();
                } else {
                    child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // UNSPECIFIED lets each child take its full natural size regardless of the viewport, since
        // scrolling shows the rest.
        int width = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int height = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        int childCount = getChildCount();

        for (int i = 0; i < childCount; i++) {
            getChildAt(i).measure(width, height);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#onOverScrolled(int, int, boolean, boolean)
     */
    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        // During a fling, hitting a bound makes the scroller spring back into 0..range instead of
        // resting overscrolled. The new position is applied either way.
        if (!scroller.isFinished()) {
            if (clampedX || clampedY) {
                scroller.springBack(scrollX, scrollY, 0, Math.max(0, getHorizontalScrollRange()), 0, Math.max(0, getVerticalScrollRange()));
            }
        }

        scrollTo(scrollX, scrollY);
        awakenScrollBars();
    }
    
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
    	super.onScrollChanged(l, t, oldl, oldt);
    	
    	// listener is called without a null check, so it must be set before any touch-driven
    	// scroll.
    	if (!programmaticScroll) {
    		listener.onScrolled(this);
    	}
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        this.programmaticScroll = false;
        
        HitBoundUtils.setHitBoundAndIntercept(this, false);
        // A DOWN with edge flags set is not treated as a scroll. Every event of a scroll gesture
        // is added to the tracker, so the fling velocity reflects the whole drag.
        if (canScroll() && !((event.getAction() == MotionEvent.ACTION_DOWN) && (event.getEdgeFlags() != 0))) {
            if (velocityTracker == null) {
                velocityTracker = VelocityTracker.obtain();
            }
            velocityTracker.addMovement(event);
 
            int action = event.getAction();
            float y = event.getY();
            float x = event.getX();
            
            switch (action) {

                case MotionEvent.ACTION_DOWN:
                    if (!scroller.isFinished()) {
                        scroller.abortAnimation();
                    }
                    lastTouchY = y;
                    lastTouchX = x;
                    break;

                case MotionEvent.ACTION_MOVE:
                    // The delta is the previous position minus the current one, so a finger moving
                    // left scrolls the content right. For example, with lastTouchX 300 and x 280,
                    // deltaX is 20. The move also dismisses the action popover, and the cast
                    // requires the parent to be a GridViewer.
                    final int deltaX = (int) (lastTouchX - x);
                    final int deltaY = (int) (lastTouchY - y);
                    lastTouchX = x;
                    lastTouchY = y;
                    
                    // Passes the distance still left to scroll toward the right and bottom ends.
                    HitBoundUtils.computeHitBound(this, deltaX, deltaY, getHorizontalScrollRange() - getScrollX(), getVerticalScrollRange() - getScrollY());
                    
                    if (!dragging && (Math.abs(deltaX) > touchSlop || (Math.abs(deltaY) > touchSlop))) {
                        dragging = true;
                    }
                    final int oldX = getScrollX();
                    final int oldY = getScrollY();
                    final int rangeX = getHorizontalScrollRange();
                    final int rangeY = getVerticalScrollRange();

                    final int overscrollMode = getOverScrollMode();
                    final boolean canOverscroll = 
                            overscrollMode == OVER_SCROLL_ALWAYS ||
                            (overscrollMode == OVER_SCROLL_IF_CONTENT_SCROLLS &&
                            (rangeX > 0 || rangeY > 0));

                    // The final true marks this as touch input, so the scroll can pass the bounds
                    // by up to overscrollDistance. onOverScrolled then applies the result.
                    overScrollBy(deltaX, deltaY, getScrollX(), getScrollY(), Math.max(0, rangeX), Math.max(0, rangeY), overscrollDistance, overscrollDistance, true);

                    if (canOverscroll) {
                        // When a move would pass a bound, that edge is pulled by the move as a
                        // fraction of the view size and the opposite edge is released, so the two
                        // glows never pull at the same time.
                        if ((oldX + deltaX) < 0) {
                            leftEdge.onPull((float) deltaX / getWidth());
                            if (!rightEdge.isFinished()) {
                                rightEdge.onRelease();
                            }
                        } else if ((oldX + deltaX) > rangeX) {
                            rightEdge.onPull((float) deltaX / getWidth());
                            if (!leftEdge.isFinished()) {
                                leftEdge.onRelease();
                            }
                        }

                        if ((oldY + deltaY) < 0) {
                            topEdge.onPull((float) deltaY / getHeight());
                            if (!bottomEdge.isFinished()) {
                                bottomEdge.onRelease();
                            }
                        } else if ((oldY + deltaY) > rangeY) {
                            bottomEdge.onPull((float) deltaY / getHeight());
                            if (!topEdge.isFinished()) {
                                topEdge.onRelease();
                            }
                        }

                        if ((leftEdge != null && !leftEdge.isFinished()) || (topEdge != null && !topEdge.isFinished()) || (rightEdge != null && !rightEdge.isFinished()) || (bottomEdge != null && !bottomEdge.isFinished())) {
                             postInvalidate();
                        } 
                    }
                    
                    ((GridViewer)this.getParent()).getGridViewerController().dismissActionPopover();
                    
                    break;

                case MotionEvent.ACTION_UP:
                    final VelocityTracker velocityTracker = this.velocityTracker;
                    // Velocity is in pixels per second, capped at maxFlingVelocity. A fling starts
                    // if either axis passes the minimum.
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);

                    final int initialXVelocity = (int) velocityTracker.getXVelocity();
                    final int initialYVelocity = (int) velocityTracker.getYVelocity();
                    if (Math.abs(initialXVelocity) > minFlingVelocity || Math.abs(initialYVelocity) > minFlingVelocity) {
                        // Velocities are negated because scrolling moves opposite to the finger.
                        // For example, a swipe left at -1500 px/s flings the scroll position right
                        // at +1500.
                        fling(-initialXVelocity, -initialYVelocity);
                    }

                    recycleVelocityTracker();
                    if (leftEdge != null) {
                        leftEdge.onRelease();
                    }
                    if (topEdge != null) {
                        topEdge.onRelease();
                    }
                    if (rightEdge != null) {
                        rightEdge.onRelease();
                    }
                    if (bottomEdge != null) {
                        bottomEdge.onRelease();
                    }
                    
                    dragging = false;
                    // Releases the hold set on ACTION_DOWN so the parent may intercept later
                    // gestures.
                    getParent().requestDisallowInterceptTouchEvent(false);
                    break;

                case MotionEvent.ACTION_CANCEL:
                    recycleVelocityTracker();
                    dragging = false;
                    break;
            }

            return true;
        } else {
        	// When the content cannot scroll, the hit-bound helper is told to intercept. A tap
        	// that lifts outside every cell closes the action popover.
        	HitBoundUtils.setHitBoundAndIntercept(this, true);
        	
        	if (event.getAction() == MotionEvent.ACTION_UP) {
        		GridCell3 cell = findCellAt(event.getX(), event.getY());
        		
        		if (cell == null) {
        			((GridViewer)this.getParent()).getGridViewerController().dismissActionPopover();
        		}
        	}
        }
        
        
        return false;
    }
    
    /**
     * frame starts as an empty Rect, so oldRect is non-null on the first call. An equal frame only
     * requests a layout pass; a different one resizes the layout params, and setContentSize uses
     * those params as its minimum.
     */
    public void setFrame(Rect rect) {
        Rect oldRect = this.frame;
        this.frame = rect;
        
        if ((oldRect != null) && (this.frame.equals(oldRect))) {
        	requestLayout();
        } else {
        	ViewGroup.LayoutParams layoutParams = getLayoutParams();
        	layoutParams.width = this.frame.width();
        	layoutParams.height = this.frame.height();
        	setLayoutParams(layoutParams);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#setOverScrollMode(int)
     */
    @Override
    public void setOverScrollMode(int mode) {
        // Edge effects exist only while over-scroll is allowed. They are created once and reused,
        // and dropped for OVER_SCROLL_NEVER.
        if (mode != OVER_SCROLL_NEVER) {
            final Context context = getContext();
            
            if (leftEdge == null) {
                leftEdge = new EdgeEffect(context);
            }
            
            if (topEdge == null) {
                topEdge = new EdgeEffect(context);
            }
            
            if (rightEdge == null) {
                rightEdge = new EdgeEffect(context);
            }
            
            if (bottomEdge == null) {
                bottomEdge = new EdgeEffect(context);
            }
        } else {
            leftEdge = null;
            topEdge = null;
            rightEdge = null;
            bottomEdge = null;
        }
        super.setOverScrollMode(mode);
    }

    private boolean canScroll() {
    	// Content plus padding is compared with the view size on each axis. For example, a view
    	// 600 high with content 550 and padding 30 + 30 needs 610, so it can scroll.
    	return ((getHeight() < (contentHeight + getPaddingTop() + getPaddingBottom())) || (getWidth() < (contentWidth + getPaddingLeft() + getPaddingRight())));
    }
    
    public final void smoothScrollTo(int x, int y) {
        smoothScrollBy(x - getScrollX(), y - getScrollY());
    }
    
    public GridCell3 findCellAt(float x, float y) {
    	// Changes view coordinates into content coordinates by adding the scroll offset. The first
    	// GridCell3 in child order whose bounds contain the point, edges included, is returned;
    	// other children at that point are skipped, and null means no cell.
    	float dx = x + getScrollX();
    	float dy = y + getScrollY();
    	GridCell3 cell = null;
    	
		for (int i = 0; i < this.getChildCount(); i++) {
			View v = getChildAt(i);
			if ((dx >= v.getLeft()) && (dx <= v.getRight())
				&& (dy >= v.getTop()) && (dy <= v.getBottom())) {
					if (v instanceof GridCell3) {
						cell = (GridCell3)v;
						break;
					}
			}
		}
		
		return cell;
    }
    
    /**
     * Starts a fling of the scroll view with the given initial velocities.
     *
     * @param velocityX the initial velocity in the X direction
     * @param velocityY the initial velocity in the Y direction
     */
    public void fling(int velocityX, int velocityY) {
        if (getChildCount() > 0) {
            // The fling is bounded to 0..range on each axis. The posted redraw starts the
            // computeScroll loop that moves it.
            scroller.fling(getScrollX(), getScrollY(),
                    velocityX, velocityY,
                    0, Math.max(0, getHorizontalScrollRange()),
                    0, Math.max(0, getVerticalScrollRange())
                    );

            postInvalidate();
        }
    }

    /**
     * Like {@link View#scrollBy}, but scroll smoothly instead of immediately.
     *
     * @param dx the number of pixels to scroll by on the X axis
     * @param dy the number of pixels to scroll by on the Y axis
     */
    public final void smoothScrollBy(int dx, int dy) {
        // lastScrollTime starts at 0, so the first call animates. A call within 250 ms of the
        // previous one jumps at once and cancels any running animation, so rapid calls do not
        // stack animations.
        long duration = AnimationUtils.currentAnimationTimeMillis() - lastScrollTime;
        if (duration > 250) {
            scroller.startScroll(getScrollX(), getScrollY(), dx, dy);
            awakenScrollBars();
            invalidate();
        } else {
            if (!scroller.isFinished()) {
                scroller.abortAnimation();
            }
            scrollBy(dx, dy);
        }

        lastScrollTime = AnimationUtils.currentAnimationTimeMillis();
    }
    
    private long lastScrollTime;
    
	@Override
	public void setHitBoundType(int type) {
	}
    
}
