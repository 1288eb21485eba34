/*
 * Shows a group-by picker as an overlay inside a caller-supplied FrameLayout: a transparent
 * backdrop holds a shadow layer and the inflated dialog, which has one expandable list on phones
 * and one list column per attribute in a table row on tablets. The constructor builds the layout
 * for the device once. show() attaches the view, sizes and places it, and optionally slides it in.
 * It then expands the lists and posts a runnable that scrolls each list to the controller's first
 * row and marks the dialog ready. Reaching the top or bottom of a list and picking a child are
 * forwarded to the GroupbyController with runnables that refresh the adapters and restore the
 * scroll position. hide() reverses this, removing the view and releasing the controller's
 * document.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseExpandableListAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.adapter.GroupByExpandableAdapter;
import com.ralrerix.android.ui.adapter.GroupByTabletAdapter;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.controller.GroupbyController;
import com.ralrerix.android.utils.StyleUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Class implement Groupby Dialog.
 */
public class GroupbyDialogView extends RelativeLayout implements
    View.OnClickListener, GroupByExpandableAdapter.GroupByListener, GroupbyExpandableListView.ListScrollListener {

    /**
     * Owning activity; its application decides between tablet and phone layout, and it supplies
     * the action bar, resources and inflater.
     */
    DocumentViewerActivity activity;
    GroupbyController groupbyViewerController;
    Commander.ManipulationHandler manipulateDelegate;
    /**
     * Inflated dialog layout; it is created with no parent and is added to the backdrop by show().
     */
    RelativeLayout dialogView;
    /**
     * Container of the shadow and the dialog; it is sized to the dialog plus the shadow insets,
     * and it is the view that slides.
     */
    FrameLayout backdrop;

    // Phone attributes.
    GroupbyExpandableListView phoneList;

    // Tablet attributes.
    TableRow tabletRow;
    /**
     * One list per attribute on tablets; index i is both the column number passed to the
     * controller and the position of its cell in tabletRow.
     */
    List<GroupbyListView> columnLists;

    // Infrastructural attributes.
    FrameLayout container;
    /**
     * Created once on the first show and reused, so removeCallbacks can cancel a copy that was
     * posted earlier and has not run yet.
     */
    Runnable layoutRunnable;
    LinearLayout shadowView;
    /**
     * -1 means every attribute is shown; any other value is the single column left visible, copied
     * from show's scrollPos.
     */
    int selectedGroupIndex = -1;
    /**
     * True between show() and hide(); refreshLayout and the scroll runnable do nothing useful
     * while it is false.
     */
    boolean shown = false;
    /**
     * Centered dialogs are placed in the middle of the screen, never animate, and do not close the
     * viewer on hide; otherwise the dialog is a popover at the top.
     */
    boolean centered = false;
    /**
     * Gates the top and bottom scroll callbacks so they are ignored until the lists have been
     * positioned; it is read and written only through synchronized accessors.
     */
    boolean dialogReady = false;

    /**
     * Constructor initializes attributes and layout regarding device. Also sets listeners for
     * interface classes.
     * 
     * @param activity
     */
    public GroupbyDialogView(DocumentViewerActivity activity,
        GroupbyController groupbyController) {
        // The backdrop is added as this view's only direct child; the dialog itself is added under
        // it later.
        super(activity);

        backdrop = new FrameLayout(activity);
        backdrop.setBackgroundColor(Color.TRANSPARENT);
        this.addView(backdrop);

        shadowView = new LinearLayout(activity);
        shadowView.setBackgroundResource(com.ralrerix.android.resources.DrawableIds.mstr_gb_and_iw_shadow);
        // A fully transparent background for this view, so the area around the dialog only catches
        // touches.
        this.setBackgroundColor(Color.argb(0, 0, 0, 0));

        // Create FrameLayout with fill_parent LayoutParams.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.FILL_PARENT,
            FrameLayout.LayoutParams.FILL_PARENT);
        backdrop.addView(shadowView, params);
        // Must be set before isTabletLayout() below, because that reads the application from this
        // activity.
        this.activity = activity;

        // The controller has to be set before the layout is built, since tablet setup reads the
        // attribute count from it.
        setGroupbyViewerController(groupbyController);
        setManipulateDelegate(groupbyController);

        if (isTabletLayout()) {
            setupTabletView();
        } else {
            setupPhoneView();
        }
    }

    /**
     * number of columns, regarding whether selection was made and which column is selected.
     */
    private int getGroupsCount() {
        // If dialog started with selection, only display one group - which
        // attribute user chose.
        if (selectedGroupIndex != -1) {
            // During construction this is still -1, so tablet columns are sized for all
            // attributes; after show() with a selection it counts the single visible column.
            return 1;
        } else {
            // return attribute count if no selection was made.
            return getGroupbyViewerController().getAttributeCount();
        }
    }

    /**
     * Computes vertical space to display groups.
     * 
     * @return View available height for vertical list view.
     */
    private int getListViewAvailableHeight() {
        // Worked example: a screen height of 1280, getSupportActionBar().getHeight() returning 96 and a button measuring 72 give
        // 1280 - 96 - 72 - 1 = 1111.
        int availableHeight =
            ScreenUtils.getScreenHeight(this.activity, true)
                - this.activity.getSupportActionBar().getHeight();
        // A second copy of the layout is inflated only to measure the close button; passing false
        // keeps it out of this view.
        LayoutInflater inflater = this.activity.getLayoutInflater();
        TextView viewAttributesButton;
        View v;
        if (this.isTabletLayout()) {
            v = inflater.inflate(com.ralrerix.android.resources.LayoutRes.groupby_dialog_view_tablet, this, false);
            viewAttributesButton =
                (TextView) v.findViewById(com.ralrerix.android.resources.ViewIds.groupby_button_tablet);
        } else {
            v = inflater.inflate(com.ralrerix.android.resources.LayoutRes.groupby_dialog_view_phone, this, false);
            viewAttributesButton = (TextView) v.findViewById(com.ralrerix.android.resources.ViewIds.groupby_button_phone);
        }
        viewAttributesButton.setLayoutParams(new RelativeLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // measure(0, 0) uses UNSPECIFIED specs, so the button reports its wrap-content height.
        viewAttributesButton.measure(0, 0);
        availableHeight -= viewAttributesButton.getMeasuredHeight();
        availableHeight -= 1;
        return availableHeight;
    }

    /**
     * Method inflates phone layout.
     */
    private void setupPhoneView() {
        // Phone layout: one expandable list in which each attribute is a group.
        LayoutInflater layoutInflater =
            (LayoutInflater) this.activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.dialogView =
            (RelativeLayout) layoutInflater.inflate(
                com.ralrerix.android.resources.LayoutRes.groupby_dialog_view_phone, null);
        this.phoneList =
            (GroupbyExpandableListView) this.dialogView
                .findViewById(com.ralrerix.android.resources.ViewIds.groupby_list_phone);
        // Links the list to the title area of the inflated dialog.
        this.phoneList.bindPhoneTitleView(this.activity, this.dialogView);
        GroupByExpandableAdapter adapter =
                new GroupByExpandableAdapter(this.activity, groupbyViewerController);
        // Child picks in the list come back through onChildSelected.
        adapter.setListener(this);
        this.phoneList.setAdapter(adapter);
        // This view receives the top and bottom visible callbacks directly, with the phone group
        // index as their argument.
        this.phoneList.setListScrollListener(this);
        // The button is wired to onClick, which hides the dialog.
        this.dialogView.findViewById(com.ralrerix.android.resources.ViewIds.groupby_button_phone).setOnClickListener(
            this);
    }

    /**
     * Inflates tablet layout.
     */
    @SuppressWarnings("deprecation")
    private void setupTabletView() {
        LayoutInflater layoutInflater =
            (LayoutInflater) this.activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.dialogView =
            (RelativeLayout) layoutInflater.inflate(
                com.ralrerix.android.resources.LayoutRes.groupby_dialog_view_tablet,
                null);

        // Tablet layout: every attribute gets its own column cell in this table row.
        this.tabletRow =
            (TableRow) this.dialogView.findViewById(com.ralrerix.android.resources.ViewIds.groupby_table_row);
        GroupbyController groupbyViewerController = getGroupbyViewerController();
        int count = groupbyViewerController.getAttributeCount();
        // If the controller reports zero attributes the loop below never runs, so the width
        // division inside it is never reached.
        this.columnLists = new ArrayList<GroupbyListView>(count); // Create list to store attributes.

        // Initialize columns.
        for (int i = 0; i < count; i++) {
            RelativeLayout rl =
                (RelativeLayout) layoutInflater.inflate(
                    com.ralrerix.android.resources.LayoutRes.groupby_dialog_table_column,
                    this.tabletRow,
                    false);

            // Each column is a single-group list driven by a GroupByTabletAdapter bound to column
            // i.
            GroupbyListView phoneList =
                (GroupbyListView) rl.findViewById(com.ralrerix.android.resources.ViewIds.groupby_list_tablet);

            phoneList.bindTabletTitleView(this.activity, rl, i);
            GroupByExpandableAdapter adapter =
                    new GroupByTabletAdapter(this.activity, groupbyViewerController, i);
            adapter.setListener(this);
            phoneList.setAdapter(adapter);

            // The column index is captured because each column list has only group 0; the wrappers
            // replace the group position they receive with the column number before forwarding.
            final int column = i;
            phoneList.setListScrollListener(new GroupbyExpandableListView.ListScrollListener() {
                @Override
                public void onGroupTopVisible(
                    GroupbyExpandableListView groupbyExpandableListView, int groupPosition) {
                    GroupbyDialogView.this.onGroupTopVisible(groupbyExpandableListView, column);
                }

                @Override
                public void onGroupBottomVisible(
                    GroupbyExpandableListView groupbyExpandableListView, int groupPosition) {
                    GroupbyDialogView.this.onGroupBottomVisible(groupbyExpandableListView, column);
                }

            });

            this.columnLists.add(phoneList);

            // calculate cell width.
            int padding =
                (int) this.activity.getResources().getDimension(com.ralrerix.android.resources.DimenRes.groupby_dialog_padding);
            int tabletWidth = ScreenUtils.getScreenWidth(this.activity) - (padding * 2);
            int groupbyDialogMinWidth =
                (int) this.activity.getResources().getDimension(
                    com.ralrerix.android.resources.DimenRes.groupby_dialog_column_min_width);
            int groupbyDialogMaxWidth =
                (int) this.activity.getResources().getDimension(
                    com.ralrerix.android.resources.DimenRes.groupby_dialog_column_max_width);
            // Even share of the usable width, clamped to the resource bounds; for example a usable
            // width of 1536 split over 4 attributes gives 384, which a maximum of 300 lowers to
            // 300.
            int columnWidth = tabletWidth / getGroupsCount();
            if (columnWidth >= groupbyDialogMaxWidth) {
                columnWidth = groupbyDialogMaxWidth;
            } else if (columnWidth <= groupbyDialogMinWidth) {
                columnWidth = groupbyDialogMinWidth;
            }

            rl.setLayoutParams(new TableRow.LayoutParams(columnWidth,
                LayoutParams.MATCH_PARENT));

            // Hide last divider to the right of the screen.
            if (i == count - 1) {
                rl.findViewById(com.ralrerix.android.resources.ViewIds.groupby_column_divider).setVisibility(View.GONE);
            }
            // Inserting at i keeps cell order equal to the columnLists order.
            this.tabletRow.addView(rl, i);
        }
        this.dialogView.findViewById(com.ralrerix.android.resources.ViewIds.groupby_button_tablet).setOnClickListener(this);
    }

    /**
     * Sets the controller that supplies the groupby data.
     * 
     * @param controller
     */
    public void setGroupbyViewerController(GroupbyController controller) {
        this.groupbyViewerController = controller;
    }

    private synchronized boolean isDialogReady() {
        return this.dialogReady;
    }

    private synchronized void setDialogReady(boolean dialogReady) {
        this.dialogReady = dialogReady;
    }

    /**
     * Method called when we scroll to top of the list on one of the columns. Moves the selection
     * of that column and scrolls the list to keep the previously visible position.
     * 
     * @param v View that was scrolled to top.
     * @param groupIndex index of that view.
     */
    @Override
    public void onGroupTopVisible(GroupbyExpandableListView v, int groupIndex) {
        // Ignored before the initial scroll has run and after hide, so that positioning the lists
        // does not itself trigger a selection move.
        if (this.getGroupbyViewerController() != null && isDialogReady()) {
            // The first visible position and the old child count are captured before the
            // controller changes the data, so the scroll can be corrected afterwards.
            final int movedIndex = v.getFirstVisiblePosition();
            // Tablet column lists hold their data in group 0, while the phone list uses the
            // attribute's group index.
            int oldCount =
                v.getExpandableListAdapter().getChildrenCount(
                    isTabletLayout() ? 0 : groupIndex);
            final int fOldCount = oldCount;
            final int fGroup = groupIndex;
            Runnable animation = new Runnable() {

                @Override
                public void run() {
                    // The scroll target is moved by the change in child count; for example first
                    // visible 10, 50 children before and 70 after gives a scroll index of 30.
                    int scrollIndex = movedIndex;
                    if (isTabletLayout()) {
                        GroupbyListView draggedTable = GroupbyDialogView.this.columnLists.get(fGroup);
                        ((BaseExpandableListAdapter) draggedTable.getExpandableListAdapter()).notifyDataSetChanged();
                        int newCount =
                            ((BaseExpandableListAdapter) draggedTable.getExpandableListAdapter()).getChildrenCount(0);
                        scrollIndex += newCount - fOldCount;
                        draggedTable.scrollToGroupPosition(
                        // set currently selected attribute index and row
                                getListViewAvailableHeight(), 0,
                                scrollIndex);
                    } else {
                        ((BaseExpandableListAdapter) GroupbyDialogView.this.phoneList.getExpandableListAdapter()).notifyDataSetChanged();
                        int newCount =
                            ((BaseExpandableListAdapter) GroupbyDialogView.this.phoneList.getExpandableListAdapter()).getChildrenCount(fGroup);
                        scrollIndex += newCount - fOldCount;
                        GroupbyDialogView.this.phoneList.scrollToGroupPosition(
                        // set currently selected attribute index and row
                                getListViewAvailableHeight(), fGroup,
                                scrollIndex);
                    }
                }
            };
            // The runnable is handed to the controller together with the column and the top
            // direction flag.
            this.getGroupbyViewerController().moveSelection(fGroup, true,
                animation);
        }
    }

    /*******************************************************************************************
     * Returns true if layout being used is for tablets.
     * 
     * @return whether running on tablet display
     ******************************************************************************************/
    public boolean isTabletLayout() {
        // Decided by the application object, not by this view's own measurements.
        return ((MstrApplication) this.activity.getApplication()).isTablet();
    }

    /*******************************************************************************************
     * Refreshes all groupby list depending on layout type.
     ******************************************************************************************/
    public void refreshGroupbyLists() {
        // Tablet columns all get fresh data and titles; on the phone the title is updated only
        // when the list has a single group.
        if (isTabletLayout()) {
            for (int i = 0; i < this.columnLists.size(); i++) {
                GroupbyListView gLV = this.columnLists.get(i);
                ((BaseExpandableListAdapter) gLV.getExpandableListAdapter()).notifyDataSetChanged();
                gLV.updateTitleView(i);
            }
        } else {
            ((BaseExpandableListAdapter) this.phoneList.getExpandableListAdapter()).notifyDataSetChanged();
            if (!this.phoneList.hasMultipleGroups()) {
                this.phoneList.updateTitleView(0);
            }
        }
    }

    /*******************************************************************************************
     * Refreshes the layout (tablet or phone).
     ******************************************************************************************/
    public void refreshLayout() {
        // While hidden only a layout pass is requested; the sizes and margins are left as they
        // are.
        if (this.shown) {
            if (this.isTabletLayout()) {
                layoutTablet();
            } else {
                layoutPhone();
            }

            FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            // The top offset is applied unless the dialog is centered and the controller reports
            // its viewer ready.
            boolean legacyLogic = !this.centered || !getGroupbyViewerController().isViewerReady();

            if (legacyLogic) {
                params.topMargin = ScreenUtils.getTopOffset(this.activity);
            }
            // These params are FrameLayout params, so the view must be a child of the FrameLayout
            // container when this runs, as show() ensures.
            this.setLayoutParams(params);
        }
        this.requestLayout();
    }

    /*******************************************************************************************
     * Account for layout types and make calculations for view size. Use it when dialog is used on
     * phones.
     ******************************************************************************************/
    public void layoutPhone() {
        // Width is the screen minus the side padding on both sides, and height is the content
        // height minus the action bar.
        int actionBarHeight = this.activity.getSupportActionBar().getHeight();
        int padding =
            (int) this.activity.getResources().getDimension(com.ralrerix.android.resources.DimenRes.groupby_dialog_padding);
        int groupbyDialogWidth = ScreenUtils.getScreenWidth(this.activity) - (2 * padding);
        int groupbyDialogHeight =
            ScreenUtils.getContentHeight(this.activity) - actionBarHeight;

        // The dialog sits inside the backdrop, offset by the left and top shadow insets, and the
        // backdrop grows by all four insets so the shadow can be drawn around it.
        Rect shadowMargins = getShadowPaddings();
        FrameLayout.LayoutParams lp =
            new FrameLayout.LayoutParams(groupbyDialogWidth, groupbyDialogHeight);
        lp.leftMargin = shadowMargins.left;
        lp.topMargin = shadowMargins.top;
        this.backdrop.updateViewLayout(this.dialogView, lp);

        groupbyDialogWidth += shadowMargins.left + shadowMargins.right;
        groupbyDialogHeight += shadowMargins.top + shadowMargins.bottom;
        RelativeLayout.LayoutParams rllp =
            new RelativeLayout.LayoutParams(groupbyDialogWidth, groupbyDialogHeight);

        // Centered mode splits the free space evenly; with a screen 1080 wide and a backdrop 1000
        // wide the left margin is 40.
        if (this.centered) {
            rllp.leftMargin = (ScreenUtils.getScreenWidth(this.activity) - groupbyDialogWidth) / 2;
            rllp.topMargin = (ScreenUtils.getScreenHeight(this.activity, true) - groupbyDialogHeight) / 2;
        } else {
            // Popover mode moves the backdrop left by the shadow inset so the dialog edge lands
            // exactly at the padding; padding 16 and inset 6 give a margin of 10.
            rllp.leftMargin = padding - shadowMargins.left;
            rllp.topMargin = 0;
        }
        this.updateViewLayout(this.backdrop, rllp);
    }

    /*******************************************************************************************
     * Account for layout types and make calculations for view size. Use it when dialog is used on
     * tablets.
     ******************************************************************************************/
    public void layoutTablet() {
        int actionBarHeight = this.activity.getSupportActionBar().getHeight();
        int padding =
            (int) this.activity.getResources().getDimension(com.ralrerix.android.resources.DimenRes.groupby_dialog_padding);
        int groupbyDialogWidth = ScreenUtils.getScreenWidth(this.activity) - (2 * padding);
        int groupbyMinColumnWidth =
            (int) this.activity.getResources().getDimension(
                com.ralrerix.android.resources.DimenRes.groupby_dialog_column_min_width);
        int groupbyMaxColumnWidth =
            (int) this.activity.getResources().getDimension(
                com.ralrerix.android.resources.DimenRes.groupby_dialog_column_max_width);

        Rect shadowMargins = getShadowPaddings();

        // Column width is the even share clamped to the min and max resources; the dialog is then
        // shrunk to what the columns need.
        int groupbyDialogColumnWidth = groupbyDialogWidth / getGroupsCount();
        if (groupbyDialogColumnWidth >= groupbyMaxColumnWidth) {
            groupbyDialogColumnWidth = groupbyMaxColumnWidth;
        } else if (groupbyDialogColumnWidth <= groupbyMinColumnWidth) {
            groupbyDialogColumnWidth = groupbyMinColumnWidth;
        }
        // With a selection there is one group, so the dialog becomes exactly one clamped column
        // wide instead of filling the screen.
        groupbyDialogWidth =
            Math.min(groupbyDialogWidth, getGroupsCount() * groupbyDialogColumnWidth);

        int groupbyDialogHeight =
            ScreenUtils.getContentHeight(this.activity) - actionBarHeight;

        FrameLayout.LayoutParams lp =
            new FrameLayout.LayoutParams(groupbyDialogWidth, groupbyDialogHeight);
        lp.leftMargin = shadowMargins.left;
        lp.topMargin = shadowMargins.top;
        this.backdrop.updateViewLayout(this.dialogView, lp);

        groupbyDialogWidth += shadowMargins.left + shadowMargins.right;
        groupbyDialogHeight += shadowMargins.top + shadowMargins.bottom;
        RelativeLayout.LayoutParams rllp =
            new RelativeLayout.LayoutParams(groupbyDialogWidth, groupbyDialogHeight);

        if (this.centered) {
            rllp.leftMargin = (ScreenUtils.getScreenWidth(this.activity) - groupbyDialogWidth) / 2;
            rllp.topMargin = (ScreenUtils.getScreenHeight(this.activity, true) - groupbyDialogHeight) / 2;
        } else {
            // Right-aligns the dialog at the padding; with a screen 1600 wide, padding 32, dialog
            // width 900 and left inset 6 the margin is 662, so the dialog spans 668 to 1568, which
            // is 32 from the right edge.
            rllp.leftMargin = ScreenUtils.getScreenWidth(this.activity) - (padding + shadowMargins.left)
                - (groupbyDialogWidth - shadowMargins.left - shadowMargins.right);
            rllp.topMargin = 0;
        }
        this.updateViewLayout(this.backdrop, rllp);
        // Pushes the final clamped width onto every cell, replacing the width set during setup.
        setColumnWidth(groupbyDialogColumnWidth);
    }

    public GroupbyController getGroupbyViewerController() {
        return this.groupbyViewerController;
    }

    public Commander.ManipulationHandler getManipulateDelegate() {
        return this.manipulateDelegate;
    }

    /**
     * @return shadow insets of the dialog background in pixels.
     */
    public Rect getShadowPaddings() {
        // PopoverView's tip insets are given in dp and are rounded to whole pixels here; Rect
        // takes them in left, top, right, bottom order.
        int shadowLeft =
            Math.round(StyleUtils.dpToPxValue(PopoverView.leftTipInset, this.activity));
        int shadowRight =
            Math.round(StyleUtils.dpToPxValue(PopoverView.rightTipInset, this.activity));
        int shadowTop =
            Math.round(StyleUtils.dpToPxValue(PopoverView.upTipInset, this.activity));
        int shadowBottom =
            Math.round(StyleUtils.dpToPxValue(PopoverView.downTipInset, this.activity));
        return new Rect(shadowLeft, shadowTop, shadowRight, shadowBottom);
    }

    @Override
    public void onClick(View v) {
        // Both close buttons hide the dialog with animation and turn off the info window refresh
        // that follows.
        int id = v.getId();
        if (id == com.ralrerix.android.resources.ViewIds.groupby_button_phone
                || id == com.ralrerix.android.resources.ViewIds.groupby_button_tablet) {
            this.hide(true, true);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches outside the dialog that no child consumed land here; returning true on
        // ACTION_DOWN is what lets this view receive the matching ACTION_UP.
        boolean result = false;
        result |= super.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                result = true;
                break;
            case MotionEvent.ACTION_UP:
                // Tapping outside hides the dialog with animation but leaves the info window
                // refresh enabled.
                this.hide(false, true);
                result = true;
                break;
        }
        return result;
    }

    public void setManipulateDelegate(Commander.ManipulationHandler manipulator) {
        this.manipulateDelegate = manipulator;
    }

    /*******************************************************************************************
     * Call methods to setup initial view and aligns groupby options with layout. Also sets center
     * attribute to indicate whether dialog is centered or is opened as a popover.
     * 
     * @param container
     * @param center
     * @param animate
     ******************************************************************************************/
    public void show(FrameLayout container, boolean center, boolean animate, final int scrollPos) {
        this.container = container;
        this.centered = center;
        // scrollPos is not a scroll offset: it becomes the selected group index, with -1 meaning
        // that every attribute is shown.
        this.selectedGroupIndex = scrollPos;

        // A view can have only one parent, so any earlier parent is detached before the view is
        // added to the new container.
        if (this.getParent() != null) {
            ((ViewGroup) this.getParent()).removeView(this);
        }
        this.container.addView(this);

        // The dialog is added to the backdrop only on the first show and stays there across later
        // hide and show cycles.
        if (this.dialogView.getParent() == null) {
            this.backdrop.addView(this.dialogView);
        }
        if (!this.isTabletLayout()) {
            // The phone adapter is told which group the dialog opens on before the lists are
            // expanded.
            this.phoneList.notifyAdapterCollapsed(this.selectedGroupIndex);
        }

        Runnable afterShow = new Runnable() {
            @Override
            public void run() {
                // Whether the scroll-positioning runnable should be posted after the groups are
                // expanded or collapsed.
                boolean layoutNow = true;

                // Phone layout - expand group and show whole list.
                if (!isTabletLayout()) {
                    // A phone list with several groups opens collapsed and needs no scroll
                    // positioning, so it becomes ready at once.
                    if (GroupbyDialogView.this.phoneList.hasMultipleGroups()) {
                        GroupbyDialogView.this.phoneList.collapseAll();
                        GroupbyDialogView.this.setDialogReady(true);
                        layoutNow = false;
                    } else {
                        GroupbyDialogView.this.phoneList.expandGroup(0);
                    }
                    GroupbyDialogView.this.phoneList.setVerticalScrollBarEnabled(false);
                } else {
                    for (int i = 0; i < GroupbyDialogView.this.columnLists.size(); i++) {
                        GroupbyListView listView = GroupbyDialogView.this.columnLists.get(i);
                        listView.expandGroup(0);
                        listView.setVerticalScrollBarEnabled(false);
                        View child = GroupbyDialogView.this.tabletRow.getChildAt(i);
                        // Each cell is made visible first, so a column hidden by an earlier show
                        // with a different selection comes back.
                        child.setVisibility(View.VISIBLE);

                        // If a selectedGroupIndex is -1, it means all attributes will show. If
                        // not, means only one attribute will show.
                        if (GroupbyDialogView.this.selectedGroupIndex != -1
                                && GroupbyDialogView.this.selectedGroupIndex != i) {
                            child.setVisibility(View.GONE);
                        }
                    }
                }

                if (GroupbyDialogView.this.layoutRunnable == null) {
                    GroupbyDialogView.this.layoutRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // The dialog may have been hidden before this posted runnable runs; in
                            // that case nothing is scrolled and the ready flag stays false.
                            if (GroupbyDialogView.this.isDialogShown()) {
                                int listViewHeight = getListViewAvailableHeight();
                                if (!GroupbyDialogView.this.isTabletLayout()) {
                                    GroupbyDialogView.this.phoneList.scrollToGroupPosition(
                                            listViewHeight,
                                        0,
                                            GroupbyDialogView.this.getGroupbyViewerController().getFirstRow(0));
                                } else {
                                    for (int i = 0; i < GroupbyDialogView.this.columnLists.size(); i++) {
                                        int firstRow =
                                                GroupbyDialogView.this.getGroupbyViewerController().getFirstRow(i);
                                        GroupbyDialogView.this.columnLists.get(i).scrollToGroupPosition(
                                            listViewHeight, 0, firstRow);

                                    }
                                }
                                GroupbyDialogView.this.setDialogReady(true);
                            }
                        }
                    };
                }
                // Post this on handler, so it is called when display gets ready.
                removeCallbacks(GroupbyDialogView.this.layoutRunnable);
                if (layoutNow) {
                    post(GroupbyDialogView.this.layoutRunnable);
                }
            }
        };
        // shown must be true before refreshLayout, which only sizes and places the dialog while it
        // is shown.
        this.shown = true;
        this.refreshLayout();

        // Only the popover slides in; afterShow then runs from the animation end, otherwise it is
        // posted to run after the current layout pass.
        if (animate && !center) {
            this.animateSlide(afterShow, true);
        } else {
            this.post(afterShow);
        }
    }

    /*******************************************************************************************
     * @return whether the dialog is currently shown.
     ******************************************************************************************/
    public boolean isDialogShown() {
        return this.shown;
    }

    /*******************************************************************************************
     * Helper method to remove dialog from screen. Optionally disables the info window refresh
     * after the sliding; a special flag is sent for that.
     ******************************************************************************************/
    public void hide(final boolean disableInfoWindow, boolean animate) {
        // Calling hide while already hidden does nothing, so the view is never removed twice.
        if (this.isDialogShown()) {
            // Runnable action to call after animation has ended.
            Runnable afterHide = new Runnable() {
                @Override
                public void run() {
                    // Runs after the slide-out ends or on the next message, so the animation
                    // finishes before the view leaves the container.
                    GroupbyDialogView.this.container.removeView(GroupbyDialogView.this);

                    // A multi-group phone list is collapsed so the next show starts from collapsed
                    // groups.
                    if (!GroupbyDialogView.this.isTabletLayout() && GroupbyDialogView.this.phoneList.hasMultipleGroups()) {
                        GroupbyDialogView.this.phoneList.collapseAll();
                    }
                    if (disableInfoWindow) {
                        // This is to disable an IW refresh after the sliding
                        // hiding Groupby dialog.
                        GroupbyDialogView.this.disableInfoWindow();
                    }
                    // Only the popover closes the viewer; the document is released in both modes.
                    if (!GroupbyDialogView.this.centered) {
                        GroupbyDialogView.this.getGroupbyViewerController().closeViewer();
                    }
                    GroupbyDialogView.this.getGroupbyViewerController().releaseDocument();
                }
            };
            // Animate only popover version.
            if (animate && !this.centered) {
                this.animateSlide(afterHide, false);
            } else {
                this.post(afterHide);
            }
            // Both flags drop at once, before afterHide runs, so scroll callbacks and a pending
            // positioning runnable stop acting straight away.
            this.shown = false;
            this.setDialogReady(false);
        }
    }

    private void animateSlide(final Runnable action, final boolean down) {

        TranslateAnimation tAnim;
        // Offsets are fractions of the backdrop's own height: sliding down starts one full height
        // above and ends at rest, and sliding up does the reverse.
        if (down) {
            tAnim =
                new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.f, Animation.RELATIVE_TO_SELF,
                    0.f, Animation.RELATIVE_TO_SELF, -1.f, Animation.RELATIVE_TO_SELF, 0.f);
        } else {
            tAnim =
                new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.f, Animation.RELATIVE_TO_SELF,
                    0.f, Animation.RELATIVE_TO_SELF, 0.f, Animation.RELATIVE_TO_SELF, -1.f);
        }
        tAnim.setDuration(this.activity.getResources().getInteger(
            android.R.integer.config_shortAnimTime));
        // Keeps the end position after the animation, so a dialog sliding out does not jump back
        // into view before it is removed.
        tAnim.setFillAfter(true);
        tAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                if (action != null) {
                    // The action is posted instead of run inside the animation callback, so it
                    // executes after the framework has finished handling the animation end.
                    GroupbyDialogView.this.post(action);
                }
            }
        });
        this.backdrop.startAnimation(tAnim);
    }

    @Override
    public void onChildSelected(final int column, int child) {
        // The lists are refreshed right away, and the runnable given to changeDisplay refreshes
        // them again once the controller has applied the new choice.
        GroupbyController controller = this.getGroupbyViewerController();
        if (controller != null) {
            final int fGroup = column;
            Runnable animation = new Runnable() {
                @Override
                public void run() {
                    if (GroupbyDialogView.this.isTabletLayout()) {
                        // On tablets the changed column and every column to its right are
                        // refreshed, because a pick can alter the values of later attributes; only
                        // the later columns are scrolled back to their first row.
                        for (int i = fGroup; i < GroupbyDialogView.this.columnLists.size(); i++) {
                            GroupbyListView table = GroupbyDialogView.this.columnLists.get(i);

                            ((BaseExpandableListAdapter) table.getExpandableListAdapter()).notifyDataSetChanged();
                            table.refreshTitleGroup(i);
                            int listViewHeight = getListViewAvailableHeight();
                            if (i > fGroup) {
                                table.scrollToGroupPosition(listViewHeight, 0,
                                    GroupbyDialogView.this.getGroupbyViewerController().getFirstRow(
                                        i));
                                table.setVerticalScrollBarEnabled(false);
                            }
                        }
                    } else {
                        ((BaseExpandableListAdapter) GroupbyDialogView.this.phoneList.getExpandableListAdapter()).notifyDataSetChanged();
                        GroupbyDialogView.this.phoneList.refreshTitleGroup(fGroup);
                    }
                }
            };
            this.refreshGroupbyLists();
            controller.changeDisplay(column, animation);
        }
    }

    @Override
    public void onGroupBottomVisible(GroupbyExpandableListView v, int column) {
        // Same readiness gate as the top callback; here the selection moves in the bottom
        // direction and all lists are simply refreshed afterwards, with no scroll correction.
        if (this.getGroupbyViewerController() != null && isDialogReady()) {
            Runnable animation = new Runnable() {

                public void run() {
                    GroupbyDialogView.this.refreshGroupbyLists();
                }
            };
            this.getGroupbyViewerController().moveSelection(column, false, animation);
        }
    }

    /*******************************************************************************************
     * Set layout parameters on column cells.
     * 
     * @param cellWidth
     ******************************************************************************************/
    private void setColumnWidth(int cellWidth) {
        // Applies the width to every cell in the row, including cells hidden by a selection.
        int childCount = this.tabletRow.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View pushOn = this.tabletRow.getChildAt(i);
            TableRow.LayoutParams columnLp =
                new TableRow.LayoutParams(cellWidth, LayoutParams.MATCH_PARENT);
            this.tabletRow.updateViewLayout(pushOn, columnLp);
        }
    }

    /*******************************************************************************************
     * Disabling an IW refresh after the sliding hiding Groupby dialog.
     ******************************************************************************************/
    public void disableInfoWindow() {
        // Sends a single flag entry to the manipulation delegate, which the constructor set to the
        // controller, with both leading arguments null.
        HashMap<String, Object> notificationData = new HashMap<String, Object>();
        notificationData.put("DISABLE_INFO_WINDOW_POPING", true);
        this.manipulateDelegate.handleManipulation(null, null, true, notificationData);
    }
}
