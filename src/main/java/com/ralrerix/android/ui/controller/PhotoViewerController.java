/*
 * Shows a PhotoViewerWidget in a widget slot, sized to the document controller's scaled view rect.
 */
package com.ralrerix.android.ui.controller;

import android.graphics.RectF;

import com.ralrerix.android.ui.view.Clearable;
import com.ralrerix.android.ui.view.multimedia.PhotoViewerWidget;
import com.ralrerix.android.utils.StyleUtils;

public class PhotoViewerController extends WidgetController {
    public PhotoViewerController(VisualizationController host) {
        super(host);
    }

    @Override
    public Clearable createWebView() {
        // createWebView must run before finishLayout, which casts the widgetView it creates.
        bounds = StyleUtils.rectToDpScaled(new RectF(documentController.getViewRect()), getController());
        widgetView = new PhotoViewerWidget(context, this);
        return widgetView;
    }

    @Override
    public void finishLayout() {
        ((PhotoViewerWidget)widgetView).resetPages();
    }
}
