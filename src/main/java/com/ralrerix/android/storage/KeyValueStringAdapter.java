/*
 * Text key-value store in table keyvaluedata of a named SQLCipher database, with typed getters
 * that parse the stored strings. Writes upsert: storeValue counts rows for the key on the open
 * connection, then updates or inserts. loadValue and storeValue are synchronized on the helper,
 * and each opens and closes one counted reference. When loadValue yields null, the getters return
 * null, false, 0 or 0L.
 */
package com.ralrerix.android.storage;

import android.content.Context;
import android.util.Log;

import com.ralrerix.android.utils.AppLog;

import net.sqlcipher.database.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import net.sqlcipher.database.SQLiteStatement;

public class KeyValueStringAdapter extends DatabaseAdapter {

    /**
     * Values are kept as text, so numbers and booleans are stored in their String.valueOf form.
     */
    private static final String TABLE_CREATE_STATEMENT = //
    "create table if not exists keyvaluedata (" + //
            "key text primary key not null, " + //
            "value text not null );";

    public KeyValueStringAdapter(Context ctx, String databaseName) {
        super(ctx, databaseName, "keyvaluedata", 1, TABLE_CREATE_STATEMENT);
    }

    @Override
    public void open(DatabaseManager manager, String password) {
        super.open(manager, password);
    }

    @Override
    protected DatabaseHelper createHelper(Context context, String databaseName, String tableName, int version, String creatString, String password) {
        return new KeyValueStringHelper(context, databaseName, tableName, version, creatString, password);
    }

    public String getString(String key) {
        return ((KeyValueStringHelper)helper).loadValue(key);
    }

    /**
     * Boolean.valueOf is true only for "true" ignoring case; any other text reads as false.
     */
    public boolean getBoolean(String key) {
        String val = ((KeyValueStringHelper)helper).loadValue(key);
        if (val != null)
            return Boolean.valueOf(val).booleanValue();
        return false;
    }

    /**
     * Integer.valueOf throws NumberFormatException on non-numeric text; a value written as "30"
     * reads back as 30.
     */
    public int getInt(String key) {
        String val = ((KeyValueStringHelper)helper).loadValue(key);
        if (val != null)
            return Integer.valueOf(val).intValue();
        return 0;
    }

    /**
     * Long.valueOf, with the same rules as getInt but 64-bit.
     */
    public long getLong(String key) {
        String val = ((KeyValueStringHelper)helper).loadValue(key);
        if (val != null)
            return Long.valueOf(val).longValue();
        return 0;
    }

    /**
     * storeValue's success flag is dropped, so callers cannot see a failed write.
     */
    public void putString(String key, String value) {
        ((KeyValueStringHelper)helper).storeValue(key, value);
    }

    protected static class KeyValueStringHelper extends DatabaseHelper {

        KeyValueStringHelper(Context context, String databaseName, String tablename, int databaseVersion, String creat, String password) {
            super(context, databaseName, tablename, databaseVersion, creat, password);
        }

        /**
         * Uses the caller's connection without opening or closing it, so it must run inside
         * storeValue's open/close pair.
         */
        private boolean hasKey(SQLiteDatabase db, String key) {
            String query = "SELECT COUNT(*) FROM " + tableName + " WHERE key=?";

            SQLiteStatement statement = db.compileStatement(query);
            statement.bindString(1, key);
            long count = statement.simpleQueryForLong();

            if (count > 0) {
                return true;
            }

            return false;
        }

        /**
         * Returns true whenever execute returns; exceptions reach storeValue's catch.
         */
        private boolean updateValue(SQLiteDatabase db, String key, String value) {
            String query = "UPDATE " + tableName + " SET value=? WHERE key=?";

            SQLiteStatement statement = db.compileStatement(query);
            statement.bindString(1, value);
            statement.bindString(2, key);

            AppLog.infoLog("MSTR KeyValueDB", statement.toString());
            statement.execute();

            return true;
        }

        /**
         * The returned row id must be above 0 for storeValue to report success.
         */
        private long insertValue(SQLiteDatabase db, String key, String value) {
            String query = "INSERT INTO " + tableName + "(key,value) VALUES (?,?)";

            SQLiteStatement statement = db.compileStatement(query);
            statement.bindString(1, key);
            statement.bindString(2, value);

            AppLog.infoLog("MSTR KeyValueDB", statement.toString());
            return statement.executeInsert();
        }

        /**
         * Synchronized on the helper, the same lock that guards openDatabase and close, so reads
         * and writes through one helper do not interleave.
         */
        protected synchronized String loadValue(String key) {
            String val = null;

            try {
                StringBuilder queryBuffer = new StringBuilder("SELECT value from ");
                queryBuffer.append(tableName);
                queryBuffer.append(" WHERE key=? LIMIT 1");

                SQLiteDatabase db = acquireDatabase();

                // A closed handle leaves val null, but the finally close still runs to balance the
                // counted acquire.
                if (db.isOpen()) {
                    SQLiteStatement statement = db.compileStatement(queryBuffer.toString());
                    statement.bindString(1, key);

                    AppLog.infoLog("MSTR KeyValueDB", statement.toString());
                    val = statement.simpleQueryForString();
                }
            }
            catch (SQLiteException exception) {
                Log.d("MSTR KeyValueDB", "SQLite exception: " + exception.toString());
            }
            finally {
                // Balances acquireDatabase even when compiling or querying throws.
                close();
            }

            return val;
        }

        /**
         * Counts, then updates or inserts on one counted connection; false if the handle is
         * closed, anything throws, or the insert does not return a positive row id.
         */
        protected synchronized boolean storeValue(String key, String value) {
            boolean retVal = false;

            try {
                SQLiteDatabase db = openDatabase();

                if (db.isOpen()) {
                    if (hasKey(db, key)) {
                        retVal = updateValue(db, key, value);
                    }
                    else {
                        long rowID = insertValue(db, key, value);
                        if (rowID > 0)
                            retVal = true;
                    }
                }
            }
            catch (SQLiteException exception) {
                Log.d("MSTR KeyValueDB", "SQLite exception: " + exception.toString());
            }
            finally {
                close();
            }

            return retVal;
        }
    }
}
