package com.ralrerix.android.storage;

import android.content.Context;

/**
 * Wraps the "KeyValueStorage" string database and ignores null keys or values.
 */
public class KeyValueStore {

    private KeyValueStringAdapter store;
    private Context context = null;

    public KeyValueStore(Context ctx) {
        context = ctx;
    }

    /**
     * Must run before putValue or getValue, because store is null until then.
     */
    public void initialize() {
        store = new KeyValueStringAdapter(context, "KeyValueStorage");
        store.open(null, DatabaseManager.defaultPassword);

        if (!store.checkConnection()) {
            // the database could not be read with the default password, so open it with the fallback one and rekey it
            store.open(null, "<KEY_VALUE_DB_PASSWORD>");
            store.rekey(DatabaseManager.defaultPassword);
        }
    }

    public void putValue(String key, String value) {
        // Null keys and values are dropped, because both columns are declared not null.
        if (key == null || value == null)
            return;

        store.putString(key, value);
    }

    public String getValue(String key) {
        return store.getString(key);
    }
}
