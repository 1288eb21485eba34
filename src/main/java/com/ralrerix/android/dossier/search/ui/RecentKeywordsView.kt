/*
 * Arranges keyword items in left-to-right rows that wrap, up to a configured number of rows, and
 * reports taps on them. setKeywords filters the strings, fills cached item views and flags a
 * rebuild. onMeasure then calls layoutKeywords, which re-adds only the views that fit and records
 * how many land in each row. onLayout positions the children from those per-row counts, so the
 * addView order, rowItemCounts and rowCount must agree between the two passes.
 */
package com.ralrerix.android.dossier.search.ui

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ralrerix.android.resources.ActionPopoverAttrs
import com.ralrerix.android.resources.ViewIds
import java.util.Arrays

class RecentKeywordsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ViewGroup(context, attrs, defStyleAttr) {
    private var itemLeftMargin = 0
    private var itemTopMargin = 0
    private var itemRightMargin: Int = 0
    private var itemBottomMargin: Int = 0
    /**
     * Width of the last rebuild; together with needsLayout it decides whether layoutKeywords can
     * skip.
     */
    private var lastWidth = 0
    /**
     * One height shared by every row, taken from the most recently measured item plus the vertical
     * margins.
     */
    private var rowHeight: Int = 0
    /**
     * Item count per row, sized by the maxRows attribute; the first zero entry marks the end of
     * the used rows.
     */
    private val rowItemCounts: IntArray
    private var rowCount: Int = 0
    private val itemLayoutResId: Int

    private val keywords = ArrayList<String>()
    /**
     * Inflated item views reused by index across setKeywords calls; the list never shrinks.
     */
    private val children: ArrayList<View>
    private var needsLayout: Boolean = false
    var onKeywordClickListener: KeywordClickListener? = null

    /**
     * Reads the label back from the tapped item, so the listener gets an empty string if the item
     * has no text view.
     */
    private val itemClickListener = View.OnClickListener { view ->
        onKeywordClickListener?.run {
            val keyword = (view.findViewById<View>(ViewIds.recent_keyword_item_text_view) as? TextView)
                    ?.text?.toString() ?: ""
            onKeywordClick(keyword)
        }
    }

    init {

        val ta = context.obtainStyledAttributes(attrs, ActionPopoverAttrs.RecentKeywordsView)
        val maxRows = ta.getInt(ActionPopoverAttrs.RecentKeywordsView_maxRows, 10)
        itemLayoutResId = ta.getResourceId(ActionPopoverAttrs.RecentKeywordsView_itemViewLayout, android.R.layout.simple_gallery_item)
        val itemMargin = ta.getDimension(ActionPopoverAttrs.RecentKeywordsView_itemMargin, -1f).toInt()
        // -1 means the single itemMargin attribute is absent, so each side uses its own attribute,
        // defaulting to 0.
        if (itemMargin != -1) {
            itemLeftMargin = itemMargin
            itemTopMargin = itemMargin
            itemRightMargin = itemMargin
            itemBottomMargin = itemMargin
        } else {
            itemLeftMargin = ta.getDimension(ActionPopoverAttrs.RecentKeywordsView_itemLeftMargin, 0f).toInt()
            itemTopMargin = ta.getDimension(ActionPopoverAttrs.RecentKeywordsView_itemTopMargin, 0f).toInt()
            itemRightMargin = ta.getDimension(ActionPopoverAttrs.RecentKeywordsView_itemRightMargin, 0f).toInt()
            itemBottomMargin = ta.getDimension(ActionPopoverAttrs.RecentKeywordsView_itemBottomMargin, 0f).toInt()
        }
        ta.recycle()

        rowItemCounts = IntArray(maxRows)
        children = ArrayList()
    }

