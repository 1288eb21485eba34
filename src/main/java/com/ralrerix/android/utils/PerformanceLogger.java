/*
 * Logs how long a task took under TAG. start records the current time as both start points, and
 * stop logs the elapsed times and then resets them, so calling stop without an earlier start logs
 * nothing.
 */
package com.ralrerix.android.utils;

import android.util.Log;

public class PerformanceLogger {

    public static String TAG = "App Performance";

    private static long totalStartTime;
    private static long renderStartTime;
    private static boolean isRendering;

    public static void start(String Task, String Report) {
        Log.d(TAG, "=====================");
        Log.d(TAG, "Task: " + Task + ", Target: " + Report);
        renderStartTime = RelativeTimeFormatter.now();
        totalStartTime = renderStartTime;
    }

    private static void reset() {
        renderStartTime = 0;
        totalStartTime = 0;
        isRendering = false;
    }

    public static void stop() {
        // A zero start time means start has not been called since the last reset.
        if(renderStartTime != 0) {
            if (isRendering) {
                Log.d(TAG, "Rendering time: " + RelativeTimeFormatter.elapsedSince(renderStartTime) + "ms");
            }
            Log.d(TAG, "Total time: " + RelativeTimeFormatter.elapsedSince(totalStartTime) + "ms");
            Log.d(TAG, "current time:" + RelativeTimeFormatter.now());
        }
        reset();
    }
}
