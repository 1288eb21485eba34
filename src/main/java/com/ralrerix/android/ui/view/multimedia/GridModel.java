/*
 * Maps grid coordinates onto one or more ReportState sections that share the same columns. When
 * singleSection is false, a global index is split by sectionSize; for example, with sectionSize
 * 50, index 120 selects section 2 and, in getCellPosition, local index 20. Header, footer and
 * padding flags, the frozen count, column labels and widths all come from the first section.
 * scrollTo records the selected index and moves the owning section to it, and hasMore reuses
 * scrollTo.
 */
package com.ralrerix.android.ui.view.multimedia;

import com.ralrerix.android.document.ControlTargetInfo;
import com.ralrerix.android.document.FormElement;
import com.ralrerix.android.document.GridHeaderCell;
import com.ralrerix.android.document.Element2;
import com.ralrerix.android.document.XtabNode;
import com.ralrerix.android.filter.model.ReportState;

import java.util.ArrayList;

/**
 * The {@code GridModel} class encapsulates some basic grid business logic including FreezeRows functionality.
 * With frozen rows there can multiple report-section. The report sections share the same
 * columns. So width and number of columns are all shared between these report-sections.
 *
 */
public class GridModel {
    public boolean hasHeader;
    public boolean hasFooter;
    /**
     * Must hold at least one entry, because most methods read sections.get(0) unconditionally.
     */
    public ArrayList<ReportState> sections = new ArrayList<ReportState>();
    /**
     * Set to -1 by init and overwritten by each scrollTo call.
     */
    private int selectedIndex;
    /**
     * Padding is needed only when the grid has both a header and a footer and the
     * section is not the bottom one.
     */
    public boolean needsPadding;
    private boolean singleSection;
    private int sectionSize;

    public enum AxisType {
        EnumAxisTypeRow, EnumAxisTypeCol
    };


    public GridModel(ReportState node, boolean singleSection, int sectionSize) {
        sections.add(node);
        this.singleSection = singleSection;
        this.sectionSize = sectionSize;
        init();
    }

    public GridModel(ArrayList<ReportState> sections, boolean singleSection, int sectionSize) {
        this.sections = sections;
        this.singleSection = singleSection;
        this.sectionSize = sectionSize;
        init();
    }

    /**
     * True only when a header and a footer are both present and the section's isRemoveExtraColumn
     * returns false.
     */
    private boolean computeNeedsPadding(ReportState section) {
        if (!this.hasHeader) {
            return false;
        }

        if (!hasFooter) {
            return false;
        }
        return !section.isRemoveExtraColumn();
    }

    /**
     * Initializes the model and detects whether it has header, footer.
     */
    private void init() {
        // When the first section is null, init leaves every flag false and selectedIndex at 0.
        ReportState node = sections.get(0);
        if (node == null) {
            return;
        }

        this.selectedIndex = -1;
        // hasHeader is read from isHidden and hasFooter from isHorizontal on the first section.
        this.hasHeader = node.isHidden();
        this.hasFooter = node.isHorizontal();
        this.needsPadding = computeNeedsPadding(node);
    }

    /**
     * In single-section mode, only the first section's row size counts; otherwise the row sizes of
     * all sections are added together.
     */
    public int getTotalSize() {
        ReportState node = sections.get(0);
        if (singleSection) {
            return node.getRowSize();
        } else {
            int size = sections.size();
            int totalSize = node.getRowSize();
            for (int i = 1; i < size; i++) {
                node = sections.get(i);
                totalSize = totalSize + node.getRowSize();
            }
            return totalSize;
        }
    }

    public int getFirstCellWidth() {
        ReportState node = sections.get(0);
        return node.getFirst(0).getWidth();
    }

    /**
     * Column-axis lookups add this count before indexing a section's ControlTargetInfo list.
     */
    public int getFrozenCount() {
        ReportState node = sections.get(0);
        return node.getCount();
    }

    /**
     * This is the only lookup here that reduces col to a local index; getSection and
     * getSectionLabel divide without it.
     */
    public GridHeaderCell getCellPosition(int col, int row) {
        int sectionIndex = 0;
        if (!singleSection) {
            sectionIndex = col / sectionSize;
            col = col % sectionSize;
        }

        ReportState node = sections.get(sectionIndex);
        // Throws ClassCastException when the section is not an XtabNode.
        return ((XtabNode) node).getRowHeaders().getHeaderRow(col).getHeader(row);
    }

