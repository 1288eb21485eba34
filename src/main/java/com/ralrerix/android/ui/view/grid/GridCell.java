/*
 * Model of one grid cell, built from a raw type code and an HTML or plain-text value. The
 * constructor maps the code to a displayMode and then, for HTML content, strips a leading COLOR
 * span into the color field. The type-based predicates (isTextual, isEmptyValue, isRowHeader) and
 * the formatState-based predicates (resizable, draggable, and so on) read fields that callers set
 * directly. getHtml normalizes the markup with Jsoup once and caches it until setText clears the
 * cache.
 */
package com.ralrerix.android.ui.view.grid;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Pair;

import com.ralrerix.android.document.FlagSet;

import java.util.ArrayList;

import org.jsoup.Jsoup;

public class GridCell {
	public boolean underline;
	public boolean hasImage;
	public boolean hidden;
	public static int DEFAULT_MODE = 3;
	public FlagSet formatState;
	public int alignment;
	public int displayMode;
	public CellFormat style;
	public TextPaint paint;
	public Integer color;
	public String text;
	public String fallbackText;
	public String altText;
	/**
	 * A cell spans one unit unless a caller widens it.
	 */
	public int spanCount = 1;
	public int spanIndex;
	public int type;
	public int left;
	public int top;
	public int right;
	public int bottom;
	public int flags;
	public String html;
	public int styleFlags;
	public String label;
	public boolean editable;
	public int minWidth;
	public int maxWidth;
	public int padding;
	public boolean selected;
	private String cachedHtml;
	public String link;

   public GridCell(int type, int left, int top, int right, int bottom, int flags, String html, int flags1, int displayMode, String nullValueLabel, int minWidth, int maxWidth, int spaceAfterText) {
        this.spanIndex = 0;
        this.spans = new ArrayList<>();
        this.type = type;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.flags = flags;
        this.html = html;
        this.styleFlags = flags1;
        // Must run before extractSpanColor, because that method checks isHtmlContent, which reads
        // displayMode. hidden is still false here, so only displayMode 0 counts as HTML at this
        // point.
        this.setTypeFromCode(displayMode);
        this.label = nullValueLabel;
        this.selected = false;
        this.extractSpanColor();
        this.minWidth = minWidth;
        this.maxWidth = maxWidth;
        this.padding = spaceAfterText;
        this.editable = (flags1 & CellFlags.EDIT_ENABLED) != 0;
        this.cachedHtml = null;
        this.link = null;
    }

    /**
     * Handles only the first COLOR span and matches the uppercase tag exactly. For html <SPAN
     * STYLE="COLOR: #FF0000">12</SPAN>, the text between the prefix and the double quote (char 34)
     * is parsed as the color, and html becomes the text between the first '>' (char 62) and
     * </SPAN>, here 12. The index checks make sure quote, '>' and close tag come in that order;
     * otherwise html stays as it is. If the color does not parse, color stays null but the span is
     * still removed.
     */
    private void extractSpanColor() {
        this.color = null;
        
        if (this.html == null) {
            return;
        } else if (isHtmlContent()) {
            int spanStartIndex = this.html.indexOf("<SPAN STYLE=\"COLOR: ");
            int spanEndIndex = this.html.indexOf("</SPAN>");
            if (0 <= spanStartIndex && 0 <= spanEndIndex && spanStartIndex < spanEndIndex) {
                int colorStartIndex = spanStartIndex + "<SPAN STYLE=\"COLOR: ".length();
                int colorEndIndex = this.html.indexOf(34, colorStartIndex);
                int contentStartIndex = this.html.indexOf(62, colorStartIndex) + 1;
                if (0 <= colorEndIndex && 0 <= contentStartIndex && colorStartIndex < colorEndIndex && colorEndIndex < contentStartIndex && contentStartIndex < spanEndIndex) {
                    this.color = this.parseColor(this.html.substring(colorStartIndex, colorEndIndex));
                    this.html = this.html.substring(contentStartIndex, spanEndIndex);
                }
            }
        }
    }

    public void addSpan(Pair<Integer, Integer> p) {
        this.spans.add(p);
    }

    /**
     * Replaces the link when it differs, including a link that is still null.
     */
    public void setLink(String link) {

    	if ((this.link == null) || (!this.link.equals(link))) {
    		this.link = link;
    	}
    }
    
    public ArrayList<Pair<Integer, Integer>> getSpans() {
        return this.spans;
    }
    
    private ArrayList<Pair<Integer, Integer>> spans;
    public String getDisplayText() {
        // Returns altText, not text, and gives an empty string for cells that are not textual.
        return this.isTextual() ? this.altText : "";
    }

