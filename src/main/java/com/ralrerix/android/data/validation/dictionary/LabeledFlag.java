/*
 * Typed element that also reports an enabled flag and a label string.
 */
package com.ralrerix.android.data.validation.dictionary;

public interface LabeledFlag extends TypedElement {
    public boolean isEnabled();
    public String getLabel();
}
