package com.ralrerix.android.filter.model;

import com.ralrerix.android.document.Element2;

import java.util.List;

/**
 * Table node with row and column titles, its row and column elements and per-column spans.
 */
public interface TableNode extends BaseNode {
     String getCaption();

     String getRowTitle();

     String getColumnTitle();

     double getRatio();

     int getPosition();

     double getScale();

     int[] getSpans();

     List<Element2> getRows();

     int getCount();

     int getSelectedRow();

     int getRowCount();

     int getColumnCount();

     List<Element2> getColumns();

     /**
      * setRows takes a list of elements, while setHeaders takes a plain string array.
      */
     void setRows(List<Element2> rows);

     void setHeaders(String[] headers);

     boolean isSorted();
}
