/*
 * Stand-in for SQLCipher's SQLiteDatabase on a host where SQLCipher's native library cannot load.
 * Android's own SQLite does the work and the content is not encrypted, but the key is checked for
 * real: a database made with a non-empty key keeps a salted SHA-256 of it (never the key) in its
 * table sqlcipher_keycheck, so the check moves with the file when the app deletes or renames files,
 * and opening or attaching it with any other key, or a keyed file with none, or a plain file with
 * a key, fails as SQLCipher does ("file is not a database"). Only the members the app calls.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLiteDatabase {
    private static final String CHECK_TABLE = "sqlcipher_keycheck";
    private static final String LITERAL = "'((?:[^']|'')*)'";
    private static final Pattern ATTACH = Pattern.compile("\\s*ATTACH\\s+(?:DATABASE\\s+)?" + LITERAL
            + "\\s+AS\\s+(\\w+)(?:\\s+KEY\\s+" + LITERAL + ")?\\s*;?\\s*", Pattern.CASE_INSENSITIVE);
    private static final Pattern EXPORT = Pattern.compile("\\s*SELECT\\s+sqlcipher_export\\s*\\(\\s*'(\\w+)'\\s*\\)\\s*;?\\s*",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern REKEY = Pattern.compile("\\s*PRAGMA\\s+(?:main\\.)?rekey\\s*=\\s*" + LITERAL + "\\s*;?\\s*",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern CIPHER_PRAGMA = Pattern.compile("\\s*PRAGMA\\s+(?:\\w+\\.)?cipher_.*",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    // sqlite_master keeps "CREATE [UNIQUE] TABLE|INDEX|VIEW|TRIGGER " followed by the object's name
    private static final Pattern CREATE = Pattern.compile("(CREATE (?:UNIQUE )?\\w+ )(.*)", Pattern.DOTALL);
    private static final SecureRandom RANDOM = new SecureRandom();

    final android.database.sqlite.SQLiteDatabase db;
    private String key;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db, String key) {
        this.db = db;
        this.key = key;
    }

    /**
     * Nothing to load: Android's SQLite does the work here.
     */
    public static void loadLibs(Context context) {
    }

    /**
     * Opens or creates the file and checks the key between the hook's preKey and postKey. A null
     * key is no key, as in SQLCipher. SQLCipher keeps a rollback journal, which the app relies on
     * when it deletes or renames database files, so no write-ahead log is used.
     */
    static SQLiteDatabase openOrCreateDatabase(File path, String password,
            android.database.sqlite.SQLiteDatabase.CursorFactory factory, SQLiteDatabaseHook hook) {
        boolean isNew = path.length() == 0;
        android.database.sqlite.SQLiteDatabase.OpenParams params = new android.database.sqlite.SQLiteDatabase.OpenParams.Builder()
                .addOpenFlags(android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY)
                .setCursorFactory(factory).setJournalMode("DELETE").build();
        SQLiteDatabase database = new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, params),
                password == null ? "" : password);
        try {
            if (hook != null) {
                hook.preKey(database);
            }
            database.applyKey("main", database.key, isNew);
            if (hook != null) {
                hook.postKey(database);
            }
        } catch (RuntimeException e) {
            database.close();
            throw e;
        }
        return database;
    }

    /**
     * Handles ATTACH DATABASE '<path>' AS <alias> [KEY '<key>'] (no KEY: the key of main), SELECT
     * sqlcipher_export('<alias>') and the PRAGMAs that execSQL handles; anything else, such as
     * DETACH, goes to SQLite as it is.
     */
    public void rawExecSQL(String sql) {
        Matcher attach = ATTACH.matcher(sql);
        Matcher export = EXPORT.matcher(sql);
        if (attach.matches()) {
            attach(unquote(attach.group(1)), attach.group(2), attach.group(3) == null ? key : unquote(attach.group(3)));
        } else if (export.matches()) {
            export(export.group(1));
        } else {
            execSQL(sql);
        }
    }

    /**
     * PRAGMA rekey replaces the key's check value; the other cipher PRAGMAs have nothing to set
     * here and are ignored.
     */
    public void execSQL(String sql) throws SQLException {
        Matcher rekey = REKEY.matcher(sql);
        if (rekey.matches()) {
            key = unquote(rekey.group(1));
            writeKeyCheck("main", key);
        } else if (!CIPHER_PRAGMA.matcher(sql).matches()) {
            db.execSQL(sql);
        }
    }

    public SQLiteStatement compileStatement(String sql) throws SQLException {
        return new SQLiteStatement(db.compileStatement(sql));
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy,
            String having, String orderBy) {
        return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy,
            String having, String orderBy, String limit) {
        return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return db.delete(table, whereClause, whereArgs);
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    void close() {
        db.close();
    }

    /**
     * A file that did not exist or was empty takes the key's check value; an existing one must
     * hold the check value of this key, or none when the key is empty.
     */
    private void applyKey(String schema, String password, boolean isNew) {
        if (isNew) {
            writeKeyCheck(schema, password);
            return;
        }
        byte[] salt = null;
        byte[] hash = null;
        if (DatabaseUtils.longForQuery(db, "SELECT count(*) FROM " + schema + ".sqlite_master WHERE type='table' AND name=?",
                new String[] { CHECK_TABLE }) > 0) {
            try (Cursor c = db.rawQuery("SELECT salt, hash FROM " + schema + "." + CHECK_TABLE, null)) {
                if (c.moveToFirst()) {
                    salt = c.getBlob(0);
                    hash = c.getBlob(1);
                }
            }
        }
        boolean matches = salt == null ? password.isEmpty()
                : !password.isEmpty() && MessageDigest.isEqual(hash, checkValue(salt, password));
        if (!matches) {
            throw new SQLiteException("file is not a database");
        }
    }

    private void writeKeyCheck(String schema, String password) {
        db.execSQL("DROP TABLE IF EXISTS " + schema + "." + CHECK_TABLE);
        if (password.isEmpty()) {
            return;
        }
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        db.execSQL("CREATE TABLE " + schema + "." + CHECK_TABLE + " (salt BLOB, hash BLOB)");
        db.execSQL("INSERT INTO " + schema + "." + CHECK_TABLE + " VALUES (?, ?)",
                new Object[] { salt, checkValue(salt, password) });
    }

    private static byte[] checkValue(byte[] salt, String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            return digest.digest(password.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void attach(String path, String alias, String password) {
        boolean isNew = new File(path).length() == 0;
        db.execSQL("ATTACH DATABASE ? AS " + alias, new Object[] { path });
        try {
            applyKey(alias, password, isNew);
        } catch (SQLiteException e) {
            db.execSQL("DETACH DATABASE " + alias);
            throw e;
        }
    }

    /**
     * Copies every table of main with its rows, then its indexes, triggers and views, the
     * AUTOINCREMENT counters and user_version, into the attached database.
     */
    private void export(String alias) {
        List<String[]> objects = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT type, name, sql FROM main.sqlite_master WHERE sql NOT NULL"
                + " AND substr(name, 1, 7) != 'sqlite_' AND name != ? ORDER BY type != 'table'", new String[] { CHECK_TABLE })) {
            while (c.moveToNext()) {
                objects.add(new String[] { c.getString(0), c.getString(1), c.getString(2) });
            }
        }
        boolean sequences = DatabaseUtils.longForQuery(db,
                "SELECT count(*) FROM main.sqlite_master WHERE name='sqlite_sequence'", null) > 0;
        db.beginTransaction();
        try {
            for (String[] object : objects) {
                Matcher create = CREATE.matcher(object[2]);
                if (!create.matches()) {
                    throw new SQLiteException("cannot export " + object[1]);
                }
                db.execSQL(create.group(1) + alias + "." + create.group(2));
                if ("table".equals(object[0])) {
                    String name = "\"" + object[1].replace("\"", "\"\"") + "\"";
                    db.execSQL("INSERT INTO " + alias + "." + name + " SELECT * FROM main." + name);
                }
            }
            if (sequences) {
                db.execSQL("DELETE FROM " + alias + ".sqlite_sequence");
                db.execSQL("INSERT INTO " + alias + ".sqlite_sequence SELECT * FROM main.sqlite_sequence");
            }
            db.execSQL("PRAGMA " + alias + ".user_version = " + db.getVersion());
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static String unquote(String literal) {
        return literal.replace("''", "'");
    }
}
