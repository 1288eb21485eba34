/*
 * Drives a text-entry field for one model element and acts as the delegate of the text view it
 * builds. createView picks a large TransactionEditor for ValidatedField models or a single-line
 * TransactionTextInput otherwise. It also sets the validator, height mode and raw mode that later
 * calls read, so createView must run before getBounds, isRequired, isEditable or getValidator give
 * meaningful results. Edits reach the host through saveValue.
 */
package com.ralrerix.android.ui.controller.datainput;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import com.ralrerix.android.data.validation.FieldValidator;
import com.ralrerix.android.data.validation.dictionary.TypedElement;
import com.ralrerix.android.data.validation.dictionary.ValidatedDefaultField;
import com.ralrerix.android.data.validation.dictionary.ValidatedField;
import com.ralrerix.android.ui.controller.DataInputControl;
import com.ralrerix.android.ui.view.transaction.TextInputDelegate;
import com.ralrerix.android.ui.view.transaction.TransactionEditor;
import com.ralrerix.android.ui.view.transaction.TransactionTextInput;
import com.ralrerix.android.utils.StyleUtils;

public class InputFieldController extends InputControl implements TextInputDelegate {
	private boolean useDefaultHeight;
	private FieldValidator validator;
	private boolean largeLayout;
	/**
	 * True when InputControlUtils supports the data type; saveValue then compares against the raw
	 * value, and isRequired reports true.
	 */
	private boolean rawMode;
	public InputFieldController(TypedElement model, DataInputHost inputData) {
		super(model, inputData);
	}
	@Override
	public boolean isRequired() {
		return rawMode;
	}

	@Override
	public View createView() {
		View retView = null;
		largeLayout = getModel() instanceof ValidatedField;
		if(largeLayout)
		{
			validator = ((ValidatedField)getModel()).getValidator();		
			useDefaultHeight = getModel().resolveType(0) == 1;
			rawMode = InputControlUtils.isSupportedType(getDataType());
			retView = new TransactionEditor(inputData.getCommander().getActivity(), this);
		}else{
			// Any model that is not a ValidatedField is cast to ValidatedDefaultField, so another
			// type throws ClassCastException.
			validator = ((ValidatedDefaultField)getModel()).getValidator();	
			useDefaultHeight = inputData instanceof DataInputControl;
			rawMode = InputControlUtils.isSupportedType(getDataType());
			retView = new TransactionTextInput(inputData.getCommander().getActivity(), this);
		}
		return retView;
	}

	@Override
	public Rect getBoundsAt(int index, int top) {
		return inputData.getBoundsAt(index, top);
	}

	/**
	 * Selections are ignored here; values arrive through saveValue instead.
	 */
	@Override
	public void onValueSelected(String rawValue, String value) {
	}
	@Override
	public void saveValue(String rawValue,String value){
		 String original = rawMode? inputData.getRawValue():inputData.getValue();
		// Only a changed value is written and redrawn; the host's current value must not be null
		// here.
		if(!original.equals(rawValue)){
		    inputData.setRawValue(rawValue);
		    inputData.setValue(value);
		    refreshDisplay();
		}
	}

	@Override
	public Rect getBounds() {
		Rect rect = null;
		if(useDefaultHeight){
			rect = super.getBounds();
		}else{
			Context context = null;
			// Fixed heights: 400 dp for the large editor, 61 dp for the single-line input.
			float heightDp = largeLayout?400.0F:61.0F;
			rect = new Rect(0, 0, 0, StyleUtils.roundDpToPx(heightDp, context));
		}
		return rect;
	}
	@Override
	public int getDataType() {
	    return getModel().getDataType();
	}
	@Override
	public String getFormatString() {
		return inputData.getFormatString();
	}
	@Override
	public String getPlaceholder() {
		return inputData.getPlaceholder();
	}
	@Override
	public String getRawValue() {
		return inputData.getRawValue();
	}
	/**
	 * Editability follows the height mode: only fields that use the inherited bounds are editable.
	 */
	public boolean isEditable() {
		return useDefaultHeight;
	}
	@Override
	public FieldValidator getValidator() {
		return validator;
	}
	@Override
	public boolean isPassword() {
		if(largeLayout){
			return false;
		}
		return ((ValidatedDefaultField)getModel()).isPassword();
	}
	@Override
	public boolean isValid() {
		return inputData.isValid();
	}
}
