/*
 * Holds one log record: level, tag, detail tag, message, timestamp, source class and method, and
 * stack text. The full constructor builds entries for queuing, passing the message through
 * MstrLog.truncate and rendering any throwable to text. The no-argument constructor plus setters
 * rebuild entries read back from the database. equals compares every field, and toString renders a
 * multi-line form for display.
 */
package com.ralrerix.android.utils.logging;

import android.text.TextUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.util.Date;

public class LogEntry {
	private LogLevel level;
	private String tag;
	private String detailTag;
	private String message;
	private long time;
	private String className;
	private String methodName;
	private String stack;

	public LogEntry() {
	}

	/**
	 * Takes the stored integer code; codes outside the seven levels become WARNINGS.
	 */
	public void setLevel(int level) {
		this.level = LogLevel.fromCode(level);
	}

	public String getDetailTag() {
		return detailTag;
	}

	public LogLevel getLevel() {
		return level;
	}

	public String getMessage() {
		return message;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	@Override
	public boolean equals(Object other) {
		if (other == null)
			return false;
		if (!(other instanceof LogEntry))
			return false;
		LogEntry entry = (LogEntry) other;
		// Levels compare by identity, which works because LogLevel only has its seven constant
		// instances; strings compare null-safely through TextUtils.equals.
		return this.level == entry.getLevel() && this.time == entry.getTime()
				&& TextUtils.equals(this.message, entry.getMessage()) && TextUtils.equals(this.tag, entry.getTag())
				&& TextUtils.equals(this.detailTag, entry.getDetailTag())
				&& TextUtils.equals(this.className, entry.getClassName())
				&& TextUtils.equals(this.methodName, entry.getMethodName())
				&& TextUtils.equals(this.stack, entry.getStack());
	}

	public String getTag() {
		return tag;
	}

	public String getStack() {
		return stack;
	}

	public long getTime() {
		return time;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		Date d = new Date(time);
		// Uses the default locale's date-time format, so the text varies by device settings.
		sb.append(DateFormat.getDateTimeInstance().format(d));
		sb.append("]");
		sb.append(' ');
		sb.append('[');
		sb.append(getTag());
		sb.append(']');
		sb.append(' ');
		sb.append('[');
		// The level name comes from the application's string resources, so this requires the
		// application instance to be set.
		sb.append(level.toString());
		sb.append(']');
		sb.append('\n');
		sb.append('[');
		sb.append(getClassName());
		sb.append('#');
		sb.append(getMethodName());
		sb.append(']');
		// With no stack, the detail tag or message follows the "]" of the class line directly;
		// with one, the stack sits bracketed on its own line.
		if (getStack() != null && !getStack().isEmpty()) {
			sb.append('\n');
			sb.append('[');
			sb.append(getStack());
			sb.append(']');
			sb.append('\n');
		}
		if (!TextUtils.isEmpty(detailTag)) {
			sb.append('[');
			sb.append(detailTag);
			sb.append(']');
		}
		// Java escape sequences in the message, such as a backslash followed by n, are turned back
		// into the real characters for display.
		sb.append(org.apache.commons.lang3.StringEscapeUtils.unescapeJava(message));
		return sb.toString();
	}

	public LogEntry(LogLevel level, String tag, String detailTag, String message, long time, String className,
			String methodName, Throwable e) {
		this.level = level;
		this.tag = tag;
		this.detailTag = detailTag;
		// Only this constructor truncates; setMessage, used when reading from the database, stores
		// its argument unchanged.
		this.message = MstrLog.truncate((Object) message);
		this.time = time;
		this.className = className;
		this.methodName = methodName;
		this.stack = formatThrowable(e);
	}

	public void setTime(long time) {
		this.time = time;
	}

	public void setDetailTag(String detailTag) {
		this.detailTag = detailTag;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public String getMethodName() {
		return methodName;
	}

	public void setStack(String stack) {
		this.stack = stack;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public static String formatThrowable(Throwable e) {
		// Null gives an empty string, the same value LogDatabase stores for a missing stack;
		// otherwise the full printStackTrace text, causes included.
		if (e == null)
			return "";
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		return sw.toString();
	}
}
