/*
 * Extends the element delegate for text entry: saving a value under a column label, a placeholder,
 * validity and a validator, and password and required flags.
 */
package com.ralrerix.android.ui.view.transaction;

import com.ralrerix.android.data.validation.FieldValidator;

public interface TextInputDelegate extends TransactionElementDelegate {

    void saveValue(String columnLabel, String value);

    String getPlaceholder();

    boolean isValid();

    FieldValidator getValidator();

    boolean isPassword();

    boolean isRequired();

}