    /**
     * Example with width 300 and no margins: items 120, 120 and 100 wide put two in row 0 with 60
     * left, the third opens row 1 with 200 left, giving counts [2, 1] and rowCount 2.
     */
    private fun layoutKeywords(width: Int) {
        if (width > 0 && keywords.size != 0) {
            // Skips the rebuild when the width and keywords are unchanged; a zero width or empty
            // list keeps the previous rows.
            if (width == lastWidth && !needsLayout) {
                return
            }
            needsLayout = false
            lastWidth = width

            removeAllViews()

            var remainWidth = width

            var rowIndex = 0
            val itemMeasureSpec = View.MeasureSpec.makeMeasureSpec(width - itemLeftMargin - itemRightMargin, View.MeasureSpec.AT_MOST)
            Arrays.fill(rowItemCounts, 0)
            for (i in 0 until keywords.size) {
                val child = children[i]
                child.measure(itemMeasureSpec, itemMeasureSpec)

                rowHeight = itemTopMargin + itemBottomMargin + child.measuredHeight
                var realItemWidth = itemLeftMargin + itemRightMargin + child.measuredWidth
                // Clamping keeps an item within one row, so the first item always fits in row 0.
                if (realItemWidth > width) {
                    realItemWidth = width
                }
                // Item doesn't fit in the current row: start a new one, or stop at the last row
                if (realItemWidth > remainWidth) {
                    // On the last row the loop stops, and later keywords are dropped even if a
                    // shorter one would still fit.
                    if (rowIndex == rowItemCounts.size - 1) {
                        break
                    }
                    remainWidth = width - realItemWidth
                    rowItemCounts[++rowIndex] = 1
                    addView(child)
                    child.setOnClickListener(itemClickListener)
                } else {
                    remainWidth -= realItemWidth
                    rowItemCounts[rowIndex]++
                    addView(child)
                    child.setOnClickListener(itemClickListener)
                }
            }
            rowCount = 0
            while (rowCount < rowItemCounts.size && rowItemCounts[rowCount] > 0) {
                rowCount++
            }
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var top = paddingTop
        var keywordIndex = 0
        for (row in 0 until rowCount) {
            var left = paddingLeft
            val rowItemCount = rowItemCounts[row]
            for (col in 0 until rowItemCount) {
                val child = getChildAt(keywordIndex)
                child.layout(left + itemLeftMargin, top + itemTopMargin, left + itemLeftMargin + child.measuredWidth, top + rowHeight - itemBottomMargin)
                left = child.right + itemRightMargin
                ++keywordIndex
            }
            top += rowHeight
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Children are measured against the width minus item margins, and layoutKeywords measures
        // them again with its own spec.
        val contentWidth = View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(widthMeasureSpec) - itemLeftMargin - itemRightMargin, View.MeasureSpec.getMode(widthMeasureSpec))
        measureChildren(contentWidth, heightMeasureSpec)
        val width = View.getDefaultSize(suggestedMinimumWidth, widthMeasureSpec)
        layoutKeywords(width - paddingStart - paddingEnd)
        setMeasuredDimension(width, rowCount * rowHeight + paddingTop + paddingBottom)
    }

    @SuppressLint("ResourceType")
    fun setKeywords(newKeywords: List<String>) {
        keywords.clear()
        for (keyword in newKeywords) {
            // Empty strings are skipped, and at most 30 keywords are kept.
            if (!TextUtils.isEmpty(keyword) && keywords.size < 30) {
                keywords.add(keyword)
            }
        }

        val count = this.keywords.size
        for (i in 0 until count) {
            var view: View
            if (i < children.size) {
                view = children[i]
            } else {
                view = LayoutInflater.from(context).inflate(itemLayoutResId, null)
                children.add(view)
            }
            // The item layout must contain recent_keyword_item_text_view, or the !! throws.
            view.findViewById<TextView>(ViewIds.recent_keyword_item_text_view)!!.text = this.keywords[i]
        }
        // layoutKeywords does nothing for an empty list, so the old rows are cleared here.
        if (count == 0) {
            removeAllViews()
            rowCount = 0
        }
        // Forces layoutKeywords to rebuild even when the width has not changed.
        needsLayout = true
        requestLayout()
    }

    fun hasKeywords() : Boolean {
        // Counts stored keywords, including any that did not fit in the rows.
        return keywords.size > 0
    }

    interface KeywordClickListener {
        fun onKeywordClick(keyword: String)
    }

}
