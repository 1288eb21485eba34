package com.ralrerix.android.filter.model;

/**
 * A flagged node with a title and hint whose checked and selected state can be set.
 */
public interface TitledControl extends FlaggedNode {
     boolean isExpanded();

     String getHint();

     void setChecked(boolean checked);

     void setSelected(boolean selected);

     String getTitle();

     boolean isEditable();

     /** The control's node key (Commander.applyControlValue looks its info window and nodes up by it). */
     String getKey();
}
