/*
 * Base for draggable items: subclasses supply moveBy, and onDrag turns each touch into a delta
 * from the previous touch, then redraws.
 */
package com.ralrerix.android.ui.annotation;

import android.graphics.PointF;
import android.view.View;

public abstract class DragTarget extends ViewHost {

    protected PointF lastTouch;

    public DragTarget(View view) {
        super(view);
    }

    public void onDrag(PointF touched) {
        // lastTouch must have been set through setLastTouch before the first drag, because the
        // delta is measured from it.
        float dx = touched.x - lastTouch.x;
        float dy = touched.y - lastTouch.y;
        moveBy(dx, dy);
        lastTouch = touched;
        view.invalidate();
    }

    public void onRelease(PointF touched) {
        // Nothing by default
    }

    public abstract void moveBy(float dx, float dy);

    public void setLastTouch(PointF lastTouch) {
        this.lastTouch = lastTouch;
    }
}
