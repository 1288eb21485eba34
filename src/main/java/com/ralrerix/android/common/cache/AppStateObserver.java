package com.ralrerix.android.common.cache;

import android.content.Intent;

import com.ralrerix.android.LifecycleListener;

/**
 * Observes the app-level lifecycle (foreground, background, new launch intent, destroy) that
 * MstrApplication reports to its observers. NativeMainActivity registers the single instance while
 * the app runs and removes it when it is destroyed. Nothing in the app acts on these states yet.
 */
public class AppStateObserver implements LifecycleListener {

    private static final AppStateObserver instance = new AppStateObserver();

    private AppStateObserver() {
    }

    public static AppStateObserver getInstance() {
        return instance;
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
    }
}
