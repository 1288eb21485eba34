/*
 * Stand-in for SQLCipher's SQLiteDatabaseHook on a host where SQLCipher's native library cannot
 * load. SQLiteDatabase calls preKey before it checks the key of a database it opens, and postKey
 * after.
 */
package net.sqlcipher.database;

public interface SQLiteDatabaseHook {

    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}
