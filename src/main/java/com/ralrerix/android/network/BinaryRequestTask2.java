/*
 * Runs one binary server request off the UI thread and hands the transport either an InputStream
 * or error bytes. doInBackground opens the stream through a SynchronousHttpRequest and stores the
 * success flag, the error body and the timings in fields. onPostExecute reads those fields on the
 * UI thread and picks which returnResponse overload to call. A cancelled task sends a cancel
 * message from onCancelled, since AsyncTask then skips onPostExecute.
 */
package com.ralrerix.android.network;

import com.ralrerix.android.utils.AppLog;
import com.ralrerix.android.utils.ErrorMessageParser;
import com.ralrerix.android.utils.RelativeTimeFormatter;

import java.io.InputStream;

/**
 * Background task that executes a binary server request
 *
 */
public class BinaryRequestTask2 extends BaseRequestTask<InputStream> {

    /**
     * Filled only on failure, either from the server's response text or from the error JSON built
     * for an exception.
     */
    private byte[] errorBody;
    /**
     * The same object as the inherited transport, kept with its subtype so the binary
     * returnResponse overloads can be called.
     */
    private HttpBinaryRequestTransport binaryTransport;
    private int responseCode;

    public BinaryRequestTask2(HttpBinaryRequestTransport transport, ServerRequest request) {
        super(transport, request);
        this.binaryTransport = transport;
    }

    @Override
    protected InputStream doInBackground(ServerRequest... requests) {
        InputStream result = null;

        // The connection is given this task as its provider, so it can report status back through
        // onStatus.
        try {
            startTime = RelativeTimeFormatter.now();
            if (AppLog.isErrorEnabled()) {
                AppLog.logError("MSTR Android", "ASYNC TASK (BINARY): uri=" + requests[0].toString());
            }

            // use simplified request
            connection = new SynchronousHttpRequest(this, requests[0], binaryTransport.getMyApp());

            // execute the request
            result = connection.openStream();
            succeeded = connection.isSuccess();

            // On a failed response the response text becomes the error body, and onPostExecute
            // does not pass on the opened stream.
            if (!succeeded) {
                errorBody = connection.getResponseText().getBytes();
            }
            responseCode = connection.getContentLength();


            execTime = RelativeTimeFormatter.now();
            if (AppLog.isDevEnabled()) {
                AppLog.devLog("MSTR Android", "ASYNC TASK (BINARY): tm=" + RelativeTimeFormatter.elapsedSince(startTime) + ", success=" + (succeeded ? "true" : "false"));
            }
        } catch (Throwable e) {
            if (AppLog.isErrorEnabled()) {
                AppLog.logError("MSTR Android", "EXCEPTION executing background task: " + e.toString());
            }

            // Any throwable, including one from openStream, ends as a failure whose body is JSON
            // built from the exception.
            errorBody = ErrorMessageParser.buildErrorJson("MSTR Android", e, binaryTransport.getMyApp()).getBytes();
            succeeded = false;
        }

        return result;
    }

    @Override
    protected void onCancelled() {
        // The transport gets the cancel message as a failed response before the base class cancels
        // the connection and unregisters the request.
        binaryTransport.returnResponse(buildCancelMessage().getBytes(), false, request.mojoRequestName, request);

        super.onCancelled();
    }

    @Override
    protected void onPostExecute(InputStream result) {
        postTime = RelativeTimeFormatter.now();

        if (AppLog.isDevEnabled()) {
            AppLog.devLog("MSTR Android", "ASYNC TASK: wait tm=" + RelativeTimeFormatter.elapsedSince(execTime) + "ms, result=" + succeeded);
        }

        // On success the open stream is passed with responseCode; otherwise the stored error bytes
        // are sent and result goes unused.
        if (succeeded) {
            binaryTransport.returnResponse(result, responseCode, true, request.mojoRequestName, request);
        } else {
            binaryTransport.returnResponse(errorBody, succeeded, request.mojoRequestName, request);
        }
        if (AppLog.isDevEnabled()) {
            AppLog.devLog("MSTR Android", "ASYNC TASK: post-execute time=" + RelativeTimeFormatter.elapsedSince(postTime) + "ms, TOTAL=" + RelativeTimeFormatter.elapsedSince(startTime));
        }
    }
}
