package com.ralrerix.android.ui.view.multimedia;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.ralrerix.android.ui.view.HitBoundTarget;
import com.ralrerix.android.ui.view.HitBoundUtils;

/**
 * Horizontal row of tiles from a ListAdapter (the list mode of the media widget). Like
 * HitBoundGridView it keeps touches while its content can still scroll, and hands them to the
 * parent once an edge is hit.
 */
public class HitBoundListView extends HorizontalScrollView implements HitBoundTarget
{
    private final LinearLayout row;
    private final int touchSlop;
    private ListAdapter adapter;
    private View emptyView;
    private int dividerWidth;
    private int boundWidth;
    private int boundHeight;
    private int itemCount;
    private float lastTouchX;
    private float lastTouchY;

    private final DataSetObserver observer = new DataSetObserver()
    {
        @Override
        public void onChanged()
        {
            populate();
        }

        @Override
        public void onInvalidated()
        {
            populate();
        }
    };

    public HitBoundListView(Context context, AttributeSet attrs, int dividerWidth)
    {
        super(context, attrs);
        this.dividerWidth = dividerWidth;
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        this.row = new LinearLayout(context);
        this.row.setOrientation(LinearLayout.HORIZONTAL);
        addView(this.row, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        setHorizontalScrollBarEnabled(false);
    }

    public void setBounds(int boundWidth, int boundHeight)
    {
        this.boundWidth = boundWidth;
        this.boundHeight = boundHeight;
    }

    public void setItemCount(int itemCount)
    {
        this.itemCount = itemCount;
    }

    public void setDividerWidth(int dividerWidth)
    {
        this.dividerWidth = dividerWidth;
        populate();
    }

    public void setAdapter(ListAdapter adapter)
    {
        if (this.adapter != null)
        {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null)
        {
            adapter.registerDataSetObserver(observer);
        }
        populate();
    }

    public ListAdapter getAdapter()
    {
        return adapter;
    }

    /**
     * Shown instead of the row while the adapter has no items.
     */
    public void setEmptyView(View emptyView)
    {
        this.emptyView = emptyView;
        updateEmptyView();
    }

    @Override
    public void setHitBoundType(int state)
    {
    }

    private void populate()
    {
        row.removeAllViews();
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++)
        {
            View tile = adapter.getView(i, null, row);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            if (i > 0)
            {
                lp.leftMargin = dividerWidth;
            }
            row.addView(tile, lp);
        }
        updateEmptyView();
    }

    private void updateEmptyView()
    {
        boolean empty = adapter == null || adapter.isEmpty();
        if (emptyView != null)
        {
            emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        }
        setVisibility(empty && emptyView != null ? View.GONE : View.VISIBLE);
    }

    private boolean exceedsBounds()
    {
        return boundWidth > getWidth() || boundHeight > getHeight();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
        {
            lastTouchX = ev.getX();
            lastTouchY = ev.getY();
            // Keep the gesture only while there is something to scroll.
            HitBoundUtils.setHitBoundAndIntercept(this, !exceedsBounds() || itemCount == 0);
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE)
        {
            int dx = (int) (lastTouchX - ev.getX());
            int dy = (int) (lastTouchY - ev.getY());
            if (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop)
            {
                int remaining = row.getWidth() - getWidth() - getScrollX();
                HitBoundUtils.computeHitBound(this, dx, dy, remaining, 0);
                lastTouchX = ev.getX();
                lastTouchY = ev.getY();
            }
        }
        return super.onTouchEvent(ev);
    }
}
