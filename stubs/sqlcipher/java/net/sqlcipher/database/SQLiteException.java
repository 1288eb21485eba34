/*
 * Stand-in for SQLCipher's SQLiteException on a host where SQLCipher's native library cannot load:
 * what this stand-in throws when a key does not fit the file or a database cannot be opened. It
 * extends Android's SQLiteException, so callers that catch either type see it.
 */
package net.sqlcipher.database;

public class SQLiteException extends android.database.sqlite.SQLiteException {
    public SQLiteException(String error) {
        super(error);
    }
}
