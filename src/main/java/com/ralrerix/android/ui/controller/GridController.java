/*
 * Turns a crosstab report model into positioned grid cells and keeps them in step with scrolling,
 * paging, measurement and taps. When data arrives, rebuildGrid makes a new GridModel and
 * rebuildAll reads the counts and layout modes, creates cell objects for the header rows, footer
 * rows and the first page of data rows, and sizes columns and rows. It then turns those sizes into
 * prefix-sum position arrays and gives every cell its bounds. As the user scrolls,
 * updateVisibleRect turns pixel offsets into row and column indexes, drops distant 50-row blocks
 * and requests neighbouring ones, which are laid out with the same sizing rules. Measurement
 * callbacks, network responses and background reloads all write the shared size arrays, so those
 * paths take the one static syncLock; taps on header cells drive selection, info windows, sorting,
 * drilling, link drill and outline changes through manipulations handed to the Commander.
 */
package com.ralrerix.android.ui.controller;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.CheckBox;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.keyboard.TaskExecutor;
import com.ralrerix.android.keyboard.UiThread;
import com.ralrerix.android.document.ControlTargetInfo;
import com.ralrerix.android.document.DossierLink;
import com.ralrerix.android.document.DrillInfo;
import com.ralrerix.android.document.FlagSet;
import com.ralrerix.android.document.FormElement;
import com.ralrerix.android.document.GridHeaderCell;
import com.ralrerix.android.document.HeaderRow;
import com.ralrerix.android.document.XtabNode;
import com.ralrerix.android.filter.model.BaseNode;
import com.ralrerix.android.filter.model.DocumentSettings;
import com.ralrerix.android.filter.model.JsonWidget;
import com.ralrerix.android.filter.model.ReportState;
import com.ralrerix.android.data.validation.DictionaryInfo;
import com.ralrerix.android.data.validation.dictionary.FieldDefinition;
import com.ralrerix.android.data.validation.dictionary.NumericDefinition;
import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.network.SubmitTransactions;
import com.ralrerix.android.ui.BorderDrawable;
import com.ralrerix.android.ui.controller.datainput.ControllerListener;
import com.ralrerix.android.ui.controller.datainput.InputControlUtils;
import com.ralrerix.android.ui.controller.datainput.InputHandler;
import com.ralrerix.android.ui.controller.datainput.ResizeListener;
import com.ralrerix.android.ui.manipulation.DrillDownTask;
import com.ralrerix.android.ui.manipulation.GridOutlineTask;
import com.ralrerix.android.ui.manipulation.GridSelectionManipulation;
import com.ralrerix.android.ui.manipulation.GridSortManipulation;
import com.ralrerix.android.ui.manipulation.ManipulationType;
import com.ralrerix.android.ui.manipulation.MarkRowTransactionAction;
import com.ralrerix.android.ui.manipulation.PerformanceTimer;
import com.ralrerix.android.ui.view.LoadingErrorIcon;
import com.ralrerix.android.ui.view.PopoverContainerView;
import com.ralrerix.android.ui.view.PopoverView;
import com.ralrerix.android.ui.view.RootViewerContainer;
import com.ralrerix.android.ui.view.grid.CellFlags;
import com.ralrerix.android.ui.view.grid.GridActionPopover;
import com.ralrerix.android.ui.view.grid.GridCell;
import com.ralrerix.android.ui.view.grid.GridCell2;
import com.ralrerix.android.ui.view.grid.GridCell3;
import com.ralrerix.android.ui.view.grid.GridModel;
import com.ralrerix.android.ui.view.grid.GridViewer;
import com.ralrerix.android.utils.JsonUtils;
import com.ralrerix.android.utils.NetworkChangeReceiver;
import com.ralrerix.android.utils.RestrictedFeature;
import com.ralrerix.android.utils.StyleUtils;
import com.ralrerix.android.utils.logging.MstrLog;
import com.ralrerix.android.utils.xml.XmlException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides the empty viewer callbacks it inherits, its overridden callbacks receive the current
 * input handler, row check box changes (onSizeChanged) and network connectivity changes.
 */
