package com.ralrerix.android.network;

/**
 * Marker interface.
 */
public interface NetworkMarker {
}
