/*
 * Read-only view of a layout element's conditional formatting: link and highlight URLs, highlight
 * colours, display style, tooltip, download info, and the format for a named threshold.
 */
package com.ralrerix.android.document;

import com.ralrerix.android.filter.model.LayoutElement;
import com.ralrerix.android.filter.model.Geometry;

import org.json.JSONObject;

public interface FormatSettings extends LayoutElement {
	
	public String getIwKey();
	public boolean isTopCornerOnly();
    public int getDisplayStyle();
	public boolean hasThresholds(); 
	public String getHighlightURL(); 
	public int getBackgroundHighlightColor(); 
	public JSONObject getDownloadInfo();
	/**
	 * In ConditionalFormat, a name with no matching threshold gives the element's own format.
	 */
	public Geometry getThresholdFormat(String name);
	public String getURL();
	public String getNormalURL();
	public String getTooltip();
	public int getFontHighlightColor();
	
}
