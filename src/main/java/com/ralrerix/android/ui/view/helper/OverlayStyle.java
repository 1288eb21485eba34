/*
 * Lists the overlay styles with int codes; fromValue maps a code back to its style and returns
 * null when no style matches.
 */
package com.ralrerix.android.ui.view.helper;

public enum OverlayStyle{
	NONE(0),
	MARKER(1),
	BUBBLE(2),
	AREA(3),
	DENSITY(4),
	PATH(5);
	
	private int mValue;
	private OverlayStyle(int value) { this.mValue = value; }
	public int getValue() { return mValue; }
	public static OverlayStyle fromValue(int val){
		for(OverlayStyle os : OverlayStyle.values())
			if (os.getValue() == val)
				return os;
		return null;		
	}	
}
