/*
 * Shows the queued offline transactions as an expandable list, with one group for each queue group
 * and one row for each queued entry. A tap sends one entry, and a long press starts a selection
 * mode in which several entries can be sent together. The inner adapter reads every count, label
 * and timestamp straight from the queue singleton and keeps no copy, so refreshList must run after
 * the queue changes. The callback passed in is also cast to TranspendingActivity for its document
 * id, theme and dp conversions, so it must be that activity. The selection lives in one map keyed
 * by "group child" strings, which the click handlers, the row renderer and reportSelection all
 * read.
 */
package com.ralrerix.android.ui.view.transaction.offline;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.offline.queue.OfflineTransactionQueue;
import com.ralrerix.android.resources.DrawableIds;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.utils.StyleUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TreeMap;

public class GroupByListView extends ExpandableListView {
    private GroupAdapter adapter;
    private TransactionPendingListener callback;
    /**
     * Selected child rows keyed by "group child", e.g. "2 5". The map is null until the first long
     * press creates it. The keys are strings, so the TreeMap orders them as text: "10 0" sorts
     * before "2 0".
     */
    private TreeMap<String, SelectedItem> selectedItems;

    /**
     * True from the first long press on a row until reportSelection or clearSelection runs. While
     * it is true, a tap toggles a row instead of sending it.
     */
    private Boolean selectionMode = Boolean.valueOf(false);

    /**
     * Plain position pair, so reportSelection can build its arrays without parsing the key string.
     */
    private static class SelectedItem
    {
        int group;
        int child;
    }

    private ArrayList<Integer> pendingGroups;
    /**
     * Group whose arrow gets the rotate animation in getGroupView. It is set to the group opened
     * at construction and then to each group the user taps; it stays 0 when nothing was opened at
     * start.
     */
    private int expandedGroup;

