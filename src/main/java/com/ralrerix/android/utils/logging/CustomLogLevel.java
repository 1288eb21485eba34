/*
 * Makes Level's protected constructor public so callers can create named levels with any integer
 * value.
 */
package com.ralrerix.android.utils.logging;

import java.util.logging.Level;

public class CustomLogLevel extends Level {
	public CustomLogLevel(String name, int value) {
		super(name, value);
	}
}
