/*
 * Holds one string value and exposes it as an item list with at most one entry; setValue passes a
 * single-element list to setItems, or an empty list for null or empty strings. getItem returns the
 * value for any position. formatText returns null, so getDisplayText returns null unless a
 * subclass overrides it.
 */
package com.ralrerix.android.ui.controller;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

public class TextValueController extends  ItemList {

    private String value = null;

    public interface ValueCallback2<T> {
        void accept(T object);
    }

    @Override
    public int getItemCount() {
        return 0;
    }

    public boolean isValid(Object currentValue) {

        return isNonNull((String) currentValue);
    }

    public String getValue() {
        return this.value;
    }

    public String getDisplayText(Object currentValue, Context context) {
        return formatText((String) currentValue, context);
    }

    public void setValue(String value) {

        this.value = value;

        ArrayList<String> items = new ArrayList<String>();
        if (!TextUtils.isEmpty(this.value))
            items.add(this.value);

        setItems(items);
    }

    @Override
    public String getItem(int position) {
        return this.value;
    }

    public String formatText(String textStr, Context context) {
        return null;
    }

    /**
     * Only null counts as invalid, so an empty string is accepted.
     */
    public boolean isNonNull(String value) {

        if (value == null)
            return false;

        return true;
    }

}
