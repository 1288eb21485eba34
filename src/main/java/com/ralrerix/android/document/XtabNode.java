/*
 * Parses a crosstab node's JSON into headers, titles, grid values, CSS keys and paging counters,
 * then serves them to renderers through getters, cursor-style iteration and style lookups.
 * parseJson clears state with resetState and then runs parseNodeJson, which reads the model only
 * when the input has no "eg" key and the visualization is not the heat-map style. moveToFirstRow
 * and moveToNextRow move rowCursor and merge each header row into currentRowHeaders.
 * moveToFirstValue and moveToNextValue move colCursor, and getRange reads the cell at both
 * cursors. Style getters load styles from the parent container on first use and fall back to
 * StyleDefaults when a layer or property is missing.
 */
package com.ralrerix.android.document;

import android.util.SparseBooleanArray;

import com.ralrerix.android.filter.model.ContainerNode;
import com.ralrerix.android.filter.model.Geometry;
import com.ralrerix.android.filter.model.ReportState;
import com.ralrerix.android.utils.StyleUtils;
import com.ralrerix.android.utils.logging.MstrLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A node that represents a crosstab.
 */
public class XtabNode extends BaseNode implements ReportState, com.ralrerix.android.document.model.WidgetNode {

    private static final long serialVersionUID = 4136809876852307470L;
    /**
     * Cell values; readModel turns its getSize() into rowSize, and getRange and getCell read cells
     * from it.
     */
    private Grid            gridValues;
    /**
     * Widths of the value columns; readModel turns the array length into colSize, so a model
     * without them gives no columns to iterate.
     */
    private ColumnWidth[]   gridColWidths;
    /**
     * Created once by moveToFirstRow and then merged with each visited header row, so it holds the
     * accumulated headers for the row at rowCursor.
     */
    private HeaderRow       currentRowHeaders;
    /**
     * Column position read by getRange; moveToFirstValue resets it to 0 and moveToNextValue
     * advances it.
     */
    private int             colCursor;
    /**
     * Row position shared by the row iterators, isSet, getFirstCell and getRange.
     */
    private int             rowCursor;
    private int             rowSize;
    private int             colSize;
    /**
     * Set to false when parseNodeJson gets null input or an "eg" key. isDatasetValid reports it,
     * and it decides whether readModel runs.
     */
    private boolean         valid = true;
    private int             windowID;
    private int             sliceID;
    private boolean         mIsReport;
    private GridHeaders     rowHeaders;
    private GridHeaders     colHeaders;
    
    private boolean         showTitles;
    private TitleList       rowTitles;
    private TitleList       colTitles;
    private boolean         removeExtraColumn;
    private int             rowSubPos;
    private int             colSubPos;
    
    private ColumnWidth[]   titleColWidths;
    
    private boolean         autoFitContent;
    private boolean         autoFitWindow;
    private boolean         clipOverflow;
    /**
     * Read with optDouble, so an absent key leaves NaN here, which getRowHeight turns into 0.
     */
    private double          rowHeight;
    private int             lockedHeaderValue;
    private CssStyles       styles;
    private String[]        cssKeys;
    private String          graphData;
    private String          visulizationStyle;
    
    private String          mDatasetErrmsg;
    
    /**
     * Accumulator returned by getFirstCell. It is created lazily and merged with the row at
     * rowCursor on every call.
     */
    private HeaderRow hiddenRowHeaders;

    /**
     * Keys are the "o" values of the "marked" entries, with -1 when an entry has none. Stays null
     * when the model has no "marked" array.
     */
    private SparseBooleanArray mMarkedRows;
    private JSONArray   thProps;

    private JSONObject  selectionJson;
    private int         mSelectionColor = -1;   // -1 means not set
    
    private boolean lockRowHeader;
    private boolean lockColHeader;
    private boolean mergeRowHeader;
    private boolean mergeColHeader;
    
    /**
     * resetState and readModel both default the two scenarios to 2 and 1. Only the "RowScenario"
     * and "ColumnScenario" keys replace those defaults.
     */
    private int mRowScenario;
    private int mColScenario;
    
    /////////// incremental fetch //////////////////////
    
    private int     incrementalFetchRowBegin;
    private int     incrementalFetchRowsPerPage;
    private int     incrementalFetchRowCount;

    private int     incrementalFetchColBegin;
    private int     incrementalFetchColsPerPage;
    private int     incrementalFetchColCount;
    private boolean isOutlineMode;
    
    ////////////////////////////////////////////////////
    
    private String  modelDataString;

    private JSONObject  mDataset;
    
    private JSONObject  visProps;
    private JSONObject  iwProps;
    

