package com.ralrerix.android.ui.controller;

import android.annotation.SuppressLint;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.document.FormatSettings;
import com.ralrerix.android.filter.model.BaseNode;
import com.ralrerix.android.filter.model.ContentNode;
import com.ralrerix.android.filter.model.NodeType;
import com.ralrerix.android.filter.model.SectionType;
import com.ralrerix.android.data.validation.DictionaryInfo;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.keyboard.TaskExecutor;
import com.ralrerix.android.network.SubmitTransactions;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.controller.datainput.InputControlUtils;
import com.ralrerix.android.ui.manipulation.Manipulation;
import com.ralrerix.android.ui.manipulation.SubmitTransactionAction;
import com.ralrerix.android.ui.view.ChildContainer;
import com.ralrerix.android.ui.view.Clearable;
import com.ralrerix.android.utils.JsonUtils;
import com.ralrerix.android.utils.NetworkChangeReceiver;
import com.ralrerix.android.utils.StyleUtils;
import com.ralrerix.android.utils.logging.MstrLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lays out the child nodes of one content node as section items: each child becomes a drill-link
 * item controller chosen by its order value, and the items are grouped into ItemGroup rows.
 * Construction marks the section as a details section when the grandparent node is a details
 * section, builds the groups and registers for network changes, and invalidateLayout unregisters
 * again. onAttach sizes the view from the first group's measurement, scaled by the group count for
 * details sections. onConfigChanged inserts the item views either into the controller's own
 * container or among the parent's sibling views, ordered by border style. applyParams drives
 * data-input items through submit-transaction actions and then rebinds every item with the
 * parameters.
 */
public class SectionLayoutController extends ControllerNode implements NetworkChangeReceiver.NetworkConnectivityListener {
    /**
     * Number of children per ItemGroup. For details sections it comes from initColumnCount;
     * otherwise it equals the child count, giving a single group.
     */
    private int columnCount;
    private boolean isSectionDetails = false;
    private boolean enabled = true;
    public float contentWidth;
    public float contentHeight;
    public boolean isHorizontal = false;
    /**
     * Rows of item controllers built by rebuildItems. The network, layout and lifecycle callbacks
     * all iterate over it.
     */
    private ArrayList<ItemGroup> itemGroups;
    public boolean isReleased = false;
    /**
     * Data-input items created during rebuildItems. applyParams switches them active or inactive
     * in response to submit-transaction actions.
     */
    private ArrayList<DataInputControl> pendingItems;

    SectionLayoutController(Commander commander, BaseNode node) {
        super(commander, node);
        this.pendingItems = new ArrayList();
        this.isSectionDetails = false;
        BaseNode group = node.getParent().getParent();
        // A details section is detected from the grandparent node's bounds: its node type must be
        // a section and its section type must be details.
        if (group != null && group.getBounds().getType() == NodeType.DssRWNodeSection && group.getBounds().getSectionType() == SectionType.DssRWSectionDetails) {
            this.isSectionDetails = true;
        }

        if (this.enabled) {
            this.itemGroups = new ArrayList();
            this.rebuildItems();
        }

        // Registered here and removed in invalidateLayout, so every constructed controller must be
        // invalidated to stop receiving connectivity changes.
        MstrApplication.getInstance().addNetworkListener(this);
    }

