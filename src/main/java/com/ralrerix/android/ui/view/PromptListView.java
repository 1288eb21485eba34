/*
 * Stacks the views a DynamicListController provides into a vertical list and sends clicks back to
 * it. A click on a child records the child's index in the controller and then notifies an optional
 * OnChildClickListener. Selection is shown only through the text and background colors set in
 * setItemSelected, and isSelectedView reads it back by comparing the text color.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.resources.ColorRes;
import com.ralrerix.android.resources.DimenRes;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.controller.DynamicListController;
import com.ralrerix.android.ui.view.dynamiclist.DynamicListItemView;

public class PromptListView extends LinearLayout implements View.OnClickListener {

    private int selectedIndex = -1;
    private int pressedIndex = -1;
    DynamicListController controller;
    OnChildClickListener listener;

    public PromptListView(Context context, DynamicListController controller) {
        super(context);
        this.controller = controller;

        MstrApplication.getInstance().isTablet();
        populateChildren();
    }

    private void populateChildren() {
        setOrientation(LinearLayout.VERTICAL);
        // This loop runs from the constructor, so the controller must report its items by
        // construction time.
        for (int i = 0; i < controller.getItemCount(); i++) {
            View view = controller.getView(i);
            // Phones get no side padding. On larger screens each side gets the tablet margin minus
            // the phone margin; for example, 24 and 8 pixels give 16.
            int margin = ScreenUtils.isPhone((Context) controller.getActivity()) ? 0 : getResources().getDimensionPixelOffset(DimenRes.prompt_tablet_margin) - getResources().getDimensionPixelSize(DimenRes.prompt_phone_margin);
            view.setPadding(margin, 0, margin, 0);
            Drawable background = view.getBackground();
            // Rows with a ripple background get a touch handler, but only on Lollipop and later,
            // where RippleDrawable exists.
            if (ScreenUtils.isLollipopOrLater() && background != null && background instanceof RippleDrawable) {
                view.setOnTouchListener(new RippleTouchHandler((RippleDrawable) view.getBackground()));
            }
            addView(view);

            // onClick finds the row through indexOfChild, which returns -1 for a view that is not
            // in this list.
            view.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        int index = indexOfChild(view);
        if (index >= 0 && index < getChildCount() && index != pressedIndex && index != selectedIndex) {
            markIndex(index);

            // The controller is told before the listener, so the listener already sees the new
            // selected index.
            controller.setSelectedIndex(index);
            if (listener != null) {
                listener.onChildClick(view, index);
            }
        }
    }

    /**
     * Indicates that the view is selected
     */
    public void setItemSelected(View view) {
        // A null view resets every eligible row to the unselected colors; a view belonging to
        // another parent leaves all rows unchanged.
        if (view == null || view.getParent() == this) {
            for (int i = 0; i < getChildCount(); i++) {
                View v = getChildAt(i);
                View name = v.findViewById(ViewIds.dynamic_list_item_name);
                View innerView = null;
                if (v instanceof ViewGroup) {
                    innerView = ((ViewGroup) v).getChildAt(0);
                }
                // Only rows with a TextView name and a single-value DynamicListItemView as their
                // first child are recolored; all other rows are skipped.
                if (name == null || !(name instanceof TextView) || innerView == null || !(innerView instanceof DynamicListItemView) || !((DynamicListItemView) innerView).isSingleValue()) {
                    continue;
                }
                ((TextView) name).setTextColor(v.getResources().getColor(v == view ? ColorRes.prompt_selected_text_color : ColorRes.prompt_unselected_text_color));
                v.setBackgroundColor(v.getResources().getColor(v == view ? ColorRes.prompt_selected_item_color : ColorRes.prompt_unselected_item_color));
            }
        }
    }

    public void setOnChildClickListener(OnChildClickListener listener) {
        this.listener = listener;
    }

    public void selectChild(int index) {
        checkIndex(index);
        // Out-of-range indices are ignored. Valid ones go through performClick, so this selection
        // takes the same path as a user's click.
        if (index >= 0 && index < getChildCount()) {
            getChildAt(index).performClick();
        }
    }

    private int checkIndex(int index) {
        return index;
    }

    private int markIndex(int index) {
        return index;
    }


    public interface OnChildClickListener {

        /**
         * Called when the view is clicked.
         */
        void onChildClick(View v, int childIndex);
    }

    public boolean isSelectedView(View view) {
        if (view == null) return false;
        View name = view.findViewById(ViewIds.dynamic_list_item_name);

        // True only when the name's text color equals the selected color, so the result follows
        // setItemSelected rather than the controller's index.
        return (name != null && name instanceof TextView && ((TextView) name).getCurrentTextColor() == view.getResources().getColor(ColorRes.prompt_selected_text_color));
    }
}
