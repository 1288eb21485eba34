/*
 * Adapts an OptionRangeDefinition to ListElement: the summary is the min text, the unit is the max
 * text, and the pairs are the options.
 */
package com.ralrerix.android.data.validation.dictionary;

import android.util.Pair;

import java.util.ArrayList;

public class OptionRangeField extends FieldBase implements ListElement {
		
	public OptionRangeField(FieldDefinition definition) {
		super(definition);	
	}

	@Override
	public ArrayList<Pair<String, String>> getPairs() {
		return ((OptionRangeDefinition)getDefinition()).getOptions();
	}

	@Override
	public String getSummary() {
		return ((OptionRangeDefinition)getDefinition()).getMinText();
	}

	@Override
	public String getUnit() {
		return ((OptionRangeDefinition)getDefinition()).getMaxText();
	}    
}
