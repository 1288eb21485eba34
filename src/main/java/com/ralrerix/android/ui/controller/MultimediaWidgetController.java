/*
 * Drives a multimedia widget: it creates the DataWidget view, builds a MediaListModel once pages
 * load, and manages file downloads for selected items. At most three downloads run at once;
 * further selections wait in a first-in, first-out queue and start as running ones are released.
 * The controller registers itself with the application when the view is created, and in onChanged
 * it cancels downloads and unregisters. When a file is opened it records the path and waits for a
 * toolbar result to report that viewing has finished.
 */
package com.ralrerix.android.ui.controller;

import android.graphics.RectF;
import android.util.Log;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.view.Clearable;
import com.ralrerix.android.ui.view.multimedia.DataWidget;
import com.ralrerix.android.ui.view.multimedia.MediaFileOpener;
import com.ralrerix.android.ui.view.multimedia.MediaListModel;
import com.ralrerix.android.utils.StyleUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultimediaWidgetController extends WidgetController implements DocumentViewerActivity.StringCallback {
    /**
     * Null until onPagesLoaded; the selection and download methods read items from it without a
     * check.
     */
    private MediaListModel viewer;
    private List<MediaFileOpener> pendingSelections = new ArrayList<MediaFileOpener>();
    private List<MediaFileOpener> selectedElements = new ArrayList<MediaFileOpener>();
    /**
     * Number of downloads started and not yet released; addSelection keeps it at 3 or below.
     */
    private int selectedCount = 0;
    /**
     * Holds the path given to startViewFile, which onResult reports.
     */
    private String fileName;

    public MultimediaWidgetController(VisualizationController contoller) {
        super(contoller);
    }

    public boolean hasPrevious() {
        return viewer.isEmpty();
    }

    public String getFileName() {
        return viewer != null ? viewer.getErrorMessage() : null;
    }

    public boolean isEnabled() {
        return viewer.isRequiredColumnsFound();
    }

    /**
     * The widget's colour theme from its properties (the "theme" value the photo uploader passes
     * on as well): 0 light, 1 dark. 0 until the layout properties are read.
     */
    public int getTheme() {
        if (layoutInfo == null || layoutInfo.isNull()) {
            return 0;
        }
        return layoutInfo.getIntOr("theme", 0);
    }

    public MediaListModel getViewer() {
        return viewer;
    }

    /** False until the widget's pages have loaded (an attach may come first). */
    public boolean isFull() {
        return viewer != null && viewer.isLoaded();
    }

    @Override
    public void handleEvent(HashMap<String, Object> keys) {
        super.handleEvent(keys);
    }

    public void toggleSelection(MediaFileOpener opener) {
        int position = opener.getPosition();
        Map<String, String> itemData = viewer.getItem(position);
        // A queued opener is only dequeued; one that is not queued is treated as running, so its
        // download is cancelled and its slot handed on.
        if (pendingSelections.contains(opener)) {
            pendingSelections.remove(opener);
        } else {
            opener.cancelDownload(itemData);
            releaseSelection(opener);
        }
    }

    @Override
    public void onChanged() {
        // Downloads are cancelled and the callback registered in createWebView is removed before
        // the base class handles the change.
        cancelDownloads();
        MstrApplication.getInstance().unregisterCallback(this);
        super.onChanged();
    }

    @Override
    public Clearable createWebView() {
        // Widget bounds are the document view rectangle scaled to dp.
        bounds = StyleUtils.rectToDpScaled(new RectF(documentController.getViewRect()), getController());
        widgetView = null;
        // A new DataWidget is made on each call, and the controller registers for application
        // callbacks each time.
        widgetView = new DataWidget(context, this);
        MstrApplication.getInstance().registerCallback(this);
        return widgetView;
    }

    @Override
    public void onPagesLoaded() {
        // The model is built from the loaded pages and loaded at once; isFull reports its load
        // state.
        viewer = new MediaListModel(pager);
        viewer.load();
    }

    @Override
    public void prepareLayout() {
    }

    @Override
    public void finishLayout() {
        super.finishLayout();
        onShownExtra();
    }

    public void onShownExtra() {
    }

    @Override
    public void applySizeChange() {
        refreshIfSizeChanged();
    }

    public void cancelDownloads() {
        // Only running downloads are cancelled; queued openers are dropped without a cancel.
        for (MediaFileOpener opener : this.selectedElements) {
            int position = opener.getPosition();
            Map<String, String> itemData = viewer.getItem(position);
            opener.cancelDownload(itemData);
        }

        selectedElements.clear();
        pendingSelections.clear();
        selectedCount = 0;
    }

    public void refreshIfSizeChanged() {
        if (this.sizeChanged) {
            this.widgetView.onRefresh();
        }
    }

    public void addSelection(MediaFileOpener opener) {
        // Example: four selections in a row start three downloads (count 3) and queue the fourth.
        if (selectedCount < 3) {
            selectedElements.add(opener);
            int position = opener.getPosition();
            Map<String, String> itemData = viewer.getItem(position);
            opener.startDownload(itemData);
            selectedCount++;
        } else {
            pendingSelections.add(opener);
        }
    }

    public void releaseSelection(MediaFileOpener opener) {
        // The count drops even when the opener is not in the running list.
        selectedCount--;

        if (selectedElements.contains(opener)) {
            selectedElements.remove(opener);
        }

        // The oldest queued opener, at index 0, takes the freed slot: with count 3 and one queued,
        // a release lowers the count to 2, and starting the queued download brings it back to 3.
        if (!pendingSelections.isEmpty()) {
            MediaFileOpener lastElement = pendingSelections.get(0);
            if (lastElement != null) {
                selectedElements.add(lastElement);
                int position = lastElement.getPosition();
                Map<String, String> itemData = viewer.getItem(position);
                lastElement.startDownload(itemData);

                selectedCount++;

                pendingSelections.remove(0);
            }
        }
    }

    public void startViewFile(String path, String fileName, String mimeType) {
        this.fileName = path;

        if (getCommander().getToolbarHost() != null) {
            // Registers for toolbar result 11 so that onResult can report the stored path.
            getCommander().getToolbarHost().registerCallback(String.valueOf(11), this);
        }
    }

    @Override
    public void onResult(String result) {
        try {
            // A failed report is only logged.
            RequestHelper.doneViewingContent(MstrApplication.getInstance(), fileName);
        } catch (InfrastructureException e) {
            Log.v("MultimediaWidget", "doneViewFile failed");
        }
    }
}