    /**
     * Discards the current groups and views and rebuilds them from the model's children.
     * removeItemViews must run before the clear, while the old items are still reachable.
     */
    private void rebuildItems() {
        this.removeItemViews();
        this.itemGroups.clear();
        this.pendingItems.clear();
        ContentNode layoutNode = (ContentNode)this.model;
        Commander commander = this.commander;
        // When children exist, the column count is at least 1, because the first child always
        // matches its own index. The modulo below is therefore never taken by zero.
        if (this.isSectionDetailsView()) {
            this.initColumnCount(this.model);
        } else {
            this.columnCount = layoutNode.getChildren().size();
        }

        ItemGroup group = null;
        int index = 0;
        Iterator it = layoutNode.getChildren().iterator();

        while(true) {
            while(true) {
                while(it.hasNext()) {
                    BaseNode child = (BaseNode)it.next();
                    if (index % this.columnCount == 0) {
                        // A new group starts every columnCount children, and its type is the
                        // child's index relative to the first child, plus 1. For example, indexes
                        // 3,3,4,4 with columnCount 2 give groups of type 1 and 2.
                        group = new ItemGroup(child.getWid() - layoutNode.getChild(0).getWid() + 1);
                        this.itemGroups.add(group);
                    }

                    DrillLinkController itemController = null;
                    int bitsOrder = child.getBounds().getOrder();
                    // The bounds order value picks the controller class. Any other value creates
                    // no controller, but index still advances, so later children stay aligned with
                    // their groups.
                    switch(bitsOrder) {
                    case 101:
                    case 105:
                        itemController = new ShapeViewController(commander, child, this);
                        break;
                    case 102:
                        itemController = new BitmapController(commander, child, this);
                        break;
                    case 106:
                        // A child with a cached input record becomes a data-input control and is
                        // tracked as pending. Otherwise it becomes an icon button when its display
                        // style is positive, or plain text when it is not.
                        DictionaryInfo controlInputRecord = InputControlUtils.findCachedEntry(child);
                        if (controlInputRecord != null) {
                            itemController = new DataInputControl(commander, child, this, controlInputRecord);
                            this.pendingItems.add((DataInputControl) itemController);
                            break;
                        } else {
                            if (!this.hasChildren(child)) {
                                itemController = new TextController(commander, child, this);
                                break;
                            }

                            itemController = new IconButtonController(commander, child, this);
                            break;
                        }
                    case 107:
                        itemController = new HtmlViewController(commander, child, this);
                        break;
                    case 112:
                        itemController = new ShapeViewController(commander, child, this);
                    }

                    if (itemController != null) {
                        group.addItem(itemController);
                    }

                    ++index;
                }

                // The iterator is reused for the groups. Sorting by border style fixes the order
                // in which onConfigChanged inserts the views, and the method returns after this
                // single pass.
                it = this.itemGroups.iterator();

                while(it.hasNext()) {
                    ItemGroup itemGroup = (ItemGroup)it.next();
                    itemGroup.sortItems();
                }

                return;
            }
        }
    }

    /**
     * Rebuilds the items, lays them out, and then reinserts their views through onConfigChanged.
     */
    public void refreshLayout() {
        this.rebuildItems();
        this.layout();
        this.onConfigChanged();
    }

    /**
     * Clears each item's anchor view and removes it from the layout container, detaching the
     * previous build's views.
     */
    private void removeItemViews() {
        ChildContainer container = this.getLayout();
        Iterator groupIt = this.itemGroups.iterator();

        while(groupIt.hasNext()) {
            ItemGroup itemGroup = (ItemGroup)groupIt.next();
            Iterator itemIt = itemGroup.getItems().iterator();

            while(itemIt.hasNext()) {
                DrillLinkController item = (DrillLinkController)itemIt.next();
                Clearable contentView = item.getAnchorView();
                if (contentView != null) {
                    contentView.clearState();
                    ((ViewGroup)container).removeView((View)contentView);
                }
            }
        }

    }

    // Counts the leading children that share the first child's index
    private void initColumnCount(BaseNode node) {
        // For example, indexes 2,2,2,3,3,3 give a column count of 3. With no children, index
        // defaults to 1 and the count is 0.
        ContentNode rwNode = (ContentNode)node;
        int total = rwNode.getChildren().size();
        int index = total > 0 ? rwNode.getChildren().get(0).getWid() : 1;
        int count = 0;
        Iterator childIt = rwNode.getChildren().iterator();

        while(childIt.hasNext()) {
            BaseNode item = (BaseNode)childIt.next();
            if (item.getWid() != index) {
                break;
            }

            ++count;
        }

        this.columnCount = count;
    }

