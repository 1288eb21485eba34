/*
 * Typed element that adds a title, a subtitle and a visibility flag.
 */
package com.ralrerix.android.data.validation.dictionary;

public interface TitledElement extends TypedElement {
    public String getTitle();
    public String getSubtitle();
    public boolean isVisible();
}
