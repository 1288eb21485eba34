/*
 * Byte-array key-value store in table keyvaluedata of a named SQLCipher database, with unique
 * keys. putBytes upserts by counting rows for the key on an open connection, then updating or
 * inserting; getBytes reads the first matching value. Each call opens one counted reference
 * through the helper and closes it in finally. SQLite errors are logged, leaving a null result or
 * false.
 */
package com.ralrerix.android.storage;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.ralrerix.android.utils.AppLog;

import net.sqlcipher.database.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import net.sqlcipher.database.SQLiteStatement;

public class KeyValueBlobAdapter extends DatabaseAdapter {

    /**
     * The primary key rules out duplicate keys, which is why storeBlob checks for the key before
     * choosing between update and insert.
     */
    private static final String TABLE_CREATE_STATEMENT = //
    "create table if not exists keyvaluedata (" + //
            "key text primary key not null, " + //
            "value blob not null );";

    public KeyValueBlobAdapter(Context ctx, String databaseName) {
        super(ctx, databaseName, "keyvaluedata", 1, TABLE_CREATE_STATEMENT);
    }

    @Override
    protected DatabaseHelper createHelper(Context context, String databaseName, String tableName, int version, String creatString, String password) {
        return new KeyValueBlobHelper(context, databaseName, tableName, version, creatString, password);
    }

    /**
     * storeBlob's success flag is dropped, so callers cannot see a failed write.
     */
    public void putBytes(String key, byte[] value) {
        ((KeyValueBlobHelper)helper).storeBlob(key, value);
    }

    public byte[] getBytes(String key) {
        // Null when no row matches or the read throws.
        return ((KeyValueBlobHelper)helper).loadBlob(key);
    }

    protected static class KeyValueBlobHelper extends DatabaseHelper {

        KeyValueBlobHelper(Context context, String databaseName, String tablename, int databaseVersion, String creat, String password) {
            super(context, databaseName, tablename, databaseVersion, creat, password);
        }

        /**
         * Runs on the caller's connection and neither opens nor closes it, so it is valid only
         * between an open and a close.
         */
        private boolean hasKey(SQLiteDatabase db, String key) {
            String query = "SELECT COUNT(*) FROM " + tableName + " WHERE key=?";

            SQLiteStatement statement = db.compileStatement(query);
            statement.bindString(1, key);
            long count = statement.simpleQueryForLong();

            if (count > 0)
                return true;

            return false;
        }

        /**
         * Returns true whenever execute returns; exceptions propagate to storeBlob's catch.
         */
        private boolean updateBlob(SQLiteDatabase db, String key, byte[] value) {
            String query = "UPDATE " + tableName + " SET value=? WHERE key=?";

            SQLiteStatement statement = db.compileStatement(query);
            statement.bindBlob(1, value);
            statement.bindString(2, key);

            AppLog.infoLog("MSTR KeyValueDB", statement.toString());
            statement.execute();

            return true;
        }

        /**
         * Returns the new row id; storeBlob treats only a value above 0 as success.
         */
        private long insertBlob(SQLiteDatabase db, String key, byte[] value) {
            String query = "INSERT INTO " + tableName + "(key,value) VALUES (?,?)";

            SQLiteStatement statement = db.compileStatement(query);
            statement.bindString(1, key);
            statement.bindBlob(2, value);

            AppLog.infoLog("MSTR KeyValueDB", statement.toString());
            return statement.executeInsert();
        }

        protected byte[] loadBlob(String key) {
            byte[] val = null;

            try {
                SQLiteDatabase db = acquireDatabase();

                // The limit is folded into the selection, so the generated WHERE clause reads
                // "key=? LIMIT 1".
                Cursor cur = db.query(tableName, new String[] {
                    "value"
                }, "key=? LIMIT 1", new String[] {
                    key
                }, null, null, null);
                // An empty cursor leaves val null.
                if (cur.moveToFirst()) {
                    val = cur.getBlob(0);
                }

                if (cur != null && !cur.isClosed()) {
                    cur.close();
                }
            }
            catch (SQLiteException exception) {
                Log.d("MSTR KeyValueDB", "SQLite exception: " + exception.toString());
            }
            finally {
                // Balances acquireDatabase even when the query throws.
                close();
            }

            return val;
        }

        /**
         * Counts, then updates or inserts on one counted connection; the result stays false if
         * anything throws or the insert does not return a positive row id.
         */
        protected boolean storeBlob(String key, byte[] value) {
            boolean retVal = false;

            try {
                SQLiteDatabase db = openDatabase();

                if (hasKey(db, key)) {
                    retVal = updateBlob(db, key, value);
                }
                else {
                    long rowID = insertBlob(db, key, value);
                    if (rowID > 0)
                        retVal = true;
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
