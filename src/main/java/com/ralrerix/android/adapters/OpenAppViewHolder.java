/*
 * Looks up the label TextView and logo ImageView once, when the holder is created, so binding can
 * set them without looking them up each time.
 */
package com.ralrerix.android.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrerix.android.R;

class OpenAppViewHolder extends RecyclerView.ViewHolder {
    protected TextView label;
    protected ImageView logo;

    public OpenAppViewHolder(View itemView) {
        super(itemView);
        label = (TextView) itemView.findViewById(R.id.open_app_label);
        logo = (ImageView) itemView.findViewById(R.id.open_app_logo);
    }
}
