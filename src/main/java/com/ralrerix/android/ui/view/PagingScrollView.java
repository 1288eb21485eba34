/*
 * Shows a row of pageCount equal-width pages inside one content layout that is pageCount page
 * widths wide, attaching the current, previous, next and transition views to it, each placed at
 * its index times the page width. Touch moves scroll by clamped deltas; on release getSettledPage
 * picks a page from velocity and position, and scrollToPage animates there with the Scroller over
 * 500 ms. A posted runnable then polls until the scroll lands on a whole page, reports
 * onPageSettled and lets touches through again. Call setContentPage before setPreviousPage and
 * setNextPage, since those place their views relative to currentPage.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EdgeEffect;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import com.ralrerix.android.dossier.ui.view.PagePagerHelper;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.utils.logging.MstrLog;

import java.lang.reflect.Field;

/**
 * isHitBound, required by ChildHitBoundListener, reports a hit bound whenever scrolling has been
 * turned off through setAllowScroll.
 */
public class PagingScrollView extends HorizontalScrollView implements ChildHitBoundListener  {

    /**
     * Optional source of page content: getPageContentView prefers getDelegateView, getSettledPage
     * lets canSelectPage veto a chosen page, and scrollToPage calls onDelegateSwitchEnd on a real
     * page change while paging is enabled and isDelegateEnabled returns true.
     */
    public interface ContentViewDelegate {
        View getDelegateView();
        void onDelegateSwitchEnd();
        // Returns whether the specified page index can be selected
        boolean canSelectPage(int index);
        // Returns whether the delegate is enabled for current page.
        boolean isDelegateEnabled();
    }     
    
    /**
     * Inflated views get one page; every constructor ends in the four-argument one.
     */
    public PagingScrollView(Context context, AttributeSet attrs) {
       	this(context, attrs, 1);
    }

    /**
     * Used from code with no XML attributes; overscroll glow stays off.
     */
    public PagingScrollView(Context context, int pageCount) {
       	this(context, null, pageCount);
    }
    

    /**
     * Same as the four-argument constructor with the overscroll glow disabled.
     */
    public PagingScrollView(Context context, AttributeSet attrs, int pageCount) {
    	this(context, attrs, pageCount, false);
    }
    	    

    /**
     * True from scheduleSettleCheck until the settle runnable sees the scroll resting on a whole
     * page; onTouchEvent refuses events in between.
     */
    private boolean isPageSwitching() {
        return pageBeingSwitched;
    }    

    /**
     * Built in the constructor; scheduleSettleCheck posts it and it reposts itself every
     * switchDelayMillis until the scroll lands on a page boundary.
     */
    private Runnable pageSettleRunnable;

    /**
     * Asked first in onInterceptTouchEvent; its answer is ANDed with the base scroll view's
     * answer.
     */
    private NestedScrollHelper touchInterceptor = new NestedScrollHelper(this);    
       
    /**
     * Centers the current item in its page slot on each axis where its layout params are positive
     * and smaller than the view. Example: width 1080, currentPage 2, params.width 800 gives x1 =
     * 2160 + 140 = 2300 and x2 = 3100.
     */
    private void layoutCurrentItem() {
        int width = this.getMeasuredWidth();
        int height = this.getMeasuredHeight();
        int top = 0;
        View currentItem = this.currentItem;
        if (currentItem != null) {
            int x1 = 0, x2 = 0, y1 = 0, y2 = 0;
            x1 = currentPage * width;
            x2 = x1 + width;
            y1 = top;
            y2 = y1 + height;
            // The cast requires RelativeLayout params, which updateChildLayoutParams and onMeasure
            // install on the current item.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) currentItem.getLayoutParams();
            if (params != null) {
                if (params.width > 0 && params.width < width) {
                    x1 += (width - params.width) / 2;
                    x2 = x1 + params.width;
                }
                if (params.height > 0 && params.height < height) {
                    y1 += (height - params.height) / 2;
                    y2 = y1 + params.height;
                }
            }

            currentItem.layout(x1, y1, x2, y2);
        }        
    }
        
