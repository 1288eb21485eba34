/*
 * Wraps one parsed FieldDefinition and answers the shared TypedElement queries from it; subclasses
 * cast the definition to their specific type to expose more settings.
 */
package com.ralrerix.android.data.validation.dictionary;

import com.ralrerix.android.ui.controller.datainput.InputControlUtils;

public class FieldBase implements TypedElement {	
    private FieldDefinition definition;

    public FieldBase(FieldDefinition definition) {
        setDefinition(definition);
    }

	public FieldDefinition getDefinition() {
		return definition;
	}
	
	@Override
	public int getDataType() {
		return definition.getDataType();
	}

	@Override
	public int getIndex() {
		// The index is the definition's type code, for example 3 for a NumericDefinition.
		return getDefinition().getType();
	}

	public void setDefinition(FieldDefinition definition) {
		this.definition = definition;
	}
	
	@Override
	public int resolveType(int current) {
		// The format kind is computed by InputControlUtils from the whole definition and the
		// caller's current value.
		return InputControlUtils.getFormatKindFor(getDefinition(), current);
	}
}
