/*
 * Parses the "items" array of a JSON object into rows, one ItemList each, and getCell reads a cell
 * by row and column.
 */
package com.ralrerix.android.document;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public class Grid implements Serializable {

	static Grid fromJson(JSONObject gridJson) {
		Grid grid = new Grid();
		grid.parseRows(gridJson);
		return grid;
	}

	private ItemList rows[];

	private void parseRows(JSONObject gridJson) {
		if (gridJson == null) {
			return;
		}
		JSONArray array = gridJson.optJSONArray("items");
		if (array != null) {
			rows = new ItemList[array.length()];
			for (int i = 0; i < rows.length; i++) {
				rows[i] = ItemList.fromJson(array.optJSONObject(i));
			}
		}
	}

	/**
	 * row must lie in 0..getSize()-1; with no parsed rows the array is null and this throws.
	 */
	public GridCell getCell(int row, int col) {
		return rows[row].getItem(col);
	}

	int getSize() {
		return rows == null ? 0 : rows.length;
	}
}
