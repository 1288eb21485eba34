package com.ralrerix.android.network;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.RequestHelper.ResponseHandler;
import com.ralrerix.android.utils.AppLog;
import com.ralrerix.android.utils.JsonUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONObject;

/**
 * Base transport that dispatches string responses of server requests to registered callbacks
 */
public class RequestTransport implements SubmitTransactions {
    protected static final String RECONCILE_TAG = "HttpRequestTransport";
    protected static final String TAG = "MSTR Android";
    protected static final boolean DEBUG = false;

    // Running tasks by id; only accessed through the synchronized methods below
    private LinkedHashMap<String, Object> mRunningTasks = new LinkedHashMap<String, Object>();

    private long requestCount;

    protected MstrApplication application;

    // Query parameter names added to task requests
    protected static final String TASK_CONTENT_TYPE = "taskContentType";
    protected static final String TASK_ENVELOPE = "taskEnv";
    protected static final String XHR_TIME_STAMP = "xts";

    /** Lock access to mCallbacks from multiple threads. */
    protected HashMap<String, ResponseListener> mCallbacks = new HashMap<String, ResponseListener>();

    public RequestTransport(MstrApplication application) {
        this.application = application;
    }

    public void addCallback(String requestId, ResponseListener callback) {
        if (null != callback) {
            synchronized (mCallbacks) {
                mCallbacks.put(requestId, callback);
            }
        }
    }

    synchronized void addTask(String id, Object task) {
        mRunningTasks.put(id, task);
    }

    public String buildResultsFromException(Exception ex) {
        StringBuilder resp = new StringBuilder();
        resp.append("{ 'message': '");
        resp.append(JsonUtils.escapeJs(String.valueOf(ex.getClass()) + ":" + ex.getMessage()));
        resp.append("'}");
        return resp.toString();
    }

    public void onConfigChanged(JSONObject prevConfig, JSONObject newConfig) {
    }

    /**
     * @param url A URL that may actually be an image data URI
     * @return The URL unchanged
     */
    public String getImage(String url) {
        return url;
    }

    public ResponseListener getCallback(String requestId) {
        synchronized (mCallbacks) {
            return mCallbacks.get(requestId);
        }
    }

    public MstrApplication getMyApp() {
        return application;
    }

    // Convenience method for the derived classes to get the running task
    // This method is synchronized
    // Note each derived class should do its own casting without this type checking
    synchronized Object getTask(String id) {
        return mRunningTasks.get(id);
    }

    void loadResponse(StringBuilder n, boolean success, String responseJSID, String id) {
        // Each request is removed exactly once, also when the callback throws.

        ResponseListener cb = getCallback(id);
        if (null != cb) {
            try {
                cb.returnResponse(n.toString(), success);
            } catch (Throwable e) {
                if (cb instanceof ResponseHandler && ((ResponseHandler) cb).isResendingRequest()) {
                    removeTaskInternally(id);
                } else {
                    removeTask(id);
                }
                throw e;
            }
        }
        if (cb instanceof ResponseHandler && ((ResponseHandler) cb).isResendingRequest()) {
            removeTaskInternally(id);
        } else {
            removeTask(id);
        }
    }

    public boolean cancelRequest(String requestId) {
        // Implemented by subclasses
        throw null;
    }

    public void notifySingleTransactionSubmittingFinish(boolean success, String taskId, String projectId, String objectId, String reportMode, int viewFilterPrompts,
            String reportJson, String object, String taskName) {
        ResponseListener cb = getCallback(taskId);

        if (null != cb && cb instanceof SubmitTransactionListener && cb != null) {
            SubmitTransactionListener listener = (SubmitTransactionListener) cb;
            listener.onSubmitSingleTransactionFinish(success, projectId, objectId, reportMode, viewFilterPrompts, reportJson, object, taskName);
        }
    }

    public void notifySingleTransactionSubmittingStart(String taskId, String projectId, String objectId, String reportMode, int viewFilterPrompts, String reportJson,
            String object, String taskName) {
        ResponseListener cb = getCallback(taskId);

        if (null != cb && cb instanceof SubmitTransactionListener && cb != null) {
            SubmitTransactionListener listener = (SubmitTransactionListener) cb;
            listener.onSubmitSingleTransactionStart(projectId, objectId, reportMode, viewFilterPrompts, reportJson, object, taskName);
        }

    }

    /**
     * Remove a callback.
     * 
     * @param callbackID The callback ID
     */
    public void removeCallback(String callbackID) {
        // Remove the callback (with lock).
        synchronized (mCallbacks) {
            mCallbacks.remove(callbackID);
        }
    }

    // Convenience method for those who already use synchronized blocks
    synchronized Object removeTask(String id) {
        removeCallback(id);
        return mRunningTasks.remove(id);
    }

    synchronized Object removeTaskInternally(String id) {
        return mRunningTasks.remove(id);
    }

    public void reportProgress(int percent, ServerRequest request) {
        final MstrApplication app = application;
        if (null != app) {
            request.register();
        }

        ResponseListener cb = getCallback(request.requestId);
        if (cb != null) {
            cb.reportProgress(percent);
        }
    }

    public void returnResponse(String nativeRequestId, boolean success, String responseJSID, String id) {
        if (AppLog.isDebugEnabled()) {
            String status = success ? "SUCCESSFUL!" : "FAILED!";

            AppLog.debugLog(TAG, "HTTP JS: request " + id + " " + status + ", len=" + nativeRequestId.length() + ", resp=" + nativeRequestId);
        }

        // Graph image responses are wrapped in single quotes so they are passed on as a string.
        if (id.endsWith("getRWGraphImage")) {
            nativeRequestId = "'" + nativeRequestId + "'";
        }

        StringBuilder n = new StringBuilder(nativeRequestId);
        loadResponse(n, success, responseJSID, id);
    }

    /**
     * Synchronously perform the serverRequest method, waiting at most ten minutes for the response.
     * 
     * @throws InterruptedException On interrupt, fall through the wait and return.
     */
    public SubmitResult synchronousServerRequest(String objectClass, String data) throws InterruptedException {
        final SubmitResult SYNC_RESULT = new SubmitResult();

        final boolean done[] = new boolean[1];
        ResponseListener cb = new ResponseListener() {

            @Override
            public void returnResponse(String response, boolean success) {
                SYNC_RESULT.success = success;
                SYNC_RESULT.message = response;

                // Signal the calling thread.
                synchronized (SYNC_RESULT) {
                    done[0] = true;
                    SYNC_RESULT.notify();
                }
            }

            @Override
            public void reportProgress(int progress) {
            }
        };

        // Wait on the result variable until it's signalled by the callback.
        synchronized (SYNC_RESULT) {
            String id;
            synchronized (this) {
                // Add a callback under a unique id before submitting the request.
                id = System.currentTimeMillis() + objectClass + requestCount++;
                addCallback(id, cb);
            }

            // The lock is released during wait so the callback can run.
            try {
                serverRequest(objectClass, id, data, "", "");
                long deadline = System.currentTimeMillis() + 10 * 60 * 1000;
                while (!done[0]) {
                    // The time out prevents unbounded blocking.
                    long remaining = deadline - System.currentTimeMillis();
                    if (remaining <= 0) {
                        break;
                    }
                    SYNC_RESULT.wait(remaining);
                }
            } finally {
                removeCallback(id);
            }
        }

        return SYNC_RESULT;
    }

    /**
     * Sends a request to the server; implemented by subclasses.
     **/
    public void serverRequest(String objectClass, String taskId, String data, String nativeRequestId, String messageId) {
        throw null;
    }
}
