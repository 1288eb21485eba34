/*
 * Builds and caches the validator chain for a TextFieldDefinition. The validation mode first picks
 * an optional format validator. Required, data-type, numeric-range and length validators are then
 * layered over it in that fixed order, each taking the previous result as its constructor
 * argument. isPassword reports the "psw" flag. Every method casts to TextFieldDefinition, so
 * another definition type throws ClassCastException.
 */
package com.ralrerix.android.data.validation.dictionary;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.data.validation.DataTypeValidator;
import com.ralrerix.android.data.validation.EmailValidator;
import com.ralrerix.android.data.validation.FieldValidator;
import com.ralrerix.android.data.validation.LengthValidator;
import com.ralrerix.android.data.validation.NumberRangeValidator;
import com.ralrerix.android.data.validation.PatternValidator;
import com.ralrerix.android.data.validation.PhoneValidator;
import com.ralrerix.android.data.validation.RequiredValidator;
import com.ralrerix.android.data.validation.SsnValidator;
import com.ralrerix.android.data.validation.ZipCodeValidator;
import com.ralrerix.android.ui.controller.datainput.InputControlUtils;

public class ValidatedFieldBuilder extends FieldBase implements ValidatedDefaultField {
	
	/**
	 * Built once on the first getValidator call and reused afterwards.
	 */
	private FieldValidator validator;		
	
	public ValidatedFieldBuilder(FieldDefinition definition) {
		super(definition);
	}
	
	@Override
	public FieldValidator getValidator() {
		if(validator == null) {
			TextFieldDefinition definition = (TextFieldDefinition)getDefinition();
			// Modes other than 1 to 5 leave validator null, so the chain starts directly with the
			// required check.
			int validation = definition.getValidationMode();
			switch(validation) {
	            case 1: validator = new PhoneValidator();break;
	            case 2: validator = new EmailValidator();break;
	            case 3: validator = new ZipCodeValidator();break;
	            case 4:
	                // The SSN validator is told whether InputControlUtils supports the field's
	                // data type.
	                boolean isSupported = InputControlUtils.isSupportedType(definition.getDataType());
	                validator = new SsnValidator(isSupported);
	                break;
	            // Anchoring makes the whole input match; for example, "rgx":"[A-Z]{3}" becomes
	            // "^[A-Z]{3}$", which accepts "ABC" but not "XABC".
	            case 5: validator = new PatternValidator("^" + definition.getPattern() + "$", 
	            		MstrApplication.getInstance().getApplicationContext());
	            	break;
			}
			// With mode 3, for example, the chain becomes a ZipCodeValidator wrapped by
			// RequiredValidator, then DataTypeValidator, then an optional NumberRangeValidator,
			// and finally LengthValidator on the outside.
			validator = withRequired(definition, validator);
            validator = withDataType(definition, validator);
            validator = withEmailRange(definition, validator);            
            validator = withLength(definition, validator);
		}
		return validator;
	}
	
    private FieldValidator withDataType(TextFieldDefinition definition, FieldValidator validator) {
    	if(validator == null) {
    		return new DataTypeValidator(definition.getDataType());
    	}
        return new DataTypeValidator(validator, definition.getDataType()); 
    }
    
    /**
     * Each bound counts only when its flag is set. For example, "emin" true with min 1 and "emax"
     * false gives NumberRangeValidator(1.0, null). With both flags false the validator passes
     * through unchanged.
     */
    private FieldValidator withEmailRange(TextFieldDefinition definition, FieldValidator validator) {
        boolean isMin = definition.isEmailMin();
        // Boxing makes the unselected bound null rather than 0; a selected bound whose key is
        // missing is NaN.
        Double min = isMin ? definition.getMin() : null;
        boolean isMax = definition.isEmailMax();
        Double max = isMax ? definition.getMax() : null;
    	if(min == null && max == null) return validator;
    	
    	if(validator == null) {
    		return new NumberRangeValidator(min, max);
    	}
        return new NumberRangeValidator(validator, min, max);            
    }
	
    private FieldValidator withLength(TextFieldDefinition definition, FieldValidator validator) {
        // Missing "mnl" or "ml" entries arrive here as 0, so a field with neither key gets
        // LengthValidator(0, 0).
        Integer min = definition.getMinLength();
        Integer max = definition.getMaxLength();
        if(min == null && max == null) return validator;
    	
        if(validator == null) {
			return new LengthValidator(min, max);
		}
        return new LengthValidator(validator, min, max);            
    }
	
    private FieldValidator withRequired(TextFieldDefinition definition, FieldValidator validator) {
    	if(validator == null) {
    		// Only this branch uses the application context, and it runs when no format validator
    		// was chosen.
    		return new RequiredValidator(definition.isRequired(), MstrApplication.getInstance().getApplicationContext());
    	}
        return new RequiredValidator(validator, definition.isRequired());
    }
	
	@Override
	public boolean isPassword() {
		return ((TextFieldDefinition)getDefinition()).isPasswordMode();
	}
}
