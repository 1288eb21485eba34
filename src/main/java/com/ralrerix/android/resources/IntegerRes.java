package com.ralrerix.android.resources;

/**
 * Holds one int per integer resource, each copied from the matching
 * com.ralrerix.android.R.integer field of the same name, so callers can refer to it through this class.
 */
public final class IntegerRes {

    public static final int search_box_fragment_animation_time = com.ralrerix.android.R.integer.search_box_fragment_animation_time;
}
