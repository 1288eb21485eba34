/*
 * Works out which edges a drag has reached on a scrollable view, as a bitmask, and passes it up
 * the view tree. computeHitBound picks the bits from the drag delta and scroll positions.
 * applyHitBoundToParent then finds the nearest ancestor that implements ChildHitBoundListener, and
 * applyHitBoundToHost records the value there before continuing upward. Each change also tells the
 * direct parent whether it may intercept touches.
 */
package com.ralrerix.android.ui.view;

import android.view.View;
import android.view.ViewParent;

// Hit bound bits: 1 = left, 2 = right, 4 = top, 8 = bottom, 0 = none
public class HitBoundUtils
{
    public static void applyHitBoundToHost(ChildHitBoundListener host, int hitBound)
    {
        host.setChildHitBoundType(hitBound);
        // A cleared value (0) always continues upward, so the whole chain resets. A nonzero value
        // continues only past hosts that report themselves at a bound.
        if(hitBound == 0 || host.isHitBound())
        {
            applyHitBoundToParent((HitBoundTarget)host, hitBound);
        }
    }

    public static void applyHitBoundToParent(HitBoundTarget that, int hitBound)
    {
        ViewParent parent = ((View)that).getParent();
        // Skips plain ViewGroups and stops at the first ancestor listener. If none exists, nothing
        // is propagated.
        while((parent != null) && !(parent instanceof ChildHitBoundListener))
        {
            parent = parent.getParent();
        }
        if(parent != null && parent instanceof ChildHitBoundListener)
        {
            applyHitBoundToHost((ChildHitBoundListener)parent, hitBound);
        }
    }

    public static void computeHitBound(HitBoundTarget that, int dx, int dy, int canvasScrollX, int canvasScrollY)
    {
        int chType;
        // A horizontal bit is set only when horizontal motion dominates. For example, dx=-10, dy=3
        // at scrollX 0 gives 1 (left). The right bit is tested against canvasScrollX, not the
        // view's own scroll.
        if(dx < 0 && ((View)that).getScrollX() <= 0 && Math.abs(dx) > Math.abs(dy))
        {
            chType = 1;
        }
        else if(dx > 0 && canvasScrollX <=0 && Math.abs(dx) > Math.abs(dy))
        {
            chType = 2;
        }
        else
        {
            chType = 0;
        }

        if(dy < 0 && ((View)that).getScrollY() <= 0 && Math.abs(dy) > Math.abs(dx))
        {
            chType |= 4;
        }
        else if(dy > 0 && canvasScrollY <= 0 && Math.abs(dy) > Math.abs(dx))
        {
            chType |= 8;
        }

        if (chType != 0)
        {
            // Once an edge is reached, the bits are stored and propagated, and the parent is
            // allowed to intercept so it can take over the drag.
            that.setHitBoundType(chType);
            applyHitBoundToParent(that, chType);
            ((View) that).getParent().requestDisallowInterceptTouchEvent(false);
        }
    }

    public static void setHitBoundAndIntercept(HitBoundTarget that, boolean allowParentIntercept)
    {
        int chType;
        if(allowParentIntercept)
        {
            // all four bounds
            chType = 15;
            ((View)that).getParent().requestDisallowInterceptTouchEvent(false);
        }
        else
        {
            ((View)that).getParent().requestDisallowInterceptTouchEvent(true);
            chType = 0;
        }
        that.setHitBoundType(chType);
        applyHitBoundToParent(that, chType);
    }
}
