package com.ralrerix.android.filter.model;

/**
 * A layout element with locked and marked flags.
 */
public interface FlagNode extends LayoutElement {
     boolean isLocked();

     boolean isMarked();
}
