/*
 * Declares the operations a web view offers when it hosts a widget. WebAppInterface casts its
 * WebView to this type and reads the project id, style name and key, model JSON and widget key
 * through getWidgetViewerController.
 */
package com.ralrerix.android.ui.view.webbridge;

import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.ui.controller.WidgetController;

/**
 * The interface represents the host of the {@link WebAppInterface}.
 */
public interface WidgetViewerHost {

    /**
     * The only member WebAppInterface calls. If the web view does not implement this interface,
     * getCurrentProjectId catches the failed cast and falls back to an empty id, while the other
     * widget getters let the exception reach the caller.
     */
    WidgetController getWidgetViewerController();

    void resetWidget();

    void clearWidget();

    void refreshWidget();

    void closeWidget();

    void showWidgetDialog(String publishingObjId, String publishingId, String objId, String callback, String title, String subtitle) ;

    void setWidgetVisibility(String publishingObjId, int objType, String publishingId, boolean showLabels) ;

    void showWidgetError(int objType, String objId, boolean authRequired, String service, String action, int objSubtype) throws InfrastructureException ;

    void setWidgetState(boolean showAsPopup, String keys, String callback) ;

    void renderVisualization(String objId, int objType, String title, String callback, boolean showAsPopup, int x, int y, int width, int height) ;

    void updateWidgetSize(String objId, int objType, int width, int height) ;

    void loadWidgetData(String objId, String action, String callBack) throws InfrastructureException ;

}
