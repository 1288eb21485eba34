/*
 * Holds one grid header cell decoded from JSON by the package-level fromJson: position, spans,
 * indexes, parent position, header type, depth and flag bits. The defaults come from the JSON
 * lookups in parseJson, and some of them are derived from fields read earlier.
 */
package com.ralrerix.android.document;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Header cell of a grid, parsed from JSON.
 */
public class GridHeaderCell implements Serializable {

    private int index;
    private int titleUnitIndex;
    private int unitIndex;
    private int colSpan;
    private int rowSpan;
    private int rowSpanStart;
    private int cssIndex, rawRowSpan;
    private int ordinal;

    private int formIndex;

    private int metricIndex;
    private int baseFormType;

    private int parentRowIndex = -1;
    private int parentColIndex = -1;

    private int headerType;
    private int depth;
    private int actionType;
    private int at;
    private int modified;

    private boolean isReplaceByThreshold;

    /**
     * Built from the "omp" int, which is 0 when absent; it stays null if fromJson got a null
     * object.
     */
    public FlagSet outlineMode;

    static GridHeaderCell fromJson(JSONObject jsObject) {
        GridHeaderCell gridHeaderCell = new GridHeaderCell();
        gridHeaderCell.parseJson(jsObject);
        return gridHeaderCell;
    }

    private void parseJson(JSONObject jsObj) {
        // With null input, colSpan and rowSpan stay 0 rather than 1, because the defaults below
        // are never applied.
        if (jsObj == null) {
            return;
        }

        index = jsObj.optInt("idx");
        titleUnitIndex = jsObj.optInt("tui");
        unitIndex = jsObj.optInt("ui");
        colSpan = jsObj.optInt("cs", 1);
        rowSpan = jsObj.optInt("rs", 1);
        // Must follow rowSpan so that a missing "rrs" copies it: {"rs":3} gives rawRowSpan 3.
        rawRowSpan = jsObj.optInt("rrs", rowSpan);
        cssIndex = jsObj.optInt("cni");
        // The parent indexes stay -1 unless "pi" is sent, and a missing ri or ci inside it also
        // stays -1.
        if (jsObj.has("pi")) {
            JSONObject pi = jsObj.optJSONObject("pi");
            parentRowIndex = pi.optInt("ri", -1);
            parentColIndex = pi.optInt("ci", -1);
        }
        headerType = jsObj.optInt("stt");
        depth = jsObj.optInt("dpt");
        ordinal = jsObj.optInt("o");
        // Depends in the same way on ordinal, which is read just above: {"o":4} with no "rss"
        // gives rowSpanStart 4.
        rowSpanStart = jsObj.optInt("rss", ordinal);

        formIndex = jsObj.optInt("fi");

        actionType = jsObj.optInt("at");
        // Defaults to -1 when "mix" is absent, whereas most other int fields here default to 0.
        metricIndex = jsObj.optInt("mix", -1);
        modified = jsObj.optInt("mdf");
        baseFormType = jsObj.optInt("ts");

        isReplaceByThreshold = jsObj.optBoolean("replaceByThreshold", false);

        outlineMode = new FlagSet(jsObj.optInt("omp"));
    }

    public int getActionType() {
        return actionType;
    }

    public int getRawRowSpan() {
        return rawRowSpan;
    }

    public int getRowSpan() {
        return rowSpan;
    }

    public int getRowSpanStart() {
        return rowSpanStart;
    }

    public int getTitleUnitIndex() {
        return titleUnitIndex;
    }

    public int getUnitIndex() {
        return unitIndex;
    }

    public boolean isReplaceByThreshold() {
        return isReplaceByThreshold;
    }

    public int getColSpan() {
        return colSpan;
    }

    public int getDepth() {
        return depth;
    }

    public int getIndex() {
        return index;
    }

    public int getFormIndex() {
        return formIndex;
    }

    public int getHeaderType() {
        return headerType;
    }

    public int getMetricIndex() {
        return metricIndex;
    }

    public int getOrdinal() {
        return ordinal;
    }

    public int getParentColIndex() {
        return parentColIndex;
    }

    public int getParentRowIndex() {
        return parentRowIndex;
    }

    /**
     * Only exactly 1 counts as modified.
     */
    public boolean isModified() {
        return modified == 1;
    }

    public int getBaseFormType() {
        return baseFormType;
    }

    public int getCssIndex() {
        return cssIndex;
    }
}
