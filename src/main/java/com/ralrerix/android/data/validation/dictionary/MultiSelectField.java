/*
 * Field contract for a stacked layout with a list of value strings.
 */
package com.ralrerix.android.data.validation.dictionary;

import java.util.ArrayList;

public interface MultiSelectField extends TypedElement {
	public boolean isStacked();
	public ArrayList<String> getValues();
}
