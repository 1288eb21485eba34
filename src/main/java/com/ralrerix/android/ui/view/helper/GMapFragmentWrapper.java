package com.ralrerix.android.ui.view.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * {@link FrameLayout} that wraps a map and records when the user touches it.
 */
public class GMapFragmentWrapper extends FrameLayout {

    // Flags whether or not the user has touched the map
    private boolean mapIsTouched;

    /**
     * The first context passed is kept for the life of the instance; later calls' contexts are
     * ignored.
     */
    public GMapFragmentWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean getMapIsTouched() {
        return mapIsTouched;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN sets the flag and nothing here clears it, so callers must reset it with
        // setMapIsTouched(false).
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mapIsTouched = true;
        }

        // The event still goes on to the wrapped map, so recording the touch does not block map
        // gestures.
        return super.dispatchTouchEvent(ev);
    }

    public void setMapIsTouched(boolean touched) {
        mapIsTouched = touched;
    }
}
