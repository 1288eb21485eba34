package com.ralrerix.android.ui.activity;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/** The device's activity manager, which also reports each process's memory (the viewer checks it before caching a layout). */
@Implements(ActivityManager.class)
public class ViewerHost extends ShadowActivityManager {
    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
        Debug.MemoryInfo[] out = new Debug.MemoryInfo[pids.length];
        for (int i = 0; i < pids.length; i++) {
            out[i] = new Debug.MemoryInfo();
            Debug.getMemoryInfo(out[i]);
        }
        return out;
    }
}
