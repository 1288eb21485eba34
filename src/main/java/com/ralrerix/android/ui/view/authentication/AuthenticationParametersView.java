/*
 * Table of parameter rows that maps each row's key to its row on first use. It then reads every
 * mapped row's value into a new map, or pushes saved values back into the text rows.
 */
package com.ralrerix.android.ui.view.authentication;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TableLayout;

import java.util.HashMap;
import java.util.Map;

public class AuthenticationParametersView extends TableLayout {
	
	private Map<String, AuthenticationParameterRow> parameterRows;
	private boolean initialized = false;
	

	public AuthenticationParametersView(Context context) { 
		this(context, null);
	}

	public AuthenticationParametersView(Context context, AttributeSet attrs) { 
		super(context, attrs); 
	}


	/**
	 * Runs once, because initialized is never reset, so rows added after the first lookup are
	 * missing from the map. A later row with the same key replaces the earlier one.
	 */
	private synchronized void buildRowMap() {
		if (initialized)
			return;

		initialized = true;

		parameterRows = new HashMap<String, AuthenticationParameterRow>(10);

		for (int i = 0; i < this.getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof AuthenticationParameterRow) {
				String key = ((AuthenticationParameterRow)child).getKey();
				parameterRows.put(key, (AuthenticationParameterRow) child);
			}
		}
	}
	
	public AuthenticationParameterRow getRow(String key) {
		buildRowMap();
		return parameterRows.get(key);
	}

	public Map<String, Object> getAuthenticationParametersSelections() {
		Map<String, Object> result = new HashMap<String, Object>(10);
		
		buildRowMap();
		
		for (Map.Entry<String, AuthenticationParameterRow> entry : parameterRows.entrySet()) {
			result.put(entry.getKey(), entry.getValue().getValue());
		}
		
		return result;
	}
	
	/**
	 * Only text and password rows take values. A key missing from selections yields null, which
	 * setDescription ignores, so that field keeps its text.
	 */
	public void setAuthenticationParametersSelections(Map<String, Object> selections) {
		if (selections == null) {
			return;
		}

		buildRowMap();
		
		for (Map.Entry<String, AuthenticationParameterRow> entry : parameterRows.entrySet()) {
			AuthenticationParameterRow row = entry.getValue();
			if (row instanceof TextParameterRow) {
				TextParameterRow textRow = (TextParameterRow) row;
				textRow.setDescription((String) selections.get(entry.getKey()));
			}
		}
	}
}
