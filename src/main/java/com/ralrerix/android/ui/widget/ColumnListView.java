package com.ralrerix.android.ui.widget;

import android.content.Context;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * Grid of items in a fixed number of columns (the radio list of a data-entry control). When
 * horizontally expandable and given unbounded width (inside a HorizontalScrollView), it grows to
 * numColumns times its widest item instead of squeezing the columns.
 */
public class ColumnListView extends GridView {

    public static final int SCROLL_VERTICAL = 0;
    public static final int SCROLL_HORIZONTAL = 1;

    private int scrollDirectionLandscape = SCROLL_VERTICAL;
    private int scrollDirectionPortrait = SCROLL_VERTICAL;
    private boolean horizontalExpandable;

    public ColumnListView(Context context) {
        super(context);
    }

    public void setScrollDirectionLandscape(int direction) {
        this.scrollDirectionLandscape = direction;
    }

    public void setScrollDirectionPortrait(int direction) {
        this.scrollDirectionPortrait = direction;
    }

    public int getScrollDirection() {
        boolean landscape = getResources().getConfiguration().orientation
                == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        return landscape ? scrollDirectionLandscape : scrollDirectionPortrait;
    }

    public void setHorizontalExpannable(boolean expandable) {
        this.horizontalExpandable = expandable;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ListAdapter adapter = getAdapter();
        int columns = getNumColumns();
        if (horizontalExpandable && adapter != null && adapter.getCount() > 0 && columns > 0
                && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
            int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int itemWidth = 0;
            for (int i = 0; i < adapter.getCount(); i++) {
                View item = adapter.getView(i, null, this);
                if (item.getLayoutParams() == null) {
                    item.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                }
                item.measure(unspecified, unspecified);
                itemWidth = Math.max(itemWidth, item.getMeasuredWidth());
            }
            int width = itemWidth * columns + getPaddingLeft() + getPaddingRight();
            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
                width = Math.min(width, MeasureSpec.getSize(widthMeasureSpec));
            }
            setColumnWidth(itemWidth);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
