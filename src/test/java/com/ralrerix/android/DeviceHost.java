package com.ralrerix.android;

import android.app.ActivityManager;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Debug;

import androidx.core.app.JobIntentService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowJobScheduler;

/**
 * The device's job scheduler, for the device jobs: keeps the work the app enqueues for its
 * JobIntentServices and runs it when the test says.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class DeviceHost extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    private static final List<Object[]> work = new ArrayList<>();

    @Override
    @Implementation
    public int enqueue(JobInfo job, JobWorkItem item) {
        synchronized (work) {
            work.add(new Object[] {job.getService().getClassName(), item.getIntent()});
        }
        return super.enqueue(job, item);
    }

    /** Drops the work queues JobIntentService keeps across tests, which hold an earlier test's scheduler. */
    public static void reset() throws Exception {
        Field queues = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        queues.setAccessible(true);
        ((Map<?, ?>) queues.get(null)).clear();
        synchronized (work) {
            work.clear();
        }
    }

    /** Runs the queued work of one service, as the scheduler's job does; returns the intents run. */
    public static List<Intent> run(Class<? extends JobIntentService> service) throws Exception {
        List<Intent> run = new ArrayList<>();
        synchronized (work) {
            work.removeIf(w -> w[0].equals(service.getName()) && run.add((Intent) w[1]));
        }
        JobIntentService s = Robolectric.buildService(service).create().get();
        Method handle = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        handle.setAccessible(true);
        for (Intent i : run) {
            handle.invoke(s, i);
        }
        return run;
    }

    /**
     * The device's activity manager, which also reports each process's memory, as a device does (the viewer
     * checks it before it caches a layout); set for every test in robolectric.properties.
     */
    @Implements(ActivityManager.class)
    public static class Memory extends ShadowActivityManager {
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
}
