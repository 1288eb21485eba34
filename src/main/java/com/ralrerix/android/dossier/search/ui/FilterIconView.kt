/*
 * Draws an icon-font glyph and, when a positive count and a text size are set, paints that count
 * small at its upper right.
 */
package com.ralrerix.android.dossier.search.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import com.ralrerix.android.dossier.ui.view.IconFontTextView
import com.ralrerix.android.resources.ActionPopoverAttrs

class FilterIconView @JvmOverloads constructor(context: Context,
                                               attrs: AttributeSet? = null
) : IconFontTextView(context, attrs) {
    private var numTextSize = 0f

    /**
     * Setting the count redraws the view.
     */
    var numText: Int = 0
        set(value) {
            field = value
            invalidate()
        }

    private val paint = Paint()

    companion object {}

    init {
        context.obtainStyledAttributes(attrs, ActionPopoverAttrs.FilterIconView).apply {
            numTextSize = getDimension(ActionPopoverAttrs.FilterIconView_numTextSize, 0.0f)
            recycle()
        }

        paint.textSize = this.numTextSize
        paint.isAntiAlias = true
        paint.textAlign = Paint.Align.LEFT
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Nothing extra is drawn for counts of 0 or less, or when numTextSize is 0.
        if (canvas != null && numTextSize > 0 && numText > 0) {
            // Text starts at 65% of the content width; subtracting the negative ascent moves the
            // baseline down so the text top sits at 40% of the content height.
            val left = paddingLeft + (width - paddingLeft - paddingRight) * 0.65f
            val bottom = paddingTop + (height - paddingTop - paddingBottom) * 0.4f

            // Takes the current text color, so the count follows the glyph's color state.
            paint.color = currentTextColor
            paint.ascent()

            canvas.drawText("$numText", left, bottom - paint.fontMetrics.ascent, paint)
        }
    }
}
