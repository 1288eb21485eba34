/* Plain stand-in for the Google Analytics tracker (see GoogleAnalytics): hits go to the log. */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private String screenName;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> all = new HashMap<>(hit);
        if (screenName != null) {
            all.put("screen", screenName);
        }
        Log.d("GoogleAnalytics", "hit " + all);
    }
}
