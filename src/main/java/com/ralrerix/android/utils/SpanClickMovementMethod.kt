package com.ralrerix.android.utils

import android.text.Editable
import android.text.Spannable
import android.text.method.ScrollingMovementMethod
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.TextView
import com.ralrerix.android.MstrApplication

/**
 * A movement method that forwards taps to the [ClickableSpan] under the touch point
 * and notifies a [NoSpanClickedListener] when no span was tapped.
 */
class SpanClickMovementMethod(listener: NoSpanClickedListener) : ScrollingMovementMethod() {
    private var lastTouchY: Float = 0f
    private var lastTouchX: Float = 0f
    private var moved: Boolean = false
    private var noSpanListener: NoSpanClickedListener? = listener
    private val touchSlop: Int

    /**
     * Finds the line and left offset for the given offset.
     * @param offset to find line and left offsets for.
     * @param widget The [TextView] to compute the location of the span with.
     * @param buffer The [Spannable] for the given [TextView].
     * @param line The line used when no tag span contains the offset.
     * @return A list containing the vertical line the offset is in along with
     * the left offset of the offset. Return value will be line, offset.
     */
    private fun computeSpanPosition(offset: Int, widget: TextView, buffer: Spannable, line: Int): MutableList<Int> {
        val text = widget.text
        val textLayout = widget.layout

        val pos: MutableList<Int> = ArrayList()

        pos.add(line)
        pos.add(Math.round(textLayout.getPrimaryHorizontal(offset)))
        val roundedSpans = buffer.getSpans(0, text.toString().length, RoundedTagSpan::class.java)

        // Without tag spans, the caller's line and the layout's own x position are returned.
        if (roundedSpans.isNullOrEmpty()) {
            return pos
        }

        if (roundedSpans.size > 1) {
            roundedSpans.sortWith(SpanOffsetComparator<RoundedTagSpan>())
        }

        val boundsWidth = widget.width

        if (text is Editable) {
            var width = 0
            var count = 0

            for (roundedSpan in roundedSpans) {
                val spanStart = text.getSpanStart(roundedSpan)
                val spanEnd = text.getSpanEnd(roundedSpan)
                // A span is wrapped only when something already sits on the line, so a span wider
                // than the widget still starts at x 0.
                if (width > 0) {
                    if (width + roundedSpan.measuredWidth > boundsWidth) {
                        count += 1
                        width = 0
                    }
                }
                if (spanStart <= offset && spanEnd > offset) {
                    pos[0] = count
                    pos[1] = width + roundedSpan.getWidthAt(offset)

                    break
                }

                width += roundedSpan.measuredWidth
                if (width > boundsWidth) {
                    count += 1
                    width = 0
                }
            }
        }

        return pos
    }

    override fun canSelectArbitrarily(): Boolean {
        return true
    }

    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        val action = event.action

