/*
 * RecyclerView subclass that changes only how touch moves are intercepted.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Does not intercept moves that are mostly horizontal, so those gestures reach the child views.
 */
public class VerticalRecyclerView extends RecyclerView {
    public VerticalRecyclerView(Context context) {
        super(context);
    }

    public VerticalRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private float lastDownX, lastDownY;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastDownX = event.getX();
                lastDownY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Compares total displacement from the down point: a move from (100, 100) to (130,
                // 110) is 30 across against 10 down, so it goes to the children; otherwise
                // RecyclerView decides.
                if (Math.abs(lastDownX - event.getX()) > Math.abs(lastDownY - event.getY())) {
                    return false;
                }
                break;
        }
        return super.onInterceptTouchEvent(event);
    }
}
