/*
 * Unscaled counterpart of ScaledSnapshotCallback. When the map page is ready it asks for a
 * snapshot, and SnapshotBitmapCallback puts the bitmap into the shared array under this page's id.
 */
package com.ralrerix.android.ui.activity;

import android.util.SparseArray;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

class SnapshotCaptureCallback implements OnMapReadyCallback {
    final SupportMapFragment page;
    final SparseArray bitmaps;

    SnapshotCaptureCallback(DocumentViewerActivity activity, SparseArray bitmaps, SupportMapFragment page) {
        this.bitmaps = bitmaps;
        this.page = page;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        map.snapshot(new SnapshotBitmapCallback(this));
    }
}
