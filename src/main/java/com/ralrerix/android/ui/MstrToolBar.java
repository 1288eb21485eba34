/*
 * A Toolbar that, when its parent is the activity content frame and overlay is off, moves its
 * sibling views down by its own height while visible and back up when hidden. Overlay comes from a
 * styled attribute or from setOverlay. Margins are recomputed when visibility really changes and
 * after every layout pass of the toolbar. Visibility changes also notify the registered listeners.
 */
package com.ralrerix.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import com.ralrerix.android.R;

import java.util.ArrayList;

public class MstrToolBar extends Toolbar {
    /**
     * When true the toolbar floats over the content and sibling margins are left alone.
     */
    private boolean overlay = false;

    public interface VisibilityListener {
        void onVisibilityChanged(boolean visible);
    }
    /**
     * Guarded by synchronizing on the list itself, and it holds no null or duplicate entries.
     */
    ArrayList<VisibilityListener> listeners = new ArrayList<>();

    public MstrToolBar(Context c) {
        this(c, null);
    }

    public MstrToolBar(Context c, AttributeSet attr) {
        super(c, attr);

        initAttributes(c, attr);
    }

    public MstrToolBar(Context c, AttributeSet attr, int defStyle) {
        super(c, attr, defStyle);

        initAttributes(c, attr);
    }

    // Notifies the registered listeners that the toolbar was shown or hidden
    private void notifyVisibility(boolean visible) {
        // Listeners run in registration order while the lock is held.
        synchronized (listeners) {
            for (VisibilityListener l : listeners) {
                l.onVisibilityChanged(visible);
            }
        }
    }

    public void addListener(VisibilityListener l) {
        if (l == null) {
            return;
        }

        synchronized (listeners) {
            if (!listeners.contains(l)) {
                listeners.add(l);
            }
        }
    }

    public void removeListener(VisibilityListener l) {
        synchronized (listeners) {
            listeners.remove(l);
        }
    }

    /**
     * Margins are not adjusted here, so the new value takes effect at the next visibility or
     * layout change.
     */
    public void setOverlay(boolean enable) {
        overlay = enable;
    }

    @Override
    public void setVisibility(int visibility) {
        int oldVisibility = getVisibility();

        super.setVisibility(visibility);

        // Setting the same value again skips both the margin shift and the notification.
        if (oldVisibility != visibility) {
            boolean toolbarVisible = visibility == VISIBLE;
            adjustContentMargins(toolbarVisible);
            notifyVisibility(toolbarVisible);
        }
    }

    /**
     * The threshold test keeps repeated calls from stacking. With a height of 56 and a child
     * margin of 0, showing gives 56. A later show sees 56, which is not below 56, so nothing
     * changes, and hiding returns the margin to 0.
     */
    private void adjustContentMargins(boolean bFront)
    {

        ViewGroup contentView = null;
        if (getParent() != null) {
            contentView = (ViewGroup) this.getParent();
        }
        if (contentView != null) {
            int idContent = contentView.getId();
            if (idContent == android.R.id.content && !overlay) {
                int toolbarHeight = getHeight();

                // move the position of all child views in content, except the toolbar
                int count = contentView.getChildCount();
                for (int i=0; i<count; i++) {
                    View child = contentView.getChildAt(i);
                    // Every child of the content frame must use margin layout params, or this cast
                    // throws.
                    MarginLayoutParams lpChild = (MarginLayoutParams)child.getLayoutParams();
                    int childMarginTop = lpChild.topMargin;

                    if (child != this) {
                        if (bFront && childMarginTop < toolbarHeight || !bFront && childMarginTop >= toolbarHeight) {
                            int finalTopValue = bFront ? (childMarginTop + toolbarHeight) : (childMarginTop - toolbarHeight);
                            lpChild.topMargin = finalTopValue;
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the overlay attribute and registers the layout listener.
     * @param context   the context
     */
    private void initAttributes(Context context, AttributeSet attrs) {
        // Toolbars created without attributes start with overlay off.
        if (context != null && attrs != null) {
            TypedArray attr = context.getTheme().obtainStyledAttributes(attrs, R.styleable.MstrToolBar, 0, 0);
            overlay = attr.getBoolean(R.styleable.MstrToolBar_toolbar_overlay, false);
            attr.recycle();
        }

        registerLayoutListener();
    }

    /**
     * recalculates the top margin of the other content views on every layout change
     */
    View.OnLayoutChangeListener layoutChangeListener=new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View view, int i, int i1, int i2, int i3,
                                   int i4, int i5, int i6, int i7) {
            // The constructor-time height is still 0, so margins are first applied once a layout
            // gives the toolbar its real height.
            adjustContentMargins(getVisibility() == View.VISIBLE);
        }
    };

    private void registerLayoutListener() {
        // Removing first keeps the listener attached only once.
        removeOnLayoutChangeListener(layoutChangeListener);
        addOnLayoutChangeListener(layoutChangeListener);
    }

}
