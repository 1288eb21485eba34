/*
 * ToggleButton that shows an extra drawable state while its own selected flag is set, and that
 * only changes its checked state and claims touch gestures while that flag is set.
 */
package com.ralrerix.android.dossier.ui.view.sortAndFilter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ToggleButton;

import com.ralrerix.android.resources.AttrIds;

public class SortToggleButton extends ToggleButton{
    public SortToggleButton(Context context) {
        super(context);
    }

    public SortToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SortToggleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private static final int[] SELECTED_STATE = new int[]{AttrIds.state_sort_selected};
    /**
     * Kept separately from the View's own selected state; only setIsSelected changes it.
     */
    boolean isSelected = false;

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        if (isSelected) {
            // Asks for one spare slot so that mergeDrawableStates can append the custom state to
            // the array.
            final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
            mergeDrawableStates(drawableState, SELECTED_STATE);
            return drawableState;
        } else {
            return super.onCreateDrawableState(extraSpace);
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The touch is always passed to the superclass so that pressed feedback still happens.
        // When not selected, returning false means the view does not claim the gesture.
        super.onTouchEvent(event);
        return isSelected;
    }

    /**
     * The drawable state is refreshed only when the flag actually changes.
     */
    public void setIsSelected(boolean isSelected) {

        if (this.isSelected != isSelected) {
            this.isSelected = isSelected;
            refreshDrawableState();
        }
    }

    @Override
    public void toggle() {
        // When not selected, toggle does nothing, so a click leaves the checked state as it is.
        if (isSelected) {
            super.toggle();
        }
    }
}
