package com.ralrerix.android.data.validation.dictionary;

import com.ralrerix.android.data.validation.FieldValidator;

/**
 * Field contract for a password flag and a validator.
 */
public interface ValidatedDefaultField extends TypedElement {
    boolean isPassword();  
    FieldValidator getValidator();
}
