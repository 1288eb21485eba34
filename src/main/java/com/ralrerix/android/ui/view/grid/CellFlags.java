package com.ralrerix.android.ui.view.grid;

/**
 * Bits of a grid cell's action flags (GridCell.styleFlags, from the header cell's or element's
 * actions). LINK, ACTION (drill) and SORTABLE use the same codes as the action popover's actions;
 * ACTION is cleared for cells without a name.
 */
public final class CellFlags {
    public static final int LINK = 2;
    public static final int ACTION = 4;
    public static final int SORTABLE = 8;
    public static final int EDITABLE = 32;
    public static final int EDIT_ENABLED = 64;

    private CellFlags() {
    }
}
