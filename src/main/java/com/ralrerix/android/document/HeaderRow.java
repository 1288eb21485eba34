/*
 * One row of grid header cells, parsed from an "items" array. mergeHeaders lays another row's
 * cells into the right-hand end of this row. The no-argument constructor leaves headers null until
 * parseJson finds "items", while HeaderRow(int) allocates empty slots to merge into.
 */
package com.ralrerix.android.document;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public class HeaderRow implements Serializable {
	private GridHeaderCell[] headers;
	
	static HeaderRow fromJson(JSONObject json) {
		HeaderRow h = new HeaderRow();
		h.parseJson(json);
		return h;
	}
	
	HeaderRow() {
	}
	
	HeaderRow(int size) {
		headers = new GridHeaderCell[size];
	}
	
	private void parseJson(JSONObject json) {
		if (json == null) {
			return;
		}
		
		JSONArray array = json.optJSONArray("items");
		if (array != null) {
			headers = new GridHeaderCell[array.length()];
			for (int i = 0; i < headers.length; ++i) {
				headers[i] = GridHeaderCell.fromJson(array.optJSONObject(i));
			}
		}
	}

	/*
	 * Copy another headers to the tail of the current headers.
	 * The width of the given headers must be no larger than the current one.
	 */
	void mergeHeaders(HeaderRow src) {
		// If src has more slots than this row, nothing is copied.
		if (getWidth() < src.getWidth()) {
			return;
		}
		
		// Walks src from its last cell to its first. A cell spanning n columns clears n-1 slots on
		// the right and sits in the leftmost slot of its span. Example: width 5 with src [A,
		// B(span 2)] sets slot 4 to null, slot 3 to B and slot 2 to A, and leaves slots 0 and 1 as
		// they were.
		int tailIdx = headers.length - 1;
		for (int i = src.headers.length - 1; i >= 0; --i) {
			GridHeaderCell h = src.headers[i];
			for (int j = h.getColSpan() - 1; j > 0; --j) {
				headers[tailIdx] = null;
				--tailIdx;
			}
			headers[tailIdx] = h;
			--tailIdx;
		}
	}
	
	public int getWidth() {
		return headers.length;
	}
	
	public GridHeaderCell getHeader(int i) {
		return headers[i];
	}

}
