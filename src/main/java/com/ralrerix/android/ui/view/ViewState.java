/*
 * Pairs a dirty flag, false at first, with a GroupbySelection list that starts null.
 */
package com.ralrerix.android.ui.view;

import java.util.ArrayList;

public class ViewState {
	public boolean dirty = false;
	public ArrayList<GroupbySelection> items = null;
}
