/*
 * A node container that also reports a threshold ID and parent key, and can clear its content.
 */
package com.ralrerix.android.filter.model;

public interface ContentNode extends NodeContainer {
     String getThresholdID();

     void clearContent();

     String getParentKey();
}
