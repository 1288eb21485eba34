package com.ralrerix.android.adapters;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrerix.android.R;

/**
 * Holder of the chapter item containing components used to chapter item.
 */
class ChapterItemHolder extends RecyclerView.ViewHolder {
    /**
     * Container that wraps chapter item view.
     */
    protected RelativeLayout container;

    /**
     * Text view which displays the page title.
     */
    protected TextView pageTitle;

    /**
     * Constructor which sets the container view and page title view.
     * @param itemView Rootview of ChapterItemHolder
     */
    public ChapterItemHolder(View itemView) {
        super(itemView);
        // The layout's root view must be a RelativeLayout, or this cast throws.
        container = (RelativeLayout) itemView;
        // The title view is looked up once per holder, not on each bind.
        pageTitle = (TextView) itemView.findViewById(R.id.chapterlist_page_item);
    }
}
