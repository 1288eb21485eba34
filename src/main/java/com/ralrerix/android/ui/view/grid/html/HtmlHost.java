/*
 * Contract a grid cell meets for an HTML view: it supplies the markup, the parent size, unit
 * conversion, gravity, formats, placeholder and controllers, and receives the built view through
 * attachView.
 */
package com.ralrerix.android.ui.view.grid.html;

import android.graphics.Bitmap;

import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.controller.ViewController;
import com.ralrerix.android.ui.view.grid.CellFormat;

public interface HtmlHost {
    String getHtmlString();

    void attachView(HtmlView host);

    int getParentWidth();
    int getParentHeight();

    int toHorizontalPixels(int w);
    int toVerticalPixels(int h);
    int getGravity();
    
    Commander getCommander();
    
    CellFormat getCellFormats();

    Bitmap getFailedImagePlaceHolder();

    ViewController getViewerController();
}
