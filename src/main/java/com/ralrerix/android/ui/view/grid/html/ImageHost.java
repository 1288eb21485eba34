/*
 * Callbacks an HtmlImageHandler needs from the view it draws into: registration for release, a
 * refresh after loading, resources, the base sizes for percentages, unit conversion, the
 * placeholder and the viewer controller.
 */
package com.ralrerix.android.ui.view.grid.html;

import android.content.res.Resources;
import android.graphics.Bitmap;

import com.ralrerix.android.ui.controller.ViewController;
import com.ralrerix.android.ui.view.grid.CellFormat;

public interface ImageHost {
    void addImageHandler(HtmlImageHandler handler);
    void refreshView();

    Resources getResources();

    CellFormat getCellFormats();

    Bitmap getFailedImagePlaceHolder();

    ViewController getViewerController();

    int getWidth();

    int getHeight();

    int toHorizontalPixels(int w);
    int toVerticalPixels(int h);
}
