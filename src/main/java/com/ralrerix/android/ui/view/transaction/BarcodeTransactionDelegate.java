/*
 * Settings a barcode transaction element supplies: match mode, font size, match key and per-key
 * JSON options.
 */
package com.ralrerix.android.ui.view.transaction;

import org.json.JSONArray;

public interface BarcodeTransactionDelegate extends TransactionElementDelegate {
	boolean isMatching();

	float getFontSize();

	String getMatchKey();

	JSONArray getJsonOptions(String key);
}
