/*
 * Wraps any FieldDefinition with only the FieldBase behaviour.
 */
package com.ralrerix.android.data.validation.dictionary;

public class PlainFieldAdapter extends FieldBase implements PlainField {

	public PlainFieldAdapter(FieldDefinition definition) {
		super(definition);
	}
}
