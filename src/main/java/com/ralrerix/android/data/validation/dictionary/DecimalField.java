/*
 * Presents a TextDefinition's value key as the label and its "em" flag as the enabled state; any
 * other definition type makes these getters throw ClassCastException.
 */
package com.ralrerix.android.data.validation.dictionary;

public class DecimalField extends FieldBase implements LabeledFlag {

    public DecimalField(FieldDefinition definition) {
        super(definition);
    }

	@Override
	public String getLabel() {
		return ((TextDefinition)this.getDefinition()).getValueKey();
	}

	@Override
	public boolean isEnabled() {
		return ((TextDefinition)this.getDefinition()).isEmailEnabled();
	}	
}
