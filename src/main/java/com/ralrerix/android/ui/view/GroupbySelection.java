/*
 * Holds a dialog's chart layout state and selected index, -1 meaning no selection.
 */
package com.ralrerix.android.ui.view;

public class GroupbySelection {
    public ChartLayoutData dialogState;
	public int selectedIndex;
	
	public GroupbySelection() {
	    this.dialogState = new ChartLayoutData();
		this.selectedIndex = -1;
	}
}
