/*
 * Holds the views of a chapter row: the row root, cast to RelativeLayout to take clicks, and the
 * TextView that shows the chapter name.
 */
package com.ralrerix.android.adapters;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrerix.android.R;

class ChapterViewHolder extends RecyclerView.ViewHolder {
    protected TextView chapterText;
    protected RelativeLayout container;

    public ChapterViewHolder(View itemView) {
        super(itemView);
        container = (RelativeLayout) itemView;
        chapterText = (TextView) itemView.findViewById(R.id.chapterlist_chapter_item);
    }
}