    /**
     * Reinitializes state of the class (in-between state reading).
     */
    private void resetState() {
        // selectionJson, mMarkedRows, hiddenRowHeaders, lockedHeaderValue and mSelectionColor are
        // not touched here. They keep their prior values until new input sets them.
        valid = true;
        windowID = 0;
        sliceID = 0;
        rowHeaders = null;
        colHeaders = null;
        
        rowTitles = null;
        colTitles = null;
        titleColWidths = null;
        gridValues = null;
        gridColWidths = null;
        
        autoFitContent = false;
        autoFitWindow = false;
        clipOverflow = false;
        rowHeight = 0;
        cssKeys = null;
        
        incrementalFetchColBegin = 0;
        incrementalFetchColCount = 0;
        incrementalFetchColsPerPage = 0;
        incrementalFetchRowBegin = 0;
        incrementalFetchRowCount = 0;
        incrementalFetchRowsPerPage = 0;
        
        graphData = null;
        showTitles = false;
        removeExtraColumn = false;
        rowSubPos = 0;
        colSubPos = 0;
        rowSize = 0;
        colSize = 0;
        rowCursor = 0;
        colCursor = 0;
        currentRowHeaders = null;
        styles = null;
        
        lockRowHeader = false;
        lockColHeader = false;
        mergeRowHeader = false;
        mergeColHeader = false;
        mRowScenario = 2;
        mColScenario = 1;
    }

    /**
     * Reads CSS keys information, and stores the list in cssKeys member.
     */
    private void parseCssKeys(JSONArray cssInfo) {
        // Null or empty input leaves cssKeys as it was, which after resetState is null, so
        // getDepth reports 0.
        if (null == cssInfo || 0 == cssInfo.length()) {
            return;
        }

        cssKeys = new String[cssInfo.length()];

        // Position matters: the style getters look up cssKeys[index], so entry i here is the "n"
        // name of the i-th css entry.
        for (int i = 0; i < cssKeys.length; i++) {
            cssKeys[i] = cssInfo.optJSONObject(i).optString("n");
        }
    }

    
    /**
     * Two-level lookup: aKey selects an object in styles, and anIndex selects a nested object
     * inside it. A missing level at either step gives null. styles is dereferenced without a
     * check, so callers run ensureStyles first.
     */
    private JSONObject getStyleObject(String aKey, String anIndex) {
        // XtabStyles is a map of cssKeys -> object
        JSONObject stylesObj = styles.getStyle(aKey);
        if (stylesObj == null) {
            return null;
        }

        // the object returned by map(cssKeys[index]) contains the key-value pairs for various
        // styles for that particular key
        return stylesObj.optJSONObject(anIndex);
    }

    
    private void readModel(JSONObject aModel) {
        JSONObject anObj;

        // The three sections are read first because colSize and rowSize below are derived from the
        // arrays they fill.
        anObj = aModel.optJSONObject("ghs");
        readHeaders(anObj);
        
        anObj = aModel.optJSONObject("gts");
        readTitles(anObj);
        
        anObj = aModel.optJSONObject("gvs");
        readGridValues(anObj);

        autoFitContent = aModel.optBoolean("afc");
        autoFitWindow = aModel.optBoolean("afw");
        clipOverflow = aModel.optBoolean("co");
        rowHeight = aModel.optDouble("rh");
        lockedHeaderValue = aModel.optInt("lhv");

        JSONArray keyArr = aModel.optJSONArray("css");
        parseCssKeys(keyArr);

        JSONObject incrObj = aModel.optJSONObject("rw");
        readIncrementalFetch(incrObj);
        
        // Example: three column widths and a grid of size 10 give colSize 3 and rowSize 10; a
        // missing "gvs" leaves both at 0.
        colSize = (gridColWidths == null) ? 0 : gridColWidths.length;
        rowSize = (gridValues == null) ? 0 : gridValues.getSize();
        mRowScenario = 2;
        if(aModel.has("RowScenario")) {
            mRowScenario = aModel.optInt("RowScenario");
            
        }
        mColScenario = 1;
        if(aModel.has("ColumnScenario")) {
            mColScenario = aModel.optInt("ColumnScenario");
        }
        // Each entry's "o" value becomes a key set to true. Repeated values collapse into one key,
        // and entries without "o" share the key -1.
        JSONArray markedArr = aModel.optJSONArray("marked");
        if (markedArr != null) {
            int markedCount = markedArr.length();
            mMarkedRows = new SparseBooleanArray(markedCount);
            for (int i=0; i<markedCount; ++i) {
                JSONObject baseObj = markedArr.optJSONObject(i);
                int axis = baseObj.optInt("o", -1);
                
                mMarkedRows.put(axis, true);
            }
        }
    }

    /**
     * Reads headers from the given JSONObject.
     * @param aGhsObj The 'ghs' object
     */
    private void readHeaders(JSONObject aGhsObj) {
        // A missing "ghs" object leaves rowHeaders and colHeaders null, which the header getters
        // report as 0 or false.
        if (aGhsObj == null) {
            return;
        }
        
        rowHeaders = GridHeaders.fromJson(aGhsObj.optJSONObject("rhs"));
        colHeaders = GridHeaders.fromJson(aGhsObj.optJSONObject("chs"));
        
        // selectionJson is replaced only when a "selection" key is present; otherwise the previous
        // value stays.
        if (aGhsObj.has("selection")) {
            selectionJson = aGhsObj.optJSONObject("selection");
        }
    }
    
