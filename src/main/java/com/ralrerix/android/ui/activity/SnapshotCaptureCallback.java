package com.ralrerix.android.ui.activity;

import android.util.SparseArray;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.h_2;

/**
 * Takes a full-size snapshot once the map is ready; the activity argument is not kept.
 */
class SnapshotCaptureCallback implements OnMapReadyCallback {
    final h_2 page;
    final SparseArray bitmaps;

    SnapshotCaptureCallback(DocumentViewerActivity activity, SparseArray bitmaps, h_2 page) {
        this.bitmaps = bitmaps;
        this.page = page;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        map.snapshot(new SnapshotBitmapCallback(this));
    }
}
