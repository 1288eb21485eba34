/*
 * Shows a GroupbyController's attributes as groups and each attribute's rows as children. Every
 * lookup passes through toVisibleGroup, so setting a forced group shrinks the list to one group
 * showing that attribute. Children that the controller reports as edge cells are drawn as loading
 * rows; all other children are checked-text rows tagged with their Selection2. handleChildClick
 * compares that tag with the controller's current selection, stores any change and notifies the
 * GroupByListener. A caller sets a pending expand or collapse group before the list redraws, so
 * the next bind of that header plays a one-time arrow rotation.
 */
package com.ralrerix.android.ui.adapter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrerix.android.R;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.controller.GroupbyController;

public class GroupByExpandableAdapter extends BaseExpandableListAdapter
{

    public interface GroupByListener
    {
        /**
         * Called only when a click changes the selection; the group passed has already been mapped
         * through toVisibleGroup.
         */
        void onChildSelected(int groupPosition, int childPosition);
    }

    Activity activity;
    GroupbyController controller;

    GroupByListener listener;

    /**
     * -1 means none; getGroupView resets a mark to -1 once it has started that group's rotation.
     */
    int pendingExpandGroup = -1;
    int pendingCollapseGroup = -1;
    /**
     * -1 leaves positions unchanged; any other value is the attribute index that every group
     * position maps to.
     */
    int forcedGroup = -1;

    private int toVisibleGroup(int g)
    {
        // For example, with forcedGroup 2 both positions 0 and 5 map to 2; with -1, position 5
        // stays 5.
        return forcedGroup != -1 ? forcedGroup : g;
    }

    public GroupByExpandableAdapter(Activity activity,
            GroupbyController controller)
    {
        this.activity = activity;
        this.controller = controller;
    }

    public GroupbyController getController()
    {
        return controller;
    }

    protected void notifyChildSelected(int groupPosition, int childPosition)
    {
        if (this.listener != null)
        {
            this.listener.onChildSelected(groupPosition, childPosition);
        }
    }

    public void setPendingExpandGroup(int groupPosition)
    {
        pendingExpandGroup = groupPosition;
    }

    public void setForcedGroup(int groupPosition)
    {
        forcedGroup = groupPosition;
        // Refreshes the list because the group count and every group's content change along with
        // the forced index.
        notifyDataSetChanged();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        return this.getController().getItemName(
                toVisibleGroup(groupPosition), childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        // Ids equal positions, which hasStableIds reports as stable.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent)
    {

        LayoutInflater inflater = this.activity.getLayoutInflater();

        // The loading layout is chosen when the controller reports isEdgeCell for this row.
        boolean loading = isChildChecked(groupPosition, childPosition);

        // A recycled view is reused only when it contains the inner id of the kind of row needed;
        // otherwise a new view is inflated.
        boolean loadingView = (convertView != null && convertView.findViewById(R.id.groupby_loading) != null);

        boolean childView = (convertView != null && convertView.findViewById(R.id.groupby_child_checkedtext) != null);

        if (loading)
        {
            convertView = loadingView ? convertView : inflater.inflate(
                    R.layout.groupby_dialog_loading_view, parent, false);

            // The loading row takes no clicks, and its tag is cleared so a recycled view carries
            // no Selection2 from an earlier row.
            convertView.setClickable(false);
            convertView.setTag(null);
        }
        else
        {
            convertView = childView ? convertView : inflater.inflate(
                    R.layout.groupby_dialog_child_item, parent, false);

            GroupbyController.Selection2 selection = this.getController()
                    .getRowItem(toVisibleGroup(groupPosition), childPosition);

            // handleChildClick reads this tag back to learn which selection the clicked row stands
            // for.
            convertView.setTag(selection);

            CheckedTextView child = (CheckedTextView) convertView
                    .findViewById(R.id.groupby_child_checkedtext);

            // Keeps the checked text from taking focus, so the list row itself handles the click.
            child.setFocusable(false);

            GroupbyController.Selection2 sel = this.getController()
                    .getSelectionAt(toVisibleGroup(groupPosition));
            // The row is checked only when its selection equals the controller's current one; a
            // null current selection leaves every row unchecked.
            if (sel != null && sel.equals(selection))
            {
                child.setChecked(true);
            }
            else
            {
                child.setChecked(false);
            }
            child.setText(selection != null ? selection.name : null);
        }

        // Move the background hotspot to the touch point
        if (ScreenUtils.isLollipopOrLater())
        {
            // Returning false lets the normal touch and click handling go on after the hotspot is
            // moved.
            convertView.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                public boolean onTouch(View v, MotionEvent event)
                {
                    if (v.getBackground() != null)
                    {
                        v.getBackground().setHotspot(event.getX(), event.getY());
                    }
                    return false;
                }
            });
        }
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        return this.getController().getRowCount(toVisibleGroup(groupPosition));
    }