    @Override
    public void refreshView() {
        // When locked, the base refresh is skipped and each item only reapplies its own layout.
        if (!this.isLocked()) {
            super.refreshView();
        } else {
            Iterator groupIt = this.itemGroups.iterator();

            while(groupIt.hasNext()) {
                ItemGroup group = (ItemGroup)groupIt.next();

                for(int i = 0; i < group.getItems().size(); ++i) {
                    DrillLinkController itemCtrl = group.getItemAt(i);
                    itemCtrl.applyLayout();
                }
            }
        }

    }

    /**
     * Counts every child, including those for which rebuildItems created no controller.
     */
    public int getItemCount() {
        ContentNode layoutNode = (ContentNode)this.model;
        return layoutNode.getChildren().size();
    }

    public ArrayList<DataInputControl> getPendingItems() {
        return this.pendingItems;
    }

    public boolean isSectionDetailsView() {
        return this.isSectionDetails;
    }

    @Override
    public void onAttach() {
        // Only the first group is measured, and its size stands for every group. Adding minX and
        // minY keeps the leading offset of the items inside the view.
        if (this.enabled && !this.isLocked() && this.itemGroups != null && this.itemGroups.size() > 0) {
            this.itemGroups.get(0).measure();
            float actualWidth = this.itemGroups.get(0).width;
            float actualHeight = this.itemGroups.get(0).height;
            actualWidth += this.itemGroups.get(0).minX;
            actualHeight += this.itemGroups.get(0).minY;
            AppCompatActivity activity = this.commander.getActivity();
            if (this.isSectionDetails) {
                this.isHorizontal = FlowLayoutController.isGroupBy((ViewController)this.getParent().getParent());
                this.contentWidth = actualWidth;
                float height = StyleUtils.dpToPxFloat(((ReportSectionController)this.getParent()).getContentHeight(), activity);
                float fixHeight = StyleUtils.dpToPxFloat(((ReportSectionController)this.getParent()).getFixedHeight(), activity);
                // Parent heights are converted from dp to px to match the measured values. A
                // nonzero content height caps the height, and a nonzero fixed height then raises
                // it. For example, 120 px measured with content 100 and fixed 110 ends at 110.
                if (height != 0.0F && !(actualHeight < height)) {
                    actualHeight = height;
                }

                if (fixHeight != 0.0F && actualHeight < fixHeight) {
                    actualHeight = fixHeight;
                }

                // contentHeight keeps the per-group height in px, before it is multiplied by the
                // group count.
                this.contentHeight = actualHeight;
                // Groups are stacked side by side when the grandparent controller groups by, and
                // vertically otherwise.
                if (this.isHorizontal) {
                    actualWidth *= (float)this.itemGroups.size();
                } else {
                    actualHeight *= (float)this.itemGroups.size();
                }
            }

            // Sizes are converted back from px to dp before being set as the view rect.
            actualWidth = StyleUtils.pxToDp(actualWidth, activity);
            actualHeight = StyleUtils.pxToDp(actualHeight, activity);
            this.setViewRect(new RectF(0.0F, 0.0F, actualWidth, actualHeight));
        }
    }

    @Override
    public void onContentChanged() {
        System.out.println("in onScreenRectDidChanged " + this.getInnerBounds());
        RectF viewRect = this.getInnerBounds();
        // Negative left and top values are clamped to zero.
        if (viewRect.left < 0.0F) {
            viewRect.left = 0.0F;
        }

        if (viewRect.top < 0.0F) {
            viewRect.top = 0.0F;
        }

        // The visible row count is the rect's bottom converted to px, divided by the scaled height
        // of one group.
        int totalRowCount = (int)(StyleUtils.dpToPxFloat(viewRect.bottom, this.commander.getActivity()) / (this.contentHeight * this.getScaleRatio()));
        System.out.println("in onScreenRectDidChanged " + totalRowCount);
    }

