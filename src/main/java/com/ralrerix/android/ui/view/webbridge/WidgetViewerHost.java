package com.ralrerix.android.ui.view.webbridge;

import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.ui.controller.WidgetController;

/**
 * The interface represents the host of the {@link WebAppInterface}.
 */
public interface WidgetViewerHost {

    WidgetController getWidgetViewerController();

    void refreshContent();

    void reloadContent();

    void resetSelection();

    void closeContent();

    void openPublishing(String publishingObjId, String publishingId, String objId, String callback, String title, String subtitle) ;

    void showPublishing(String publishingObjId, int objType, String publishingId, boolean showLabels) ;

    void openObject(int objType, String objId, boolean authRequired, String service, String action, int objSubtype) throws InfrastructureException ;

    void requestKeys(boolean showAsPopup, String keys, String callback) ;

    void showObject(String objId, int objType, String title, String callback, boolean showAsPopup, int x, int y, int width, int height) ;

    void resizeObject(String objId, int objType, int width, int height) ;

    void performAction(String objId, String action, String callBack) throws InfrastructureException ;

}
