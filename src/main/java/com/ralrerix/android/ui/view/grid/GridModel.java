/*
 * Builds the styled cells that a grid view draws for a ReportState, one row at a time, along with
 * the per-format styles and text paints those cells share. A constructor given a non-null source
 * takes a snapshot of the dataset flags. It also works out whether outline mode applies and loads
 * one CellFormat and one TextPaint for each format index. Callers start with hasRowsAfterReset and
 * then call moveToNextRow, which moves rowIndex and the ReportState cursors together. For each row
 * they call getRows: rows below getDataRowCount come from buildRows, and later rows come from
 * buildGroupRows, which also walks the values of the current source row. The border helpers copy
 * ReportState style values into a BorderDrawable.
 */
package com.ralrerix.android.ui.view.grid;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.Pair;
import android.util.SparseBooleanArray;

import com.ralrerix.android.document.ControlTargetInfo;
import com.ralrerix.android.document.DossierLink;
import com.ralrerix.android.document.DrillInfo;
import com.ralrerix.android.document.Element2;
import com.ralrerix.android.document.FormElement;
import com.ralrerix.android.document.GridHeaderCell;
import com.ralrerix.android.document.HeaderRow;
import com.ralrerix.android.filter.model.ReportState;
import com.ralrerix.android.ui.BorderDrawable;
import com.ralrerix.android.ui.controller.GridController;
import com.ralrerix.android.ui.controller.VisualizationController;
import com.ralrerix.android.utils.FontUtils;
import com.ralrerix.android.utils.StyleUtils;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class GridModel {

    /**
     * Holds one CellFormat per format index, from 0 to reportSource.getDepth() - 1. applyFormat
     * reads it directly by a format or css index and hands out the shared object, not a copy.
     */
    public ArrayList<CellFormat> cellFormats;
    /**
     * Runs parallel to cellFormats: the paint at index i is built from the format at index i, so
     * both lists must keep the same length and order.
     */
    public ArrayList<TextPaint> textPaints;
    /**
     * Caches getHeaderRowCount as it was at initialization; getRowIdAtIndex uses it to split
     * indexes between the two ReportState lookups.
     */
    private int rowCount;
    /**
     * Counts how many rows of the current row-spanning element have been emitted; it resets to 0
     * once it reaches that element's row span.
     */
    private int groupIndex;
    /**
     * Grows by one for each extra row that a spanning element takes up. buildRows subtracts it
     * from rowIndex so that every row of a span maps to the same metric.
     */
    private int outlineOffset;
    /**
     * Is the model's row cursor. hasRowsAfterReset and moveToNextRow keep it in step with the
     * ReportState cursors, and the row builders read it.
     */
    private int rowIndex;

    /**
     * Supplies the visualization context for dp conversion, the activity for fonts, and the
     * check-box flag that adds a leading cell to each row.
     */
    public GridController controller;
    public ReportState reportSource;

    public boolean hasSubtotals;
    public boolean showHeaders;

    /**
     * Is added to rowIndex in the rows built after the data rows. The constructor assigns it after
     * initializeState, because initializeState resets it to 0.
     */
    private int startIndex;
    /**
     * Snapshots of isDatasetValid and isDataLoaded taken during initialization. Later changes to
     * the source are not seen by the methods that read these fields, whereas isReady and
     * isAvailable query the source live.
     */
    private boolean ready;
    private boolean available;
    private boolean outlineActive;
    /**
     * Built lazily by getOutlineRows and never cleared, so it reflects the outline formats present
     * on first call.
     */
    private Set<Integer> outlineRows;

    /**
     * Initialization runs only for a non-null source. With null, the format and paint lists stay
     * null and the counting getters return 0.
     */
    public GridModel(ReportState source, int index, GridController controller) {
        reportSource = source;
        this.controller = controller;

        if (reportSource != null) {
            initializeState();
        }
        startIndex = index;
    }

    /**
     * Same as the three-argument form with a start index of 0.
     */
    public GridModel(ReportState source, GridController controller) {
        this(source, 0, controller);
    }

    /**
     * Resets the cursors, then reads the source flags in an order that later steps rely on.
     */
    private void initializeState() {
        rowIndex = 0;
        groupIndex = 0;
        outlineOffset = 0;
        startIndex = 0;
        if (reportSource == null) {
            return;
        }
        // ready and available must be set before computeOutlineEnabled and getDataRowCount read
        // them.
        ready = reportSource.isDatasetValid();
        available = reportSource.isDataLoaded();
        showHeaders = reportSource.isHidden();
        hasSubtotals = reportSource.isReport();
        // outlineActive must be known before getHeaderRowCount, because hasOutlineRows reads it.
        outlineActive = computeOutlineEnabled();
        rowCount = getHeaderRowCount();
        // Formats are loaded before paints, since createTextPaints builds each paint from the
        // matching format.
        loadCellFormats();
        createTextPaints();
    }

    /**
     * Returns false unless the dataset is valid, loaded and has at least one body entry
     * (getPriority).
     */
    private boolean computeOutlineEnabled() {
        if (!ready) {
            return false;
        }
        if (!available) {
            return false;
        }
        if (getBodyCount() == 0) {
            return false;
        }
        // Turns outline on when there are no outline formats and at least one data row remains
        // after removing the extra column. For example, count 0 with border width 2 and
        // removeExtraColumn gives 2 - 1 = 1, so it returns true. Border width 1 gives 0, so the
        // method falls through to isOutlineMode.
        if (getOutlineCount() == 0 && getDataRowCount() - (reportSource.isRemoveExtraColumn() ? 1 : 0) > 0) {
            return true;
        }
        return reportSource.isOutlineMode();
    }

    /**
     * Reads each format's values from the named sections of the source by numeric slot. Color-like
     * values go through toOpaqueColor, and padding is converted from dp to pixels against the
     * visualization context.
     */
    private void loadCellFormats() {
        cellFormats = new ArrayList<>();
        VisualizationController context = controller.getVisualization();
        int total = reportSource.getDepth();

        for (int formatIndex = 0; formatIndex < total; formatIndex++) {
            CellFormat format = new CellFormat();
            cellFormats.add(formatIndex, format);
            format.marginBottom = StyleUtils.toOpaqueColor((int) reportSource.getLongValue(formatIndex, "FormattingPatterns", 4));
            int fontIndex = (int) reportSource.getLongValue(formatIndex, "FormattingPatterns", 3);
            // Clamps the font index to 0..2, so a stored 5 becomes 0. weight is 0 only for index 1
            // and 1 for the others.
            if (fontIndex < 0 || fontIndex > 2) {
                fontIndex = 0;
            }
            format.weight = (fontIndex == 1) ? 0.0F : 1.0F;
            format.fontIndex = fontIndex;
            format.fontSize = StyleUtils.toOpaqueColor((int) reportSource.getLongValue(formatIndex, "FormattingPatterns", 28));
            format.lineSpacing = (int) reportSource.getLongValue(formatIndex, "FormattingPatterns", 27);
            format.indent = (int) reportSource.getLongValue(formatIndex, "FormattingPatterns", 29);
            format.wrapWidth = (int) reportSource.getLongValue(formatIndex, "FormattingPatterns", 30);
            format.borderStyle = StyleUtils.toOpaqueColor((int) reportSource.getLongValue(formatIndex, "FormattingFont", 17));
            format.borderWidth = (int) reportSource.getLongValue(formatIndex, "FormattingFont", 22);
            format.italic = reportSource.hasValue(formatIndex, "FormattingFont", 23);
            format.underlined = reportSource.hasValue(formatIndex, "FormattingFont", 24);
            format.strikethrough = reportSource.hasValue(formatIndex, "FormattingFont", 25);
            format.wrapped = reportSource.hasValue(formatIndex, "FormattingFont", 26);
            format.fontName = reportSource.getStringValue(formatIndex, "FormattingFont", 21);
            // Each of the three four-entry arrays is filled from non-ascending slots: border slots
            // 10, 12, 11, 9 and 14, 16, 15, 13, and padding slots 37, 39, 38, 36. Keep this
            // pairing when editing.
            format.columnWidths = new int[4];
            format.rowHeights = new int[4];
            format.padding = new int[4];
            format.columnWidths[0] = (int) reportSource.getLongValue(formatIndex, "FormattingBorder", 10);
            format.rowHeights[0] = StyleUtils.toOpaqueColor((int) reportSource.getLongValue(formatIndex, "FormattingBorder", 14));
            format.padding[0] = StyleUtils.roundDpToPxScaledInt(reportSource.getLongValue(formatIndex, "FormattingPadding", 37), context);
            format.columnWidths[1] = (int) reportSource.getLongValue(formatIndex, "FormattingBorder", 12);
            format.rowHeights[1] = StyleUtils.toOpaqueColor((int) reportSource.getLongValue(formatIndex, "FormattingBorder", 16));
            format.padding[1] = StyleUtils.roundDpToPxScaledInt(reportSource.getLongValue(formatIndex, "FormattingPadding", 39), context);
            format.columnWidths[2] = (int) reportSource.getLongValue(formatIndex, "FormattingBorder", 11);
            format.rowHeights[2] = StyleUtils.toOpaqueColor((int) reportSource.getLongValue(formatIndex, "FormattingBorder", 15));
            format.padding[2] = StyleUtils.roundDpToPxScaledInt(reportSource.getLongValue(formatIndex, "FormattingPadding", 38), context);
            format.columnWidths[3] = (int) reportSource.getLongValue(formatIndex, "FormattingBorder", 9);
            format.rowHeights[3] = StyleUtils.toOpaqueColor((int) reportSource.getLongValue(formatIndex, "FormattingBorder", 13));
            format.padding[3] = StyleUtils.roundDpToPxScaledInt(reportSource.getLongValue(formatIndex, "FormattingPadding", 36), context);
            format.bold = reportSource.hasValue(formatIndex, "FormattingAlignment", 47);

            // Maps the alignment code to 0, 1 or 2: code 1 gives 0, code 3 gives 2, and 2 or any
            // unknown code gives 1.
            int align = (int) reportSource.getLongValue(formatIndex, "FormattingAlignment", 0);
            switch(align) {
                case 1:
                    format.marginLeft = 0;
                    break;
                case 3:
                    format.marginLeft = 2;
                    break;
                case 2:
                default:
                    format.marginLeft = 1;
            }

            // Code 4 gives 2, codes 3 and 7 give 1, and everything else gives 0.
            int dVAlign = (int) reportSource.getLongValue(formatIndex, "FormattingAlignment", 42);
            switch(dVAlign) {
                case 4:
                    format.marginTop = 2;
                    break;
                case 3:
                case 7:
                    format.marginTop = 1;
                    break;
                default:
                    format.marginTop = 0;
            }

            // An orientation of 90 gives 1 and -90 gives 2. An orientation of 0 or any other angle
            // gives 0.
            int orientation = (int) reportSource.getLongValue(formatIndex, "FormattingAlignment", 1);
            switch(orientation) {
                case 90:
                    format.marginRight = 1;
                    break;
                case 0:
                    format.marginRight = 0;
                    break;
                case -90:
                    format.marginRight = 2;
                    break;
                default:
                    format.marginRight = 0;
            }
        }
    }

    /**
     * Creates one anti-aliased paint per CellFormat at the same index. Color comes from
     * borderStyle, strike-through from wrapped, underline from strikethrough, and text size from
     * borderWidth scaled from dp.
     */
    private void createTextPaints() {
        textPaints = new ArrayList<>();

        int total = cellFormats.size();
        for (int i = 0; i < total; i++) {
            TextPaint tPaint = new TextPaint();
            textPaints.add(i, tPaint);

            tPaint.setAntiAlias(true);

            CellFormat cp = cellFormats.get(i);

            tPaint.setColor(cp.borderStyle);
            tPaint.setStrikeThruText(cp.wrapped);
            tPaint.setTextSize(StyleUtils.dpToPxScaled(cp.borderWidth, controller.getVisualization()));

            // italic adds Typeface.BOLD (1) and underlined adds Typeface.ITALIC (2). With both
            // set, the style is 3, which is Typeface.BOLD_ITALIC.
            int style = cp.italic ? Typeface.BOLD : Typeface.NORMAL;
            style += cp.underlined ? Typeface.ITALIC : Typeface.NORMAL;

            // Looks up the named font family through FontUtils and derives the variant with the
            // computed style.
            tPaint.setTypeface(Typeface.create(FontUtils.getTypeface(controller.getCommander().getActivity(), cp.fontName), style));
            tPaint.setUnderlineText(cp.strikethrough);
        }
    }

    /**
     * Each of these getters reads the source live rather than using the initialization snapshot.
     */
    public int getRowTotal() {
        return reportSource.getIncrementalFetchRowCount();
    }

    public boolean isPaged() {
        return reportSource.getRowsPerPage() > 0;
    }

    /**
     * True only for a report with outline active and positive outline and body counts. The row
     * builders then widen the last header cell by one column.
     */
    public boolean isSplittable() {
        return reportSource.isReport() && outlineActive && reportSource.getCount() > 0 && reportSource.getPriority() > 0;
    }

    /**
     * When outline is off, or when both counts are not positive, this repeats the
     * no-outline-formats test from computeOutlineEnabled. Otherwise it is true. A false result
     * removes one row in getHeaderRowCount.
     */
    public boolean hasOutlineRows() {
        return !outlineActive || (reportSource.getCount() <= 0 && reportSource.getPriority() <= 0) ? getOutlineCount() == 0 && getDataRowCount() - (reportSource.isRemoveExtraColumn() ? 1 : 0) > 0 : true;
    }

    /**
     * Rewinds the value cursor on every step but advances the source row cursor only after
     * rowIndex passes getDataRowCount. With 2 data rows, rowIndex 1 and 2 stay on the first source
     * row, and rowIndex 3 is the first to advance. This way the first group row (rowIndex 2) reads
     * the row that hasRowsAfterReset selected.
     */
    public boolean moveToNextRow() {
        rowIndex += 1;
        reportSource.moveToFirstValue();
        if (rowIndex > getDataRowCount()) {
            reportSource.moveToNextRow();
        }
        return rowIndex < getTotalRowCount();
    }

    /**
     * Compact row headers (layout and header both compact). The crosstab model parses no such flag,
     * so the layout is never compact.
     */
    private boolean isCompactLayout() {
        return false;
    }

    public int getColumnOffset() {
        return reportSource.getIncrementalFetchColBegin();
    }

    public boolean isAvailable() {
        return reportSource.isDataLoaded();
    }

    public boolean isReady() {
        return reportSource.isDatasetValid();
    }

    public int getCurrentPage() {
        return reportSource.getRowBegin();
    }

    public int getColumnTotal() {
        return reportSource.getIncrementalFetchColCount();
    }

    /**
     * Puts both cursors back at the start. It returns false when there are no rows at all.
     */
    public boolean hasRowsAfterReset() {
        rowIndex = 0;
        reportSource.moveToFirstValue();
        reportSource.moveToFirstRow();
        return rowIndex < getTotalRowCount();
    }

    /**
     * Delegates to the static helper using this model's source.
     */
    public void applyStyle(BorderDrawable drawable) {
        applyCellStyle(drawable, reportSource);
    }

    /**
     * Walks getLast(colIndex) for each column and adds up the column spans of the header cells. It
     * returns the cells whose span [start, start + colSpan) covers the given position. With spans
     * 2 and 3, position 3 selects the second cell. Cells with no metric are skipped and do not
     * advance start.
     */
    public ArrayList<GridCell> getRowsInRange(int row) {
        ArrayList<GridCell> rows = new ArrayList<>();
        int columns = getColumnCount();

        if (getBodyCount() > 0) {
            for (int colIndex = 0; colIndex < columns; colIndex++) {

                HeaderRow headerRow = reportSource.getLast(colIndex);
                int count = headerRow.getWidth();
                int start = 0;

                for (int i = 0; i < count; i++) {
                    GridHeaderCell headerCell = headerRow.getHeader(i);
                    FormElement formElement = reportSource.getMetric(headerCell.getTitleUnitIndex());

                    if (formElement != null) {
                        int elementIndex = headerCell.getIndex();
                        // An element index of -1 means the cell has no element, so its name and id
                        // are empty.
                        String name = elementIndex == -1 ? "" : formElement.getElement(elementIndex).getName();
                        String rawId = elementIndex == -1 ? "" : formElement.getElement(elementIndex).getElementId();

                        GridCell dataItem = new GridCell(1, rowIndex, start, headerCell.getRowSpan(), headerCell.getColSpan(), 0,
                                name, headerCell.getActionType(), headerCell.getBaseFormType(), rawId, headerCell.getOrdinal(), headerCell.getDepth(), headerCell.getMetricIndex());

                        dataItem.text = formElement.getId();
                        dataItem.selected = headerCell.isReplaceByThreshold();
                        dataItem.altText = formElement.getDefaultFormId();
                        dataItem.fallbackText = (elementIndex != -1 ? formElement.getElement(elementIndex).getFallbackText() : "");
                        dataItem.hidden = headerCell.getHeaderType() == 1;
                        dataItem.underline = headerCell.isModified();

                        // The cell shares the CellFormat and paint stored at its css index.
                        applyFormat(dataItem, headerCell.getCssIndex());

                        if (start <= row && (start + headerCell.getColSpan()) > row) {
                            rows.add(dataItem);
                        }
                        start += headerCell.getColSpan();
                    }
                }
            }
        }
        return rows;
    }

    /**
     * Rows before getDataRowCount are header rows; from there on, each row is a group row with
     * values.
     */
    public ArrayList<GridCell> getRows() {
        if (rowIndex < getDataRowCount()) {
            return buildRows();
        }
        return buildGroupRows();
    }

    /**
     * The sum of the header size and the header row count. buildGroupRows collapses any cell that
     * ends at or past this to a span of 1.
     */
    public int getContentSize() {
        if (reportSource == null) {
            return 0;
        }
        return getHeaderSize() + getHeaderRowCount();
    }

    public int getHeaderSize() {
        if (reportSource == null) {
            return 0;
        }
        return reportSource.getColSize();
    }

    /**
     * Uses the loaded snapshot. The border width is raised to 1 when it is zero and min count is
     * positive, and the result is 0 when the data was not loaded.
     */
    public int getDataRowCount() {
        if (reportSource == null) {
            return 0;
        }
        if (available) {
            int rows = reportSource.getBorderWidth();
            if (rows == 0 && reportSource.getMinCount() > 0) {
                rows = 1;
            }
            return rows;
        }
        return 0;
    }

    public int getBodyCount() {
        if (reportSource == null) {
            return 0;
        }
        return reportSource.getPriority();
    }

    /**
     * Adds up the column spans of the outline formats. It collects each position covered by a
     * nested element that directly follows an expanded one. With spans 2 then 3, where the second
     * is nested and the first expanded, the result is {2, 3, 4}.
     */
    public Set<Integer> getOutlineRows() {
        if (outlineRows == null) {
            outlineRows = new HashSet<>();
            int previousLevel = 0;
            FormElement previousElement = null;

            for (int index = 0; index < getOutlineCount(); index++) {
                FormElement element = getRowAt(index);
                if (element.outlineMode.isNested() && previousElement != null && previousElement.outlineMode.isExpanded()) {

                    for (int i = 0; i < element.getColumnSpan(); i++) {
                        outlineRows.add(previousLevel + i);
                    }
                }
                previousLevel += element.getColumnSpan();
                previousElement = element;
            }
        }
        return outlineRows;
    }

    public Map<String, Integer> getAttributeIndices() {
        return reportSource.getTypeMap();
    }

    public Map<String, ArrayList<DrillInfo>> getMetricsByName() {
        return reportSource.getColumnMap();
    }

    /**
     * Returns null without a source or loaded data. Otherwise it emits, left to right, an optional
     * check-box cell, outline cells for the leading formats, then either group cells or one metric
     * cell, and finally this row's header cells. The variable row advances by each cell's column
     * span, so it tracks the horizontal position.
     */
    public ArrayList<GridCell> buildRows() {
        if (reportSource == null) {
            return null;
        }

        if (!available) {
            return null;
        }

        int spanRow;
        ArrayList<GridCell> items = new ArrayList<>();
        int row = 0;
        if (controller.hasCheckBoxFlag()) {
            addHeaderRow(true, items);
            row = 1;
        }

        if (ready) {
            int outlineCount = getOutlineCount();
            int bodyCount = getBodyCount();
            int grandTotalRow = rowIndex;
            boolean hasGroup = false;
            int outlineEnd = 0;
            int extraRows = outlineCount;

            // Decides how many leading outline formats get their own cells (extraRows), how many
            // trailing ones form the group (outlineEnd), and whether the metric cell is suppressed
            // (grandTotalRow set to -1).
            if (!outlineActive) {
                if (isCompactLayout()) {
                    if (bodyCount > 0) {
                        extraRows--;
                        outlineEnd = 1;
                    } else {
                        outlineEnd = 1;
                        extraRows = outlineCount;
                    }
                } else if (reportSource.isRemoveExtraColumn() && bodyCount == 1) {
                    extraRows = outlineCount;
                    outlineEnd = 1;
                    grandTotalRow = -1;
                } else {
                    // Trailing formats that share the last format's id are counted into
                    // outlineEnd. For ids A, B, C, C: extraRows goes 4 to 3 to 2 and outlineEnd
                    // goes 1 to 2, so formats 0 and 1 get their own cells.
                    extraRows--;
                    if (outlineCount >= 2) {
                        FormElement last = reportSource.getFormat(outlineCount - 1);
                        outlineEnd += 1;

                        for (int index = outlineCount - 2; index >= 0; index--) {
                            FormElement element = reportSource.getFormat(index);
                            if (!last.getId().equals(element.getId())) {
                                break;
                            }
                            extraRows--;
                            outlineEnd += 1;
                        }
                    } else {
                        outlineEnd = 1;
                    }

                    // From the last body row onward, or when there is no body, the trailing
                    // formats are drawn as group cells in place of a metric cell.
                    if ((rowIndex >= bodyCount - 1 || bodyCount == 0) && outlineCount > 0) {
                        grandTotalRow = -1;
                        hasGroup = true;
                    }
                }
            } else {
                extraRows = outlineCount;
                outlineEnd = 1;
            }

            // Each cell here takes rowIndex as its last numeric argument, whereas group and metric
            // cells take groupIndex.
            for (int index = 0; index < extraRows; index++) {
                FormElement element = reportSource.getFormat(index);
                GridCell dataItem = new GridCell(0, rowIndex, row, element.getRowSpan(),
                        element.getColumnSpan(), rowIndex, element.getName(), element.getActionType(), element.getBaseFormType(), null, -1, -1, -1);

                applyGroupInfo(dataItem, element);
                applyFormat(dataItem, element.getFormatIndex());
                items.add(dataItem);
                row += element.getColumnSpan();
            }

            if (hasGroup) {
                // Uses the last outlineEnd formats. Each call advances groupIndex and adds to
                // outlineOffset until the element's row span is used up.
                for (int i = 0; i < outlineEnd; i++) {
                    FormElement element = reportSource.getFormat(outlineCount - outlineEnd + i);

                    GridCell dataItem = new GridCell(0, rowIndex, row, element.getRowSpan(),
                            element.getColumnSpan(), groupIndex, element.getName(), element.getActionType(), element.getBaseFormType(), null, -1, -1, -1);
                    applyGroupInfo(dataItem, element);
                    applyFormat(dataItem, element.getFormatIndex());
                    items.add(dataItem);
                    row += element.getColumnSpan();
                    groupIndex += 1;
                    if (groupIndex < element.getRowSpan()) {
                        outlineOffset += 1;
                    } else {
                        groupIndex = 0;
                    }
                }
            } else if (grandTotalRow != -1) {
                // Row-spanning metrics need the offset to stay on one metric. With a row span of 3
                // on metric 0, rowIndex 0, 1 and 2 all resolve to 0 (offset 0, 1, 2), and rowIndex
                // 3 resolves to 1. This holds only if each row is built once, in order.
                int elementIndex = rowIndex - outlineOffset;
                if (elementIndex < bodyCount) {
                    FormElement element = reportSource.getMetric(elementIndex);
                    GridCell dataItem = new GridCell(0, rowIndex, row, element.getRowSpan(),
                            element.getColumnSpan(), groupIndex, element.getName(), element.getActionType(), element.getBaseFormType(), null, -1, -1, -1);
                    dataItem.text = element.getId();
                    dataItem.altText = element.getDefaultFormId();
                    applyFormat(dataItem, element.getFormatIndex());
                    items.add(dataItem);

                    row += element.getColumnSpan();
                    groupIndex += 1;
                    if (groupIndex < element.getRowSpan()) {
                        outlineOffset += 1;
                    } else {
                        groupIndex = 0;
                    }
                }
            }
        }

        // Header cells come from getLast(rowIndex). The element index is bounds-checked against
        // getElementCount before any element is read.
        if (getBodyCount() > 0) {
            HeaderRow headerRow = reportSource.getLast(rowIndex);
            int count = headerRow.getWidth();
            for (int index = 0; index < count; index++) {
                GridHeaderCell headerCell = headerRow.getHeader(index);
                FormElement element = reportSource.getMetric(headerCell.getTitleUnitIndex());
                if (element != null) {
                    int elementIndex = headerCell.getIndex();
                    element.getElementCount();
                    String name = (elementIndex != -1 && elementIndex < element.getElementCount()) ? element.getElement(elementIndex).getName() : "";
                    String rawId = (elementIndex != -1 && elementIndex < element.getElementCount()) ? element.getElement(elementIndex).getElementId() : "";

                    // With no name, action bit 4 is cleared, so an action of 5 becomes 1.
                    int action = (name == null || name.isEmpty()) ? headerCell.getActionType() & ~4 : headerCell.getActionType();
                    GridCell dataItem = new GridCell(1, rowIndex, row, headerCell.getRowSpan(), headerCell.getColSpan(),
                            0, name, action, headerCell.getBaseFormType(), rawId, headerCell.getOrdinal(), headerCell.getDepth(), headerCell.getMetricIndex());

                    dataItem.text = element.getId();
                    // Uses the sub-form at the header's form index when the element has that many
                    // sub-forms, and the default form id otherwise.
                    if (element.getSubForms().length > headerCell.getFormIndex()) {
                        dataItem.altText = element.getSubForms()[headerCell.getFormIndex()];
                    } else {
                        dataItem.altText = element.getDefaultFormId();
                    }
                    dataItem.selected = headerCell.isReplaceByThreshold();
                    dataItem.fallbackText = (elementIndex != -1 && elementIndex < element.getElementCount()) ? element.getElement(elementIndex).getFallbackText() : "";
                    dataItem.hidden = headerCell.getHeaderType() == 1;
                    dataItem.underline = headerCell.isModified();
                    dataItem.link = (elementIndex != -1 && elementIndex < element.getElementCount()) ? element.getElement(elementIndex).getRawValue() : "";
                    applyFormat(dataItem, headerCell.getCssIndex());
                    items.add(dataItem);
                    row += headerCell.getColSpan();

                    // Records the header's parent cell coordinates on the cell.
                    spanRow = headerCell.getParentRowIndex();
                    int spanCol = headerCell.getParentColIndex();
                    dataItem.addSpan(new Pair<Integer, Integer>(spanRow, spanCol));
                }
            }
        } else if (reportSource.getRowCount() > 0 && getHeaderSize() > 0) {
            HeaderRow headerRow = reportSource.getLast(rowIndex);
            int headerCount = headerRow.getWidth();
            spanRow = 0;

            for (int index = 0; index < headerCount; index++) {
                GridHeaderCell headerCell = headerRow.getHeader(index);

                if (headerCell != null) {
                    int colSpan = (index == (headerCount - 1) && getBodyCount() == 0) ? (getHeaderSize() - spanRow) : headerCell.getColSpan();

                    GridCell dataItem = new GridCell(GridCell.DEFAULT_MODE, rowIndex + startIndex,
                            row, headerCell.getRowSpan(), colSpan, rowIndex - headerCell.getDepth(), "", 0,
                            headerCell.getBaseFormType(), null, headerCell.getOrdinal(), headerCell.getDepth(), headerCell.getMetricIndex());

                    dataItem.text = "";
                    dataItem.altText = "";
                    dataItem.selected = headerCell.isReplaceByThreshold();
                    applyFormat(dataItem, headerCell.getCssIndex());
                    items.add(dataItem);

                    row += headerCell.getColSpan();
                    spanRow += headerCell.getColSpan();
                    int spanRowIndex = headerCell.getParentRowIndex();
                    int spanColIndex = headerCell.getParentColIndex();
                    dataItem.addSpan(new Pair<Integer, Integer>(spanRowIndex, spanColIndex));
                }
            }
        }
        // Gives the leading check-box cell the style of the cell next to it.
        if (controller.hasCheckBoxFlag()) {
            mergeHeaderRows(items, false);
        }
        return items;
    }

    /**
     * Border width, raised to 1 when it is zero but header rows exist. getFooterCount returns the
     * same value.
     */
    public int getColumnCount() {
        if (reportSource == null) {
            return 0;
        }
        int count = reportSource.getBorderWidth();
        if (count == 0 && getHeaderRowCount() > 0) {
            count = 1;
        }
        return count;
    }

    /**
     * Builds cells from the current source row headers. col is the row's position past the data
     * rows plus startIndex, and each cell gets col minus its header depth.
     */
    public ArrayList<GridCell> buildColumnRows() {
        int col = (rowIndex - getDataRowCount()) + startIndex;
        ArrayList<GridCell> items = new ArrayList<>();
        HeaderRow headerRow = reportSource.getCurrentRowHeaders();
        int count = headerRow.getWidth();
        boolean splittable = isSplittable();
        int row = 0;

        for (int index = 0; index < count; index++) {
            GridHeaderCell headerCell = headerRow.getHeader(index);
            if (headerCell != null) {
                FormElement formElement = reportSource.getFormat(headerCell.getTitleUnitIndex());
                int colSpan = headerCell.getColSpan();

                // When splittable, the last cell is widened by one column.
                if (splittable && index == count - 1) {
                    colSpan++;
                }

                GridCell dataItem;
                // A header with no format element becomes a blank cell of the default type.
                if (formElement == null) {
                    dataItem = new GridCell(GridCell.DEFAULT_MODE, rowIndex + startIndex,
                            row, headerCell.getRowSpan(), colSpan, col - headerCell.getDepth(), "", 0, headerCell.getBaseFormType(),
                            null, headerCell.getOrdinal(), headerCell.getDepth(), headerCell.getMetricIndex());

                    dataItem.selected = headerCell.isReplaceByThreshold();
                    dataItem.text = "";
                    dataItem.altText = "";
                } else {
                    int colName = headerCell.getIndex();
                    String name = (colName == -1 ? "" : formElement.getElement(colName).getName());
                    String rawId = (colName == -1 ? "" : formElement.getElement(colName).getElementId());
                    dataItem = new GridCell(1, rowIndex + startIndex, row, headerCell.getRowSpan(),
                            colSpan, col - headerCell.getDepth(), name, headerCell.getActionType(), headerCell.getBaseFormType(), rawId,
                            headerCell.getOrdinal(), headerCell.getDepth(), headerCell.getMetricIndex());

                    dataItem.selected = headerCell.isReplaceByThreshold();
                    dataItem.text = formElement.getId();
                    dataItem.altText = formElement.getDefaultFormId();
                    dataItem.fallbackText = (colName == -1 ? "" : formElement.getElement(colName).getFallbackText());
                    dataItem.underline = headerCell.isModified();

                    if (headerCell.getHeaderType() == 1) {
                        dataItem.hidden = true;
                    }
                }

                applyFormat(dataItem, headerCell.getCssIndex());
                items.add(dataItem);
                row += colSpan;
            }
        }

        return items;
    }

    public int getExtraCount() {
        if (reportSource == null) {
            return 0;
        }
        return reportSource.getMinCount();
    }

    public Map<String, ArrayList<DossierLink>> getGroupedElements() {
        return reportSource.getValues();
    }

    public SparseBooleanArray getSelectedRows() {
        return reportSource.getMarkedRows();
    }

    /**
     * Leading rows (getRowSize) plus data rows. moveToNextRow and hasRowsAfterReset stop at this
     * count.
     */
    public int getTotalRowCount() {
        if (reportSource == null) {
            return 0;
        }
        return getLeadingCount() + getDataRowCount();
    }

    public int getLeadingCount() {
        if (reportSource == null) {
            return 0;
        }
        return reportSource.getRowSize();
    }

    /**
     * Counts header rows only when the dataset is valid: min count, minus one without outline
     * rows, plus one for the check-box cell. For example, min count 2 with no outline rows and the
     * check-box flag gives 2 - 1 + 1 = 2.
     */
    public int getHeaderRowCount() {
        if (reportSource == null) {
            return 0;
        }
        if (ready) {
            return reportSource.getMinCount() + ((hasOutlineRows() ? 0 : -1)) + (controller.hasCheckBoxFlag() ? 1 : 0);
        }
        return 0;
    }

    public int getFooterCount() {
        return getColumnCount();
    }

    public int getOutlineCount() {
        if (reportSource == null) {
            return 0;
        }
        return reportSource.getCount();
    }

    /**
     * A current index of -1 yields 0; any other value passes through toOpaqueColor.
     */
    public int getPixelSize() {
        int color = reportSource.getCurrentIndex();
        if (color == -1) {
            return 0;
        }
        return StyleUtils.toOpaqueColor(color);
    }

    public JSONObject getJsonData() {
        return reportSource.getStyleJson();
    }

    public Map<String, ControlTargetInfo> getMetaInfo() {
        return reportSource.getCellMap();
    }

    /**
     * Adds the incremental fetch row count to the data rows, whereas getTotalRowCount adds
     * getRowSize.
     */
    public int getAllRowCount() {
        if (reportSource == null) {
            return 0;
        }
        return reportSource.getIncrementalFetchRowCount() + getDataRowCount();
    }

    // Marks the cells of a header row that may be merged into the preceding cell of the same group.
    private BitSet computeBreakMask(HeaderRow headerRow) {
        // An unsorted source yields a mask with every bit clear, so buildGroupRows merges none of
        // its cells.
        int total = headerRow.getWidth();
        BitSet mask = new BitSet(total);

        if (reportSource == null || !reportSource.isSorted()) {
            return mask;
        }

        boolean keepSet = true;
        int groupStart = 0;
        int lastLevel = -1;

        // Within each group-id run, bits are set until a cell with base form type 4, 5 or 7
        // appears. That cell clears the earlier bits of its run, and bits stay clear until the
        // group id changes. Ids A, A, A with base types 0, 4, 0 give all clear bits, while A, A, B
        // with types 0, 0, 0 give all set bits. Null cells stay clear.
        for (int idx = 0; idx < total; idx++) {
            GridHeaderCell cell = headerRow.getHeader(idx);
            if (cell == null) {
                continue;
            }

            FormElement element = reportSource.getFormat(cell.getTitleUnitIndex());
            if (lastLevel != element.getGroupId()) {
                lastLevel = element.getGroupId();
                keepSet = true;
                groupStart = idx;
            }

            int base = cell.getBaseFormType();
            if (base == 4 || base == 5 || base == 7) {
                for (int copyIdx = groupStart; copyIdx < idx; copyIdx++) {
                    mask.set(copyIdx, false);
                }
                keepSet = false;
                groupStart = idx;
            }
            mask.set(idx, keepSet);
        }
        return mask;
    }

    /**
     * For rows after the data rows, this emits an optional check-box cell, then the header cells
     * from getFirstCell. Adjacent headers may be folded into one pending cell. It then adds one
     * cell per value of the current source row. Headers are read by index and values through the
     * value cursor, so the cursor must be on the intended row first (see moveToNextRow).
     */
    public ArrayList<GridCell> buildGroupRows() {
        int col = (rowIndex - getDataRowCount()) + startIndex;
        ArrayList<GridCell> items = new ArrayList<>();

        int row = 0;

        if (controller.hasCheckBoxFlag()) {
            addHeaderRow(false, items);
            row = 1;
        }

        HeaderRow headerRow = reportSource.getFirstCell();
        int count = headerRow.getWidth();
        boolean splittable = isSplittable();

        int headerOffset = getContentSize();
        BitSet breakMask = computeBreakMask(headerRow);
        GridCell pendingCell = null;
        boolean hasHidden = false;

        for (int index = 0; index < count; index++) {
            GridHeaderCell headerCell = headerRow.getHeader(index);
            if (headerCell != null) {
                FormElement formElement = reportSource.getFormat(headerCell.getTitleUnitIndex());

                int colSpan = headerCell.getColSpan();
                // colEnd is 1 for header type 1, and such cells are marked hidden below.
                int colEnd = headerCell.getHeaderType() != 1 ? 0 : 1;
                int contentEnd = (index + colSpan) - 1;

                // When splittable, the last header is widened by one column, as is a hidden header
                // whose span ends on the last index.
                if (splittable && (index == count - 1 || ((contentEnd == count - 1) && colEnd != 0))) {
                    colSpan++;
                }

                boolean beyondContent = false;
                // A cell whose span reaches getContentSize or beyond is drawn with a span of 1.
                if (contentEnd >= headerOffset) {
                    beyondContent = true;
                }
                if (beyondContent) {
                    colSpan = 1;
                }

                // When the previous cell is mergeable and either standalone or of the same unit,
                // this header is folded in only if it has the same unit and its mask bit is set.
                // The cell grows by colSpan, and a non-blank name is appended after " | " for
                // non-standalone cells. A non-standalone cell absorbs headers of a different unit
                // unconditionally. A folded header adds no cell of its own.
                if (pendingCell != null && pendingCell.isMergeable()) {
                    if (pendingCell.isStandalone() || (!pendingCell.isStandalone() && headerCell.getUnitIndex() == pendingCell.alignment)) {
                        if (headerCell.getUnitIndex() == pendingCell.alignment && breakMask.get(index)) {
                            pendingCell.bottom += colSpan;
                            row += colSpan;
                            Element2 element2 = formElement.getElement(headerCell.getIndex());
                            String elementName = element2 == null ? null : element2.getName();

                            if (elementName != null && !elementName.trim().isEmpty() && !pendingCell.isStandalone()) {
                                pendingCell.html = (pendingCell.html + " | " + elementName);
                            }
                            continue;
                        }
                    } else {
                        pendingCell.bottom += colSpan;
                        row += colSpan;
                        continue;
                    }
                }

                // A header with no format element becomes a blank cell only with outline rows or a
                // collapsed header. Otherwise it is skipped, and the position does not move.
                if (formElement == null) {
                    if (hasOutlineRows() || headerCell.outlineMode.isCollapsed()) {
                        pendingCell = new GridCell(GridCell.DEFAULT_MODE, rowIndex + startIndex, row,
                                headerCell.getRowSpan(), colSpan, col - headerCell.getDepth(), "", 0, headerCell.getBaseFormType(),
                                null, headerCell.getOrdinal(), headerCell.getDepth(), headerCell.getMetricIndex());
                        pendingCell.text = "";
                        pendingCell.altText = "";
                        pendingCell.alignment = headerCell.getUnitIndex();
                        pendingCell.selected = headerCell.isReplaceByThreshold();
                    } else {
                        continue;
                    }
                } else {
                    int colName = headerCell.getIndex();
                    // A collapsed header shows no name, but its element id is still read.
                    String name = (colName != -1 && !headerCell.outlineMode.isCollapsed()) ? formElement.getElement(colName).getName() : "";
                    String rawId = (colName == -1 ? "" : formElement.getElement(colName).getElementId());

                    int action = (name == null || name.isEmpty()) ? headerCell.getActionType() & ~4 : headerCell.getActionType();
                    pendingCell = new GridCell(1, rowIndex + startIndex, row,
                            headerCell.getRowSpan(), colSpan, col - headerCell.getDepth(), name, action, headerCell.getBaseFormType(),
                            rawId, headerCell.getOrdinal(), headerCell.getDepth(), headerCell.getMetricIndex());

                    pendingCell.selected = headerCell.isReplaceByThreshold();
                    pendingCell.text = formElement.getId();

                    if (formElement.getSubForms().length > headerCell.getFormIndex()) {
                        pendingCell.altText = formElement.getSubForms()[headerCell.getFormIndex()];
                    } else {
                        pendingCell.altText = formElement.getDefaultFormId();
                    }

                    pendingCell.fallbackText = (colName == -1 ? "" : formElement.getElement(colName).getFallbackText());
                    pendingCell.underline = headerCell.isModified();
                    pendingCell.link = (colName == -1 ? "" : formElement.getElement(colName).getRawValue());
                    // Copies the header's raw row span, span start, unit and outline mode, so
                    // later headers can be compared and merged against this cell.
                    pendingCell.spanCount = headerCell.getRawRowSpan();
                    pendingCell.spanIndex = headerCell.getRowSpanStart();
                    pendingCell.alignment = headerCell.getUnitIndex();
                    pendingCell.formatState = headerCell.outlineMode;

                    if (colEnd != 0) {
                        pendingCell.hidden = true;
                        hasHidden = true;
                    }
                }

                pendingCell.addSpan(new Pair<Integer, Integer>(headerCell.getParentRowIndex(), headerCell.getParentColIndex()));
                applyFormat(pendingCell, headerCell.getCssIndex());
                items.add(pendingCell);
                row += colSpan;
            }
        }

        // With a sorted source, every cell before the last one takes the last header item's style
        // object. This includes the check-box cell, whose style mergeHeaderRows then replaces.
        if (reportSource.isSorted()) {
            for (int index = 0; index < items.size() - 1; index++) {
                items.get(index).style = items.get(items.size() - 1).style;
            }
        }

        // Emits one cell of type 2 and span 1 per value while the value cursor advances. Each cell
        // records its top and left parent coordinates, and all of them are hidden if any header
        // was hidden.
        if (reportSource.moveToFirstValue()) {
            do {
                com.ralrerix.android.document.GridCell cell = reportSource.getRange();
                String cellValue = cell.getValue();

                // As with the headers, action bit 4 is cleared when the value is empty.
                int action = (cellValue == null || cellValue.isEmpty()) ? cell.getActionType() & ~4 : cell.getActionType();
                GridCell groupItem = new GridCell(2, rowIndex + startIndex, row, 1, 1,
                        0, cellValue, action, cell.getBaseFormType(), null, -1, -1, cell.getMetricIndex());

                groupItem.underline = cell.isModified();
                groupItem.link = cell.getRawValue();

                if (hasHidden) {
                    groupItem.hidden = true;
                }
                groupItem.addSpan(new Pair<Integer, Integer>(cell.getTopParentRowIndex(), cell.getTopParentColIndex()));
                groupItem.addSpan(new Pair<Integer, Integer>(cell.getLeftParentRowIndex(), cell.getLeftParentColIndex()));

                applyFormat(groupItem, cell.getCssIndex());
                items.add(groupItem);
                row++;
            } while (reportSource.moveToNextValue());
        }

        if (controller.hasCheckBoxFlag()) {
            mergeHeaderRows(items, hasHidden);
        }
        return items;
    }

    public FormElement getRowAt(int row) {
        if (reportSource == null) {
            return null;
        }
        return reportSource.getFormat(row);
    }

    /**
     * Indexes below the header row count, minus the check-box row, go to getOffset, and the rest
     * go to getSize, shifted. With rowCount 3 and the flag set, spacer is 2: index 1 calls
     * getOffset(1) and index 4 calls getSize(2).
     */
    public int getRowIdAtIndex(int index) {
        int spacer = rowCount - (controller.hasCheckBoxFlag() ? 1 : 0);
        if (index < spacer) {
            return reportSource.getOffset(index);
        }
        return reportSource.getSize(index - spacer);
    }

    /**
     * Adds the span-1 cell at position 0 that holds the check box. The data-row form uses
     * rowIndex, and the group-row form uses rowIndex + startIndex.
     */
    private void addHeaderRow(boolean isDocument, ArrayList<GridCell> items) {
        GridCell dataItem;
        if (isDocument) {
            dataItem = new GridCell(0, rowIndex, 0, 1, 1, rowIndex, null, -1, -1, null, -1, -1, -1);
        } else {
            dataItem = new GridCell(1, rowIndex + startIndex, 0, 1, 1, 0, null, -1, -1, "", -1, -1, -1);
        }
        dataItem.text = "";
        items.add(dataItem);
    }

    /**
     * Expects at least two items: the check-box cell first, and a styled cell after it. When a
     * hidden header was seen, the check-box cell is switched to the default type.
     */
    private void mergeHeaderRows(ArrayList<GridCell> items, boolean hidden) {
        GridCell topCell = items.get(0);
        GridCell bottomCell = items.get(1);

        if (hidden) {
            topCell.type = GridCell.DEFAULT_MODE;
        }
        copyStyle(topCell, bottomCell);
    }

    /**
     * The style is cloned from the second cell and the paint is shared by reference. All four
     * padding entries of the clone are then set to 1.
     */
    private void copyStyle(GridCell topCell, GridCell bottomCell) {
        topCell.style = bottomCell.style.clone();
        topCell.paint = bottomCell.paint;
        topCell.style.padding[0] = 1;
        topCell.style.padding[1] = 1;
        topCell.style.padding[2] = 1;
        topCell.style.padding[3] = 1;
    }

    /**
     * Copies the format's id, default form, group id and outline mode. The group id lands in
     * alignment, which buildGroupRows compares as a unit index.
     */
    private void applyGroupInfo(GridCell model, FormElement elements) {
        model.text = elements.getId();
        model.altText = elements.getDefaultFormId();
        model.alignment = elements.getGroupId();
        model.formatState = elements.outlineMode;
    }

    /**
     * Shares the format and paint stored at this index. A cell with its own color gets a copy of
     * the paint, so recoloring it leaves the other cells that share the paint unchanged.
     */
    private void applyFormat(GridCell model, int formatIndex) {
        model.style = cellFormats.get(formatIndex);
        model.paint = textPaints.get(formatIndex);

        if (model.color != null) {
            model.paint = new TextPaint(model.paint);
            model.paint.setColor(model.color);
        }
    }

    /**
     * Starts the drawable with fill argument 1 and zeros, then sets per-side styles and opaque
     * colors from the FormattingBorder entries.
     */
    public void applyDefaultBorder(BorderDrawable drawable) {
        drawable.createDrawable(1, 0, 0, 0, 0, 0);
        drawable.setStyleValues(
                reportSource.compare("FormattingBorder", "LeftStyle"),
                reportSource.compare("FormattingBorder", "TopStyle"),
                reportSource.compare("FormattingBorder", "RightStyle"),
                reportSource.compare("FormattingBorder", "BottomStyle"));
        drawable.setColors(
                StyleUtils.toOpaqueColor(reportSource.compare("FormattingBorder", "LeftColor")),
                StyleUtils.toOpaqueColor(reportSource.compare("FormattingBorder", "TopColor")),
                StyleUtils.toOpaqueColor(reportSource.compare("FormattingBorder", "RightColor")),
                StyleUtils.toOpaqueColor(reportSource.compare("FormattingBorder", "BottomColor")));
    }

    /**
     * Static, so it needs only a ReportState. It sets the fill or gradient first, then the
     * borders.
     */
    public static void applyCellStyle(BorderDrawable drawable, ReportState state) {
        drawable.createDrawable(
                state.indexOf("FillStyle"),
                state.getSpan(),
                StyleUtils.toOpaqueColor(state.indexOf("GradientColor")),
                state.indexOf("GradientAngle"),
                state.indexOf("GradientXOffset"),
                state.indexOf("GradientYOffset"));

        // When Border3DWeight is present, all four sides get one width, converted from dp with a
        // null context, and the 3D colors. The method then returns before the per-side styles are
        // applied.
        boolean fixedWidths = state.contains("Border3DWeight");
        drawable.setFixedWidths(fixedWidths);
        drawable.setCustomized(false);
        if (fixedWidths) {
            int width = StyleUtils.roundDpToPxInt((float) state.indexOf("Border3DWeight"), (Context) null);

            drawable.setWidths(width, width, width, width);
            drawable.setColors(
                    StyleUtils.toOpaqueColor(state.indexOf("Border3DLeftColor")),
                    StyleUtils.toOpaqueColor(state.indexOf("Border3DTopColor")),
                    StyleUtils.toOpaqueColor(state.indexOf("Border3DRightColor")),
                    StyleUtils.toOpaqueColor(state.indexOf("Border3DBottomColor")));
            return;
        }
        // Without a 3D weight, each side takes its own style and opaque color.
        drawable.setStyleValues(
                state.indexOf("LeftStyle"),
                state.indexOf("TopStyle"),
                state.indexOf("RightStyle"),
                state.indexOf("BottomStyle"));
        drawable.setColors(
                StyleUtils.toOpaqueColor(state.indexOf("LeftColor")),
                StyleUtils.toOpaqueColor(state.indexOf("TopColor")),
                StyleUtils.toOpaqueColor(state.indexOf("RightColor")),
                StyleUtils.toOpaqueColor(state.indexOf("BottomColor")));
    }
}
