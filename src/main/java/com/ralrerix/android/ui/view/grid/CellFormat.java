/*
 * Mutable bundle of text, margin and border settings for a grid cell. Its clone copies the three
 * int arrays so a copy can be changed without touching the original.
 */
package com.ralrerix.android.ui.view.grid;

import com.ralrerix.android.utils.logging.MstrLog;

public class CellFormat implements Cloneable {
    public String fontName;
    public boolean bold;
    public boolean italic;
    public float weight;
    public int fontSize;
    public int indent;
    public int wrapWidth;
    public int marginLeft;
    public int marginRight;
    public int marginTop;
    public int marginBottom;
    public CellFormat() {
    }

    @Override
    public CellFormat clone() {
        try {
            CellFormat cf = (CellFormat)super.clone();
            cf.rowHeights = this.rowHeights.clone();
            cf.columnWidths = this.columnWidths.clone();
            cf.padding = this.padding.clone();
            return cf;
        } catch (CloneNotSupportedException e) {
            MstrLog.ignoreThrowable(e);
            return new CellFormat();
        }
    }

    public int lineSpacing;
    public boolean strikethrough;
    public boolean underlined;
    public boolean wrapped;
    public int fontIndex;
    public int borderWidth;
    public int borderStyle;
    public int[] rowHeights;
    public int[] columnWidths;
    public int[] padding;
}
