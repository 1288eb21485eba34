/*
 * Lists the marker shapes, each paired with a fixed int code.
 */
package com.ralrerix.android.ui.view.helper;

public enum MarkerShape {
	NONE(0),
	PIN(1),
	SQUARE(2),
	DIAMOND(3),
	IMAGE(4),
	CIRCLE(5);
		
	private int mValue;	
	private MarkerShape(int value) { this.mValue = value; }
}
