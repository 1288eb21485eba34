/*
 * Reports that it can scroll vertically when it can itself or when any direct child can in that
 * direction. A parent that checks canScrollVertically before taking a pull gesture then leaves the
 * gesture to scrollable content inside this frame. Only direct children are checked, not deeper
 * descendants.
 */
package com.ralrerix.android.dossier.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class FrameLayoutForSwipeRefresh extends FrameLayout {
    public FrameLayoutForSwipeRefresh(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FrameLayoutForSwipeRefresh(Context context) {
        super(context);
    }

    public FrameLayoutForSwipeRefresh(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean canScrollVertically(int direction) {
        if (super.canScrollVertically(direction)) {
            return true;
        }
        int count = this.getChildCount();
        for (int i = 0; i < count; i++) {
            if (this.getChildAt(i).canScrollVertically(direction)) {
                return true;
            }
        }
        return false;
    }
}
