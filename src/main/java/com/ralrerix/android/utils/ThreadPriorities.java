package com.ralrerix.android.utils;

import android.os.Process;

public class ThreadPriorities {

    /**
     * Applies only to the calling thread and takes Android Process priority values.
     */
    public static void setThreadPriority(int priority){
        Process.setThreadPriority(priority);
    }

}
