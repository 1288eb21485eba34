package com.ralrerix.android.filter.model;

/**
 * A node container with a count and a current panel key, whose key and change-non-current-panel flag can be set.
 */
public interface ControlGroup extends NodeContainer {
     int getCount();

     String getCurrentPanelKey();

     boolean isActive();

     void setChangeNonCurrentPanelEnabled(boolean enabled);

     void setCurrentPanelKey(String key);
}
