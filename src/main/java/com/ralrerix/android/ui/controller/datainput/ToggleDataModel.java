/*
 * Field model whose active state is the single-line flag of its definition. isActive casts the
 * definition to SingleLineFlagDefinition, so any other definition type throws ClassCastException.
 */
package com.ralrerix.android.ui.controller.datainput;

import com.ralrerix.android.data.validation.dictionary.ActivatableElement;
import com.ralrerix.android.data.validation.dictionary.FieldBase;
import com.ralrerix.android.data.validation.dictionary.FieldDefinition;
import com.ralrerix.android.data.validation.dictionary.SingleLineFlagDefinition;

public class ToggleDataModel extends FieldBase implements ActivatableElement {
	public ToggleDataModel(FieldDefinition definition) {
	    super(definition);

	}

	@Override
	public boolean isActive() {
	     return ((SingleLineFlagDefinition)getDefinition()).isSingleLine();
	}
	
	
}
