package com.ralrerix.android.filter.model;

import java.io.Serializable;

/**
 * Serializable element with a node type, a section style and geometry.
 */
public interface LayoutElement extends Serializable {
     boolean isSelected();

     NodeType getType();

     boolean isVisible();

     SectionType getStyle();

     String getLabel();

     boolean isChecked();

     String getText();

     Geometry getAttribute(String name);

     Geometry getGeometry();

     int getOrder();
}
