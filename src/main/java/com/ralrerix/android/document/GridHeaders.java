/*
 * Holds a grid's header rows, column widths and display flags, all parsed from JSON. fromJson
 * always returns an instance. With null JSON, the row array is empty and the width array is null,
 * so the counts read 0. Column counts are taken from the first header row's width and from the
 * "cws" array.
 */
package com.ralrerix.android.document;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public class GridHeaders implements Serializable {
	/**
	 * Starts empty so the count methods work even when "items" is missing.
	 */
	private HeaderRow[] headerRows = new HeaderRow[0];
	private ColumnWidth[] colWidths; //can be empty
	private boolean show;
	private boolean merge;
	private boolean lock;
	private boolean hasMetrics;
	private boolean lastMetricUnit;
	
	static GridHeaders fromJson(JSONObject json) {
		GridHeaders h = new GridHeaders();
		h.parseJson(json);
		return h;
	}
	
	private void parseJson(JSONObject json) {
		if (json == null) {
			return;
		}
		
		JSONArray array = json.optJSONArray("items");
		if (array != null) {
			headerRows = new HeaderRow[array.length()];
			for (int i = 0; i < headerRows.length; ++i) {
				headerRows[i] = HeaderRow.fromJson(array.optJSONObject(i));
			}
		}
		
		colWidths = ColumnWidth.fromJsonArray(json.optJSONArray("cws"));
		// "show" defaults to true, while the other flags default to false.
		show = json.optBoolean("show", true);
		merge = json.optBoolean("merge");
		lock = json.optBoolean("lock");
		hasMetrics = json.optBoolean("hasMetrics");
		if (json.has("lastMetricUnit")) {
			lastMetricUnit = json.optBoolean("lastMetricUnit");
		} else {
			lastMetricUnit = false;
		}
	}
	
	public boolean isLock() { return lock; }
	
	public boolean isMerge() { return merge; }
	
	public boolean isShow() { return show; }
	
	public int getMaxColumnCount(boolean includeMetric) {
		// Takes the larger of the first row's width and the number of widths. For example, a row
		// of 4 cells and 6 widths give 6.
		int size1 = headerRows.length > 0 ? headerRows[0].getWidth() : 0;
		int size2 = (colWidths != null) ? colWidths.length : 0;
		return Math.max(size1, size2);
	}
	
	public int getHeaderRowCount() {
		return headerRows.length;
	}
	
	public int getColumnWidth(int i) {
		if (colWidths == null) {
			return 0;
		}
		// Rounds up to whole units, so "120.5px" gives 121. The index is not range-checked.
		return (int)Math.ceil(colWidths[i].getValue());
	}
	
	public HeaderRow getHeaderRow(int i) {
		// Only indexes past the end give null; a negative index still throws.
		if (i < headerRows.length) {
			return headerRows[i];
		} else {
			// Unknown header row
			return null;
		}
	}
	
	public int getColumnCount(){
		return colWidths == null ? 0: colWidths.length;
	}

	public boolean isLastMetricUnit() {
		return lastMetricUnit;
	}

	public boolean hasMetrics() { return hasMetrics; }
}
