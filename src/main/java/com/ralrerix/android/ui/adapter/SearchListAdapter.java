/*
 * Base list adapter over an ItemList controller. It reads rows either from the controller's full
 * indexed item set or from its getItems list, depending on useAllItems. search forwards a query to
 * the controller and refreshes the list. When an item is not ready, getItem asks the controller to
 * prepare that position and returns null. Subclasses supply the row views.
 */
package com.ralrerix.android.ui.adapter;

import android.app.Activity;
import android.widget.BaseAdapter;

import com.ralrerix.android.ui.controller.ItemList;

public abstract class SearchListAdapter extends BaseAdapter
{
    public enum SearchType
    {
        SEARCH_TEXT,
        SEARCH_GEO,
        SEARCH_NOT_PERFORMED,
    }

    /**
     * With a null controller the adapter reports no rows, null items, and SEARCH_NOT_PERFORMED.
     */
    private ItemList<Object> controller = null;
    private boolean useAllItems = true;
    private Activity activity = null;

    public SearchListAdapter(Activity activity, ItemList<?> controller)
    {
        super();
        this.activity = activity;
        this.controller = (ItemList<Object>) controller;
    }

    public boolean isUsingAllItems()
    {
        return useAllItems;
    }

    public void setUseAllItems(boolean useAllItems)
    {
        this.useAllItems = useAllItems;
    }

    @Override
    public int getCount()
    {
        if ( this.controller == null) {
            return 0;
        }
        else if ( this.useAllItems ) {
            // In all-items mode the list reports zero rows until the controller has no search pending
            // or has performed its search, so partial results are not shown.
            boolean hasAllItems = ( ( this.controller.isSearchPending()==false ) || ( this.controller.isSearchPerformed() ) );
            return hasAllItems ? this.controller.getItemCount() : 0;
        }
        else {
            // A null getItems list counts as zero rows.
            return (this.controller.getItems()!=null) ? this.controller.getItems().size() : 0;
        }
    }

    @Override
    public Object getItem(int position)
    {
        if ( this.controller == null) {
            return null;
        }

        // The full item set is read by index through the controller; otherwise the position
        // indexes into the getItems list.
        Object item = this.useAllItems
                                ? this.controller.getItem(position)
                                : this.controller.getItems().get(position);

        if (item != null) {
            return item;
        }
        else {
            // For a position with no item yet, the controller is asked to prepare it and the
            // caller receives null.
            this.controller.onPrepare(activity, position);
            return null;
        }
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    public SearchListAdapter.SearchType search(String query)
    {
        if ( this.controller == null) {
            return SearchType.SEARCH_NOT_PERFORMED;
        }

        SearchListAdapter.SearchType type = this.controller.search(activity, query);
        // Refreshed after the search so getCount and getItem are read again against the new
        // results.
        this.notifyDataSetChanged();

        return type;
    }

    /**
     * @return True if this position in adapter is accepted by the ItemList controller
     */
    protected boolean isItemAccepted(int position)
    {
        // Goes through getItem, so a position with no item yet may ask the controller to prepare
        // it before the check runs.
        Object item = this.getItem(position);
        return this.controller.containsItem(item);
    }

}
