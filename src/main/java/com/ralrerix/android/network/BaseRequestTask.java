/*
 * Base for background server-request tasks that keep a transport, the request and the live
 * connection. Status from the connection goes through publishProgress to the UI thread and then to
 * the transport. Cancelling stops the connection and unregisters the request.
 */
package com.ralrerix.android.network;

import android.os.AsyncTask;

import com.ralrerix.android.utils.AppLog;

public abstract class BaseRequestTask<Result> extends AsyncTask<ServerRequest, Integer, Result> implements RequestProvider {
    protected RequestTransport transport;
    protected boolean succeeded = false;
    protected ServerRequest request;
    /**
     * Timestamps that subclasses fill from RelativeTimeFormatter.now(); each stays zero until set.
     */
    protected long startTime = 0, execTime = 0, postTime = 0;
    protected SynchronousHttpRequest connection;

    public BaseRequestTask(RequestTransport transport, ServerRequest request) {
        this.transport = transport;
        this.request = request;
    }

    @Override
    public void onStatus(int progress) {
        publishProgress(progress);
    }

    protected String buildCancelMessage() {
        StringBuilder resp = new StringBuilder();
        if (AppLog.isErrorEnabled()) {
            AppLog.logError("MSTR Android", "XHR cancelled, id=" + request.requestId);
        }
        // The reply is an object literal holding the message and the request id, so id 42 gives
        // reqID '42'.
        resp.append("{ 'message' : 'Requested cancelled.', 'reqID': ").append("'").append(request.requestId).append("'").append("}");
        return resp.toString();
    }

    @Override
    protected void onCancelled() {
        if (connection != null) {
            connection.cancel();
        }
        request.unregister();
        super.onCancelled();
    }

    @Override
    public ServerRequest getRequest() {
        return request;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        transport.reportProgress(values[0], request);
    }
}
