package com.ralrerix.android.dossier.ui.view.filter;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.KeyEvent;
import android.widget.AutoCompleteTextView;

import java.util.ArrayList;

/**
 * AutoCompleteTextView that hands filter results to a listener rather than to the usual dropdown.
 */
public class CustAutoCompleteTextView extends AutoCompleteTextView {


    FilterCompleteListener filterListener;

    boolean enableKeyPreIme = false;

    public CustAutoCompleteTextView(Context context) {
        super(context);
    }

    public CustAutoCompleteTextView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public CustAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    @Override
    public boolean enoughToFilter() {
        return true;
    }

    /**
     * Start filtering with the given text.
     */
    public void performFilter(CharSequence text) {
        // Key code 0 means no key triggered this filtering.
        performFiltering(text, 0);
    }

    public ArrayList<Pair<String, Integer>> getData() {
        // The adapter must be a SuggestionAdapter, or the cast throws. The result is null until a
        // filter pass has published results.
        return ((SuggestionAdapter)this.getAdapter()).getFilteredItems();
    }

    @Override
    public void onFilterComplete(int count) {
        // Without a listener the results are dropped, because super is deliberately not called.
        if (null != filterListener) {
            filterListener.onResultsReady(getData());
        }
        //No super
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if( focused ) {
            setCursorVisible(true);
        } else {
            setCursorVisible(false);
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // With the flag on, releasing Back only hides the caret. Returning false leaves the event
        // to the input method, so the keyboard still closes.
        if( enableKeyPreIme && keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP ) {
            //hide caret
            setCursorVisible(false);
            return false;
        }

        return super.onKeyPreIme(keyCode, event);
    }

    public void setEnableKeyPremListener(boolean enable){
        enableKeyPreIme = enable;
    }

    /**
     * Set the listener that will be notified when the filter
     * result is available.
     */
    public void setOnFilterCompleteListener(FilterCompleteListener listener) {
        filterListener = listener;
    }

    /**
     * Interface to listen and be called when the autocomplete filter
     * is finished.
     */
    public interface FilterCompleteListener {
        /**
         * Notifies when autocomplete is ready
         * @param result array of choices and indices (first object is the matched word, second is its index)
         */
        void onResultsReady(ArrayList<Pair<String, Integer>> result);
    }
}
