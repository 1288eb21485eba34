/*
 * Plain view that claims each gesture starting on it by returning true for ACTION_DOWN, so that
 * gesture's later events are delivered to it and not to views beneath.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

public class TouchBlockerView extends View implements Clearable {

    public TouchBlockerView(Context context) {
        super(context);
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Other actions return false and fall through to the view's own onTouchEvent.
                return event.getActionMasked() == MotionEvent.ACTION_DOWN;
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void clearState() {
    }
}
