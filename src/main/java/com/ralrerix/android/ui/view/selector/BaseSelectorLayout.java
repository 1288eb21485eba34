/*
 * Base for selector layouts that can collapse a content view and report selection changes to one
 * registered listener. Subclasses assign contentView and call setContentHidden and
 * notifySelectionListener themselves; the expanded flag mirrors the last hidden state passed in.
 */
package com.ralrerix.android.ui.view.selector;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public abstract class BaseSelectorLayout extends LinearLayout {

    public interface NewSelectionListener {
        void onSelectionChanged();
    }

    private NewSelectionListener selectionListener;

    protected boolean expanded;
    protected View contentView;

    public BaseSelectorLayout(Context context) {
        this(context, null);
    }

    public BaseSelectorLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseSelectorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * expanded is updated even when contentView is still null, so the flag is already correct when
     * a content view is assigned later.
     */
    protected final void setContentHidden(boolean hidden) {
        expanded = !hidden;

        if (contentView != null) {
            contentView.setVisibility(hidden ? GONE : VISIBLE);
        }

        invalidate();
    }

    public void setOnCalNewSelectionListener(NewSelectionListener listener) {
        selectionListener = listener;
    }

    protected void notifySelectionListener() {
        if (selectionListener != null) {
            selectionListener.onSelectionChanged();
        }
    }

}
