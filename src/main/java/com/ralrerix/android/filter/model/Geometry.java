/*
 * Read-only view of a positioned element: its edges, size and z-order, its parent geometry, named
 * string and long properties, and a JSON form.
 */
package com.ralrerix.android.filter.model;

import java.io.Serializable;

import org.json.JSONObject;

public interface Geometry extends Serializable {
     Geometry getParent();

     JSONObject toJson();

     int getZIndex();

     int getLeft();

     int getWidth();

     int getHeight();

     boolean hasProperty(String name);

     String getProperty(String name);

     long getLongProperty(String name);

     int getTop();

     boolean isSet(String name);
}
