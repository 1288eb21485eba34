package com.ralrerix.android.filter.model;

import com.ralrerix.android.document.Element2;
import com.ralrerix.android.document.ObjectIdentity;

import java.io.Serializable;
import java.util.List;

/**
 * Edge positions of a laid-out item together with its related elements and document identity.
 */
public interface LayoutInfo extends Serializable {
     int getBottom();

     int getLeft();

     boolean isResizable();

     Element2 getElement();

     List<Element2> getElements();

     ObjectIdentity getDocument();

     boolean isFloating();

     int getTop();

     int getRight();

     /**
      * setPriority is the only setter; everything else here is read-only through this interface.
      */
     public void setPriority(int priority);
}
