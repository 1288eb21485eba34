package com.ralrerix.android.ui.controller;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the map controllers whose map updates are active (GoogleMapController.resumeMapUpdates
 * registers, pauseMapUpdates and onChanged unregister).
 */
public class MapListenerRegistry {
    private static final MapListenerRegistry INSTANCE = new MapListenerRegistry();

    private final List<GoogleMapController> controllers = new ArrayList<GoogleMapController>();

    public static MapListenerRegistry getInstance() {
        return INSTANCE;
    }

    public synchronized void register(GoogleMapController controller) {
        if (controller != null && !controllers.contains(controller)) {
            controllers.add(controller);
        }
    }

    public synchronized void unregister(GoogleMapController controller) {
        controllers.remove(controller);
    }

    public synchronized void unregisterAll() {
        controllers.clear();
    }
}
