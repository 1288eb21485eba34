/*
 * Tablet form of the group-by list, one per table column, whose title bar is found in the table
 * layout rather than the phone layout. It binds that bar with the same click wiring as the phone
 * form and, after each title rebuild, gives every column's title but the last a one-pixel right
 * margin.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.adapter.GroupByTabletAdapter;

public class GroupbyListView extends GroupbyExpandableListView {
	
	/**
	 * Index of this list's column, compared with the attribute count to find the last column.
	 */
	int columnIndex;
	public GroupbyListView( Context context, AttributeSet attrs, int defStyle ) {
		super( context, attrs, defStyle );
	}
	
	public GroupbyListView( Context context, AttributeSet attrs ) {
		super( context, attrs );
	}

	public GroupbyListView( Context context ) {
		super( context );
	}

	/**
	 * Must run before setAdapter, as with the phone form.
	 */
	protected void bindTabletTitleView(DocumentViewerActivity controller, View groupByTable, int columnIndex) {
		this.columnIndex = columnIndex;
		titleGroupView = (LinearLayout)groupByTable.findViewById(ViewIds.title_group_view_tablet);
		titleGroupView.setOnClickListener(this);
		this.setOnChildClickListener(this);
		this.setOnGroupClickListener(this);
		this.setGroupIndicator(null);
		setVerticalScrollBarEnabled(false);
	}
	
    @Override
    protected void updateTitleView(int groupPosition) {
    	super.updateTitleView(groupPosition);
		if (this.titleGroupView.getVisibility() == View.VISIBLE)
		{
			// columns other than the last get a one-pixel right margin
			RelativeLayout.LayoutParams titleLayout = (RelativeLayout.LayoutParams)this.titleGroupView.getLayoutParams();
			int lastColumn = ((GroupByTabletAdapter)getExpandableListAdapter()).getController().getAttributeCount();
			// The superclass makes new layout params on each rebuild, so the last column keeps a
			// zero margin; e.g. with 4 attributes only columns 0 to 2 get the margin.
			if (titleLayout != null && columnIndex < lastColumn-1) {
				titleLayout.rightMargin = 1;
			}

		}

    }

}
