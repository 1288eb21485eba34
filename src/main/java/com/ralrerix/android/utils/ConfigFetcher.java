/*
 * Downloads configuration text from a URL with a GET request (fromCache set) and returns the body
 * on success or null. Called on the main thread, it runs the request through an AsyncTask on a
 * shared executor and blocks until the task clears a shared fetching flag. Called on any other
 * thread, it runs the request directly.
 */
package com.ralrerix.android.utils;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;

import com.ralrerix.android.keyboard.TaskExecutor;
import com.ralrerix.android.network.ServerRequest;
import com.ralrerix.android.network.SynchronousHttpRequest;

import java.lang.ref.WeakReference;

public class ConfigFetcher {

    private boolean fetching;
    /**
     * A zero-length array used only as the monitor guarding fetching.
     */
    private int[] lock = new int[0];

    public static String fetchConfiguration(String configUrl, Activity activity) {
        ServerRequest req = new ServerRequest("", configUrl, "", "", "");
        req.fromCache = true;
        req.setMethod(ServerRequest.HttpMethod.GET);
        SynchronousHttpRequest conn = new SynchronousHttpRequest(req, activity);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            final ConfigFetcher fetcher = new ConfigFetcher();
            FetchTask task = new FetchTask(fetcher);
            synchronized (fetcher.lock) {
                // Set under the lock before the task starts, so the wait loop cannot miss the
                // task's clearing of the flag.
                fetcher.fetching = true;
            }
            task.executeOnExecutor(TaskExecutor.getExecutor(), conn);
            try {
                Log.d("MSTR Android", "Waiting to fetch new configuration...");
                synchronized (fetcher.lock) {
                    // The 500 ms timeout and the re-check of the flag cover spurious wakeups and a
                    // notify that fires before the wait begins.
                    do {
                        fetcher.lock.wait(500);
                    } while (fetcher.fetching);
                }
                if (conn.isSuccess()) {
                    // results is written before the flag is cleared under the same lock, so the
                    // value is visible here.
                    return task.results[0];
                }
            }
            catch (InterruptedException e) {
                Log.d("MSTR Android", "Interrupted fetching new configuration", e);
            }
        }
        else {
            String text = conn.executeAsString();
            if (conn.isSuccess()) {
                return text;
            }
        }
        return null;
    }

    private static class FetchTask extends AsyncTask<SynchronousHttpRequest, Void, Void> {

        private WeakReference<ConfigFetcher> owner;
        String[] results;

        private FetchTask(ConfigFetcher fetcher) {
            super();
            this.owner = new WeakReference<ConfigFetcher>(fetcher);
        }

        @Override
        protected Void doInBackground(SynchronousHttpRequest... connections) {
            ConfigFetcher fetcher = owner.get();
            if (fetcher == null) {
                return null;
            }
            results = new String[connections.length];
            for (int i = 0; i < connections.length; ++i) {
                results[i] = connections[i].executeAsString();
            }
            // Clearing the flag and notifying under the lock releases the waiting caller.
            synchronized (fetcher.lock) {
                fetcher.fetching = false;
                fetcher.lock.notifyAll();
                return null;
            }
        }
    }
}
