/*
 * Wraps a centered check box for one list item and reports each check change to a ResizeListener
 * as onSizeChanged(itemIndex, 1 or 0). Only the four-argument constructor builds the check box;
 * the one-argument one leaves it unset, so setMarked needs the former.
 */
package com.ralrerix.android.ui.view.transaction;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.ralrerix.android.ui.controller.datainput.ResizeListener;

public class CheckBoxTransactionView extends RelativeLayout implements CompoundButton.OnCheckedChangeListener {
	private int checkedState;
	private int itemIndex;
	private CheckBox checkBox;
	private ResizeListener controller;

	public CheckBoxTransactionView(Context context) {
		super(context);
		
	}
	
	public ResizeListener getDelegate() {
		return controller;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Checked maps to 1 and unchecked to 0, the same encoding the constructor reads. setMarked
		// also lands here through the listener whenever it changes the state.
		checkedState = isChecked ? 1 : 0;
		controller.onSizeChanged(itemIndex, checkedState);
	}
	
	public void setDelegate(ResizeListener controller) {
		this.controller = controller;
	}
	
	public void setMarked(boolean marked) {
		checkBox.setChecked(marked);
	}

	public CheckBoxTransactionView(Context context, int checkedState, int itemIndex, ResizeListener controller) {
		this(context);
		this.checkedState = checkedState;
		this.itemIndex = itemIndex;
		this.controller = controller;

		checkBox = new CheckBox(context);
		checkBox.setChecked(checkedState == 1 ? true : false);
		checkBox.setOnCheckedChangeListener(this);

		LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

		this.addView(checkBox, layoutParams);
	}
}
