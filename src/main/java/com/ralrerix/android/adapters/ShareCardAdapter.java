/*
 * Shows share targets as cards, each bound with its item's name and icon. A tap on a card closes
 * the share dialog and then hands the tapped item back to that dialog to share with. The cards
 * list is shared by counting, binding and click handling.
 */
package com.ralrerix.android.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrerix.android.R;
import com.ralrerix.android.dossier.model.DisplayItem;
import com.ralrerix.android.dossier.ui.view.ShareDialog;

import java.util.ArrayList;

/**
 * The adapter for the cards.
 */
public class ShareCardAdapter extends RecyclerView.Adapter<OpenAppViewHolder> {
    private ArrayList<DisplayItem> cards;
    private ShareDialog listener;

    public ShareCardAdapter(ArrayList<DisplayItem> cards, ShareDialog l) {
        this.cards = cards;
        this.listener = l;
    }

    @Override
    public int getItemCount() {
        return cards.size();
    }

    @Override
    public void onBindViewHolder(final OpenAppViewHolder holder, int position) {
        holder.label.setText(cards.get(position).getName());
        holder.logo.setImageDrawable(cards.get(position).getIcon());
    }

    @Override
    public OpenAppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View root =
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mstr_share_card, parent, false);

        final OpenAppViewHolder holder = new OpenAppViewHolder(root);

        // The listener is set once per holder, not on each bind, so it reads the holder's current
        // adapter position at click time to pick the item the recycled view now shows.
        holder.itemView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog is dismissed before the share call.
                        listener.dismissShareDialog();
                        listener.shareWith(cards.get(holder.getAdapterPosition()));
                    }
                });

        return holder;
    }
}
