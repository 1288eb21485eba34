package com.ralrerix.android.filter.model;

/**
 * A control node with a number format: its format mask and decimal places.
 */
public interface LabelNode extends MessageNode {
     int getDecimalPlaces();

     String getFormatMask();
}
