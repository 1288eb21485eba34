/*
 * Serializable node of a filter tree that is filled from JSON by parseJson and linked upward
 * through its parent and container. It exposes its key, layout key, bounds, visibility, read-only
 * and data-loaded state.
 */
package com.ralrerix.android.filter.model;

import java.io.Serializable;

import org.json.JSONObject;

public interface BaseNode extends Serializable {
     void parseJson(JSONObject json);

     boolean isVisible();

     ContainerNode getContainer();

     BaseNode getParent();

     DocumentSettings getDocumentSettings();

     String getKey();

     LayoutElement getBounds();

     String getLayoutKey();

     boolean isDataLoaded();

     int getWid();

     public boolean isReadOnly();
}
