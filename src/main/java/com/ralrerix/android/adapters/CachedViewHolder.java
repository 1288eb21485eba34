package com.ralrerix.android.adapters;

import android.util.SparseArray;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A generic implementation of ViewHolder that caches the views in the list.
 */
public class CachedViewHolder extends RecyclerView.ViewHolder {
    /**
     * The sparse array to cache the views.
     */
    SparseArray<View> viewCache;

    /**
     * Caches the view.
     */
    View view;

    /**
     * The constructor.
     *
     * @param view The view to get cached.
     */
    public CachedViewHolder(View view) {
        super(view);
        this.view = view;
        viewCache = new SparseArray<>();
    }

    /**
     * Get the view, if it has not been cached, find it.
     *
     * @param viewId The view ID.
     * @return The cached view.
     * @param <T> The type of view.
     */
    public <T extends View> T getView(int viewId) {
        View targetView = viewCache.get(viewId);
        // A failed lookup stores null, which reads back as a miss. Ids missing from the layout are
        // therefore searched again on every call.
        if (targetView == null) {
            targetView = view.findViewById(viewId);
            viewCache.put(viewId, targetView);
        }

        // The cast is unchecked. A wrong T fails with ClassCastException where the caller assigns
        // the result.
        return (T) targetView;
    }
}
