package com.ralrerix.android.resources;

/**
 * Holds one int per theme attribute, each copied from the matching
 * com.ralrerix.android.R.attr field of the same name, so callers can refer to it through this class.
 */
public final class AttrIds {

    public static final int actionBarSize = com.ralrerix.android.R.attr.actionBarSize;
    public static final int state_sort_selected = com.ralrerix.android.R.attr.state_sort_selected;
}
