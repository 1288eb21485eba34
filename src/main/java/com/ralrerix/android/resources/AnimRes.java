package com.ralrerix.android.resources;

/**
 * Holds one int per animation resource, each copied from the matching
 * com.ralrerix.android.R.anim field of the same name, so callers can refer to it through this class.
 */
public final class AnimRes {

    public static final int dossier_filter_panel_enter = com.ralrerix.android.R.anim.dossier_filter_panel_enter;
    public static final int dossier_filter_panel_exit = com.ralrerix.android.R.anim.dossier_filter_panel_exit;
    public static final int hold = com.ralrerix.android.R.anim.hold;
    public static final int slide_bottom_enter = com.ralrerix.android.R.anim.slide_bottom_enter;
    public static final int slide_bottom_exit = com.ralrerix.android.R.anim.slide_bottom_exit;
    public static final int slide_in_left = com.ralrerix.android.R.anim.slide_in_left;
    public static final int slide_in_right = com.ralrerix.android.R.anim.slide_in_right;
    public static final int slide_in_right_fast = com.ralrerix.android.R.anim.slide_in_right_fast;
    public static final int slide_out_left = com.ralrerix.android.R.anim.slide_out_left;
    public static final int slide_out_right = com.ralrerix.android.R.anim.slide_out_right;
    public static final int slide_out_right_fast = com.ralrerix.android.R.anim.slide_out_right_fast;
}
