/*
 * Adapts a ListDefinition to MultiSelectField; the definition must be a ListDefinition or every
 * getter throws ClassCastException.
 */
package com.ralrerix.android.data.validation.dictionary;

import java.util.ArrayList;

public class MultiSelectFieldAdapter extends FieldBase implements MultiSelectField {

	public MultiSelectFieldAdapter(FieldDefinition definition) {
		super(definition);
	}
	
	@Override
	public boolean isStacked() {
		return ((ListDefinition)getDefinition()).isStacked();
	}

	@Override
	public ArrayList<String> getValues() {
		return ((ListDefinition)getDefinition()).getValues();
	}	
}
