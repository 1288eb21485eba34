package com.ralrerix.android.ui.view.transaction;

import android.graphics.Rect;

import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.controller.datainput.DataInputHost;

/**
 * When TransactionView wants to handle Actions, in other words, "tell its delegate to do something", it should use this interface.
 */
public interface TransactionElementDelegate {
	/**
	 * In the toggle and barcode views here, both arguments are the same string.
	 */
	void onValueSelected(String selectedValue, String selectedKey);

	boolean isReadOnly();

	Rect getBoundsAt(int w, int h);

	String getFormatString();
	
	int getHorizontalAlignment();

	Rect getBounds();

	Commander getCommander();

	DataInputHost getController();

	String getRawValue();

	int getDataType();

	String getDefaultValue();

	/**
	 * True for an editor bound to a grid cell's data (its host is a GridCell3): it sizes itself to
	 * its content instead of taking the element's fixed bounds.
	 */
	default boolean isDataDriven() {
		return getController() instanceof com.ralrerix.android.ui.view.grid.GridCell3;
	}

	float getScaleRatio();

	boolean isNullable();
}