    @Override
    public void invalidateLayout() {
        // Marks the controller released, stops network notifications, and recycles item bitmaps
        // and pending work before the base class tears down.
        this.isReleased = true;
        if (this.isSectionDetails) {
            this.clearFlagOne();
        }

        MstrApplication.getInstance().removeNetworkListener(this);
        Iterator groupIt = this.itemGroups.iterator();

        while(groupIt.hasNext()) {
            ItemGroup group = (ItemGroup)groupIt.next();
            Iterator itemIt = group.getItems().iterator();

            while(itemIt.hasNext()) {
                DrillLinkController item = (DrillLinkController)itemIt.next();
                if (item instanceof BitmapController) {
                    ((BitmapController)item).recycleBitmap();
                }

                item.releasePending();
            }
        }

        super.invalidateLayout();
    }

    @Override
    public void onNetworkConnectivityChanged(boolean reachable) {
        if (this.itemGroups != null) {
            Iterator groupIt = this.itemGroups.iterator();

            while(groupIt.hasNext()) {
                ItemGroup group = (ItemGroup)groupIt.next();
                group.onNetworkChanged(reachable);
            }

        }
    }

    @Override
    public void populateContents() {
        // Each item receives onShow through its group.
        if (this.enabled) {
            Iterator groupIt = this.itemGroups.iterator();

            while(groupIt.hasNext()) {
                ItemGroup group = (ItemGroup)groupIt.next();
                group.notifyItemsChanged();
            }
        }

    }

    @Override
    public void onDestroy() {
        System.out.println("in onScreenRectDidEndChange " + this.getInnerBounds());
    }

    @Override
    public void onPause() {
        // Only details sections rebuild their layout here.
        if (this.isSectionDetails) {
            this.refreshLayout();
        }

    }

    @Override
    public void relayout() {
        // Items are refreshed through recycleItems before the base relayout.
        if (this.enabled) {
            Iterator groupIt = this.itemGroups.iterator();

            while(groupIt.hasNext()) {
                ItemGroup group = (ItemGroup)groupIt.next();
                group.recycleItems();
            }
        }

        super.relayout();
    }

