/*
 * Adds maximum sizes and the grow, shrink and hide-when-empty sizing flags to a layout element.
 */
package com.ralrerix.android.filter.model;

public interface FlaggedNode extends LayoutElement {
     int getMaxWidth();

     boolean canShrink();

     boolean canGrowHorizontal();

     int getMaxHeight();

     boolean isHideIfEmpty();

     boolean canShrinkHorizontal();

     boolean canGrow();
}
