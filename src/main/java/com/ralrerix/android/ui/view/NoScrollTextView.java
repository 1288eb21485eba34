/*
 * EditText that ignores vertical scroll offsets and can report only the text shown in its first
 * two lines.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.text.Layout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;

public class NoScrollTextView extends EditText {
    private static int MAX_VISIBLE_LINES = 2;

    /**
     * Returns "" before layout exists. With more than two lines it cuts at the end of the second
     * line, layout.getLineEnd(1); for example, three lines whose second line ends at offset 40
     * give the first 40 characters.
     */
    public String getVisibleText() {
        if (TextUtils.isEmpty(getText())) {
            return "";
        }
        Layout layout = getLayout();
        return layout != null ? getLineCount() > MAX_VISIBLE_LINES ? getText().toString().substring(0, layout.getLineEnd(MAX_VISIBLE_LINES - 1)) : getText().toString() : "";
    }

    // Vertical scrolling is suppressed; only horizontal offset is applied.
    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, 0);
    }

    public NoScrollTextView(Context context) {
        super(context);
    }

    public NoScrollTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public NoScrollTextView(Context context, AttributeSet attributeSet, int i10) {
        super(context, attributeSet, i10);
    }
}
