/*
 * Read-only description of a control node. It covers the targets it drives (target keys, info
 * window target, result set), its style and layout modes, how selections behave (multi, include,
 * show all, search on server), and the action, message, warning and confirmation settings it
 * carries.
 */
package com.ralrerix.android.filter.model;

import java.util.List;

/**
 * Control definition with its keys, style, layout and selection flags, along with its dismissal state.
 */
public interface MessageNode extends LayoutElement {
     boolean isShowElementCount();

     boolean isShowAll();

     List<String> getTargetKeys();

     boolean isHorizontal();

     boolean isDismissed();

     boolean needsConfirmation();

     boolean isWarning();

     String getResultSetId();

     int getControlStyle();

     String getAttributeName();

     boolean isSearchOnServer();

     String getAction();

     String getDisplayText();

     int getItemWidthMode();

     int getActionType();

     String getControlKeyContext();

     boolean isRepeatable();

     String getMessage();

     int getSelectionColor();

     /**
      * The only setter here, so dismissal is the one state a caller can change through this
      * interface.
      */
     void setDismissed(boolean dismissed);

     String getControlKey();

     int getSubsequentAction();

     boolean isMulti();

     int getHeightMode();

     boolean isInclude();

     int getControlType();

     int getResultSetType();

     String getInfowindowTarget();

     String getTitle();

     boolean isDocked();

     boolean isButtonMode();

     boolean isMultiColumn();
}
