/*
 * RecyclerView holder for a chapter list row that keeps the row's root as a RelativeLayout and its
 * title text view.
 */
package com.ralrerix.android.ui.adapter;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.dossier.ui.view.IconFontTextView;

class ChapterViewHolder2 extends RecyclerView.ViewHolder {
    protected RelativeLayout container;
    protected TextView title;

    public ChapterViewHolder2(View itemView) {
        super(itemView);
        // The item view itself must be a RelativeLayout, or this cast throws ClassCastException.
        this.container = (RelativeLayout)itemView;
        this.title = (TextView)itemView.findViewById(ViewIds.chapterlist_page_item);
        IconFontTextView selectedIcon = (IconFontTextView)itemView.findViewById(ViewIds.chapterlist_page_item_selected_icon);
    }
}