    @Override
    @SuppressLint({"NewApi"})
    public void onConfigChanged() {
        // Item views go into the layout container for details sections, or among the parent's
        // sibling views otherwise. Either way, connectivity is reapplied afterwards.
        ChildContainer container = this.getLayout();
        Iterator groupIt;
        // Before the parent's views exist (the first render phase) there is nowhere to put items.
        if (container == null) {
            return;
        }
        if (this.isSectionDetails) {
            groupIt = this.itemGroups.iterator();

            while(groupIt.hasNext()) {
                ItemGroup group = (ItemGroup)groupIt.next();
                Iterator itemIt = group.getItems().iterator();

                while(itemIt.hasNext()) {
                    DrillLinkController item = (DrillLinkController)itemIt.next();
                    Clearable contentView = item.getContentView();
                    // Elevation is copied to item views only on tablets.
                    if (contentView != null && ScreenUtils.isTablet()) {
                        ((View)contentView).setElevation(this.getElevation());
                    }

                    container.addChild(contentView);
                }
            }
        } else {
            // Each sibling that has a view records its position in the parent ViewGroup and its
            // top format value. These points decide where item views are inserted.
            ContainerController parent = this.getParent();
            ViewGroup g = (ViewGroup)parent.getPrimaryView();
            List<ViewController> siblings = parent.getChildren();
            ArrayList<InsertPoint> points = new ArrayList();

            for(int p = 0; p < siblings.size(); ++p) {
                ViewController sibling = siblings.get(p);
                if (sibling.getPrimaryView() != null) {
                    points.add(new InsertPoint(g.indexOfChild((View)sibling.getPrimaryView()), sibling.getModel().getBounds().getFormat().getTop()));
                }
            }

            groupIt = this.itemGroups.iterator();

            groups:
            while(groupIt.hasNext()) {
                ItemGroup group = (ItemGroup)groupIt.next();
                int j;
                DrillLinkController item;
                InsertPoint point;
                // With no sibling points, the group's item views are simply appended.
                if (points.size() == 0) {
                    for(j = 0; j < group.getItems().size(); ++j) {
                        item = group.getItemAt(j);
                        View contentView = (View)item.getContentView();
                        if (contentView != null && ScreenUtils.isTablet()) {
                            contentView.setElevation(this.getElevation());
                        }

                        g.addView(contentView);
                    }
                } else {
                    j = 0;

                    while(true) {
                        while(true) {
                            if (j >= group.getItems().size()) {
                                continue groups;
                            }

                            item = group.getItemAt(j);
                            // Points are scanned from last to first, and the first one whose order
                            // is below the item's border style wins. The view goes after that
                            // point, offset by the item's position j in its group. If no point
                            // matches, it goes to position j.
                            int i = points.size() - 1;

                            while(true) {
                                if (i < 0) {
                                    View contentView = (View)item.getContentView();
                                    if (contentView != null && ScreenUtils.isTablet()) {
                                        contentView.setElevation(this.getElevation());
                                    }

                                    g.addView(contentView, j);
                                    break;
                                }

                                point = points.get(i);
                                if (point.order < item.getBorderStyle()) {
                                    // For example, points (index 0, order 2) and (index 1, order
                                    // 5) with an item of border style 4 at j 0: order 5 fails,
                                    // order 2 matches, so the view is inserted at 0 + 0 + 1 = 1.
                                    int index = point.index + j + 1;
                                    View contentView = (View)item.getContentView();
                                    if (contentView != null && ScreenUtils.isTablet()) {
                                        contentView.setElevation(this.getElevation());
                                    }

                                    g.addView(contentView, index);
                                    break;
                                }

                                --i;
                            }

                            ++j;
                        }
                    }
                }
            }
        }

        // Applies the current connectivity to the newly placed items.
        this.onNetworkConnectivityChanged(MstrApplication.getInstance().isNetworkReachable());
    }

    @Override
    public void applyParams(HashMap<String, Object> params) {
        // Submit-transaction handling runs only when pending data-input items exist and the
        // parameters carry a SubmitTransactionAction.
        if (!this.pendingItems.isEmpty()) {
            SubmitTransactionAction submitTransactionAction = Manipulation.getManipulation(params, SubmitTransactionAction.class);
            if (submitTransactionAction != null) {
                switch(submitTransactionAction.getActionType()) {
                // Action types 4 and 8 deactivate every pending input, and type 16 leaves them as
                // they are. Any other type asks the server to validate the transaction for this
                // model's key.
                case 4:
                case 8:
                    Iterator pendingIt = this.pendingItems.iterator();

                    while(pendingIt.hasNext()) {
                        DataInputControl dataItem = (DataInputControl)pendingIt.next();
                        dataItem.setActive(false);
                    }
                    break;
                case 16:
                    break;
                default:
                    try {
                        RequestHelper.validateTransaction(this.getModel().getKey(), new SubmitTransactions.ResponseListener() {
                            @Override
                            public void returnResponse(String data, boolean failed) {
                                // The response is handled through TaskExecutor. If the request did
                                // not fail and the JSON code equals the specific value checked,
                                // the pending inputs are reactivated on the UI thread, because
                                // they are views.
                                TaskExecutor.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!failed) {
                                            try {
                                                if (JsonUtils.parseJson(data).optInt("code") == -2147212061) {
                                                    SectionLayoutController.this.getCommander().getActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Iterator itemIt = pendingItems.iterator();

                                                            while(itemIt.hasNext()) {
                                                                DataInputControl item = (DataInputControl)itemIt.next();
                                                                item.setActive(true);
                                                            }

                                                        }
                                                    });
                                                }
                                            } catch (JSONException e) {
                                                MstrLog.ignoreThrowable(e);
                                            }
                                        }

                                    }
                                });
                            }

