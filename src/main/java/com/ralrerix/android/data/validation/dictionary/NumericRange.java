/*
 * Contract for a field with minimum, maximum and interval values.
 */
package com.ralrerix.android.data.validation.dictionary;

public interface NumericRange extends TypedElement {
    public double getInterval();

    public double getMaximum();

    public double getMinimum();
}
