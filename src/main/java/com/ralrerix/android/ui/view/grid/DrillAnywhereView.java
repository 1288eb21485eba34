/*
 * Shows a menu of drill targets as an expandable list under a header holding either an image or
 * text, plus a path row naming the open drill group. The setters only store the items, header
 * content and online flag; refreshView must be called afterwards to build a DrillMenuModel and
 * adapter from them and to register this view as the list's group and child click listener. Group
 * clicks keep at most one drill group open at a time and animate this view's top and bottom as its
 * height changes. Child clicks are mapped back to an index in the stored item list and passed to
 * OnDrillListener.
 */
package com.ralrerix.android.ui.view.grid;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrerix.android.document.DrillInfo;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.adapter.DrillExpandableAdapter;
import com.ralrerix.android.ui.controller.DrillMenuModel;

import java.util.ArrayList;
import java.util.List;

public class DrillAnywhereView extends LinearLayout implements ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener {

    private DrillExpandableAdapter adapter;
    private List<DrillInfo> drillItems;
    private String headerText;
    private Bitmap headerImage;
    private ExpandableListView listView;
    private ImageView headerInfoImage;
    private TextView headerInfoText;
    private ViewGroup pathItem;
    private TextView pathItemText;
    private OnDrillListener drillListener;
    /**
     * Duration in milliseconds of the top and bottom animation run after a group click.
     */
    private static int animationDuration = 150;

    /**
     * Passed to DrillMenuModel when refreshView builds the menu.
     */
    private boolean showAll = false;
    /**
     * Position of the expanded drill group, or -1 when none is; reset to -1 whenever refreshView
     * rebuilds the adapter.
     */
    private int selectedGroup = -1;

    /**
     * Decides in refreshView whether the children of the new adapter are selectable.
     */
    private boolean online = true;

    public interface OnDrillListener {
        void onDrill(int position);
    }

    public DrillAnywhereView(Context context) {
        super(context);
        initViews();
    }

    public DrillAnywhereView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public DrillAnywhereView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews() {
        setOrientation(VERTICAL);
        // Inflates into this view itself, so the lookups below find the inflated children.
        LayoutInflater.from(getContext()).inflate(LayoutRes.drill_anywhere_view, this, true);

        headerInfoText = (TextView) findViewById(ViewIds.drill_anywhere_header_info_text);
        headerInfoImage = (ImageView) findViewById(ViewIds.drill_anywhere_header_info_image);
        pathItem = (ViewGroup) findViewById(ViewIds.drill_anywhere_path_item);
        pathItemText = (TextView) findViewById(ViewIds.drill_anywhere_path_item_text);
        listView = (ExpandableListView) findViewById(ViewIds.drill_anywhere_expandable_list_view);
    }