    private void readIncrementalFetch(JSONObject aRwObj) {
        // A missing "row" or "col" object leaves those counters at the zeros set by resetState.
        // Inside them, absent keys read as 0 through optInt.
        if (aRwObj == null) {
            return;
        }
        
        JSONObject anObj = aRwObj.optJSONObject("row");
        if (anObj != null) {
            incrementalFetchRowBegin = anObj.optInt("bb");
            incrementalFetchRowsPerPage = anObj.optInt("bc");
            incrementalFetchRowCount = anObj.optInt("tc");
        }

        anObj = aRwObj.optJSONObject("col");
        if (anObj != null) {
            incrementalFetchColBegin = anObj.optInt("bb");
            incrementalFetchColsPerPage = anObj.optInt("bc");
            incrementalFetchColCount = anObj.optInt("tc");
        }
    }
    
    /**
     * Reads title-related information.
     */
    private void readTitles(JSONObject aGtsObject) {
        // Without "gts" the titles stay null, so the map builders return empty maps and getCount
        // returns 0.
        if (aGtsObject == null) {
            return;
        }
        
        showTitles = aGtsObject.optBoolean("show");
        removeExtraColumn = aGtsObject.optBoolean("rec");
        rowSubPos = aGtsObject.optInt("rowSubPos");
        colSubPos = aGtsObject.optInt("colSubPos");
        rowTitles = TitleList.fromJsonArray(aGtsObject.optJSONArray("row"));
        colTitles = TitleList.fromJsonArray(aGtsObject.optJSONArray("col"));
        titleColWidths = ColumnWidth.fromJsonArray(aGtsObject.optJSONArray("cws"));
    }

    /**
     * Reads information related to grid values.
     */
    private void readGridValues(JSONObject aGvsObject) {
        if (aGvsObject == null) {
            return;
        }
        
        gridValues = Grid.fromJson(aGvsObject);
        gridColWidths = ColumnWidth.fromJsonArray(aGvsObject.optJSONArray("cws"));
    }

	@Override
	public int getIncrementalFetchColBegin() {
		return incrementalFetchColBegin;
	}

	@Override
	public int getIncrementalFetchColCount() {
		return incrementalFetchColCount;
	}

	@Override
	public boolean isAutoFitContent() {
		return autoFitContent;
	}

	@Override
	public boolean isRowHeadersLocked() {
		return rowHeaders != null && rowHeaders.isLock();
	}

	@Override
	public boolean isCollapsed() {
		return colHeaders != null && colHeaders.isMerge();
	}

	@Override
	public int getBorderWidth() {
		return colHeaders == null ? 0 : colHeaders.getHeaderRowCount();
	}

	@Override
	public int getRowScenario() {
		return mRowScenario;
	}

	@Override
	public int getDepth() {
		return cssKeys == null ? 0 : cssKeys.length;
	}

	@Override
	public JSONObject getVisProps() {
		return visProps;
	}

	/** The widget's visualization properties ("vp"), e.g. the map widget's settings. */
	@Override
	public JSONObject getWidgetProperties() {
		return visProps;
	}

	@Override
	public boolean isScrollable() {
		return colHeaders != null && colHeaders.hasMetrics();
	}

	/**
	 * Without row headers, a fresh empty HeaderRow(0) replaces hiddenRowHeaders on each call.
	 * Otherwise the accumulator is sized from the width of the row at rowCursor when it is first
	 * created. It is then merged with that row, so repeated calls keep folding rows into the same
	 * object.
	 */
	@Override
	public HeaderRow getFirstCell() {
		HeaderRow currentRow;
		if (rowHeaders == null) {
			currentRow = new HeaderRow(0);
			hiddenRowHeaders = currentRow;
		} else {
	        currentRow = rowHeaders.getHeaderRow(rowCursor);
	        if (hiddenRowHeaders == null) {
	        	hiddenRowHeaders = new HeaderRow(currentRow.getWidth());
	        }
	        hiddenRowHeaders.mergeHeaders(currentRow);
		}
        return hiddenRowHeaders;
	}

	@Override 	
	public Map<String, ControlTargetInfo> getCellMap() {
		
		// Row titles are walked before column titles, and HashMap.put replaces earlier values, so
		// a key present in both ends up with the column title's selector parameter. A title with
		// an empty id adds one entry per element, keyed by the element's object id. A title with
		// an id adds one entry keyed by that id.
		Map<String, ControlTargetInfo> keyMap = new HashMap<String, ControlTargetInfo>();

		ControlTargetInfo bp;  
		Element2 elem;
		FormElement fele;
		int size;

		if (rowTitles != null) {
			for (int i = 0; i < rowTitles.getTitleCount(); i++) {
				fele = rowTitles.getTitle(i);
				bp = fele.getSelectorParameter(); 

				if (fele.getId().isEmpty()) {
					size = fele.getElementCount();
					for (int j = 0; j < size; j++)  {
						elem = fele.getElement(j);
						keyMap.put(elem.getObjectId(), bp);
					}
				} else {
					keyMap.put(fele.getId(), bp); 
				}
			}
		}

		if (colTitles != null) {
			for (int i = 0; i < colTitles.getTitleCount(); i++) {
				fele = colTitles.getTitle(i);
				bp = fele.getSelectorParameter(); 

				if (fele.getId().isEmpty()) {
					size = fele.getElementCount();
					for (int j = 0; j < size; j++)  {
						elem = fele.getElement(j);
						keyMap.put(elem.getObjectId(), bp);
					}
				} else {
					keyMap.put(fele.getId(), bp); 
				}
			}
		}

		return keyMap; 
	}
	
