/*
 * Turns a SpinnerButton into a single-choice menu. setMenuText builds a focusable PopupWindow with
 * one TextView per string; clicking the button or its arrow shows it, and tapping an item
 * dismisses the popup and calls setSelected. setSelected keeps the button label, the highlighted
 * item colour and selectedIndex in step, and notifies the OnSelectionListener. The popup is
 * rebuilt on every non-empty setMenuText call and dismissed when the orientation differs from when
 * it was shown.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralrerix.android.resources.ActionPopoverAttrs;
import com.ralrerix.android.resources.DrawableIds;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.view.selector.CalendarUtils;

public class MenuButton extends SpinnerButton implements View.OnClickListener {
    private PopupWindow popupWindow;
    private int selectedTextColor;
    /**
     * Orientation at the moment the popup was last shown, compared in onConfigurationChanged.
     */
    private int lastOrientation;
    private int selectedIndex = 0;
    /**
     * Stays 0 until setMenuText runs, so setSelected rejects every index before then.
     */
    private int itemCount = 0;
    private OnSelectionListener selectionListener = null;
    private LinearLayout itemsLayout = null;

    public interface OnSelectionListener {
        void onSelected(MenuButton menuButton, int index);
    }

    public MenuButton(Context context) {
        this(context, null);
    }

    public int getSelectedIndex() {
        return this.selectedIndex;
    }

    @Override
    public void onClick(View view) {
        if (this.popupWindow != null) {
            // Recording the orientation at show time lets onConfigurationChanged dismiss the popup
            // only when the orientation actually changed.
            this.lastOrientation = getResources().getConfiguration().orientation;
            CalendarUtils.showPopupAtView(this.popupWindow, this);
            animateArrowDown();
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (this.popupWindow != null && this.lastOrientation != configuration.orientation) {
            this.popupWindow.dismiss();
        }
    }

    /**
     * Null or empty input leaves the current popup untouched. selectedIndex is not reset, so the
     * item at the old index is highlighted and copied to the button label. If the new list is
     * shorter than that index, no item is highlighted and the label keeps its old text.
     */
    public void setMenuText(String[] strArr) {
        if (strArr == null || strArr.length == 0) {
            return;
        }
        this.itemCount = strArr.length;
        PopupWindow popupWindow = this.popupWindow;
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        this.popupWindow = new PopupWindow();
        this.popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.popupWindow.setOutsideTouchable(true);
        this.popupWindow.setFocusable(true);
        this.popupWindow.setBackgroundDrawable(getContext().getDrawable(DrawableIds.date_picker_popup_bg));
        this.popupWindow.setElevation(30.0f);
        View inflate = LayoutInflater.from(getContext()).inflate(LayoutRes.menu_button_layout, null);
        this.itemsLayout = (LinearLayout) inflate.findViewById(ViewIds.linear_layout);
        for (int i = 0; i < this.itemCount; i++) {
            final String str = strArr[i];
            // With attachToRoot true, each item is appended to itemsLayout, so getChildAt(i)
            // returns the view just inflated. This relies on the layout starting empty and on the
            // item layout's root being a TextView.
            LayoutInflater.from(getContext()).inflate(LayoutRes.menu_button_item_text_view, this.itemsLayout, true);
            final TextView textView = (TextView) this.itemsLayout.getChildAt(i);
            textView.setText(str);
            if (i == this.selectedIndex) {
                textView.setTextColor(this.selectedTextColor);
                this.textView.setText(str);
            } else {
                textView.setTextColor(Color.BLACK);
            }
            // Effectively final copy of i for the click listener.
            final int itemIndex = i;
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MenuButton.this.popupWindow.dismiss();
                    MenuButton.this.setSelected(itemIndex);
                }
            });
        }
        this.popupWindow.setContentView(inflate);
        // Any dismissal, whether by item tap, outside touch or orientation change, runs
        // animateArrowUp.
        this.popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                MenuButton.this.animateArrowUp();
            }
        });
    }

    public void setOnSelectionListener(OnSelectionListener onSelectionListener) {
        this.selectionListener = onSelectionListener;
    }

    /**
     * Ignores out-of-range indices and reselection of the current index, so the listener fires
     * only on a real change. Example: with three items and index 0 selected, setSelected(2) copies
     * item 2's text to the label, colours item 2 with selectedTextColor, turns item 0 black and
     * reports 2.
     */
    public void setSelected(int index) {
        if (index < 0 || index >= this.itemCount || this.selectedIndex == index) {
            return;
        }
        LinearLayout linearLayout = this.itemsLayout;
        if (linearLayout != null) {
            TextView textView = (TextView) linearLayout.getChildAt(index);
            this.textView.setText(textView.getText());
            textView.setTextColor(this.selectedTextColor);
            TextView oldTextView = (TextView) this.itemsLayout.getChildAt(this.selectedIndex);
            if (oldTextView != null) {
                oldTextView.setTextColor(Color.BLACK);
            }
        }
        this.selectedIndex = index;
        OnSelectionListener onSelectionListener = this.selectionListener;
        if (onSelectionListener != null) {
            onSelectionListener.onSelected(this, this.selectedIndex);
        }
    }

    public MenuButton(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public MenuButton(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attributeSet, ActionPopoverAttrs.MenuButton);
        // Falls back to Color.BLUE when the attribute is absent.
        this.selectedTextColor = obtainStyledAttributes.getColor(ActionPopoverAttrs.MenuButton_selectedTextColor, Color.BLUE);
        obtainStyledAttributes.recycle();
        setOnClickListener(this);
        // The arrow and the button body share onClick, so both open the popup.
        setOnArrowClickListener(this);
    }
}