    /**
     * Registers a one-shot listener for the next layout pass: each edge whose top or bottom moved
     * is animated from its old to its new value over animationDuration, so a group expanding or
     * collapsing resizes smoothly. The listener removes itself after that pass whether or not
     * anything moved.
     */
    private void addLayoutAnimation() {
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (bottom != oldBottom || top != oldTop) {

                    List<Animator> animations = new ArrayList<>();

                    if (top != oldTop) {
                        ObjectAnimator animation = ObjectAnimator.ofInt(DrillAnywhereView.this, "top", oldTop, top);
                        animations.add(animation);
                    }
                    if (bottom != oldBottom) {
                        ObjectAnimator animation = ObjectAnimator.ofInt(DrillAnywhereView.this, "bottom", oldBottom, bottom);
                        animations.add(animation);
                    }

                    AnimatorSet set = new AnimatorSet();
                    set.playTogether(animations);
                    set.setDuration(animationDuration);
                    set.start();
                }
                removeOnLayoutChangeListener(this);
            }
        });
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // Returns false before refreshView has created an adapter, leaving the click to the list's
        // default handling.
        if (adapter == null) {
            return false;
        }
        if (adapter.isChildSelectable(groupPosition, childPosition)) {
            DrillInfo item = adapter.getDrill(groupPosition, childPosition);
            if (item != null) {
                notifyDrillClick(item);
            }
        }

        // The click is consumed even when the child is not selectable or has no drill.
        return true;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        if (adapter == null) {
            return false;
        }
        // Consumes clicks on non-drill groups so the list neither collapses nor expands them;
        // refreshView expands those groups itself.
        if (!adapter.isDrillGroup(groupPosition)) {
            return true;
        }
        // Armed before expanding or collapsing so the resulting layout change is animated.
        addLayoutAnimation();

        // Clicking the open group closes it and hides the path row.
        if (selectedGroup == groupPosition) {
            adapter.setGroupCollapsed(groupPosition);
            parent.collapseGroup(groupPosition);
            setPathItem(false, null);
            selectedGroup = -1;
        } else {
            // Another group was open, so it is closed first to keep only one expanded before the
            // new group's path text is shown.
            if (selectedGroup != -1) {
                adapter.setGroupCollapsed(selectedGroup);
                parent.collapseGroup(selectedGroup);
                setPathItem(true, adapter.getGroupPathText(groupPosition, parent.getContext()));
            } else {
                setPathItem(true, adapter.getGroupPathText(groupPosition, parent.getContext()));
            }

            // Keeps the adapter's expanded state in step with the list before expanding with
            // animation and selecting the group in the list.
            adapter.setGroupExpanded(groupPosition);
            parent.expandGroup(groupPosition, true);
            parent.setSelectedGroup(groupPosition);
            selectedGroup = groupPosition;
        }

        return true;
    }

    public void setHeaderInfoImage(Bitmap image) {
        this.headerImage = image;
    }

    public void setHeaderInfoText(String text) {
        this.headerText = text;
    }

    public void setOnDrillClickListener(OnDrillListener listener) {
        this.drillListener = listener;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    /**
     * Sets the drill items and the showAll flag used when the menu is built.
     * @param drillItems the drill items to show
     * @param showAll passed on to the menu model
     */
    public void setItems(List<DrillInfo> drillItems, boolean showAll) {
        this.drillItems = drillItems;
        this.showAll = showAll;
    }

    /**
     * Toggles whether child rows are selectable, notifying the adapter only on an actual change so
     * the list is not refreshed needlessly.
     */
    public void setGroupsExpanded(boolean expanded) {
        if (adapter == null) {
            return;
        }
        if (adapter.isChildrenSelectable() != expanded) {
            adapter.setChildrenSelectable(expanded);
            adapter.notifyDataSetChanged();
        }
    }

    public void refreshView() {
        // An image takes priority over the text, and whichever is shown hides the other.
        if (headerInfoImage != null && headerImage != null) {
            headerInfoImage.setImageBitmap(headerImage);
            headerInfoImage.setVisibility(View.VISIBLE);
            headerInfoText.setVisibility(View.GONE);
        } else if (headerInfoText != null) {
            headerInfoText.setText(headerText);
            headerInfoText.setVisibility(View.VISIBLE);
            headerInfoImage.setVisibility(View.GONE);
        }

        if (listView == null) {
            return;
        }

        // Builds a new model and adapter from the current items on every call, so setItems and
        // setOnline take effect only here.
        DrillMenuModel menuModel = new DrillMenuModel(drillItems, showAll);
        adapter = new DrillExpandableAdapter(menuModel);
        adapter.setChildrenSelectable(online);
        listView.setAdapter(adapter);
        selectedGroup = -1;
        setPathItem(false, null);
        listView.setOnGroupClickListener(this);
        listView.setOnChildClickListener(this);

        // Posted, so it runs after this call returns; it expands every non-drill group of the new
        // adapter, while drill groups stay collapsed until clicked.
        listView.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < adapter.getGroupCount(); i++) {
                    if (!adapter.isDrillGroup(i)) {
                        listView.expandGroup(i);
                    }
                }
            }
        });
    }

    private void setPathItem(boolean show, String text) {
        if (pathItem == null || pathItemText == null) {
            return;
        }
        // INVISIBLE rather than GONE keeps the row's space in the layout.
        pathItem.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        pathItemText.setText(text);
    }

    private void notifyDrillClick(DrillInfo item) {
        if (drillListener == null || item == null) {
            return;
        }
        int itemIndex = -1;
        if (drillItems != null) {
            // indexOf uses DrillInfo equality and returns the first match, so duplicates report
            // the first index; an item not in the list is ignored.
            itemIndex = drillItems.indexOf(item);
        }
        if (itemIndex == -1) {
            return;
        }

        drillListener.onDrill(itemIndex);
    }
}
