/*
 * Read interface to one grid or graph report node. It covers headers, cells, metrics and formats,
 * row and column sizes, paging and incremental-fetch windows, lock, sort and outline flags, and
 * visualization, style and graph data. Values are addressed by row, key and column, while header
 * rows, metrics and formats are reached by index. Traversal goes through paired moveToFirst and
 * moveToNext methods for rows and values, each returning a flag. setGraphData is the only setter.
 */
package com.ralrerix.android.filter.model;

import android.util.SparseBooleanArray;

import com.ralrerix.android.document.ControlTargetInfo;
import com.ralrerix.android.document.DossierLink;
import com.ralrerix.android.document.DrillInfo;
import com.ralrerix.android.document.FormElement;
import com.ralrerix.android.document.GridCell;
import com.ralrerix.android.document.GridHeaders;
import com.ralrerix.android.document.HeaderRow;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public interface ReportState extends BaseNode {
     boolean isRowHeadersLocked();

     boolean isCollapsed();

     int getBorderWidth();

     int getRowScenario();

     int getDepth();

     GridCell getCell(int row, int column);

     JSONObject getVisProps();

     boolean isHorizontal();

     int getSliceID();

     boolean isScrollable();

     HeaderRow getFirstCell();

     /**
      * Cell, column and value maps are all keyed by string; the column and value maps hold a list
      * for each key.
      */
     Map<String, ControlTargetInfo> getCellMap();

     int getOffset(int index);

     int getSpan();

     GridCell getRange();

     int getRowCount();

     int getRowHeight();

     boolean isDatasetValid();

     HeaderRow getCurrentRowHeaders();

     ArrayList<ControlTargetInfo> getCells();

     JSONObject getStyleJson();

     int getPriority();

     JSONArray getThProps();

     FormElement getMetric(int index);

     Map<String, ArrayList<DrillInfo>> getColumnMap();

     boolean isSet(int index);

     HeaderRow getFirst(int index);

     GridHeaders getRowHeaders();

     Map<String, ArrayList<DossierLink>> getValues();

     /**
      * hasValue, getStringValue and getLongValue share the same (row, key, column) addressing, so
      * a triple checked here can then be read with either getter.
      */
     boolean hasValue(int row, String key, int column);

     String getStringValue(int row, String key, int column);

     String getGraphData();

     long getLongValue(int row, String key, int column);

     boolean isReport();

     boolean isOutlineMode();

     boolean isRemoveExtraColumn();

     int getColSize();

     int getCount();

     HeaderRow getLast(int index);

     int compare(String first, String second);

     int indexOf(String key);

     int getColScenario();

     String getVisualizationStyle();

     void setGraphData(String data);

     int getSize(int index);

     int getPage();

     int getRowSize();

     int getCurrentIndex();

     boolean isSorted();

     int getMinCount();

     int getOrder();

     FormElement getFormat(int index);

     String getTitle();

     int getIncrementalFetchRowCount();

     int getRowBegin();

     int getRowsPerPage();

     /**
      * An Android SparseBooleanArray keyed by int, so any row not stored in it reads as false
      * through get.
      */
     SparseBooleanArray getMarkedRows();

     int getHeight();

     Map<String, Integer> getTypeMap();

     boolean moveToFirstValue();

     boolean isSelectable();

     boolean hasLockedRowHeaders();

     boolean isHidden();

     boolean isLocked();

     boolean moveToNextValue();

     boolean moveToNextRow();

     boolean moveToFirstRow();

     boolean contains(String key);

     /** Rows auto-fit their content ("afc"), so the grid keeps a minimum row height. */
     boolean isAutoFitContent();

     /** Incremental fetch of columns: the first column of this block ("bb") and the total column count ("tc"). */
     int getIncrementalFetchColBegin();

     int getIncrementalFetchColCount();
}
