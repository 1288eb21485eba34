/*
 * Autocomplete field that forwards each completed filter pass to a listener: filterText or normal
 * typing runs the adapter's filter, and onFilterComplete reads the filtered items and hands them
 * on.
 */
package com.ralrerix.android.ui.view.selector;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import com.ralrerix.android.document.Element2;

import java.util.ArrayList;

public class CustAutoCompleteTextView extends AutoCompleteTextView {

    public interface OnFilterCompleteListener {
        public void onResults(ArrayList<Element2> items);
    }

    OnFilterCompleteListener filterListener;

    public CustAutoCompleteTextView(Context context) {
        super(context);
    }

    public void filterText(CharSequence text) {
        performFiltering(text, 0);
    }

    /**
     * Filtering runs at any text length, including empty text.
     */
    @Override
    public boolean enoughToFilter() {
        return true;
    }
    
    /**
     * Requires the adapter to be a SearchListAdapter, and any other adapter fails the cast.
     */
    public ArrayList<Element2> getData() {

        SearchListAdapter adapter;
        adapter = (SearchListAdapter) getAdapter();
        return adapter.getFilteredItems();
    }

    @Override
    public void onFilterComplete(int count) {
        // With no listener set, completed results are ignored here.
        if (filterListener != null) {
            filterListener.onResults(getData());
        }
    }
    
    public void setOnFilterCompleteListener(OnFilterCompleteListener listener) {
        this.filterListener = listener;
    }

    public CustAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
