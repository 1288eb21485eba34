package com.ralrerix.android.storage;

import android.content.Context;
import android.util.Log;

import com.ralrerix.android.utils.AppLog;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import net.sqlcipher.database.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteStatement;

public abstract class DatabaseAdapter {
    /**
     * Null until open; most methods below dereference it, so open must come first.
     */
    protected DatabaseHelper helper = null;
    protected DatabaseManager manager;
    /**
     * Cached by getDirectory on first use.
     */
    protected String directory = null;
    protected String databaseName = "";
    protected String tableName = "";
    protected String createStatement;
    protected int version;

    protected Context context = null;

    /**
     * Only stores the settings; nothing is opened until open builds the helper and a helper call
     * needs the database.
     */
    protected DatabaseAdapter(Context ctx, String dbname, String tablename, int ver, String create) {
        context = ctx;
        databaseName = dbname;
        tableName = tablename;
        version = ver;
        createStatement = create;
    }

    /**
     * The password passed here becomes the helper's key, used by getWritableDatabase on the first
     * counted open.
     */
    protected abstract DatabaseHelper createHelper(Context context, String databaseName, String tableName, int version, String creatString, String password);

    // Doubles single quotes so the value can be embedded in an SQL string literal
    protected static String escapeLiteral(String value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Each call builds a new helper for the given password and replaces the previous reference;
     * the file itself is opened later, on the helper's first openDatabase.
     */
    public void open(final DatabaseManager manager, final String password) {
        this.manager = manager;
        helper = createHelper(context, databaseName, tableName, version, createStatement, password);
    }

    /**
     * Drops one counted reference; the connection closes only when the count reaches zero. Returns
     * this for chaining.
     */
    public DatabaseAdapter close() {
        if (helper != null) {
            helper.close();
        }
        return this;
    }

    /**
     * Tests only that the file exists in the app's database directory, not that the current key
     * can read it.
     */
    public boolean exists() {
        File dbFile = context.getDatabasePath(databaseName);
        return dbFile.exists();
    }

    // for file based adapter only
    public String getDirectory() {
        if (directory == null) {
            File dbFile = context.getDatabasePath(databaseName);
            String dbPath = dbFile.getAbsolutePath();
            // The name is found from the end, so for a path like "/a/databases/prefs" the
            // substring is "/a/databases/", keeping the trailing separator that rekeyViaTempCopy
            // relies on when appending the scratch name.
            int parentEnd = dbPath.lastIndexOf(databaseName);

            directory = dbPath.substring(0, parentEnd);
        }

        return directory;
    }

    // for file based adapter only
    public String getPath() {
        File dbFile = context.getDatabasePath(databaseName);
        return dbFile.getAbsolutePath();
    }

    // for file based adapter only
    public String getKey() {
        // The password the helper was built with, or null before open.
        if (helper != null) {
            return helper.getKey();
        }
        return null;
    }

    /**
     * Opens the connection or adds a reference to it; callers must balance this with close. Does
     * nothing before open.
     */
    public DatabaseAdapter acquire() throws SQLiteException {
        if (helper != null) {
            helper.openDatabase();
        }
        return this;
    }

    /**
     * Delegates to verify, which opens, runs one query and closes; false means the file could not
     * be read with the current key.
     */
    public boolean checkConnection() {
        return helper.verify();
    }

    public void clearHelper() {
        helper = null;
    }

    /**
     * Exports the source adapter's whole database into this adapter's path under password. The
     * target file is deleted first so ATTACH starts from an empty file. The source file is deleted
     * only after all three statements succeed, because an exception skips that step. The source's
     * counted reference is dropped in finally on both paths.
     */
    public void migrateToEncrypted(DatabaseAdapter source, String password) throws SQLiteException {
        try {
            String temp_encrypted_location = getPath();

            // Remove any existing target file before exporting into it.
            File dbFile = new File(temp_encrypted_location);
            dbFile.delete();

            // The ATTACH runs on the source's connection, so sqlcipher_export copies the source
            // into the attached file.
            SQLiteDatabase targetDB = source.helper.openDatabase();
            // The password's quotes are doubled by escapeLiteral before it goes into the KEY
            // literal.
            targetDB.rawExecSQL("ATTACH DATABASE '" + temp_encrypted_location + "' AS encrypted KEY '" + escapeLiteral(password) + "';");
            targetDB.rawExecSQL("SELECT sqlcipher_export('encrypted');");
            targetDB.rawExecSQL("DETACH DATABASE encrypted;");

            dbFile = new File(source.getPath());
            dbFile.delete();
        } catch (net.sqlcipher.database.SQLiteException e) {
            Log.d("MSTR DBAdapter", "SQLite exception: " + e.toString());
            throw e;
        } finally {
            source.close();
        }
    }

    public void rekey(String newPassword) {
        if ("".equals(helper.getKey())) {
            try {
                rekeyViaTempCopy(true, newPassword);
            } catch (net.sqlcipher.database.SQLiteException e) {
                Log.d("MSTR DBAdapter", "SQLite exception: " + e.toString());
                throw e;
            }
        } else if (newPassword.equals("")) {
            rekeyViaTempCopy(false, newPassword);
        } else {
            helper.rekey(newPassword);
        }
        // Skipped when a branch throws, so the helper keeps the old key and later opens still use
        // it.
        helper.setKey(newPassword);
    }

    /**
     * Exports into a scratch file beside the database, drops one helper reference, then deletes
     * the original and renames the scratch file over it. If ATTACH or the export throws, finally
     * still drops the reference, but the exception propagates and the file swap is skipped.
     */
    protected void rekeyViaTempCopy(boolean encrypt, String newPassword) {
        SQLiteDatabase targetDB = helper.openDatabase();

        // For "prefs-encrypted" the scratch file is "prefs-encrypted-temp" in the same directory.
        String scratchDbName = databaseName + "-temp";
        String scratchDbPath = getDirectory() + scratchDbName;
        // Used as the attached schema name in ATTACH, in sqlcipher_export and in DETACH, so all
        // three statements must use the same value.
        String mode = encrypt ? "encrypted" : "plaintext";

        try {
            targetDB.rawExecSQL("ATTACH DATABASE '" + scratchDbPath + "' AS " + mode + " KEY '" + escapeLiteral(newPassword) + "';");
            targetDB.rawExecSQL("SELECT sqlcipher_export('" + mode + "');");
            targetDB.rawExecSQL("DETACH DATABASE " + mode + ";");
        } finally {
            helper.close();
        }

        File originalDbFile = new File(getPath());
        originalDbFile.delete();

        File scratchDbFile = new File(scratchDbPath);
        scratchDbFile.renameTo(originalDbFile);
    }

    /**
     * SQLCipher open helper keyed by key, which counts nested opens so that callers share one
     * connection.
     */
    public static class DatabaseHelper extends SQLiteOpenHelper {
        // this db helper is for sqlcipher only

        protected String tableName = "";
        protected String createStatement = "";
        protected String key = null;
        protected SQLiteDatabase database = null;
        /**
         * Number of outstanding openDatabase calls; every increment and decrement happens inside a
         * synchronized method, together with the open or close it controls.
         */
        protected AtomicInteger openCount = new AtomicInteger(0);

        protected DatabaseHelper(Context context, //
                String databaseName, String tablename, int databaseVersion, String creat, String password) {
            super(context, databaseName, null, databaseVersion, new CipherKeyHook(context));
            tableName = tablename;
            createStatement = creat;
            key = password;
        }

        /**
         * Same counted open as openDatabase; it must be paired with close.
         */
        public synchronized SQLiteDatabase acquireDatabase() {
            return openDatabase();
        }

        /**
         * Only the caller that takes the count from 0 to 1 opens with the key; nested callers get
         * the same SQLiteDatabase. Example: open, open, close leaves the count at 1 and the
         * connection open, and a second close brings it to 0 and closes it.
         */
        public synchronized SQLiteDatabase openDatabase() {
            openCount.incrementAndGet();
            if (openCount.intValue() == 1) {
                // superclass is SQLCipher's
                database = getWritableDatabase(key);
            }
            return database;
        }

        @Override
        public synchronized void close() {
            // Each close must match an earlier open; the superclass close runs only when the last
            // reference is released.
            openCount.decrementAndGet();
            if (openCount.intValue() == 0) {
                super.close();
            }
        }

        /**
         * Returns true when counting sqlite_master rows succeeds. Any SQLCipher SQLiteException
         * while opening or querying, such as one caused by a key that does not match, yields
         * false. The count is incremented before the open is attempted, so the finally close keeps
         * it balanced even when opening fails.
         */
        public boolean verify() {
            boolean retval = true;
            try {
                SQLiteDatabase db = acquireDatabase();
                String query = "SELECT count(*) FROM sqlite_master";
                AppLog.infoLog("MSTR DBAdapter", query);
                SQLiteStatement stmt = db.compileStatement(query);

                try {
                    stmt.simpleQueryForLong();
                } finally {
                    stmt.close();
                }
            }
            catch (net.sqlcipher.database.SQLiteException e) {
                Log.d("MSTR DBAdapter", "SQLite Exception: " + e.getMessage());
                retval = false;
            }
            finally {
                close();
            }

            return retval;
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            // An empty statement creates nothing, leaving the schema to the subclass.
            if (!createStatement.isEmpty()) {
                database.execSQL(createStatement);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            AppLog.traceLog("MSTR DBAdapter", "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS " + tableName);
            onCreate(db);
        }

        @Override
        public void onOpen(SQLiteDatabase database) {
        }

        /**
         * SQLite errors are logged and rethrown, and the connection is released in finally.
         */
        private void rekey(String newPassword) {
            try {
                SQLiteDatabase targetDB = openDatabase();
                // The password is embedded as a quoted literal with its quotes doubled, and only
                // the masked form below is logged.
                String statement = "PRAGMA rekey = '" + escapeLiteral(newPassword) + "'";
                String log_statement = "PRAGMA rekey = '****'";
                AppLog.infoLog("MSTR DBAdapter", log_statement);
                targetDB.execSQL(statement);
            }
            catch (net.sqlcipher.database.SQLiteException e) {
                Log.d("MSTR DBAdapter", "SQLite Exception: " + e.getMessage());
                throw e;
            }
            finally {
                close();
            }
        }

        public String getKey() {
            return key;
        }

        /**
         * Affects only later first opens; a connection that is already open keeps the key it was
         * opened with.
         */
        public void setKey(String password) {
            key = password;
        }
    }
}
