/*
 * Receives a map snapshot, scales it by the owning callback's factors and stores it in the shared
 * array under the page fragment's id. WholeDocumentBitmapTask counts these entries while it waits.
 */
package com.ralrerix.android.ui.activity;

import android.graphics.Bitmap;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;

class ScaledSnapshotBitmapCallback implements GoogleMap.SnapshotReadyCallback {
    final ScaledSnapshotCallback callback;

    ScaledSnapshotBitmapCallback(ScaledSnapshotCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSnapshotReady(Bitmap bitmap) {
        // Each side is scaled and rounded separately, e.g. a width of 1080 at 0.5 gives 540.
        int width = Math.round((float) bitmap.getWidth() * this.callback.scaleX);
        int height = Math.round((float) bitmap.getHeight() * this.callback.scaleY);
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, false);
        this.callback.bitmaps.put(this.callback.page.getId(), scaled);
        Log.i("DocumentView", "put bitmap, size：" + scaled.getWidth() + ", " + scaled.getHeight());
    }
}
