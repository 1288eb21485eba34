/*
 * Shows a SignatureControl for an activatable element. The view reads the toggle state through
 * isToggleOn, which reports the model's active flag and needs the model to be an
 * ActivatableElement.
 */
package com.ralrerix.android.ui.controller.datainput;

import android.view.View;

import com.ralrerix.android.data.validation.dictionary.ActivatableElement;
import com.ralrerix.android.ui.view.transaction.SignatureControl;

public class ToggleController extends DataInputController implements ToggleInput {
	public ToggleController(ActivatableElement model,
			DataInputHost inputData) {
		super(model, inputData);
	}

	@Override
    public boolean isToggleOn() {
		 return ((ActivatableElement) getModel()).isActive();
	}

	@Override
	public View createView() {
		return new SignatureControl(inputData.getCommander().getActivity(), this);
	}

}
