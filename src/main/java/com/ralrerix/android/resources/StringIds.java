package com.ralrerix.android.resources;

/**
 * Holds one int per string resource, each copied from the matching
 * com.ralrerix.android.R.string field of the same name, so callers can refer to it through this class.
 */
public final class StringIds {

    public static final int EXTEND = com.ralrerix.android.R.string.EXTEND;
    public static final int YOUR_X_APP_SESSION_WILL_EXPIRE_SOON = com.ralrerix.android.R.string.YOUR_X_APP_SESSION_WILL_EXPIRE_SOON;
    public static final int app_name = com.ralrerix.android.R.string.app_name;
}
