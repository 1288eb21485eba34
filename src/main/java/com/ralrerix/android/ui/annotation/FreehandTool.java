/*
 * Tool for freehand drawing. It converts touches to local points and maps down, move and up onto
 * the fragment's begin, extend and end stroke calls. Done returns to the default tool.
 */
package com.ralrerix.android.ui.annotation;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.ralrerix.android.resources.StringResourceIds;

public class FreehandTool extends ActionBarMode {
    public FreehandTool(AnnotationFragment controller) {
        super(controller);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        PointF p = toLocal(new PointF(motionEvent.getX(), motionEvent.getY()));

        // Other actions, such as a cancelled gesture, are ignored, so no endStroke is sent for
        // them.
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                controller.beginStroke(p);
                break;

            case MotionEvent.ACTION_MOVE:
                controller.addStrokePoint(p);
                break;

            case MotionEvent.ACTION_UP:
                controller.endStroke();
                break;
        }

        // Always consumes the event so the whole gesture reaches this tool.
        return true;
    }

    @Override
    public void onDone() {
        controller.setActiveTool(controller.getDefaultTool());
    }

    @Override public int getTitleResId() { return StringResourceIds.FREEHAND_ANNOTATION; }
}
