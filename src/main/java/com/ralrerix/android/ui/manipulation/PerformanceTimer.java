/*
 * Times manipulations with one shared instance. start or reset records the start time, and report
 * stamps the end time and logs the elapsed milliseconds with the given type.
 */
package com.ralrerix.android.ui.manipulation;

import android.util.Log;

public class PerformanceTimer {
    private static final PerformanceTimer instance = new PerformanceTimer();
    private long startTime;
    private long endTime;
    private ManipulationType type;

    public static PerformanceTimer getInstance() {
        return instance;
    }

    public void start() {
        reset();
    }

    public void stamp() {
        this.endTime = System.currentTimeMillis();
    }

    public void reset() {
        this.startTime = System.currentTimeMillis();
    }

    /**
     * The time is measured from the latest start or reset, so repeated reports without one keep
     * measuring from the same start.
     */
    public void report(ManipulationType type) {
        this.type = type;
        stamp();
        Log.d("ManipulationPerformance", "*********** Manipulation Performance " + "***********");
        Log.d("ManipulationPerformance", this.type + " Time: " + (endTime - startTime) + " ms.");
    }
}
