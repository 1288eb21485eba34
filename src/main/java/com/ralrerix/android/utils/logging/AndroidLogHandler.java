/*
 * Writes java.util.logging records to Android's logcat: publish formats the message and may prefix
 * a source location and detail tag taken from the record parameters. It then appends any thrown
 * stack trace and picks the logcat priority from the record level. The logger name, after
 * normalizeTag, becomes the logcat tag.
 */
package com.ralrerix.android.utils.logging;

import android.text.TextUtils;
import android.util.Log;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class AndroidLogHandler extends Handler {

	public AndroidLogHandler() {
		super();
		// Level ALL lets every record past this handler's own level check, so filtering is left to
		// the loggers and any filter.
		setLevel(Level.ALL);
	}

	@Override
	public void close() {
	}

	@Override
	public void flush() {
	}
	
	/**
	 * Trims the tag and replaces spaces with underscores.
	 * @param tag
	 * @return
	 */
	public String normalizeTag(String tag){
		// Null or empty tags are returned unchanged; " my tag " becomes "my_tag".
		if (TextUtils.isEmpty(tag))
			return tag;
		return tag.trim().replace(" ", "_");
	}

	@Override
	public void publish(LogRecord record) {
		if (!isLoggable(record))
			return;
		String msg = null;
		if (getFormatter() != null)
			msg = getFormatter().format(record);
		else
			msg = record.getMessage();
		Object params[] = record.getParameters();
		if (params != null && params.length > 0) {
			StackTraceElement stack = null;
			if (params[0] instanceof StackTraceElement)
				stack = (StackTraceElement) params[0];
			if (stack != null) {
				String detailTag = params.length > 1
						&& (params[1] instanceof String)
						&& !TextUtils.isEmpty((String) params[1]) ? "["
						+ params[1] + "] " : "";
				msg = "(" + stack.getFileName() + ":" + stack.getLineNumber()
						+ "): " + detailTag + msg;
			}
		}
		Throwable t = record.getThrown();
		if(t!=null)
			msg += "\n"+Log.getStackTraceString(t);
		String tag = normalizeTag(record.getLoggerName());
		// Levels compare by identity, and only SEVERE, WARNING, INFO and FINE are written, so
		// CONFIG, FINER, FINEST or custom levels reach no logcat call.
		if (Level.SEVERE == record.getLevel())
			Log.e(tag, msg);
		else if (Level.WARNING == record.getLevel())
			Log.w(tag, msg);
		else if (Level.INFO == record.getLevel())
			Log.i(tag, msg);
		else if (Level.FINE == record.getLevel())
			Log.d(tag, msg);

	}
}
