/*
 * Movement method that makes clickable spans in a TextView respond to taps: a press selects the
 * span's text, a release runs its onClick, and a touch away from any span clears the selection and
 * is not consumed. One shared instance is created lazily.
 */
package com.ralrerix.android.ui.view.grid.html;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public class HtmlLinkMovementMethod extends LinkMovementMethod {

    private static HtmlLinkMovementMethod Instance;

    public static MovementMethod getInstance() {
        if (Instance == null)
            Instance = new HtmlLinkMovementMethod();

        return Instance;
    }


    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            int action = event.getAction();

            if (action == MotionEvent.ACTION_UP ||
                action == MotionEvent.ACTION_DOWN) {
                int x = (int) event.getX();
                int y = (int) event.getY();

                // Touch coordinates become layout coordinates by removing the padding and adding
                // the scroll offset, so the hit line and character offset match what is drawn.
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();

                x += widget.getScrollX();
                y += widget.getScrollY();

                Layout layout = widget.getLayout();

                // Before the first layout there is nothing to hit, so the touch is not consumed.
                if(layout == null)
                    return false;

                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);

                // When spans overlap at the offset, only the first one returned is used.
                ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

                if (link.length != 0) {
                    if (action == MotionEvent.ACTION_UP) {
                        link[0].onClick(widget);
                    } else if (action == MotionEvent.ACTION_DOWN) {
                        Selection.setSelection(buffer,
                                buffer.getSpanStart(link[0]),
                                buffer.getSpanEnd(link[0]));
                    }
                    return true;
                } else {
                    Selection.removeSelection(buffer);

                    return false;
                }
            }

            return false;
    }
}