	@Override
	public int getCurrentIndex() {
		// A value other than -1 in mSelectionColor skips the style lookup.
		if (mSelectionColor != -1) {
			return mSelectionColor;
		}
		
		if (styles == null) {
			ensureStyles();
		}
		// Reads "SelectorSelectionColor" from the style keyed "sc_" plus nodeKey; a missing style
		// gives 0.
		JSONObject obj = styles.getStyle("sc_" + nodeKey);
		int selectionColor = obj == null ? 0 : obj.optInt("SelectorSelectionColor"); 
		return selectionColor;
	}

	@Override
	public int getSpan() {
        // Uses the FillColor from the node's format when present, else the StyleUtils default
        // color.
        Geometry geometry = nodeDef.getFormat();
        if (geometry.hasProperty("FillColor")) {
            return StyleUtils.readColor(null, geometry, "FillColor");
        }
        return StyleUtils.defaultColor(); 
	}

	@Override
	public GridCell getRange() {
		 // Unlike getCell, this does not catch IndexOutOfBoundsException, so both cursors must
		 // point inside the grid.
		 return gridValues.getCell(rowCursor, colCursor);
	}

	@Override
	public int getRowCount() {
		return colHeaders != null ? colHeaders.getMaxColumnCount(false) : 0;
	}

	@Override
	public int getRowHeight() {
		// Rounds half up for non-negative heights: 12.5 becomes 13 and 12.4 becomes 12. NaN casts
		// to 0.
		return (int)(rowHeight + 0.5);
	}

	@Override
	public boolean isSorted() {
		return rowHeaders != null && rowHeaders.isMerge();
	}

	@Override
	public HeaderRow getCurrentRowHeaders() {
		return currentRowHeaders;
	}
	
	@Override
	public ArrayList<ControlTargetInfo> getCells() {
		// Each title's selector parameter is added colSpan times, row titles first, then column
		// titles. A colSpan of 0 adds nothing.
		ArrayList<ControlTargetInfo> keyArry = new ArrayList<ControlTargetInfo>(); 
		
		ControlTargetInfo bp;  
		FormElement fele;
		
		if (rowTitles != null) {
			for (int i = 0; i < rowTitles.getTitleCount(); i++) {
				fele = rowTitles.getTitle(i);
				bp = fele.getSelectorParameter(); 
				
				for(int j=0; j<fele.getColSpan(); j++)
					keyArry.add(bp); 
			}
		}
		
		if (colTitles != null) {
			for (int i = 0; i < colTitles.getTitleCount(); i++) {
				fele = colTitles.getTitle(i);
				bp = fele.getSelectorParameter(); 
				
				for(int j=0; j<fele.getColSpan(); j++)
					keyArry.add(bp); 
			}
		}
		
		return keyArry; 		
	}
	
	@Override
	public JSONObject getStyleJson() {
		return selectionJson;
	}
	
	@Override
	public int getPriority() {
		return colTitles == null ? 0 : colTitles.getTitleCount();
	}
	
	@Override
	public JSONArray getThProps() {
		return thProps;
	}
	
	@Override
	public boolean isHorizontal() {
		return colHeaders == null ? false : colHeaders.isShow();
	}
	
	@Override
	public int getSliceID() {
		return sliceID;
	}

	@Override 	
	public Map<String, Integer> getTypeMap() {
		// Element j takes entry j of its title's default link index list, or 0 past the end of the
		// list. A title with an id takes entry 0, or 0 when the list is empty. Example: three
		// elements and the list [2, 5] give 2, 5 and 0.
		Map<String, Integer> keyMap = new HashMap<String, Integer>();

		Element2 elem;
		FormElement fele;
		int size, len;
		ArrayList<Integer> typeArr;
		
		if (rowTitles != null) {
			for (int i = 0; i < rowTitles.getTitleCount(); i++) {
				fele = rowTitles.getTitle(i);
				typeArr = fele.getDefaultLinkIndex(); 

				if (fele.getId().isEmpty()) {
					size = fele.getElementCount();
					for (int j = 0; j < size; j++)  {
						elem = fele.getElement(j);
						if( j < typeArr.size()) {
							keyMap.put(elem.getObjectId(), typeArr.get(j));
						} else {
							keyMap.put(elem.getObjectId(), 0);
						}						
					}
				} else {
					len = typeArr.size();
					int defaultType = 0;
					if ( len > 0 ) 
						defaultType = typeArr.get(0);
					
					keyMap.put(fele.getId(), defaultType); 
				}
			}
		}

		if (colTitles != null) {
			for (int i = 0; i < colTitles.getTitleCount(); i++) {
				fele = colTitles.getTitle(i);
				typeArr = fele.getDefaultLinkIndex(); 

				if (fele.getId().isEmpty()) {
					size = fele.getElementCount();
					for (int j = 0; j < size; j++)  {
						elem = fele.getElement(j);
						if( j < typeArr.size()) {
							keyMap.put(elem.getObjectId(), typeArr.get(j));
						} else {
							keyMap.put(elem.getObjectId(), 0); 
						}
					}
				} else {
					len = typeArr.size();
					int defaultType = 0;
					if ( len > 0 ) 
						defaultType = typeArr.get(0);
					
					keyMap.put(fele.getId(), defaultType); 
				}
			}
		}

		return keyMap; 
	}