    public String getRawText() {
        return this.isTextual() ? this.text : this.fallbackText;
    }

    public boolean isRowHeader() {
        return this.type == 1;
    }

    public boolean isTextual() {
        // && binds tighter than ||, so a type 0 cell is always textual, while a type 1 cell is
        // textual only when its text is not empty.
        return  this.type == 0 || this.type == 1 && 
                !TextUtils.isEmpty(this.text);
    }

    public boolean isDisplayable() {
        // Only displayMode 1 cells count; among those, a hidden row header is the one case
        // excluded.
        return this.displayMode == 1 && 
                (!this.hidden || !this.isRowHeader());
    }

	public boolean isHtmlContent() {
		// A hidden row header is treated as HTML even when its displayMode is not 0.
		return this.displayMode == 0 || (this.hidden && this.isRowHeader());
	}
    
    public boolean isEmptyValue() {
        // For a type 1 cell this is exactly the opposite of isTextual.
        return  this.type == 1 && 
                TextUtils.isEmpty(this.text);
    }

    public boolean isResizable() {
        return this.formatState != null && this.formatState.isResizable();
    }

    public boolean isCollapsible() {
        return this.formatState != null && this.formatState.isCollapsible();
    }
    
    public boolean isDraggable() {
        return this.formatState != null && this.formatState.isDraggable();
    }
    
    public boolean isSelectable() {
        return this.formatState != null && this.formatState.isSelectable();
    }
    
    /**
     * A header cell made from an element (formatState is its outline mode) can take in the header
     * cells after it; blank cells have no formatState and never do.
     */
    public boolean isMergeable() {
        return this.formatState != null;
    }

    /**
     * A collapsed outline header spans the deeper levels after it; any other header cell only takes
     * in the other forms of its own attribute.
     */
    public boolean isStandalone() {
        return !this.isCollapsible();
    }

    public boolean isOnlyResizable() {
        // True for a cell that can only be resized, for example a header whose formatState allows
        // resizing but neither dragging nor selection.
        return  this.isResizable() && 
                !this.isDraggable() && 
                !this.isSelectable();
    }
    
    /**
     * Lowercases the value before parsing. Color.parseColor throws IllegalArgumentException for an
     * unknown value; that exception is turned into null, as are null or empty input.
     */
    private Integer parseColor(String color) {
        Integer result = null;
        if (color != null && !color.isEmpty()) {
            color = color.toLowerCase();
            try {
                result = Color.parseColor(color);
            } catch (IllegalArgumentException e) {
                result = null;
            }
        }

        return result;
    }

    public void setText(String text) {
        // Only a non-null html is replaced; a cell whose html is null keeps null.
        if (this.html != null && !this.html.equals(text)) {
            this.html = text;
        }

        // Forcing displayMode 0 makes the new value count as HTML, so extractSpanColor strips its
        // color span again. Clearing cachedHtml makes the next getHtml reparse it.
        this.displayMode = 0;
        this.extractSpanColor(); 
        this.cachedHtml = null;
    }

    @SuppressLint({"DefaultLocale"})
    public String getPlainText() {
        // Plain text exists only for displayMode 1; every other mode returns null.
        return this.displayMode != 1 ? null : this.html;
    }

    @SuppressLint({"DefaultLocale"})
    private void setTypeFromCode(int typeCode) {
        // Code 4 maps to mode 1, codes 5 and 7 to mode 2, -1 to mode 4, and any other code to mode
        // 0.
        switch (typeCode) {
            case 4:
                this.displayMode = 1;
                break;
            case 5:
            case 7:
                this.displayMode = 2;
                break;
            case -1:
                this.displayMode = 4;
                break;
            default:
                this.displayMode = 0;
        }

        this.hasImage = false;
        if (this.displayMode == 2) {
            // Mode 2 calls html.toLowerCase, so html must not be null for codes 5 and 7. The
            // search for "<img " ignores case because of the lowercasing.
            this.hasImage = this.html.toLowerCase().contains("<img ");
        }

    }

    public boolean isEditable(boolean ignoreHidden) {
        // Passing true checks only the EDITABLE style flag and lets a hidden cell count as
        // editable.
        return (this.styleFlags & CellFlags.EDITABLE) != 0 && (ignoreHidden || !this.hidden);
    }

    /**
     * Parsed on the first call and returned from cache afterwards. &nbsp; is rewritten as the
     * numeric reference &#160;.
     */
    public String getHtml() {
        if (this.cachedHtml == null) {
            this.cachedHtml = Jsoup.parseBodyFragment(this.html).outerHtml().replaceAll("&nbsp;", "&#160;");
        }

        return this.cachedHtml;
    }
}
