/*
 * Extends the typed element contract with a single boolean active query.
 */
package com.ralrerix.android.data.validation.dictionary;

public interface ActivatableElement extends TypedElement {
    public boolean isActive();
}
