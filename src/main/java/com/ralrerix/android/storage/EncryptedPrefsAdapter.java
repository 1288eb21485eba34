/*
 * Configuration store kept in the SQLCipher database "prefs-encrypted", whose helper can fill an
 * empty database with defaults taken from another adapter. Seeding writes that source's
 * configuration string and URL, binary mode 1, the current time as the config version, and a
 * one-element JSON list holding this helper's key as the previous DPCs. All rows are written on
 * one counted connection that is closed afterward.
 */
package com.ralrerix.android.storage;

import android.content.Context;
import android.util.Log;

import com.ralrerix.android.utils.AppLog;
import com.ralrerix.android.utils.JsonListCodec;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

public class EncryptedPrefsAdapter extends ConfigDBAdapter {

    public EncryptedPrefsAdapter(Context ctx) {
        super(ctx, "prefs-encrypted");
    }

    /**
     * open must have been called first, since this casts and uses the helper it built.
     */
    public void seedDefaults(final ConfigDBAdapter source) {
        ((EncryptedPrefsHelper)helper).seedDefaults(source);
    }

    @Override
    protected DatabaseHelper createHelper(Context context, String databaseName, String tableName, int version, String creatString, String password) {
        return new EncryptedPrefsHelper(context, databaseName, tableName, version, creatString, password);
    }

    protected static class EncryptedPrefsHelper extends ConfigStore {

        EncryptedPrefsHelper(Context context, String databaseName, String tablename, int databaseVersion, String creat, String password) {
            super(context, databaseName, tablename, databaseVersion, creat, password);
        }

        public void seedDefaults(final ConfigDBAdapter source) {
            try {
                // A counted open, balanced by the close in finally whether or not the inserts
                // succeed.
                SQLiteDatabase db = openDatabase();

                AppLog.traceLog("MSTR DBAdapter", "No configuration stored in database, inserting default.");
                insertStringRow(db, "config", source.loadConfigurationString());

                AppLog.traceLog("MSTR DBAdapter", "No binary mode stored in database, inserting default.");
                insertLongRow(db, "binMode", 1L);

                AppLog.traceLog("MSTR DBAdapter", "No mConfig URL stored in database, inserting default.");
                insertStringRow(db, "configURL", source.getConfigUrl());

                AppLog.traceLog("MSTR DBAdapter", "No mConfig timestamp stored in database, inserting default.");
                // System.currentTimeMillis is stored as the config version.
                insertLongRow(db, "configVersion", System.currentTimeMillis());

                AppLog.traceLog("MSTR DBAdapter", "No mPassword stored in database, inserting existing password");
                List<String> previousDpcs = new ArrayList<>();
                // key is the password this helper was opened with, so the stored list starts with
                // the database password.
                previousDpcs.add(key);
                insertStringRow(db, "previousDPCs", JsonListCodec.encode(previousDpcs));
            }
            catch (SQLiteException e){
                Log.d("MSTR DBAdapter", "SQLite Exception: " + e.getMessage());
            }
            finally{
                close();
            }
        }
    }

}
