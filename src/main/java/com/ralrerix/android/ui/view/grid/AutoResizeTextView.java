/*
 * Shrinks or grows a TextView's font so its wrapped text fills the available height, choosing
 * among sizes spaced by a fixed step between a minimum and maximum read from layout attributes.
 * Fitting runs when the view's size changes and before new text is set, but only when auto-resize
 * is enabled and the last measure pass gave an exact width and height. A binary search over the
 * candidate sizes calls checkFit, which counts wrapped lines with countLines on a copy of the
 * view's paint and compares lines times line height against the content height. The chosen size is
 * then applied in pixels.
 */
package com.ralrerix.android.ui.view.grid;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.ralrerix.android.resources.ActionPopoverAttrs;

public class AutoResizeTextView extends TextView {

    private enum FitResult {
        OVER_SIZE,UNDER_SIZE,RIGHT_SIZE
    }

    /**
     * Lower bound, in pixels, for the search step; clampPrecision raises any smaller configured
     * step to this value.
     */
    private float minPrecision = 1f;

    /**
     * Read in pixels; -1 when the attribute is absent, which makes getMaxTextSize non-positive and
     * so stops fitTextToBounds early.
     */
    private float maxTextSize;

    private float minTextSize;

    /**
     * Step between candidate sizes in pixels, never below minPrecision; defaults to 1sp converted
     * with the display metrics.
     */
    private float precision;

    private float defaultPrecision;

    private boolean autoResizeEnabled;

    /**
     * Set by onMeasure; true only when both measure specs were EXACTLY, so fitting is skipped
     * after an AT_MOST or UNSPECIFIED pass.
     */
    private boolean exactMeasure = true;

