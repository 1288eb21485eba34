package com.ralrerix.android.resources;

/**
 * Holds one int per boolean resource, each copied from the matching
 * com.ralrerix.android.R.bool field of the same name, so callers can refer to it through this class.
 */
public final class BoolRes {

    public static final int display_alert_when_applying_url = com.ralrerix.android.R.bool.display_alert_when_applying_url;
}
