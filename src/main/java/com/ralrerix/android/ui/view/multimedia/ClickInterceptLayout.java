/*
 * Calls performClick when a press inside this frame is released within 20 dp of where it went
 * down. The check runs in onInterceptTouchEvent, so it sees touches meant for child views. Each
 * down resets the shared downX, downY and moved fields, and later move events compare against
 * them.
 */
package com.ralrerix.android.ui.view.multimedia;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Performs a click when a touch is released without moving beyond the touch slop.
 */
public class ClickInterceptLayout extends FrameLayout {
    
    private final float touchSlop;
    private float downX, downY;
    private boolean moved;
    
    public ClickInterceptLayout(Context context) {
        super(context);
        // The slop is 20 dp in pixels, for example 40 px at density 2. Each axis is tested against
        // it on its own.
        touchSlop = 20 * getResources().getDisplayMetrics().density;
        setup(context);
    }
    
    private void setup(Context context)
    {
        
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
            {
                moved = false;
                downX = ev.getX();
                downY = ev.getY();
            }
            break;
            case MotionEvent.ACTION_MOVE:
            {
                final float x = ev.getX();
                final float y = ev.getY();
                if (Math.abs(x - downX) > touchSlop || Math.abs(y - downY) > touchSlop) {
                    moved = true;
                }
            }
            break;
            case MotionEvent.ACTION_UP:
            {
                if (!moved)
                {
                    performClick();
                }
            }
            break;
        }
        // The superclass's intercept result is returned, so children still get the gesture and the
        // click happens in addition to their handling.
        return super.onInterceptTouchEvent(ev);
    }

}
