/*
 * Waits until every page in pages has a snapshot in the shared bitmap array, then merges them on
 * the UI thread with FragmentBitmapMergeTask. If the thread is interrupted while waiting, it falls
 * back to the first snapshot already present, delivered through BitmapResultTask. When no snapshot
 * is present yet, it falls back to the activity's captureAndDeliver.
 */
package com.ralrerix.android.ui.activity;

import android.graphics.Bitmap;
import android.util.Log;
import android.util.SparseArray;

import java.util.List;

class WholeDocumentBitmapTask implements Runnable {
    final DocumentViewerActivity activity;
    final SparseArray bitmaps;
    final List pages;
    final Bitmap[] results;
    final DocumentViewerActivity.BitmapCallback callback;
    final float scaleX;
    final float scaleY;

    WholeDocumentBitmapTask(DocumentViewerActivity activity, SparseArray bitmaps, List pages, Bitmap[] results, DocumentViewerActivity.BitmapCallback callback, float scaleX, float scaleY) {
        this.activity = activity;
        this.bitmaps = bitmaps;
        this.pages = pages;
        this.results = results;
        this.callback = callback;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    @Override
    public void run() {
        Log.i("DocumentView", "starting new runnable");
        int recovered = 0;

        // Wait until every page has delivered its snapshot
        while (this.bitmaps.size() < this.pages.size()) {
            try {
                // Polls every 100 ms and leaves the loop only when the counts match or the thread
                // is interrupted.
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                Log.e("DocumentView", "getWholeDocumentBitmap interrupted");
                boolean found = false;

                Bitmap bitmap;
                for (int index = 0; index < this.bitmaps.size(); ++index) {
                    if ((bitmap = (Bitmap) this.bitmaps.valueAt(index)) != null) {
                        found = true;
                        this.results[0] = bitmap;
                        // Clearing the array drops the other snapshots, so the result holds this
                        // one page only.
                        this.bitmaps.clear();
                        break;
                    }
                }

                if (!found) {
                    this.activity.captureAndDeliver(this.callback, this.scaleX, this.scaleY, this.results);
                    return;
                }

                // Marks the partial result so the merge step is skipped and only the callback path
                // runs.
                recovered = 1;
                break;
            }
        }

        if (recovered == 0) {
            this.activity.runOnUiThread(new FragmentBitmapMergeTask(this));
        } else if (this.callback != null) {
            this.activity.runOnUiThread(new BitmapResultTask(this));
        }

    }
}
