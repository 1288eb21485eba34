/*
 * Wraps the cells of a JSON "items" array, each decoded by GridCell.fromJson and fetched by
 * position.
 */
package com.ralrerix.android.document;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public class ItemList implements Serializable {
    private GridCell[] values;

    public static ItemList fromJson(JSONObject jsObject) {
        ItemList itemList = new ItemList();
        itemList.parseItems(jsObject);
        return itemList;
    }

    private void parseItems(JSONObject jsObj) {
        if (jsObj == null) {
            return;
        }

        JSONArray itemArray = jsObj.optJSONArray("items");
        if (itemArray != null) {
            values = new GridCell[itemArray.length()];
            for (int i = 0; i < values.length; ++i) {
                // A non-object entry still yields a GridCell with default fields, because its
                // parseJson returns early on null.
                values[i] = GridCell.fromJson(itemArray.optJSONObject(i));
            }
        }
    }

    public GridCell getItem(int index) {
        // Null when no "items" array was read; an index outside the array throws
        // ArrayIndexOutOfBoundsException.
        return values == null ? null : values[index];
    }
}
