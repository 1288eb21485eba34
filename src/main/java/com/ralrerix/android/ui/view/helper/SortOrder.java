/*
 * Names the two sort directions, ascending and descending, with no data.
 */
package com.ralrerix.android.ui.view.helper;

public enum SortOrder {
	ASC,
	DESC;
}