        when (action) {
            MotionEvent.ACTION_DOWN -> {
                this.lastTouchY = event.y
                this.lastTouchX = event.x
                moved = false
                // Keeps a scrolling parent from taking the gesture before the tap can be judged.
                widget.parent.requestDisallowInterceptTouchEvent(true)
            }

            MotionEvent.ACTION_MOVE -> {
                val verticalDiff = Math.abs(event.y - this.lastTouchY).toInt()
                val horizontalDiff = Math.abs(event.x - this.lastTouchX).toInt()
                // Movement past the touch slop on either axis turns the gesture into a drag, and
                // no span is clicked on release.
                if (horizontalDiff > touchSlop || verticalDiff > touchSlop) {
                    moved = true
                }
            }

            MotionEvent.ACTION_UP -> {
                if (!moved) {
                    var spans: Array<ClickableSpan>

                    var x = event.x.toInt()
                    var y = event.y.toInt()

                    // Converts screen-relative touch points into layout coordinates: padding is
                    // removed and scroll offsets are added.
                    x -= widget.totalPaddingLeft
                    y -= widget.totalPaddingTop

                    x += widget.scrollX
                    y += widget.scrollY

                    val layout = widget.layout
                    val line = layout.getLineForVertical(y)
                    val off = layout.getOffsetForHorizontal(line, x.toFloat())
                    // Zero-length range, so spans that start or end exactly at the offset are
                    // included as well.
                    spans = buffer.getSpans<ClickableSpan>(off, off, ClickableSpan::class.java!!)

                    val text = widget.text

                    // for editable text the span positions are computed with the tag spans taken into account
                    if (text is Editable) {
                        var spanAtEndOfLine = false
                        var foundValidSpan = false

                        for (link in spans!!) {
                            val spanStart = text.getSpanStart(link)
                            val spanEnd = text.getSpanEnd(link)

                            val spanStartPositions = computeSpanPosition(spanStart, widget, buffer, line)
                            // spanEnd - 1 is the span's last character, because the end offset is
                            // exclusive.
                            val spanEndPositions = computeSpanPosition(spanEnd - 1, widget, buffer, line)

                            val startLeftPos = spanStartPositions[1]
                            val endLeftPosition = spanEndPositions[1]

                            /**
                             * We will use the following values to determine if the span had been clicked:
                             * startLeftPos = The start x value of the span
                             * endLeftPosition = The end x value of the span
                             * x = The x value of where the user clicked
                             *
                             * We will also check to be sure we are on the same line by comparing
                             * line with spanStartPositions[0] and spanEndPositions[0]
                             */
                            if (startLeftPos <= x && endLeftPosition >= x) {
                                // A click counts only if the touch line lies between the span's
                                // start line and end line.
                                if (line >= spanStartPositions[0] && line <= spanEndPositions[0]) {
                                    link.onClick(widget)
                                    foundValidSpan = true
                                    break
                                }
                            }

                            // we won't find the first span at the end of the line with these same
                            // coordinates, so we need to keep track of the fact that we did
                            // not have a valid span to tap on and then initiate a call to onclick
                            // for the first span returned from the spans list
                            spanAtEndOfLine = spanAtEndOfLine or ((spanEnd > 0) && (endLeftPosition <= 0))
                        }

                        // if we found a span at the end of the line, call its onclick handler
                        if (!foundValidSpan) {
                            if ((spans.isNotEmpty() && spanAtEndOfLine)) {
                                spans[0].onClick(widget)
                            } else {
                                // if we did not have a valid span, notify the listener that no spans were clicked
                                if (noSpanListener != null) {
                                    noSpanListener!!.onNoSpanClicked(widget)
                                }
                                return super.onTouchEvent(widget, buffer, event)
                            }
                        }

                        return true
                    } else {
                        if (spans != null && spans.isNotEmpty()) {
                            // Plain text: the first span found at the offset handles the tap.
                            spans[0].onClick(widget)
                            return true
                        } else {
                            // if we did not have a valid span, notify the listener that no spans were clicked
                            if (noSpanListener != null) {
                                noSpanListener!!.onNoSpanClicked(widget)
                            }
                        }
                    }
                }

                moved = false
                widget.parent.requestDisallowInterceptTouchEvent(false)
            }
        }

        return super.onTouchEvent(widget, buffer, event)
    }

    interface NoSpanClickedListener {
        fun onNoSpanClicked(view: View)
    }

    class SpanOffsetComparator<T> : Comparator<T> {
        override fun compare(t: T, t2: T): Int {
            // Only RoundedTagSpan arrays may be sorted with this; any other type fails the cast.
            val span1 = t as RoundedTagSpan
            val span2 = t2 as RoundedTagSpan
            return compareValues(span1.startIndex, span2.startIndex)
        }
    }

    init {

        // Uses the application context, so the slop does not depend on which widget is used.
        this.touchSlop = ViewConfiguration.get(MstrApplication.getInstance().getApplicationContext()).scaledTouchSlop
    }
}
