/*
 * Data a choice-list transaction element supplies: font size, default key, label and the option
 * pairs.
 */
package com.ralrerix.android.ui.view.transaction;

import android.util.Pair;

import java.util.ArrayList;

public interface ChoiceListDelegate extends TransactionElementDelegate {

	float getFontSize();

	String getDefaultKey();
	
	String getLabel();
	
	ArrayList<Pair<String, String>> getChoiceOptions();
}