    /**
     * Used only when layoutChildrenEnabled is set: children are positioned directly from
     * currentPage and the measured size rather than through the leftMargin values that
     * updateChildLayoutParams writes.
     */
    private void layoutContent() {
        int width = this.getMeasuredWidth();
        int height = this.getMeasuredHeight();
        int left = 0, top = 0;
        int x1 = 0, x2 = 0, y1 = 0, y2 = 0;

        // Layouts |contentView| of |PagingScrollView| which loads |currentItem|, |nextPage|, and
        // |previousPage|.
        contentView.layout(left, top, left + width * pageCount, top + height);

        // Layout previous page at (pageWidth * (currentIndex - 1))
        if (hasPreviousPage()) {
            // The previous page takes the slot one width left of the current one. Example: width
            // 1080, currentPage 1 gives 0 to 1080.
            x1 = currentPage * width;
            x2 = x1 + width;
            layoutWithEdges(previousPage, x1 - width, top, x2 - width, top + height);
        }
        // Layout next page at (pageWidth * (currentIndex + 1))
        if (hasNextPage()) {
            // The next page takes the slot one width right of the current one, e.g. 2160 to 3240
            // for width 1080 and currentPage 1.
            x1 = width * currentPage;
            x2 = x1 + width;
            layoutWithEdges(nextPage, x1 + width, top, x2 + width, top + height);
        }
        // The transition page shares the current slot; bringing it to the front lets it cover the
        // current item while a switch runs.
        if (hasTransitionPage()) {
        	 x1 = width * currentPage;
             x2 = x1 + width;        	
             layoutWithEdges(transitionPage, x1, top, x2, top + height);
             transitionPage.bringToFront(); // make sure transitionPage at the topmost        	 
        }
        // Layout the current page
        if (isChildPutToCenterEnabled()) {
            layoutCurrentItem();
        } else if (currentItem != null) {
            // Without centering, the current item is pinned to the top-left of its slot and only
            // shrunk to its params size when that is positive and smaller.
            x1 = currentPage * width;
            x2 = x1 + width;
            y1 = top;
            y2 = y1 + height;
            int right = x2;
            int bottom = y2;
            
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) currentItem.getLayoutParams();
            if (params != null) {
                if (params.width > 0 && params.width < width) {
                    right = x1 + params.width;
                }
                if (params.height > 0 && params.height < height) {
                    bottom = y1 + params.height;
                }
            }
            currentItem.layout(x1, y1, right, bottom);
            // When the current item is the scroll wrapper, its first child fills the whole page if
            // it has no params or is MATCH_PARENT on both axes; coordinates are relative to the
            // wrapper.
            if(currentItem.equals(scrollContentView) && ((ViewGroup)currentItem).getChildAt(0) != null){
            	ViewGroup viewGroup = (ViewGroup) currentItem;
            	View v = viewGroup.getChildAt(0);
            	ViewGroup.LayoutParams vParams = v.getLayoutParams();
            	if (vParams == null || (vParams.width == ViewGroup.LayoutParams.MATCH_PARENT && vParams.height == ViewGroup.LayoutParams.MATCH_PARENT)) {
            		v.layout(0, 0, width, height);
            	}
            }

        }
    }        

    /**
     * When true, onLayout positions children through layoutContent, and setLayoutParams and
     * updateChildLayoutParams stop rewriting child margins.
     */
    private boolean layoutChildrenEnabled = false;    
    /**
     * reachedLeftEdge and reachedRightEdge are set by trackDragDirection when a drag crosses the
     * current page's rest position, read by getSettledPage to block a fling, and cleared by
     * resetScrollState on ACTION_UP.
     */
    private boolean reachedLeftEdge = false;
    private boolean reachedRightEdge = false;
    /**
     * Signed offset of the current page from the scroll position at the last direction sample:
     * positive when scrolled toward the previous page, negative toward the next.
     */
    private int lastPageOffset = 0;
        
    /**
     * Only the neighbouring pages are resized here, and resizeOnConfigChange does nothing unless
     * delegate paging is active.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        resizeOnConfigChange(previousPage, currentPage - 1, newConfig);
        resizeOnConfigChange(nextPage, currentPage + 1, newConfig);        
    }
        
	@Override 
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Both answers are computed before they are combined, so the base scroll view sees every
		// event even when the helper declines.
		boolean shouldIntercept = touchInterceptor.interceptTouch(ev);
		boolean baseIntercept = interceptTouchSafely(ev);
		boolean wasBeingDragged = isDragging;
		isDragging = shouldIntercept && baseIntercept;
		// On the event that starts a drag, the pointer and position are recorded so the first move
		// in onTouchEvent measures its delta from here.
		if (!wasBeingDragged && isDragging) {
			activePointerId = ev.getPointerId(0);
			lastMotionX = ev.getX();
			lastMotionY = ev.getY();
		}
		return isDragging;
	}        
    
    /**
     * Pointer x at the last direction sample in trackDragDirection; reset to 0 by
     * resetScrollState.
     */
    private int swipeStartX;    

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // pendingPageNotify starts true in init, so the first layout reports the starting page to
        // the listener once.
        if (pendingPageNotify) {
            notifyPageChanged(currentPage);
            pendingPageNotify = false;
        }
        if (layoutChildrenEnabled) {
            layoutContent();
        }
        // Realigns the scroll to the current page, since the base layout may have changed scrollX;
        // layoutPending makes the next measure resync the current item's params.
        this.scrollTo(this.currentPage * this.getWidth(), 0);
        // need layout the children
        layoutPending = true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      
        // The view's own size comes from the measure specs, replaced by any positive width or
        // height in its layout params.
        int width = getDefaultSize(getSuggestedMinimumWidth(),
                widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(),
                heightMeasureSpec);
  
        if (getLayoutParams() != null) {
            ViewGroup.LayoutParams entireLayoutParams = getLayoutParams();
            if (entireLayoutParams.width > 0) {
                width = entireLayoutParams.width; 
            }
            if (entireLayoutParams.height > 0) {
                height = entireLayoutParams.height;      
            }
        }

        setMeasuredDimension(width, height);
        
        // Despite the names, these are plain pixel sizes taken from the specs and used as page
        // width and height below.
        int childWidthMeasureSpec = MeasureSpec.getSize(widthMeasureSpec);
        int childHeightSpec = MeasureSpec.getSize(heightMeasureSpec);

        // Measures |contentView| which loads |currentPage|, |nextPage|, and |previousPage|
        View currentPage = this.currentItem;
        
        // While the delegate is enabled, the current item's params are resynced on every measure.
        if (isDelegateReady()) {
            layoutPending = true;
        }

        if (currentPage != null && layoutPending) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) currentPage.getLayoutParams();
            // Params are rewritten when size or margin has drifted. Example: width 1080,
            // currentPage 3 needs leftMargin 3240.
            if (params != null && (params.width != childWidthMeasureSpec || 
            		params.height != childHeightSpec || 
            		params.leftMargin != this.currentPage * childWidthMeasureSpec)) 
            {
                params.width = childWidthMeasureSpec;
                params.height = childHeightSpec;
                params.leftMargin = this.currentPage * childWidthMeasureSpec;
            } else if (params == null) {
                params = new RelativeLayout.LayoutParams(childWidthMeasureSpec, childHeightSpec);
                params.leftMargin = this.currentPage * childWidthMeasureSpec;
                currentPage.setLayoutParams(params);
            }
        }
        // A ViewGroup current item makes contentView measure exactly pageCount page widths by the
        // view's height; any other item falls back to the base measure.
        if (currentPage != null && currentPage instanceof ViewGroup && layoutPending) {
            int mWidthMeasureSpec = MeasureSpec.makeMeasureSpec(width * this.pageCount, MeasureSpec.EXACTLY);
            int mHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            contentView.measure(mWidthMeasureSpec, mHeightMeasureSpec);

        } else if(currentPage != null && !(currentPage instanceof ViewGroup)){
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        }
        // Set final view position for scroller when view dimension changed
        if (!this.scroller.isFinished() && (this.scroller.getFinalX() != this.currentPage
				* childWidthMeasureSpec)) {
			// Retargets a running animation to the current page at the new width, so a size change
			// mid-animation does not leave it ending between pages.
			this.scroller.setFinalX(this.currentPage * childWidthMeasureSpec);
		}

		// Scroll current page to the edge of screen as default
		if (this.getScrollX() != this.currentPage * childWidthMeasureSpec) {
			// This uses the base class's smooth scroll, not the paging Scroller, so the settle
			// runnable is not scheduled here.
			this.smoothScrollTo(this.currentPage * childWidthMeasureSpec, 0);
            invalidate();
		}

		// Cleared so later measures skip the resync until onLayout, onSizeChanged or an enabled
		// delegate sets it again.
		layoutPending = false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // contentView is remeasured at once to pageCount times the new width, so it matches before
        // the next layout.
        int mWidthMeasureSpec = MeasureSpec.makeMeasureSpec(w * this.pageCount, MeasureSpec.EXACTLY);

        int mHeightMeasureSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
        this.contentView.measure(mWidthMeasureSpec, mHeightMeasureSpec);
        layoutPending = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns false, leaving the event unconsumed, while scrolling is off, the event carries
        // edge flags, or a page switch is still settling; every other event is consumed.
        if (!isScrollAllowed() || event.getEdgeFlags() != 0 || isPageSwitching()) {
            return false;
        }
        final int action = event.getActionMasked();
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // Stopping the animation lets a finger catch a page in motion.
                if (!this.scroller.isFinished()) {
                    this.scroller.abortAnimation();
                }
                // Remember where the motion event started
                this.activePointerId = event.getPointerId(0);
                lastMotionX = event.getX();
                lastMotionY = event.getY();
                break;
            }
            case MotionEvent.ACTION_MOVE:
                // The index is -1 when the tracked pointer is gone, for example after
                // ACTION_CANCEL set activePointerId to -1.
                final int activePointerIndex = event.findPointerIndex(activePointerId);
                if (activePointerIndex == -1) {
                    Log.e(logTag, "Invalid pointerId=" + activePointerId + " in onTouchEvent");
                    break;
                }
                final float y = event.getY(activePointerIndex);
                final float x = event.getX(activePointerIndex);
                // xDiff holds the pointer's absolute x truncated to int; trackDragDirection
                // compares it with swipeStartX.
                final int xDiff = (int) x;
                trackDragDirection(xDiff);
                // Positive when the finger moves left, which scrolls toward higher page indexes.
                int deltaX = (int) (lastMotionX - x);
                
                // The overscroll handler gets the raw delta before clamping and may start the drag
                // itself once the touch slop is passed.
                if (overScrollEffect != null) {
                	overScrollEffect.handleOverscrollDrag(event, activePointerIndex, xDiff, deltaX);
                }
                
				// The clamped deltas replace the raw ones so the scroll stays inside the content.
				int[] nestedTouch = computeScrollDelta(x, y);
				deltaX = nestedTouch[0];
				int deltaY = nestedTouch[1];

                scrollByAndSnap(deltaX, deltaY);
                
				lastMotionX = x;
				lastMotionY = y;
                break;
            case MotionEvent.ACTION_UP: {
            	// velocityTracker is non-null here because it is created at the top of this
            	// method; same page means an animated snap back.
            	int page = getSettledPage();
            	if (page != currentPage) {
            		selectPage(page);
            	} else {
            		scrollToPage(currentPage);
            	}
            	if (velocityTracker != null) {
            		velocityTracker.recycle();
            		velocityTracker = null;
            	}

            	// Gives the parent back the right to intercept after a drag had requested
            	// otherwise.
            	getParent().requestDisallowInterceptTouchEvent(false);
            	activePointerId = -1;
            	if (overScrollEffect != null) {
            		overScrollEffect.releaseEdges();
            	}
            	// Clears the edge flags and direction samples so the next gesture's fling decision
            	// starts fresh.
            	resetScrollState();
            	break;
            }
            case MotionEvent.ACTION_CANCEL: {
                // Cancel only clears tracking and drag state; no page is chosen and no animation
                // starts here.
                activePointerId = -1;
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                
                if (overScrollEffect != null && getChildCount() > 0) {
                	overScrollEffect.releaseEdges();
                }
                isDragging = false;

                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
                handlePointerUp(event);
                break;
        }
        return true;
    }

    /**
     * When the tracked pointer lifts, tracking moves to another pointer: index 0 lifting picks 1,
     * any other picks 0.
     */
    private void handlePointerUp(MotionEvent ev) {
        // Extract the index of the pointer that left the touch sensor
        final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        final int pointerId = ev.getPointerId(pointerIndex);
        if (pointerId == activePointerId) {
            // Select a new pointer id
            final int newPointerIndex = (pointerIndex == 0) ? 1 : 0;
            lastMotionX = ev.getX(newPointerIndex);
            lastMotionY = ev.getY(newPointerIndex);
            activePointerId = ev.getPointerId(newPointerIndex);
            // Clear the velocity tracking data since we changed the index
            if (velocityTracker != null) {
                // Velocity history belonged to the old pointer, so it is dropped to avoid a false
                // fling.
                velocityTracker.clear();
            }
        }
    }
 
    @Override
    public void requestChildFocus(View child, View focused) {
        // The base class may scroll to reveal the focused child; any such move is undone by
        // snapping back to the current page.
        int origOffset = getScrollX();
        super.requestChildFocus(child, focused);
        if (origOffset != getScrollX()) {
            this.scrollTo(currentPage * this.getWidth(), 0);
        }
    }

    public void setAllowScroll(boolean val) {
        allowScroll = val;
    }
    
    public boolean isChildPutToCenterEnabled() {
        return childPutToCenterEnabled;
    }

    public int getChildHitBoundType() {
        return childHitBoundType;
    }

    @Override
    public void setChildHitBoundType(int type) {
        childHitBoundType = type;
    }
    
    public void setChildPutToCenterEnabled(boolean value) {
        this.childPutToCenterEnabled = value;
    }
    
    /**
     * Moves the old layout's children into the new one; walking from the last child and inserting
     * each at index 0 keeps their order. Example: A, B, C become [C], [B, C], then [A, B, C].
     */
    public void setContentView(SimplifiedRelativeLayout contentView) {
        if (null != this.contentView) {
            int count = this.contentView.getChildCount();
            for (int i = count - 1; i >= 0; i--) {
            	View child = this.contentView.getChildAt(i);
                this.contentView.removeView(child);
                contentView.addView(child, 0);
            }    
            removeView(this.contentView);
        }
        this.contentView = contentView;
        // The new layout is sized to pageCount page widths when this view already has layout
        // params.
        if (getLayoutParams() != null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    getLayoutParams().width * this.pageCount, getLayoutParams().height);
            this.contentView.setLayoutParams(params);
        }

        addView(this.contentView);
    }
    
    public void setContentViewDelegate(ContentViewDelegate delegate) {
        this.contentDelegate = delegate;
    }    

    /**
     * Only changes the index: no scroll, listener call or relayout happens until the next layout
     * or measure uses it.
     */
    public void setCurrentSelectedIndex(int index) {
        currentPage = index;

    }
    
    @Override
    public void setHitBoundType(int type) {
        hitBoundType = type;    
    }
    
    public void setLayoutChildrenEnabled(boolean layoutChildrenEnabled) {
        this.layoutChildrenEnabled = layoutChildrenEnabled;
    }

    
    // Set the size for |PagingScrollView|.
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        // With layoutChildrenEnabled, children are laid out in layoutContent, so only this view's
        // own params are stored.
        super.setLayoutParams(params);
        if (layoutChildrenEnabled) {
            return;
        }

        // Only positive sizes take effect; MATCH_PARENT and WRAP_CONTENT are negative constants
        // and skip the resize.
        if (params.width > 0 && params.height > 0) {
            if (this.getContentView() != null) {
                FrameLayout.LayoutParams contentViewParams = new FrameLayout.LayoutParams(params.width * this.pageCount, params.height);
                this.updateViewLayout(this.getContentView(), contentViewParams);
            }
            // Resize currentItem.
            int page = currentPage;
            // Each attached page gets fresh params at its index; pages not attached to contentView
            // are skipped by updateChildLayoutParams.
            layoutPage(currentItem, page);
            
            layoutPage(transitionPage, page);

            page = currentPage - 1;
            layoutPage(previousPage, page);

            page = currentPage + 1;
            layoutPage(nextPage, page);
        }
    }

    public void setPageCount(int newPageCount) {
        // The content layout is not resized here; the new count takes effect at the next measure
        // or setLayoutParams.
        this.pageCount = newPageCount;
    }
    
    public void setPageListener(PageListener listener) {
        pageListener = listener;
    }
    
  
    // Set the content for current page.
    public boolean setContentPage(View currentContent, int currentPageIndex) {
        // Out-of-range indexes and null content return false and change nothing.
        if (currentPageIndex >= this.pageCount || currentPageIndex < 0) {
            return false;
        }
        
        if (currentContent == null) {
            return false;
        }

        // The old current item is detached from whatever parent holds it before the new content is
        // attached.
        if (this.currentItem != null && this.currentItem.getParent() != null) {
            ((ViewGroup) this.currentItem.getParent()).removeView(this.currentItem);
            this.currentItem = null;
        }

        // With a scroll wrapper set, the content goes inside the emptied wrapper and the wrapper
        // becomes the current item.
        if (scrollContentView != null) {
            scrollContentView.removeAllViews();
            scrollContentView.addView(currentContent);

            contentView.addView(scrollContentView);
            currentItem = scrollContentView;
        } else {
            contentView.addView(currentContent);
            currentItem = currentContent;
        }

        // Layout uses the new index directly; currentPage is assigned last, and setPreviousPage
        // and setNextPage called afterwards place their views from it.
        layoutPage(currentItem, currentPageIndex);

        if (hasTransitionPage()) {
            layoutPage(transitionPage, currentPageIndex);
            transitionPage.bringToFront(); 
        }
        
        // Neighbours are repositioned around the new index; layoutPage ignores them when they are
        // not attached.
        layoutPage(previousPage, currentPageIndex - 1);
        layoutPage(nextPage, currentPageIndex + 1);

        this.currentPage = currentPageIndex;
  
        return true;
    }
    
    public void setScrollContentView(FrameLayout contentView) {
        scrollContentView = contentView;
    }
    
    /**
     * Any old previous page is removed first; on page 0 nothing is added and false is returned,
     * and content is detached from a former parent.
     */
    public boolean setPreviousPage(View content) {
        boolean result = false;
        if (hasPreviousPage()) {
            //preivous item exist remove it.
            contentView.removeView(previousPage);
            previousPage = null;
        }
        if ((this.currentPage != 0) && (content != null)) {
        	if (content.getParent() != null) {
        		ViewGroup parent = (ViewGroup) content.getParent();
        		parent.removeView(content);
        	}
        	previousPage = content;  
        	// Inserted at index 0 so it sits beneath the other pages in drawing order.
        	contentView.addView(previousPage, 0);
            layoutPage(previousPage, this.currentPage - 1);
            result = true;
        }
        return result;
    }

    /**
     * Mirrors setPreviousPage: the last page gets no next page, and the view is appended at the
     * end of contentView.
     */
    public boolean setNextPage(View content) {
        boolean result = false;
        if (hasNextPage()) {
            contentView.removeView(nextPage);
            nextPage = null;
        }
        if ((this.currentPage != this.pageCount - 1) && (content != null)) {
            if (content.getParent() != null) {
                ViewGroup parent = (ViewGroup) content.getParent();
                parent.removeView(content);
            }
            nextPage = content;
            contentView.addView(nextPage);
            layoutPage(nextPage, this.currentPage + 1);
            result = true;
        }
        return result;
    }

    // Places |content| above the other pages at |index| while switching pages.
    public void setTransitionPage(View content, int index) {
        // With null content the old view is only removed; hasTransitionPage then reports false
        // because that view no longer has contentView as parent.
        if (hasTransitionPage()) {
            contentView.removeView(transitionPage);
        }
        if (content != null && content.getParent() != null) {
            ViewGroup parent = (ViewGroup) content.getParent();
            parent.removeView(content);
        }
        if (content != null) {
            transitionPage = content;
            // Added at index 0 but brought to the front afterwards, so it ends up drawn above the
            // other pages.
            contentView.addView(content, 0);
            layoutPage(transitionPage, index);
            transitionPage.bringToFront();
        }
    }
    
    /**
     * Marks a switch in progress so touches are refused, and clears any pending run so only one
     * settle check is queued.
     */
    public void scheduleSettleCheck() {
        setPageIsBeingSwitched(true);
        removeCallbacks(pageSettleRunnable);
        postDelayed(pageSettleRunnable, switchDelayMillis);    
    }
        
    /**
     * When the wrapper is current, the wrapped content is returned instead of the wrapper.
     */
    public View getCurrentItem() {
        if (scrollContentView != null && currentItem == scrollContentView) {
            return scrollContentView.getChildAt(0);
        }
        return currentItem;
    }

    /**
     * An attached delegate's view takes precedence over the current item.
     */
    public View getPageContentView() {
        if (contentDelegate != null) {
            return contentDelegate.getDelegateView();
        }
        if (scrollContentView != null && scrollContentView == currentItem ) {
            return scrollContentView.getChildAt(0);
        } else {
            return currentItem;
        }
    }

    boolean isDelegateReady() {
        return contentDelegate != null && contentDelegate.isDelegateEnabled();
    }

    /**
     * Delegate paging needs both the global PagePagerHelper.pagingEnabled flag and an enabled
     * delegate.
     */
    boolean shouldUseDelegate() {
        return PagePagerHelper.pagingEnabled && isDelegateReady();
    }

    public int getCurrentSelectedIndex() {
        return this.currentPage;
    }
    
    public int getHitBoundType() {
        return this.hitBoundType;
    }
       
    public PageListener getPageListener() {
        return this.pageListener;
    }

    public FrameLayout getScrollContentView() {
        return scrollContentView;
    }

    public int getPageCount() {
        return this.pageCount;
    }

    public SimplifiedRelativeLayout getContentView() {
        return this.contentView;
    }    

    /**
     * A stored reference is not enough: the view must be a direct child of contentView. The same
     * rule holds for the previous and transition pages.
     */
    public boolean hasNextPage() {
        return (nextPage != null) && (nextPage.getParent() != null) && (nextPage.getParent() == this.contentView);
    }
    
    public boolean hasPreviousPage() {
        return (previousPage != null) && (previousPage.getParent() != null) && (previousPage.getParent() == this.contentView);
    }

    public boolean hasTransitionPage() {
    	return (transitionPage != null) && (transitionPage.getParent() != null) && (transitionPage.getParent() == this.contentView);    	
    }
    
    // Notifies the listener and scrolls to |page|, which then becomes the current page.
    public void selectPage(int page) {
        // The listener is told first, and currentPage is updated only after scrollToPage, which
        // compares the target with the old index to choose the transition page.
        notifyPageChanged(page);
        scrollToPage(page);
        this.currentPage = page;
    }
     
    @Override
    public boolean isHitBound() {
        return !isScrollAllowed();
    }

    // Removes current page from |contentView|
    public void removeCurrentItem() {
        // With the wrapper current, only its contents are removed and the wrapper stays attached.
        if (scrollContentView != null && currentItem == scrollContentView) {
            scrollContentView.removeAllViews();
        } else {
            this.contentView.removeView(currentItem);
        }
    }

    public void removeNextPage() {
        // The reference is cleared only when the view was attached; the same holds for the
        // transition and previous pages below.
        if (hasNextPage()) {
        	contentView.removeView(nextPage);
            nextPage = null;
        }

    }
    
    public void removeTransitionPage() {
    	if (hasTransitionPage()) {
    		contentView.removeView(transitionPage);
    		transitionPage = null;
    	}
    }

    public void removePreviousPage() {
        if (hasPreviousPage()) {
        	contentView.removeView(previousPage);
            previousPage = null;
        }
    }

   /**
    * onPageChanged comes from selectPage and the first layout; onPageSettled from the settle
    * runnable once the scroll rests on a page; onPageScrolling on each poll while still between
    * pages.
    */
   public interface PageListener {
        public void onPageChanged(int pageIndex);
        public void onPageSettled(int pageIndex);
        public void onPageScrolling();
    }
    /**
     * Example: width 1080, currentPage 2, scrollX 2160 returns false; 2100 returns true.
     */
    public boolean isScrolledOffPage() {
        return getScrollX() != currentPage * getWidth();
    }
    /**
     * Draws the left and right overscroll glows; exists only when the view is built with
     * overScrollEnabled, and the outer view calls it from moves, releases, computeScroll and draw.
     */
    class OverScrollEffect {

        private EdgeEffect leftEdge;
        private EdgeEffect rightEdge;
        
        public OverScrollEffect() {
            
            ViewConfiguration.get(getContext()).getScaledOverscrollDistance();
            // create edge effect if it's null
            if (leftEdge == null) {
                Context context = getContext();
                leftEdge = new EdgeEffect(context);
                rightEdge = new EdgeEffect(context);
            }
                    
        }

		/**
		 * Lets the edge glow absorb the fling velocity when a running scroll
		 * crosses the left or right edge.
		 */
		public void absorbFlingEdge() {
			if (scroller.computeScrollOffset()) {
				int oldX = getScrollX();
				int oldY = getScrollY();
				int x = scroller.getCurrX();
				int y = scroller.getCurrY();

				if (oldX != x || oldY != y) {
					final int range = getMaxScrollRange();
					final int overscrollMode = getOverScrollMode();
					boolean canOverscroll = overscrollMode == OVER_SCROLL_ALWAYS ||
							(overscrollMode == OVER_SCROLL_IF_CONTENT_SCROLLS && range > 0);

					if (canOverscroll) {

						if (x < 0 && oldX >= 0) {
							leftEdge.onAbsorb((int) scroller.getCurrVelocity());
						} else if (x > range && oldX <= range) {
							rightEdge.onAbsorb((int) scroller.getCurrVelocity());
						}
					}
				}

			}
		}

        /**
         * With one page, the scroll of the page content's parent is used instead of this view's
         * scroll.
         */
        private int getScrollPosition() {
            int scrollX = getScrollX(); 
            if (pageCount == 1) {
                View pageView = getPageContentView();
                if (pageView != null) {
                    scrollX = ((ViewGroup)pageView.getParent()).getScrollX();   
                }
            }     
            return scrollX;
        }

        /**
         * The width by which the scrolled child exceeds the visible area inside the padding.
         * @return  the max scroll range. 
         */
        public int getMaxScrollRange() {
            int childCount = getChildCount();
            int range = 0;
            if (childCount > 0) {
                View child = null;
                // With several pages the whole content layout is measured; with one page, the page
                // content view, or 0 when there is none.
                if(pageCount > 1) {
                	child = getChildAt(0);
                } else {
                	child = getPageContentView();
                	if (child == null) {
                		return 0;
                	}
                }
                int paddingLeft = getPaddingLeft();
                int paddingRight = getPaddingRight();
                // Padding is read from View's fields by reflection, falling back to getPaddingLeft
                // and getPaddingRight when the fields are missing or inaccessible.
                try {
                    Field mPaddingLeftField;
                    mPaddingLeftField = View.class.getDeclaredField("mPaddingLeft");
                    mPaddingLeftField.setAccessible(true);
                    
                    Field mPaddingRightField;
                    mPaddingRightField = View.class.getDeclaredField("mPaddingRight");
                    mPaddingRightField.setAccessible(true);
    
                    try {
                        paddingLeft = ((Integer) mPaddingLeftField.get(PagingScrollView.this)).intValue();
                        paddingRight = ((Integer) mPaddingRightField.get(PagingScrollView.this)).intValue();
                    } catch (IllegalAccessException e) {
                        MstrLog.ignoreThrowable(e);
                    }
                } catch (NoSuchFieldException e) {
                    MstrLog.ignoreThrowable(e);

                }
        
                // Example: child width 3240, view width 1080, no padding gives a range of 2160; a
                // narrower child gives 0.
                range = Math.max(0, child.getWidth() - (getWidth() - paddingLeft - paddingRight));
            }
            return range;
        }
     
        /**
         * Glows are released only when a drag was in progress.
         */
        public void releaseEdges() {
            if (isDragging) {

                if (leftEdge != null) {
                    leftEdge.onRelease();
                    rightEdge.onRelease();
                }
            }
        }
        
        /**
         * Ignores everything but ACTION_MOVE. Passing touchSlop starts the drag, stops the parent
         * intercepting and trims the slop off the local delta; e.g. slop 16 and deltaX 40 give 24.
         * The trimmed delta only affects the glow pull.
         */
        private void handleOverscrollDrag(MotionEvent ev, int activePointerIndex, int xPos, int deltaX) {
            final int action = ev.getAction();
            if (action != MotionEvent.ACTION_MOVE) {
                return;
            }
            
            if (!isDragging 
            	&& Math.abs(deltaX) > touchSlop) {
                final ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                isDragging = true;
                if (deltaX > 0) {
                    deltaX -= touchSlop;
                } else {
                    deltaX += touchSlop;
                }
            }
            if (isDragging) {
                overScrollX = xPos;                

                // Calling getScrollPosition every time the motion event happens to get the current scroll position
                int nextScrollX = 0;
                int scrollX = getScrollPosition();
                getScrollY();
                int scrollRange = 0;
                scrollRange = getMaxScrollRange();   
                        
                final int overscrollMode = getOverScrollMode();
                boolean canOverscroll = overscrollMode == OVER_SCROLL_ALWAYS ||
                        (overscrollMode == OVER_SCROLL_IF_CONTENT_SCROLLS && scrollRange > 0);
                if (canOverscroll) {
                    // Pulling past 0 drives the left glow and past the range the right one, each
                    // releasing the opposite glow; the left glow's vertical position is inverted
                    // because it is drawn rotated 270 degrees.
                    nextScrollX = scrollX+ deltaX;
                    if (nextScrollX < 0) {
                        leftEdge.onPull((float) deltaX / getWidth(), 1.f - ev.getY(activePointerIndex) / getHeight());
                        if (!rightEdge.isFinished()) {
                            rightEdge.onRelease();
                        }
                    } else if (nextScrollX > scrollRange) {
                        rightEdge.onPull((float) deltaX / getWidth(), ev.getY(activePointerIndex) / getHeight());
                        if (!leftEdge.isFinished()) {
                            leftEdge.onRelease();
                        }
                    }                    

                    // Keeps redrawing while either glow is still animating.
                    if (leftEdge != null && (!leftEdge.isFinished() || !rightEdge.isFinished()) ) {
                        postInvalidateOnAnimation();
                    }   
                }
            }
        }
        
        /**
         * Rotates the canvas so each horizontal EdgeEffect is drawn along a vertical side; the
         * left glow follows min(0, scrollX) and the right glow sits at max(range, scrollX) plus
         * the width, or at the view's right edge with one page.
         */
        public void drawEdges(Canvas canvas) {
            if (leftEdge != null) {
                int scrollX = getScrollX();
                if (!leftEdge.isFinished()) {
                    final int restoreCount = canvas.save();
                    final int height = getHeight() - getPaddingTop() - getPaddingBottom();
                    canvas.rotate(270);
                    canvas.translate(-height + getPaddingTop(), Math.min(0, scrollX));
                    leftEdge.setSize(height, getWidth());
                    // draw returns true while the glow still animates, so another frame is
                    // requested.
                    if (leftEdge.draw(canvas)) {
                        postInvalidateOnAnimation();
                    }
                    canvas.restoreToCount(restoreCount);
                }
                if (!rightEdge.isFinished()) {
                    final int restoreCount = canvas.save();
                    final int width = getWidth();
                    final int height = getHeight() - getPaddingTop() - getPaddingBottom();
                    canvas.rotate(90);
                    if (pageCount == 1) {
                        canvas.translate(-getPaddingTop(), -width);
                    } else {
                        canvas.translate(-getPaddingTop(), -(Math.max(getMaxScrollRange(), scrollX) + width));
                    }
                    rightEdge.setSize(height, width);
                    if (rightEdge.draw(canvas)) {
                        postInvalidateOnAnimation();
                    }
                    canvas.restoreToCount(restoreCount);
                }
            }
        }
 
    }

    /**
     * Null unless overscroll was enabled; each use is null-checked.
     */
    private OverScrollEffect overScrollEffect;  

    /**
     * Interval in milliseconds between settle checks.
     */
    private int switchDelayMillis = 100;
    private View previousPage;
    private View nextPage;
    private View transitionPage;
    /**
     * Optional wrapper; when set, setContentPage puts the page content inside it and makes it the
     * current item.
     */
    private FrameLayout scrollContentView;
    private View currentItem;
    /**
     * The direct child holding all pages; created in init and replaceable through setContentView.
     */
    private SimplifiedRelativeLayout contentView;
    // the count of pages
    private int pageCount;
    private PageListener pageListener;

    private ContentViewDelegate contentDelegate;
    private int currentPage;
    /**
     * hitBoundType and childHitBoundType are only stored and returned by their accessors here.
     */
    private int hitBoundType = 0;
    private int childHitBoundType = 0;
    /**
     * Makes the first onLayout report the starting page; cleared after that report.
     */
    private boolean pendingPageNotify;
    private boolean allowScroll;
    private boolean pageBeingSwitched;
    // should we put child view to center when its width/height is smaller
    // than the pageView width/height.
    private boolean childPutToCenterEnabled;
    private String logTag = "PagingScrollView";
    /**
     * Set by onLayout, onSizeChanged and an enabled delegate; makes onMeasure resync the current
     * item's params and remeasure contentView, then cleared.
     */
    private boolean layoutPending;
    
    /**
     * Upper bound handed to the velocity tracker in getSettledPage.
     */
    private int maxFlingVelocity;
    /**
     * Pointer followed by the touch code; -1 after up or cancel.
     */
    private int activePointerId;
    private float lastMotionX;
    private float overScrollX;
    private float lastMotionY;    
    /**
     * Shared by interception, the overscroll handler, edge release and cancel.
     */
    private boolean isDragging = false;
    private int touchSlop;

    private Scroller scroller;
    
    private VelocityTracker velocityTracker;

	public PagingScrollView(Context context, AttributeSet attrs, int pageCount, boolean overScrollEnabled) {
	    super(context, attrs);
	    // init runs before pageCount is set, so it must not depend on the page count.
	    init(context);
		this.pageCount = pageCount;
	    
        this.pageSettleRunnable = new Runnable() {
            @Override
            public void run() {
                int settledPage;
                // A page counts as settled only when the width is non-zero and scrollX is an exact
                // multiple of it. Example: width 1080, scrollX 2160 settles on page 2; 2100
                // reposts and reports onPageScrolling.
                if (PagingScrollView.this.getWidth() != 0 && PagingScrollView.this.getScrollX() % PagingScrollView.this.getWidth() == 0) {
                    settledPage = PagingScrollView.this.getScrollX() / PagingScrollView.this.getWidth();
                } else {
                    settledPage = -1;
                }
                if (settledPage >= 0) {
                    if (PagingScrollView.this.getPageListener() != null) {
                        PagingScrollView.this.getPageListener().onPageSettled(settledPage);
                    }
                    // Switching ends only on a whole-page position, which lets touches through
                    // again.
                    PagingScrollView.this.setPageIsBeingSwitched(false);
                } else {
                    PagingScrollView.this.postDelayed(PagingScrollView.this.pageSettleRunnable, PagingScrollView.this.switchDelayMillis);
                    if (PagingScrollView.this.getPageListener() != null) {
                        PagingScrollView.this.getPageListener().onPageScrolling();
                    }
                }
            }
        };
        if (overScrollEnabled) {
            this.overScrollEffect = new OverScrollEffect();
        }
        setContentDescription("PagingScrollView");
	}

	/**
	 * Starts on page 0 with scrolling allowed, centering off, and the first-layout notification
	 * and measure resync pending.
	 */
	private void init(Context context) {
	    ViewConfiguration configuration = ViewConfiguration.get(getContext());
	    maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
	    touchSlop = configuration.getScaledTouchSlop();
	    scroller = new Scroller(context);
	    currentPage = 0;
	    setAllowScroll(true);
	    setChildPutToCenterEnabled(false);
	    pendingPageNotify = true;
	    layoutPending = true;
	    contentView = new SimplifiedRelativeLayout(context);
	    // contentView becomes the view's child here, before any page is attached.
	    addView(contentView);
	    setHorizontalScrollBarEnabled(true);
	}
	
	/**
	 * Velocity is in pixels per second, capped by maxFlingVelocity. A fast rightward fling goes
	 * back one page when the scroll sits at or left of the current page, the drag never crossed to
	 * the other side, and the offset sign matches the last sample; a leftward fling mirrors this.
	 * Slow releases, and flings at the first or last page, take the nearest page within one of the
	 * current.
	 */
	private int getSettledPage() {
	    VelocityTracker velocityTracker = this.velocityTracker;
	    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
	    int initialVelocity = (int) velocityTracker.getXVelocity();
	    int scrollX = 0;
	    int desiredPage = this.currentPage;
	    int offsetDiff = getWidth() * currentPage - getScrollX();
	    if ((initialVelocity > 1000) && (this.currentPage > 0)) {
	        boolean positiveOffset = offsetDiff >= 0;//0 represents completely scrolled to left side of page.
	        if (positiveOffset && !reachedLeftEdge && (offsetDiff * lastPageOffset >= 0)) {
	            desiredPage--;
	        }
	    } else if ((initialVelocity < -1000) && (this.currentPage < this.pageCount - 1)) {
	        boolean negativeOffset = offsetDiff <= 0;
	        if (negativeOffset && !reachedRightEdge && (offsetDiff * lastPageOffset >= 0)) {
	            desiredPage++;
	        }
	    } else {
	        int pageWidth = this.getWidth();
	        int halfPageWidth = pageWidth / 2;
	        // Adding half a width rounds to the nearest page. Example: width 1080, currentPage 2,
	        // scrollX 2700 gives 3240 / 1080 = 3; scrollX 2500 gives 2.
	        scrollX = this.getScrollX() + halfPageWidth;
	        desiredPage = Math.min(this.currentPage + 1, scrollX / pageWidth);
	        desiredPage = Math.max(this.currentPage - 1, desiredPage);
	        desiredPage = Math.max(0, Math.min(desiredPage, this.pageCount - 1));
	    }
	    
	    // An enabled delegate can refuse the page, keeping the current one.
	    if(isDelegateReady() && !contentDelegate.canSelectPage(desiredPage)) {
	        desiredPage = currentPage;
	    }
	    return desiredPage;
	}
	
	@Override
	public void computeScroll() {
	    // Advances the paging animation each frame and keeps invalidating until the scroller
	    // finishes.
	    if (this.scroller.computeScrollOffset()) {
	        this.scrollTo(this.scroller.getCurrX(), this.scroller.getCurrY());
	        if (overScrollEffect != null) {
	        	overScrollEffect.absorbFlingEdge();
	        }
	        postInvalidate();
	    }
	}
	
	@Override
	public void draw(Canvas canvas) {
		// Glows are drawn after the content so they appear on top.
		super.draw(canvas);
		if (overScrollEffect != null) {
			overScrollEffect.drawEdges(canvas);
		}
	}
	
	public boolean isScrollAllowed() {
	    return allowScroll;
	}
	
	private void layoutPage(View page, int pageIndex) {
	    // Before the first layout the width is 0, so the view's layout params size is used;
	    // non-positive values make updateChildLayoutParams skip the page.
	    int mWidth = getWidth() > 0 ?  getWidth() : getLayoutParams().width;
	    int mHeight = getHeight() > 0 ? getHeight() : getLayoutParams().height;
		updateChildLayoutParams(page, pageIndex, mWidth, mHeight);
	}

	/**
	 * Lays the page out, then lays out a ViewGroup page's first child at its own positive params
	 * size or the page size. The previous page's child is right-aligned when the scroll is at or
	 * past that page's right edge; e.g. width 1080 and child 800 give 280 to 1080.
	 */
	private void layoutWithEdges(View page, int left, int top, int right,
			int bottom) {
		page.layout(left, top, right, bottom);

		int width = right - left;
		int height = bottom - top;

		if (page instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) page;

			if (viewGroup.getChildAt(0) != null) {
				View child = viewGroup.getChildAt(0);

				ViewGroup.LayoutParams vParams = child.getLayoutParams();
				int childLeft = 0;
				int childTop = 0;
				int childRight = vParams != null && vParams.width > 0 ? vParams.width
						: width;
				int childBottom = vParams != null && vParams.height > 0 ? vParams.height
						: height;

				if (page == previousPage) {
					if (getScrollX() >= page.getRight()) {
						childLeft = width - childRight;
						childRight = width;
					}

					child.layout(childLeft, childTop, childRight, childBottom);
				} else if (page == nextPage || page == transitionPage) {
					child.layout(childLeft, childTop, childRight, childBottom);
				}
			}
		}
	}

	/**
	 * Samples only after the finger has moved more than touchSlop since the last sample. A sign
	 * change in the page offset means the drag crossed the current page's rest position; e.g. 50
	 * then -30 sets reachedRightEdge. The first sample never sets a flag because lastPageOffset
	 * starts at 0.
	 */
	private void trackDragDirection(int xDiff) {
		if (Math.abs(swipeStartX - xDiff) > touchSlop) {
			int swipePageOffset = currentPage * getWidth() - getScrollX();
			if (lastPageOffset * swipePageOffset < 0) {
				if (swipePageOffset < 0) {

					reachedRightEdge = true;
				} else {

					reachedLeftEdge = true;
				}
			}
			lastPageOffset = swipePageOffset;
			swipeStartX = xDiff;
		}
	}

	private void resetScrollState() {
		reachedLeftEdge = reachedRightEdge = false;
		lastPageOffset = 0;
		swipeStartX = 0;
	}

	/**
	 * Only with delegate paging: the new screen size is converted with ScreenUtils.dpToPx, falling
	 * back to the view's layout params when the configuration reports no size.
	 */
	private void resizeOnConfigChange(View childView, int destPage,
			Configuration newConfig) {
		if (!shouldUseDelegate()) {
			return;
		}

		int childWidth;
		if (newConfig.screenWidthDp > 0) {
			childWidth = ScreenUtils.dpToPx(newConfig.screenWidthDp);
		} else {
			childWidth = getLayoutParams().width;
		}

		int childHeight;
		if (newConfig.screenHeightDp > 0) {
			childHeight = ScreenUtils.dpToPx(newConfig.screenHeightDp);
		} else {
			childHeight = getLayoutParams().height;
		}

		updateChildLayoutParams(childView, destPage, childWidth, childHeight);
	}

    /**
     * Replaces the child's params with fresh ones at leftMargin page times width, but only for a
     * child of contentView with a positive size. Example: width 1080, page 2 gives leftMargin
     * 2160.
     */
    private void updateChildLayoutParams(View child, int page, int childWidth, int childHeight) {
        if(layoutChildrenEnabled) {
            return;
        }
        if (child != null && child.getParent() == getContentView() && childWidth > 0 && childHeight > 0) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(childWidth, childHeight);
            params.leftMargin = page * childWidth;
            // Centering keeps a smaller size from the current item's existing params. Example:
            // width 1080, old width 800 adds 140 to the margin and keeps 800.
            if (child == currentItem && isChildPutToCenterEnabled()){
                RelativeLayout.LayoutParams childLayoutParams = (RelativeLayout.LayoutParams)child.getLayoutParams();
                if (childLayoutParams != null) {
                    if (childLayoutParams.width > 0 && childLayoutParams.width < childWidth){
                        final int excessWidth = childWidth - childLayoutParams.width;
                        params.leftMargin += (excessWidth / 2);
                        //Respect the child's width.
                        params.width = childLayoutParams.width;
                    }
                    if (childLayoutParams.height > 0 && childLayoutParams.height < childHeight) {
                        final int excessHeight = childHeight - childLayoutParams.height;
                        params.topMargin = (excessHeight / 2);
                        //Also respect the child's height.
                        params.height = childLayoutParams.height;
                    }
                }
            }
            getContentView().updateViewLayout(child, params);
        }
    }

    /**
     * If the base intercept throws IllegalArgumentException, the base class's mIsBeingDragged
     * field is read by reflection instead; the result is false when that field cannot be read.
     */
    private boolean interceptTouchSafely(MotionEvent event) {
        boolean intercept;
        try {
            intercept = super.onInterceptTouchEvent(event);
        } catch (IllegalArgumentException e) {
            intercept = false;
            try {
                Field f = HorizontalScrollView.class
                        .getDeclaredField("mIsBeingDragged");
                f.setAccessible(true);
                intercept = (Boolean) f.get(PagingScrollView.this);
            } catch (NoSuchFieldException e2) {
                // Nothing we can do.
            } catch (IllegalAccessException e2) {
                // Nothing we can do.
            }
        }
        return intercept;
    }

    /**
     * Clamps the finger deltas to the content: leftward scroll is dropped once scrollX is at or
     * below 0, and rightward scroll is limited to what remains. Example: content 3240 wide, width
     * 1080, scrollX 2100 leaves 60, so deltaX 100 becomes 60. The vertical axis works the same.
     */
    private int[] computeScrollDelta(float x, float y) {
	    int deltaX = (int) (lastMotionX - x);
	    int deltaY = (int) (lastMotionY - y);

	    int motionRight = getWidth() - getPaddingRight();
	    // bottom is the distance still scrollable to the right; getChildAt(0) is contentView,
	    // added in init.
	    final int bottom = getChildAt(0).getRight() - getScrollX() - motionRight;
		int motionBottom = getHeight() - getPaddingBottom();
	    final int bottomY = getChildAt(0).getBottom() - getScrollY() - motionBottom;
	    if (deltaX < 0) {
	        if (getScrollX() <= 0) {
	            deltaX = 0;
	        }
	    } else if (deltaX > 0) {
	        if (bottom > 0) {
	            deltaX = Math.min(bottom, deltaX);
	        } else {
	            deltaX = 0;
	        }
	    }
	    if (deltaY < 0) {
	        if (getScrollY() <= 0) {
	            deltaY = 0;
	        }
	    } else if (deltaY > 0) {
	        if (bottomY > 0) {
	            deltaY = Math.min(bottomY, deltaY);
	        } else {
	            deltaY = 0;
	        }
	    }

		return new int[] { deltaX, deltaY };
    }

    /**
     * After scrolling, a scroll that reaches a full page away from the current one selects that
     * page. Example: width 1080, currentPage 1, scrollX 2160 fails the strict bound, so page 2 is
     * selected, notified and animated to.
     */
    private void scrollByAndSnap(int deltaX, int deltaY) {
        if (deltaY != 0 || deltaX != 0) {
	        scrollBy(deltaX, deltaY);
	    }

	    int pageWidth = getWidth();
	    int scrollX = getScrollX();

	    boolean shouldNotifyPageChange = scrollX > pageWidth * (currentPage - 1) &&
				scrollX < pageWidth * (currentPage + 1);
    
		if (!shouldNotifyPageChange) {
			// The target is clamped to 0 through pageCount - 1.
			int newCurrentPage = Math.max(0, Math.min(scrollX / pageWidth, pageCount - 1));
			if (newCurrentPage != currentPage) {
				selectPage(newCurrentPage);
			}
		}
	}

	private void notifyPageChanged(int pageIndex) {
		if (pageListener != null) {
			pageListener.onPageChanged(pageIndex);
		}
	}

	private void setPageIsBeingSwitched(boolean isSwitching) {
		pageBeingSwitched = isSwitching;
	}

	/**
	 * A running animation is stopped first. A one-page move makes the neighbour the transition
	 * page drawn on top; its neighbour reference is cleared unless delegate paging keeps it.
	 */
	private void scrollToPage(int page) {
		if (!scroller.isFinished()) {
			scroller.abortAnimation();
		}

		if (page == currentPage + 1 && hasNextPage()) {
			transitionPage = nextPage;
			if (!shouldUseDelegate()) {
				nextPage = null;
			}
		} else if (page == currentPage - 1 && hasPreviousPage()) {
			transitionPage = previousPage;
			if (!shouldUseDelegate()) {
				previousPage = null;
			}
		}

		if (null != transitionPage) {
			transitionPage.bringToFront();
		}

		// The delegate is told only on a real page change.
		if (page != currentPage) {
			notifyDelegateSwitch();
		}

		int width = getWidth();
		int scrollX = getScrollX();
		// Animates from the current scroll to the page's position over 500 ms. Example: scrollX
		// 1500, page 1, width 1080 gives dx -420.
		scroller.startScroll(scrollX, 0, page * width - scrollX, 0, 500);
		invalidate();
		scheduleSettleCheck();

	}

	private void notifyDelegateSwitch() {
		// Calls back only while delegate paging is active.
		if (!shouldUseDelegate()) {
			return;
		}

		if (contentDelegate != null) {
			contentDelegate.onDelegateSwitchEnd();
		}
	}

}