    public AutoResizeTextView(Context context) {
        this(context, null, 0);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs, defStyleAttr);
    }

    private void readAttributes(AttributeSet attrs, int defStyleAttr) {
        // Obtained with defStyleAttr so theme defaults apply; the TypedArray is recycled once
        // every value has been read.
        TypedArray aStyle = getContext().obtainStyledAttributes(attrs, ActionPopoverAttrs.GridActionTabView, defStyleAttr, 0);
        maxTextSize = aStyle.getDimension(ActionPopoverAttrs.GridActionTabView_maxTextSize, -1f);
        minTextSize = aStyle.getDimension(ActionPopoverAttrs.GridActionTabView_minTextSize, -1f);
        autoResizeEnabled = aStyle.getBoolean(ActionPopoverAttrs.GridActionTabView_autoResize, false);
        defaultPrecision = toPixels(TypedValue.COMPLEX_UNIT_SP, 1f);
        precision = aStyle.getDimension(ActionPopoverAttrs.GridActionTabView_autoResizePrecision, defaultPrecision);
        clampPrecision();
        aStyle.recycle();
    }

    private void clampPrecision() {
        if (precision < minPrecision) {
            precision = minPrecision;
        }
    }

    private boolean canAutoResize() {
        return exactMeasure && autoResizeEnabled;
    }

    public float getAutoResizePrecision() {
        return this.precision;
    }

    public float getMaxTextSize() {
        // Rounds down to a whole number of steps so the largest candidate never exceeds the
        // attribute, e.g. 30.5px with a 2px step gives floor(15.25)=15, so 30px.
        return (int) Math.floor(maxTextSize / precision) * precision;
    }

    public float getMinTextSize() {
        // Rounds up to a whole step, e.g. 9px with a 2px step gives ceil(4.5)=5, so 10px, keeping
        // the smallest candidate at or above the attribute.
        return (int) Math.ceil(minTextSize / precision) * precision;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int xMode = MeasureSpec.getMode(widthMeasureSpec);
        int yMode = MeasureSpec.getMode(heightMeasureSpec);
        exactMeasure = (xMode == MeasureSpec.EXACTLY) && (yMode == MeasureSpec.EXACTLY);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (canAutoResize()) {
            // Refits the text already shown against the new bounds.
            fitTextToBounds(getText());
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (canAutoResize()) {
            // Runs before super.setText, so the incoming text is measured against the current
            // bounds.
            fitTextToBounds(text);
        }

        super.setText(text, type);
    }

    public void setEnableAutoResize(boolean enabled) {
        this.autoResizeEnabled = enabled;
    }

    private void fitTextToBounds(CharSequence text) {
        if (text == null || text.length() == 0) {
            return;
        }

        // Measures on a copy so trial sizes do not change the paint the view draws with.
        Paint paint = new Paint(getPaint());
        float viewWidth = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        float viewHeight = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();

        if (viewWidth <= 0 || viewHeight <= 0) {
            // View has no usable size yet
            return;
        }

        float minSize = getMinTextSize();
        float maxSize = getMaxTextSize();
        if (minSize > maxSize || maxSize <= 0) {
            return; // Invalid state
        }
        // Candidates are positions 0..numOfSizes with size = position * precision + minSize; with
        // min 10, max 30 and step 2 that is 11 sizes, 10 through 30.
        int numOfSizes = (int) ((maxSize - minSize) / precision);

        int minPos = 0;
        int maxPos = numOfSizes + 1;
        int guessedSizePos = 0;
        // Binary search: UNDER_SIZE keeps the guess as a lower bound because it still fits,
        // OVER_SIZE makes it the exclusive upper bound, and RIGHT_SIZE stops at once. When one
        // position remains it is chosen. Tracing the example above: range 0..11 tries 5 (20px); if
        // it fits, 5..11 tries 8 (26px); if that is too big, 5..8 tries 6 (22px), and so on.
        while (minPos < maxPos) {
            int range = maxPos - minPos;

            if (range == 1) {
                guessedSizePos = minPos;
                break;
            } else if (range == 2) {
                // Biased choosing of upper bound
                guessedSizePos = maxPos - 1;
                FitResult result = checkFit(paint, text, guessedSizePos * precision + minSize, viewWidth, viewHeight);
                if (result == FitResult.OVER_SIZE) {
                    guessedSizePos = minPos;
                }
            }

            guessedSizePos = (minPos + maxPos) / 2;
            FitResult result = checkFit(paint, text, guessedSizePos * precision + minSize, viewWidth, viewHeight);
            boolean stop = false;
            switch (result) {
                case RIGHT_SIZE:
                    stop = true;
                    break;
                case OVER_SIZE:
                    maxPos = guessedSizePos;
                    break;
                case UNDER_SIZE:
                    minPos = guessedSizePos;
                    break;
            }
            if (stop) {
                break;
            }
        }

        // If every candidate overflows, the search ends at position 0 and the minimum size is
        // used.
        float newSize = guessedSizePos * precision + minSize;
        if (getTextSize() != newSize) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
        }
    }

    private FitResult checkFit(Paint paint, CharSequence text, float textSize, float width, float height) {
        paint.setTextSize(textSize);
        int numLines = countLines(paint, text, width);
        float lineHeight = getLineHeight(paint);
        // Height is line count times the rounded line height; an exact match with the content
        // height counts as RIGHT_SIZE.
        float textHeight = numLines * lineHeight;
        FitResult result;
        if (textHeight > height) {
            result = FitResult.OVER_SIZE;
        } else if (textHeight < height) {
            result = FitResult.UNDER_SIZE;
        } else {
            result = FitResult.RIGHT_SIZE;
        }
        return result;
    }

    /**
     * Follows TextView wrapping: each segment between newlines is cut at the widest prefix
     * breakText allows, moved back to the last space when the cut lands inside a word. E.g. "ab\n"
     * counts the line "ab", then the trailing newline adds a second, giving 2.
     */
    private int countLines(Paint paint, CharSequence str, float viewWidth) {
        if (viewWidth <= 0) {
            return str != null && str.length() > 0 ? 1 : 0;
        }

        int remaining = 0;
        int numLines = 0;
        int end = str.length();
        while (remaining < end) {
            // Measures up to the next explicit line break, then backs up to the last space so
            // words are only split when a single word is wider than the view.
            int lineEnd = remaining;
            while (lineEnd < end && str.charAt(lineEnd) != '\n') {
                lineEnd++;
            }
            int count = paint.breakText(str, remaining, lineEnd, true, viewWidth, null);
            if (count == 0) {
                // Skip a character that does not fit (or an empty line's break) so the loop always advances
                remaining++;
            } else {
                int next = remaining + count;
                // The cut falls mid-word, so back up to the last space after the line start and
                // move the word to the next line; with no such space the word is split at the
                // width.
                if (next < lineEnd && str.charAt(next) != ' ') {
                    int space = next - 1;
                    while (space > remaining && str.charAt(space) != ' ') {
                        space--;
                    }
                    if (space > remaining) {
                        next = space + 1;
                    }
                } else if (next < lineEnd) {
                    // The cut lands on a space, so skip it and the next line does not start with
                    // it.
                    next++;
                }
                // Once the segment is used up, step past its newline.
                remaining = next < lineEnd ? next : lineEnd + 1;
            }
            numLines++;
        }
        // A final newline starts an empty last line that the loop never visits.
        if (end > 0 && str.charAt(end - 1) == '\n') {
            numLines++;
        }

        return numLines;
    }

    private float getLineHeight(Paint paint) {
        // Font's recommended integer line spacing, scaled by the view's spacing multiplier plus
        // the extra spacing, rounded to whole pixels.
        return Math.round(paint.getFontMetricsInt(null) * getLineSpacingMultiplier() + getLineSpacingExtra());
    }

    private float toPixels(int unit, float size) {
        Context c = getContext();
        // Falls back to system resources when there is no context.
        Resources r = c == null ? Resources.getSystem() : c.getResources();
        return TypedValue.applyDimension(unit, size, r.getDisplayMetrics());
    }

}
