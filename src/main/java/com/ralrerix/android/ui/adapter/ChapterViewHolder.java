/*
 * Caches the views of one chapter row so a RecyclerView adapter can set its title and selection
 * marker without searching the row again on each bind.
 */
package com.ralrerix.android.ui.adapter;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrerix.android.dossier.ui.view.IconFontTextView;
import com.ralrerix.android.resources.ViewIds;

class ChapterViewHolder extends RecyclerView.ViewHolder {
  protected RelativeLayout itemLayout;
  protected TextView titleView;
  protected IconFontTextView selectedIcon;

  public ChapterViewHolder(View itemView) {
    super(itemView);
    // The row's root view must itself be a RelativeLayout, or this cast throws ClassCastException
    // when the holder is built.
    itemLayout = (RelativeLayout) itemView;
    titleView = (TextView) itemView.findViewById(ViewIds.chapterlist_chapter_item);
    selectedIcon = (IconFontTextView) itemView.findViewById(ViewIds.chapterlist_chapter_item_selected_icon);
  }

  public void setSelectedIconVisible(boolean visible, Context context) {
    // INVISIBLE rather than GONE keeps the icon's space, so the row layout does not change when
    // selection changes.
    selectedIcon.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
  }
}
