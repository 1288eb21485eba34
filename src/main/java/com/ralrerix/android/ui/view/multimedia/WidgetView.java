/*
 * Base RelativeLayout for multimedia widgets that keeps the Android context and the
 * WidgetController given at construction. It exposes that controller through a getter. It
 * implements Clearable, but its highlight, attach, refresh, detach and clearState hooks are all
 * empty, and touch dispatch goes straight to RelativeLayout. Calling any of these on a plain
 * WidgetView therefore has no effect beyond the default layout behaviour.
 */
package com.ralrerix.android.ui.view.multimedia;

import android.content.Context;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.ralrerix.android.ui.controller.WidgetController;
import com.ralrerix.android.ui.view.Clearable;

public class WidgetView extends RelativeLayout implements Clearable {

    protected Context context;

    /**
     * Not assigned here, so it remains null unless other code sets it.
     */
    protected RectF bounds;

    WidgetController widgetViewerController;

    public WidgetView(Context context, WidgetController controller) {
        super(context);
        this.context = context;
        this.widgetViewerController = controller;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    public WidgetController getWidgetViewerController() {
        return widgetViewerController;
    }

    public void setHighlighted(boolean selected) {
    }

    public void onAttach() {
    }

    public void onRefresh() {
    }

    public void onDetach() {

    }

    @Override
    public void clearState() {

    }
}
