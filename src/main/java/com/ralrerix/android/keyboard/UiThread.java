/*
 * Routes runnables to the main thread through one Handler bound to the main looper, which works
 * from any calling thread.
 */
package com.ralrerix.android.keyboard;

import android.os.Handler;
import android.os.Looper;

public class UiThread {

    private static Handler mainHandler = new Handler(Looper.getMainLooper());


    public static void runOnUiThreadIf(boolean condition, Runnable r) {
        if (condition) {
            runOnUiThread(r);
        }
    }

    /**
     * On the main thread, r runs synchronously before this returns. From any other thread, it is
     * queued and runs later.
     */
    public static void runOnUiThread(Runnable r) {
        if (r != null) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                r.run();
            } else {
                mainHandler.post(r);
            }
        }
    }

    /** Always queued behind pending main-thread messages, even when called on the main thread. */
    public static void post(Runnable r) {
        postDelayed(r, 0);
    }

    public static void postDelayed(Runnable r, long delay) {
        if (r != null) {
            mainHandler.postDelayed(r, delay);
        }
    }

    /**
     * Drops pending posts of r that have not yet run, including those queued by runOnUiThread.
     */
    public static void removeCallbacks(Runnable r) {
        if (r != null) {
            mainHandler.removeCallbacks(r);
        }
    }
}
