/*
 * Plain stand-in for Google Analytics (com.google.android.gms:play-services-analytics): the only
 * served version (8.4.0) is built against a Play services base that the other Play services and
 * Firebase libraries here can't load with. Analytics is a host service: trackers log their hits.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** A tracker for the configuration in the given xml resource. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }

    /** Trackers write each hit as it is sent, so none are held back to dispatch. */
    public void dispatchLocalHits() {
    }

    public void reportActivityStart(Activity activity) {
        Log.d("GoogleAnalytics", "start " + activity.getClass().getSimpleName());
    }

    public void reportActivityStop(Activity activity) {
        Log.d("GoogleAnalytics", "stop " + activity.getClass().getSimpleName());
    }
}
