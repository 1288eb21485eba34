/*
 * Shows one attribute, fixed at construction, as the only group of a tablet list. Each
 * group-indexed override ignores the position the list passes, substitutes groupIndex, and defers
 * to the parent adapter. The tablet header binds only the attribute name and the selected name,
 * with no arrow, divider or background changes.
 */
package com.ralrerix.android.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.ralrerix.android.R;
import com.ralrerix.android.ui.controller.GroupbyController;

public class GroupByTabletAdapter extends GroupByExpandableAdapter {
	/**
	 * The attribute index used for every lookup, whatever group position the list supplies.
	 */
	int groupIndex;
	public GroupByTabletAdapter(Activity activity, GroupbyController controller, int groupIndex)
	{
		super(activity, controller);
		this.groupIndex = groupIndex;
	}
	
	@Override
	public void handleChildClick(ExpandableListView list, View v, int groupPosition, int childPosition, long id)
	{
		// The parent still applies toVisibleGroup, so a forced group set on this adapter takes
		// precedence over groupIndex.
		super.handleChildClick(list, v, this.groupIndex, childPosition, id);
	}
	@Override
	public Object getChild(int groupPosition, int childPosition)
	{
		return super.getChild(groupIndex, childPosition);
	}
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
	{
		return super.getChildView(groupIndex, childPosition, isLastChild, convertView, parent);
	}
	@Override
	public int getChildrenCount(int groupPosition)
	{
		return super.getChildrenCount(groupIndex);
	}
	@Override
	public Object getGroup(int groupPosition)
	{
		return super.getGroup(groupIndex);
	}
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
	{
		View mView = convertView;
        // Any recycled view is reused as is and rebound with the fixed attribute's texts.
        if (mView == null)
        {
            LayoutInflater inflater = (LayoutInflater) this.activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mView = inflater.inflate(
                    R.layout.groupby_dialog_group_item_tablet, parent,
                    false);
        }

        GroupbyController mController = this.getController();
        ((TextView) mView.findViewById(R.id.groupby_group_name_tablet)).setText(mController
                .getAttributeName(this.groupIndex));

         ((TextView) mView.findViewById(R.id.groupby_selected_child_tablet)).setText(mController
                 .getSelectedName(this.groupIndex));

        return mView;
	}
	
	@Override
	public int getGroupCount()
	{
		// Always one group, which matches every group call being routed to groupIndex.
		return 1;
	}
}