	@Override
	public void parseNodeJson(JSONObject json) {
		// The base class parse runs before the null check, so it also receives null input.
		super.parseNodeJson(json);
		if ( null == json) {
			valid = false;
			return;
		}
		
		// Any "eg" key marks the dataset invalid, and its text is kept in mDatasetErrmsg.
		// optString gives an empty string when the key is absent.
		valid = json.has("eg") ? false : true;
	    mDatasetErrmsg = json.optString("eg");
		windowID = json.optInt("wid");
		sliceID = json.optInt("sid");
		mIsReport = json.optBoolean("isReport");
		
		// When "children" exists, its first element holds the model; otherwise the node JSON
		// itself is the model.
		JSONObject model = 
			json.has("children") ? json.optJSONArray("children").optJSONObject(0) : json;;
		visulizationStyle = json.optString("visName");
	    JSONObject styleObj = json.optJSONObject("xtabStyles");
	    // Styles are replaced only when "xtabStyles" is present. Otherwise they stay null after
	    // resetState and are fetched later by ensureStyles.
	    if (styleObj != null) {
	    	styles = CssStyles.fromJson(styleObj);
	    }
	    
		visProps = json.optJSONObject("vp");
		iwProps = json.optJSONObject("infoWindow");
		
		thProps = json.optJSONArray("th");
	
		// Heat-map visualizations and invalid datasets skip model parsing. That leaves headers,
		// titles and grid null and dataLoaded unchanged.
		if (valid && isNotHeatMap(visulizationStyle)) {
			readModel(model);
			// A node that brings its grid values is loaded; otherwise they are fetched on demand.
			dataLoaded = model.has("gvs");
		}
		// Both of these are read whatever the validity or visualization style.
		mDataset = json.optJSONObject("dcv");
        isOutlineMode = json.optBoolean("outlineMode");
	}

	@Override
	public Map<String, ArrayList<DrillInfo>> getColumnMap() {
        // Titles with no drill paths are skipped. For an id-less title, element j maps to path
        // list j only when that list exists and is non-empty; other elements are left out rather
        // than mapped to null. A title with an id maps to its first path list as is.
        Map<String, ArrayList<DrillInfo>> keyMap = new HashMap<String, ArrayList<DrillInfo>>();

		Element2 elem;
		FormElement fele;
		int size;
		ArrayList<ArrayList<DrillInfo>> paths;

		if (rowTitles != null) {
			for (int i = 0; i < rowTitles.getTitleCount(); i++) {
				fele = rowTitles.getTitle(i);
				paths = fele.getDrillPathsArray();

				if (paths == null || paths.size() == 0) continue;

				if (fele.getId().isEmpty()) {
					size = fele.getElementCount();
					for (int j = 0; j < size; j++) {
						elem = fele.getElement(j);
						if (j < paths.size()) {
							ArrayList<DrillInfo> p = paths.get(j);
							if (p != null && p.size() > 0)
								keyMap.put(elem.getObjectId(), p);
						}
					}
				} else {
					keyMap.put(fele.getId(), paths.get(0));
				}
			}

		}

		if (colTitles != null) {
			for (int i = 0; i < colTitles.getTitleCount(); i++) {
				fele = colTitles.getTitle(i);
				paths = fele.getDrillPathsArray();

				if (paths == null || paths.size() == 0) continue;

				if (fele.getId().isEmpty()) {
					size = fele.getElementCount();
					for (int j = 0; j < size; j++) {
						elem = fele.getElement(j);
						if (j < paths.size()) {
                            ArrayList<DrillInfo> p = paths.get(j);
                            if (p != null && p.size() > 0)
                                keyMap.put(elem.getObjectId(), p);
						}
					}
				} else {
					keyMap.put(fele.getId(), paths.get(0));
				}
			}
		}

		return keyMap;
	}
	
	@Override
	public int getCount() {
		return rowTitles == null ? 0 : rowTitles.getTitleCount();
	}
	
	@Override
	public int getColScenario() {
		return mColScenario;
	}
	
	@Override
	public String getVisualizationStyle() {
		return visulizationStyle;
	}
	
	@Override
	public void setGraphData(String data) {
		graphData = data;
	}

	@Override
	public boolean isDatasetValid() {
		return valid;
	}
	
	@Override
	public int getHeight() {
		// Returns the format's HeightMode as an int, or 0 when the property is absent.
		if (nodeDef.getFormat().hasProperty("HeightMode")) {
			return (int)(nodeDef.getFormat().getLongProperty("HeightMode"));
		} else {
			return 0;
		}
	}

