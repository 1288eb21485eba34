package com.ralrerix.android.filter.model;

import java.io.Serializable;
import java.util.List;

/**
 * A collection of keyed items; clone is narrowed to return an ItemList.
 */
public interface ItemList extends Serializable, BaseNode {
     ItemList clone();

     KeyedItem findItem(String key);

     List<KeyedItem> getItems();

     int getSize();

     boolean pageByTreeHasBeenBuilt();

     KeyedItem getItem(int index);

     void clear();

     /** After its layout loaded again: the page-by tree built from the items is rebuilt on next use. */
     void refresh();
}
