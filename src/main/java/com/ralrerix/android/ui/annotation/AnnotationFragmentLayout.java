/*
 * Scroll container that lets the fragment's active tool claim touch gestures. On each ACTION_DOWN
 * the tool decides whether it takes the whole gesture; after that, events go either to the tool or
 * to normal scrolling. setFragment must be called before any touch arrives.
 */
package com.ralrerix.android.ui.annotation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class AnnotationFragmentLayout extends ScrollView {
    private AnnotationFragment annotationFragment;
    private boolean interceptingTouch = false;

    public AnnotationFragmentLayout(Context context) { super(context); }
    public AnnotationFragmentLayout(Context context, AttributeSet attr) { super(context, attr); }
    public AnnotationFragmentLayout(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
    }

    @Override public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            // The decision is made only on ACTION_DOWN and stays in force for the rest of the
            // gesture.
            interceptingTouch = annotationFragment.getActiveTool().onTouchDown(motionEvent);
        }

        // Normal scroll interception is allowed only while the default tool is active, so other
        // tools keep the page from scrolling during their gestures.
        return interceptingTouch ||
                (annotationFragment.getActiveTool() == annotationFragment.getDefaultTool() &&
                        super.onInterceptTouchEvent(motionEvent));
    }

    @Override public boolean onTouchEvent(MotionEvent motionEvent) {
        // Returns true whatever the tool returns, so the layout keeps receiving the gesture.
        if (interceptingTouch) {
            annotationFragment.getActiveTool().onTouchEvent(motionEvent);
            return true;
        } else {
            return super.onTouchEvent(motionEvent);
        }
    }

    public void setFragment(AnnotationFragment annotationFragment) {
        this.annotationFragment = annotationFragment;
    }
}
