/*
 * Adds to a filter node its data set and attribute identity, a numeric minimum and maximum,
 * function, condition and calculation settings, spans, and setters for headers and rows. The full
 * and current element lists are read separately.
 */
package com.ralrerix.android.filter.model;

import com.ralrerix.android.document.Element2;

import java.util.List;

/**
 * Filter node with its elements, current elements, selected indexes and filter settings.
 */
public interface TableNode extends BaseNode {
     String getDataSetId();

     String getSearchForms();

     String getAttributeID();

     double getMaxValue();

     int getWhichFunction();

     double getMinValue();

     int[] getSpans();

     List<Element2> getCurrentElements();

     int getCount();

     int getMetricConditionType();

     int getFunctionType();

     int getCalFlags();

     List<Element2> getElements();

     void setRows(List<Element2> rows);

     void setHeaders(String[] headers);

     boolean isSorted();
}
