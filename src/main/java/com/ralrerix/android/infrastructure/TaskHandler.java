/*
 * Base for handlers that run a request task and report its outcome to a caller-supplied listener
 * on the UI thread. storeAndFinish records the task as pending, maps it to the listener in static
 * maps shared by all subclasses, and executes it. When the task calls back, the subclass's
 * handleResult or handleError builds an options map and calls dispatchToHandler. That method looks
 * up the listener, posts dispatchResult to the UI thread and drops the mapping. The shared maps
 * are guarded by LOCK.
 */
package com.ralrerix.android.infrastructure;

import com.ralrerix.android.request.BaseRequestTask;
import com.ralrerix.android.request.RequestListener;
import com.ralrerix.android.keyboard.UiThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class TaskHandler implements RequestListener {
    /**
     * Static, so it tracks executing tasks across all subclasses; entries are removed after the
     * success or failure callback.
     */
    static ArrayList<BaseRequestTask> pendingTasks = new ArrayList<BaseRequestTask>(1);
    /**
     * Despite its name, this map holds the listener passed to storeAndFinish, keyed by task.
     */
    static HashMap<BaseRequestTask, Object> taskResults = new HashMap<BaseRequestTask, Object>(1);
    /**
     * A static lock, because the synchronized instance methods guard only one handler while the
     * maps are shared by all of them.
     */
    private static final Object LOCK = new Object();

    protected abstract void dispatchResult(Object listener, Map<String, Object> options);

    protected abstract void handleError(BaseRequestTask task, InfrastructureException ex);

    protected abstract void handleResult(BaseRequestTask task, Object result);

    private synchronized void addPendingTask(BaseRequestTask task) {
        synchronized (LOCK) {
            if (!pendingTasks.contains(task)) {
                pendingTasks.add(task);
            }
        }
    }

    private synchronized void storeResult(BaseRequestTask task, Object result) {
        synchronized (LOCK) {
            taskResults.put(task, result);
        }
    }

    private synchronized void removePendingTask(BaseRequestTask task) {
        synchronized (LOCK) {
            if (pendingTasks.contains(task)) {
                pendingTasks.remove(task);
            }
        }
    }

    /**
     * A task without a stored listener dispatches nothing. Because the mapping is removed after
     * posting, each stored task dispatches at most once.
     */
    protected synchronized void dispatchToHandler(BaseRequestTask task, final Map<String, Object> options) {
        final Object handler;
        synchronized (LOCK) {
            handler = taskResults.get(task);
        }
        if (handler != null) {
            UiThread.runOnUiThread(new Runnable() {
                public void run() {
                    TaskHandler.this.dispatchResult(handler, options);
                }
            });
            removeResult(task);
        }
    }

    private synchronized void removeResult(BaseRequestTask task) {
        synchronized (LOCK) {
            if (taskResults.containsKey(task)) {
                taskResults.remove(task);
            }
        }
    }

    /**
     * The listener is stored before execute, so a result that arrives quickly still finds it.
     */
    protected synchronized void storeAndFinish(BaseRequestTask task, Object result) {
        addPendingTask(task);
        storeResult(task, result);
        task.execute();
    }

    /**
     * A missing "success" key counts as failure.
     */
    protected boolean isSuccess(Map<String, Object> options) {
        return options.get("success") == null ? false : ((Boolean) options.get("success")).booleanValue();
    }

    @Override
    public void onRequestSucceeded(BaseRequestTask task, Object result) {
        // The result is handled before the task leaves the pending list.
        handleResult(task, result);
        removePendingTask(task);
    }

    @Override
    public void onRequestFailed(BaseRequestTask task, InfrastructureException ex) {
        handleError(task, ex);
        removePendingTask(task);
    }

    @Override
    public void onRequestProgress(BaseRequestTask task, long current, long total) {
    }

    @Override
    public void onRequestStart(BaseRequestTask task) {
    }

    @Override
    public void onRequestEnd(BaseRequestTask task) {
    }
}