	void setModelData(String modelData) {
		modelDataString = modelData;
	}
	
	@Override
	public int getRowSize() {
		return rowSize;
	}

	@Override
	public boolean isSelectable() {
		return colHeaders != null && colHeaders.isLock();
	}

	@Override
	public boolean isHidden() {
		return rowHeaders == null ? false : rowHeaders.isShow();
	}
	
	@Override
	public boolean contains(String theKey) {
		return nodeDef.getFormat().hasProperty(theKey);
	}

	@Override
	public String getTitle() {
		if (!dataLoaded) {
			isReadOnly();
		}
        // Escaping runs on every call and rewrites modelDataString. Repeated runs leave it
        // unchanged, because the escaped output has no unhandled control characters left.
        if (modelDataString != null) {
            escapeModelData();
        }
        return modelDataString;
	}
	
	@Override
	public int getMinCount() {
		// Passes true to getMaxColumnCount, while getRowCount passes false for the column headers.
		return rowHeaders == null ? 0 : rowHeaders.getMaxColumnCount(true);
	}
	
	@Override
	public boolean isLocked() {
		return rowHeaders != null && rowHeaders.hasMetrics();
	}

	@Override
	public int getOrder() {
		return rowHeaders == null ? 0 : rowHeaders.getHeaderRowCount();
	}

	@Override
	public int getPage() {
		// Returns the format's WidthMode as an int, or 0 when the property is absent.
		if (nodeDef.getFormat().hasProperty("WidthMode")) {
			return (int)(nodeDef.getFormat().getLongProperty("WidthMode"));
		} else {
			return 0;
		}
	}
	
	@Override
	public SparseBooleanArray getMarkedRows() {
		return mMarkedRows;
	}
	
	@Override
	public GridHeaders getRowHeaders() {
		return rowHeaders;
	}

	/** The number of attributes (row titles) on the rows. */
	public int getAttributeCount() {
		return rowTitles == null ? 0 : rowTitles.getTitleCount();
	}

	@Override
	public Map<String, ArrayList<DossierLink>> getValues() {
		
		// Same walk as getTypeMap, but missing entries map to null instead of 0. containsKey is
		// therefore true for every element, even one with no link list.
		Map<String, ArrayList<DossierLink>> keyMap = new HashMap<String, ArrayList<DossierLink>>();

		Element2 elem;
		FormElement fele;
		int size;
		ArrayList<ArrayList<DossierLink>> jarr; 
		ArrayList<DossierLink> jobj; 
		
		if (rowTitles != null) {
			for (int i = 0; i < rowTitles.getTitleCount(); i++) {
				fele = rowTitles.getTitle(i);
				jarr = fele.getLinkParametersForGrid(); 

				if (fele.getId().isEmpty()) {
					size = fele.getElementCount();
					for (int j = 0; j < size; j++)  {
						elem = fele.getElement(j);
						if( j < jarr.size()) {
							jobj = jarr.get(j);
							keyMap.put(elem.getObjectId(), jobj);
						} else {
							keyMap.put(elem.getObjectId(), null); 
						}						
					}
				} else {
					jobj = jarr.size() > 0 ? jarr.get(0) : null; 
					keyMap.put(fele.getId(), jobj); 
				}
			}
		}

		if (colTitles != null) {
			for (int i = 0; i < colTitles.getTitleCount(); i++) {
				fele = colTitles.getTitle(i);
				jarr = fele.getLinkParametersForGrid();

				if (fele.getId().isEmpty()) {
					size = fele.getElementCount();
					for (int j = 0; j < size; j++)  {
						elem = fele.getElement(j);
						if( j < jarr.size()) {
							jobj = jarr.get(j);
							keyMap.put(elem.getObjectId(), jobj);
						} else {
							keyMap.put(elem.getObjectId(), null); 
						}
					}
				} else {
					jobj = jarr.size() > 0 ? jarr.get(0) : null; 
					keyMap.put(fele.getId(), jobj); 
				}
			}
		}
		
		return keyMap; 
	}
	
	private boolean isNotHeatMap(String aStr) {
	    // equals is called on the literal, so a null style counts as not a heat map.
	    return !("HeatMapVisualizationStyle".equals(aStr));
	}

	@Override
	public boolean hasLockedRowHeaders() {
		return rowHeaders != null && rowHeaders.isLock();
	}
	
	@Override
	public String getGraphData() {
		return graphData;
	}

	@Override
	public boolean isReport() {
		return mIsReport;
	}

	@Override
	public boolean isOutlineMode() {
		return isOutlineMode;
	}
	
	@Override
	public boolean isRemoveExtraColumn() {
        return removeExtraColumn;
	}
	
    @Override
	public int getIncrementalFetchRowCount() {
    	return incrementalFetchRowCount;	
    }
        
