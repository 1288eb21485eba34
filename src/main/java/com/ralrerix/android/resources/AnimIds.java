package com.ralrerix.android.resources;

/**
 * Holds one int per animation resource, each copied from the matching
 * com.ralrerix.android.R.anim field of the same name, so callers can refer to it through this class.
 */
public final class AnimIds {

    public static final int fade_in = com.ralrerix.android.R.anim.fade_in;
    public static final int fade_out = com.ralrerix.android.R.anim.fade_out;
    public static final int hold = com.ralrerix.android.R.anim.hold;
}
