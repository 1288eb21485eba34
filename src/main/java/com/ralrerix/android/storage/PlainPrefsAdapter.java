/*
 * Config store on the "prefs" database whose checkConnection always returns true without opening
 * it.
 */
package com.ralrerix.android.storage;

import android.content.Context;

public class PlainPrefsAdapter extends ConfigDBAdapter {

    public PlainPrefsAdapter(Context ctx) {
        super(ctx, "prefs");
    }

    @Override
    public boolean checkConnection() {
        return true;
    }
}
