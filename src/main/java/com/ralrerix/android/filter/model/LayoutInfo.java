package com.ralrerix.android.filter.model;

import com.ralrerix.android.document.Element2;
import com.ralrerix.android.document.ObjectIdentity;

import java.io.Serializable;
import java.util.List;

/**
 * Loaded range and selected index of a group-by unit, together with its elements and target.
 */
public interface LayoutInfo extends Serializable {
     int getStartIndex();

     int getEndIndex();

     boolean isResizable();

     Element2 getElement();

     List<Element2> getElements();

     ObjectIdentity getTarget();

     boolean isFloating();

     int getTop();

     int getSelectedIndex();

     /**
      * setSelectedIndex is the only setter; everything else here is read-only through this interface.
      */
     public void setSelectedIndex(int index);
}
