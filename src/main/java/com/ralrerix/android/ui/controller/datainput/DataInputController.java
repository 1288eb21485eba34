/*
 * Abstract base for input controls that take bounds, validity and the raw value from their host,
 * and the data type from their model.
 */
package com.ralrerix.android.ui.controller.datainput;

import android.graphics.Rect;

import com.ralrerix.android.data.validation.dictionary.TypedElement;

public abstract class DataInputController extends InputControl {
	public DataInputController(TypedElement model, DataInputHost inputData) {
        super(model, inputData);
    }
	
	@Override
    public Rect getBoundsAt(int index, int top) {
        return getInputData().getBoundsAt(index, top);
    }

    @Override
    public boolean isValid() {
        return getInputData().isValid();
    }

    @Override
    public int getDataType() {
        return getModel().getDataType();
    }
    
    @Override
    public String getRawValue() {
        return inputData.getRawValue();
    }

    /**
     * Writes both the raw and the formatted value to the host, then redraws so the display shows
     * the new selection.
     */
    @Override
    public void onValueSelected(String rawValue, String value) {
        inputData.setRawValue(rawValue);
        inputData.setValue(value);
        refreshDisplay();
    }
}
