/*
 * Grid view for media tiles that shares drags with its parent. It claims a gesture once movement
 * passes the touch slop. While its content is larger than the view, it works out whether a move
 * hits an edge of the list. A hit edge is encoded as 1, 2, 4 or 8 and passed up through
 * HitBoundUtils, after which the parent may intercept again. Callers supply setBounds and
 * setItemCount; with the bounds left at zero nothing is exceeded and every touch is left
 * unconsumed.
 */
package com.ralrerix.android.ui.view.multimedia;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.GridView;

import com.ralrerix.android.ui.view.HitBoundTarget;
import com.ralrerix.android.ui.view.HitBoundUtils;

public class HitBoundGridView extends GridView implements HitBoundTarget
{
    /**
     * Content size set by setBounds; exceedsBounds compares it with the view's own size to decide
     * whether the grid can scroll at all.
     */
    private int boundWidth;
    private int boundHeight;
    /**
     * Number of adapter items, used to tell when the last item is among the visible rows.
     */
    private int itemCount;
    /**
     * Position of the previous event, updated on down and on moves; shared by
     * onInterceptTouchEvent and onTouchEvent so both measure from the same point.
     */
    private float lastTouchX;
    private float lastTouchY;
    
    private int touchSlop;
    /**
     * Forwards a non-zero edge code to the parent and lets the parent intercept again so it can
     * take over the drag.
     */
    private void dispatchHitBound(final int hitBoundState)
    {
        // 0 means no bound was hit
        if (hitBoundState != 0)
        {
            this.setHitBoundType(hitBoundState);
            HitBoundUtils.applyHitBoundToParent(HitBoundGridView.this, hitBoundState);
            this.getParent().requestDisallowInterceptTouchEvent(false);
        }
    }
    
    /**
     * True when the content is taller or wider than the view, e.g. bounds of 300x900 in a 300x600
     * view.
     */
    private boolean exceedsBounds()
    {
        return this.boundHeight > this.getHeight() || this.boundWidth > this.getWidth();
    }
    
    public void setBounds(int boundWidth, int boundHeight)
    {
        this.boundWidth = boundWidth;
        this.boundHeight = boundHeight;
    }
    
    public void setItemCount(int itemCount)
    {
        this.itemCount = itemCount;
    }
    
    @Override
    public void setHitBoundType(int state)
    {
        
    }
    
    public HitBoundGridView(final Context context, final int margin, final int numColumns)
    {
        super(context);
        
        this.setNumColumns(numColumns);
        this.setHorizontalSpacing(margin);
        this.setVerticalSpacing(margin);
        this.setStretchMode(STRETCH_COLUMN_WIDTH);
        // The margin serves as both spacing and padding; clipToPadding false lets rows scroll
        // through the padding area instead of being cut at it.
        this.setPadding(margin, margin, margin, margin);
        this.setClipToPadding(false);
        this.setScrollBarStyle(SCROLLBARS_OUTSIDE_OVERLAY);
        
        this.setGravity(Gravity.CENTER);
        // Item clicks, selection and the grid's own focus are turned off so it only scrolls, while
        // children may still take focus.
        this.setClickable(false);
        this.setOnItemClickListener(null);
        this.setOnItemLongClickListener(null);
        this.setOnItemSelectedListener(null);
        this.setOnTouchListener(null);
        this.setFocusable(false);
        this.setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        
        // Touch slop is the platform's minimum distance for a move to count as a drag, scaled for
        // screen density.
        ViewConfiguration config = ViewConfiguration.get(context);
        touchSlop = config.getScaledTouchSlop();
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        final int action = ev.getAction();
        final float y = ev.getY();
        final float x = ev.getX();

        switch (action)
        {         
            case MotionEvent.ACTION_DOWN:
            {
                lastTouchY = y;
                lastTouchX = x;
                
                // Holds the parent off while a gesture starts here; up and cancel release it
                // again.
                getParent().requestDisallowInterceptTouchEvent(true);
                
                break;
            }
            
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            {
                getParent().requestDisallowInterceptTouchEvent(false);
                
                break;
            }
                
            case MotionEvent.ACTION_MOVE:
            {
                    // Casting to int truncates, so a move of 7.9 pixels counts as 7 against the
                    // slop.
                    final int yDiff = (int) Math.abs(y - lastTouchY);
                    final int xDiff = (int) Math.abs(x - lastTouchX);
                    
                    if (yDiff > touchSlop || xDiff > touchSlop)
                    {
                        lastTouchX = x;
                        lastTouchY = y;

                        // Returning true takes the rest of the gesture from the children so
                        // onTouchEvent gets the moves; the reference point is reset so the next
                        // delta starts fresh.
                        return true;
                    }
                    break;
                }
        }

        return super.onInterceptTouchEvent(ev);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // Called with false first and with true on each early exit, where returning false leaves
        // the gesture unconsumed.
        HitBoundUtils.setHitBoundAndIntercept(this, false);
        
        if (!this.exceedsBounds())
        {
            HitBoundUtils.setHitBoundAndIntercept(this, true);
            return false;
        }
        else if (ev.getAction() == MotionEvent.ACTION_DOWN && ev.getEdgeFlags() != 0)
        {
            // A down event carrying edge flags is handled like the no-scroll case.
            HitBoundUtils.setHitBoundAndIntercept(this, true);
            return false;
        }
        
        int action = ev.getAction();
        final float x = ev.getX();
        final float y = ev.getY();

        switch (action)
        {
            case MotionEvent.ACTION_MOVE:
            {   
                int hitBoundState = 0;
                // Deltas are previous minus current, so a finger moving left or up gives positive
                // values.
                int deltaX = (int)(this.lastTouchX - x);
                int deltaY = (int)(this.lastTouchY - y);
                
                this.lastTouchX = x;
                this.lastTouchY = y;

                int firstVisible = getFirstVisiblePosition();
                int lastVisible = getLastVisiblePosition();
                int yRange = lastVisible - firstVisible;
                
                // The larger axis decides: lastTouchX 100 to x 60 with a 5 pixel vertical change
                // gives deltaX 40, so state 2; the same move to the right gives 1.
                if (Math.abs(deltaX) > Math.abs(deltaY))
                {
                    if (deltaX > 0)
                    {
                        hitBoundState = 2;
                    }
                    else
                    {
                        hitBoundState = 1;
                    }
                }
                else
                {
                    // 4 when dragging down with the first row at the top padding; 8 when the last item's child is
                    // fully inside the view.
                    if (firstVisible == 0)
                    {
                        View top = getChildAt(0);
                        if (top != null)
                        {
                            // deltaY below zero means the finger moved down.
                            if (deltaY < 0 && top.getTop() >= getPaddingTop())
                            {
                                hitBoundState = 4;
                            }
                        }
                    }
                    else if (lastVisible == itemCount - 1)
                    {
                        // Child indexes count from the first visible item, so index yRange is the
                        // last visible child.
                        View bottom = getChildAt(yRange);
                        if (bottom != null)
                            if (bottom.getBottom() <= getHeight())
                            {
                                hitBoundState = 8;
                            }
                    }
                }
                
                dispatchHitBound(hitBoundState);
                
                return super.onTouchEvent(ev);
            }
            case MotionEvent.ACTION_DOWN:
            {
                this.lastTouchX = x;
                this.lastTouchY = y;

                return super.onTouchEvent(ev);
            }
            
            case MotionEvent.ACTION_UP:
            {
                // Falls out of the switch to the shared super call below.
                getParent().requestDisallowInterceptTouchEvent(false);
            }
        }

        return super.onTouchEvent(ev);
    }
    
}
