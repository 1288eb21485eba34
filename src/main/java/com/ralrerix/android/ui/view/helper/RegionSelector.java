/*
 * Lists the region tools; setRegionSelector(int) indexes them by declaration order.
 */
package com.ralrerix.android.ui.view.helper;

////////////////////////////////////////////////////////////////////////
// Assign to different region types
////////////////////////////////////////////////////////////////////////
public enum RegionSelector{
		SELECT,
		CIRCLE,
		RECTANGLE,
		INDIVIDUAL,
		FREEFORM,
		DELETE		
}