public class GridController extends ViewerCallback.EmptyViewerCallback implements ControllerListener, ResizeListener,
        NetworkChangeReceiver.NetworkConnectivityListener {
    /**
     * When set, loadRowsAhead and loadRowsBehind return at once for a window equal to the last
     * recorded one (deviceWidth/deviceHeight), or when both recorded values are zero.
     */
    public static boolean skipDuplicateFetch;
    /**
     * One static lock shared by every instance; rebuilds, measurement callbacks, page responses,
     * applyLayoutToView and updateVisibleRect take it so the size and position arrays are not
     * rewritten while another thread reads them.
     */
    private static Object syncLock = new Object();
    /**
     * Prefix sums of columnWidths with colCount + 1 entries: entry i is the left edge of column i
     * and the last entry is the total width. findIndex searches it to turn an x offset into a
     * column index.
     */
    private int[] columnPositions;
    /**
     * Check box state keyed by data row (absolute row minus frozenRowCount); key -1 holds the
     * state of the header check box, written by onSizeChanged.
     */
    private SparseBooleanArray checkedRows;
    /**
     * Prefix sums of rowHeights, sized totalRows + 1 but filled only up to the loaded rows, so
     * later entries can still be 0; the page-ahead response checks for that before trusting
     * visibleRect.bottom.
     */
    private int[] rowPositions;
    /**
     * Data rows reported as failing transaction validation, set by highlightRequiredRows; a
     * successful validation and every rebuild clear it to null.
     */
    private List<Integer> rowIndexes;
    /**
     * Model of the loaded report page; its row cursor moves forward as cells are created (getRows
     * reads the current row, moveToNextRow advances), so header rows must be read before data
     * rows.
     */
    private GridModel gridLayout;
    private Bitmap closeIconBitmap;
    private int frozenColsWidth;
    /**
     * Selected element labels for each row-header column, keyed by column index; addSelectionKeys
     * shifts the index by one when a check box column comes first.
     */
    private SparseArray<List<String>> colSelectionKeys;
    private int frozenRowsHeight;
    /**
     * Selected element labels for each column-header row, keyed by row index.
     */
    private SparseArray<List<String>> rowSelectionKeys;
    private int scrollColsWidth;
    /**
     * Views currently highlighted for each row-header column; kept alongside colSelectionKeys so a
     * new selection can unhighlight them.
     */
    private SparseArray<List<GridCell3>> colSelectionCells;
    private int scrollRowsHeight;
    /**
     * Views currently highlighted for each column-header row, the row-axis partner of
     * colSelectionCells.
     */
    private SparseArray<List<GridCell3>> rowSelectionCells;
    private int rowCount;
    /**
     * The header cell whose selection last opened an info window; a second tap on it dismisses the
     * window, and the popup-hide listener clears its selection when its target is a selector.
     */
    private GridCell3 infoWindowCell;
    private int colCount;
    /**
     * Created in createGridView and added to each info window controller by createInfoWindows.
     */
    private InfoWindowViewerController.PopupEventListener infoWindowListener;
    /**
     * Number of header columns on the left; cells with a smaller model.top are row headers.
     */
    private int frozenColCount;
    private List<InfoWindowViewerController> infoWindowControllers;
    /**
     * Number of header rows at the top; a page model repeats this many header rows before its data
     * rows.
     */
    private int frozenRowCount;
    /**
     * Number of extra column lists built from buildColumnRows when the report is not collapsed.
     */
    private int frozenRightCount;
    /**
     * Number of footer rows built by createAllCells.
     */
    private int frozenBottomCount;
    /**
     * Row count of the page model being loaded, with its repeated header rows included.
     */
    private int visibleRowCount;
    /**
     * True until the first updateVisibleRect, which then sets sizeKnown through
     * updateRenderedFlag.
     */
    private boolean initialLayout;
    /**
     * True while a page request is outstanding; updateVisibleRect neither trims nor requests while
     * it is set.
     */
    private boolean pageLoading;
    /**
     * Data rows (header rows excluded) held in the column lists run from firstLoadedRow up to, not
     * including, lastLoadedRow; both move in 50-row blocks as pages are added or trimmed.
     */
    private int firstLoadedRow;
    private int lastLoadedRow;
    /**
     * The highest lastLoadedRow reached since the last rebuild; recalcOffsetsAfter fills positions
     * up to it, and toggleOutline lowers it.
     */
    private int maxLoadedRow;
    /**
     * Header plus data rows of the whole report, not only the loaded ones; rowHeights has this
     * length.
     */
    private int totalRows;
    /**
     * Set when a cell widens a column during paging or measurement, so parseLayoutsAt reruns
     * layoutCellRects for cells already placed.
     */
    private boolean needsRepaint;
    /**
     * True while fetchLayout's request is outstanding; relayoutAndWait and reloadAsync poll it,
     * and rebuildGrid or a failed request clears it.
     */
    private boolean fetching;
    /**
     * Model of the page being appended or prepended; loadPage creates it positioned at the page
     * start.
     */
    private GridModel tempLayout;
    /**
     * Set by rebuildAll, even for an empty grid, and cleared by reloadAsync; applyLayoutToView
     * does nothing until it is set.
     */
    private boolean ready;
    /**
     * Set once the views have been built from a layout; measurement callbacks update sizes before
     * that but skip the view refresh.
     */
    private boolean layoutReady;
    /**
     * Set when reloadAsync starts; refreshViewport does nothing while it is set.
     */
    private boolean rotating;
    /**
     * Left header border drawable; it exists only when the visualization is not selectable, and
     * the inset getters add its widths to those of topHeaderView in that case.
     */
    private BorderDrawable leftHeaderView;
    private BorderDrawable topHeaderView;
    /**
     * Scale ratio the current layout was built for; applyRotation forces a full reload when the
     * visualization's ratio differs.
     */
    private float scaleRatio;
    /**
     * Cell the action popover is attached to, or null; the popover's detach listener clears it.
     */
    private GridCell3 selectedCell;
    /**
     * The last sort requested through sort(), or null before any; isSortedCell compares cells
     * against it and onCellDrill reads its order to choose the next one.
     */
    public SelectionState actionState;
    /**
     * Extra cells highlighted while a popover shows, unhighlighted and cleared when it detaches.
     */
    private ArrayList<GridCell3> highlightedCells;
    /**
     * Frame of the grid in pixels, taken from pageLayout.getPrimaryRect and possibly shrunk by
     * expandViewportBounds when an axis fits its content.
     */
    protected RectF viewport;
    /**
     * Each page request raises requestCounter and copies it into requestId, and a response is
     * applied only while the two still match; reloadAsync raises the counter too, so replies to
     * older requests are dropped.
     */
    private int requestCounter;
    GridViewer gridView;
    private int requestId;
    /**
     * Not a pixel rectangle: left/right are the first and last visible column indexes and
     * top/bottom the first and last visible row indexes, never below the frozen counts.
     */
    public Rect visibleRect;
    /**
     * Set to 1 when createAllCells sees an image cell; sendGridMetrics logs an event only when it
     * is non-zero.
     */
    private int hasImageCells;
    /**
     * Set once the first visible range has been computed.
     */
    private boolean sizeKnown;
    /**
     * Set to 1 when createAllCells sees an HTML cell that is not an image; read like
     * hasImageCells.
     */
    private int hasHtmlCells;
    /**
     * Placed cells of each header row, in model order.
     */
    private ArrayList<ArrayList<GridCell2>> frozenRowCells;
    private InputHandler inputHandler;
    /**
     * Despite its name, one list per column of the whole grid (colCount lists) holding the loaded
     * data-row cells of that column in row order; linked lists let pages be prepended and trimmed
     * at either end.
     */
    private ArrayList<LinkedList<GridCell2>> frozenColCells;
    public GridActionPopoverController actionPopover;
    /**
     * One list per extra column, filled from buildColumnRows for each data row.
     */
    private ArrayList<LinkedList<GridCell2>> frozenRightCells;
    /**
     * Pending layout work: 0 none, 1 refresh after rotation, 2 full reload; computeRefreshPolicy
     * sets it and applyRotation consumes and resets it.
     */
    int renderState;
    /**
     * Placed cells of each footer row.
     */
    private ArrayList<ArrayList<GridCell2>> frozenBottomCells;
    /**
     * Row sizing mode read from the report: 2 lets content grow every row (isRowsAutoSized), 3
     * gives every data row the report's row height before measurement.
     */
    int layoutMode;
    /**
     * Cells spanning more than one row or column, held until all single-span cells have been sized
     * and then grown by flushSpanningCells.
     */
    private ArrayList<GridCell2> spanningCells;
    /**
     * Column sizing mode: 1 splits the viewport width evenly, 2 grows columns to fit content, 3
     * takes widths from the model.
     */
    int colLayoutMode;
    /**
     * Cells of each row of the current page, used once to set bounds and then cleared.
     */
    private ArrayList<ArrayList<GridCell2>> rowCells;
    /**
     * When 2, the viewport width shrinks to the content width (expandViewportBounds,
     * syncViewportSize).
     */
    int rowLayoutMode;
    /**
     * Link-drill targets keyed by cell key (getDrillKey), refreshed on each rebuild.
     */
    private Map<String, ArrayList<DossierLink>> linkDrillMap;
    /**
     * When 2, the viewport height shrinks to the height of the loaded rows.
     */
    int colLayoutFlag;
    /**
     * Default link index for each cell key, read by getDrillIndex.
     */
    private Map<String, Integer> itemIndexes;
    /**
     * True when a cached dictionary entry exists for the report; turns on the dictionary lookups
     * in applyDicValue and the validation in reloadAsync.
     */
    private boolean transactionEnabled;
    /**
     * Control target for each cell key, used to find info windows and selection targets.
     */
    private Map<String, ControlTargetInfo> attributeMap;
    /**
     * Dictionary fields keyed first by the attribute cell's text and then by its altText, used for
     * type 1 cells.
     */
    private HashMap<String, HashMap<String, FieldDefinition>> dicValueMaps;
    /**
     * Drill paths for each cell key, offered in the popover and used by drillDown.
     */
    private Map<String, ArrayList<DrillInfo>> drillMap;
    /**
     * Dictionary fields for metrics, keyed by the fallback text of the metric header.
     */
    private HashMap<String, FieldDefinition> dicValues;
    /**
     * Per-column widths handed out through getOverrideWidth; a column reads 0 until updateCellSize
     * records one.
     */
    private int[] overrideWidths;
    private boolean hasDic;
    private boolean hasSortableHeaders;
    /**
     * Current width in pixels of each column, hidden outline columns included (they stay 0 unless
     * a mode sets them).
     */
    private int[] columnWidths;
    private boolean hasCheckBox;
    /**
     * Current height in pixels of each row, sized to totalRows.
     */
    private int[] rowHeights;
    /**
     * Natural size of a measured CheckBox, used as the width of the extra first column when
     * hasCheckBox is set.
     */
    private Point checkBoxSize;
    private boolean scaled = false;
    protected PageLayout pageLayout;
    protected VisualizationController visualization;
    protected Commander commander;
    protected BaseNode reportNode;
    /**
     * The start row and count of the page the node last loaded, seeded from the node's getRowBegin
     * and getRowsPerPage; fetches for the same pair are answered from the node.
     */
    private int deviceWidth;
    private int deviceHeight;

    /**
     * The page layout's host must hold an XtabNode model, since the fields below and many methods
     * cast to it. The controller registers as a network listener here and removes itself in
     * destroy.
     */
    public GridController(PageLayout layout) {
        this.pageLayout = layout;
        this.visualization = layout.getHost();
        this.commander = layout.getHost().getCommander();
        this.reportNode = layout.getHost().getModel();
        this.deviceWidth = ((XtabNode) reportNode).getRowBegin();
        this.deviceHeight = ((XtabNode) reportNode).getRowsPerPage();
        // Loads the dictionary and resets flags before any data is laid out; gridLayout stays null
        // until rebuildGrid, and relayout only runs its runnable until then.
        this.resetState();
        MstrApplication.getInstance().addNetworkListener(this);
    }

    /**
     * Appends the cells of a page that follows the loaded rows. tempLayout must already point at
     * the page's first row and rowCells must have visibleRowCount empty lists (resetCellLists).
     */
    private void loadRowsForward() {
        int count = this.visibleRowCount;
        for (int i = 0; i < count; i++) {
            ArrayList<GridCell> models = this.tempLayout.getRows();
            if (models == null) {
                break;
            }
            // The page model repeats the header rows first; they are skipped but the cursor still
            // advances past them.
            if (i >= this.frozenRowCount) {
                int size = models.size();
                for (int k = 0; k < size; k++) {
                    GridCell2 cell = new GridCell2(models.get(k), this);
                    this.applyDicValue(cell);
                    this.rowCells.get(i).add(cell);
                    GridCell model = cell.model;
                    // Only cells with flags 0 join a column list and are measured; other cells
                    // stay in rowCells, where layoutLoadedRows still advances by their width.
                    // Across the file model.top is the column index, model.bottom the column span,
                    // model.left the row index and model.right the row span.
                    if (model.flags == 0) {
                        this.frozenColCells.get(model.top).add(cell);
                        if (cell.model.right > 1 || cell.model.bottom > 1) {
                            this.spanningCells.add(cell);
                        }
                        // markDirty is true here so a column widened by a new page sets
                        // needsRepaint, and parseLayoutsAt then reruns layoutCellRects for cells
                        // already placed.
                        this.updateCellSize(cell, true);
                    }
                }
            }
            if (!this.tempLayout.moveToNextRow()) {
                break;
            }
        }
    }

    /**
     * Same walk as loadRowsForward for the page before firstLoadedRow, but the cells are gathered
     * per column first and then put in front of the loaded cells.
     */
    private void loadRowsBackward() {
        int count = this.visibleRowCount;
        ArrayList<ArrayList<GridCell2>> columnCells = new ArrayList<>();
        int index = 0;
        for (int i = 0; i < this.colCount; i++) {
            columnCells.add(new ArrayList<GridCell2>());
        }
        for (int i = 0; i < count; i++) {
            ArrayList<GridCell> models = this.tempLayout.getRows();
            if (models == null) {
                break;
            }
            if (i >= this.frozenRowCount) {
                int size = models.size();
                for (int k = 0; k < size; k++) {
                    GridCell2 cell = new GridCell2(models.get(k), this);
                    this.applyDicValue(cell);
                    this.rowCells.get(i).add(cell);
                    GridCell model = cell.model;
                    if (model.flags == 0) {
                        columnCells.get(model.top).add(cell);
                        if (cell.model.right > 1 || cell.model.bottom > 1) {
                            this.spanningCells.add(cell);
                        }
                        this.updateCellSize(cell, true);
                    }
                }
            }
            if (!this.tempLayout.moveToNextRow()) {
                break;
            }
        }
        // prepend the loaded cells so that earlier rows come first
        for (; index < this.colCount; index++) {
            int size = columnCells.get(index).size();
            LinkedList<GridCell2> linkedList = this.frozenColCells.get(index);
            ArrayList<GridCell2> list = columnCells.get(index);
            // Walking each gathered list backwards keeps row order under addFirst: gathered [r50,
            // r51] in front of [r100, …] adds r51 and then r50, giving r50, r51, r100.
            for (int k = size - 1; k >= 0; k--) {
                linkedList.addFirst(list.get(k));
            }
        }
    }

    /**
     * Allocates the structures for a full rebuild. rowPositions is sized for every report row,
     * although only loaded rows get positions, so indexes up to totalRows stay in range.
     */
    private void initCellArrays() {
        this.columnPositions = new int[this.colCount + 1];
        this.rowPositions = new int[this.totalRows + 1];
        this.frozenRowCells = new ArrayList<>();
        for (int i = 0; i < this.frozenRowCount; i++) {
            this.frozenRowCells.add(new ArrayList<GridCell2>());
        }
        this.frozenColCells = new ArrayList<>();
        for (int i = 0; i < this.colCount; i++) {
            this.frozenColCells.add(new LinkedList<GridCell2>());
        }
        this.frozenRightCells = new ArrayList<>();
        for (int i = 0; i < this.frozenRightCount; i++) {
            this.frozenRightCells.add(new LinkedList<GridCell2>());
        }
        this.frozenBottomCells = new ArrayList<>();
        for (int i = 0; i < this.frozenBottomCount; i++) {
            this.frozenBottomCells.add(new ArrayList<GridCell2>());
        }
        this.spanningCells = new ArrayList<>();
        this.rowCells = new ArrayList<>();
        // rowCells covers only the first page (rowCount rows, header rows included), matching
        // createAllCells and createCellsForRows.
        for (int i = 0; i < this.rowCount; i++) {
            this.rowCells.add(new ArrayList<GridCell2>());
        }
    }

    /**
     * Before a page load: starts a fresh spanning list and one rowCells list per page row, leaving
     * the column lists in place.
     */
    private void resetCellLists() {
        this.spanningCells = new ArrayList<>();
        this.rowCells = new ArrayList<>();
        for (int i = 0; i < this.visibleRowCount; i++) {
            this.rowCells.add(new ArrayList<GridCell2>());
        }
    }

    /**
     * Sets starting column widths by colLayoutMode; in any other mode every width stays 0 and cell
     * measurement grows them. Columns listed by getOutlineRows are hidden and keep width 0.
     */
    private void computeColumnWidths() {
        this.columnWidths = new int[this.colCount];
        Set<Integer> hiddenColumns = this.gridLayout.getOutlineRows();
        int mode = this.colLayoutMode;
        int column = 0;
        int index = 1;
        // Mode 3: model widths in dp, converted to pixels at the visualization's scale. With a
        // check box, index runs one ahead of the model column, so model column c lands in column c
        // + 1.
        if (mode == 3) {
            // the check box column comes before the first data column
            if (this.hasCheckBox) {
                this.columnWidths[0] = this.checkBoxSize.x;
            } else {
                index = 0;
            }
            while (index < this.colCount) {
                if (!hiddenColumns.contains(column)) {
                    this.columnWidths[index] = StyleUtils.roundDpToPxScaledInt(this.gridLayout.getRowIdAtIndex(column), this.getVisualization());
                }
                index++;
                column++;
            }
        } else if (mode == 1) {
            // Mode 1: even split of the viewport's inner width over visible columns, with the
            // remainder handed one pixel at a time to the first visible columns. Width 1003 over 4
            // columns gives 250 and remainder 3, so widths are 251, 251, 251, 250.
            int visibleColumns = this.colCount - hiddenColumns.size();
            Rect rect = this.getViewportRect();
            int width = rect.width() / visibleColumns;
            int remainder = rect.width() % visibleColumns;
            for (; column < this.colCount; column++) {
                if (!hiddenColumns.contains(column)) {
                    this.columnWidths[column] = width;
                    int next = remainder - 1;
                    if (remainder > 0) {
                        this.columnWidths[column]++;
                    }
                    remainder = next;
                }
            }
        }
    }

    /**
     * Reads the model's counts and resets the loaded range and size totals for a new layout. The
     * counts are read before the empty check so isEmpty callers see the new values; an empty grid
     * keeps its old arrays.
     */
    private void refreshDimensions() {
        this.rowCount = this.gridLayout.getTotalRowCount();
        this.colCount = this.gridLayout.getContentSize();
        this.totalRows = this.gridLayout.getAllRowCount();
        if (this.isEmpty()) {
            return;
        }
        this.frozenColCount = this.gridLayout.getHeaderRowCount();
        this.frozenRowCount = this.gridLayout.getDataRowCount();
        this.frozenRightCount = this.gridLayout.getExtraCount();
        this.frozenBottomCount = this.gridLayout.getFooterCount();
        this.firstLoadedRow = 0;
        // The first page holds rowCount rows, header rows included, so its data rows run from 0 to
        // rowCount - frozenRowCount.
        this.lastLoadedRow = this.rowCount - this.frozenRowCount;
        this.maxLoadedRow = this.lastLoadedRow;
        this.frozenColsWidth = 0;
        this.frozenRowsHeight = 0;
        this.scrollColsWidth = 0;
        this.scrollRowsHeight = 0;
        this.hasImageCells = 0;
        this.hasHtmlCells = 0;
        // Modes must be read before computeRowHeights, which chooses the starting row and column
        // sizes from them.
        this.readLayoutFlags();
        // updateCellSize records override widths at zoom 1 or when scaled; a column without one
        // reads 0, and cells zoomed in measure themselves unscaled.
        this.overrideWidths = new int[this.colCount];
        this.computeRowHeights();
        // Called on the model before createAllCells reads rows from it, as loadPage does for the
        // page model; its result is not used.
        this.gridLayout.hasRowsAfterReset();
    }

    /**
     * Allocates rowHeights for every report row. In mode 3 data rows start at the report's row
     * height; header rows and every row in other modes start at 0 and are set by measurement.
     */
    private void computeRowHeights() {
        this.rowHeights = new int[this.totalRows];
        if (this.layoutMode == 3) {
            // adjustRowHeight applies the minimum height when the report fits content.
            int height = this.adjustRowHeight(StyleUtils.roundDpToPxScaledInt(this.gridLayout.reportSource.getRowHeight(), this.getVisualization()));
            for (int i = 0; i < this.totalRows; i++) {
                this.rowHeights[i] = height;
            }
            for (int i = 0; i < this.frozenRowCount; i++) {
                this.rowHeights[i] = 0;
            }
        }
        // Column widths are reset here too, so a new layout never keeps widths measured for the
        // old one.
        this.computeColumnWidths();
    }

    /**
     * Reads the dictionary entry cached for this report. Returns false, and leaves the dictionary
     * fields as they were, when there is none; otherwise it sets the flags and maps and returns
     * true, which becomes transactionEnabled.
     */
    private boolean loadInfoData() {
        DictionaryInfo dictInfo = InputControlUtils.findCachedEntry(this.getReport());
        if (dictInfo == null) {
            return false;
        }
        this.dicValueMaps = dictInfo.getAttributeForms();
        this.dicValues = dictInfo.getMatrixes();
        this.hasDic = dictInfo.isTextArea();
        this.hasSortableHeaders = dictInfo.isScientific();
        this.hasCheckBox = dictInfo.isTcaMode();
        if (this.hasCheckBox) {
            CheckBox box = new CheckBox(this.commander.getActivity());
            // Measuring with two UNSPECIFIED specs gives the check box its natural size, used as
            // the width of the check box column.
            box.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            this.checkBoxSize = new Point(box.getMeasuredWidth(), box.getMeasuredHeight());
        }
        // Missing maps become empty ones so later lookups treat them like an entry with no fields.
        if (this.dicValueMaps == null) {
            this.dicValueMaps = new HashMap<>();
        }
        if (this.dicValues == null) {
            this.dicValues = new HashMap<>();
        }
        return true;
    }

    /**
     * Copies the sizing modes from the report source and then overrides them for cases that cannot
     * fit content.
     */
    private void readLayoutFlags() {
        this.rowLayoutMode = this.gridLayout.reportSource.getPage();
        this.colLayoutFlag = this.gridLayout.reportSource.getHeight();
        // When the decoration supports info windows but the visualization lacks that support, or
        // the page is in display mode 527, neither axis shrinks to its content.
        if (this.visualization.getDecoration().supportsInfoWindows() && !this.visualization.hasInfoWindowSupport()) {
            this.rowLayoutMode = 0;
            this.colLayoutFlag = 0;
        }
        if (this.pageLayout.getDisplayMode() == 527) {
            this.rowLayoutMode = 0;
            this.colLayoutFlag = 0;
        }
        this.layoutMode = this.gridLayout.reportSource.getRowScenario();
        this.colLayoutMode = this.gridLayout.reportSource.getColScenario();
        // With rowLayoutMode 2 the viewport width is shrunk to the content width, so mode 1's even
        // split of that width is replaced by content-fitted widths.
        if (this.colLayoutMode == 1 && this.rowLayoutMode == 2) {
            this.colLayoutMode = 2;
        }
    }

    /**
     * Must run after every single-span cell has been measured: growCellToFit then spreads only the
     * remaining shortfall over the spanned rows or columns.
     */
    private void flushSpanningCells() {
        int size = this.spanningCells.size();
        for (int i = 0; i < size; i++) {
            this.growCellToFit(this.spanningCells.get(i));
        }
        this.spanningCells.clear();
    }

    /**
     * Gives bounds to every cell of the first page held in rowCells, then clears rowCells. A
     * cell's width is the sum of its spanned columns and its height the sum of its spanned rows:
     * with widths {80, 60, 60}, a cell at column 1 spanning 2 is 120 wide.
     */
    private void layoutCells() {
        int size = this.rowCells.size();
        int top = 0;
        for (int row = 0; row < size; row++) {
            ArrayList<GridCell2> list = this.rowCells.get(row);
            int count = list.size();
            int left = 0;
            for (int k = 0; k < count; k++) {
                GridCell2 cell = list.get(k);
                int column = cell.model.top;
                int width = this.columnWidths[column];
                for (int span = 1; span < cell.model.bottom; span++) {
                    width += this.columnWidths[column + span];
                }
                GridCell model = cell.model;
                int rowIndex = model.left;
                int height = this.rowHeights[rowIndex];
                if (model.flags == 0) {
                    rowIndex++;
                    for (int span = 1; span < cell.model.right; span++, rowIndex++) {
                        height += this.rowHeights[rowIndex];
                    }
                    cell.setBounds(left, top, width + left, height + top);
                }
                left += width;
                // With locked row headers, x restarts at 0 once a cell ends at the last header
                // column, so scrolling cells are placed relative to their own pane.
                if (this.gridLayout.reportSource.isRowHeadersLocked()) {
                    GridCell spanModel = cell.model;
                    if (spanModel.top + spanModel.bottom == this.frozenColCount) {
                        left = 0;
                    }
                }
            }
            // The row advances by its own height only; spanned rows below are reached by their own
            // iterations.
            top += this.rowHeights[row];
            // With locked header rows, y restarts at 0 after the last header row, so data rows are
            // placed relative to the data pane.
            if (this.gridLayout.reportSource.isSelectable() && row == this.frozenRowCount - 1) {
                top = 0;
            }
        }
        this.rowCells.clear();
    }

    /**
     * Re-lays the header rows after an outline change altered which columns are hidden. Widths are
     * recomputed from scratch, header cells re-measured (spanning ones grown) and columnPositions
     * rebuilt before any bounds are set.
     */
    private void layoutAllCells() {
        this.computeColumnWidths();
        Set<Integer> hiddenColumns = this.gridLayout.getOutlineRows();
        Iterator<ArrayList<GridCell2>> iterator = this.frozenRowCells.iterator();
        while (iterator.hasNext()) {
            for (GridCell2 cell : iterator.next()) {
                if (!hiddenColumns.contains(cell.model.top)) {
                    if (cell.model.bottom == 1) {
                        this.updateCellSize(cell, false);
                        continue;
                    }
                    this.growCellToFit(cell);
                }
            }
        }
        // Only entries 1 onward are rewritten; entry 0 stays 0 from the earlier fills.
        for (int column = 0; column < this.colCount; column++) {
            this.columnPositions[column + 1] = this.columnPositions[column] + this.columnWidths[column];
        }
        // The remaining work runs only for models with outline rows; the header rows are read
        // again from the new model's cursor, which toggleOutline has just created at row 0.
        if (this.gridLayout.hasOutlineRows()) {
            int top = 0;
            int left = 0;
            for (int row = 0; row < this.frozenRowCount; row++) {
                ArrayList<GridCell> models = this.gridLayout.getRows();
                if (models == null) {
                    return;
                }
                int size = models.size();
                int index = 0;
                for (int k = 0; k < size; k++) {
                    // index counts only flags-0 models, matching frozenRowCells, which holds only
                    // flags-0 cells, so model k pairs with the right cell object.
                    if (models.get(k).flags == 0) {
                        GridCell2 cell = this.frozenRowCells.get(row).get(index);
                        FlagSet formatState = models.get(k).formatState;
                        GridCell model = cell.model;
                        // A changed format state from the new model is copied over and the view
                        // redrawn; a cell without a view gets one.
                        if (model.formatState != formatState) {
                            model.formatState = formatState;
                            ViewGroup view = cell.view;
                            if (view != null) {
                                view.invalidate();
                            } else {
                                this.gridView.createCellView(cell);
                            }
                        }
                        if (!this.gridLayout.getOutlineRows().contains(cell.model.top) && cell.view == null) {
                            this.gridView.createCellView(cell);
                        }
                        // A header row can start after column 0, so x starts at the column
                        // position of its first placed cell.
                        if (index == 0) {
                            left = this.columnPositions[cell.model.top];
                        }
                        if (this.gridLayout.reportSource.isRowHeadersLocked() && cell.model.top == this.frozenColCount) {
                            left = 0;
                        }
                        int column = cell.model.top;
                        int width = this.columnWidths[column];
                        for (int span = 1; span < cell.model.bottom; span++) {
                            width += this.columnWidths[column + span];
                        }
                        GridCell spanModel = cell.model;
                        int rowIndex = spanModel.left;
                        int height = this.rowHeights[rowIndex];
                        if (spanModel.flags == 0) {
                            rowIndex++;
                            for (int span = 1; span < cell.model.right; span++, rowIndex++) {
                                height += this.rowHeights[rowIndex];
                            }
                            cell.setBounds(left, top, width + left, height + top);
                        }
                        left += width;
                        index++;
                    }
                }
                top += this.rowHeights[row];
                if (!this.gridLayout.moveToNextRow()) {
                    return;
                }
            }
            return;
        }
    }

    /**
     * Runs under syncLock when data for the report has arrived. It lays everything out again and
     * refreshes the lookup maps; clearing fetching then releases the polling loops in
     * relayoutAndWait and reloadAsync.
     */
    private void rebuildGrid() {
        this.gridLayout = new GridModel((ReportState) this.reportNode, this);
        this.rebuildAll();
        // The new layout is measured at the current scale, so updateCellSize records override
        // widths only at scale 1 until setScaled(true) is called.
        this.scaled = false;
        this.linkDrillMap = this.gridLayout.getGroupedElements();
        this.itemIndexes = this.gridLayout.getAttributeIndices();
        this.attributeMap = this.gridLayout.getMetaInfo();
        this.drillMap = this.gridLayout.getMetricsByName();
        this.fetching = false;
        this.pageLoading = false;
        this.checkedRows = this.gridLayout.getSelectedRows();
        // Selections carried in the model's JSON replace the key lists for the axes they name.
        this.applySelectionJson(this.gridLayout.getJsonData());
        this.rowIndexes = null;
        this.infoWindowCell = null;
        this.createInfoWindows();
        this.sendGridMetrics();
    }

    /**
     * Chooses between a light refresh (1) and a full reload (2) after the frame or scale may have
     * changed, then re-reads the viewport from the page.
     */
    private void computeRefreshPolicy() {
        this.renderState = 1;
        int oldLayoutMode = this.layoutMode;
        int oldColLayoutMode = this.colLayoutMode;
        this.readLayoutFlags();
        if (oldLayoutMode == this.layoutMode) {
            int newColLayoutMode = this.colLayoutMode;
            // A changed column mode, or mode 1 before or after, needs a reload because mode 1
            // widths depend on the viewport width; a changed row mode always needs one.
            if (oldColLayoutMode != newColLayoutMode || oldColLayoutMode == 1 || newColLayoutMode == 1) {
                this.renderState = 2;
            }
        } else {
            this.renderState = 2;
        }
        this.viewport = new RectF(this.pageLayout.getPrimaryRect());
    }

    /**
     * Shrinks the viewport, never grows it, to the grid's content on each axis that fits content,
     * then asks the page to refresh if anything changed. Content 400 px wide with 2 px insets each
     * side at scale 1.5 gives 406, so a 600 px viewport gets right = left + 406.
     */
    private void expandViewportBounds() {
        if (this.visualization.getModel().getDocumentSettings().getZoomType() == DocumentSettings.DocZoomType.EnumRWDocZoomTypeFixed) {
            return;
        }
        boolean changed = false;
        if (this.rowLayoutMode == 2) {
            int[] positions = this.columnPositions;
            if (positions.length > 0) {
                float width = positions[positions.length - 1] + Math.round((this.getLeftInset() + this.getRightInset()) * this.visualization.getScaleRatio());
                if (width < this.viewport.width()) {
                    this.viewport.right = this.viewport.left + width;
                    changed = true;
                }
            }
        }
        if (this.colLayoutFlag == 2) {
            int[] positions = this.rowPositions;
            if (positions.length > 0) {
                int lastRow = this.frozenRowCount + this.maxLoadedRow;
                // The height is read at the last loaded row, clamped to the array: 2 header rows
                // and maxLoadedRow 50 give index 52, or length - 1 if the array is shorter.
                int index = lastRow >= positions.length ? positions.length - 1 : lastRow;
                float height = this.rowPositions[index] + Math.round((this.getTopInset() + this.getBottomInset()) * this.visualization.getScaleRatio());
                if (height < this.viewport.height()) {
                    this.viewport.bottom = this.viewport.top + height;
                    changed = true;
                }
            }
        }
        if (changed) {
            this.pageLayout.refresh();
        }
    }

    /**
     * For axes that fit content the page adjusts the grid's bounds and the viewport is read back
     * from it; fixed zoom keeps the frame.
     */
    private void syncViewportSize() {
        if (this.visualization.getModel().getDocumentSettings().getZoomType() == DocumentSettings.DocZoomType.EnumRWDocZoomTypeFixed) {
            return;
        }
        if (this.rowLayoutMode == 2 || this.colLayoutFlag == 2) {
            this.pageLayout.adjustBounds(this.rowLayoutMode == 2, this.colLayoutFlag == 2);
            this.viewport.set(this.pageLayout.getPrimaryRect());
        }
    }

    /**
     * Finds the info window controllers fed by this grid's control targets and registers the popup
     * listener on each. The listener is created in createGridView, so calls before it register a
     * null field.
     */
    private void createInfoWindows() {
        this.infoWindowControllers = InfoWindowViewerController.findViewers(this.visualization, new ArrayList(this.attributeMap.values()));
        for (InfoWindowViewerController controller : this.infoWindowControllers) {
            controller.addPopupListener(this.infoWindowListener);
        }
    }

    /**
     * Drops loaded data rows from the last 50-row block boundary below lastLoadedRow onward.
     * lastLoadedRow 150 gives (149 / 50) * 50 = 100, so rows 100 to 149 go and lastLoadedRow
     * becomes 100.
     */
    private void trimBottomRows() {
        int start = this.roundBufferStart(this.lastLoadedRow);
        int size = this.frozenColCells.size();
        for (int i = 0; i < size; i++) {
            LinkedList<GridCell2> list = this.frozenColCells.get(i);
            // model.left counts header rows, so subtracting frozenRowCount gives the data row
            // compared with the block start.
            while (!list.isEmpty() && list.peekLast().model.left - this.frozenRowCount >= start) {
                list.pollLast();
            }
        }
        this.lastLoadedRow = start;
    }

    /**
     * Drops the first 50 loaded data rows: firstLoadedRow 50 removes rows below 100 and sets it to
     * 100.
     */
    private void trimTopRows() {
        int start = this.firstLoadedRow + 50;
        int size = this.frozenColCells.size();
        for (int i = 0; i < size; i++) {
            LinkedList<GridCell2> list = this.frozenColCells.get(i);
            while (!list.isEmpty() && list.peekFirst().model.left - this.frozenRowCount < start) {
                list.pollFirst();
            }
        }
        this.firstLoadedRow = start;
    }

    /**
     * Recomputes bounds for header-row cells and loaded column cells after sizes change, and
     * redraws header views whose bounds moved. It clears needsRepaint first, since it handles
     * everything the flag asked for.
     */
    private void layoutCellRects() {
        this.needsRepaint = false;
        int size = this.frozenRowCells.size();
        int top = 0;
        int left = 0;
        for (int row = 0; row < size; row++) {
            ArrayList<GridCell2> list = this.frozenRowCells.get(row);
            int count = list.size();
            for (int k = 0; k < count; k++) {
                GridCell2 cell = list.get(k);
                if (k == 0) {
                    left = this.columnPositions[cell.model.top];
                }
                if (this.gridLayout.reportSource.isRowHeadersLocked() && cell.model.top == this.frozenColCount) {
                    left = 0;
                }
                int column = cell.model.top;
                int width = this.columnWidths[column];
                for (int span = 1; span < cell.model.bottom; span++) {
                    width += this.columnWidths[column + span];
                }
                GridCell model = cell.model;
                int rowIndex = model.left;
                int height = this.rowHeights[rowIndex];
                if (model.flags == 0) {
                    rowIndex++;
                    for (int span = 1; span < cell.model.right; span++, rowIndex++) {
                        height += this.rowHeights[rowIndex];
                    }
                    Rect rect = new Rect(left, top, width + left, height + top);
                    if (!cell.getBounds().equals(rect) && cell.view != null) {
                        // Measurement callbacks can run off the main thread, where invalidate is
                        // not allowed, so postInvalidate is used there.
                        if (Looper.myLooper() != Looper.getMainLooper()) {
                            cell.view.postInvalidate();
                        } else {
                            cell.view.invalidate();
                        }
                    }
                    cell.setBounds(rect);
                }
                left += width;
            }
            top += this.rowHeights[row];
        }
        int columns = this.frozenColCells.size();
        int columnLeft = 0;
        for (int column = 0; column < columns; column++) {
            LinkedList<GridCell2> list = this.frozenColCells.get(column);
            int count = list.size();
            for (int k = 0; k < count; k++) {
                GridCell2 cell = list.get(k);
                // Data-cell tops come from rowPositions, so recalcOffsetsAfter must have run; with
                // locked header rows the header height is subtracted so data rows start at 0 in
                // their pane.
                int cellTop = this.rowPositions[cell.model.left];
                if (this.gridLayout.reportSource.isSelectable()) {
                    int frozenRows = this.frozenRowCount;
                    if (frozenRows != 0) {
                        cellTop -= this.rowPositions[frozenRows];
                    }
                }
                int firstColumn = cell.model.top;
                int width = this.columnWidths[firstColumn];
                for (int span = 1; span < cell.model.bottom; span++) {
                    width += this.columnWidths[firstColumn + span];
                }
                GridCell model = cell.model;
                int rowIndex = model.left;
                int height = this.rowHeights[rowIndex];
                if (model.flags == 0) {
                    rowIndex++;
                    for (int span = 1; span < cell.model.right; span++, rowIndex++) {
                        height += this.rowHeights[rowIndex];
                    }
                    cell.setBounds(columnLeft, cellTop, width + columnLeft, height + cellTop);
                }
            }
            columnLeft += this.columnWidths[column];
            // With locked row headers x restarts at 0 after the last header column, matching
            // layoutCells.
            if (this.hasFrozenCols() && column + 1 == this.frozenColCount) {
                columnLeft = 0;
            }
        }
    }

    /**
     * Keeps the scroll offset within range after content shrinks; the largest offset is the
     * content extent minus the visible extent of the scrolling pane, floored at 0. Content 1000 px
     * wide with 680 px visible gives at most 320.
     */
    private void clampScrollOffset() {
        if (this.isEmpty()) {
            return;
        }
        Point scrollOffset = this.gridView.getDataViewContentOffset();
        Point minScrollPoint = this.getMinScrollPoint();
        Point maxScrollPoint = this.getMaxScrollPoint();
        int x = maxScrollPoint.x - minScrollPoint.x;
        if (x < 0) {
            x = 0;
        }
        int y = maxScrollPoint.y - minScrollPoint.y;
        if (y < 0) {
            y = 0;
        }
        if (scrollOffset.x > x) {
            scrollOffset.x = x;
        }
        if (scrollOffset.y > y) {
            scrollOffset.y = y;
        }
        // Recomputes visible indexes, loading no new pages, before scrolling the view.
        this.updateVisibleRect(scrollOffset.x, scrollOffset.y, true, false);
        this.gridView.scrollContentTo(scrollOffset, true);
    }

    /**
     * Reports one usage event per dictionary field in use, labelled by logDicMetric. A true result
     * from logUsage ends the method before any per-field event.
     */
    private void sendTransactionMetrics() {
        if (this.getCommander() != null) {
            if (this.getCommander().logUsage(this.getReport().getLayoutKey(), this.getReport().getKey(), "Transaction", null, "DIC")) {
                return;
            }
            HashMap<String, HashMap<String, FieldDefinition>> maps = this.dicValueMaps;
            if (maps != null) {
                for (HashMap<String, FieldDefinition> map : maps.values()) {
                    if (map == null) {
                        continue;
                    }
                    for (FieldDefinition field : map.values()) {
                        this.logDicMetric("Transaction", field);
                    }
                }
            }
            HashMap<String, FieldDefinition> values = this.dicValues;
            if (values != null) {
                for (FieldDefinition field : values.values()) {
                    this.logDicMetric("Transaction", field);
                }
            }
        }
    }

    /**
     * Reports grid feature usage: for each feature an event is tracked only when logUsage returns
     * false and the grid uses that feature (HTML cells, image cells, removed extra column, locked
     * headers).
     */
    private void sendGridMetrics() {
        if (this.getCommander() != null) {
            if (!this.commander.logUsage(this.getReport().getLayoutKey(), this.getReport().getKey(), "Grid", null, "HTML Tag/CSS") && this.hasHtmlCells != 0) {
                this.getCommander();
                Commander.trackEvent(this.getReport().getLayoutKey(), this.getReport().getKey(), "Grid", null, "HTML Tag/CSS", 1L, false);
            }
            if (!this.commander.logUsage(this.getReport().getLayoutKey(), this.getReport().getKey(), "Grid", null, "Image In Grid") && this.hasImageCells != 0) {
                this.getCommander();
                Commander.trackEvent(this.getReport().getLayoutKey(), this.getReport().getKey(), "Grid", null, "Image In Grid", 1L, false);
            }
            if (!this.commander.logUsage(this.getReport().getLayoutKey(), this.getReport().getKey(), "Grid", null, "Remove Extra Column")
                    && ((XtabNode) this.reportNode).isRemoveExtraColumn()) {
                this.getCommander();
                Commander.trackEvent(this.getReport().getLayoutKey(), this.getReport().getKey(), "Grid", null, "Remove Extra Column", 1L, false);
            }
            if (!this.commander.logUsage(this.getReport().getLayoutKey(), this.getReport().getKey(), "Grid", null, "Lock Header")
                    && (((XtabNode) this.reportNode).isRowHeadersLocked() || ((XtabNode) this.reportNode).isSelectable())) {
                this.getCommander();
                Commander.trackEvent(this.getReport().getLayoutKey(), this.getReport().getKey(), "Grid", null, "Lock Header", 1L, false);
            }
        }
    }

    /**
     * updateVisibleRect keeps right >= left and bottom >= top before calling this, so both factors
     * are at least 1 and sizeKnown is set on the first visible range.
     */
    private void updateRenderedFlag() {
        if (this.computeCellArea() >= 0) {
            this.sizeKnown = true;
        }
    }

    private int computeCellArea() {
        // Counts frozen columns plus visible scrolling columns: 2 frozen, left 2 and right 6 give
        // 2 + 6 - 2 + 1 = 7.
        int width = this.getFrozenColCount() + this.visibleRect.right - this.visibleRect.left + 1;
        int height = this.getFrozenRowCount() + this.visibleRect.bottom - this.visibleRect.top + 1;
        return width * height;
    }

    /**
     * Releases every header-row cell and every loaded column cell before a reload clears the
     * lists; footer and extra-column cells are not released here.
     */
    private void recycleCells() {
        this.recycleRowCells();
        this.recycleColCells();
    }

    private void recycleRowCells() {
        ArrayList<ArrayList<GridCell2>> cells = this.getFrozenRowCells();
        if (cells != null && !cells.isEmpty()) {
            int size = cells.size();
            for (int i = 0; i < size; i++) {
                ArrayList<GridCell2> list = cells.get(i);
                int count = list.size();
                for (int j = 0; j < count; j++) {
                    list.get(j).release();
                }
            }
        }
    }

    private void recycleColCells() {
        ArrayList<LinkedList<GridCell2>> cells = this.getFrozenColCells();
        if (cells != null && !cells.isEmpty()) {
            int size = cells.size();
            for (int i = 0; i < size; i++) {
                LinkedList<GridCell2> list = cells.get(i);
                int count = list.size();
                for (int j = 0; j < count; j++) {
                    list.get(j).release();
                }
            }
        }
    }

    /**
     * When an axis fits its content and zoom is not fixed, converts the pixel viewport back to
     * scaled dp and gives it to the visualization as its content frame, refreshing only if the
     * size differs from the current frame.
     */
    private void syncDataSizeToView() {
        if (this.visualization.getModel().getDocumentSettings().getZoomType() != DocumentSettings.DocZoomType.EnumRWDocZoomTypeFixed && !this.visualization.hasInfoWindowSupport()
                && (this.rowLayoutMode == 2 || this.colLayoutFlag == 2)) {
            RectF frame = this.visualization.getViewRect();
            float left = frame.left;
            RectF dataRect = new RectF(left, frame.top, StyleUtils.pxToDpScaled(this.viewport.width(), this.visualization) + left,
                    frame.top + StyleUtils.pxToDpScaled(this.viewport.height(), this.visualization));
            if (dataRect.width() != frame.width() || dataRect.height() != frame.height()) {
                this.visualization.setContentRect(dataRect);
                this.visualization.refreshLayout();
            }
        }
    }

    /**
     * Totals and positions after the first page is built. It adds onto the totals
     * refreshDimensions zeroed, so it must follow it, and fills rowPositions for the rowCount rows
     * of that page only.
     */
    private void recalcOffsetsForward() {
        for (int i = 0; i < this.frozenColCount; i++) {
            this.frozenColsWidth += this.columnWidths[i];
        }
        for (int i = 0; i < this.frozenRowCount; i++) {
            this.frozenRowsHeight += this.rowHeights[i];
        }
        for (int i = this.frozenColCount; i < this.colCount; i++) {
            this.scrollColsWidth += this.columnWidths[i];
        }
        for (int i = this.frozenRowCount; i < this.rowCount; i++) {
            this.scrollRowsHeight += this.rowHeights[i];
        }
        this.columnPositions[0] = 0;
        for (int i = 0; i < this.colCount; i++) {
            this.columnPositions[i + 1] = this.columnPositions[i] + this.columnWidths[i];
        }
        this.rowPositions[0] = 0;
        for (int i = 0; i < this.rowCount; i++) {
            this.rowPositions[i + 1] = this.rowPositions[i] + this.rowHeights[i];
        }
    }

    /**
     * Recomputes every total and position from scratch up to maxLoadedRow + frozenRowCount, used
     * after a measurement changes a size anywhere in the loaded range.
     */
    private void recalcOffsetsAfter() {
        this.frozenColsWidth = 0;
        for (int i = 0; i < this.frozenColCount; i++) {
            this.frozenColsWidth += this.columnWidths[i];
        }
        this.frozenRowsHeight = 0;
        for (int i = 0; i < this.frozenRowCount; i++) {
            this.frozenRowsHeight += this.rowHeights[i];
        }
        this.scrollColsWidth = 0;
        for (int i = this.frozenColCount; i < this.colCount; i++) {
            this.scrollColsWidth += this.columnWidths[i];
        }
        this.scrollRowsHeight = 0;
        // Rows past the highest loaded one keep their old positions.
        int loadEnd = this.maxLoadedRow + this.frozenRowCount;
        for (int i = this.frozenRowCount; i < loadEnd; i++) {
            this.scrollRowsHeight += this.rowHeights[i];
        }
        this.columnPositions[0] = 0;
        for (int i = 0; i < this.colCount; i++) {
            this.columnPositions[i + 1] = this.columnPositions[i] + this.columnWidths[i];
        }
        this.rowPositions[0] = 0;
        for (int i = 0; i < loadEnd; i++) {
            this.rowPositions[i + 1] = this.rowPositions[i] + this.rowHeights[i];
        }
    }

    /**
     * Adds a page appended past maxLoadedRow. It runs before loadPage moves lastLoadedRow, so
     * lastLoadedRow still marks the page start: with 50, 2 header rows and a 52-row page, rows 52
     * to 101 are added to scrollRowsHeight and positions are filled to index 102.
     */
    private void recalcOffsetsAll() {
        this.frozenColsWidth = 0;
        for (int i = 0; i < this.frozenColCount; i++) {
            this.frozenColsWidth += this.columnWidths[i];
        }
        this.frozenRowsHeight = 0;
        for (int i = 0; i < this.frozenRowCount; i++) {
            this.frozenRowsHeight += this.rowHeights[i];
        }
        this.scrollColsWidth = 0;
        for (int i = this.frozenColCount; i < this.colCount; i++) {
            this.scrollColsWidth += this.columnWidths[i];
        }
        for (int i = this.lastLoadedRow + this.frozenRowCount; i < this.lastLoadedRow + this.visibleRowCount; i++) {
            this.scrollRowsHeight += this.rowHeights[i];
        }
        this.columnPositions[0] = 0;
        for (int i = 0; i < this.colCount; i++) {
            this.columnPositions[i + 1] = this.columnPositions[i] + this.columnWidths[i];
        }
        this.rowPositions[0] = 0;
        for (int i = 0; i < this.lastLoadedRow + this.visibleRowCount; i++) {
            this.rowPositions[i + 1] = this.rowPositions[i] + this.rowHeights[i];
        }
    }

    /**
     * Builds the header-row cells, which moves the model's row cursor to the first data row. Models
     * that are not row-oriented also get footer rows from the column groups: row r takes the r-th
     * cell of each group that has that many. Image and HTML cells are noted for usage logging.
     */
    private void createAllCells() {
        // Header models are placed into rowCells (for layoutCells) and, when flags are 0, into
        // frozenRowCells; single-span ones are measured now and spanning ones wait for
        // flushSpanningCells.
        for (int row = 0; row < this.frozenRowCount; row++) {
            ArrayList<GridCell> models = this.gridLayout.getRows();
            if (models == null) {
                return;
            }
            int size = models.size();
            for (int k = 0; k < size; k++) {
                GridCell2 cell = new GridCell2(models.get(k), this);
                this.applyDicValue(cell);
                this.rowCells.get(row).add(cell);
                if (cell.model.flags == 0) {
                    this.frozenRowCells.get(row).add(cell);
                    GridCell model = cell.model;
                    if (model.right > 1 || model.bottom > 1) {
                        this.spanningCells.add(cell);
                    }
                    this.updateCellSize(cell, false);
                }
                GridCell model = cell.model;
                int displayMode = model.displayMode;
                // Reads as displayMode 1, or displayMode 2 with an image.
                if (displayMode == 1 || displayMode == 2 && model.hasImage) {
                    this.hasImageCells = 1;
                }
                if (cell.model.displayMode == 2 && !cell.model.hasImage) {
                    this.hasHtmlCells = 1;
                }
            }
            if (!this.gridLayout.moveToNextRow()) {
                return;
            }
        }
        if (this.gridLayout.hasOutlineRows()) {
            return;
        }
        // One list of models per column group; footer row r only takes a cell from groups with
        // more than r entries.
        ArrayList<ArrayList<GridCell>> columns = new ArrayList<>();
        for (int i = 0; i < this.gridLayout.getHeaderSize(); i++) {
            columns.add(this.gridLayout.getRowsInRange(i));
        }
        for (int row = 0; row < this.frozenBottomCount; row++) {
            for (int i = 0; i < columns.size(); i++) {
                if (row < columns.get(i).size()) {
                    GridCell cellModel = columns.get(i).get(row);
                    GridCell2 cell = new GridCell2(cellModel, this);
                    this.applyDicValue(cell);
                    // Footer cells are not measured one by one; only spanning ones are grown later
                    // by flushSpanningCells.
                    if (cell.model.flags == 0) {
                        this.frozenBottomCells.get(row).add(cell);
                        GridCell model = cell.model;
                        if (model.right > 1 || model.bottom > 1) {
                            this.spanningCells.add(cell);
                        }
                    }
                    GridCell model = cell.model;
                    int displayMode = model.displayMode;
                    if (displayMode == 1 || displayMode == 2 && model.hasImage) {
                        this.hasImageCells = 1;
                    }
                    if (cell.model.displayMode == 2 && !cell.model.hasImage) {
                        this.hasHtmlCells = 1;
                    }
                }
            }
        }
    }

    /**
     * Order matters: header cells move the model cursor to the first data row, data rows follow,
     * spanning cells are grown once single widths are known, and positions are summed last.
     */
    private void rebuildLayout() {
        this.initCellArrays();
        this.createAllCells();
        this.createCellsForRows();
        this.flushSpanningCells();
        this.recalcOffsetsForward();
    }

    /**
     * Creates the data cells of the first page from the model's cursor, placing them in rowCells
     * after the header rows and in their column lists. markDirty is false because the whole layout
     * follows.
     */
    private void createCellsForRows() {
        int count = this.rowCount - this.frozenRowCount;
        for (int i = 0; i < count; i++) {
            ArrayList<GridCell> models = this.gridLayout.getRows();
            if (models == null) {
                break;
            }
            int size = models.size();
            for (int k = 0; k < size; k++) {
                GridCell2 cell = new GridCell2(models.get(k), this);
                this.applyDicValue(cell);
                this.rowCells.get(this.frozenRowCount + i).add(cell);
                GridCell model = cell.model;
                if (model.flags == 0) {
                    this.frozenColCells.get(model.top).add(cell);
                    if (cell.model.right > 1 || cell.model.bottom > 1) {
                        this.spanningCells.add(cell);
                    }
                    this.updateCellSize(cell, false);
                }
            }
            // When not collapsed, each data row also builds extra cells whose model.top indexes
            // frozenRightCells, so it must be below frozenRightCount.
            if (!this.gridLayout.reportSource.isCollapsed()) {
                ArrayList<GridCell> extraModels = this.gridLayout.buildColumnRows();
                int extraSize = extraModels.size();
                for (int k = 0; k < extraSize; k++) {
                    GridCell2 cell = new GridCell2(extraModels.get(k), this);
                    GridCell model = cell.model;
                    if (model.flags == 0) {
                        this.frozenRightCells.get(model.top).add(cell);
                    }
                }
            }
            if (!this.gridLayout.moveToNextRow()) {
                break;
            }
        }
    }

    public List<Integer> getRowIndexes() {
        return this.rowIndexes;
    }

    /**
     * Walks up from the grid view to the nearest root viewer or popover container, or null if
     * there is none; a PopoverView inside a PopoverContainerView resolves to the container, so a
     * popover is attached outside the inner popover.
     */
    public ViewGroup getScrollContainer() {
        ViewGroup current = this.gridView;
        while (current != null && !(current instanceof RootViewerContainer)
                && !(current instanceof PopoverContainerView)
                && !(current instanceof PopoverView)) {
            ViewParent parent = current.getParent();
            current = parent instanceof ViewGroup ? (ViewGroup) parent : null;
        }
        if (current instanceof PopoverView && current.getParent() instanceof PopoverContainerView) {
            return (ViewGroup) current.getParent();
        }
        return current;
    }

    public ArrayList<LinkedList<GridCell2>> getFrozenColCells() {
        return this.frozenColCells;
    }

    public int getFrozenColCount() {
        return this.frozenColCount;
    }

    public int getFrozenColsWidth() {
        return this.frozenColsWidth;
    }

    public BaseNode getReport() {
        return this.reportNode;
    }

    public int getDisplayRowCount() {
        return this.gridLayout.getPixelSize();
    }

    public boolean isSizeKnown() {
        return this.sizeKnown;
    }

    public VisualizationController getVisualization() {
        return this.visualization;
    }

    /**
     * When the visualization is selectable only the top header border counts; otherwise both
     * borders add up. The other three inset getters follow the same rule.
     */
    public int getBottomInset() {
        if (this.visualization.isSelectable()) {
            return this.topHeaderView.getBottomWidth();
        }
        return this.leftHeaderView.getBottomWidth() + this.topHeaderView.getBottomWidth();
    }

    public int getLeftInset() {
        if (this.visualization.isSelectable()) {
            return this.topHeaderView.getLeftWidth();
        }
        return this.leftHeaderView.getLeftWidth() + this.topHeaderView.getLeftWidth();
    }

    public int getRightInset() {
        if (this.visualization.isSelectable()) {
            return this.topHeaderView.getRightWidth();
        }
        return this.leftHeaderView.getRightWidth() + this.topHeaderView.getRightWidth();
    }

    public int getTopInset() {
        if (this.visualization.isSelectable()) {
            return this.topHeaderView.getTopWidth();
        }
        return this.leftHeaderView.getTopWidth() + this.topHeaderView.getTopWidth();
    }

    public int getLayoutMode() {
        return this.colLayoutMode;
    }

    /**
     * Creates the border drawables once, after gridView exists (for its context) and a model
     * exists (attachTopHeader styles from it).
     */
    void ensureHeaderViews() {
        if (this.leftHeaderView == null && !this.visualization.isSelectable()) {
            this.leftHeaderView = new BorderDrawable(this.gridView.getContext());
            this.attachLeftHeader();
        }
        if (this.topHeaderView == null) {
            this.topHeaderView = new BorderDrawable(this.gridView.getContext());
            this.attachTopHeader();
        }
    }

    /**
     * Resets flags and selection state before new data. The selection maps take their starting
     * capacities from the previous layout's frozen counts, which are 0 when called from the
     * constructor.
     */
    public void resetState() {
        this.gridLayout = null;
        this.visibleRect = new Rect();
        this.ready = false;
        this.layoutReady = false;
        this.rotating = false;
        this.renderState = 0;
        this.initialLayout = true;
        this.pageLoading = false;
        this.sizeKnown = false;
        this.closeIconBitmap = null;
        // The dictionary is read again on every reset, so transaction support follows the current
        // cache.
        this.transactionEnabled = this.loadInfoData();
        this.sendTransactionMetrics();
        this.colSelectionKeys = new SparseArray<>(this.frozenColCount);
        this.rowSelectionKeys = new SparseArray<>(this.frozenRowCount);
        this.colSelectionCells = new SparseArray<>(this.frozenColCount);
        this.rowSelectionCells = new SparseArray<>(this.frozenRowCount);
        this.requestCounter = 0;
    }

    public void refresh() {
        this.updateViewport();
    }

    public boolean isRowsAutoSized() {
        return this.layoutMode == 2;
    }

    public boolean hasDicCells() {
        return this.hasDic;
    }

    public boolean isEmpty() {
        // Empty means the model is unavailable, or has neither rows nor content columns; rows
        // without columns still count as data.
        return !this.gridLayout.isAvailable() || this.gridLayout.getTotalRowCount() == 0 && this.gridLayout.getContentSize() == 0;
    }

    public boolean isTransactionEnabled() {
        return this.transactionEnabled;
    }

    /**
     * Blocks the calling thread, polling every 100 ms until rebuildGrid clears fetching. An
     * interrupt ends the wait early. The fetch answers on the main thread, so a call made there
     * waits on a worker, and the layout then goes into the view on the main thread.
     */
    public void relayoutAndWait() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            TaskExecutor.execute(() -> {
                this.relayoutAndWait();
                this.gridView.post(this::applyLayoutToView);
            });
            return;
        }
        // Recorded so applyRotation can tell whether the scale changed since this layout.
        this.scaleRatio = this.visualization.getScaleRatio();
        this.fetching = true;
        // Asks for the first 50 rows, numbered from 1; when the node already holds that window
        // fetchLayout rebuilds synchronously and fetching is already false when the loop starts.
        this.fetchLayout(1, 50);
        while (this.fetching) {
            try {
                Thread.sleep(100L);
            } catch (Exception ex) {
                break;
            }
        }
    }

    public boolean hasMoreRows() {
        // lastLoadedRow counts data rows and totalRows counts header rows too, so the header count
        // is added before comparing.
        return this.lastLoadedRow + this.frozenRowCount < this.totalRows;
    }

    public boolean isScaled() {
        return this.scaled;
    }

    public void applyLayoutToView() {
        if (!this.ready) {
            return;
        }
        // The lock keeps a page response from changing the layout while the view is placed and
        // rebuilt.
        synchronized (syncLock) {
            this.viewport = new RectF(this.pageLayout.getPrimaryRect());
            this.pageLayout.placeView(this.gridView, this.viewport);
            this.gridView.rebuildViews();
            this.layoutReady = true;
            this.syncDataSizeToView();
        }
    }

    public void notifyScaleChanged() {
        InputHandler handler = this.inputHandler;
        if (handler != null) {
            handler.refresh();
        }
    }

    public boolean hasSortableHeadersFlag() {
        return this.hasSortableHeaders;
    }

    public boolean hasCheckBoxFlag() {
        return this.hasCheckBox;
    }

    public void attachTopHeader() {
        this.gridLayout.applyStyle(this.topHeaderView);
    }

    public void attachLeftHeader() {
        if (!this.visualization.isSelectable()) {
            this.gridLayout.applyDefaultBorder(this.leftHeaderView);
        }
    }

    /**
     * Fixed zoom keeps the frame, so only the scroll offset needs clamping; content-fitted axes
     * resize the viewport instead.
     */
    public void refreshAfterRotate() {
        if (this.visualization.getModel().getDocumentSettings().getZoomType() == DocumentSettings.DocZoomType.EnumRWDocZoomTypeFixed) {
            this.clampScrollOffset();
        } else if (this.rowLayoutMode == 2 || this.colLayoutFlag == 2) {
            this.updateViewport();
        }
    }

    public boolean isAutoColumnWidth() {
        return this.colLayoutMode == 2;
    }

    @Override
    public void onNetworkConnectivityChanged(boolean online) {
        GridViewer viewer = this.gridView;
        if (viewer != null) {
            viewer.setOnline(online);
        }
        GridActionPopoverController popover = this.actionPopover;
        if (popover != null) {
            popover.updateOnlineState(online);
        }
    }

    public BorderDrawable getTopHeaderView() {
        return this.topHeaderView;
    }

    public BorderDrawable getLeftHeaderView() {
        return this.leftHeaderView;
    }

    public boolean hasFrozenRows() {
        return this.gridLayout.reportSource.isSelectable();
    }

    public boolean hasFrozenCols() {
        return this.gridLayout.reportSource.isRowHeadersLocked();
    }

    public SparseBooleanArray getCheckedRows() {
        return this.checkedRows;
    }

    public int getFrozenRowCount() {
        return this.frozenRowCount;
    }

    public int getFrozenRowsHeight() {
        return this.frozenRowsHeight;
    }

    public ArrayList<ArrayList<GridCell2>> getFrozenRowCells() {
        return this.frozenRowCells;
    }

    public Commander getCommander() {
        return this.commander;
    }

    /**
     * The viewport in local coordinates with the border insets removed; mode 1 column widths split
     * its width.
     */
    public Rect getViewportRect() {
        RectF viewportRectF = this.getViewportRectF();
        Rect rect = new Rect(0, 0, (int) viewportRectF.width(), (int) viewportRectF.height());
        rect.left += this.getLeftInset();
        rect.top += this.getTopInset();
        rect.right -= this.getRightInset();
        rect.bottom -= this.getBottomInset();
        return rect;
    }

    public int getScrollRowsHeight() {
        return this.scrollRowsHeight;
    }

    public String getReportName() {
        BaseNode node = this.reportNode;
        return node == null ? "" : ((XtabNode) node).getTitle();
    }

    public int getScrollColsWidth() {
        return this.scrollColsWidth;
    }

    /**
     * Total extent of the scrolling pane: locked header columns or rows are left out because they
     * do not scroll; unlocked ones scroll with the data and count.
     */
    public Point getMaxScrollPoint() {
        int width = this.getScrollColsWidth();
        int x = !this.hasFrozenCols() ? width + this.getFrozenColsWidth() : width;
        int height = this.getScrollRowsHeight();
        int y = !this.hasFrozenRows() ? height + this.getFrozenRowsHeight() : height;
        return new Point(x, y);
    }

    /**
     * Visible extent of the scrolling pane: the inner viewport minus locked header size, capped at
     * the inner size. An 800 × 600 inner area with 120 px of locked columns gives 680 × 600.
     */
    public Point getMinScrollPoint() {
        RectF viewportRectF = this.getViewportRectF();
        Rect rect = new Rect(0, 0, (int) viewportRectF.width(), (int) viewportRectF.height());
        rect.left += this.getLeftInset();
        rect.top += this.getTopInset();
        rect.right -= this.getRightInset();
        rect.bottom -= this.getBottomInset();
        int frozenWidth = Math.min(this.getFrozenColsWidth(), rect.width());
        int x = !this.hasFrozenCols() ? 0 : frozenWidth;
        int frozenHeight = Math.min(this.getFrozenRowsHeight(), rect.height());
        int y = !this.hasFrozenRows() ? 0 : frozenHeight;
        return new Point(rect.width() - x, rect.height() - y);
    }

    public Point getCheckBoxSize() {
        return this.checkBoxSize;
    }

    /**
     * Draws a 14 × 14 icon once, a black square outline with a red cross, and caches it;
     * resetState drops the cached bitmap.
     */
    public Bitmap getCloseIcon() {
        if (this.closeIconBitmap == null) {
            this.closeIconBitmap = Bitmap.createBitmap(14, 14, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(this.closeIconBitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.RED);
            paint.setStrokeWidth(2.0f);
            Paint paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint2.setStyle(Paint.Style.STROKE);
            paint2.setColor(Color.BLACK);
            paint2.setStrokeWidth(2.0f);
            canvas.drawRect(0.0f, 0.0f, 14.0f, 14.0f, paint2);
            canvas.drawLine(4.0f, 4.0f, 10.0f, 10.0f, paint);
            canvas.drawLine(4.0f, 10.0f, 10.0f, 4.0f, paint);
        }
        return this.closeIconBitmap;
    }

    public int getTopLoadedRow() {
        return this.firstLoadedRow;
    }

    /**
     * On tap, re-applies a selection kept in the key lists to a header cell that shows a selected
     * element but is not yet highlighted. Only type 1 cells take part.
     */
    private void highlightSelection(GridCell3 cell) {
        GridCell model = cell.measurer.model;
        if (model.type != 1) {
            return;
        }
        int row = model.left;
        int column = model.top;
        String label = model.label;
        int key;
        List<String> values;
        SparseArray<List<GridCell3>> cellMap;
        int axis;
        SparseArray<List<String>> keyMap;
        // Row-header cells in data rows use the column axis (0) keyed by column; header-row cells
        // over scrolling columns use the row axis (1) keyed by row; any other cell is ignored.
        if (column < this.frozenColCount && row > this.frozenRowCount - 1) {
            keyMap = this.colSelectionKeys;
            values = keyMap.get(column);
            if (values == null) {
                values = new ArrayList<>();
                keyMap.put(column, values);
            }
            cellMap = this.colSelectionCells;
            axis = 0;
            key = column;
        } else {
            if (row >= this.frozenRowCount || column < this.frozenColCount) {
                return;
            }
            keyMap = this.rowSelectionKeys;
            values = keyMap.get(row);
            if (values == null) {
                values = new ArrayList<>();
                keyMap.put(row, values);
            }
            cellMap = this.rowSelectionCells;
            axis = 1;
            key = row;
        }
        if (values.contains(label) && !cell.isSelectionHighlighted()) {
            List<GridCell3> cells = cellMap.get(key);
            if (cells == null) {
                cells = new ArrayList<>();
                cellMap.put(key, cells);
            }
            // For a target that allows a popup the stored key is dropped instead of highlighting.
            if (this.isSelectorTarget(this.getInfoWindowTarget(cell.measurer.model))) {
                values.remove(label);
                return;
            }
            cell.setSelectionHighlight(true);
            if (!cells.contains(cell)) {
                cells.add(cell);
                this.syncLinkedSelection(cell, keyMap, axis, true, null, true);
            }
        }
    }

    /**
     * Key used for map lookups: the text of a textual cell, the fallback text of an empty-value
     * cell, otherwise null.
     */
    private String getCellKey(GridCell cell) {
        if (cell.isTextual()) {
            return cell.text;
        }
        if (cell.isEmptyValue()) {
            return cell.fallbackText;
        }
        return null;
    }

    /**
     * Grows column widths and row heights from a view's laid-out bounds. Single-span cells set
     * their column or row directly when column mode 2 or row rules (mode 2 or a header row) apply;
     * spanning cells go to growViewSpanToFit. Returns true when any size grew.
     */
    private boolean updateSizeForView(GridCell3 view) {
        int mode = this.colLayoutMode;
        boolean changed = false;
        boolean growSpan;
        boolean fitSingle;
        if (mode == 2) {
            if (view.measurer.model.bottom == 1) {
                growSpan = false;
                fitSingle = true;
            } else {
                fitSingle = false;
                growSpan = true;
            }
        } else {
            fitSingle = false;
            growSpan = false;
        }
        if (this.layoutMode == 2 || view.measurer.model.left < this.frozenRowCount) {
            if (view.measurer.model.right == 1) {
                fitSingle = true;
            } else {
                growSpan = true;
            }
        }
        // Once chosen, both checks run: a single-column cell may widen its column and a single-row
        // cell may heighten its row, whichever rule chose it.
        if (fitSingle) {
            Rect rect = view.measurer.getBounds();
            Point size = new Point(rect.width(), rect.height());
            GridCell model = view.measurer.model;
            if (model.bottom == 1) {
                int x = size.x;
                int column = model.top;
                if (x > this.columnWidths[column]) {
                    this.columnWidths[column] = x;
                    changed = true;
                }
            }
            GridCell rowModel = view.measurer.model;
            if (rowModel.right == 1) {
                int y = size.y;
                int row = rowModel.left;
                if (y > this.rowHeights[row]) {
                    this.rowHeights[row] = this.adjustRowHeight(y);
                    changed = true;
                }
            }
        }
        return growSpan && this.growViewSpanToFit(view) ? true : changed;
    }

    /**
     * Updates highlights and key lists when a header cell is selected. Callers pass cells with a
     * control target (onCellSelect checks), since the target is read below.
     */
    private void toggleSelection(GridCell3 cell) {
        GridCell model = cell.measurer.model;
        int row = model.left;
        int column = model.top;
        String label = model.label;
        int frozenCols = this.frozenColCount;
        int index = 0;
        boolean deselect = true;
        SparseArray<List<GridCell3>> cellMap;
        boolean lastHeader;
        SparseArray<List<String>> keyMap;
        List<String> keys;
        int axis;
        resolve: {
            // Row-header cells from the last header row down use the column axis; the last header
            // row itself (lastHeader) only clears keys. Header-row cells use the row axis, and
            // lastHeader then marks corner cells over the header columns.
            if (column < frozenCols) {
                int frozenRows = this.frozenRowCount;
                if (row >= frozenRows - 1) {
                    lastHeader = row == frozenRows - 1;
                    keyMap = this.colSelectionKeys;
                    keys = keyMap.get(column);
                    if (keys == null) {
                        keys = new ArrayList<>();
                        keyMap.put(column, keys);
                    }
                    cellMap = this.colSelectionCells;
                    axis = 0;
                    break resolve;
                }
            }
            if (row >= this.frozenRowCount) {
                return;
            }
            lastHeader = column < this.frozenColCount;
            keyMap = this.rowSelectionKeys;
            keys = keyMap.get(row);
            if (keys == null) {
                keys = new ArrayList<>();
                keyMap.put(row, keys);
            }
            cellMap = this.rowSelectionCells;
            // From here column holds the key index for either axis, so on the row axis it is the
            // row.
            column = row;
            axis = 1;
        }
        // Every view highlighted for this index is unhighlighted and its linked cells updated
        // before the new state is applied.
        List<GridCell3> cells = cellMap.get(column);
        if (cells != null) {
            for (int i = 0; i < cells.size(); i++) {
                GridCell3 selected = cells.get(i);
                selected.setSelectionHighlight(false);
                selected.invalidate();
                this.syncLinkedSelection(selected, keyMap, axis, true, null, false);
            }
            cells.clear();
        } else {
            cells = new ArrayList<>();
            cellMap.put(column, cells);
        }
        // Read before the linked key lists are cleared, since that can empty this list too.
        boolean wasSelected = this.isSelectedKey(label, axis, column);
        ArrayList<Integer> linked = this.collectLinkedIndexes(cell, axis);
        for (int i = 0; i < linked.size(); i++) {
            if (keyMap.get(linked.get(i).intValue()) != null) {
                keyMap.get(linked.get(i).intValue()).clear();
            }
        }
        if (!lastHeader) {
            ControlTargetInfo target = this.getInfoWindowTarget(cell.measurer.model);
            // The label becomes the only selected key unless it was already selected and its
            // target shows all elements or allows a popup; then the tap deselects and the list is
            // emptied.
            if (!target.isShowAll() && !this.isSelectorTarget(target) || !wasSelected) {
                keys.clear();
                keys.add(label);
                deselect = false;
            } else {
                keys.clear();
            }
            // Every loaded view in the same column (or header row) showing the same label takes
            // the new state, so duplicated elements highlight together.
            List<GridCell2> list = axis == 0 ? this.frozenColCells.get(column) : this.frozenRowCells.get(column);
            int size = list.size();
            for (; index < size; index++) {
                GridCell2 other = list.get(index);
                GridCell3 view = other.view;
                if (view != null && label.equals(other.model.label)) {
                    view.setSelectionHighlight(!deselect);
                    view.invalidate();
                    if (deselect) {
                        cells.remove(view);
                    } else {
                        cells.add(view);
                    }
                    this.syncLinkedSelection(view, keyMap, axis, true, null, false);
                }
            }
        } else {
            keys.clear();
        }
    }

    /**
     * No popover for cells of type DEFAULT_MODE or for type 0 cells with empty text.
     */
    private boolean isPopoverDisabled(GridCell3 cell) {
        GridCell model = cell.measurer.model;
        int type = model.type;
        return type == GridCell.DEFAULT_MODE || type == 0 && model.text.equals("");
    }

    /**
     * Removes every highlight for the cell's axis index and drops its key list, used when an info
     * window for a selector target hides. Returns early when no list or no highlighted cells exist
     * for that index.
     */
    private void clearSelection(GridCell3 cell) {
        GridCell model = cell.measurer.model;
        int row = model.left;
        int column = model.top;
        List<GridCell3> cells;
        SparseArray<List<String>> keyMap;
        int axis;
        if (column < this.frozenColCount && row >= this.frozenRowCount - 1) {
            keyMap = this.colSelectionKeys;
            if (keyMap.get(column) == null) {
                return;
            }
            cells = this.colSelectionCells.get(column);
            if (cells == null) {
                return;
            }
            axis = 0;
        } else {
            if (row >= this.frozenRowCount) {
                return;
            }
            keyMap = this.rowSelectionKeys;
            if (keyMap.get(row) == null) {
                return;
            }
            cells = this.rowSelectionCells.get(row);
            if (cells == null) {
                return;
            }
            column = row;
            axis = 1;
        }
        int size = cells.size();
        for (int i = 0; i < size; i++) {
            cells.get(i).setSelectionHighlight(false);
            cells.get(i).invalidate();
            this.syncLinkedSelection(cells.get(i), keyMap, axis, true, null, false);
        }
        cells.clear();
        keyMap.remove(column);
    }

    public Rect getVisibleSize() {
        return this.getVisibleRect();
    }

    /**
     * The full viewport size at the origin, border insets included, unlike getViewportRect.
     */
    public Rect getVisibleRect() {
        RectF viewportRectF = this.getViewportRectF();
        return new Rect(0, 0, (int) viewportRectF.width(), (int) viewportRectF.height());
    }

    /**
     * After a frame change, runs any pending refresh policy and clamps the scroll offset unless a
     * full reload was started; nothing runs before the first layout or during a reload.
     */
    public void refreshViewport() {
        this.viewport = new RectF(this.pageLayout.getPrimaryRect());
        if (this.layoutReady && !this.rotating && this.applyRotation((Runnable) null) != 2) {
            this.clampScrollOffset();
        }
    }

    /**
     * An empty grid is marked ready without any layout so applyLayoutToView still places the view.
     * Otherwise the views, sizes, cells and bounds are rebuilt, the viewport shrunk to content,
     * and the visible range set at the top-left without loading pages.
     */
    public void rebuildAll() {
        if (this.isEmpty()) {
            this.ready = true;
            return;
        }
        this.ensureHeaderViews();
        this.refreshDimensions();
        this.syncViewportSize();
        this.rebuildLayout();
        this.layoutCells();
        this.ready = true;
        this.expandViewportBounds();
        this.updateVisibleRect(0, 0, false, false);
    }

    public GridViewer createGridView() {
        this.gridView = new GridViewer(this.getCommander().getActivity(), this);
        // The view is placed where the page lays out its grid; a grid whose data has not come yet has no viewport of its own.
        this.viewport = new RectF(this.pageLayout.getPrimaryRect());
        this.pageLayout.placeView(this.gridView, this.viewport);
        // When an info window hides, the selection that opened it is cleared if its target allows
        // a popup.
        this.infoWindowListener = new InfoWindowViewerController.PopupEventListener() {
            @Override
            public void onPopupHide(InfoWindowViewerController controller) {
                if (GridController.this.infoWindowCell == null) {
                    return;
                }
                if (GridController.this.isSelectorTarget(GridController.this.getInfoWindowTarget(GridController.this.infoWindowCell.measurer.model))) {
                    GridController.this.clearSelection(GridController.this.infoWindowCell);
                }
            }

            @Override
            public void onPopupShow(InfoWindowViewerController controller) {}
        };
        return this.gridView;
    }

    public RectF getViewportRectF() {
        return this.viewport;
    }

    /**
     * Loads the page (start, count), numbered from 1. When the node already holds it, or reports 0
     * and 0, the grid is rebuilt from the node at once; otherwise the page is fetched and rebuilt
     * on reply. Failure clears fetching so polling callers stop.
     */
    private void fetchLayout(final int start, final int count) {
        this.deviceWidth = ((XtabNode) this.reportNode).getRowBegin();
        this.deviceHeight = ((XtabNode) this.reportNode).getRowsPerPage();
        // With the node at getRowBegin 1 and getRowsPerPage 50, a request for (1, 50) is served
        // without the network.
        if (start == this.deviceWidth && count == this.deviceHeight || this.deviceWidth == 0 && this.deviceHeight == 0) {
            synchronized (syncLock) {
                this.rebuildGrid();
            }
        } else {
            try {
                RequestHelper.fetchXtabIncremental(this.reportNode.getDocumentSettings().getMessageID(), (JsonWidget) this.reportNode.getBounds(),
                        ((XtabNode) this.reportNode).getSliceID(), start, count, this.visualization,
                        new SubmitTransactions.ResponseListener() {
                    @Override
                    public void returnResponse(String response, boolean success) {
                        if (success) {
                            synchronized (GridController.syncLock) {
                                GridController.this.parseLayouts(response);
                                // The recorded window now matches what the node holds, so a repeat
                                // request for it is served locally.
                                GridController.this.deviceWidth = start;
                                GridController.this.deviceHeight = count;
                                GridController.this.rebuildGrid();
                            }
                        } else {
                            GridController.this.fetching = false;
                        }
                    }

                    @Override
                    public void reportProgress(int progress) {}
                });
            } catch (Exception ex) {
                MstrLog.ignoreThrowable(ex);
                this.fetching = false;
                return;
            }
        }
    }

    /**
     * Requests the page after the loaded rows. pageLoading stays set until parseLayoutsAt, a
     * failure or a dropped reply clears it. A success may chain another request when the view is
     * still near the end.
     */
    private void loadRowsAhead(final int start, final int count) {
        try {
            this.requestCounter++;
            this.requestId = this.requestCounter;
            this.pageLoading = true;
            this.needsRepaint = false;
            long requestTime = System.currentTimeMillis();
            // With skipDuplicateFetch set, a request for the window already recorded is dropped.
            if (skipDuplicateFetch && (start == this.deviceWidth && count == this.deviceHeight || this.deviceWidth == 0 && this.deviceHeight == 0)) {
                this.pageLoading = false;
                return;
            }
            RequestHelper.fetchXtabIncremental(this.reportNode.getDocumentSettings().getMessageID(), (JsonWidget) this.reportNode.getBounds(),
                    ((XtabNode) this.reportNode).getSliceID(), start, count, this.visualization,
                    new SubmitTransactions.ResponseListener() {
                @Override
                public void returnResponse(String response, boolean success) {
                    if (success) {
                        System.currentTimeMillis();
                        synchronized (GridController.syncLock) {
                            // A reply counts only if no newer request was made since; otherwise it
                            // is dropped and loading ends.
                            if (GridController.this.requestCounter == GridController.this.requestId) {
                                GridController.this.parseLayoutsAt(response, true);
                                GridController.this.deviceWidth = start;
                                GridController.this.deviceHeight = count;
                                // A zero position means the old bottom row had no position yet;
                                // the bottom index is recomputed from the current scroll offset
                                // before deciding whether to load more.
                                if (GridController.this.rowPositions[GridController.this.visibleRect.bottom] == 0) {
                                    Point scrollOffset = GridController.this.gridView.getDataViewContentOffset();
                                    GridController.this.visibleRect.bottom = GridController.this.findIndex(GridController.this.rowPositions,
                                            Math.round(scrollOffset.y + GridController.this.viewport.height()), false);
                                }
                                if (GridController.this.lastLoadedRow + GridController.this.frozenRowCount < GridController.this.totalRows
                                        && GridController.this.isNearBottom(GridController.this.visibleRect.bottom)) {
                                    GridController.this.loadRowsAhead(GridController.this.lastLoadedRow + 1, 50);
                                }
                            } else {
                                GridController.this.pageLoading = false;
                            }
                        }
                    } else {
                        GridController.this.pageLoading = false;
                    }
                }

                @Override
                public void reportProgress(int progress) {}
            });
        } catch (Exception ex) {
            MstrLog.ignoreThrowable(ex);
            this.pageLoading = false;
        }
    }

    /**
     * Control target of the cell's key, or null for cells without a key.
     */
    private ControlTargetInfo getInfoWindowTarget(GridCell cell) {
        String key = this.getCellKey(cell);
        if (key == null) {
            return null;
        }
        return this.attributeMap.get(key);
    }

    /**
     * On the column axis a check box column comes first, so depth 0 maps to column 1.
     */
    private int offsetForCheckBox(int axis, int depth) {
        return axis == 0 && this.hasCheckBoxFlag() ? depth + 1 : depth;
    }

    /**
     * Requests the 50 rows before the loaded range: firstLoadedRow 100 asks for rows 51 to 100
     * numbered from 1, data rows 50 to 99. Handled like loadRowsAhead, chaining while the top of
     * the view is still near the start.
     */
    private void loadRowsBehind(final int start, final int count) {
        try {
            this.requestCounter++;
            this.requestId = this.requestCounter;
            this.pageLoading = true;
            this.needsRepaint = false;
            long requestTime = System.currentTimeMillis();
            if (skipDuplicateFetch && (start == this.deviceWidth && count == this.deviceHeight || this.deviceWidth == 0 && this.deviceHeight == 0)) {
                this.pageLoading = false;
                return;
            }
            RequestHelper.fetchXtabIncremental(this.reportNode.getDocumentSettings().getMessageID(), (JsonWidget) this.reportNode.getBounds(),
                    ((XtabNode) this.reportNode).getSliceID(), start, count, this.visualization,
                    new SubmitTransactions.ResponseListener() {
                @Override
                public void returnResponse(String response, boolean success) {
                    if (success) {
                        System.currentTimeMillis();
                        synchronized (GridController.syncLock) {
                            if (GridController.this.requestCounter == GridController.this.requestId) {
                                GridController.this.parseLayoutsAt(response, false);
                                GridController.this.deviceWidth = start;
                                GridController.this.deviceHeight = count;
                                if (GridController.this.firstLoadedRow > 0 && GridController.this.isNearTop(GridController.this.visibleRect.top)) {
                                    GridController.this.loadRowsBehind(GridController.this.firstLoadedRow - 50 + 1, 50);
                                }
                            } else {
                                GridController.this.pageLoading = false;
                            }
                        }
                    } else {
                        GridController.this.pageLoading = false;
                    }
                }

                @Override
                public void reportProgress(int progress) {}
            });
        } catch (Exception ex) {
            MstrLog.ignoreThrowable(ex);
            this.pageLoading = false;
        }
    }

    /**
     * Builds the cells of a page; a forward page past maxLoadedRow also extends the totals and
     * positions before loadPage moves the range.
     */
    private void reloadRows(boolean forward) {
        this.resetCellLists();
        if (forward) {
            this.loadRowsForward();
        } else {
            this.loadRowsBackward();
        }
        this.flushSpanningCells();
        if (forward && this.lastLoadedRow >= this.maxLoadedRow) {
            this.recalcOffsetsAll();
        }
    }

    /**
     * Spreads a spanning view's shortfall over its rows (row mode 2) and columns (column mode 2),
     * remainder first. Rows of 20, 20, 20 needing 70 get 10 more: 3 each and 1 extra for the
     * first, giving 24, 23, 23.
     */
    private boolean growViewSpanToFit(GridCell3 view) {
        GridCell2 cell = view.measurer;
        Rect rect = cell.getBounds();
        Point size = new Point(rect.width(), rect.height());
        GridCell model = cell.model;
        int index = 0;
        boolean changed;
        if (model.right > 1 && this.layoutMode == 2) {
            int height = this.rowHeights[model.left];
            for (int span = 1; span < cell.model.right; span++) {
                height += this.rowHeights[cell.model.left + span];
            }
            int rowSpan = cell.model.right;
            if (size.y > height) {
                int extra = size.y - height;
                int share = extra / rowSpan;
                int remainder = extra - rowSpan * share;
                for (int span = 0; span < cell.model.right; span++) {
                    this.rowHeights[cell.model.left + span] += share;
                }
                for (int span = 0; span < remainder; span++) {
                    this.rowHeights[cell.model.left + span]++;
                }
                changed = true;
            } else {
                changed = false;
            }
        } else {
            changed = false;
        }
        GridCell spanModel = cell.model;
        if (spanModel.bottom > 1 && this.colLayoutMode == 2) {
            int width = this.columnWidths[spanModel.top];
            for (int span = 1; span < cell.model.bottom; span++) {
                width += this.columnWidths[cell.model.top + span];
            }
            int columnSpan = cell.model.bottom;
            if (size.x > width) {
                // A widened column moves cells already placed, so needsRepaint asks for
                // layoutCellRects.
                this.needsRepaint = true;
                int extra = size.x - width;
                int share = extra / columnSpan;
                int remainder = extra - columnSpan * share;
                for (int span = 0; span < cell.model.bottom; span++) {
                    this.columnWidths[cell.model.top + span] += share;
                }
                for (; index < remainder; index++) {
                    this.columnWidths[cell.model.top + index]++;
                }
                return true;
            }
            return changed;
        }
        return changed;
    }

    public Rect getContentBounds() {
        Rect rect = this.getGridRect();
        rect.offset(-rect.left, -rect.top);
        return rect;
    }

    /**
     * While a popover shows, a tapped cell that is the current sort header is also highlighted and
     * kept in highlightedCells so the detach listener can clear it.
     */
    private void showActionPopoverFor(GridCell3 cell) {
        if (this.isActionTarget(cell)) {
            GridActionPopoverController popover = this.actionPopover;
            if (popover != null && popover.isShowing()) {
                cell.setActionPopoverHighlight(true);
                if (this.highlightedCells == null) {
                    this.highlightedCells = new ArrayList<>();
                }
                this.highlightedCells.add(cell);
                this.selectedCell = cell;
            }
        }
    }

    private void clearActionHighlight(GridCell3 cell) {
        if (!this.isActionTarget(cell)) {
            return;
        }
        if (cell.hasHighlight()) {
            cell.setActionPopoverHighlight(false);
        }
    }

    /**
     * Collects what the popover can offer for a cell: outline section, drill paths (not for type 0
     * cells), sort state, link-drill names with whether each can be opened, and either an image or
     * the HTML title.
     */
    private GridActionPopoverController.ActionModel buildPopoverModel(GridCell3 cell) {
        GridActionPopoverController.ActionModel popoverModel = new GridActionPopoverController.ActionModel();
        GridCell model = cell.measurer.model;
        boolean linkDrill = (model.styleFlags & CellFlags.LINK) != 0;
        boolean sortable = this.isSortable(model);
        String key = this.getCellKey(model);
        if (cell.hasOutline()) {
            popoverModel.setEnabled(true);
            popoverModel.setSectionCount(cell.getOutlineCode());
        }
        if (this.drillMap.containsKey(key) && model.type != 0) {
            ArrayList<DrillInfo> drills = this.drillMap.get(key);
            if (drills != null && drills.size() > 0) {
                popoverModel.setFlagged(false);
                popoverModel.setActionItems(drills);
            }
        }
        if (sortable) {
            popoverModel.setSelected(sortable);
            if (this.isSortedCell(model)) {
                // A cell that is the current sort shows the stored order; other sortable cells
                // show -1, no order.
                popoverModel.setIndex(this.actionState.actionMode);
            } else {
                popoverModel.setIndex(-1);
            }
        }
        // Link drill is offered only when the LINK style flag is set and the process mode enables
        // the feature.
        if (linkDrill && MstrApplication.getInstance().getProcessMode().isFeatureEnabled(RestrictedFeature.LinkDrill)) {
            ArrayList<DossierLink> links = this.getDrillLinks(model);
            ArrayList<String> names = new ArrayList<>();
            boolean[] enabled = new boolean[links.size()];
            MstrApplication application = MstrApplication.getInstance();
            int index = 0;
            for (DossierLink link : links) {
                names.add(link.getName());
                enabled[index] = link.canBeOpenedBy(application, this.visualization.getCommander().getDossierFragment().getDataSource());
                index++;
            }
            popoverModel.setItems(names.toArray(new String[0]));
            popoverModel.setFlags(enabled);
        }
        GridCell2 measurer = cell.measurer;
        if (measurer.model.hasImage) {
            Bitmap bitmap = measurer.image;
            if (bitmap != null) {
                popoverModel.setImage(bitmap);
            } else {
                Bitmap errorIcon = LoadingErrorIcon.getErrorIcon();
                // A cell whose image did not load shows an immutable copy of the shared error
                // icon.
                popoverModel.setImage(errorIcon.copy(errorIcon.getConfig(), false));
            }
        } else {
            popoverModel.setTitle(measurer.model.html);
        }
        return popoverModel;
    }

    /**
     * Finds this report's node inside the response's "data"."layouts" by a depth-first search on
     * its key and loads its data and the layout's "xtabStyles" into the node. Any exception is
     * logged and ignored.
     */
    private void parseLayouts(String response) {
        try {
            JSONObject layout = new JSONObject(response).optJSONObject("data");
            JSONArray layouts = layout.optJSONArray("layouts");
            JSONObject styles = null;
            for (int i = 0; i < layouts.length(); i++) {
                layout = this.findLayoutNode(layouts.optJSONObject(i), this.reportNode.getKey());
                if (layout != null) {
                    styles = layouts.optJSONObject(i).optJSONObject("xtabStyles");
                    break;
                }
            }
            ((XtabNode) this.reportNode).parseJson(layout);
            ((XtabNode) this.reportNode).loadStyles(styles);
        } catch (Exception ex) {
            MstrLog.ignoreThrowable(ex);
        }
    }

    /**
     * Bounds for a page held in rowCells, starting after its repeated header rows. It runs before
     * loadPage moves the range, so offset is the page start in data rows.
     */
    private void layoutLoadedRows(boolean forward) {
        int offset;
        if (forward) {
            offset = this.lastLoadedRow;
        } else {
            offset = this.firstLoadedRow - 50;
        }
        int start;
        // With locked header rows the data pane starts at 0, so only data rows before the page
        // count toward y; otherwise header heights count too. Locked with 2 header rows and offset
        // 50, y starts at the sum of rows 2 to 51.
        if (this.hasFrozenRows()) {
            start = this.frozenRowCount;
        } else {
            start = 0;
        }
        int top = 0;
        for (; start < this.frozenRowCount + offset; start++) {
            top += this.rowHeights[start];
        }
        int size = this.rowCells.size();
        for (int row = this.frozenRowCount; row < size; row++) {
            ArrayList<GridCell2> list = this.rowCells.get(row);
            int count = list.size();
            int left = 0;
            for (int k = 0; k < count; k++) {
                GridCell2 cell = list.get(k);
                if (this.gridLayout.reportSource.isRowHeadersLocked() && cell.model.top == this.frozenColCount) {
                    left = 0;
                }
                int column = cell.model.top;
                int width = this.columnWidths[column];
                for (int span = 1; span < cell.model.bottom; span++) {
                    width += this.columnWidths[column + span];
                }
                GridCell model = cell.model;
                int rowIndex = model.left;
                int height = this.rowHeights[rowIndex];
                if (model.flags == 0) {
                    rowIndex++;
                    for (int span = 1; span < cell.model.right; span++, rowIndex++) {
                        height += this.rowHeights[rowIndex];
                    }
                    cell.setBounds(left, top, width + left, height + top);
                }
                left += width;
            }
            // Row r of the page model is absolute row r + offset, so heights advance from there.
            top += this.rowHeights[row + offset];
        }
        this.rowCells.clear();
    }

    /**
     * For a cell without its own key, finds a header cell with empty text covering the cell's row
     * or column and returns that header's fallback text. Which headers are searched depends on the
     * report's isLocked and isScrollable settings and on whether it is collapsed or has outline
     * rows.
     */
    private String findMetricHeaderKey(GridCell cell) {
        XtabNode xtab = (XtabNode) this.reportNode;
        boolean metricsOnRows = xtab.isLocked();
        int index = 0;
        if (metricsOnRows) {
            int count;
            ArrayList<LinkedList<GridCell2>> columns;
            if (this.gridLayout.reportSource.isCollapsed()) {
                count = this.frozenColCount;
                columns = this.frozenColCells;
            } else {
                count = this.frozenRightCount;
                columns = this.frozenRightCells;
            }
            for (; index < count; index++) {
                LinkedList<GridCell2> list = columns.get(index);
                int found = this.gridView.findRowIndex(list, cell.left, true);
                if (found != -1) {
                    GridCell2 header = list.get(found);
                    if (header.model.text.equals("")) {
                        return header.model.fallbackText;
                    }
                }
            }
        } else if (xtab.isScrollable()) {
            if (this.gridLayout.hasOutlineRows()) {
                for (int row = 0; row < this.frozenRowCount; row++) {
                    ArrayList<GridCell2> list = this.frozenRowCells.get(row);
                    for (int k = 0; k < list.size(); k++) {
                        GridCell2 header = list.get(k);
                        GridCell model = header.model;
                        int column = model.top;
                        int target = cell.top;
                        if (column <= target && column + model.bottom - 1 >= target && model.text.equals("")) {
                            return header.model.fallbackText;
                        }
                    }
                }
            } else {
                ArrayList<GridCell> list = this.gridLayout.getRowsInRange(cell.top - this.frozenColCount);
                for (; index < list.size(); index++) {
                    GridCell header = list.get(index);
                    if (header.text.equals("")) {
                        return header.fallbackText;
                    }
                }
            }
        }
        return null;
    }

    private int roundBufferStart(int row) {
        // Start of the 50-row block below row: 150 gives 100, 100 gives 50, 1 gives 0.
        return (row - 1) / 50 * 50;
    }

    /**
     * Like getCellKey, with a matching header's fallback text as the last resort.
     */
    private String getDrillKey(GridCell cell) {
        if (cell.isTextual()) {
            return cell.text;
        }
        if (cell.isEmptyValue()) {
            return cell.fallbackText;
        }
        String key = this.findMetricHeaderKey(cell);
        if (key != null) {
            return key;
        }
        return null;
    }

    /**
     * When a highlighted header cell is deselected, removes its highlight and its place in the
     * cell list and updates linked cells; the key lists are left as they are (skipKeys true).
     */
    private void unhighlightSelection(GridCell3 cell) {
        GridCell model = cell.measurer.model;
        if (model.type != 1) {
            return;
        }
        int key = model.left;
        int column = model.top;
        SparseArray<List<String>> keyMap;
        int axis;
        SparseArray<List<GridCell3>> cellMap;
        // Axis rules are the same as highlightSelection; key then holds the column on axis 0 and
        // stays the row on axis 1.
        if (column < this.frozenColCount && key > this.frozenRowCount - 1) {
            cellMap = this.colSelectionCells;
            keyMap = this.colSelectionKeys;
            axis = 0;
            key = column;
        } else {
            if (key >= this.frozenRowCount || column < this.frozenColCount) {
                return;
            }
            cellMap = this.rowSelectionCells;
            keyMap = this.rowSelectionKeys;
            axis = 1;
        }
        if (cell.hasHighlight()) {
            cell.setSelectionHighlight(false);
            List<GridCell3> cells = cellMap.get(key);
            if (cells != null) {
                cells.remove(cell);
            }
            this.syncLinkedSelection(cell, keyMap, axis, true, null, true);
        }
    }

    /**
     * Called when the grid's content size changes. If content extends past the viewport on either
     * axis the viewport is recomputed; otherwise, when content is shorter than the viewport, the
     * vertical scroll is clamped into its range. New rows below the visible range then trigger a
     * visible-range update with page loading.
     */
    public void onContentSizeChanged(int width, int height) {
        GridViewer viewer = this.gridView;
        if (viewer.dataView == null) {
            return;
        }
        Point scrollOffset = viewer.getDataViewContentOffset();
        float bottom = scrollOffset.y + this.viewport.height();
        float contentHeight = height;
        if (!(bottom < contentHeight) && !(scrollOffset.x + this.viewport.width() < width)) {
            if (contentHeight < this.viewport.height()) {
                int scrollY = Math.min(Math.max(0, this.gridView.dataView.getVerticalScrollRange()),
                        Math.max(0, this.gridView.dataView.getScrollY()));
                GridViewer current = this.gridView;
                current.scrollContentTo(new Point(current.dataView.getScrollX(), scrollY), true);
            }
        } else {
            this.updateViewport();
        }
        if (this.findIndex(this.rowPositions, Math.round(scrollOffset.y + this.viewport.height()), false) > this.visibleRect.bottom) {
            this.updateVisibleRect(scrollOffset.x, scrollOffset.y, true, true);
        }
    }

    private boolean isNearBottom(int row) {
        // True within 50 rows of the loaded end: lastLoadedRow 100 with 2 header rows triggers for
        // rows above 52.
        return row + 50 > this.lastLoadedRow + this.frozenRowCount;
    }

    /**
     * Rectangle of the grid inside the left header border, capped to the content size plus the top
     * header border, so a small grid takes no more space than its cells.
     */
    public Rect getGridRect() {
        RectF frame = this.getViewportRectF();
        int width = (int) frame.width();
        int innerWidth = !this.visualization.isSelectable() ? width - this.leftHeaderView.getLeftWidth() - this.leftHeaderView.getRightWidth() : width;
        int height = (int) frame.height();
        int innerHeight = !this.visualization.isSelectable() ? height - this.leftHeaderView.getTopWidth() - this.leftHeaderView.getBottomWidth() : height;
        int contentWidth = Math.min(innerWidth, this.getFrozenColsWidth() + this.getScrollColsWidth() + this.topHeaderView.getLeftWidth() + this.topHeaderView.getRightWidth());
        int contentHeight = Math.min(innerHeight, this.getFrozenRowsHeight() + this.getScrollRowsHeight() + this.topHeaderView.getTopWidth() + this.topHeaderView.getBottomWidth());
        boolean borderless = this.visualization.isSelectable();
        int top = 0;
        int left;
        if (borderless) {
            left = 0;
        } else {
            left = this.leftHeaderView.getLeftWidth();
        }
        if (!this.visualization.isSelectable()) {
            top = this.leftHeaderView.getTopWidth();
        }
        return new Rect(left, top, contentWidth + left, contentHeight + top);
    }

    /**
     * Same sizing rules as updateSizeForView, with the size taken from measureCell instead of the
     * view's bounds.
     */
    private boolean updateSizeForCell(GridCell2 cell) {
        int mode = this.colLayoutMode;
        boolean changed = false;
        boolean growSpan;
        boolean fitSingle;
        if (mode == 2) {
            if (cell.model.bottom == 1) {
                growSpan = false;
                fitSingle = true;
            } else {
                fitSingle = false;
                growSpan = true;
            }
        } else {
            fitSingle = false;
            growSpan = false;
        }
        if (this.layoutMode == 2 || cell.model.left < this.frozenRowCount) {
            if (cell.model.right == 1) {
                fitSingle = true;
            } else {
                growSpan = true;
            }
        }
        if (fitSingle) {
            Point size = this.measureCell(cell);
            GridCell model = cell.model;
            if (model.bottom == 1) {
                int x = size.x;
                int column = model.top;
                if (x > this.columnWidths[column]) {
                    this.columnWidths[column] = x;
                    changed = true;
                }
            }
            GridCell rowModel = cell.model;
            if (rowModel.right == 1) {
                int y = size.y;
                int row = rowModel.left;
                if (y > this.rowHeights[row]) {
                    this.rowHeights[row] = this.adjustRowHeight(y);
                    changed = true;
                }
            }
        }
        return growSpan && this.growCellToFit(cell) ? true : changed;
    }

    private boolean isNearTop(int row) {
        // True within 50 rows of the loaded start: firstLoadedRow 100 with 2 header rows triggers
        // for rows below 152.
        return row - 50 < this.firstLoadedRow + this.frozenRowCount;
    }

    /**
     * Multi-row cells never set a row height here (growCellToFit handles them). Single-row image
     * cells set it only in row mode 2 or in header rows; every other single-row cell sets it.
     */
    private boolean shouldMeasureHeight(GridCell2 cell) {
        GridCell model = cell.model;
        int span = model.right;
        boolean result = true;
        if (span == 1) {
            if (this.layoutMode == 2 || model.left < this.frozenRowCount) {
                return result;
            }
            int displayMode = model.displayMode;
            if (displayMode != 1 && (displayMode != 2 || !model.hasImage)) {
                return result;
            }
        }
        return false;
    }

    /**
     * Rebuilds the whole grid on a background task. state may carry a completion runnable and an
     * event callback, both run after the rebuild or right away when nothing was rebuilt. Raising
     * requestCounter drops replies to page requests still in flight.
     */
    public void reloadAsync(HashMap<String, Object> state) {
        Runnable runnable = state == null || !state.containsKey("ROTATE_COMPLETION_RUNNABLE") ? null
                : (Runnable) state.get("ROTATE_COMPLETION_RUNNABLE");
        ViewController.CommanderListener callback = state != null ? (ViewController.CommanderListener) state.get("HANDLE_EVENT_CALLBACK") : null;
        this.requestCounter++;
        this.rotating = true;
        final ViewController.CommanderListener eventCallback = callback;
        final Runnable completion = runnable;
        new AsyncTask<HashMap<String, Object>, Void, HashMap<String, Object>>() {
            @Override
            protected HashMap<String, Object> doInBackground(HashMap<String, Object>... maps) {
                // Before any view layout nothing is rebuilt, and onPostExecute sees ready
                // unchanged.
                if (!GridController.this.layoutReady) {
                    return maps[0];
                }
                // Cells are released and every list emptied with its count zeroed before the first
                // page is fetched again; ready and layoutReady stay false until the rebuild, so
                // other paths leave the layout alone.
                GridController.this.recycleCells();
                if (GridController.this.frozenRowCells != null) {
                    GridController.this.frozenRowCells.clear();
                    GridController.this.frozenRowCount = 0;
                }
                if (GridController.this.frozenColCells != null) {
                    GridController.this.frozenColCells.clear();
                    GridController.this.frozenColCount = 0;
                }
                if (GridController.this.frozenRightCells != null) {
                    GridController.this.frozenRightCells.clear();
                    GridController.this.frozenRightCount = 0;
                }
                if (GridController.this.frozenBottomCells != null) {
                    GridController.this.frozenBottomCells.clear();
                    GridController.this.frozenBottomCount = 0;
                }
                GridController.this.ready = false;
                GridController.this.layoutReady = false;
                GridController.this.fetching = true;
                GridController.this.fetchLayout(1, 50);
                while (GridController.this.fetching) {
                    try {
                        Thread.sleep(100L);
                    } catch (Exception ex) {
                        return null;
                    }
                }
                GridController.this.syncDataSizeToView();
                // With transactions enabled, the report is validated; a success clears the failing
                // rows, a failure with the error code below marks each reported row.
                if (GridController.this.transactionEnabled) {
                    try {
                        RequestHelper.validateTransaction(GridController.this.reportNode.getKey(),
                                new SubmitTransactions.ResponseListener() {
                            @Override
                            public void returnResponse(final String response, final boolean success) {
                                TaskExecutor.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (success) {
                                            GridController.this.rowIndexes = null;
                                        } else {
                                            try {
                                                JSONObject result = JsonUtils.parseJson(response);
                                                if (result.optInt("code") == -2147212061) {
                                                    JSONArray failures = result.optJSONArray("frs");
                                                    for (int i = 0; i < failures.length(); i++) {
                                                        JSONArray rows = failures.optJSONObject(i).optJSONArray("rows");
                                                        final List<Integer> list = new ArrayList<>();
                                                        for (int j = 0; j < rows.length(); j++) {
                                                            list.add(Integer.valueOf(rows.optJSONObject(j).optInt("row")));
                                                        }
                                                        // One UI post per failure entry; each replaces
                                                        // rowIndexes, so the last entry's rows remain
                                                        // stored.
                                                        GridController.this.getCommander().getActivity().runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                GridController.this.highlightRequiredRows(list);
                                                            }
                                                        });
                                                    }
                                                }
                                            } catch (JSONException ex) {
                                                MstrLog.ignoreThrowable(ex);
                                            }
                                        }
                                    }
                                });
                            }

                            @Override
                            public void reportProgress(int progress) {}
                        });
                    } catch (Exception ex) {
                        MstrLog.ignoreThrowable(ex);
                    }
                }
                return maps[0];
            }

            @Override
            protected void onPostExecute(HashMap<String, Object> result) {
                // No rebuild happened (no earlier layout, or the fetch failed), so only the
                // callbacks run.
                if (!GridController.this.ready) {
                    if (eventCallback != null) {
                        eventCallback.dispatchAll(GridController.this.visualization);
                    }
                    if (completion != null) {
                        completion.run();
                    }
                    return;
                }
                GridController.this.gridView.setProperties(result);
                GridController.this.layoutReady = true;
                GridController.this.rotating = false;
                if (eventCallback != null) {
                    eventCallback.dispatchAll(GridController.this.visualization);
                }
                // The maps are read from the new model after the view takes the new layout, and
                // info windows are found again for the new targets.
                GridController.this.linkDrillMap = GridController.this.gridLayout.getGroupedElements();
                GridController.this.itemIndexes = GridController.this.gridLayout.getAttributeIndices();
                GridController.this.attributeMap = GridController.this.gridLayout.getMetaInfo();
                GridController.this.createInfoWindows();
                GridController.this.drillMap = GridController.this.gridLayout.getMetricsByName();
                if (completion != null) {
                    completion.run();
                }
            }
        }.execute(new HashMap[]{state});
    }

    /**
     * Consumes renderState and returns it: 0 only places the view, 1 refreshes in place, 2 starts
     * reloadAsync and hands the runnable to it so it runs after the reload. A changed scale forces
     * 2, and an empty grid returns 0 after running the runnable.
     */
    private int applyRotation(Runnable runnable) {
        if (this.isEmpty()) {
            if (runnable != null) {
                runnable.run();
            }
            return 0;
        }
        if (this.scaleRatio != this.visualization.getScaleRatio()) {
            this.renderState = 2;
            this.scaleRatio = this.visualization.getScaleRatio();
        }
        this.pageLayout.placeView(this.gridView, this.viewport);
        int state = this.renderState;
        this.renderState = 0;
        if (state == 1) {
            this.refreshAfterRotate();
            if (runnable != null) {
                runnable.run();
            }
        } else if (state == 2) {
            HashMap<String, Object> map = null;
            if (runnable != null) {
                map = new HashMap<>();
                map.put("ROTATE_COMPLETION_RUNNABLE", runnable);
            }
            this.reloadAsync(map);
        } else if (runnable != null) {
            runnable.run();
        }
        return state;
    }

    /**
     * Labels of the header cells enclosing a cell, outer ones first: for a row header the cells in
     * earlier header columns at the same row, for a column header the header-row cells above it
     * covering its column. Empty labels are skipped.
     */
    private ArrayList<String> getParentLabels(GridCell cell) {
        ArrayList<String> list = new ArrayList<>();
        int index = 0;
        if (cell.top < this.frozenColCount) {
            for (; index < cell.top; index++) {
                LinkedList<GridCell2> cells = this.frozenColCells.get(index);
                int found = this.gridView.findRowIndex(cells, cell.left, true);
                if (found != -1) {
                    GridCell header = cells.get(found).model;
                    String label = header.label;
                    if (label != null && !label.equals("")) {
                        list.add(header.label);
                    }
                }
            }
        } else {
            for (int row = 0; row < this.frozenRowCount; row++) {
                ArrayList<GridCell2> cells = this.frozenRowCells.get(row);
                for (int k = 0; k < cells.size(); k++) {
                    GridCell header = cells.get(k).model;
                    int column = header.top;
                    int target = cell.top;
                    if (column <= target && column + header.bottom - 1 >= target && header.left < cell.left) {
                        String label = header.label;
                        if (label != null && !label.equals("")) {
                            list.add(header.label);
                        }
                    }
                }
            }
        }
        return list;
    }

    /**
     * Depth-first search for the object whose "k" equals key; only the first present of
     * "sections", "subsections", "objects" and "panels" is searched at each level. Returns null
     * when nothing matches.
     */
    private JSONObject findLayoutNode(JSONObject node, String key) {
        if (node.has("k") && node.optString("k").equals(key)) {
            return node;
        }
        int index = 0;
        if (node.has("sections")) {
            JSONArray array = node.optJSONArray("sections");
            for (; index < array.length(); index++) {
                JSONObject found = this.findLayoutNode(array.optJSONObject(index), key);
                if (found != null) {
                    return found;
                }
            }
        } else if (node.has("subsections")) {
            JSONArray array = node.optJSONArray("subsections");
            for (; index < array.length(); index++) {
                JSONObject found = this.findLayoutNode(array.optJSONObject(index), key);
                if (found != null) {
                    return found;
                }
            }
        } else if (node.has("objects")) {
            JSONArray array = node.optJSONArray("objects");
            for (; index < array.length(); index++) {
                JSONObject found = this.findLayoutNode(array.optJSONObject(index), key);
                if (found != null) {
                    return found;
                }
            }
        } else if (node.has("panels")) {
            JSONArray array = node.optJSONArray("panels");
            for (; index < array.length(); index++) {
                JSONObject found = this.findLayoutNode(array.optJSONObject(index), key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Gives an editable cell its dictionary field when transactions are enabled. Header and footer
     * cells are built before data cells (rebuildLayout), so the headers searched here already
     * exist for data cells.
     */
    private void applyDicValue(GridCell2 cell) {
        if (this.transactionEnabled) {
            GridCell model = cell.model;
            if (model.editable && model.isEditable(false)) {
                int type = model.type;
                boolean found = true;
                if (type == 2) {
                    // metric value: find the metric header of the same metric to look up its field
                    ArrayList<ArrayList<GridCell2>> headers = this.gridLayout.hasOutlineRows() ? this.frozenRowCells : this.frozenBottomCells;
                    int count = this.gridLayout.hasOutlineRows() ? this.frozenRowCount : this.frozenBottomCount;
                    String metricId = null;
                    boolean matched = false;
                    for (int i = 0; i < count; i++) {
                        ArrayList<GridCell2> list = headers.get(i);
                        for (int k = 0; k < list.size(); k++) {
                            GridCell header = list.get(k).model;
                            // A metric value and its metric header share the same padding value,
                            // which is the link used here.
                            if (header.padding == cell.model.padding) {
                                metricId = header.fallbackText;
                                matched = true;
                                break;
                            }
                        }
                        if (matched) {
                            break;
                        }
                    }
                    search: {
                        if (!matched) {
                            for (int i = 0; i < this.frozenColCells.size(); i++) {
                                // When no header or footer row matches, the other columns at the
                                // cell's row are searched; a match there leaves found true, and no
                                // match anywhere returns without a field.
                                if (i != cell.model.top) {
                                    LinkedList<GridCell2> list = this.frozenColCells.get(i);
                                    int index = this.gridView.findRowIndex(list, cell.model.left, false);
                                    if (index != -1 && index < list.size()) {
                                        GridCell header = list.get(index).model;
                                        if (header.padding == cell.model.padding) {
                                            metricId = header.fallbackText;
                                            break search;
                                        }
                                    }
                                }
                            }
                        }
                        found = matched;
                    }
                    if (!found) {
                        return;
                    }
                    FieldDefinition field = this.dicValues.get(metricId);
                    if (field != null) {
                        cell.setCellValue(field);
                    }
                    return;
                }
                if (type == 1) {
                    // Attribute cells look up by their text and then by altText.
                    Map<String, FieldDefinition> map = this.dicValueMaps.get(model.text);
                    if (map != null) {
                        FieldDefinition field = map.get(cell.model.altText);
                        if (field != null) {
                            cell.setCellValue(field);
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the action popover for a cell when it has something to offer. The cell is highlighted
     * first and the popover registered with the Commander and document controller while attached;
     * on detach every highlight is cleared and the fields reset, so only one popover is tracked at
     * a time.
     */
    public void showActionPopover(GridCell3 cell) {
        if (this.isPopoverDisabled(cell)) {
            return;
        }
        final GridActionPopoverController.ActionModel popoverModel = this.buildPopoverModel(cell);
        if (this.isPopoverEmpty(popoverModel)) {
            return;
        }
        this.selectedCell = cell;
        this.selectedCell.setActionPopoverHighlight(true);
        this.selectedCell.invalidate();
        this.actionPopover = new GridActionPopoverController();
        ViewGroup container = this.getScrollContainer();
        if (container == null) {
            return;
        }
        GridActionPopover popover = this.actionPopover.createPopover(container);
        popover.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                Commander current = GridController.this.commander;
                if (current != null) {
                    DocumentViewerController registry = current.getDocumentController();
                    if (registry != null) {
                        registry.addResizeListener(GridController.this.actionPopover);
                    }
                    GridController.this.commander.setActionPopover(GridController.this.actionPopover);
                }
                // While the popover is attached the grid's parent may not intercept touch events.
                GridController.this.gridView.requestDisallowInterceptTouchEvent(false);
                GridController.this.gridView.getParent().requestDisallowInterceptTouchEvent(true);
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                Commander current = GridController.this.commander;
                if (current != null) {
                    DocumentViewerController registry = current.getDocumentController();
                    if (registry != null) {
                        registry.removeResizeListener(GridController.this.actionPopover);
                    }
                    GridController.this.commander.setActionPopover((GridActionPopoverController) null);
                }
                if (GridController.this.selectedCell != null) {
                    GridController.this.selectedCell.setActionPopoverHighlight(false);
                    GridController.this.selectedCell.invalidate();
                }
                if (GridController.this.highlightedCells != null) {
                    for (GridCell3 highlighted : GridController.this.highlightedCells) {
                        highlighted.setActionPopoverHighlight(false);
                        highlighted.invalidate();
                    }
                    GridController.this.highlightedCells.clear();
                }
                GridController.this.actionPopover = null;
                GridController.this.selectedCell = null;
            }
        });
        popover.setOnActionClickListener(new GridActionPopover.OnActionClickListener() {
            @Override
            public void onActionClick(int action, int index) {
                if (GridController.this.selectedCell == null) {
                    return;
                }
                // The model is read before dismissing, since the detach listener sets selectedCell
                // to null.
                GridCell model = GridController.this.selectedCell.measurer.model;
                GridController.this.dismissActionPopover();
                if (action != GridActionPopover.ACTION_LINK) {
                    if (action != GridActionPopover.ACTION_DRILL) {
                        if (action != GridActionPopover.ACTION_SORT) {
                            if (action == GridActionPopover.ACTION_OUTLINE) {
                                GridController.this.toggleOutline(model);
                            }
                        } else {
                            GridController.this.sort(model, index);
                        }
                    } else {
                        GridController.this.drillDown(model, index);
                    }
                } else {
                    GridController.this.openLink(model, index);
                }
            }
        });
        this.actionPopover.attachPopover(popover, container);
        // Posted, so showing happens on a later pass of the main loop after attachPopover; the
        // popover may have been dismissed by then, hence the null check.
        popover.post(new Runnable() {
            @Override
            public void run() {
                GridActionPopoverController current = GridController.this.actionPopover;
                if (current != null) {
                    current.showPopover(GridController.this.selectedCell, popoverModel, MstrApplication.getInstance().isNetworkReachable());
                }
            }
        });
    }

    private boolean canTrimBottom(int row) {
        // Allows a trim when the visible bottom is over 50 rows above the last block start:
        // lastLoadedRow 150 with 2 header rows allows it for bottoms below 52.
        return row + 50 < this.roundBufferStart(this.lastLoadedRow) + this.frozenRowCount;
    }

    private ArrayList<DossierLink> getDrillLinks(GridCell cell) {
        String key = this.getDrillKey(cell);
        if (key != null) {
            return this.linkDrillMap.get(key);
        }
        return null;
    }

    /**
     * Size a cell needs. With style.bold set and a layout-fixed column mode (1 or 3), the width is
     * that of its spanned columns and only the height is measured, and zero width gives (0, 0);
     * otherwise its preferred size is used, with width and height swapped when style.marginRight
     * is non-zero.
     */
    private Point measureCell(GridCell2 cell) {
        Point point = new Point(0, 0);
        if (cell.model.style.bold) {
            int mode = this.colLayoutMode;
            if (mode == 3 || mode == 1) {
                GridCell model = cell.model;
                int column = model.top;
                int width = this.columnWidths[column];
                if (model.bottom > 1) {
                    int next = column + 1;
                    for (int span = 1; span < cell.model.bottom; span++) {
                        width += this.columnWidths[next];
                        next++;
                    }
                }
                if (width > 0) {
                    point.x = width;
                    point.y = cell.measureHeight(point.x);
                }
                return point;
            }
        }
        point = cell.getPreferredSize();
        if (cell.model.style.marginRight != 0) {
            int x = point.x;
            point.x = point.y;
            point.y = x;
        }
        return point;
    }

    private boolean canTrimTop(int row) {
        // Allows a top trim when the visible top is over 50 rows past the first block:
        // firstLoadedRow 0 with 2 header rows allows it for tops above 102.
        return row - 50 > this.firstLoadedRow + 50 + this.frozenRowCount;
    }

    /**
     * Grows spanned rows (row mode 2 or header rows) and spanned columns (column mode 2) so a
     * spanning cell fits, sharing the extra evenly with the remainder going to the first ones.
     * Returns true when anything grew.
     */
    private boolean growCellToFit(GridCell2 cell) {
        Point size = this.measureCell(cell);
        GridCell model = cell.model;
        int index = 0;
        boolean changed;
        if (model.right > 1 && (this.layoutMode == 2 || model.left < this.frozenRowCount)) {
            int height = this.rowHeights[cell.model.left];
            for (int span = 1; span < cell.model.right; span++) {
                height += this.rowHeights[cell.model.left + span];
            }
            int rowSpan = cell.model.right;
            if (size.y > height) {
                int extra = size.y - height;
                int share = extra / rowSpan;
                int remainder = extra - rowSpan * share;
                for (int span = 0; span < cell.model.right; span++) {
                    this.rowHeights[cell.model.left + span] += share;
                }
                for (int span = 0; span < remainder; span++) {
                    this.rowHeights[cell.model.left + span]++;
                }
                changed = true;
            } else {
                changed = false;
            }
        } else {
            changed = false;
        }
        GridCell spanModel = cell.model;
        if (spanModel.bottom > 1 && this.colLayoutMode == 2) {
            int width = this.columnWidths[spanModel.top];
            for (int span = 1; span < cell.model.bottom; span++) {
                width += this.columnWidths[cell.model.top + span];
            }
            int columnSpan = cell.model.bottom;
            if (size.x > width) {
                this.needsRepaint = true;
                int extra = size.x - width;
                // Columns 50, 0, 50 with the middle one hidden and 131 needed: extra 31 over 2
                // visible columns is 15 each plus 1 for the first, giving 66, 0, 65. With every
                // spanned column hidden nothing changes but true is returned.
                Set<Integer> hiddenColumns = this.gridLayout.getOutlineRows();
                // hidden columns do not take a share of the extra width
                for (int span = 0; span < cell.model.bottom; span++) {
                    if (hiddenColumns.contains(cell.model.top + span)) {
                        columnSpan--;
                    }
                }
                if (columnSpan == 0) {
                    return true;
                }
                int share = extra / columnSpan;
                int remainder = extra - columnSpan * share;
                for (; index < cell.model.bottom; index++) {
                    int column = cell.model.top + index;
                    if (!hiddenColumns.contains(column)) {
                        this.columnWidths[column] += share;
                        int next = remainder - 1;
                        if (remainder > 0) {
                            this.columnWidths[column]++;
                        }
                        remainder = next;
                    }
                }
                return true;
            }
            return changed;
        }
        return changed;
    }

    public void updateViewport() {
        // Order matters: the page adjusts bounds, the viewport shrinks to content, and the
        // visualization then takes the final size.
        this.syncViewportSize();
        this.expandViewportBounds();
        this.syncDataSizeToView();
    }

    /**
     * Loads the page after (forward) or before the loaded range. visibleRowCount includes the
     * page's repeated header rows, so the range moves by visibleRowCount - frozenRowCount:
     * lastLoadedRow 50 with a 52-row page and 2 header rows becomes 100.
     */
    private void loadPage(boolean forward) {
        this.tempLayout = new GridModel((ReportState) this.reportNode, forward ? this.lastLoadedRow : this.firstLoadedRow - 50, this);
        this.visibleRowCount = this.tempLayout.getTotalRowCount();
        this.tempLayout.hasRowsAfterReset();
        this.reloadRows(forward);
        // Bounds are set before the range moves, since layoutLoadedRows reads the old start.
        this.layoutLoadedRows(forward);
        if (forward) {
            this.lastLoadedRow += this.visibleRowCount - this.frozenRowCount;
            int last = this.lastLoadedRow;
            if (last > this.maxLoadedRow) {
                this.maxLoadedRow = last;
            }
        } else {
            this.firstLoadedRow -= this.visibleRowCount - this.frozenRowCount;
        }
    }

    /**
     * Header label to HTML text for the headers that place a cell: row headers to its left when it
     * is a row header, header-row cells above when it is a column header, and both when it has two
     * spans.
     */
    private HashMap<String, String> getSelectionMap(GridCell cell) {
        HashMap<String, String> map = new HashMap<>();
        if (cell.top < this.frozenColCount || cell.getSpans().size() == 2) {
            for (int i = 0; i < cell.top && i < this.frozenColCells.size(); i++) {
                LinkedList<GridCell2> list = this.frozenColCells.get(i);
                int index = this.gridView.findRowIndex(list, cell.left, true);
                if (index != -1) {
                    GridCell header = list.get(index).model;
                    String label = header.label;
                    if (label != null && !label.equals("")) {
                        map.put(header.label, header.html);
                    }
                }
            }
        }
        if (cell.top >= this.frozenColCount || cell.getSpans().size() == 2) {
            for (int i = 0; i < this.frozenRowCount; i++) {
                ArrayList<GridCell2> list = this.frozenRowCells.get(i);
                for (int k = 0; k < list.size(); k++) {
                    GridCell header = list.get(k).model;
                    int column = header.top;
                    int target = cell.top;
                    if (column <= target && column + header.bottom - 1 >= target && header.left < cell.left) {
                        String label = header.label;
                        if (label != null && !label.equals("")) {
                            map.put(header.label, header.html);
                        }
                    }
                }
            }
        }
        return map;
    }

    /**
     * Moves a showing popover to another cell and moves the highlight with it; the same cell, a
     * disabled cell or a cell with nothing to offer leaves everything unchanged.
     */
    public void moveActionPopover(GridCell3 cell) {
        if (this.isPopoverDisabled(cell)) {
            return;
        }
        if (this.selectedCell == cell) {
            return;
        }
        GridActionPopoverController.ActionModel popoverModel = this.buildPopoverModel(cell);
        if (this.isPopoverEmpty(popoverModel)) {
            return;
        }
        GridCell3 previous = this.selectedCell;
        if (previous != null) {
            previous.setActionPopoverHighlight(false);
            previous.invalidate();
        }
        GridActionPopoverController popover = this.actionPopover;
        if (popover == null) {
            return;
        }
        if (popover.isShowing()) {
            this.actionPopover.showPopover(cell, popoverModel, MstrApplication.getInstance().isNetworkReachable());
        }
        this.selectedCell = cell;
        this.selectedCell.setActionPopoverHighlight(true);
        this.selectedCell.invalidate();
    }

    /**
     * True when the cell's text, altText and padding equal the stored sort's sourceId, sourceName
     * and cellNumber.
     */
    public boolean isSortedCell(GridCell cell) {
        SelectionState state = this.actionState;
        boolean sorted = false;
        if (state != null && cell != null) {
            String key = cell.text;
            String subKey = cell.altText;
            if (key != null && subKey != null) {
                boolean sameUnit = cell.padding == this.actionState.cellNumber;
                if (key.equals(this.actionState.sourceId) && subKey.equals(this.actionState.sourceName) && sameUnit) {
                    sorted = true;
                }
            }
        }
        return sorted;
    }

    /**
     * Replaces the key lists for the axes present in the model's JSON: "row" entries fill
     * colSelectionKeys (axis 0) and "col" entries fill rowSelectionKeys (axis 1).
     */
    private void applySelectionJson(JSONObject json) {
        if (json == null) {
            return;
        }
        if (json.has("row")) {
            JSONArray array = json.optJSONArray("row");
            this.colSelectionKeys = new SparseArray<>();
            this.addSelectionKeys(0, array, this.colSelectionKeys);
        }
        if (json.has("col")) {
            JSONArray array = json.optJSONArray("col");
            this.rowSelectionKeys = new SparseArray<>();
            this.addSelectionKeys(1, array, this.rowSelectionKeys);
        }
    }

    private int adjustRowHeight(int height) {
        // When the report fits content, rows are at least 18 dp tall, converted to pixels for the
        // activity.
        return this.gridLayout.reportSource.isAutoFitContent() ? Math.max(height, StyleUtils.dpToPx(this.commander.getActivity(), 18)) : height;
    }

    /**
     * Builds the link's prompt answers from the values around the cell and dispatches the link
     * drill; an XmlException while building answers is logged and the dispatch still happens.
     */
    private void openLink(GridCell cell, int index) {
        DossierLink link = this.getDrillLink(cell, index);
        Map<String, String> values = this.buildCellMap(cell, link);
        try {
            DossierLink.buildLinkAnswers(link, values, this.getReport().getDocumentSettings().getMessageID());
        } catch (XmlException ex) {
            MstrLog.ignoreThrowable(ex);
        }
        this.dismissActionPopover();
        this.commander.dispatchLinkDrill(link);
    }

    public void onCellDeselect(GridCell3 cell) {
        this.unhighlightSelection(cell);
        this.clearActionHighlight(cell);
    }

    public boolean dismissInfoWindows() {
        return InfoWindowViewerController.dismissAllFor(this.visualization, (ReportState) this.reportNode, false);
    }

    public void openDefaultLink(GridCell cell) {
        // Uses the key's default index; without one the index is -1 and getDrillLink gives null.
        this.openLink(cell, this.getDrillIndex(cell));
    }

    /**
     * Called when a cell finishes measuring. Only bitmap or HTML cells can change size now; if
     * they do, positions and bounds are recomputed under the lock. Before views exist the sizes
     * are kept for the coming layout and nothing is refreshed.
     */
    public void onCellMeasured(final GridCell2 cell) {
        boolean changed;
        synchronized (syncLock) {
            if (!cell.isBitmapType() && !cell.model.isHtmlContent()) {
                changed = false;
            } else {
                changed = this.updateSizeForCell(cell);
                if (changed) {
                    this.recalcOffsetsAfter();
                    this.layoutCellRects();
                }
            }
        }
        if (!this.layoutReady) {
            return;
        }
        if (changed) {
            // Scrolling to the current offset on the UI thread lets the view take the new content
            // size; the visible range is then recomputed and views rebuilt.
            this.getVisualization().getCommander().getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Point scrollOffset = GridController.this.gridView.getDataViewContentOffset();
                    GridController.this.gridView.scrollContentTo(scrollOffset, true);
                }
            });
            Point scrollOffset = this.gridView.getDataViewContentOffset();
            this.updateViewport();
            this.updateVisibleRect(scrollOffset.x, scrollOffset.y, true, false);
        } else if (cell.view != null) {
            this.getVisualization().getCommander().getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ViewGroup view = cell.view;
                    if (view != null) {
                        view.invalidate();
                    }
                }
            });
        }
    }

    /**
     * Handles a selecting tap on a cell. It decides whether to remember the cell as infoWindowCell
     * (keepCell), whether to select every element (selectAll), or whether the tap only dismisses
     * open info windows. Cells without a control target do nothing beyond dismissing another open
     * window.
     */
    public void onCellSelect(GridCell3 cell) {
        GridCell model = cell.measurer.model;
        int row = model.left;
        int column = model.top;
        String label = model.label;
        String displayText = model.html;
        ControlTargetInfo target = this.getInfoWindowTarget(model);
        Object activeWindow = this.visualization.getDecoration().findVisibleInfoWindow();
        InfoWindowViewerController controller = InfoWindowViewerController.findViewer(this.visualization, target);
        boolean selectAll = true;
        boolean otherWindowOpen;
        if (activeWindow != null && activeWindow != controller) {
            otherWindowOpen = true;
        } else {
            otherWindowOpen = false;
        }
        boolean keepCell;
        resolve: {
            if (column < this.frozenColCount) {
                int frozenRows = this.frozenRowCount;
                if (row >= frozenRows - 1) {
                    // The last header row over the row headers selects all: keepCell false and
                    // selectAll still true.
                    if (row == frozenRows - 1) {
                        keepCell = false;
                        break resolve;
                    }
                    // Tapping an element that is already selected: a popup-allowing target
                    // reselects only when its window is hidden and otherwise dismisses; a show-all
                    // target keeps selectAll so the tap selects all; otherwise a second tap with
                    // this grid's window showing dismisses.
                    if (this.isSelectedKey(label, 0, column)) {
                        if (this.isSelectorTarget(target)) {
                            if (controller != null && !controller.isShown()) {
                                selectAll = false;
                            } else {
                                selectAll = true;
                            }
                            if (selectAll) {
                                this.dismissInfoWindows();
                                return;
                            }
                            keepCell = true;
                            break resolve;
                        }
                        if (target.isShowAll()) {
                            keepCell = true;
                            break resolve;
                        }
                        if ((controller == null || controller.isShown() && controller.getParentViewer() == this)
                                && (otherWindowOpen || this.infoWindowCell == cell)) {
                            this.dismissInfoWindows();
                            return;
                        }
                    }
                    keepCell = true;
                    selectAll = false;
                    break resolve;
                }
            }
            // Data cells neither select nor remember; corner cells over the header columns select
            // all without being remembered.
            if (row >= this.frozenRowCount) {
                keepCell = false;
                selectAll = false;
            } else if (column >= this.frozenColCount) {
                if (this.isSelectedKey(label, 1, row)) {
                    if (this.isSelectorTarget(target)) {
                        if (controller != null && !controller.isShown()) {
                            selectAll = false;
                        } else {
                            selectAll = true;
                        }
                        if (selectAll) {
                            this.dismissInfoWindows();
                            return;
                        }
                        keepCell = true;
                    } else if (target.isShowAll()) {
                        keepCell = true;
                    } else {
                        if ((controller == null || controller.isShown() && controller.getParentViewer() == this)
                                && (otherWindowOpen || this.infoWindowCell == cell)) {
                            this.dismissInfoWindows();
                            return;
                        }
                        keepCell = true;
                        selectAll = false;
                    }
                } else {
                    keepCell = true;
                    selectAll = false;
                }
            } else {
                keepCell = false;
            }
        }
        if (selectAll) {
            // Sending this fixed label instead of the element makes the manipulation select every
            // element.
            label = "OA:(All)";
        }
        if (target != null) {
            if (selectAll || otherWindowOpen) {
                this.dismissInfoWindows();
            }
            if (keepCell) {
                this.infoWindowCell = cell;
            }
            this.toggleSelection(cell);
            HashMap<String, Object> params = new HashMap<>();
            Rect rect = new Rect(0, 0, cell.measurer.getBounds().width(), cell.measurer.getBounds().height());
            GridSelectionManipulation selection = new GridSelectionManipulation(target, label, params, this.visualization, null);
            selection.setSelectedValue(displayText);
            // The cell view and its local bounds are given to the manipulation only when an info
            // window is involved.
            if (controller != null || target.getTargetInfoWindowKey() != null) {
                selection.setView(cell);
                selection.setBounds(rect);
            }
            this.commander.addManipulation(selection);
        } else if (otherWindowOpen) {
            this.dismissInfoWindows();
        }
    }

    /**
     * True only when the cell is sortable and is the current sort header.
     */
    public boolean isActionTarget(GridCell3 cell) {
        if (this.actionState != null && cell != null) {
            if (!this.isSortable(cell.measurer.model)) {
                return false;
            }
            return this.isSortedCell(cell.measurer.model);
        }
        return false;
    }

    /**
     * Each JSON item gives a depth ("d") and an element id ("eid"); ids are added once per index,
     * shifted for a check box column on the column axis.
     */
    private void addSelectionKeys(int axis, JSONArray array, SparseArray<List<String>> keyMap) {
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            int depth = item.optInt("d");
            String elementId = item.optString("eid");
            int index = this.offsetForCheckBox(axis, depth);
            if (keyMap.get(index) == null) {
                keyMap.put(index, new ArrayList<String>());
            }
            if (!keyMap.get(index).contains(elementId)) {
                keyMap.get(index).add(elementId);
            }
        }
    }

    public boolean isSortable(GridCell cell) {
        if (cell == null) {
            return false;
        }
        // Only keyed cells (textual or empty-value) with the SORTABLE flag can be sorted.
        return (cell.isTextual() || cell.isEmptyValue()) && (cell.styleFlags & CellFlags.SORTABLE) != 0;
    }

    /**
     * Same flow as onCellMeasured for a view's laid-out bounds, without the redraw-only branch.
     */
    public void onViewMeasured(GridCell3 view) {
        boolean changed;
        synchronized (syncLock) {
            changed = this.updateSizeForView(view);
            if (changed) {
                this.recalcOffsetsAfter();
                this.layoutCellRects();
            }
        }
        if (!this.layoutReady) {
            return;
        }
        if (changed) {
            this.getVisualization().getCommander().getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Point scrollOffset = GridController.this.gridView.getDataViewContentOffset();
                    GridController.this.gridView.scrollContentTo(scrollOffset, true);
                }
            });
            Point scrollOffset = this.gridView.getDataViewContentOffset();
            this.updateViewport();
            this.updateVisibleRect(scrollOffset.x, scrollOffset.y, true, false);
        }
    }

    /**
     * Called when the page lays out again. Before any data it only runs the runnable; otherwise it
     * chooses the refresh policy, applies it when the visualization is attached, refreshes the
     * input handler and dismisses a showing popover, whose anchor may have moved.
     */
    public void relayout(Runnable runnable) {
        if (this.gridLayout == null) {
            if (runnable != null) {
                runnable.run();
            }
            return;
        }
        this.computeRefreshPolicy();
        if (this.visualization.attached) {
            this.applyRotation(runnable);
        } else if (runnable != null) {
            runnable.run();
        }
        this.notifyScaleChanged();
        GridActionPopoverController popover = this.actionPopover;
        if (popover != null && popover.isShowing()) {
            this.actionPopover.dismiss();
        }
    }

    /**
     * Closes the action popover if one is showing (the grid's scroll view calls this when a
     * scroll starts).
     */
    public void dismissActionPopover() {
        GridActionPopoverController popover = this.actionPopover;
        if (popover != null && popover.isShowing()) {
            popover.dismiss();
        }
    }

    /**
     * Starts a drill from a cell through the drill path at index, or with -1 the first
     * high-importance one. Each enclosing label becomes a path: parent P and cell C that do not
     * match, in a row header with maxWidth 3, give "1A1A3AP" and "1A2A3AC", reversed so the cell's
     * own label comes first.
     */
    public void drillDown(GridCell cell, int index) {
        String label = cell.label;
        String key = this.getCellKey(cell);
        ArrayList<String> labels = this.getParentLabels(cell);
        if (labels == null) {
            labels = new ArrayList<>();
        }
        labels.add(label);
        if (this.drillMap.containsKey(key)) {
            List<DrillInfo> drills = this.drillMap.get(key);
            // Runs only for an index inside the list, or -1 with a non-empty list; otherwise
            // nothing happens.
            if (index >= 0 && drills.size() > index || index == -1 && drills.size() > 0) {
                String previous = null;
                DrillInfo drill = null;
                if (index >= 0) {
                    drill = drills.get(index);
                } else if (index == -1) {
                    for (DrillInfo candidate : drills) {
                        if (candidate != null && candidate.getDrillImportance() == DrillInfo.DrillImportance.DssDrillImportanceHigh) {
                            drill = candidate;
                            break;
                        }
                    }
                }
                String prefix = cell.top < this.frozenColCount ? "1A" : "2A";
                ArrayList<String> paths = new ArrayList<>();
                int level = 1;
                for (String current : labels) {
                    // The level rises each time a label does not match the previous one under
                    // matchesDocumentKey.
                    if (previous != null && current != null && !this.matchesDocumentKey(current, previous)) {
                        level++;
                    }
                    paths.add(prefix + String.format("%dA", Integer.valueOf(level))
                            + String.format("%dA", Integer.valueOf(cell.maxWidth)) + current);
                    previous = current;
                }
                Collections.reverse(paths);
                String instanceId = this.reportNode.getDocumentSettings().getMessageID();
                String projectId = this.commander.getDossierFragment().getDataSource().getProjectId();
                DrillDownTask task = new DrillDownTask(drill, paths, this.reportNode.getKey(), null, this.getVisualization(), null);
                task.setIndex(((XtabNode) this.reportNode).getSliceID());
                ControlTargetInfo target = this.getInfoWindowTarget(cell);
                task.setTemplateKey(target == null ? "" : target.getControlKey());
                task.setCacheKey(this.getReport().getKey());
                task.setDrillKey(cell.label);
                this.commander.addManipulation(task);
            }
        }
    }

    /**
     * True when a dictionary field exists for the cell: attribute cells by text and altText,
     * metric cells by fallback text.
     */
    public boolean hasDicValue(GridCell cell) {
        int type = cell.type;
        if (type == 1) {
            HashMap<String, HashMap<String, FieldDefinition>> maps = this.dicValueMaps;
            if (maps != null && maps.containsKey(cell.text)) {
                Map<String, FieldDefinition> map = this.dicValueMaps.get(cell.text);
                if (map != null && map.get(cell.altText) != null) {
                    return true;
                }
            }
        } else if (type == 2) {
            HashMap<String, FieldDefinition> values = this.dicValues;
            if (values != null && values.containsKey(cell.fallbackText)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Applies a page reply: load it into the node, build and place its cells, re-place older cells
     * if a column widened, rebuild views and end loading; any exception still ends loading.
     */
    private void parseLayoutsAt(String response, boolean forward) {
        try {
            this.parseLayouts(response);
            this.loadPage(forward);
            if (this.needsRepaint) {
                this.layoutCellRects();
            }
            this.gridView.rebuildViews();
            this.pageLoading = false;
        } catch (Exception ex) {
            MstrLog.ignoreThrowable(ex);
            this.pageLoading = false;
        }
    }

    /**
     * Turns scroll offsets into visible row and column indexes and, with loadMore, trims distant
     * blocks and requests pages near either edge. Trims and requests wait while a page or fetch is
     * outstanding. Views are rebuilt outside the lock.
     */
    public void updateVisibleRect(int x, int y, boolean refresh, boolean loadMore) {
        synchronized (syncLock) {
            // findIndex with inclusive true gives the column containing x; the right and bottom
            // edges use false, so an edge exactly on a boundary belongs to the earlier index.
            this.visibleRect.left = this.findIndex(this.columnPositions, x, true);
            // Indexes below the frozen counts are clamped up, so the range only covers scrolling
            // rows and columns.
            if (this.visibleRect.left < this.frozenColCount) {
                this.visibleRect.left = this.frozenColCount;
            }
            this.visibleRect.right = this.findIndex(this.columnPositions, Math.round(x + this.viewport.width()), false);
            if (this.visibleRect.right < this.visibleRect.left) {
                this.visibleRect.right = this.visibleRect.left;
            }
            this.visibleRect.top = this.findIndex(this.rowPositions, y, true);
            if (this.visibleRect.top < this.frozenRowCount) {
                this.visibleRect.top = this.frozenRowCount;
            }
            this.visibleRect.bottom = this.findIndex(this.rowPositions, Math.round(y + this.viewport.height()), false);
            if (this.visibleRect.bottom < this.visibleRect.top) {
                this.visibleRect.bottom = this.visibleRect.top;
            }
            if (loadMore && !this.pageLoading && !this.fetching) {
                if (this.canTrimTop(this.visibleRect.top)) {
                    this.trimTopRows();
                }
                if (this.firstLoadedRow > 0 && this.isNearTop(this.visibleRect.top)) {
                    this.loadRowsBehind(this.firstLoadedRow - 50 + 1, 50);
                }
                if (this.canTrimBottom(this.visibleRect.bottom)) {
                    this.trimBottomRows();
                }
                if (this.lastLoadedRow + this.frozenRowCount < this.totalRows && this.isNearBottom(this.visibleRect.bottom)) {
                    this.loadRowsAhead(this.lastLoadedRow + 1, 50);
                }
            }
            if (this.initialLayout) {
                this.updateRenderedFlag();
            }
            this.initialLayout = false;
        }
        if (refresh && this.layoutReady) {
            this.gridView.rebuildViews();
        }
    }

    /**
     * Marks count consecutive loaded rows starting at row's position in the first column list;
     * rows without a view are marked through onSizeChanged, which records and submits them.
     */
    public void checkRows(int row, int count) {
        LinkedList<GridCell2> list = this.frozenColCells.get(0);
        int index;
        int start = index = this.gridView.findRowIndex(list, row, false);
        for (; index < start + count; index++) {
            GridCell3 view = list.get(index).view;
            if (view != null) {
                view.setMarked(true);
            } else {
                this.onSizeChanged(index + 1, 1);
            }
        }
    }

    /**
     * Records the sort in actionState and submits a sort manipulation on the row-header axis (0)
     * or column-header axis (1); an empty key records the state without submitting.
     */
    public void sort(GridCell cell, int order) {
        String key = cell.text;
        String subKey = cell.altText;
        if (this.actionState == null) {
            this.actionState = new SelectionState();
        }
        SelectionState state = this.actionState;
        state.sourceId = key;
        state.sourceName = subKey;
        state.actionMode = order;
        state.cellNumber = cell.padding;
        if (!key.isEmpty()) {
            GridSortManipulation sort = new GridSortManipulation(this.reportNode.getKey(), key, subKey,
                    cell.top < this.frozenColCount ? 0 : 1, cell.maxWidth, cell.padding, order, null, this.visualization, null);
            this.commander.addManipulation(sort);
        }
    }

    /**
     * Expands or collapses an outline level. A negative maxWidth goes through a GridOutlineTask
     * manipulation; otherwise the outline request is sent directly and its reply rebuilds the
     * model, trims the loaded rows back to the cell and lets updateVisibleRect load again from
     * there.
     */
    public void toggleOutline(final GridCell cell) {
        String instanceId = this.reportNode.getDocumentSettings().getMessageID();
        int axis;
        if (cell.top < this.frozenColCount) {
            axis = 0;
        } else {
            axis = 1;
        }
        int unit = cell.maxWidth;
        int level = cell.alignment;
        if (cell.maxWidth < 0) {
            GridOutlineTask task = new GridOutlineTask(this.reportNode.getKey(), axis, level, unit, !cell.isCollapsible());
            this.commander.addManipulation(task);
            return;
        }
        try {
            PerformanceTimer.getInstance().start();
            RequestHelper.outlineManipulation(this.reportNode.getKey(), ((XtabNode) this.reportNode).getSliceID(), axis, level, unit, !cell.isCollapsible(),
                    new SubmitTransactions.ResponseListener() {
                @Override
                public void returnResponse(String response, boolean success) {
                    GridController.this.parseLayouts(response);
                    GridModel previous = GridController.this.gridLayout;
                    GridController.this.gridLayout = new GridModel((ReportState) GridController.this.reportNode, GridController.this);
                    GridController.this.checkedRows = GridController.this.gridLayout.getSelectedRows();
                    GridController.this.totalRows = GridController.this.gridLayout.getAllRowCount();
                    // More rows than before: the height and position arrays grow, keeping old
                    // values, and new entries start at 0.
                    if (GridController.this.totalRows > GridController.this.rowHeights.length) {
                        int[] heights = new int[GridController.this.totalRows];
                        System.arraycopy(GridController.this.rowHeights, 0, heights, 0, GridController.this.rowHeights.length);
                        GridController.this.rowHeights = heights;
                        int[] positions = new int[GridController.this.totalRows + 1];
                        System.arraycopy(GridController.this.rowPositions, 0, positions, 0, GridController.this.rowPositions.length);
                        GridController.this.rowPositions = positions;
                    }
                    // Header rows are laid out again only when the set of hidden columns changed.
                    if (!previous.getOutlineRows().equals(GridController.this.gridLayout.getOutlineRows())) {
                        GridController.this.layoutAllCells();
                    }
                    if (cell.maxWidth >= 0) {
                        GridController.this.lastLoadedRow = cell.left;
                    } else {
                        GridController.this.lastLoadedRow = Math.min(GridController.this.visibleRect.top, GridController.this.totalRows);
                    }
                    // The loaded range is cut back to the block containing the cell: cell.left 75
                    // gives lastLoadedRow 75 and then 50 after trimBottomRows.
                    GridController.this.trimBottomRows();
                    GridController.this.scrollRowsHeight = 0;
                    for (int i = GridController.this.frozenRowCount; i < GridController.this.lastLoadedRow + GridController.this.frozenRowCount; i++) {
                        GridController.this.scrollRowsHeight = GridController.this.scrollRowsHeight + GridController.this.rowHeights[i];
                    }
                    // Heights past the new loaded end are zeroed so those rows are measured again
                    // when reloaded.
                    for (int i = GridController.this.lastLoadedRow + GridController.this.frozenRowCount;
                            i < Math.min(GridController.this.maxLoadedRow + GridController.this.frozenRowCount, GridController.this.rowHeights.length); i++) {
                        GridController.this.rowHeights[i] = 0;
                    }
                    GridController.this.scrollColsWidth = 0;
                    for (int i = GridController.this.frozenColCount; i < GridController.this.colCount; i++) {
                        GridController.this.scrollColsWidth = GridController.this.scrollColsWidth + GridController.this.columnWidths[i];
                    }
                    if (GridController.this.lastLoadedRow < GridController.this.maxLoadedRow) {
                        GridController.this.maxLoadedRow = GridController.this.lastLoadedRow;
                    }
                    // The content size is set only when positions reach the last report row.
                    if (GridController.this.totalRows > 0 && GridController.this.totalRows <= GridController.this.rowPositions.length
                            && GridController.this.rowPositions[GridController.this.totalRows - 1] > 0) {
                        GridController.this.gridView.dataView.setContentSize(GridController.this.scrollColsWidth,
                                GridController.this.rowPositions[GridController.this.totalRows - 1]);
                    }
                    Point scrollOffset = GridController.this.gridView.getDataViewContentOffset();
                    GridController.this.updateVisibleRect(scrollOffset.x, scrollOffset.y, false, true);
                    PerformanceTimer.getInstance().report(ManipulationType.ManipulationOutline);
                }

                @Override
                public void reportProgress(int progress) {}
            });
        } catch (InfrastructureException ex) {
            MstrLog.ignoreThrowable(ex);
        }
    }

    /**
     * Index of the segment of positions containing offset. With positions {0, 100, 250, 400}: 120
     * gives 1; 250 gives 2 when inclusive and 1 otherwise; 500, past the end, gives 2 (length -
     * 2). Results below 0 become 0.
     */
    private int findIndex(int[] positions, int offset, boolean inclusive) {
        int length = positions.length;
        int i = 0;
        while (i < length) {
            if (positions[i] > offset) {
                int index = i - 1;
                return index <= 0 ? 0 : index;
            }
            if (positions[i] < offset) {
                i++;
                continue;
            }
            if (inclusive) {
                return i;
            }
            int index = i - 1;
            return index <= 0 ? 0 : index;
        }
        int index = length - 2;
        return index <= 0 ? 0 : index;
    }

    /**
     * Measures a newly created cell and grows its row height (when shouldMeasureHeight allows) or,
     * in column mode 2, its column width when the column is visible. markDirty sets needsRepaint
     * for cells added to an existing layout.
     */
    private void updateCellSize(GridCell2 cell, boolean markDirty) {
        Point size = this.measureCell(cell);
        if (this.shouldMeasureHeight(cell)) {
            int y = size.y;
            int row = cell.model.left;
            if (y > this.rowHeights[row]) {
                this.rowHeights[row] = this.adjustRowHeight(y);
            }
        }
        GridCell model = cell.model;
        if (model.bottom == 1 && this.colLayoutMode == 2 && size.x > this.columnWidths[model.top]
                && !this.gridLayout.getOutlineRows().contains(cell.model.top)) {
            this.columnWidths[cell.model.top] = size.x;
            if (this.visualization.getScaleRatio() == 1.0F) {
                this.overrideWidths[cell.model.top] = size.x;
            } else if (this.scaled) {
                this.overrideWidths[cell.model.top] = Math.round(size.x / this.visualization.getScaleRatio());
            }
            if (markDirty) {
                this.needsRepaint = true;
            }
        }
    }

    @Override
    public void destroy() {
        // Stops connectivity callbacks before the views' cells are cleared.
        MstrApplication.getInstance().removeNetworkListener(this);
        super.destroy();
        GridViewer viewer = this.gridView;
        if (viewer != null) {
            viewer.clearCells(true);
        }
    }

    public void setScaled(boolean scaled) {
        this.scaled = scaled;
    }

    /**
     * Returns -1 for a column past the array.
     */
    public int getOverrideWidth(int column) {
        int[] widths = this.overrideWidths;
        if (column >= widths.length) {
            return -1;
        }
        return widths[column];
    }

    /**
     * Logs one usage event for a dictionary field, labelled by its type; type 3 splits on the
     * display width, and types 11 and unlisted ones are logged as "none".
     */
    private void logDicMetric(String category, FieldDefinition field) {
        String feature;
        switch (field.getType()) {
            case 1:
                feature = "DIC-Text Field";
                break;
            case 2:
                feature = "DIC-Switch";
                break;
            case 3:
                feature = ((NumericDefinition) field).getDisplayWidth() == 0 ? "DIC-Pull Down List"
                        : "DIC-Radio Button List";
                break;
            case 4:
                feature = "DIC-Slider";
                break;
            case 5:
                feature = "DIC-Calendar";
                break;
            case 6:
                feature = "DIC-Time Picker";
                break;
            case 7:
                feature = "DIC-Toggle";
                break;
            case 8:
                feature = "DIC-Text Area";
                break;
            case 9:
                feature = "DIC-Signature Capture";
                break;
            case 10:
                feature = "DIC-Star Rating";
                break;
            case 12:
                feature = "DIC-Stepper";
                break;
            case 13:
                feature = "DIC-Barcoder";
                break;
            case 14:
                feature = "DIC-Likert Scale";
                break;
            default:
                feature = "none";
                break;
        }
        this.getCommander();
        Commander.trackEvent(this.getReport().getLayoutKey(), this.getReport().getKey(), category, null, feature, 1L, false);
    }

    /**
     * Exact match of label in the key list for that axis and index; a missing list means not
     * selected.
     */
    private boolean isSelectedKey(String label, int axis, int index) {
        List<String> list = (axis == 0 ? this.colSelectionKeys : this.rowSelectionKeys).get(index);
        if (list == null) {
            return false;
        }
        int size = list.size();
        for (int i = 0; i < size; i++) {
            if (list.get(i).equals(label)) {
                return true;
            }
        }
        return false;
    }

    private boolean isSelectorTarget(ControlTargetInfo target) {
        return InfoWindowViewerController.isPopupAllowedFor(this.visualization, target);
    }

    /**
     * Own index plus the indexes of other header columns or rows showing the same label at the
     * same position.
     */
    private ArrayList<Integer> collectLinkedIndexes(GridCell3 cell, int axis) {
        ArrayList<Integer> list = new ArrayList<>();
        this.syncLinkedSelection(cell, null, axis, false, list, false);
        return list;
    }

    /**
     * Applies the selection state of {@code cell} to the header cells showing the same element,
     * or only collects their indexes when {@code apply} is false and {@code indexes} is given.
     */
    private void syncLinkedSelection(GridCell3 cell, SparseArray<List<String>> keyMap, int axis, boolean apply,
            ArrayList<Integer> indexes, boolean skipKeys) {
        GridCell model = cell.measurer.model;
        int row = model.left;
        int column = model.top;
        String label = model.label;
        int index = 0;
        boolean collect = !apply && indexes != null;
        // On the column axis the other header columns are checked at the same row; the walk stops
        // at the first column with no cell there.
        if (axis == 0) {
            if (collect) {
                indexes.add(Integer.valueOf(column));
            }
            for (; index < this.frozenColCount; index++) {
                if (index != column && index < this.frozenColCells.size()) {
                    LinkedList<GridCell2> list = this.frozenColCells.get(index);
                    int found = this.gridView.findRowIndex(list, row, true);
                    if (found == -1) {
                        return;
                    }
                    GridCell2 other = list.get(found);
                    if (other != null && label.equals(other.model.label)) {
                        // Every linked cell takes the state of the cell passed in.
                        boolean highlighted = cell.hasHighlight();
                        if (collect) {
                            indexes.add(Integer.valueOf(other.model.top));
                        } else {
                            if (!skipKeys) {
                                this.updateSelectionKeys(axis, other.model.top, label, highlighted);
                            }
                            GridCell3 view = other.view;
                            if (view != null) {
                                view.setSelectionHighlight(highlighted);
                                view.invalidate();
                                this.updateSelectionCells(axis, view.measurer.model.top, view, highlighted);
                            }
                        }
                    }
                }
            }
        } else {
            if (collect) {
                indexes.add(Integer.valueOf(row));
            }
            // On the row axis every other header row is scanned for cells with the same label.
            for (int i = 0; i < this.frozenRowCount; i++) {
                if (i != row) {
                    ArrayList<GridCell2> list = this.frozenRowCells.get(i);
                    int size = list.size();
                    for (int k = 0; k < size; k++) {
                        GridCell2 other = list.get(k);
                        if (label.equals(other.model.label)) {
                            boolean highlighted = cell.hasHighlight();
                            if (collect) {
                                indexes.add(Integer.valueOf(other.model.left));
                            } else {
                                if (!skipKeys) {
                                    this.updateSelectionKeys(axis, other.model.left, label, highlighted);
                                }
                                GridCell3 view = other.view;
                                if (view != null) {
                                    view.setSelectionHighlight(highlighted);
                                    view.invalidate();
                                    this.updateSelectionCells(axis, view.measurer.model.left, view, highlighted);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds or removes a view for an axis index; adding twice keeps one entry.
     */
    private void updateSelectionCells(int axis, int index, GridCell3 view, boolean selected) {
        SparseArray<List<GridCell3>> cellMap;
        if (axis == 0) {
            cellMap = this.colSelectionCells;
        } else {
            cellMap = this.rowSelectionCells;
        }
        List<GridCell3> list = cellMap.get(index);
        if (list == null) {
            list = new ArrayList<>();
            cellMap.put(index, list);
        }
        if (selected) {
            if (!list.contains(view)) {
                list.add(view);
            }
        } else {
            list.remove(view);
        }
    }

    /**
     * Adds or removes a label for an axis index; adding twice keeps one entry.
     */
    private void updateSelectionKeys(int axis, int index, String label, boolean selected) {
        SparseArray<List<String>> keyMap;
        if (axis == 0) {
            keyMap = this.colSelectionKeys;
        } else {
            keyMap = this.rowSelectionKeys;
        }
        List<String> list = keyMap.get(index);
        if (list == null) {
            list = new ArrayList<>();
            keyMap.put(index, list);
        }
        if (selected) {
            if (!list.contains(label)) {
                list.add(label);
            }
        } else {
            list.remove(label);
        }
    }

    /**
     * The cell is enabled for editing and the views are rebuilt, so the dictionary field is
     * applied to it and its view builds the input control.
     */
    public void openEditor(GridCell cell) {
        cell.editable = true;
        this.gridView.rebuildViews();
    }

    /**
     * Action highlight first, then any stored selection is re-applied.
     */
    public void onCellTap(GridCell3 cell) {
        this.showActionPopoverFor(cell);
        this.highlightSelection(cell);
    }

    public int getDrillIndex(GridCell cell) {
        String key = this.getDrillKey(cell);
        if (key != null && this.itemIndexes.containsKey(key)) {
            return this.itemIndexes.get(key).intValue();
        }
        return -1;
    }

    /**
     * Link at index for the cell's key, or null when the key has no links or the index is out of
     * range.
     */
    public DossierLink getDrillLink(GridCell cell, int index) {
        ArrayList<DossierLink> links = this.getDrillLinks(cell);
        if (links == null) {
            return null;
        }
        if (index >= 0 && index < links.size()) {
            return links.get(index);
        }
        return null;
    }

    /**
     * Walks from a header cell through its parents until an index is -1 or the header is missing,
     * collecting element id to name. columnAxis picks xtab.getLast rows with metric units,
     * otherwise xtab.getFirst rows with format units. Blank ids and header type 4 are left out.
     */
    private Map<String, String> getValuesRange(int row, int column, boolean columnAxis) {
        Map<String, String> map = new HashMap<>();
        XtabNode xtab = (XtabNode) this.reportNode;
        GridHeaderCell header;
        for (; row != -1 && column != -1; row = header.getParentRowIndex(), column = header.getParentColIndex()) {
            HeaderRow headerRow;
            if (columnAxis) {
                headerRow = xtab.getLast(row);
            } else {
                headerRow = xtab.getFirst(row);
            }
            if (headerRow == null || headerRow.getWidth() <= column) {
                break;
            }
            header = headerRow.getHeader(column);
            FormElement unit;
            if (columnAxis) {
                unit = xtab.getMetric(header.getTitleUnitIndex());
            } else {
                unit = xtab.getFormat(header.getTitleUnitIndex());
            }
            if (unit != null) {
                int elementIndex = header.getIndex();
                String elementId;
                if (elementIndex == -1) {
                    elementId = "";
                } else {
                    elementId = unit.getElement(elementIndex).getElementId();
                }
                String elementName = elementIndex == -1 ? "" : unit.getElement(elementIndex).getName();
                if (!elementId.trim().equals("") && header.getHeaderType() != 4) {
                    map.put(elementId, elementName);
                }
            }
        }
        return map;
    }

    /**
     * Values answering a link's prompts. When the node's getRowBegin is above 1 they come from the
     * loaded header cells; otherwise from the model spans, a data cell's two spans giving both
     * axes and a header's single span its own axis. The cell's own label and any prompt form match
     * are added.
     */
    private Map<String, String> buildCellMap(GridCell cell, DossierLink link) {
        Map<String, String> map = new HashMap<>();
        if (((XtabNode) this.reportNode).getRowBegin() > 1) {
            map = this.getSelectionMap(cell);
        } else {
            ArrayList<Pair<Integer, Integer>> spans = cell.getSpans();
            if (spans.size() == 2) {
                int rowIndex = spans.get(0).first.intValue();
                int columnIndex = spans.get(0).second.intValue();
                int rowIndex2 = spans.get(1).first.intValue();
                int columnIndex2 = spans.get(1).second.intValue();
                Map<String, String> rowValues = this.getValuesRange(rowIndex, columnIndex, false);
                Map<String, String> columnValues = this.getValuesRange(rowIndex2, columnIndex2, true);
                map.putAll(rowValues);
                map.putAll(columnValues);
            } else if (spans.size() == 1) {
                int rowIndex = spans.get(0).first.intValue();
                int columnIndex = spans.get(0).second.intValue();
                if (cell.left < this.frozenRowCount && cell.top >= this.frozenColCount) {
                    map.putAll(this.getValuesRange(rowIndex, columnIndex, true));
                } else if (cell.left >= this.frozenRowCount && cell.top < this.frozenColCount) {
                    map.putAll(this.getValuesRange(rowIndex, columnIndex, false));
                }
            }
        }
        String label = cell.label;
        if (label != null && label.length() > 0 && !map.containsKey(cell.label)) {
            map.put(cell.label, cell.html);
        }
        if (link != null && link.hasFirstPrompt()) {
            this.putMatchingCell(link.getFirstPromptFormId(), cell, map);
        }
        return map;
    }

    /**
     * When the prompt form is the cell's own form its value is used; otherwise a header cell with
     * the same label and that form is searched for at the cell's row or in the header rows, and
     * the first found is used.
     */
    private void putMatchingCell(String formId, GridCell cell, Map<String, String> map) {
        if (formId != null && map != null && cell.label != null) {
            if (formId.equals(cell.altText)) {
                map.put(cell.label, cell.html);
            } else {
                int index = 0;
                if (cell.top < this.frozenColCount) {
                    for (; index < this.frozenColCount; index++) {
                        LinkedList<GridCell2> list = this.frozenColCells.get(index);
                        int found = this.gridView.findRowIndex(list, cell.left, true);
                        if (found != -1) {
                            GridCell model = list.get(found).model;
                            if (formId.equals(model.altText) && cell.label.equals(model.label)) {
                                map.put(model.label, model.html);
                                return;
                            }
                        }
                    }
                } else {
                    for (int row = 0; row < this.frozenRowCount; row++) {
                        ArrayList<GridCell2> list = this.frozenRowCells.get(row);
                        for (int k = 0; k < list.size(); k++) {
                            GridCell model = list.get(k).model;
                            if (formId.equals(model.altText) && cell.label.equals(model.label)) {
                                map.put(model.label, model.html);
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A rendered cell with a bitmap may change size and is measured; otherwise it is only redrawn
     * on the UI thread.
     */
    public void onCellRendered(final GridCell2 cell) {
        if (cell.getBitmap() != null) {
            this.onCellMeasured(cell);
        } else {
            UiThread.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ViewGroup view = cell.view;
                    if (view != null) {
                        view.invalidate();
                    }
                }
            });
        }
    }

    /**
     * Cycles the sort of the current sort header 1, 0, -1 and back to 1; a stored order outside
     * these does nothing, and any other cell sorts with order 1.
     */
    public void onCellDrill(GridCell3 view, GridCell cell) {
        if (this.isActionTarget(view)) {
            int order = this.actionState.actionMode;
            if (order != -1) {
                if (order != 0) {
                    if (order == 1) {
                        this.sort(cell, 0);
                    }
                } else {
                    this.sort(cell, -1);
                }
            } else {
                this.sort(cell, 1);
            }
        } else {
            this.sort(cell, 1);
        }
    }

    /**
     * Determines whether two element keys match, either exactly or by the part after the
     * first colon, where one part contains the other.
     */
    private boolean matchesDocumentKey(String key1, String key2) {
        if (key1 == null || key2 == null) {
            return key1 == null && key2 == null;
        }
        if (key1.equals(key2)) {
            return true;
        }
        int colonIndex1 = key1.indexOf(':');
        int colonIndex2 = key2.indexOf(':');
        if (colonIndex1 == -1 || colonIndex2 == -1 || colonIndex1 + 1 >= key1.length() || colonIndex2 + 1 >= key2.length()) {
            return false;
        }
        String name1 = key1.substring(colonIndex1 + 1);
        String name2 = key2.substring(colonIndex2 + 1);
        // "a:Region" and "b:Region Sales" match because "Region Sales" contains "Region"; a key
        // with no colon matches only an equal key.
        return name1.contains(name2) || name2.contains(name1);
    }

    /**
     * Null models, and models with neither action items nor content, count as empty.
     */
    private boolean isPopoverEmpty(GridActionPopoverController.ActionModel popoverModel) {
        return popoverModel == null || !popoverModel.hasActionItems() && !popoverModel.hasContent();
    }

    @Override
    public void onControllerChanged(InputHandler handler) {
        this.inputHandler = handler;
    }

    /**
     * Records a check box change. A header row sets key -1 and marks every data row, visible ones
     * through their views and the rest through this method again. A data row records its state and
     * submits a mark action, 2 for checked and 1 for unchecked.
     */
    @Override
    public void onSizeChanged(int row, int state) {
        int frozenRows = this.frozenRowCount;
        if (row < frozenRows) {
            // header row: toggle every data row
            if (state == 1) {
                this.checkedRows.put(-1, true);
            } else {
                this.checkedRows.put(-1, false);
            }
            LinkedList<GridCell2> list = this.frozenColCells.get(0);
            // Rows without a view recurse with their absolute row, which then becomes data row i -
            // frozenRowCount.
            for (int i = this.frozenRowCount; i < this.totalRows; i++) {
                int index = this.gridView.findRowIndex(list, i, false);
                GridCell3 view;
                boolean handled;
                if (index >= 0 && index < list.size() && (view = list.get(index).view) != null) {
                    view.setMarked(state == 1);
                    handled = true;
                } else {
                    handled = false;
                }
                if (!handled) {
                    this.onSizeChanged(i, state);
                }
            }
        } else {
            int dataRow = row - this.getFrozenRowCount();
            if (state == 1) {
                this.checkedRows.put(dataRow, true);
            } else {
                this.checkedRows.put(dataRow, false);
            }
            MarkRowTransactionAction action = new MarkRowTransactionAction(this.getReport().getKey(), dataRow, state == 1 ? 2 : 1, "",
                    ((XtabNode) this.getReport()).getSliceID(), null, this.getVisualization(), null);
            this.getCommander().addManipulation(action);
        }
    }

    /**
     * Stores the failing rows and refreshes the required-field icon of cells holding a dictionary
     * value. Each row number is used as a position in every column list, and positions past a
     * list's end are skipped.
     */
    public void highlightRequiredRows(List<Integer> list) {
        this.rowIndexes = list;
        ArrayList<LinkedList<GridCell2>> columns = this.frozenColCells;
        int count = columns != null ? columns.size() : 0;
        for (Integer integer : list) {
            int row = integer;
            for (int i = 0; i < count; i++) {
                LinkedList<GridCell2> cells = this.frozenColCells.get(i);
                if (!cells.isEmpty() && cells.size() > row) {
                    GridCell2 cell = cells.get(row);
                    if (cell.getCellValue() != null) {
                        GridCell3 view = cell.view;
                        if (view != null) {
                            view.updateRequiredIcon();
                        }
                    }
                }
            }
        }
    }

    /**
     * actionMode -1 means no sort has been applied. Empty ids match no cell.
     */
    public static class SelectionState {
        /**
         * Compared with a cell's text by isSortedCell.
         */
        String sourceId;
        /**
         * Compared with a cell's altText.
         */
        String sourceName;
        /**
         * Order of the last sort; onCellDrill reads it to choose the next one.
         */
        public int actionMode;
        /**
         * Compared with a cell's padding.
         */
        int cellNumber;

        public SelectionState() {
            this.sourceId = "";
            this.sourceName = "";
            this.actionMode = -1;
            this.cellNumber = -1;
        }
    }
}
