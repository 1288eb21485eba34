package com.ralrerix.android.ui.view;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Horizontal row holding the tab views of a BaseTabLayout.
 */
public class TabStrip extends LinearLayout {

    public TabStrip(Context context) {
        super(context);
        setOrientation(LinearLayout.HORIZONTAL);
    }
}