    public GroupByListView(Context context, TransactionPendingListener _callback)
    {
        super(context);
        // Receives sends, count updates, title changes and the close request.
        callback = _callback;

        // setAdapter must run before expandGroup below, because expanding works on the attached
        // adapter.
        adapter = new GroupAdapter();
        this.setAdapter(adapter);
        // Removes the built-in indicator, because getGroupView draws its own arrow at the right
        // edge.
        this.setGroupIndicator(null);
        // Looks up this activity's document among the queue groups. The range check below skips
        // the auto-expand when the index is negative or past the last group.
        int position =  OfflineTransactionQueue.getInstance().indexOfProject(((TranspendingActivity) _callback).getDocumentId());

        if(position >= 0 && position < adapter.getGroupCount())
        {
            expandGroup(position);
            expandedGroup = position;
        }

        this.setOnGroupClickListener(new OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long l) {
                // Returning false lets the list still expand or collapse the group. Recording the
                // position makes the next getGroupView pass animate only this group's arrow.
                expandedGroup = groupPosition;
                return false;
            }
        });

        this.setOnChildClickListener(new OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long l) {
                // Same key format as the long-press handler and getChildView, so all three agree
                // on which row is selected.
                String key = groupPosition + " " + childPosition;
                // Selection mode alone is not enough here: the map must also exist, which it does
                // once a long press has created it.
                if (selectionMode && selectedItems != null)
                {
                    SelectedItem item;
                    // Toggle: a tap on a selected row deselects it and restores the normal
                    // selector background; a tap on any other row adds it.
                    if (selectedItems.containsKey(key))
                    {
                        selectedItems.remove(key);
                        view.setBackgroundDrawable(getResources().getDrawable(DrawableIds.mstr_groupby_list_selector));
                    }
                    else
                    {
                        item = new SelectedItem();
                        item.group = groupPosition;
                        item.child = childPosition;
                        selectedItems.put(key, item);
                        view.setBackgroundDrawable(getResources().getDrawable(DrawableIds.mstr_groupby_list_pressed));
                    }
                    // Lets the activity refresh its selected count after either toggle direction.
                    callback.updateSelectedCount();
                }
                else
                {
                    // Outside selection mode a tap sends just this one entry at once.
                    callback.sendTransaction(groupPosition, childPosition);
                }
                // Returning false leaves the default child-click handling in place.
                return false;
            }
        });

        this.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // With stable ids the combined child id has the layout of a packed position.
                if (ExpandableListView.getPackedPositionType(l) == ExpandableListView.PACKED_POSITION_TYPE_CHILD)
                {
                    if (selectedItems == null) {
                        // The map is created lazily here, which is why the other handlers check it
                        // for null.
                        selectedItems = new TreeMap<String, SelectedItem>();
                    }

                    SelectedItem item = new SelectedItem();
                    item.group = ExpandableListView.getPackedPositionGroup(l);
                    item.child = ExpandableListView.getPackedPositionChild(l);

                    String key = item.group + " " + item.child;

                    // A put on a key that is already present only replaces the pair, so a long
                    // press on a selected row keeps it selected instead of toggling it.
                    selectedItems.put(key, item);

                    view.setBackgroundDrawable(getResources().getDrawable(DrawableIds.mstr_groupby_list_pressed));

                    // The first long press switches the activity's title into selection mode;
                    // later ones only update the count shown there.
                    if (!selectionMode)
                    {
                        selectionMode = true;
                        callback.showTitle(selectionMode);
                    }
                    else
                    {
                        callback.updateSelectedCount();
                    }

                    // Returning true marks this long press as handled. Group rows fall through to
                    // false, so their normal handling continues.
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Sends every selected row in one batch and then leaves selection mode. With nothing selected
     * it returns without a callback and without changing the mode.
     */
    public void reportSelection()
    {
        if (selectedItems == null || selectedItems.size() == 0)
            return;

        // Builds two parallel arrays in which index i of each describes one selected row, in the
        // map's key order. For example, selections "2 5" and "0 1" arrive as groups {0,2} and
        // children {1,5}.
        int[] array_group = new int[selectedItems.size()];
        int[] array_child = new int[selectedItems.size()];
        int index = 0;
        for (SelectedItem selectedItem : selectedItems.values())
        {
            array_group[index] = selectedItem.group;
            array_child[index] = selectedItem.child;
            index++;
        }

        callback.sendTransactions(array_group, array_child);
        // The map is emptied only after sendTransactions returns, so the callback runs while the
        // selection is still in place.
        selectedItems.clear();
        selectionMode = false;
    }

    public Boolean isSelectionMode()
    {
        return selectionMode;
    }

    /**
     * Reads the map directly, so it assumes a long press has already created it.
     */
    public int getSelectionCount() { return selectedItems.size(); }

    /**
     * Adapter backed entirely by the queue singleton. Positions stay valid only while the queue is
     * unchanged.
     */
    private class GroupAdapter extends BaseExpandableListAdapter {

        OfflineTransactionQueue dataStore;

        public GroupAdapter() {
            dataStore = OfflineTransactionQueue.getInstance();
            // Registers this adapter with the shared queue.
            dataStore.setAdapter(this);
        }

        /**
         * Turns a queue timestamp in the form yyyy-MM-dd-HH-mm-ss into a relative label. Any text
         * that fails to parse is returned unchanged.
         */
        public String formatTimestamp(String timestamp)
        {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault());
            String result = "";

            try {
                Date entryDate = sdf.parse(timestamp);
                // Whole days elapsed, rounded down. For example, 50 hours ago gives 2 and the
                // "Yesterday at" label, while 72 hours ago gives 3 and a full date.
                long days = daysBetween(entryDate, new Date());

                if (days <= 1 )
                {
                    result = new SimpleDateFormat("'Today at' HH:mm:ss", Locale.getDefault()).format(entryDate);
                }
                else if (days <= 2)
                {
                    result = new SimpleDateFormat("'Yesterday at' HH:mm:ss", Locale.getDefault()).format(entryDate);
                }
                else
                {
                    // Older entries use English month names, not the device locale.
                    result = new SimpleDateFormat("MMM dd, yyyy 'at' HH:mm:ss", Locale.ENGLISH).format(entryDate);
                }
            }
            catch (Exception e)
            {
                System.out.println(e.getMessage());
                // On any parse failure the raw string is returned, so the row still shows some
                // text.
                return timestamp;
            }

            return result;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return formatTimestamp(dataStore.getTimestamp(groupPosition, childPosition));
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // The child id equals the child position, so it is unique only within its group.
            return childPosition;
        }

        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            // A fresh TextView is built on every call and convertView is ignored, so the selection
            // and error state are applied from scratch each time.
            AbsListView.LayoutParams lpz = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);

            TextView textView = createTextView();
            textView.setLayoutParams(lpz);
            textView.setText(getChild(groupPosition, childPosition).toString());
            // Indents child rows 40dp, past the 26dp indent of the group title, with 13dp above
            // and below.
            textView.setPadding((int)StyleUtils.dpToPxValue(40, (TranspendingActivity) callback), (int) StyleUtils.dpToPxValue(13, (TranspendingActivity) callback), 0, (int) StyleUtils.dpToPxValue(13, (TranspendingActivity) callback));

            final String key = groupPosition + " " + childPosition;
            // Because each row is rebuilt from the map, a selected row keeps the pressed
            // background when it scrolls back into view.
            if (selectedItems != null && selectedItems.containsKey(key))
            {
                textView.setBackgroundDrawable(getResources().getDrawable(DrawableIds.mstr_groupby_list_pressed));
            }
            else
            {
                textView.setBackgroundColor(Color.parseColor("#fcfcfc"));
            }

            // Entries the queue no longer reports as pending get an error icon at the right end of
            // the text.
            if (!dataStore.isEntryPending(groupPosition, childPosition))
            {
                textView.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(DrawableIds.mstr_prompt_error), null);
            }
            // Gives pressed feedback as soon as a finger goes down. On ACTION_CANCEL, such as when
            // the touch becomes a scroll, the plain background returns unless the row is selected.
            textView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getAction();
                    switch (action & MotionEvent.ACTION_MASK)
                    {
                        case MotionEvent.ACTION_DOWN:
                            v.setBackgroundDrawable(getResources().getDrawable(DrawableIds.mstr_groupby_list_pressed));
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            if (selectedItems == null || !selectedItems.containsKey(key))
                                v.setBackgroundColor(Color.parseColor("#fcfcfc"));
                            break;
                    }
                    // Returning false passes the event on to the list, so clicks and long presses
                    // still reach the handlers set in the constructor.
                    return false;
                }
            });

            return textView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return dataStore.countEntriesAt(groupPosition);
        }

        @Override
        public Object getGroup(int groupPosition) {
            return dataStore.getGroupName(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return dataStore.getGroupCount();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @SuppressLint("UseValueOf")
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            RelativeLayout view = new RelativeLayout(getContext());

            AbsListView.LayoutParams lpview = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            view.setLayoutParams(lpview);
            // The group background is slightly darker than the #fcfcfc background of child rows.
            view.setBackgroundColor(Color.parseColor("#f7f7f7"));
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            TextView textView = createTextView();
            textView.setLayoutParams(lp);
            // Title width is a fixed 420dp on tablets and otherwise the screen width less 70dp,
            // which leaves room for the count and arrow. The title is limited to one line and
            // ellipsized at the end.
            if(MstrApplication.getInstance().isTablet()){
                textView.setWidth((int) StyleUtils.dpToPxValue(420, (TranspendingActivity) callback));
            }
            else{
                textView.setWidth(ScreenUtils.getScreenWidth((TranspendingActivity) callback) - (int) StyleUtils.dpToPxValue(70, (TranspendingActivity) callback));
            }
            textView.setText(getGroup(groupPosition).toString());
            textView.setPadding((int) StyleUtils.dpToPxValue(26, (TranspendingActivity) callback), (int) StyleUtils.dpToPxValue(13, (TranspendingActivity) callback), (int) StyleUtils.dpToPxValue(13, (TranspendingActivity) callback), (int) StyleUtils.dpToPxValue(13, (TranspendingActivity) callback));
            textView.setTextColor(Color.parseColor("#333333"));
            textView.setMaxLines(1);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            view.addView(textView);

            // Takes the arrow from the groupIndicator of the theme's expandableListView style.
            // That drawable must be a StateListDrawable or the cast fails, and its current frame
            // is shown as a plain image.
            Resources.Theme theme = ((TranspendingActivity)callback).getTheme();
            TypedValue typedValue = new TypedValue();
            theme.resolveAttribute(android.R.attr.expandableListViewStyle, typedValue, true);
            TypedArray t = theme.obtainStyledAttributes(typedValue.resourceId, new int[]{android.R.attr.groupIndicator});
            StateListDrawable indicator = (StateListDrawable) t.getDrawable(0);
            t.recycle();
            indicator.setState(null);

            RelativeLayout.LayoutParams indicatorlp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            indicatorlp.addRule(RelativeLayout.CENTER_VERTICAL);
            indicatorlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            indicatorlp.setMargins(0, 0, (int) StyleUtils.dpToPxValue(10, (TranspendingActivity) callback), 0);

            ImageView child = new ImageView(GroupByListView.this.getContext());
            child.setLayoutParams(indicatorlp);
            child.setImageDrawable(indicator.getCurrent());

            view.addView(child);

            if (pendingGroups == null)
                pendingGroups = new ArrayList<Integer>();

            // Only the last tapped group, or the one opened at start, animates. Its arrow turns
            // from 0 to 180 degrees around its centre on expand and back on collapse, over 200ms,
            // and fillAfter keeps the end angle. Other groups show the arrow unrotated.
            if (getGroupCount() >= 1 && expandedGroup == groupPosition)
            {
                RotateAnimation anim;
                if (isExpanded)
                {
                    anim = new RotateAnimation(0f, 180f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                }
                else{
                    anim = new RotateAnimation(180f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                }
                anim.setDuration(200);
                anim.setRepeatCount(0);
                anim.setRepeatMode(Animation.REVERSE);
                anim.setFillAfter(true);
                child.setAnimation(anim);
            }
            RelativeLayout.LayoutParams countlp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            countlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            countlp.addRule(RelativeLayout.LEFT_OF, child.getId());

            TextView count = new TextView(GroupByListView.this.getContext());
            count.setLayoutParams(countlp);
            count.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            count.setPadding((int) StyleUtils.dpToPxValue(13, (TranspendingActivity) callback), (int) StyleUtils.dpToPxValue(13, (TranspendingActivity) callback), (int) StyleUtils.dpToPxValue(50, (TranspendingActivity) callback), (int) StyleUtils.dpToPxValue(13, (TranspendingActivity) callback));
            count.setTextColor(Color.parseColor("#8c8c8c"));
            count.setTextSize(18);
            // The count appears only when the group has entries; an empty group shows no number.
            int childCount = getChildrenCount(groupPosition);
            if (childCount > 0)
            {
                count.setText(String.valueOf(childCount));
            }
            view.addView(count);

            return view;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Takes the absolute millisecond difference, divides it by one day and truncates, so
         * argument order does not matter. For example, dates 47 hours apart give 1.
         */
        public long daysBetween (Date first, Date second) {
            Calendar cal1 = Calendar.getInstance();
            Calendar cal2 = Calendar.getInstance();
            cal1.setTime(first);
            cal2.setTime(second);
            long firstTime = cal1.getTimeInMillis();
            long secondTime = cal2.getTimeInMillis();

            return Math.abs( firstTime - secondTime) / (24 * 60 * 60 * 1000);
        }

        /**
         * Common base for row text: left-aligned and vertically centred, grey, 18sp. Callers add
         * the padding, layout and background.
         */
        public TextView createTextView()
        {
            TextView textView = new TextView(GroupByListView.this.getContext());
            textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

            textView.setTextColor(Color.argb(255, 117, 117, 117));
            textView.setTextSize(18);
            return textView;
        }
    }

    /**
     * Call after the queue changes. Once no groups remain, the callback closes the screen.
     */
    public void refreshList()
    {
        adapter.notifyDataSetChanged();
        if (adapter.getGroupCount() == 0) {
            callback.closeView();
        }
    }

    /**
     * Drops the selection and leaves selection mode. invalidateViews redraws the visible rows so
     * pressed backgrounds clear.
     */
    public void clearSelection()
    {
        // Selection mode ends even when the last selected entry was deselected by a tap.
        if (selectedItems != null) selectedItems.clear();
        selectionMode = false;
        invalidateViews();
    }
}
