package com.ralrerix.android.filter.model;

/**
 * A layout element with a row and column position and several display flags.
 */
public interface FlaggedNode extends LayoutElement {
     int getColumn();

     boolean isDirty();

     boolean isOpen();

     int getRow();

     boolean isHighlighted();

     boolean isPinned();

     boolean isFocused();
}
