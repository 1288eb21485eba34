package com.ralrerix.android.filter.model;

/**
 * A node container with a count and a description, whose active state and label can be set.
 */
public interface ControlGroup extends NodeContainer {
     int getCount();

     String getDescription();

     boolean isActive();

     void setActive(boolean active);

     void setLabel(String label);
}
