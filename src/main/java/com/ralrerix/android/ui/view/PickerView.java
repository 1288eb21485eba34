package com.ralrerix.android.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrerix.android.resources.ActionPopoverAttrs;
import com.ralrerix.android.resources.DimenRes;
import com.ralrerix.android.resources.ViewIds;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical list of items from which to choose one item. Supports fling gesture to scroll the list.
 */
public class PickerView extends FrameLayout {

    /* View properties */
    private float itemHeight;
    private float flingVelocity;
    private float dividerThickness;
    private float dividerMarginLeft;
    private float dividerMarginRight;
    Paint dividerPaint;
    Paint overlayPaint;

    /* Data source of the pickerView */
    LabelSource dataSource;

    /* Infrastructure */
    private VelocityTracker velocityTracker = VelocityTracker.obtain();
    private List<SelectionListener> listeners;

    /* Internal states */
    private int visibleCount = 5;  // There will be the same amount of item both above and below current item.
    private int selectedPosition;

    private ListView listView;


    public PickerView(Context context) {
        this(context, null);
    }

    public PickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Without this, FrameLayout skips draw(Canvas), and the dividers and overlay would never
        // appear.
        setWillNotDraw(false);

        itemHeight = getResources().getDimension(DimenRes.picker_view_item_height);
        float density = getResources().getDisplayMetrics().density;
        // This is 260 dp per second, converted to pixels.
        flingVelocity = 260 * density;

        TypedArray ta = context.obtainStyledAttributes(attrs, ActionPopoverAttrs.PickerView);
        // The default thickness is 1dp.
        dividerThickness = ta.getDimension(ActionPopoverAttrs.PickerView_divider_thickness, density);
        dividerMarginLeft = ta.getDimension(ActionPopoverAttrs.PickerView_divider_margin_left, 0);
        dividerMarginRight = ta.getDimension(ActionPopoverAttrs.PickerView_divider_margin_right, 0);
        int color = ta.getColor(ActionPopoverAttrs.PickerView_divider_color, Color.LTGRAY);
        ta.recycle();

        // Forward divider's size to match what was defined in XML
        dividerPaint = new Paint();
        dividerPaint.setColor(color);
        dividerPaint.setStyle(Paint.Style.STROKE);
        dividerPaint.setStrokeWidth(dividerThickness);

