/*
 * Adapts a SliderDefinition to NumericRange; any other definition type makes the getters throw
 * ClassCastException.
 */
package com.ralrerix.android.data.validation.dictionary;

public class SliderField extends FieldBase implements NumericRange {
	
	public SliderField(FieldDefinition definition) {
		super(definition);
	}	

	@Override
	public double getInterval() {
		return ((SliderDefinition)this.getDefinition()).getInterval();
	}

	@Override
	public double getMaximum() {
		return ((SliderDefinition)this.getDefinition()).getMax();
	}

	@Override
	public double getMinimum() {
		return ((SliderDefinition)this.getDefinition()).getMin();
	}   
}
