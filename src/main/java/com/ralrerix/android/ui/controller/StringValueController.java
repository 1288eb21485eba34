/*
 * Shows each string item as the result of formatValue, which returns it unchanged unless a
 * subclass overrides it.
 */
package com.ralrerix.android.ui.controller;

public class StringValueController extends ItemList<String> {

	@Override
	protected String getItemText(String object) {
		
		String value = object;
		
		value = formatValue(value);
		
		return value;
	}

	protected String formatValue(String value) {
		return value;
	}

}
