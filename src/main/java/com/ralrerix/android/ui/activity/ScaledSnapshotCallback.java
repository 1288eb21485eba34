/*
 * Requests a snapshot once the map page is ready. The scale factors, the shared bitmap array and
 * the page are read by ScaledSnapshotBitmapCallback, which stores the scaled result.
 */
package com.ralrerix.android.ui.activity;

import android.util.SparseArray;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

class ScaledSnapshotCallback implements OnMapReadyCallback {
    final float scaleX;
    final float scaleY;
    /**
     * Shared across pages; each page adds one entry keyed by its fragment id.
     */
    final SparseArray bitmaps;
    final SupportMapFragment page;

    ScaledSnapshotCallback(DocumentViewerActivity activity, float scaleX, float scaleY, SparseArray bitmaps, SupportMapFragment page) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.bitmaps = bitmaps;
        this.page = page;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        map.snapshot(new ScaledSnapshotBitmapCallback(this));
    }
}
