package com.ralrerix.android.data.validation.dictionary;

import com.ralrerix.android.data.validation.FieldValidator;

/**
 * Field contract for a pattern flag and a validator.
 */
public interface ValidatedField extends TypedElement {
	public boolean isPatternEnabled();
	public FieldValidator getValidator();
}
