package com.ralrerix.android.ui.view.grid;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrerix.android.document.DrillInfo;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.ui.controller.GridActionPopoverController;

import java.util.List;

/**
 * Popover shown beside a grid cell (inflated from grid_action_popover_view). It shows the cell's
 * title and image and one row per action; a tap on an enabled row reports the action code and
 * the row's index: 2 opens link i, 4 drills with drill i, 8 sorts (0 ascending, 1 descending, -1
 * clear), 16 toggles the outline.
 */
public class GridActionPopover extends ActionPopoverLayout {

    public static final int ACTION_LINK = 2;
    public static final int ACTION_DRILL = 4;
    public static final int ACTION_SORT = 8;
    public static final int ACTION_OUTLINE = 16;

    /**
     * Number of popovers attached to a window. Grid scroll views leave touches to their children
     * while it is above zero.
     */
    public static int visibleCount = 0;

    public interface OnActionClickListener {
        void onActionClick(int action, int index);
    }

    private OnActionClickListener onActionClickListener;
    private GridActionPopoverController.ActionModel model;
    private boolean online = true;
    private LinearLayout content;

    public GridActionPopover(Context context) {
        super(context);
    }

    public GridActionPopover(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridActionPopover(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnActionClickListener(OnActionClickListener listener) {
        this.onActionClickListener = listener;
    }

    public boolean getOnline() {
        return online;
    }

    /**
     * Offline, only the links whose target opens without the server are enabled.
     */
    public void setOnlineAndUpdate(boolean online) {
        this.online = online;
        if (model != null) {
            updateContent();
        }
    }

    public GridActionPopoverController.ActionModel getModel() {
        return model;
    }

    public void setModel(GridActionPopoverController.ActionModel model) {
        this.model = model;
        updateContent();
    }

    @Override
    public Rect getAnchorArea() {
        Rect area = super.getAnchorArea();
        return area != null ? area : new Rect();
    }

    /**
     * Shows the popover at the new anchor area; the previous area is where it stood before.
     */
    public void showAt(Rect previousAnchorArea, Rect anchorArea) {
        setAnchorArea(anchorArea);
        if (content != null) {
            setChildAnchorArea(anchorArea, content);
        }
        setVisibility(View.VISIBLE);
        if (previousAnchorArea == null || previousAnchorArea.isEmpty()) {
            setAlpha(0f);
            animate().alpha(1f).setDuration(150).start();
        }
        requestLayout();
    }

    public void hidePopover(boolean animate) {
        if (animate) {
            animate().alpha(0f).setDuration(150).withEndAction(new Runnable() {
                @Override
                public void run() {
                    removeFromParent();
                }
            }).start();
        } else {
            removeFromParent();
        }
    }

    private void removeFromParent() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        visibleCount++;
    }

    @Override
    protected void onDetachedFromWindow() {
        visibleCount = Math.max(0, visibleCount - 1);
        super.onDetachedFromWindow();
    }

    private void updateContent() {
        if (content == null) {
            content = new LinearLayout(getContext());
            content.setOrientation(LinearLayout.VERTICAL);
            content.setBackgroundColor(Color.WHITE);
            addView(content, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        content.removeAllViews();
        if (model == null) {
            return;
        }
        if (!model.isTitleEmpty()) {
            TextView title = addRow(model.getTitle(), -1, -1, true);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        }
        if (!model.isImageEmpty()) {
            ImageView image = new ImageView(getContext());
            image.setImageBitmap(model.getImage());
            content.addView(image);
        }
        if (model.isSelected()) {
            // The index is the column's current sort (0 ascending, 1 descending, -1 unsorted);
            // the row's index is the sort to apply (-1 clears it).
            int current = model.getIndex();
            String ascending = getContext().getString(StringResourceIds.ascending_order);
            String descending = getContext().getString(StringResourceIds.descending_order);
            addRow(current == 0 ? ascending + " \u2713" : ascending, ACTION_SORT, 0, current != 0);
            addRow(current == 1 ? descending + " \u2713" : descending, ACTION_SORT, 1, current != 1);
            if (current >= 0) {
                addRow(getContext().getString(StringResourceIds.CAPITAL_CLEAR_SORT), ACTION_SORT, -1, true);
            }
        }
        if (model.hasActionItems()) {
            // A flagged model has its drills disabled.
            List<DrillInfo> drills = model.getActionItems();
            for (int i = 0; i < drills.size(); i++) {
                addRow(drills.get(i).getName(), ACTION_DRILL, i, !model.isFlagged());
            }
        }
        if (model.hasItems()) {
            String[] items = model.getItems();
            boolean[] flags = model.getFlags();
            for (int i = 0; i < items.length; i++) {
                boolean enabled = online || flags == null || i >= flags.length || flags[i];
                addRow(items[i], ACTION_LINK, i, enabled);
            }
        }
        if (model.isEnabled()) {
            // The section count carries the cell's outline code; bit 0 is set when a toggle collapses.
            int outline = (model.getSectionCount() & 1) != 0 ? StringResourceIds.COLLAPSE_CAPITAL : StringResourceIds.EXPAND_CAPITAL;
            addRow(getContext().getString(outline), ACTION_OUTLINE, model.getSectionCount(), true);
        }
    }

    private TextView addRow(String text, final int action, final int index, boolean enabled) {
        TextView row = new TextView(getContext());
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        row.setPadding(padding, padding, padding, padding);
        row.setText(text);
        row.setTextColor(enabled ? Color.BLACK : Color.GRAY);
        row.setEnabled(enabled);
        if (action >= 0 && enabled) {
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onActionClickListener != null) {
                        onActionClickListener.onActionClick(action, index);
                    }
                }
            });
        }
        content.addView(row);
        return row;
    }
}
