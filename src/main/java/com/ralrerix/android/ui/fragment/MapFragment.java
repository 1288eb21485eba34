/*
 * Wraps the Maps SDK's SupportMapFragment so that a single listener is told when the map is ready.
 */
package com.ralrerix.android.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

public class MapFragment extends SupportMapFragment {
    private MapFragment.MapReadyListener mapListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The map is requested each time the view is created. The listener is read only when the
        // map arrives, so it may be set after onCreateView; if none is set, the callback is
        // dropped.
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                if (MapFragment.this.mapListener != null) {
                    MapFragment.this.mapListener.onMapReady(googleMap);
                }
            }
        });

        return view;
    }

    public void setMapListener(MapFragment.MapReadyListener listener) {
        mapListener = listener;
    }

    public interface MapReadyListener {
        void onMapReady(GoogleMap map);
    }
}
