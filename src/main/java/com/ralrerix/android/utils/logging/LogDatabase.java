/*
 * Persists log entries in a local SQLite table and keeps a row count in memory so that size checks
 * need no query. saveEntries inserts a batch in one transaction, bumps the counter per row and
 * then calls trimToLimit. Once the table grows past twice the configured limit, trimToLimit
 * deletes the oldest rows by _id. open and each trim resync the counter from the table, clearAll
 * resets it to zero, and readRecent returns the newest rows by time.
 */
package com.ralrerix.android.utils.logging;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.google.common.primitives.Ints;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.storage.DatabaseAdapter;
import com.ralrerix.android.storage.DatabaseManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.sqlcipher.database.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

public class LogDatabase extends DatabaseAdapter {
	/**
	 * Cached number of rows in the log table; only trimToLimit reads it, and it is resynced from
	 * the table after open and after each trim.
	 */
	private AtomicInteger logCount = new AtomicInteger(0);

	public LogDatabase(Context context) {
		// Level is stored as its integer LogLevel code and time as the entry's epoch milliseconds;
		// the autoincrement _id records insertion order, which trimming relies on.
		super(context, "log.db", "log", 4,
				"create table if not exists log (_id integer primary key autoincrement,level integer,time long,tag text,detailTag text,class text,method text,stack text,msg text )");
	}

	private String buildTrimSql(int trimSize) {
		// Selects the trimSize lowest _id values, i.e. the earliest inserted rows, regardless of
		// their time column.
		return "delete from log where _id in (select _id from log order by _id LIMIT " + trimSize + " )";
	}

	private void refreshLogCount() {
		Cursor cursor = null;
		try {
			// Counts rows by fetching every _id; on a SQLiteException the previous count is kept
			// and the failure is only logged.
			cursor = helper.acquireDatabase().query("log", new String[] { "_id" }, null, null, null, null, null);
			logCount.set(cursor.getCount());
		}
		catch (SQLiteException e) {
			Log.e("Test", "get logging count failed", e);
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	@Override
	public void open(DatabaseManager mgr, String password) {
		super.open(mgr, password);
		// Syncs the counter with rows left from earlier sessions, otherwise trimming would not
		// account for them.
		refreshLogCount();
	}

	public void clearAll() {
		helper.openDatabase().delete("log", null, null);
		logCount.set(0);
	}

	public void trimToLimit() {
		int logLimitSize;
		// The limit comes from the "mls" general setting when the application and its config
		// exist, otherwise 50; either way it is then clamped to 50..9999, so 20 becomes 50 and
		// 20000 becomes 9999.
		if (MstrApplication.getInstance() != null && MstrApplication.getInstance().getAppConfig() != null) {
			logLimitSize = MstrApplication.getInstance().getAppConfig().getGeneralSettings().integerSetting("mls")
					.getValue();
		} else {
			logLimitSize = 50;
		}
		// The valid value is from 50 to 9999
		int validLimitSize = Ints.min(Ints.max(50, logLimitSize), 9999);

		// For records number smaller than configured limit size,
		// we don't operate with DB. So the trimming operation will be
		// expensive, but less frequent.
		// Records are only shrunk once their number exceeds twice
		// validLimitSize.
		if ((logCount.get() > validLimitSize + validLimitSize)) {
			// Trims back to the limit, not to zero: with a limit of 50 and 101 rows, the 51 oldest
			// rows are deleted, leaving 50, while exactly 100 rows triggers nothing.
			int trimSize = logCount.get() - validLimitSize;
			helper.openDatabase().execSQL(buildTrimSql(trimSize));
			// Recounts from the table instead of subtracting, so the counter matches what the
			// delete actually removed.
			refreshLogCount();
		}
	}

	@Override
	protected DatabaseAdapter.DatabaseHelper createHelper(Context context, String dbName, String tblName, int version,
			String createSQL, String migrateSQL) {
		return new DatabaseHelper(context, dbName, tblName, version, createSQL, migrateSQL);
	}

	private void insertRecord(SQLiteDatabase db, int level, long time, String msg, String tag, String detailTag,
			String clazz, String method, String stack) {
		ContentValues values = new ContentValues();
		values.put("level", level);
		values.put("time", time);
		values.put("msg", msg);
		values.put("tag", tag);
		values.put("detailTag", detailTag);
		// Null class, method and stack are stored as empty strings, while msg, tag and detailTag
		// are put as given, null included.
		values.put("class", clazz == null ? "" : clazz);
		values.put("method", method == null ? "" : method);
		if (stack == null)
			values.put("stack", "");
		else
			values.put("stack", stack);
		db.insert("log", null, values);
	}

	public void saveEntries(List<LogEntry> entries) {
		if (entries == null)
			return;
		if (entries.size() == 0)
			return;
		SQLiteDatabase db = helper.openDatabase();
		// All inserts share one transaction; if an exception escapes the loop, endTransaction runs
		// without success being set and the whole batch is rolled back.
		db.beginTransaction();
		try {
			for (int i = 0; i < entries.size(); i++) {
				LogEntry entry = entries.get(i);
				insertRecord(db, entry.getLevel().getCode(), entry.getTime(), entry.getMessage(), entry.getTag(),
						entry.getDetailTag(), entry.getClassName(), entry.getMethodName(), entry.getStack());
				logCount.incrementAndGet();
			}
			db.setTransactionSuccessful();
		}
		finally {
			db.endTransaction();
		}
		// Trimming runs after the transaction has ended, so its delete and recount see the newly
		// committed rows.
		trimToLimit();
	}

	public List<LogEntry> readRecent(int sz) {
		List<LogEntry> ls = new ArrayList<LogEntry>();
		Cursor c = null;
		try {
			String[] fields = new String[] { "level", "msg", "time", "tag", "detailTag", "class", "method", "stack" };

			// Newest first by the time column, at most sz rows; an empty list comes back when
			// there is no cursor, no row, or a SQLiteException.
			c = helper.acquireDatabase().query("log", fields, null, null, null, null, "time DESC", String.valueOf(sz));
			if (c == null)
				return ls;
			if (!c.moveToFirst())
				return ls;
			do {
				LogEntry entry = new LogEntry();
				// Unrecognised stored codes become WARNINGS through LogLevel.fromCode.
				entry.setLevel(c.getInt(c.getColumnIndex("level")));
				entry.setMessage(c.getString(c.getColumnIndex("msg")));
				entry.setTime(c.getLong(c.getColumnIndex("time")));
				entry.setTag(c.getString(c.getColumnIndex("tag")));
				entry.setDetailTag(c.getString(c.getColumnIndex("detailTag")));
				entry.setClassName(c.getString(c.getColumnIndex("class")));
				entry.setMethodName(c.getString(c.getColumnIndex("method")));
				entry.setStack(c.getString(c.getColumnIndex("stack")));
				ls.add(entry);
			} while (c.moveToNext());
		}
		catch (SQLiteException e) {
			return ls;
		}
		finally {
			if (c != null) {
				c.close();
			}
		}
		return ls;
	}

	/**
	 * Adds nothing to the base helper; createHelper above returns this subclass.
	 */
	private static class DatabaseHelper extends DatabaseAdapter.DatabaseHelper {
		protected DatabaseHelper(Context context, String dbName, String tblName, int version, String createSQL,
				String migrateSQL) {
			super(context, dbName, tblName, version, createSQL, migrateSQL);
		}

	}
}
