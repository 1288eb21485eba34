package com.ralrerix.android.filter.model;

import com.ralrerix.android.data.validation.DictionaryInfo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Layout element with text styling: font, color, size, spacing and alignment.
 */
public interface FormattedNode extends LayoutElement {
     void setExpanded(boolean expanded);

     boolean isBold();

     HashMap<String, DictionaryInfo> getStyles();

     float getMargin();

     String getColor();

     boolean isExpanded();

     /**
      * Alignment is reported with the DocOrientation type, whose codes run from 1 to 3.
      */
     DocumentSettings.DocOrientation getAlignment();

     boolean isItalic();

     double getFontSize();

     float getLineHeight();

     float getPadding();

     String getFontName();

     boolean isUnderlined();

     HashMap<String, ArrayList<LayoutElement>> getFontMap();

     boolean isStriked();

     String getTitle();

     LayoutElement getElement(String key);
}
