package com.ralrerix.android.filter.model;

import java.io.Serializable;

/**
 * Serializable element with a node type, a section type and a format.
 */
public interface LayoutElement extends Serializable {
     boolean isSelected();

     NodeType getType();

     boolean isVisible();

     SectionType getSectionType();

     String getParentKey();

     boolean isChecked();

     String getNodeKey();

     Geometry getAttribute(String name);

     Geometry getFormat();

     int getOrder();
}
