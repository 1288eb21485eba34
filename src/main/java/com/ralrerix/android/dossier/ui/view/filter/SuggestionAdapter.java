/*
 * Filters a list of strings by a typed fragment, ignoring case. Each hit keeps its position in the
 * source list. The list given to setItems, not the array passed to the ArrayAdapter constructor,
 * is what gets searched. Filter runs performFiltering on a worker thread and publishResults on the
 * UI thread, and the result then stays in filteredItems until the next filter pass.
 */
package com.ralrerix.android.dossier.ui.view.filter;

import android.content.Context;
import android.util.Pair;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;

public class SuggestionAdapter extends ArrayAdapter<String> {
    ArrayList<String> allItems;
    ArrayList<Pair<String, Integer>> filteredItems;
    SuggestionFilter filter;

    public SuggestionAdapter(Context context, int ressource, String[] items) {
        super(context, ressource, items);
    }

    public ArrayList<Pair<String, Integer>> getFilteredItems() {
        return filteredItems;
    }

    public Filter getFilter() {
        if (filter == null) {
            filter = new SuggestionFilter();
        }

        return filter;
    }

    /**
     * This list must be set before any non-empty text is filtered, as performFiltering reads it
     * directly. A copy is taken, so later changes to the caller's list are not seen.
     */
    public void setItems(ArrayList<String> items) {
        if (allItems == null) {
            allItems = new ArrayList<>();
        }
        allItems.clear();
        allItems.addAll(items);
    }

    private class SuggestionFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // For example, with the items "Sales Q1" and "Costs", the text "q1" gives [("Sales
            // Q1", 0)]. The original casing is kept, and the index is the item's position in
            // allItems. Null or empty text yields an empty result.
            if (constraint != null && constraint.length() != 0) {
                String text = constraint.toString().toLowerCase();
                String comp;
                ArrayList<Pair<String, Integer>> filteredItems = new ArrayList<>();
                for (int i = 0; i < allItems.size(); i++) {
                    String result = allItems.get(i);
                    comp = result.toString().toLowerCase();
                    if (matches(text, comp)) {
                        filteredItems.add(new Pair<>(result, i));
                    }
                }
                results.values = filteredItems;
                results.count = filteredItems.size();
            } else {
                results.values = new ArrayList<String>();
                results.count = 0;
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            filteredItems = (ArrayList<Pair<String, Integer>>)results.values;
        }
    }

    /**
     * Returns false when either string is null or empty. Both strings arrive already lowercased
     * from performFiltering, so the test is a plain substring check.
     */
    public boolean matches(String filter, String comp) {
        if (comp == null || comp.length() <= 0) {
            return false;
        }

        if (filter == null || filter.length() <= 0) {
            return false;
        }

        if (comp.contains(filter)) {
            return true;
        }

        String[] words = comp.split(" ");
        for (String item : words) {
            if (item.contains(filter)) {
                return true;
            }
        }

        return false;
    }
}
