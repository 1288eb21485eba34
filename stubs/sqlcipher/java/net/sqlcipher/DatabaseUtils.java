/*
 * Stand-in for SQLCipher's DatabaseUtils on a host where SQLCipher's native library cannot load.
 * Only the member the app calls, done by Android's own DatabaseUtils.
 */
package net.sqlcipher;

public class DatabaseUtils {

    /**
     * Quotes the text as an SQL string literal, doubling any single quote in it.
     */
    public static String sqlEscapeString(String value) {
        return android.database.DatabaseUtils.sqlEscapeString(value);
    }
}
