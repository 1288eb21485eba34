/*
 * Adapts a NumericRangeDefinition to RangeElement. It maps items to the "vls" values, the step to
 * the interval and the default value to "ldw". Locking is derived from the display width.
 */
package com.ralrerix.android.data.validation.dictionary;

import java.util.ArrayList;

public class NumericFieldAdapter extends FieldBase implements RangeElement {

	public NumericFieldAdapter(FieldDefinition definition) {
		super(definition);
	}

    @Override
    public double getMinimum() {
        return ((NumericRangeDefinition)getDefinition()).getMin();
    }

    @Override
    public double getMaximum() {
        return ((NumericRangeDefinition)getDefinition()).getMax();
    }

	@Override
	public ArrayList<String> getItems() {
		return ((NumericRangeDefinition)getDefinition()).getOptions();
	}

	@Override
	public double getStep() {
		return ((NumericRangeDefinition)getDefinition()).getInterval();
	}

	@Override
	public boolean isInclusive() {
		return ((NumericRangeDefinition)getDefinition()).isInclusive();
	}

	@Override
	public double getDefaultValue() {
		// The int width widens to a double, for example a missing "ldw" gives 20.0.
		return ((NumericRangeDefinition)getDefinition()).getDefaultWidth();
	}

	@Override
	public boolean isLocked() {
		// Display width comes from "ipt", so a missing "ipt" (read as 0) makes the field locked,
		// while "ipt":3 does not.
		return ((NumericRangeDefinition)getDefinition()).getDisplayWidth() == 0;
	}	    
}
