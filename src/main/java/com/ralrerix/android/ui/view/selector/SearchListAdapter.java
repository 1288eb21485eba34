/*
 * Filters a list of Element2 items by name for a search screen, while the adapter's own rows stay
 * the strings passed at construction. Callers load items with setAllItems and run the filter from
 * getFilter. Names and query are lowercased and compared as substrings. Results go to
 * filteredItems for getFilteredItems, not into the adapter's rows.
 */
package com.ralrerix.android.ui.view.selector;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.ralrerix.android.document.Element2;

import java.util.ArrayList;

/**
 * It is a string array adapter to display a list.
 */
public class SearchListAdapter extends ArrayAdapter<String> {

    SearchFilter filter;
    /**
     * Null until setAllItems runs, which must happen before any non-empty filter is performed.
     */
    ArrayList<Element2> allItems;
    /**
     * Null until the first filter results are published.
     */
    ArrayList<Element2> filteredItems;

    public SearchListAdapter(Context context, int textResId, String[] objects) {
        super(context, textResId, objects);
    }

    public ArrayList<Element2> getFilteredItems() {
        return this.filteredItems;
    }

    @Override
    public Filter getFilter() {
        // A single filter is created on first use and returned on every later call.
        if (filter == null) {
            filter = new SearchFilter();
        }
        return filter;
    }

    public void setAllItems(ArrayList<Element2> items) {
        if (allItems == null) {
            allItems = new ArrayList<Element2>();
        }
        // Items are copied into this adapter's own list, so later changes to the caller's list do
        // not affect filtering.
        allItems.clear();
        allItems.addAll(items);
    }

    /**
     * The check is case-sensitive; performFiltering lowercases both sides first. Example: filter
     * "ork" matches "new york"; a null or empty text or filter never matches.
     */
    public boolean matches(String filter, String itemText) {
        if (itemText == null || itemText.length() <= 0 || filter == null || filter.length() <= 0) {
            return false;
        }

        if (itemText.contains(filter)) {
            return true;
        }

        String words[] = itemText.split(" ");
        for (String word : words) {
            if(word.contains(filter)) {
                return true;
            }
        }

        return false;
    }

    private class SearchFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            // An empty query gives an empty result with count 0, not the full item list.
            if (constraint == null || constraint.length() == 0) {
                // If there aren't any constraint - No need to filter all records
                ArrayList<Element2> list = new ArrayList<Element2>();
                filterResults.values = list;
                filterResults.count = 0;
            } else {
                // Match each item's lower-cased name against the filter.
                String filter = constraint.toString().toLowerCase();

                final ArrayList<Element2> list = new ArrayList<Element2>();
                for (int i = 0; i < allItems.size(); i++) {
                    Element2 item = allItems.get(i);
                    String text = item.getName().toString().toLowerCase();

                    if (matches(filter, text)) {
                        list.add(item);
                    }
                }
                filterResults.values = list;
                // Count always equals the number of matches.
                filterResults.count = (list == null) ? 0 : list.size();
            }
            return filterResults;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Android's Filter delivers this on the UI thread after performFiltering; the adapter
            // is not notified here, so readers pull getFilteredItems.
            filteredItems = (ArrayList<Element2>) results.values;
        }

    }

}