    public int getCount() {
        ReportState node = sections.get(0);
        return node.getBorderWidth();
    }

    /**
     * Always reads the header cell at index 0 of the given row.
     */
    public int getAxisIndex(AxisType axisTypeRow, int row) {
        GridHeaderCell cell = (axisTypeRow == AxisType.EnumAxisTypeRow) ? getCellPosition(0, row) : getColIndex(0, row);
        return cell.getTitleUnitIndex();
    }

    public ReportState getSection(int col) {
        int sectionIndex = 0;
        if (!singleSection) {
            sectionIndex = col / sectionSize;
        }

        return sections.get(sectionIndex);
    }

    /**
     * Always reads from the first section, whatever the sectionSize.
     */
    public GridHeaderCell getColIndex(int col, int row) {
        ReportState node = sections.get(0);
        return node.getLast(row).getHeader(col);
    }

    /**
     * For example, a count of 3 and a total size of 10 give an extent of 13.
     */
    public int getTotalExtent() {
        return this.getTotalSize() + this.getCount();
    }

    public ArrayList<ControlTargetInfo> getCells(AxisType axisTypeRow, int row) {
        int sectionIndex = 0;
        // Only the row axis selects a section; column-axis lookups always use the first section's
        // list.
        if (axisTypeRow == AxisType.EnumAxisTypeRow) {
            if (!singleSection) {
                sectionIndex = row / sectionSize;
            }
        }

        ReportState node = sections.get(sectionIndex);
        return node.getCells();
    }

    /**
     * Selects the given index and notifies its section; returns whether the index
     * lies within the total extent.
     */
    public boolean scrollTo(int row) {
        boolean hasMore = false;
        ReportState node;
        this.selectedIndex = row;
        int sectionIndex = 0;
        if (!singleSection) {
            sectionIndex = this.selectedIndex / sectionSize;
        }

        node = sections.get(sectionIndex);
        // The section is rewound first, and indexes at or past the count are then passed on
        // relative to it; with count 3, scrollTo(5) calls isSet(2).
        node.moveToFirstValue();
        if (this.selectedIndex >= this.getCount()) {
            node.isSet(this.selectedIndex - this.getCount());
        }

        // With extent 13, scrollTo(12) returns true and scrollTo(13) returns false.
        if (this.selectedIndex < this.getTotalExtent()) {
            hasMore = true;
        }
        return hasMore;
    }

    /**
     * The header cell's index picks one element from the metric that matches the column-axis
     * index.
     */
    public Element2 getCellViewAt(int col, int row) {
        GridHeaderCell cell = getColIndex(col, row);
        FormElement colFe = getColLabel(col, row);
        return colFe.getElement(cell.getIndex());
    }

    public FormElement getColLabel(int col, int row) {
        return getLabel(col, getAxisIndex(AxisType.EnumAxisTypeCol, row));
    }

    public FormElement getLabel(int col, int row) {
        ReportState node = sections.get(0);
        return node.getMetric(row);
    }

    public String getName() {
        return ((XtabNode) sections.get(0)).getDatasetErrmsg();
    }

    /**
     * The header cell's index picks one element from the format that the owning section returns
     * for the row-axis index.
     */
    public Element2 getCellView(int col, int row) {
        GridHeaderCell cell = getCellPosition(col, row);
        FormElement colFe = getRowLabel(col, row);
        return colFe.getElement(cell.getIndex());
    }

    /**
     * Empty only when the first cell width and the count are both zero.
     */
    public boolean isEmpty() {
        return (this.getFirstCellWidth() == 0 && this.getCount() == 0);
    }

    public FormElement getRowLabel(int col, int row) {
        return getSectionLabel(col, getAxisIndex(AxisType.EnumAxisTypeRow, row));
    }

    public FormElement getSectionLabel(int col, int row) {
        int sectionIndex = 0;
        if (!singleSection) {
            sectionIndex = col / sectionSize;
        }

        ReportState node = sections.get(sectionIndex);
        return node.getFormat(row);
    }

    public boolean isFull() {
        ReportState root = sections.get(0);
        return root.isDatasetValid();
    }

    /**
     * Changes the selected index as a side effect; it returns true exactly when the total size is
     * positive, because the count is always below count plus total size in that case.
     */
    public boolean hasMore() {
        return scrollTo(getCount());
    }
}
