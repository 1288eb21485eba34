/*
 * Text input element settings: current text, placeholder and whether input is numeric.
 */
package com.ralrerix.android.ui.view.transaction;

public interface TextTransactionDelegate extends TransactionElementDelegate {
	String getTextValue();

	String getPlaceholder();
	
	boolean isNumeric();
}
