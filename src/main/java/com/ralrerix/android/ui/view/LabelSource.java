/*
 * Contract for a source of indexed string labels that reports a count and a separate limit.
 */
package com.ralrerix.android.ui.view;

public interface LabelSource {

	public String getLabel(int index);
	public int getCount();
	public int getLimit();
}
