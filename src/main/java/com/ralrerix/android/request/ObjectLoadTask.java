/*
 * Loads one object synchronously. run starts an asynchronous dossier or export task with itself as
 * the listener, then blocks on its own monitor until a callback or cancellation releases it.
 * Callbacks are forwarded to the descriptor's listener only while this task is not cancelled.
 * Success, failure and end callbacks, as well as cancel, go through notifyWaiters, which finishes
 * the task if it is still running and wakes the waiting thread.
 */
package com.ralrerix.android.request;

import com.ralrerix.android.config.Project;
import com.ralrerix.android.dossier.model.Page;
import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.utils.logging.MstrLog;

import java.util.Map;

public class ObjectLoadTask extends CancelableRunnable implements RequestListener {

    private Project project;

    /**
     * Returned by getDescriptor when no descriptor was given: type 1, an empty id and no callback.
     */
    private static final ObjectDescriptor EMPTY_DESCRIPTOR = new ObjectDescriptor() {

        @Override
        public RequestListener getCallback() {
            return null;
        }

        @Override
        public String getId() {
            return "";
        }

        @Override
        public int getType() {
            return 1;
        }
    };

    private RequestTaskFactory taskFactory;

    private ObjectDescriptor descriptor;

    /**
     * Set from the descriptor's callback in run before any child task starts. It may be null, in
     * which case callbacks only release the wait.
     */
    RequestListener listener;

    private Map<String, Object> params;

    /**
     * Constructor with parameter.
     * 
     * @param project Information about current project.
     * @param descriptor Entry of object in library.
     * @param params Extra params to be sent to server.
     */
    public ObjectLoadTask(Project project, ObjectDescriptor descriptor, Map<String, Object> params) {
        super();
        this.project = project;
        this.params = params;
        this.descriptor = descriptor;
    }

    /**
     * notify is issued first, but the woken thread cannot re-check its loop condition until this
     * synchronized block exits, and by then finish has run. Without a change in finished or
     * cancelled state, the waiter would go back to waiting.
     */
    private void notifyWaiters() {
        synchronized (this) {
            this.notify();
            if (isRunning()) {
                this.finish();
            }
        }
    }

    /**
     * Wakes the thread blocked in run after the cancelled state is set, so run returns without
     * waiting for the child task.
     */
    @Override
    public void cancel() {
        super.cancel();
        this.notifyWaiters();
    }

    /**
     * Unlike the success and failure callbacks, this one finishes the task and wakes the waiter
     * even after cancellation.
     */
    @Override
    public void onRequestEnd(BaseRequestTask task) {
        if (isRunning()) {
            this.finish();
        }
        this.notifyWaiters();
    }

    public ObjectDescriptor getDescriptor() {
        return descriptor == null ? EMPTY_DESCRIPTOR : descriptor;
    }

    /**
     * Fetched lazily from the RequestTaskFactory singleton on first use, then reused.
     */
    public RequestTaskFactory getResultHolder() {
        if (taskFactory == null) {
            taskFactory = RequestTaskFactory.getInstance();
        }
        return taskFactory;
    }

    /**
     * Blocks the calling thread until a callback or cancel releases it, so it must not run on the
     * thread that delivers this task's callbacks. A null descriptor or a null id finishes
     * immediately, while an empty id proceeds.
     */
    @Override
    public void run() {

        if (isCancelled()) {
            return;
        }

        if (descriptor == null) {
            finish();
            return;
        }
        if (descriptor.getId() == null) {
            finish();
            return;
        }
        super.run();

        listener = descriptor.getCallback();
        // Type 1 creates task kind 0 as a DossierIdTask, and any other type creates kind 1 as an
        // ExportTask. Either cast throws ClassCastException if the factory returns a different
        // class.
        if (descriptor.getType() == 1) {
            DossierIdTask dossierIdTask = (DossierIdTask) getResultHolder().createTask(0);
            dossierIdTask.setProjectInfo(project);
            dossierIdTask.setListener(this);
            dossierIdTask.setDossierId(descriptor.getId());
            dossierIdTask.setEnabled(false);
            dossierIdTask.setRunOnMainThread(true);
            dossierIdTask.executeParallel();
        } else {
            // Only a descriptor that is itself a Page supplies the page; otherwise the export task
            // receives null.
            Page page = descriptor instanceof Page ? (Page) descriptor : null;
            ExportTask exportTask = (ExportTask) getResultHolder().createTask(1);
            exportTask.setPage(page);
            exportTask.setProjectInfo(project);
            exportTask.setExtraParams(params);
            exportTask.setListener(this);
            exportTask.setEnabled(false);
            exportTask.setRunOnMainThread(true);
            exportTask.executeParallel();
        }

        // A child task that already finished during executeParallel skips the wait. An
        // InterruptedException ends the wait early and is only logged, after which run returns.
        if (!isFinished() && !isCancelled()) {
            synchronized (this) {
                try {
                    while (!isFinished() && !isCancelled()) {
                        this.wait();
                    }
                } catch (InterruptedException ignored) {
                    MstrLog.ignoreThrowable(ignored);
                }
            }
        }
    }

    /**
     * Once cancelled, the result is dropped and the waiter is not notified here, because cancel
     * has already released it.
     */
    @Override
    public void onRequestSucceeded(BaseRequestTask requestTask, Object responseString) {
        if (!isCancelled()) {
            if (listener != null) {
                listener.onRequestSucceeded(requestTask, responseString);
            }
            this.notifyWaiters();
        }
    }

    @Override
    public void onRequestFailed(BaseRequestTask requestTask, InfrastructureException exception) {
        if (!isCancelled()) {
            if (listener != null) {
                listener.onRequestFailed(requestTask, exception);
            }
            this.notifyWaiters();
        }
    }

    /**
     * Progress and start callbacks only forward and never release the waiting thread.
     */
    @Override
    public void onRequestProgress(BaseRequestTask requestTask, long totalInKB, long recievedInKB) {
        if (!isCancelled()) {
            if (listener != null) {
                listener.onRequestProgress(requestTask, totalInKB, recievedInKB);
            }
        }
    }

    @Override
    public void onRequestStart(BaseRequestTask requestTask) {
        if (!isCancelled()) {
            if (listener != null) {
                listener.onRequestStart(requestTask);
            }
        }
    }
}