    /**
     * Starts row iteration by setting rowCursor to 0 and merging row 0 into currentRowHeaders. It
     * pairs with moveToNextRow, as in for (boolean ok = moveToFirstRow(); ok; ok = moveToNextRow()).
     */
    @Override
	public boolean moveToFirstRow() {
    	rowCursor = 0;
		// currentRowHeaders is created only once, so restarting the iteration keeps merging into
		// the same object. Its width is the row headers' max column count, or the width of row 0
		// when that count is 0.
		if (currentRowHeaders == null && rowSize > 0) {
			if (getMinCount() > 0) {
				currentRowHeaders = new HeaderRow(getMinCount());
			} else {
				currentRowHeaders = new HeaderRow(rowHeaders.getHeaderRow(rowCursor).getWidth());
			}
		}
		// Row 0 is merged before the size check; advanceRowHeaders does nothing when there are no
		// header rows.
		advanceRowHeaders();
		return rowSize > 0;
    }
			
	@Override
    public boolean moveToNextRow() {
		// The cursor is incremented before the test. With rowSize 3, the calls return true at 1
		// and 2, then false at 3, and the cursor stays at 3.
		rowCursor++;
		if (rowCursor < rowSize) {
			advanceRowHeaders();
			return true;
		} else {
			return false;
		}
    }
	
	@Override
    public boolean moveToNextValue() {
		// No headers are merged on the column axis; after a false result, colCursor is at or past
		// colSize.
		colCursor++;
		return colCursor < colSize;
    }

	/**
	 * Column iteration pairs this reset to 0 with moveToNextValue, which advances. getRange reads the
	 * cell at the current rowCursor and colCursor.
	 */
	@Override
    public boolean moveToFirstValue() {
		colCursor = 0;
		return colSize > 0;
    }
	
	@Override
	public int getColSize() {
		return colSize;
	}
	
	@Override
	public int getSize(int anIndex) {
		// Columns at or past colHeaders' column count get width 0; colHeaders must be non-null.
		return anIndex < colHeaders.getColumnCount() ? colHeaders.getColumnWidth(anIndex) : 0;
	}
	
	@Override
	public boolean hasValue(int theStyle, String arg1, int arg2) {
		// styles is loaded from the parent container on first use.
		if (styles == null) {
			ensureStyles();
		}
		try {
			// theStyle indexes cssKeys. Only JSONException is caught, so a null cssKeys or an
			// out-of-range index propagates to the caller.
			JSONObject styles = getStyleObject(cssKeys[theStyle], arg1);
			// if some of the layers don't exist, return the default.
			if (styles == null) {
				return Boolean.parseBoolean(StyleDefaults.getPropertyDefault(arg2));
			}
			// getBoolean throws JSONException when the property is missing or not a boolean, and
			// that falls back to the parsed default string.
			return styles.getBoolean(StyleDefaults.getPropertyName(arg2));
							
		} catch (JSONException e) {
			return Boolean.parseBoolean(StyleDefaults.getPropertyDefault(arg2));
		}
	}
	
	@Override
	public FormElement getFormat(int anIndex) {
		// Negative or out-of-range indexes and missing row titles return null instead of throwing.
		return rowTitles != null && anIndex >= 0 && anIndex < rowTitles.getTitleCount() ? rowTitles.getTitle(anIndex) : null;	
	}

	
	@Override
	public int indexOf(String theKey) {
		// Reads theKey from the node's format as a pixel value through StyleUtils.
		return StyleUtils.readPixelProperty(null, nodeDef.getFormat(), theKey);
	}
	
	@Override
	public GridCell getCell(int anIndex, int anIndex2) {
		try { 
			return gridValues.getCell(anIndex, anIndex2);
		} catch (IndexOutOfBoundsException ex) {
			// Out-of-range indexes are logged as ignored and returned as null.
			MstrLog.ignoreThrowable(ex);
		}
		return null;
	}

	@Override
	public long getLongValue(int index, String arg1, int arg2) {
		if (styles == null) {
			ensureStyles();
		}
		try {
			JSONObject styles = getStyleObject(cssKeys[index], arg1);
			// if some of the layers don't exist, return the default.
			if (styles == null) {
				// The default is a string parsed with Integer.parseInt and widened to long.
				return Integer.parseInt(StyleDefaults.getPropertyDefault(arg2));
			}
			return styles.getLong(StyleDefaults.getPropertyName(arg2));
							
		} catch (JSONException e) {
			return Integer.parseInt(StyleDefaults.getPropertyDefault(arg2));
		}
	}
	
	@Override
	public boolean isSet(int theRowCursor) {
		// Only the upper bound is checked. The cursor moves without merging headers into
		// currentRowHeaders, unlike moveToNextRow.
		if(theRowCursor >= rowSize)
			return false; 
		rowCursor = theRowCursor; 
		return true;
	}

