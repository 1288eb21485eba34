package com.ralrerix.android.ui.controller;

public class StringValueController extends ItemListController {

	@Override
	protected String getItemText(Object object) {
		
		String value = (String) object;
		
		formatValue(value);
		
		return value;
	}

	protected String formatValue(String value) {
		return value;
	}

}
