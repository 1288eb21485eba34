/*
 * Draws a span's text on a rounded-rectangle background with padding, as a replacement span inside
 * a text layout. getSize measures the text and records the paint, range and full text that
 * measureWidth and getWidthAt later rely on, so those give 0 or -1 until the layout has measured
 * the span. draw repeats the measurement to place the background and the text. The static
 * ellipsize helper shortens a label with "..." so it fits the width that getSize caps to.
 */
package com.ralrerix.android.utils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ReplacementSpan;
import android.widget.TextView;

import com.ralrerix.android.ui.ScreenUtils;

public class RoundedTagSpan extends ReplacementSpan {

    private static final int HORIZONTAL_PADDING = ScreenUtils.dpToPx(6);
    private static final int VERTICAL_PADDING = ScreenUtils.dpToPx(6);
    private static String ELLIPSIS = "...";
    private static int MAX_TEXT_LENGTH = 30;

    /**
     * Maximum span width in pixels, used both as the getSize cap and as the base of ellipsize's
     * available width.
     */
    private static int MAX_WIDTH = ScreenUtils.dpToPx(210);
    private int cornerRadius = 8; // Adjust for a more rounded or sharp look
    private int backgroundColor = 0;
    private int textColor = 0;
    private int paddingStart = HORIZONTAL_PADDING;
    private int paddingEnd = HORIZONTAL_PADDING;
    private int paddingTop = VERTICAL_PADDING;
    private int paddingBottom = VERTICAL_PADDING;
    private int offsetX = 0;
    private int marginEnd = VERTICAL_PADDING;
    /**
     * Stays -1 until getSize runs.
     */
    private int measuredWidth = -1;
    /**
     * The paint last passed to getSize; measureWidth returns 0 while it is null.
     */
    private Paint paint = null;

    private int startIndex = -1;
    private int endIndex = -1;
    private String text = "";
    private int maxWidth = MAX_WIDTH;

    public int getMeasuredWidth() {
        return measuredWidth;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public RoundedTagSpan(int colorBackground, int textColor, int radius) {
        this.backgroundColor = colorBackground;
        this.textColor = textColor;
        this.cornerRadius = radius;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end,
                     float x, int top, int y, int bottom, Paint paint) {
        String subText = text.subSequence(start, end).toString();
        float textWidth = paint.measureText(subText);

        // The left edge is x plus offsetX and the right edge adds the text width and both
        // paddings; vertically it runs from paddingTop above top to one font line height plus
        // paddingBottom below it, leaving marginEnd as a gap after the tag.
        RectF rect = new RectF(
                x + offsetX,
                top - paddingTop,
                x + textWidth + offsetX + paddingStart + paddingEnd,
                top + paint.getFontMetricsInt(null) + paddingBottom
        );

        // The layout's paint is recolored for the background, then again for the text drawn at the
        // baseline y.
        paint.setColor(backgroundColor);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);

        paint.setColor(textColor);
        canvas.drawText(text, start, end, x + offsetX + paddingStart, y, paint);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        this.paint = paint;
        this.startIndex = start;
        this.endIndex = end;
        this.text = text.toString();
        // At density 1 with a 50px text: 0 + 6 + 50 + 6 + 6 = 68, well under the 210 cap; fm is
        // not changed, so the line height stays the same.
        measuredWidth = offsetX + paddingStart + (int) paint.measureText(text.subSequence(start, end).toString()) + paddingEnd + marginEnd;
        if(maxWidth > 0)
            measuredWidth = Math.min(measuredWidth, maxWidth);

        return measuredWidth;
    }

    public int measureWidth(String tagText)
    {
        int width = 0;
        if (!TextUtils.isEmpty(tagText) && paint != null) {
            // Uses the same formula as getSize but without the maxWidth cap.
            width = offsetX + paddingStart + (int) paint.measureText(tagText) + paddingEnd + marginEnd;
        }

        return width;
    }

    /**
     * Indices are positions in the full text given to getSize, so the result is -1 outside the
     * span, 0 at its start and measuredWidth at its end.
     */
    public int getWidthAt(int hoverIndex) {

        // Outside the span's range: no width
        if (hoverIndex < startIndex || hoverIndex > endIndex) {
            return -1;
        }

        // At the end of the span the full measured width applies
        if (hoverIndex == endIndex) {
            return measuredWidth;
        }

        // At the start of the span nothing has been covered yet
        if (hoverIndex == startIndex) {
            return 0;
        }

        // Calculate the width up to the hoverIndex
        String subSequence = text.substring(startIndex, hoverIndex);
        // Counts the leading offset and padding but not paddingEnd or marginEnd, then caps at
        // measuredWidth.
        int widthUpToHoverIndex = offsetX + paddingStart + (int) paint.measureText(subSequence);
        int returnWidth = Math.min(widthUpToHoverIndex, measuredWidth);

        return returnWidth; // Ensure that we don't exceed its maximum width (inc. padding, margin, etc)
    }

    public static String ellipsize(TextView textView, String input) {
        if (TextUtils.isEmpty(input)) return input;

        // At density 1 this is 210 - 12 - 12 = 186px.
        int available_max_text_view_with = MAX_WIDTH - (2 * VERTICAL_PADDING) - (2 * HORIZONTAL_PADDING);
        TextPaint paint = initializeTextPaint(textView);

        Rect textBounds = new Rect();
        paint.getTextBounds(input, 0, input.length(), textBounds);

        if (textBounds.width() <= available_max_text_view_with) return input;

        // At most 30 characters are kept, then one character at a time is dropped with "..."
        // appended until the result fits.
        int truncatedTextCount = input.length() > MAX_TEXT_LENGTH? MAX_TEXT_LENGTH : input.length();
        String truncatedText = input.substring(0,truncatedTextCount);
        int truncatedIndex = truncatedText.length();
        while (truncatedIndex > 0) {
            String substring = truncatedText.substring(0, truncatedIndex);
            String newStr = new StringBuilder(substring).append(ELLIPSIS).toString();
            paint.getTextBounds(newStr, 0, newStr.length(), textBounds);
            if (textBounds.width() <= available_max_text_view_with) return newStr;
            truncatedIndex--;
        }
        // If nothing fits, the loop ends with index 0 and the first character is returned without
        // an ellipsis.
        return input.substring(0, Math.max(truncatedIndex, 1)); // Ensure at least 1 character remains
    }

    /**
     * Copies the TextView's size, typeface, spacing, scale and font features so the measured
     * widths match what the view draws.
     */
    private static TextPaint initializeTextPaint(TextView textView) {
        TextPaint paint = new TextPaint();
        paint.setTextSize(textView.getTextSize());
        paint.setTypeface(textView.getTypeface()); // Apply same typeface (bold, italic, etc.)

        // Get other attributes from TextView
        paint.setLetterSpacing(textView.getLetterSpacing()); // Letter spacing
        paint.setTextScaleX(textView.getTextScaleX()); // Text scale
        paint.setFontFeatureSettings(textView.getFontFeatureSettings()); // Font features (if supported)

        return paint;
    }
}
