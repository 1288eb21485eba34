/*
 * Typed element that describes a numeric span: bounds, a step, an inclusive flag, a default value,
 * item strings and a locked flag.
 */
package com.ralrerix.android.data.validation.dictionary;

import java.util.ArrayList;

public interface RangeElement extends TypedElement {
    public double getMinimum();

    public double getMaximum();

    public ArrayList<String> getItems();

    public double getStep();

    public boolean isInclusive();

    public double getDefaultValue();

    public boolean isLocked();
}
