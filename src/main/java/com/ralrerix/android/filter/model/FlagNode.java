package com.ralrerix.android.filter.model;

/**
 * A layout element with horizontal and marked flags.
 */
public interface FlagNode extends LayoutElement {
     boolean isHorizontal();

     boolean isMarked();
}
