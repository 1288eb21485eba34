/*
 * A layout whose position can be read and set as a fraction of the display width and height. It
 * also blocks touches to its children while the search host's overlay is locked.
 * setContainerFragment links the fragment whose getSearchHost is checked on every touch, and
 * without a fragment or host touches pass through. The context must be an Activity, because each
 * fraction method casts it to reach the window manager.
 */
package com.ralrerix.android.ui.view.selector;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.ralrerix.android.ui.controller.Commander;

public class SearchFragmentContentLinearLayout extends LinearLayout {

    Context context;

    SearchViewFragment containerFragment;

    public SearchFragmentContentLinearLayout(Context context) {
        super(context);

        this.context = context;
    }

    public SearchFragmentContentLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
    }

    public SearchFragmentContentLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.context = context;
    }

    public void setContainerFragment(SearchViewFragment fragment) {
        this.containerFragment = fragment;
    }

    /**
     * Returns getX divided by the display width, e.g. 540/1080 = 0.5, and returns 0 when the width
     * is zero instead of dividing by it.
     */
    public float getXFraction() {
        float ret;

        int width = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth();

        if (width == 0)
            ret = 0;
        else
            ret = getX()/width;

        return ret;
    }

    /**
     * Inverse of getXFraction: on a 1080px display, 0.5 gives x = 540 and -1 gives -1080. The Y
     * pair does the same using the display height.
     */
    public void setXFraction(float fraction) {
        float ret;

        int width = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth();

        if (width > 0)
            ret = fraction*width;
        else
            ret = 0;

        setX(ret);
    }

    public float getYFraction() {
        float ret;

        int height = ((Activity) context).getWindowManager().getDefaultDisplay().getHeight();

        if (height == 0)
            ret = 0;
        else
            ret = getY()/height;

        return ret;
    }

    public void setYFraction(float fraction) {
        float ret;

        int height = ((Activity) context).getWindowManager().getDefaultDisplay().getHeight();

        if (height > 0)
            ret = fraction*height;
        else
            ret = 0;

        setY(ret);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Commander.OverlayHost searchHost = null;
        if (containerFragment != null) {
            searchHost = containerFragment.getSearchHost();
        }
        // Touches reach the children only when no host is found or its overlay is not locked.
        // Otherwise returning true consumes the event here, so no view below receives it.
        if (searchHost != null ? !searchHost.isOverlayLocked() : true) {
            return super.dispatchTouchEvent(ev);
        }
        return true;
    }
}
