/*
 * Lays out children left to right and wraps to a new row when the next child, including its
 * margins, would not fit in the width left after horizontal padding. onMeasure applies the same
 * wrap rule to size the layout from the children's measured sizes, and onLayout splits the
 * children into rows again and places them. Each row's height is its tallest child plus margins,
 * and children are aligned to the top of their row. The layout-params overrides make sure every
 * child has MarginLayoutParams, which both passes cast to.
 */
package com.ralrerix.android.dossier.ui.view.sortAndFilter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class FlowLayout extends ViewGroup {
    public FlowLayout(Context context) {
        this(context, null);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * onMeasure and onLayout cast every child's params to MarginLayoutParams; these
     * overrides ensure children always carry that type.
     */
    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }


    /**
     * These lists are rebuilt on every onLayout and line up by index, one entry per row. Widths
     * and heights include child margins but not padding.
     */
    protected List<List<View>> lines = new ArrayList<>();
    protected List<Integer> lineHeights = new ArrayList<>();
    protected List<Integer> lineWidths = new ArrayList<>();
    /**
     * The row being filled while rows are split; after onLayout it holds the last row.
     */
    private List<View> currentLine = new ArrayList<>();

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        lines.clear();
        lineHeights.clear();
        lineWidths.clear();
        currentLine.clear();

        // The wrap test uses the laid-out width here, while onMeasure uses the width from the
        // measure spec.
        int flowWidth = getWidth();

        int lineHeight = 0;
        int lineWidth = 0;


        int cCount = getChildCount();

        for (int i = 0; i < cCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }

            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();

            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();

            // For example, with an available width of 300 and children 120 wide with margins of 10
            // each (140 in total), the first two fit (140, then 280), and the third would reach
            // 420, so it starts a new row. A first child wider than the row still triggers this,
            // which first records an empty row of height 0.
            if (childWidth + lineWidth + lp.leftMargin + lp.rightMargin > flowWidth - getPaddingLeft() - getPaddingRight()) {
                lineHeights.add(lineHeight);
                lines.add(currentLine);
                lineWidths.add(lineWidth);

                // The new row's height starts at this child's height; the max below then leaves it
                // unchanged.
                lineHeight = childHeight + lp.topMargin + lp.bottomMargin;
                lineWidth = 0;

                currentLine = new ArrayList<>();
            }

            lineWidth += childWidth + lp.leftMargin + lp.rightMargin;
            lineHeight = Math.max(lineHeight, childHeight + lp.topMargin
                    + lp.bottomMargin);
            currentLine.add(child);
        }

        // The open row is always closed after the loop, so with no visible children the lists hold
        // one empty row of height 0.
        lineHeights.add(lineHeight);
        lineWidths.add(lineWidth);
        lines.add(currentLine);

        int left = getPaddingLeft();
        int top = getPaddingTop();

        int lineNum = lines.size();
        for (int i = 0; i < lineNum; i++) {
            currentLine = lines.get(i);
            lineHeight = lineHeights.get(i);
            // Every row starts again at the left padding, and rows are stacked by adding each
            // row's height to top.
            left = getPaddingLeft();

            int lc = currentLine.size();

            for (int j = 0; j < lc; j++) {
                View child = currentLine.get(j);

                if (child.getVisibility() == View.GONE) {
                    continue;
                }

                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();

                // Each child is placed at its measured size, offset by its left and top margins;
                // it is not stretched to the row height.
                int lc0 = left + lp.leftMargin;
                int tc0 = top + lp.topMargin;
                int rc0 = lc0 + child.getMeasuredWidth();
                int bc0 = tc0 + child.getMeasuredHeight();

                child.layout(lc0, tc0, rc0, bc0);

                left += child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            }
            top += lineHeight;
        }
    }


    /**
     * Measures each visible child against this layout's own specs and then sums the row heights
     * and takes the widest row. The result is the content size plus padding, unless a dimension is
     * EXACTLY.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
        int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
        int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);
        int modeHeight = MeasureSpec.getMode(heightMeasureSpec);

        int width = 0;
        int height = 0;

        int lineWidth = 0;
        int lineHeight = 0;

        int cCount = getChildCount();

        for (int i = 0; i < cCount; i++) {
            View child = getChildAt(i);

            if (child.getVisibility() == View.GONE) {
                // If the last child is GONE, the check at the end of the loop never runs for it,
                // so the open row is closed here instead.
                if (i == cCount - 1) {
                    width = Math.max(lineWidth, width);
                    height += lineHeight;
                }
                continue;
            }

            // measureChild takes this layout's padding into account but not the child's margins,
            // which are added below.
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            MarginLayoutParams lp = (MarginLayoutParams) child
                    .getLayoutParams();

            int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;

            // This is the same rule as in onLayout, so the measured rows match the laid-out rows
            // when the final width equals the spec size.
            if (lineWidth + childWidth > sizeWidth - getPaddingLeft() - getPaddingRight() ) {
                width = Math.max(width, lineWidth);
                lineWidth = childWidth;
                height += lineHeight;
                lineHeight = childHeight;
            } else {
                lineWidth += childWidth;
                lineHeight = Math.max(lineHeight, childHeight);
            }

            if (i == cCount - 1) {
                width = Math.max(lineWidth, width);
                height += lineHeight;
            }
        }

        // EXACTLY uses the spec size as it is. Other modes use the content plus padding, with no
        // clamp to an AT_MOST limit; for example, a widest row of 280 with padding of 8 on each
        // side gives 296.
        width = modeWidth == MeasureSpec.EXACTLY ? sizeWidth : width + getPaddingLeft()+ getPaddingRight();
        height = modeHeight == MeasureSpec.EXACTLY ? sizeHeight : height + getPaddingTop() + getPaddingBottom();

        setMeasuredDimension(width, height);
    }

    /**
     * Converts params passed in from elsewhere into MarginLayoutParams, so the casts in onMeasure
     * and onLayout hold.
     */
    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }
}
