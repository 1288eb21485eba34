/*
 * Serializable keyed item tied to a group-by unit. It is filled from JSON either whole, where it
 * may throw JSONException, or at an index.
 */
package com.ralrerix.android.filter.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public interface KeyedItem extends Serializable {
     String getKey();

     LayoutInfo getGbUnit();

     void parseJson(JSONObject json) throws JSONException;

     void parseJsonAt(JSONObject json, int index);
}
