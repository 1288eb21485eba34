/*
 * Shows a horizontal strip of options that grows in chunks as the user scrolls. setData fills the
 * counters and the options array, and rebuildItems clears the single LinearLayout child and asks
 * addItemsRange for the first chunk. onScrollChanged calls loadNextChunk to append the next range
 * once the scroll nears the right end. addItemsRange is empty in this class, so items appear only
 * where it is overridden.
 */
package com.ralrerix.android.ui.view.selector;

import android.content.Context;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class LazyScrollView extends HorizontalScrollView {

    public LazyScrollView(Context context, String[] options) {
        super(context);
        this.context = context;
        setData(options);
        refresh();
    }

    protected Context context;
    protected int chunkSize = 50;	//size to load in each chunk
    protected int initialLoadCount;
    protected int loadedCount;
    public int totalCount;
    protected String[] options;
    protected LinearLayout itemContainer;

    /**
     * Receives a half-open range [start, end) of option indexes and the container to fill; the
     * base version adds nothing.
     */
    protected void addItemsRange(int start, int end, LinearLayout options) {}

    private void rebuildItems() {
        // The container is created and attached once; later rebuilds reuse it and only remove its
        // children.
        if (itemContainer==null) {
            itemContainer = new LinearLayout(context);
            addView(itemContainer);
        }

        itemContainer.removeAllViews();
        loadedCount = initialLoadCount;

        addItemsRange(0, loadedCount, itemContainer);
    }

    private boolean loadNextChunk()
    {
        if (loadedCount >= totalCount) {
            return false;
        }

        //Load some more, but don't overstep the end of the list.
        int oldCount = loadedCount;
        int newCount = oldCount + chunkSize;
        newCount = Math.min(totalCount, newCount);

        addItemsRange(oldCount, newCount, itemContainer);

        // Because newCount is already capped, this equals newCount: with 120 options and chunks of
        // 50, the count goes 50, 100, then 120, after which the method returns false.
        loadedCount = (newCount == totalCount) ? totalCount : loadedCount + chunkSize;

        return true;
    }

    private void setData(String[] options)
    {
        totalCount = options.length;
        loadedCount = 0;
        // The first load shows at most one chunk: 30 options load all 30, while 200 load 50.
        initialLoadCount = Math.min(totalCount, chunkSize);

        this.options = new String[totalCount];
        // The field refers to the caller's array itself, so getOptions returns that same array.
        this.options = options;
        totalCount = this.options.length;
    }

    public void setOptions(String[] opts) {
        setData(opts);
        rebuildItems();
    }

    public String[] getOptions() {
        return options;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        int marginWidth = getWidth();
        int actualWidth = itemContainer.getMeasuredWidth();
        // Loads when less than three view widths of content remain to the right of the scroll
        // position: width 400, content 2000 and scrollX 900 give 2000-800-900=300, below 400, so
        // the next chunk is added.
        int threshold = actualWidth - (marginWidth * 2) - getScrollX();

        if (threshold < marginWidth) {
            loadNextChunk();
        }
    }

    public void refresh() {
        rebuildItems();
    }
}