        // Initialize paint for drawing above and below the current item.
        overlayPaint = new Paint();
        // Translucent white, so the rows beneath show faded.
        overlayPaint.setColor(0xb0ffffff);
    }

    public void setAdapter(LabelSource adapter) {
        setAdapterWithOptions(adapter, 0, 0);
    }

    public void setAdapterAtPosition(LabelSource adapter, int position) {
        setAdapterWithOptions(adapter, 0, position);
    }

    public void setAdapterWithOptions(LabelSource adapter, int visibleCount, int position) {
        // With an empty adapter nothing is built, and listView stays null.
        if (adapter.getCount() <= 0) {
            return;
        }

        // Only positive odd counts are accepted, so the middle row has equal rows above and below.
        // Any other value keeps the previous count, which defaults to 5.
        if (visibleCount > 0 && visibleCount % 2 != 0) {
            this.visibleCount = visibleCount;
        }

        dataSource = adapter;
        listView = new ListView(getContext());

        // The height fits exactly visibleCount rows. For example, 5 rows of 48px give 240px.
        addView(listView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (itemHeight * this.visibleCount)));

        // Never over scroll.
        listView.setOverScrollMode(OVER_SCROLL_NEVER);
        listView.setVerticalScrollBarEnabled(false);
        listView.setDivider(null);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Snapping starts another smooth scroll, and its own idle
                // event updates the selection again once aligned.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // Scrolling stopped.
                    snapToNearestItem();

                    updateSelectedPosition();
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i2, int i3) {}
        });

        listView.setAdapter(new PickerListAdapter());

        // Select the initial position if it is within range.
        if (position > 0 && position < adapter.getCount()) {
            this.selectedPosition = position;
            listView.setSelection(position);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        velocityTracker.recycle();
        velocityTracker = null;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean consumed = super.dispatchTouchEvent(event);
        velocityTracker.addMovement(event);

        // Snap to an item when released without a fling.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            // Units of 1000 give pixels per second, matching flingVelocity.
            velocityTracker.computeCurrentVelocity(1000);
            // Faster releases are left to the fling. The idle scroll state snaps them when it
            // ends.
            if (Math.abs(velocityTracker.getYVelocity()) < flingVelocity) {
                snapToNearestItem();
            }
        }

        return consumed;
    }

    @Override
    public void draw(Canvas canvas) {
        // Divider and overlay offsets follow visibleCount / 2 item heights. Those are the
        // bounds of the middle row.
        super.draw(canvas);

        // Divider above the selected item.
        canvas.drawLine(dividerMarginLeft, (visibleCount / 2) * itemHeight - dividerThickness,
                getWidth() - dividerMarginRight, (visibleCount / 2) * itemHeight - dividerThickness, dividerPaint);

        // Divider below the selected item.
        canvas.drawLine(dividerMarginLeft, (visibleCount / 2 + 1) * itemHeight + dividerThickness,
                getWidth() - dividerMarginRight, (visibleCount / 2 + 1) * itemHeight + dividerThickness, dividerPaint);

        // Fade the parts above and below the selected item to represent focus.
        canvas.drawRect(0, 0, getWidth(), (visibleCount / 2) * itemHeight - dividerThickness, overlayPaint);
        canvas.drawRect(0, getHeight() - (visibleCount / 2) * itemHeight + dividerThickness, getWidth(), getBottom(), overlayPaint);
    }

    private void notifySelectionChanged() {
        if (listeners != null) {
            for (SelectionListener listener : listeners) {
                listener.onSelectionChanged(this, getSelectedPosition());
            }
        }
    }

    public void addSelectionListener(SelectionListener listener) {
        if (listener != null) {
            if (listeners == null) {
                listeners = new ArrayList<SelectionListener>();
            }
            listeners.add(listener);
            // A new listener receives the current position immediately.
            listener.onSelectionChanged(this, getSelectedPosition());
        }
    }

    public void refresh() {
        if (listView != null && listView.getAdapter() instanceof PickerListAdapter) {
            ((PickerListAdapter) listView.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Obtain the current selected item.
     */
    public int getSelectedPosition() {
        return selectedPosition;
    }

    public int getItemCount() {
        return dataSource != null ? dataSource.getCount() : 0;
    }

    public void setSelection(int position) {
        // Out-of-range positions are ignored. An adapter must already be set.
        if (position >= 0 && position < dataSource.getCount()) {
            selectedPosition = position;
            listView.setSelection(position);
            notifySelectionChanged();
        }
    }

    /**
     * Move to closest item edge. Always align to item edge.
     */
    private void snapToNearestItem() {
        if (listView == null) {
            return;
        }
        View first = listView.getChildAt(0);
        // The first child's top goes negative once it scrolls partly off. If more of it is hidden
        // than shown, for example top -60 and bottom 40 with 100px rows, scroll to the last
        // visible position. Otherwise scroll back to the first.
        if (Math.abs(first.getTop()) > Math.abs(first.getBottom())) {
            listView.smoothScrollToPosition(listView.getLastVisiblePosition());
        } else {
            listView.smoothScrollToPosition(listView.getFirstVisiblePosition());
        }
    }

    /**
     * Calculate new selected position based on size of list view's first visible child.
     */
    private void updateSelectedPosition() {
        View first = listView.getChildAt(0);
        float offset = Math.abs((float) first.getTop());
        // This is the fraction of the first child hidden above the top edge. Because of the top
        // padding, the first visible adapter row equals the data index of the middle row. Between
        // 0.1 and 0.9 the selection stays unchanged.
        float visible = offset / first.getHeight();

        int newPosition = selectedPosition;
        if (visible < 0.1) {
            // Stop right at top, use first visible child.
            newPosition = listView.getFirstVisiblePosition();
        } else if (visible > 0.9) {
            // Barely visible, use the child below.
            newPosition = listView.getFirstVisiblePosition() + 1;
        }

        if (newPosition != selectedPosition) {
            selectedPosition = newPosition;
            notifySelectionChanged();
        }
    }

    private class PickerListAdapter extends BaseAdapter {

        /**
         * Adds visibleCount / 2 blank rows at each end so the first and last items can reach the
         * middle row. For example, 3 items with 5 visible give 2 + 3 + 2 = 7 rows.
         */
        @Override
        public int getCount() {
            // Additional blank items at top and bottom of actual list.
            return dataSource.getCount() + visibleCount - 1;
        }

        @Override
        public Object getItem(int position) {
            // Don't invoke data source beyond defined list.
            if (position < visibleCount / 2 || position >= getCount() - visibleCount / 2) {
                return "";
            }

            // Converts an adapter row to a data index. With five rows visible, row 2 is item 0.
            return dataSource.getLabel(position - visibleCount / 2);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            if (view == null) {
                // getLimit supplies the row layout id. That layout must contain picker_text_view.
                view = View.inflate(getContext(), dataSource.getLimit(), null);
                // Give the item a white background.
                view.setBackgroundColor(Color.WHITE);
            }

            // The listener is reset on every bind because a recycled view carries a different
            // position.
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Scroll the tapped item towards the center.
                    int positionToMove = getSelectedPosition() + visibleCount / 2;
                    // positionToMove is the adapter row now in the middle. Scrolling half a window
                    // past the tapped row moves it toward the middle, and the idle listener then
                    // snaps and selects.
                    if (position > positionToMove) {
                        listView.smoothScrollToPosition(position + visibleCount / 2);
                    } else if (position < positionToMove) {
                        listView.smoothScrollToPosition(position - visibleCount / 2);
                    }
                }
            });

            TextView textView = (TextView) view.findViewById(ViewIds.picker_text_view);
            textView.setText((String) getItem(position));
            return view;
        }
    }

    interface SelectionListener {
        void onSelectionChanged(PickerView pickerView, int currentPos);
    }
}
