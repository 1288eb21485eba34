package com.ralrerix.android.adapters;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrerix.android.dossier.ui.view.IconFontTextView;

class ShareItemViewHolder extends RecyclerView.ViewHolder {

    protected View itemView;
    protected ImageView logoImage;
    protected TextView titleText;
    protected TextView subtitleText;
    protected View cardView;
    protected CheckBox checkBox;
    protected IconFontTextView expandIcon;
    protected IconFontTextView infoIcon;
    protected IconFontTextView chooseIcon;
    protected IconFontTextView moreIcon;

    /**
     * The subclasses assign the views of their layouts. The itemView field hides the inherited one
     * and holds the same row view.
     */
    public ShareItemViewHolder(View itemView) {
        super(itemView);
        this.itemView = itemView;
    }
}
