/*
 * Runs one server request in a background step and delivers the raw response bytes to an
 * HttpBinaryRequestTransport. The background step times the call through SynchronousHttpRequest
 * and turns any thrown error into a JSON error body. Success is kept in the inherited succeeded
 * flag. The completion step hands the bytes, the flag, the request name and the request to the
 * transport. The cancel step hands the transport a cancel message marked as failed.
 */
package com.ralrerix.android.network;

import com.ralrerix.android.utils.AppLog;
import com.ralrerix.android.utils.ErrorMessageParser;
import com.ralrerix.android.utils.RelativeTimeFormatter;

public class BinaryRequestTask extends BaseRequestTask<byte[]> {

    /**
     * Same object as the transport given to the base class, kept with its binary type so
     * returnResponse and getMyApp can be called directly.
     */
    private HttpBinaryRequestTransport binaryTransport;

    public BinaryRequestTask(HttpBinaryRequestTransport t, ServerRequest request) {
        super(t, request);
        binaryTransport = t;
    }

    @Override
    protected byte[] doInBackground(ServerRequest... params) {
        byte[] result;
        try {
            this.startTime = RelativeTimeFormatter.now();
            if (AppLog.isErrorEnabled()) {
                AppLog.logError("MSTR Android", "ASYNC TASK (BINARY): uri=" + params[0].toString());
            }

            // Only params[0] is used; any further requests passed are ignored.
            connection = new SynchronousHttpRequest(this, params[0], binaryTransport.getMyApp() );
            result = connection.executeAsBytes();
            succeeded = connection.isSuccess();
            this.execTime = RelativeTimeFormatter.now();
            if (AppLog.isDevEnabled()) {
                AppLog.devLog("MSTR Android", "ASYNC TASK (BINARY): tm=" +
                        RelativeTimeFormatter.elapsedSince(this.startTime) +
                        ", success=" + (succeeded ? "true" : "false"));
            }
        } catch (Throwable e) {
            if (AppLog.isErrorEnabled()) {
                AppLog.logError("MSTR Android", "EXCEPTION executing background task: " + e.toString());
            }
            // Any Throwable, errors included, becomes an error JSON string encoded with the
            // platform default charset, so the caller still gets bytes, with a false flag.
            result = ErrorMessageParser.buildErrorJson("MSTR Android", e, binaryTransport.getMyApp()).getBytes();
            succeeded = false;
        }

        // A failed request whose connection reports result type -1 also cancels the task; a
        // failure before the connection was assigned skips this test.
        if(!succeeded && connection !=null && (connection.getResultType() == -1)) {
            cancel(true);
        }

        return result;
    }

    @Override
    protected void onCancelled() {
        binaryTransport.returnResponse(buildCancelMessage().getBytes(), false, request.mojoRequestName, request);
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(byte[] result) {
        this.postTime =  RelativeTimeFormatter.now();
        if (AppLog.isDevEnabled()) {
            AppLog.devLog("MSTR Android", "ASYNC TASK: wait tm=" + RelativeTimeFormatter.elapsedSince(this.execTime) + "ms, result=" + result);
        }
        binaryTransport.returnResponse(result, this.succeeded, request.mojoRequestName, request);
        if (AppLog.isDevEnabled()) {
            AppLog.devLog("MSTR Android", "ASYNC TASK: post-execute time=" + RelativeTimeFormatter.elapsedSince(this.postTime) +
                    "ms, TOTAL=" + RelativeTimeFormatter.elapsedSince(this.startTime));
        }
    }
}
