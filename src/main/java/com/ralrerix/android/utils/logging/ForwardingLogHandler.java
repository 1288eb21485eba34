/*
 * Bridges java.util.logging into the app's own log store: publish hands each loggable record and
 * its formatted text to LogManager.enqueueRecord. The two static methods translate between Level
 * and LogLevel. The mappings are not exact inverses; e.g. FINE and DEBUG map to each other, but
 * CONFIG becomes MESSAGES, which maps back to INFO.
 */
package com.ralrerix.android.utils.logging;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class ForwardingLogHandler extends Handler {
	public ForwardingLogHandler() {
		setLevel(Level.ALL);
	}

	public static Level toJavaLevel(LogLevel level) {
		// A null level maps to SEVERE, and FATAL, matching none of the branches, falls through to
		// MstrLog.fatalLevel.
		if (level == null)
			return Level.SEVERE;
		else if (level == LogLevel.OFF)
			return Level.OFF;
		else if (level == LogLevel.DEBUG)
			return Level.FINE;
		else if (level == LogLevel.ERRORS)
			return Level.SEVERE;
		else if (level == LogLevel.WARNINGS)
			return Level.WARNING;
		else if (level == LogLevel.MESSAGES)
			return Level.INFO;
		else if (level == LogLevel.ALL)
			return Level.ALL;
		else
			return MstrLog.fatalLevel;
	}

	@Override
	public void close() {
	}

	@Override
	public void flush() {
	}

	@Override
	public void publish(LogRecord record) {
		if (!isLoggable(record))
			return;
		// Without a formatter the raw message string is stored, with any parameters left
		// unsubstituted.
		LogManager.enqueueRecord(record, getFormatter() != null ? getFormatter().format(record) : record.getMessage());
	}

	static public LogLevel fromJavaLevel(Level level) {
		// Comparison is by identity with the standard constants, so FINER, FINEST and any other
		// Level object map to FATAL.
		if (Level.SEVERE == level)
			return LogLevel.ERRORS;
		else if (Level.OFF == level)
			return LogLevel.OFF;
		else if (Level.WARNING == level)
			return LogLevel.WARNINGS;
		else if (Level.CONFIG == level || Level.INFO == level)
			return LogLevel.MESSAGES;
		else if (Level.FINE == level)
			return LogLevel.DEBUG;
		else if (Level.ALL == level)
			return LogLevel.ALL;
		else
			return LogLevel.FATAL;
	}
}
