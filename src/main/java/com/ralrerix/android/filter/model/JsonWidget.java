/*
 * A layout element with a title that can be written back out as JSON.
 */
package com.ralrerix.android.filter.model;

import org.json.JSONObject;

public interface JsonWidget extends LayoutElement {
     JSONObject toJson();

     String getTitle();
}
