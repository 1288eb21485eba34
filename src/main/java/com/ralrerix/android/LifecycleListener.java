package com.ralrerix.android;

import android.content.Intent;

/**
 * LifecycleListener contains the lifecycle callbacks for components.
 */
public interface LifecycleListener {
    public void onResume();
    /**
     * Receives an Intent delivered to a component that is already running.
     */
    public void onNewIntent(Intent intent);
    public void onPause();
    public void onDestroy();
}
