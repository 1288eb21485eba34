package com.ralrerix.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the base class for adapters with view reuse.
 *
 * @param <T> the type of the items.
 */
public abstract class BaseListAdapter<T> extends RecyclerView.Adapter<CachedViewHolder> {

    /**
     * Holds the layout IDs.
     */
    int[] layoutIds;

    /**
     * Holds all the items.
     */
    List<T> items = new ArrayList<>();

    /**
     * Holds the context of this adapter.
     */
    Context context;

    /**
     * This is the constructor of the class.
     *
     * @param context The context.
     * @param layoutIds The layout ids that can be used by the adapter.
     */
    public BaseListAdapter(Context context, int[] layoutIds) {
        this.context = context;
        this.layoutIds = layoutIds;
    }

    /**
     * Bind the data to the view.
     *
     * @param viewHolder The holder that holds all view related things.
     * @param position The position.
     */
    @Override
    public void onBindViewHolder(CachedViewHolder viewHolder, int position) {
        // The whole list and the resolved view type are passed on. The subclass indexes the list
        // itself using position.
        bindItem(viewHolder, items, position, getItemViewType(position));
    }

    /**
     * This method will be invoked when binding data to the item view. The implematation of this
     * method should do the correct data-view binding.
     *
     * @param viewHolder The view holder.
     * @param entities The entities.
     * @param position The position.
     * @param viewType The view type.
     */
    public abstract void bindItem(CachedViewHolder viewHolder, List<T> entities,
            int position, int viewType);

    /**
     * Return all the data as a list.
     *
     * @return The data.
     */
    public List<T> getData() {
        // This returns the live list, not a copy. Changing it changes what the adapter shows.
        return items;
    }

    /**
     * Get the count of items.
     *
     * @return The count of items.
     */
    @Override
    public int getItemCount() {
        // A null list counts as empty, so setData(null) leads to no binds.
        return items == null ? 0 : items.size();
    }

    /**
     * Get the view type.
     *
     * @param position The position.
     * @return The view type.
     */
    @Override
    public int getItemViewType(int position) {
        return getViewType(position);
    }

    /**
     * Get the view type on the given position. The subclass should implement this method to
     * identify different item types.
     *
     * @param position The position of the item.
     * @return The integer for the view type.
     */
    public abstract int getViewType(int position);

    /**
     * Replace the data set with the new data.
     *
     * @param data the new data.
     */
    public void setData(List<T> data) {
        // Only the reference is stored and nothing notifies RecyclerView. The caller must trigger
        // the notify call after replacing the data.
        items = data;
    }

    /**
     * Create a view holder as requested.
     *
     * @param parent The parent.
     * @param id The view type, used as index into the layout IDs.
     * @return The newly created view holder.
     */
    @Override
    public CachedViewHolder onCreateViewHolder(ViewGroup parent, int id) {
        // The view type is used directly as an index. getViewType must return 0 to
        // layoutIds.length - 1, or this throws ArrayIndexOutOfBoundsException. attachToRoot is
        // false because RecyclerView attaches the view itself.
        return new CachedViewHolder(
                LayoutInflater.from(context).inflate(layoutIds[id], parent, false));
    }
}