    @Override
    public Object getGroup(int groupPosition)
    {
        return this.getController().getAttributeName(
                toVisibleGroup(groupPosition));
    }

    @Override
    public int getGroupCount()
    {
        // we can force so there is only one group
        return forcedGroup != -1 ? 1 : this.getController()
                .getAttributeNames().size();
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
            View convertView, ViewGroup parent)
    {

        // Any recycled view is reused without checking its layout.
        View mView = convertView;
        if (mView == null)
        {
            LayoutInflater inflater = (LayoutInflater) this.activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mView = inflater.inflate(
                    R.layout.groupby_dialog_group_item_phone, parent,
                    false);
        }

        GroupbyController mController = this.getController();
        ((TextView) mView.findViewById(R.id.groupby_group_name_phone))
                .setText(mController.getAttributeName(toVisibleGroup(groupPosition)));
        ((TextView) mView.findViewById(R.id.groupby_selected_child_phone))
                .setText(mController.getSelectedName(toVisibleGroup(groupPosition)));

        ImageView indicator = ((ImageView) mView
                .findViewById(R.id.groupby_group_indicator_phone));
        // Reset first because a recycled header may still hold 180 from another group.
        indicator.setRotation(0);
        // The arrow appears only when there is more than one group, so a forced single group hides
        // it.
        if (this.getGroupCount() > 1)
        {
            indicator.setVisibility(View.VISIBLE);
            Animation anim = null;
            if (isExpanded)
            {
                // Expanded with a pending expand plays 0→180 once and clears the mark; expanded
                // without one rests at 180. Collapsed with a pending collapse plays 180→0 and
                // clears the mark; collapsed without one stays at the 0 set above.
                if (groupPosition == pendingExpandGroup)
                {
                    anim = new RotateAnimation(0, 180,
                            RotateAnimation.RESTART, 0.5f,
                            RotateAnimation.RESTART, 0.5f);
                    pendingExpandGroup = -1;
                }
                else
                {
                    indicator.setRotation(180);
                }
            }
            else
            {
                if (groupPosition == pendingCollapseGroup)
                {
                    anim = new RotateAnimation(180, 0,
                            RotateAnimation.RESTART, 0.5f,
                            RotateAnimation.RESTART, 0.5f);
                    pendingCollapseGroup = -1;
                }
            }

            if (anim != null)
            {
                // The view animation does not change the rotation property, so setFillAfter keeps
                // the final angle drawn after the 200ms run.
                anim.setDuration(200);
                anim.setRepeatCount(0);
                anim.setRepeatMode(Animation.REVERSE);
                anim.setFillAfter(true);

            }

            // Passing null when nothing is pending removes any animation left on a recycled
            // indicator.
            indicator.setAnimation(anim);
        }
        else
        {
            indicator.setVisibility(View.GONE);
        }

        View topDivider = mView
                .findViewById(R.id.groupby_group_top_divider);
        // The first group shows no top divider; every later group shows one.
        if (groupPosition == 0)
        {
            topDivider.setVisibility(View.GONE);
        }
        else
        {
            topDivider.setVisibility(View.VISIBLE);
        }

        if (this.getGroupCount() > 1)
        {
            mView.setBackgroundDrawable(this.activity.getResources()
                    .getDrawable(R.drawable.mstr_groupby_list_selector));
        }

        return mView;
    }

    public void handleChildClick(ExpandableListView listview, View element,
            int groupPosition, int childPosition, long id)
    {

        // The null-safe comparison treats a changed tag as a new selection. For example, with A
        // selected, a click on B stores B and notifies the listener, while a second click on A
        // does nothing.
        GroupbyController.Selection2 currentSel = this.getController()
                .getSelectionAt(toVisibleGroup(groupPosition));

        if (currentSel == null ? element.getTag() != null : !currentSel.equals(element.getTag()))
        {
            this.getController().setSelection(toVisibleGroup(groupPosition),
                    (GroupbyController.Selection2) element.getTag());
            this.notifyChildSelected(toVisibleGroup(groupPosition), childPosition);
        }
    }

    @Override
    public boolean hasStableIds()
    {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return true;
    }

    public void setPendingCollapseGroup(int groupPosition)
    {
        pendingCollapseGroup = groupPosition;
    }

    public void setListener(GroupByListener l)
    {
        this.listener = l;
    }

    /**
     * Returns the controller's edge-cell test; getChildView uses it to choose the loading row.
     */
    public boolean isChildChecked(int groupPosition, int childPosition)
    {
        return this.getController().isEdgeCell(toVisibleGroup(groupPosition), childPosition);
    }

    public boolean isGroupEnabled(int groupPosition)
    {
        // Summary rows report their group as disabled.
        return !this.getController().isSummaryRow(toVisibleGroup(groupPosition));
    }
}
