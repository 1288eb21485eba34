package com.ralrerix.android.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.ralrerix.android.MstrApplication;

/**
 * The 1x1 view that the startup screen adds over its content; it holds the application it was
 * added for.
 */
public class StartupOverlayView extends View {
    public MstrApplication app;

    public StartupOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