                            @Override
                            public void reportProgress(int progress) {
                            }
                        });
                    } catch (Exception e) {
                        MstrLog.ignoreThrowable(e);
                    }
                }
            }
        }

        if (this.enabled) {
            // Details sections rebuild their items before binding, so the parameters reach freshly
            // created controllers.
            if (!this.isSectionDetailsView()) {
                this.bindItems(params);
            } else {
                this.refreshLayout();
                this.bindItems(params);
            }
        }

        if (params != null) {
            // An optional callback stored under HANDLE_EVENT_CALLBACK receives this controller
            // once binding is done.
            ViewController.CommanderListener listener = (ViewController.CommanderListener)params.get("HANDLE_EVENT_CALLBACK");
            if (listener != null) {
                listener.dispatchAll(this);
            }
        }

    }

    /**
     * Hands the same parameter map to every item through its group.
     */
    private void bindItems(HashMap<String, Object> params) {
        Iterator groupIt = this.itemGroups.iterator();

        while(groupIt.hasNext()) {
            ItemGroup group = (ItemGroup)groupIt.next();
            group.updateItems(params);
        }

    }

    private boolean hasChildren(BaseNode node) {
        // True when the node's display style is positive. rebuildItems uses this to choose between
        // icon button and text items.
        return ((FormatSettings)node.getBounds()).getDisplayStyle() > 0;
    }

    @Override
    public void postAction(Runnable onFinish, boolean delayed) {
        // The base class always receives delayed as false. Each item then reloads its size, and
        // this method runs onFinish itself only when delayed is true.
        super.postAction(onFinish, false);
        if (this.enabled) {
            Iterator groupIt = this.itemGroups.iterator();

            while(groupIt.hasNext()) {
                ItemGroup group = (ItemGroup)groupIt.next();
                group.onDetached();
            }
        }

        if (onFinish != null && delayed) {
            onFinish.run();
        }

    }

    @Override
    public void setPosition(float x, float y) {
        super.setPosition(x, y);
        // Each item receives the new position through onScroll.
        if (this.enabled) {
            Iterator groupIt = this.itemGroups.iterator();

            while(groupIt.hasNext()) {
                ItemGroup group = (ItemGroup)groupIt.next();
                group.setOffset(x, y);
            }
        }

    }

    /**
     * Linear search across all groups. It returns the first item whose key equals nodeKey, or null
     * for a null key or when nothing matches.
     */
    public DrillLinkController findItemById(String nodeKey) {
        if (nodeKey == null) {
            return null;
        } else {
            if (this.itemGroups != null && this.itemGroups.size() > 0) {
                Iterator groupIt = this.itemGroups.iterator();

                while(groupIt.hasNext()) {
                    ItemGroup itemGroup = (ItemGroup)groupIt.next();
                    Iterator itemIt = itemGroup.getItems().iterator();

                    while(itemIt.hasNext()) {
                        DrillLinkController item = (DrillLinkController)itemIt.next();
                        if (nodeKey.equals(item.getKey())) {
                            return item;
                        }
                    }
                }
            }

            return null;
        }
    }

    /**
     * Does nothing when no item has the given key.
     */
    public void setItemRect(String nodeKey, RectF rect) {
        DrillLinkController node = this.findItemById(nodeKey);
        if (node != null) {
            node.setBounds(rect);
        }

    }

    /**
     * A sibling's index in the parent ViewGroup, paired with its top format value. onConfigChanged
     * compares that value with item border styles to place item views.
     */
    private static class InsertPoint {
        public int index;
        public int order;

        InsertPoint(int index, int order) {
            this.index = index;
            this.order = order;
        }
    }
}
