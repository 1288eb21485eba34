/*
 * Turns a single tap on the list into a click on the parent layout while leaving scrolling to
 * RecyclerView. Every touch goes to a GestureDetector first, and only the events it does not
 * consume reach the normal RecyclerView handling.
 */
package com.ralrerix.android.dossier.ui.view.filter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

public class CustRecyclerView extends RecyclerView implements GestureDetector.OnGestureListener {

    GestureDetector gestureDetector;
    public CustRecyclerView(Context context) {
        super(context, null);

        gestureDetector = new GestureDetector(context, this);
    }
    public CustRecyclerView(Context context, AttributeSet attrs){
        super(context, attrs);
        gestureDetector = new GestureDetector(context, this);
    }
    public CustRecyclerView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        gestureDetector = new GestureDetector(context, this);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true keeps the detector tracking the gesture, so it can report the tap later.
        // It also means every ACTION_DOWN is consumed here and never reaches super.onTouchEvent.
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        // Returning false for flings and scrolls lets those move events fall through to
        // RecyclerView's own scrolling.
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    // A single tap is forwarded as a click on the parent layout.
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        ((LinearLayout)this.getParent()).callOnClick();
        return true;
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A consumed event, either a down or a single tap, stops here. Everything else goes to
        // RecyclerView's own handling.
        if(gestureDetector.onTouchEvent(event)){
            return true;
        }
        return super.onTouchEvent(event);
    }

}
