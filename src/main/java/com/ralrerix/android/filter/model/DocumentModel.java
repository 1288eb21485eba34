package com.ralrerix.android.filter.model;

import com.ralrerix.android.document.Viewport;

import java.io.Serializable;
import java.util.List;

/**
 * Serializable document layout: formatted nodes, controls and settings, with lookup by key.
 */
public interface DocumentModel extends Serializable {
     LayoutElement getProperty(String key, String name);

     List<FormattedNode> getLayouts();

     FormattedNode findNode(String key);

     int getSelectedDocViewIndex();

     DocumentSettings getDocument();

     List<Viewport> getDocViews();

     boolean isLoaded();

     /** The info window stored under the control key in the named layout or panel; null when there is none. */
     LayoutElement findInfoWindowByKeys(String key, String value);
}
