/*
 * Shows text labels as chips packed left to right into at most maxRows rows of equal height, and
 * replaces whatever does not fit with a "+N" count badge. setDataWithTotal fills the label list
 * and a reusable cache of inflated item views. It then waits for the next pre-draw pass, when the
 * width is known, to reserve badge width and run layoutItems. layoutItems attaches the chosen
 * views and fills rowItemCounts and rowCount, which onMeasure uses for the height and onLayout
 * uses to place children row by row. The total may exceed the label count, so the badge can count
 * items that were never supplied.
 */
package com.ralrerix.android.dossier.search.ui

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.TextView
import com.ralrerix.android.resources.ActionPopoverAttrs
import java.util.Arrays
import kotlin.math.min

/**
 * Item 固定在一行，行间距相等，框住的范围（ViewGroup）是增加的
 */
class CapsuleLayout @JvmOverloads constructor(context: Context,
                                              attrs: AttributeSet? = null,
                                              defStyleAttr: Int = 0) : ViewGroup(context, attrs, defStyleAttr) {
    private val itemViewLayout: Int
    private val countItemViewLayout: Int
    private var leftMargin = 0
    private var topMargin = 0
    private var rightMargin = 0
    private var bottomMargin = 0
    /**
     * Upper bound on each chip's measured width, applied with min() in every child measure spec.
     */
    private var itemViewMaxWidth = 0
    /**
     * Number of chips, badge included, placed in each row; its size is maxRows, so it also bounds
     * the row count.
     */
    private val rowItemCounts: IntArray

    private val labels = mutableListOf<String>()
    /**
     * Total the badge counts against; it may exceed labels.size.
     */
    private var totalCount = 0
    /**
     * Number of leading rows holding at least one item; set by layoutItems, read by onMeasure and
     * onLayout.
     */
    private var rowCount = 0
    /**
     * Worst-case badge width from measureMoreBadge, subtracted from every chip's maximum width.
     */
    private var reservedWidth = 0
    private var lastLayoutWidth = 0
    /**
     * Together with lastLayoutWidth, lets layoutItems skip rebuilding when neither the data nor
     * the width changed.
     */
    private var needsRelayout = false

    /**
     * Cache of inflated item views, index-aligned with labels and reused across data sets; only
     * the first labels.size entries are used.
     */
    private val children = mutableListOf<View>()

    companion object {}

    init {
        val array = context.obtainStyledAttributes(attrs, ActionPopoverAttrs.CapsuleLayout)
        val maxRows = array.getInt(ActionPopoverAttrs.CapsuleLayout_maxRows, 10)
        itemViewLayout = array.getResourceId(ActionPopoverAttrs.CapsuleLayout_itemViewLayout, android.R.layout.simple_gallery_item)
        countItemViewLayout = array.getResourceId(ActionPopoverAttrs.CapsuleLayout_countItemViewLayout,
                                                  android.R.layout.simple_gallery_item)


        // 支持横向和纵向
        val itemMargin = array.getDimension(ActionPopoverAttrs.CapsuleLayout_itemMargin, -1f).toInt()
        // A single itemMargin, when set, overrides the four per-side margins.
        if (itemMargin != -1) {
            leftMargin = itemMargin
            topMargin = itemMargin
            rightMargin = itemMargin
            bottomMargin = itemMargin
        } else {
            leftMargin = array.getDimension(ActionPopoverAttrs.CapsuleLayout_itemLeftMargin, 0f).toInt()
            topMargin = array.getDimension(ActionPopoverAttrs.CapsuleLayout_itemTopMargin, 0f).toInt()
            rightMargin = array.getDimension(ActionPopoverAttrs.CapsuleLayout_itemRightMargin, 0f).toInt()
            bottomMargin = array.getDimension(ActionPopoverAttrs.CapsuleLayout_itemBottomMargin, 0f).toInt()
        }

        itemViewMaxWidth = array.getDimension(ActionPopoverAttrs.CapsuleLayout_itemViewMaxWidth, 10000000.0f).toInt()
        array.recycle()

        rowItemCounts = IntArray(maxRows)
    }

    // 单行高度上下左右布局
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Every row takes the first child's height plus top and bottom margins, e.g. a 40 px chip
        // with 4 px margins gives 48 px rows.
        val childHeight = if (childCount > 0) getChildAt(0).measuredHeight + topMargin + bottomMargin else 0

        var top = paddingTop
        var childIndex = 0
        for (row in 0 until rowCount) {
            var left = paddingLeft
            val itemCount = rowItemCounts[row]
            for (col in 0 until itemCount) {
                val child = getChildAt(childIndex)
                child.layout(left + leftMargin,
                             top + topMargin,
                             left + leftMargin + child.measuredWidth,
                             top + childHeight - bottomMargin)
                left = child.right + rightMargin
                childIndex++
            }

            top += childHeight
        }
    }

    // 精确测量（用新的 measureSpec 重新测量Child）
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Each chip may use the available width minus horizontal margins and the reserved badge
        // width, capped by itemViewMaxWidth.
        val childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(min(MeasureSpec.getSize(widthMeasureSpec) - leftMargin - rightMargin - reservedWidth, itemViewMaxWidth), MeasureSpec.getMode(widthMeasureSpec))
        measureChildren(childWidthMeasureSpec, heightMeasureSpec)

        val width = ViewGroup.getDefaultSize(suggestedMinimumWidth, widthMeasureSpec)
        val childHeight = if (childCount > 0) getChildAt(0).measuredHeight + topMargin + bottomMargin else 0
        // Counts only the rows layoutItems filled; before the first layout rowCount is 0, so the
        // height is just padding.
        val height = childHeight * rowCount + paddingTop + paddingBottom
        setMeasuredDimension(width, height)
    }

    /**
     * 按给定宽度把 labels 排成多行，放不下的用计数徽标表示
     */
    @SuppressLint("ResourceType")
    private fun layoutItems(width: Int) {
        // Nothing to do before the view has a width, or when no labels are set.
        if (width <= 0 || 0 == labels.size) {
            return
        }

        if (width == lastLayoutWidth && !needsRelayout) {
            return
        }

        needsRelayout = false
        lastLayoutWidth = width


        // All views are detached and re-added in order, so each placed view is appended at
        // labelIndex.
        removeAllViews()

        var remainingWidth = width
        val childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(min(width - leftMargin - rightMargin - reservedWidth, itemViewMaxWidth), MeasureSpec.AT_MOST)
        // 重制计数
        Arrays.fill(rowItemCounts, 0)
        var labelIndex = 0
        var currRow = 0
        var index = 0
        while (index < labels.size) {
            val child = children[index]
            child.measure(childWidthMeasureSpec, childWidthMeasureSpec)
            val chipWidth = leftMargin + rightMargin + child.measuredWidth

            // Rows before the last are packed greedily; the last row must also leave room for a
            // badge.
            if (currRow < rowItemCounts.size - 1) {
                if (chipWidth <= remainingWidth) {
                    remainingWidth -= chipWidth
                    rowItemCounts[currRow]++
                    child.isSelected = isSelected
                    attachChildAt(child, labelIndex)
                    labelIndex++
                } else {
                    // 新的一行，当前 item 在新行里重新排
                    currRow++
                    remainingWidth = width
                    // The same label is retried on the next row without advancing index, so no
                    // chip is skipped.
                    continue
                }
            } else {
                // Width of the badge that placing this chip would require, counting the items
                // still after it.
                var budget = 0
                // Example: totalCount 30 and labelIndex 12 leaves 17 unshown after this chip, so
                // "+17" is measured.
                if (totalCount - 1 - labelIndex > 0) {
                    val moreView = LayoutInflater.from(context).inflate(countItemViewLayout, this, false) as TextView
                    moreView.text = "+" + (totalCount - 1 - labelIndex)
                    moreView.measure(childWidthMeasureSpec, childWidthMeasureSpec)

                    budget = moreView.measuredWidth + leftMargin + rightMargin
                }

                if (chipWidth + budget <= remainingWidth) {
                    remainingWidth -= chipWidth
                    rowItemCounts[currRow]++
                    child.isSelected = isSelected
                    attachChildAt(child, labelIndex)
                    labelIndex++
                } else {
                    // The chip and badge do not fit together, so the badge takes this chip's place
                    // and also counts it ("+18" in that example), and packing stops.
                    val moreView = LayoutInflater.from(context).inflate(countItemViewLayout, this, false) as TextView
                    moreView.text = "+" + (totalCount - labelIndex)
                    moreView.measure(childWidthMeasureSpec, childWidthMeasureSpec)

                    rowItemCounts[currRow]++
                    moreView.isSelected = isSelected
                    labelIndex++
                    attachChildAt(moreView, labelIndex - 1)
                    break
                }
            }
            index++
        }

        // Reached when every label was placed but the total is larger, e.g. 5 labels with total 8
        // get a trailing "+3".
        if (index == labels.size && totalCount > labelIndex) {
            val moreView = LayoutInflater.from(context).inflate(countItemViewLayout, this, false) as TextView
            moreView.text = "+" + (totalCount - labelIndex)
            moreView.measure(childWidthMeasureSpec, childWidthMeasureSpec)
            // The trailing badge moves to a new row only if it does not fit and a row before the
            // last remains.
            if (currRow < rowItemCounts.size - 1 && moreView.measuredWidth + leftMargin + rightMargin > remainingWidth) {
                currRow++
            }
            rowItemCounts[currRow]++
            moreView.isSelected = isSelected
            labelIndex++
            attachChildAt(moreView, labelIndex - 1)
        }

        // 移除后续未展示的
        val count = childCount
        for (i in labelIndex until count) {
            removeViewAt(i)
        }

        // Counts rows up to the first empty one; rows are filled in order, so none lie beyond it.
        rowCount = 0
        for (i in 0 until rowItemCounts.size) {
            if (rowItemCounts[i] <= 0) break
            rowCount++
        }
    }

    /**
     * Adds the view only when it is not already at that position.
     */
    private fun attachChildAt(child: View, index: Int) {
        if (getChildAt(index) != child) {
            addView(child, index)
        }
    }

    @SuppressLint("ResourceType")
    private fun measureMoreBadge(totalCount: Int, width: Int): Int {
        if (totalCount <= 1) {
            return 0
        }

        // 用全是 9 的数字估算计数徽标可能的最大宽度
        val digitCount = totalCount.toString().length
        var p = Math.pow(10.0, digitCount.toDouble()).toInt() - 1
        val text = "+$p"

        val moreView = LayoutInflater.from(context).inflate(countItemViewLayout, this, false) as TextView
        moreView.text = text
        val childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(min(width - leftMargin - rightMargin, itemViewMaxWidth), MeasureSpec.AT_MOST)
        moreView.measure(childWidthMeasureSpec, childWidthMeasureSpec)
        return moreView.measuredWidth + leftMargin + rightMargin
    }

    /**
     * total 不能比 data 的数量小（否则忽略），data 最多保留 50 个
     */
    @SuppressLint("ResourceType")
    fun setDataWithTotal(newData: List<String>, total: Int) {
        // Ignores the call and keeps the current data when total is smaller than the supplied
        // list.
        if (total < newData.size) {
            return
        }

        totalCount = total


        labels.clear()
        for (c in newData) {
            // Empty strings are dropped and at most 50 labels are kept, so labels.size can be
            // below newData.size.
            if (!TextUtils.isEmpty(c) && labels.size < 50) {
                labels.add(c)
            }
        }


        // This local shadows the field and holds the label count; the listener reaches the field
        // through this@CapsuleLayout.
        val totalCount = labels.size
        for (i in 0 until totalCount) {
            val child: View?
            if (i < children.size) {
                child = children[i]
            } else {
                // Inflated without attaching; layoutItems attaches views as they are placed.
                child = LayoutInflater.from(context).inflate(itemViewLayout, this, false)
                children.add(child)
            }

            if (child is TextView) {
                child.text = labels[i]
            }
        }

        // Forces layoutItems to rebuild even if the width is unchanged.
        needsRelayout = true

        if (labels.size > 0) {
            visibility = View.VISIBLE
            // Runs once before the next draw, when the width is known, then unregisters itself;
            // returning true lets that draw proceed.
            viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    // Must be set before layoutItems, which subtracts it from every chip's measure
                    // spec.
                    reservedWidth = measureMoreBadge(this@CapsuleLayout.totalCount, width - paddingStart - paddingEnd)
                    layoutItems(width - paddingStart - paddingEnd)
                    viewTreeObserver.removeOnPreDrawListener(this)
                    return true
                }
            })

            invalidate()
        } else {
            visibility = View.GONE
        }
    }

    fun setData(newData: List<String>) {
        // Total equals the list size, so a badge appears only for labels that do not fit.
        setDataWithTotal(newData, newData.size)
    }
}
