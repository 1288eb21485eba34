/*
 * Expandable list that keeps a title bar above its rows showing the header of the group the user
 * is in, and keeps only one group open at a time when there are several. Group and title clicks
 * collapse and expand groups, tell the adapter which group is pending expand or collapse, and may
 * scroll so the opened group's selected row is in view. A scroll listener, installed by the
 * three-argument constructor, moves the title as rows scroll and reports when an expanded group's
 * top or bottom comes into view. The title view must be bound through bindPhoneTitleView, or the
 * tablet variant, before the adapter is set, because the title code dereferences it.
 */
package com.ralrerix.android.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.adapter.GroupByExpandableAdapter;

public class GroupbyExpandableListView extends ExpandableListView implements android.view.View.OnClickListener,
																			 android.widget.ExpandableListView.OnChildClickListener,
																			 android.widget.ExpandableListView.OnGroupClickListener
{
	public interface ListScrollListener {
		public void onGroupTopVisible(GroupbyExpandableListView view, int groupPosition);
		public void onGroupBottomVisible(GroupbyExpandableListView view, int groupPosition);

	}
	/**
	 * Measured row heights in pixels; -1 means not yet measured, and getGroupHeight and
	 * getChildHeight measure on that value.
	 */
	private int cachedGroupHeight = -1;
	private int cachedChildHeight = -1;
	
	/**
	 * Flat position last handled by onFirstVisibleChanged, also set by setAdapter and by group
	 * clicks; -1 until then.
	 */
	int currentGroupPosition = -1;
	LinearLayout titleGroupView;
	/**
	 * Set when a group click expands and scrolls; the next title rebuild passes the expand on to
	 * the adapter and clears it.
	 */
	boolean groupExpandPending = false;
	ListScrollListener listScrollListener;
	
	public GroupbyExpandableListView(Context context) {
		super(context, null);
	}
	
	
	/**
	 * Measures and caches the height of a child row.
	 */
	private int measureChildHeight() {
		// Builds the first child of group 0 with no recycled view and measures it unconstrained,
		// since measure(0, 0) is UNSPECIFIED on both axes; with no adapter the old cached value,
		// possibly -1, is returned.
		ExpandableListAdapter adapter = getExpandableListAdapter();
		if (adapter != null) {
			View layoutView = adapter.getChildView(0, 0, false, null, this );
			layoutView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			layoutView.measure(0, 0);
			cachedChildHeight = layoutView.getMeasuredHeight();
		}
		return this.cachedChildHeight;
	}
	
	private int measureGroupHeight() {
		ExpandableListAdapter adapter = getExpandableListAdapter();
		if (adapter != null) {
			// Same as measureChildHeight but for the header of group 0, so every group row is
			// taken to be as tall as the first one.
			View layoutView = adapter.getGroupView( 0, false, null, this );
			layoutView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			layoutView.measure(0, 0);
			cachedGroupHeight = layoutView.getMeasuredHeight();
		}
		return this.cachedGroupHeight;
	}
	
	public boolean hasMultipleGroups( ) {
		// False with no adapter as well as with zero or one group; the title bar and
		// one-open-group logic run only when this is true.
		return (getExpandableListAdapter() != null && getExpandableListAdapter().getGroupCount() > 1);
	}
	public int getChildHeight() {
		return this.cachedChildHeight < 0 ? this.measureChildHeight() : this.cachedChildHeight;
	}
	public int getGroupHeight() {
		return this.cachedGroupHeight < 0 ? this.measureGroupHeight() : this.cachedGroupHeight;
	}

	public ListScrollListener getListScrollListener() {
		return listScrollListener;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		((GroupByExpandableAdapter)getExpandableListAdapter()).handleChildClick(parent, v, groupPosition, childPosition, id);
		// Returning true marks the click handled, so the list does no default child-click work.
		return true;
	}
	
	@Override
	public void onClick(View v) {
		// handle click on header view: collapse the shown group and hide the title
		
		if (hasMultipleGroups()) {
			// The tag holds the group the title last showed, written by updateTitleView; unboxing
			// it needs a title to have been built already.
			int currentGroup = (Integer) this.titleGroupView.getTag(); 
			this.setTitleVisibility(View.GONE, currentGroup);
			this.collapseGroup(currentGroup);
			((GroupByExpandableAdapter)getExpandableListAdapter()).setPendingCollapseGroup(currentGroup);
		}

	}
	
	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		if (hasMultipleGroups()) {
			GroupByExpandableAdapter adapter = (GroupByExpandableAdapter)this.getExpandableListAdapter();
			// Clicking an open group just closes it, and the adapter is told of the pending
			// collapse.
			if (this.isGroupExpanded(groupPosition))	{
				this.collapseGroup(groupPosition);
				adapter.setPendingCollapseGroup(groupPosition);

			} else {
				// collapse others
				for (int i=0; i<adapter.getGroupCount(); i++) {
					if (i != groupPosition && this.isGroupExpanded(i) ) {
						adapter.setPendingCollapseGroup(i);
						this.collapseGroup(i);
					}
				}
	
				this.expandGroup(groupPosition, true);
				adapter.setPendingExpandGroup(groupPosition);

				
				// Hides the title when the opened group's children plus the headers from it to the
				// end fit inside the list; e.g. child 40px, 5 children, group 50px, 10 groups,
				// position 8: 200 + 100 = 300 < 800, so the title is hidden. Group 0 always takes
				// the other branch.
				if (getChildHeight() * (adapter.getChildrenCount(groupPosition) ) +
							getGroupHeight() * (adapter.getGroupCount() - groupPosition) < this.getHeight()
							&& groupPosition !=0 ) {
					this.setTitleVisibility(View.GONE, groupPosition);
				} else {
					// Otherwise the title shows this group and the list scrolls toward the
					// controller's first row for it; the pending flag lets the next title rebuild
					// pass the expand to the adapter.
					groupExpandPending = true;
					this.setTitleVisibility(View.VISIBLE, groupPosition);
					int currentSelection = adapter.getController().getFirstRow( groupPosition );
					currentGroupPosition = scrollToGroupPosition(getHeight(), groupPosition, currentSelection);
				}
			}
		}
		// Consumed in every case, so the list's own expand and collapse never run; with one group,
		// clicks do nothing.
		return true;
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Re-measures both heights on each size change, replacing the cached values.
		super.onSizeChanged(w, h, oldw, oldh);
		this.measureGroupHeight();
		this.measureChildHeight();
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The scroll bar, turned off when the title is bound, comes back on with the first drag
		// move.
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			this.setVerticalScrollBarEnabled(true);
		}
		return super.onTouchEvent(event);
	}


	
	@Override
	public void setAdapter(ExpandableListAdapter adapter) {
		super.setAdapter(adapter);
		
		// With zero or one group there is no switching: group 0 is opened, the indicator removed
		// and its header pinned in the title.
		if (!hasMultipleGroups()) {
			expandGroup(0);
			setGroupIndicator(null);
			setTitleVisibility(View.VISIBLE, 0);
			this.currentGroupPosition = 0;
		}
		
	}
	
	public void setListScrollListener(ListScrollListener listener) {
		this.listScrollListener = listener;		
	}

	/**
	 * Makes the phone title bar found in layout the header-click target and installs this view's
	 * own child and group click handlers; must run before setAdapter.
	 */
	protected void bindPhoneTitleView(DocumentViewerActivity controller, RelativeLayout layout) {
		titleGroupView = (LinearLayout)layout.findViewById(ViewIds.title_group_view_phone);
		titleGroupView.setOnClickListener(this);
		this.setOnChildClickListener(this);
		this.setOnGroupClickListener(this);
		this.setGroupIndicator(null);
		setVerticalScrollBarEnabled(false);
	}

	
	public GroupbyExpandableListView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.expandableListViewStyle);
	}
	
	public GroupbyExpandableListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		
		
		// On every scroll callback the title first follows the first visible row, then group
		// boundary events are checked.
		this.setOnScrollListener( new OnScrollListener() {

			// Last first and last visible flat positions, so each boundary event fires once per
			// change of range rather than on every callback.
			long lastFirstVisible = -1;
			long lastLastVisible = -1;
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				onFirstVisibleChanged(firstVisibleItem);
				checkGroupBoundaries(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {			
			}
			
			private void checkGroupBoundaries(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount){
	            View summary = view.getChildAt(0);
	            if (summary != null) {
	                int top = summary.getTop();
	            }

	            int lastVisibleItem = firstVisibleItem + visibleItemCount - 1;
	            // Flat positions become packed group and child positions; a child value of -1
	            // marks a group header row.
	            long first = getExpandableListPosition(firstVisibleItem);
	            long last = getExpandableListPosition(lastVisibleItem);
	            int groupFirst = ExpandableListView.getPackedPositionGroup(first);
	            int childFirst = ExpandableListView.getPackedPositionChild(first);
	            int childLast = ExpandableListView.getPackedPositionChild(last);
	            int groupLast = ExpandableListView.getPackedPositionGroup(last);
   
	            if (firstVisibleItem != lastFirstVisible) {
	            	// Top event: the first visible row is the header of an expanded group.
	            	if (groupFirst >= 0 && childFirst == -1 && isGroupExpanded(groupFirst)) {
	            		if (listScrollListener != null) {
	            			listScrollListener.onGroupTopVisible((GroupbyExpandableListView)view, groupFirst);
	            		}
	            		Log.d("GroupbySelectionDialog", "Scroll to Group " + groupFirst + " top child ");
	            	}
	            }
	            if (lastVisibleItem != lastLastVisible) {
	            	ExpandableListAdapter adapter = ((ExpandableListView) view).getExpandableListAdapter();
	            	// Bottom event for the first visible group: either it is expanded and a later
	            	// group's header is the last row on screen, or the last visible row is that
	            	// group's last child.
	            	if ((isGroupExpanded(groupFirst) && childLast == -1 && groupLast > groupFirst) 
	            			||  (groupFirst == groupLast && childLast == (adapter.getChildrenCount(groupFirst)-1))) { 
		            		if (listScrollListener != null)	{
		            			listScrollListener.onGroupBottomVisible((GroupbyExpandableListView)view, groupFirst);
		            		}
	            		Log.d("GroupbySelectionDialog", "Scroll to Group" + groupFirst + " bottom child ");
	            	}
	            }

                lastFirstVisible = firstVisibleItem;
                lastLastVisible = lastVisibleItem;
            
			}
			
		} );
		
	}
	

	private void onFirstVisibleChanged(int firstVisibleItem) {
		// Returns early with one group, or when the first visible flat position equals the one
		// already handled.
		if (!hasMultipleGroups())
			return;
		// mapping visible first item to a must show title group position
		if (firstVisibleItem == this.currentGroupPosition) {
			return;
		}
		this.currentGroupPosition = firstVisibleItem;

        ExpandableListAdapter adapter = getExpandableListAdapter();

        if (adapter != null) {
			int nGroup = adapter.getGroupCount();
			int nGroupVisible = View.GONE;
			int groupIndex;
			boolean scrollToGroup = false;
			// Scans groups from the last down and stops at the first expanded group whose index is
			// at most the first visible position and whose index plus child count is at least it;
			// e.g. group 2 expanded with 4 children matches positions 2 to 6. With no match the
			// loop leaves groupIndex at -1 and the title is hidden.
			for (groupIndex = nGroup-1; groupIndex >= 0; groupIndex--) {
				// find the last expanded group that contains the first visible item
				if (isGroupExpanded(groupIndex) && firstVisibleItem >= groupIndex && firstVisibleItem <= groupIndex + adapter.getChildrenCount(groupIndex)) {
					scrollToGroup = true;
					break;	
				}
			}
			
			if (scrollToGroup) {
				nGroupVisible = View.VISIBLE;
			}
			
			this.setTitleVisibility(nGroupVisible, groupIndex);
		}
	}


	protected void updateTitleView( int groupPosition ) {
		// Rebuilds only while the title is shown; a hidden title keeps its old tag and content.
		if (this.titleGroupView.getVisibility() == View.VISIBLE)
		{
			GroupByExpandableAdapter adapter = (GroupByExpandableAdapter)this.getExpandableListAdapter();

			if (groupExpandPending)	{
				adapter.setPendingExpandGroup(groupPosition);
				groupExpandPending = false;
			}
				
			// A new header for the group is built in its expanded state, with no recycled view
			// passed in.
			View titleView = adapter.getGroupView( groupPosition, true, null, this );

			// hide divider in title bar
			View groupTopDivider = titleView.findViewById(ViewIds.groupby_group_top_divider);
			if (groupTopDivider != null) {
				groupTopDivider.setVisibility(View.GONE);
			}
			titleGroupView.removeAllViews();
			titleGroupView.addView(titleView);
			// The title spans its parent's width and is as tall as a group row.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					      RelativeLayout.LayoutParams.FILL_PARENT, this.getGroupHeight() );
			this.titleGroupView.setLayoutParams(params);
			
			// remember current displayed group
			this.titleGroupView.setTag(groupPosition);
		}
	}
	
	
	private void setTitleVisibility(int visibility, int group) {
		// Any value other than GONE, INVISIBLE included, is treated as VISIBLE.
		if (visibility == View.GONE)
			visibility = View.GONE;
		else 
			visibility = View.VISIBLE;
		int oldGroup = -1;
		
		if (this.titleGroupView.getTag() != null) {
			oldGroup = (Integer) this.titleGroupView.getTag();
		}
		
		// Changes state only when visibility or group differs, so repeated scroll callbacks for
		// the same group leave the title alone; when the new state is GONE the rebuild does
		// nothing.
		if ( titleGroupView.getVisibility() != visibility || oldGroup != group ) {
			titleGroupView.setVisibility( visibility );
			updateTitleView( group );
		}
	}

	public void refreshTitleGroup(int groupPosition) {
		updateTitleView( groupPosition );
	}

	public boolean collapseAll() {
		// With one group nothing collapses and false is returned, leaving that group open.
		if (hasMultipleGroups()) {
			for (int i=0; i<getExpandableListAdapter().getGroupCount(); i++) {
				collapseGroup(i);
			}
			this.setTitleVisibility(View.GONE, 0);

			return true;
		}
		return false;
		
	}
	/**
	 * Scrolls only when the group's children plus the remaining headers fill at least viewHeight,
	 * and returns the flat position selected, or the current first visible position when nothing
	 * moves.
	 */
	public int scrollToGroupPosition(int viewHeight, int groupPosition, int currentSelectPosition) {
		int currentGroup = this.getFirstVisiblePosition();
		ExpandableListAdapter adapter = this.getExpandableListAdapter();

		int groupHeight = this.getGroupHeight();
		int childHeight = this.getChildHeight();
		if (	adapter.getChildrenCount(groupPosition) * childHeight +
				(adapter.getGroupCount() - groupPosition) * groupHeight >= viewHeight ) {
			// If the selected row ends below the middle, the selection shifts to bring that row
			// near the centre; e.g. view 800, child 40, group 50, selected 15: 650 > 400, offset =
			// round(15 - 760/40/2) = round(5.5) = 6, so groupPosition + 6 is selected.
			if (groupHeight + currentSelectPosition * childHeight > viewHeight/2) {
				float screenChildHeight = (float)childHeight;
				int offsetPosition = Math.round(currentSelectPosition - ( (float)viewHeight - screenChildHeight)/screenChildHeight/2.0f);
				currentGroup = groupPosition + (offsetPosition > 0? offsetPosition:0) ;
			} else {
				
				// Otherwise the selection lands just past the header when the adapter reports the
				// group enabled, or on the group position itself.
				currentGroup = groupPosition + (((GroupByExpandableAdapter)adapter).isGroupEnabled(groupPosition) ? 1 : 0);
			}
			this.setSelection(currentGroup);
		}
		return currentGroup;

	}
	
	public void notifyAdapterCollapsed(int groupPosition) {
		((GroupByExpandableAdapter)getExpandableListAdapter()).setForcedGroup(groupPosition);
	}

}
