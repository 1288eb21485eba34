package com.ralrerix.android.filter.model;

/**
 * A flagged node with a title and layout XML whose loaded and changed state can be set.
 */
public interface TitledControl extends FlaggedNode {
     boolean isLoaded();

     String getLayoutXML();

     void setLoaded(boolean loaded);

     void setHasChanged(boolean changed);

     String getTitle();

     boolean hasChanged();

     /** The control's node key (Commander.applyControlValue looks its info window and nodes up by it). */
     String getKey();
}
