/*
 * Two ways to present a choice list, each with an integer code; fromCode maps a code back and
 * returns null for an unknown code.
 */
package com.ralrerix.android.ui.view.transaction;

public enum ChoiceControlStyle {
	SPINNER   (0),
	RADIO_GROUP  (1);
	
	public static ChoiceControlStyle fromCode(int code) {
		for (ChoiceControlStyle type : ChoiceControlStyle.values()) {
			if (type.getCode() == code) {
				return type;
			}
		}
		return null;
	}
	
	public int getCode() {
		return id;
	}
	
	int id;
	
	ChoiceControlStyle(int id) {
		this.id = id;
	}
}
