/*
 * Buffers log entries in a static in-memory queue and writes them to a LogDatabase in batches on a
 * thread pool. enqueue adds an entry and schedules flushTask once the queue holds batchSize
 * entries, or immediately when a flush is forced. flushTask saves a snapshot of the queue and then
 * removes those entries, so entries added meanwhile stay queued. init must create the database
 * before anything is persisted or read, and getRecentLogs merges queued and stored entries.
 */
package com.ralrerix.android.utils.logging;

import android.content.Context;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.storage.DatabaseManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.LogRecord;

public final class LogManager {
	/**
	 * Queue length that triggers a flush; it is public and mutable, so any caller can change the
	 * batching.
	 */
	public static int batchSize = 10;

	private static LogDatabase dbLogger;
	private static ConcurrentLinkedQueue<LogEntry> pendingEntries = new ConcurrentLinkedQueue<LogEntry>();
	private static ExecutorService executor = Executors.newFixedThreadPool(5);
	/**
	 * When false, flushes run synchronously on the caller's thread instead of the pool.
	 */
	private static boolean asyncEnabled = true;

	public static void clearAll() {
		pendingEntries.clear();
		if (dbLogger != null) {
			dbLogger.clearAll();

		}
	}

	public static List<LogEntry> drainEntries() {
		// Takes a snapshot copy and leaves the queue untouched; null, not an empty list, means
		// nothing was queued.
		LogEntry[] array = pendingEntries.toArray(new LogEntry[0]);
		if (array.length == 0)
			return null;
		return Arrays.asList(array);
	}

	public static void flushNow() {
		enqueue(null, true);
	}

	private static Runnable flushTask = new Runnable() {
		@Override
		public void run() {
			// Until init has run, entries keep accumulating in the queue.
			if (dbLogger == null)
				return;
			if (pendingEntries.size() == 0)
				return;
			// Serialises flushes from the five pool threads, so a second task waits and then
			// snapshots only what the first did not remove, and no entry is saved twice.
			synchronized (pendingEntries) {
				List<LogEntry> items = drainEntries();
				if (items == null || items.size() == 0)
					return;
				dbLogger.saveEntries(items);
				// removeAll matches by LogEntry.equals, which compares every field.
				pendingEntries.removeAll(items);
			}
		}
	};

	public synchronized static void init(Context context) {
		if (dbLogger == null) {
			dbLogger = new LogDatabase(context.getApplicationContext());
			// Opens with no DatabaseManager and an empty password.
			dbLogger.open((DatabaseManager) null, "");
		}
	}

	public static List<LogEntry> getRecentLogs(int limit) {
		if (limit <= 0)
			return null;
		List<LogEntry> items = new ArrayList<LogEntry>();
		if (pendingEntries != null && pendingEntries.size() > 0) {
			List<LogEntry> temp = drainEntries();
			if (temp == null)
				temp = new ArrayList<LogEntry>();
			// Reversing first and then stable-sorting newest-first puts later-queued entries ahead
			// among equal timestamps.
			Collections.reverse(temp);
			// newest entries first
			Collections.sort(temp, new Comparator<LogEntry>() {

				@Override
				public int compare(LogEntry lhs, LogEntry rhs) {
					long l = rhs.getTime() - lhs.getTime();
					// The sign of rhs minus lhs gives descending order by time.
					return (l == 0) ? 0 : ((l > 0) ? 1 : -1);
				}
			});
			// Queued entries come first, and the database fills the rest; e.g. with limit 20 and 5
			// queued entries, 15 stored rows are read.
			items.addAll(temp.subList(0, Math.min(limit, temp.size())));
		}
		if (items.size() < limit) {
			List<LogEntry> tempItems = dbLogger.readRecent(limit - items.size());
			if (tempItems != null)
				items.addAll(tempItems);
		}
		// Forces a flush after reading, so the queued entries just returned get written.
		flushNow();
		return items;
	}

	static public void enqueueRecord(LogRecord record, String formattedMsg) {

		String detailTag = null;
		Object params[] = record.getParameters();
		// The second record parameter, when it is a String, becomes the detail tag, the same
		// convention AndroidLogHandler uses.
		if (params.length >= 2 && params[1] instanceof String)
			detailTag = (String) params[1];
		enqueue(new LogEntry(ForwardingLogHandler.fromJavaLevel(record.getLevel()), record.getLoggerName(), detailTag,
				formattedMsg, record.getMillis(), record.getSourceClassName(), record.getSourceMethodName(),
				record.getThrown()), false);
	}

	public static void logFatal(String tag, Object message) {
		// Fatal entries always force a flush, and their class and method are stored as empty
		// strings.
		enqueue(new LogEntry(LogLevel.FATAL, tag, null, message.toString(), System.currentTimeMillis(), "", "", null),
				true);
	}

	private static void enqueue(final LogEntry entry, boolean flush) {
		MstrApplication app = MstrApplication.getInstance();
		// A flush is forced when logging is disabled, when the caller asks for one, when there is
		// no application instance, or when the application reports a pending reconnect.
		flush = !MstrLog.enabled
				|| flush
				|| (app == null || app
						.isPendingReconnect());

		if (entry != null)
			pendingEntries.add(entry);
		if (flush || pendingEntries.size() >= batchSize) {
			if (asyncEnabled)
				executor.execute(flushTask);
			else
				flushTask.run();
		}
	}

}