	// Replaces control characters other than \b, \t, \n, \f and \r with \\u escapes.
	private void escapeModelData() {
		StringBuilder sb = new StringBuilder();
		int n = modelDataString.length();
		for (int i = 0; i < n; i++) {
			char c = modelDataString.charAt(i);
			switch (c) {
			case '"': // quotation mark
                sb.append(c);
                break;
            case '\\':
                sb.append(c);
                break;
            case '/':
                sb.append(c);
                break;
            case '\b':
                sb.append(c);
                break;
            case '\f':
                sb.append(c);
                break;
            case '\n':
                sb.append(c);
                break;
            case '\r':
                sb.append(c);
                break;
            case '\t':
                sb.append(c);
                break;
            default:
                if (c <= '\u001F') { //Control characters
                    // Pads the hex code to four digits: 0x01 gives "0001", and 0x1F gives "0001f",
                    // whose last four characters "001f" form the escape.
                    String t = "000" + Integer.toHexString(c);
                    sb.append("\\u" + t.substring(t.length() - 4));
                } else {
                    sb.append(c);
                }
			}
		}
		modelDataString = sb.toString();
	}

	@Override
	public HeaderRow getFirst(int theIndex) {
		// Accepts indexes 0 through rowSize inclusive; any other index, or missing row headers,
		// gives null.
		if(rowHeaders == null || theIndex < 0 || theIndex > rowSize)
			return null; 
		
		return rowHeaders.getHeaderRow(theIndex);
	}

	@Override
	public HeaderRow getLast(int theIndex) {
		if(colHeaders == null)
			return null;
		
		// There is no range check here; the index goes straight to colHeaders.
		return colHeaders.getHeaderRow(theIndex);
	}
	
	@Override
	public FormElement getMetric(int theIndex) {
		if(colTitles == null)
			return null;
		
		// There is no range check here; the index goes straight to colTitles.
		return colTitles.getTitle(theIndex);
	}

	@Override
	public int getOffset(int theIndex) {
		// Works like getSize for the row header columns; rowHeaders must be non-null.
		return theIndex < rowHeaders.getColumnCount() ? rowHeaders.getColumnWidth(theIndex) : 0;
	}
	
	private void advanceRowHeaders() {
		// Merges only when row headers exist, have rows and are shown. Otherwise currentRowHeaders
		// keeps what it already holds.
		if (rowHeaders != null && rowHeaders.getHeaderRowCount() != 0) {
			HeaderRow newRow = null;
			
			if (rowHeaders.isShow()) {
				newRow = rowHeaders.getHeaderRow(rowCursor);
				currentRowHeaders.mergeHeaders(newRow);
			}
		}
	}
	
	@Override
	public void parseJson(JSONObject theData) {
		// resetState runs first and clears the fields that parseNodeJson sets only when their keys
		// are present.
		resetState();
		parseNodeJson(theData);
	}

	/**
	 * Parses the styles for this key within the context of the given JSON styles data.
	 * @param json
	 */
	public void loadStyles(JSONObject json) {
        // Unlike ensureStyles, this applies json to the parent container first and always replaces
        // styles, even when they are already loaded.
        ContainerNode cNode = docDef.getDocument().getData().findSection(parentLayoutKey);
        cNode.applyJson(json);
        styles = cNode.getStyle(nodeKey);
	}

	public int getRowsPerPage() {
		// Value of the "bc" key in the "row" object of the model's "rw" entry; 0 when absent.
		return incrementalFetchRowsPerPage;
	}

	@Override
	public int compare(String style, String arg1) {
		if (styles == null) {
			ensureStyles();
		}
		JSONObject obj; 
		long result = 0;  
		try {
			// Looks up the nested object named style under the "r-cssDefault_" key for this node;
			// a missing layer or property gives 0. The long is cast to int, which keeps the low 32
			// bits: 4294967297 becomes 1.
			obj = getStyleObject("r-cssDefault_" + nodeDef.getNodeKey(), style);

			if (obj == null) {
				return 0; 
			}

			result = obj.getLong(arg1);
		} catch (JSONException e) {
			return 0; 
		}
		return (int) result;
	}
	
	private void ensureStyles() {
		// load styles from the parent container node
		if(styles == null) {
		      ContainerNode cNode = docDef.getDocument().getData().findSection(parentLayoutKey);
		      styles = cNode.getStyle(nodeKey); 
		}
	}
	
	@Override
	public String getStringValue(int index, String arg1, int arg2) {
		if (styles == null) {
			ensureStyles();
		}
		try {
			// A missing layer returns the default right away. A missing or unreadable property
			// falls through the empty catch to the same default below.
			JSONObject styles = getStyleObject(cssKeys[index], arg1);
			// if some of the layers don't exist, return the default.
			if (styles == null) {
				return StyleDefaults.getPropertyDefault(arg2);
			}
			return styles.getString(StyleDefaults.getPropertyName(arg2));
		} catch (JSONException e) {
		}
		return StyleDefaults.getPropertyDefault(arg2);
	}

	/**
	 * Returns error message from JSON
	 *
	 * @return errMsg
	 */
	public String getDatasetErrmsg() {
		return mDatasetErrmsg;
	}
	
	public JSONArray getDatasetArray(String key) {
		// Null when no "dcv" object was parsed or when the key is absent from it.
		return mDataset != null ? mDataset.optJSONArray(key) : null;
	}
	
	public int getRowBegin() {
		// Value of the "bb" key in the "row" object of the model's "rw" entry; 0 when absent.
		return incrementalFetchRowBegin;  
	}
}
