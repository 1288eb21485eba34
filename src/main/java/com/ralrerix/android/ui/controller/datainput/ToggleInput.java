package com.ralrerix.android.ui.controller.datainput;

import com.ralrerix.android.ui.view.transaction.TransactionElementDelegate;

/**
 * Interface to provide toggle state to view
 */
public interface ToggleInput extends TransactionElementDelegate {
	/**
	 * ToggleController answers with the model's active flag.
	 */
	boolean isToggleOn();
}
