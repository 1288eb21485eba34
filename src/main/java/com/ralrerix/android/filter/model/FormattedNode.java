package com.ralrerix.android.filter.model;

import com.ralrerix.android.data.validation.DictionaryInfo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Layout element of a page layout: page size, display flags, zoom factor, orientation and units.
 */
public interface FormattedNode extends LayoutElement {
     void setLoaded(boolean loaded);

     boolean isUsePageWidthAsLayoutWidth();

     HashMap<String, DictionaryInfo> getTransactionDefMap();

     float getPageHeight();

     String getVisGridKey();

     boolean isLoaded();

     /**
      * Orientation is reported with the DocOrientation type, whose codes run from 1 to 3.
      */
     DocumentSettings.DocOrientation getOrientation();

     boolean isDisplayPageByBar();

     double getZoomFactor();

     float getLineHeight();

     float getPageWidth();

     String getVisName();

     boolean isInfoWindow();

     HashMap<String, ArrayList<LayoutElement>> getMapTargetToControlNodes();

     boolean isDisplayRepromptIcon();

     String getTitle();

     LayoutElement getElement(String key);
}
