/*
 * Exposes a NumericDefinition through MetricElement under different names. Total maps to
 * precision, count to display width, size to input range and average to the "itv" interval. The
 * display label is the unset text.
 */
package com.ralrerix.android.data.validation.dictionary;

import android.util.Pair;

import java.util.List;

public class IntegerField extends FieldBase implements MetricElement {
	
	public IntegerField(FieldDefinition definition) {
		super(definition);
	}
	
	/**
	 * Every getter goes through this cast, so wrapping a definition of any other type throws
	 * ClassCastException on the first call.
	 */
	private NumericDefinition numericDefinition() {
		return (NumericDefinition) this.getDefinition();
	}	
	
	@Override
	public int getTotal() {
		return numericDefinition().getPrecision();
	}

	@Override
	public int getCount() {
		return numericDefinition().getDisplayWidth();
	}

	@Override
	public int getSize() {
		return numericDefinition().getInputRange();
	}

	@Override
	public double getMinValue() {
		return numericDefinition().getMin();
	}

	@Override
	public double getMaxValue() {
		return numericDefinition().getMax();
	}

	@Override
	public String getKey() {
		// Returns key2, which NumericDefinition reads from the same "k" entry as the base key.
		return numericDefinition().getKey2();
	}

	@Override
	public List<Pair<String, String>> getEntries() {
		return numericDefinition().getOptions();
	}

	@Override
	public double getAverage() {
		return numericDefinition().getInterval();
	}

	@Override
	public String getDisplayLabel() {
		return numericDefinition().getUnsetText();
	}
}
