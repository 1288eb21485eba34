/*
 * Runs once WholeDocumentBitmapTask has a snapshot for every map page. It merges each page's
 * snapshot into one bitmap, empties the shared collections and reports the result to the callback.
 */
package com.ralrerix.android.ui.activity;

import android.graphics.Bitmap;

import com.google.android.gms.maps.SupportMapFragment;

import java.util.Iterator;

class FragmentBitmapMergeTask implements Runnable {
    final WholeDocumentBitmapTask task;

    FragmentBitmapMergeTask(WholeDocumentBitmapTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        Iterator iterator = this.task.pages.iterator();

        while (iterator.hasNext()) {
            Integer pageId = (Integer) iterator.next();
            SupportMapFragment page = (SupportMapFragment) this.task.activity.getSupportFragmentManager().findFragmentById(pageId);
            Bitmap bitmap = (Bitmap) this.task.bitmaps.get(pageId);
            // Each page's view and snapshot are overlaid onto the running result, so results[0]
            // accumulates every page in list order.
            this.task.results[0] = this.task.activity.overlayBitmaps(page.getView(), bitmap, this.task.results[0]);
            this.task.bitmaps.put(pageId, (Object) null);
            // The array entry is nulled before recycling, so the array no longer refers to a
            // recycled bitmap.
            bitmap.recycle();
        }

        this.task.bitmaps.clear();
        this.task.pages.clear();
        DocumentViewerActivity.BitmapCallback callback;
        if ((callback = this.task.callback) != null) {
            callback.onBitmapReady(this.task.results[0]);
        }

    }
}
