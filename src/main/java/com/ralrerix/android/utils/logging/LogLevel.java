/*
 * Defines the app's seven log levels as fixed instances, each with an integer code ordered by
 * severity and a string resource id for its display name. The codes are what gets stored, and
 * fromCode maps a stored code back to the matching instance.
 */
package com.ralrerix.android.utils.logging;

import com.ralrerix.android.MstrApplication;

/**
 * 
 * We use another type for LogLevel here.
 * <li>1. We'll reuse the Android local string resources for the messages.</li>
 */
public class LogLevel {
	/**
	 * Codes rise from ALL at 0 to OFF at 18; LogDatabase stores these integers, so changing one
	 * makes older rows read back through fromCode's WARNINGS fallback.
	 */
	public static final LogLevel ALL = new LogLevel(0, com.ralrerix.android.resources.StringResourceIds.ALL);
	public static final LogLevel DEBUG = new LogLevel(8, com.ralrerix.android.resources.StringResourceIds.DEBUG);
	public static final LogLevel MESSAGES = new LogLevel(10, com.ralrerix.android.resources.StringResourceIds.MESSAGES);
	public static final LogLevel WARNINGS = new LogLevel(12, com.ralrerix.android.resources.StringResourceIds.WARNINGS);
	public static final LogLevel ERRORS = new LogLevel(14, com.ralrerix.android.resources.StringResourceIds.ERRORS);
	public static final LogLevel FATAL = new LogLevel(16, com.ralrerix.android.resources.StringResourceIds.FATAL);
	public static final LogLevel OFF = new LogLevel(18, com.ralrerix.android.resources.StringResourceIds.OFF);
	private int messageResId;
	private final int code;

	/**
	 * The private constructor keeps these seven constants the only instances, so callers compare
	 * levels with ==.
	 */
	private LogLevel(int code, int messageResId) {
		this.code = code;
		this.messageResId = messageResId;
	}

	public int getCode() {
		return code;
	}

	@Override
	public String toString() {
		// Looks up the localized name on each call through the application instance, which must
		// already be set.
		return MstrApplication.getInstance().getString(messageResId);
	}

	static public LogLevel fromCode(int code) {
		// Any code outside the seven, e.g. 9, falls back to WARNINGS.
		if (code == OFF.code)
			return OFF;
		else if (code == ERRORS.code)
			return ERRORS;
		else if (code == WARNINGS.code)
			return WARNINGS;
		else if (code == MESSAGES.code)
			return MESSAGES;
		else if (code == ALL.code)
			return ALL;
		else if (code == DEBUG.code)
			return DEBUG;
		else if (code == FATAL.code)
			return FATAL;
		else
			return WARNINGS;
	}
}
