/*
 * Base for the annotation screen's interaction modes. The constructor caches the fragment's root
 * layout and its activity cast to AnnotationActivity, so the fragment must already be attached
 * when a mode is built. Subclasses supply the action bar, menu, back and touch handling.
 */
package com.ralrerix.android.ui.annotation;

import android.graphics.PointF;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

public abstract class AnnotationMode {
    protected AnnotationFragment controller;
    protected AnnotationFragmentLayout layout;
    protected AnnotationActivity activity;

    public AnnotationMode(AnnotationFragment controller) {
        this.controller = controller;
        layout = controller.getRootLayout();
        activity = (AnnotationActivity) controller.getActivity();
    }

    protected PointF toLocal(PointF global) {
        return controller.toScrollCoordinates(global);
    }

    public abstract void setupActionBar();

    public abstract void populateMenu(Menu menu);

    public abstract boolean onMenuItemSelected(MenuItem item);

    /**
     * By default every touch-down is accepted.
     */
    public boolean onTouchDown(MotionEvent event) {
        return true;
    }

    public abstract boolean onBackPressed();

    public abstract boolean onTouchEvent(MotionEvent event);


}
