/*
 * Receives validation results from FieldValidator in place of an error set on a TextView.
 */
package com.ralrerix.android.data.validation;

public interface ValidatorCallback {
    void onValidationError(String message);
    void onValidationCleared();
}
