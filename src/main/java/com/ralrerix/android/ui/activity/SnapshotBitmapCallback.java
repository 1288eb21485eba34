/*
 * Stores an unscaled map snapshot in the shared array under the page fragment's id, the entry that
 * WholeDocumentBitmapTask waits for.
 */
package com.ralrerix.android.ui.activity;

import android.graphics.Bitmap;

import com.google.android.gms.maps.GoogleMap;

class SnapshotBitmapCallback implements GoogleMap.SnapshotReadyCallback {
    final SnapshotCaptureCallback snapshot;

    SnapshotBitmapCallback(SnapshotCaptureCallback snapshot) {
        this.snapshot = snapshot;
    }

    @Override
    public void onSnapshotReady(Bitmap bitmap) {
        this.snapshot.bitmaps.put(this.snapshot.page.getId(), bitmap);
    }
}
