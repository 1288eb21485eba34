package com.ralrerix.android.filter.model;

/**
 * A message node shown as text, with a caption and a line count.
 */
public interface LabelNode extends MessageNode {
     int getLineCount();

     String getCaption();
}
