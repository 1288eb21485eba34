/*
 * A view holder that keeps only its row view, with no child views.
 */
package com.ralrerix.android.adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

class EmptyViewHolder extends RecyclerView.ViewHolder {

    public EmptyViewHolder(View itemView) {
        super(itemView);
    }
}
