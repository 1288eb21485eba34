/*
 * Builds a validator chain for a CheckDefinition. On the first getValidator call it creates a
 * required check. It then wraps that check in a data-type validator and wraps the result in a
 * length validator. The chain is cached for later calls. isPatternEnabled returns the definition's
 * strict flag. Both methods cast to CheckDefinition, so they throw ClassCastException for any
 * other definition type.
 */
package com.ralrerix.android.data.validation.dictionary;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.data.validation.DataTypeValidator;
import com.ralrerix.android.data.validation.FieldValidator;
import com.ralrerix.android.data.validation.LengthValidator;
import com.ralrerix.android.data.validation.RequiredValidator;

public class ValidatedFieldAdapter extends FieldBase implements ValidatedField {

	/**
	 * Null until the first getValidator call, then reused; later changes to the definition are not
	 * reflected.
	 */
	private FieldValidator validator;
	
	public ValidatedFieldAdapter(FieldDefinition definition) {
		super(definition);
	}

	@Override
	public boolean isPatternEnabled() {
		return ((CheckDefinition)getDefinition()).isStrict();
	}

	@Override
	public FieldValidator getValidator() {
		if(validator == null) {
			CheckDefinition definition = (CheckDefinition)getDefinition();
			// Each step passes the previous result to the next constructor, so the object returned
			// is the LengthValidator built last, holding the DataTypeValidator, which holds the
			// RequiredValidator.
			validator = withRequired(definition, validator);
			validator = withDataType(definition, validator);
			validator = withLength(definition, validator);
		}
		return validator;
	}

    private FieldValidator withDataType(CheckDefinition definition, FieldValidator validator) {
    	if(validator == null) {
    		return new DataTypeValidator(definition.getDataType());
    	}
        return new DataTypeValidator(validator, definition.getDataType()); 
    }	
	
    private FieldValidator withLength(CheckDefinition definition, FieldValidator validator) {
    	// The int is boxed, so for example "ml":10 produces a LengthValidator for 0 to 10 and a
    	// missing "ml" gives 0 to 0.
    	Integer maxLength = definition.getMaxLength();
        if(maxLength != null) {
        	if(validator == null) {
        		return new LengthValidator(0, maxLength);
        	}
            validator = new LengthValidator(validator, 0, maxLength);            
        }
        return validator;
    }
	
    private FieldValidator withRequired(CheckDefinition definition, FieldValidator validator) {
    	if(validator == null) {
    		// Inside getValidator this branch always runs, because the cache is null when the
    		// chain starts; it is the only step that passes the application context.
    		return new RequiredValidator(definition.isRequired(), MstrApplication.getInstance().getApplicationContext());
    	}
        return new RequiredValidator(validator, definition.isRequired());
    }
}
