/*
 * Draws a filled triangle in the top-right corner of the frame and passes on only the touches that
 * land in its upper-right part. onLayout takes the first child the first time it runs, then
 * rebuilds the triangle path on every layout from that child's size. onDraw fills the path.
 * dispatchTouchEvent uses the same child width to filter touches, and passes every touch on until
 * a child with a nonzero width exists.
 */
package com.ralrerix.android.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.ralrerix.android.resources.ColorRes

class ActionBarToggleView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : FrameLayout(context, attrs, defStyle) {

    private val paint: Paint = Paint()
    private val path: Path = Path()
    private var child: View? = null

    init {
        paint.style = Paint.Style.FILL
        paint.color = context.getColor(ColorRes.color_primary_text_40percent)
        // FrameLayout skips onDraw by default, so without this the triangle is never painted.
        setWillNotDraw(false)
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // only touches on the upper right side of the triangle's diagonal are dispatched
        val child = child ?: return super.dispatchTouchEvent(ev)
        return if (child.width > 0) {
            // For example, with width 300 and child width 50 the limit is 200: a touch at (250,
            // 30) gives 220 and is dispatched, while one at (220, 40) gives 180 and is not.
            if (ev!!.x - ev.y > width - (child.width * 2)) {
                super.dispatchTouchEvent(ev)
            } else {
                // The touch is not dispatched to the child and this view does not consume it.
                false
            }
        } else super.dispatchTouchEvent(ev)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawPath(path, paint)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        path.reset()
        if (child == null) {
            child = getChildAt(0)
        }
        child?.let { childView ->
            path.moveTo((width - childView.width * 2).toFloat(), 0f)
            path.lineTo(width.toFloat(), 0f)
            path.lineTo(width.toFloat(), (childView.height * 2).toFloat())
            path.close()
        }
    }
}
