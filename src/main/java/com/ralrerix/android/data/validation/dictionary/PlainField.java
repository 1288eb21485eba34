/*
 * Field contract with no members beyond the TypedElement ones.
 */
package com.ralrerix.android.data.validation.dictionary;

public interface PlainField extends TypedElement {
}
