package com.ralrerix.android.dossier.ui.view.collaboration;

import android.content.Context;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.TextView;

/**
 * EditText that remembers the last caret position so a wrong selection can be put back during
 * state restore or when a listener vetoes it.
 */
public class CommentEditText extends EditText {
    int lastSelection = 0;
    boolean restoringState = false;
    SelectionChangedListener selectionListener;

    public CommentEditText(Context context) {
        super(context);
    }

    public CommentEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CommentEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override public void onRestoreInstanceState(Parcelable state) {
        // While this flag is set, onSelectionChanged and setText treat the calls as coming from
        // the restore.
        restoringState = true;
        // when android restore the state, the selection may be set to the wrong place
        super.onRestoreInstanceState(state);
        restoringState = false;
    }

    @Override protected void onSelectionChanged(int selStart, int selEnd) {
        // During restore, a 0/0 selection is replaced by the remembered caret, and super is not
        // notified.
        if (restoringState && selStart == 0 && selEnd == 0) {
            setSelection(lastSelection);
            return;
        }
        if (selectionListener != null) {
            // The listener may veto a selection. The caret then returns to the last collapsed
            // position, or to the end of a text that has since become shorter.
            if (selectionListener.shouldInterceptSelection(selStart, selEnd)) {
                setSelection(Math.min(lastSelection, length()));
                return;
            }
        }

        // Only collapsed selections are stored, so a range never becomes lastSelection.
        if (selStart == selEnd) {
            lastSelection = selStart;
        }
        super.onSelectionChanged(selStart, selEnd);
    }

    @Override public void setText(final CharSequence text, TextView.BufferType type) {
        // Empty text set during restore is ignored so the current content survives.
        if (restoringState && TextUtils.isEmpty(text)) {
            return;
        }
        super.setText(text, type);
    }

    public void setOnSelectionChangedListener(SelectionChangedListener listener) {
        selectionListener = listener;
    }

    public interface SelectionChangedListener {
        boolean shouldInterceptSelection(int start, int end);
    }
}
