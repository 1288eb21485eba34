/*
 * Callbacks a task uses to report its lifecycle; success and failure arrive through the task's
 * dispatch, and the task passes itself as the first argument.
 */
package com.ralrerix.android.request;

import com.ralrerix.android.infrastructure.InfrastructureException;

public interface RequestListener {

    void onRequestStart(BaseRequestTask request);

    /**
     * The result is whatever the task's parseResponse returned, which may be a Response, a String,
     * a JSON value, a model or null.
     */
    void onRequestSucceeded(BaseRequestTask request, Object result);

    void onRequestProgress(BaseRequestTask request, long progress, long total);

    /**
     * Not called when the task is cancelled or when the failure started a relogin retry.
     */
    void onRequestFailed(BaseRequestTask request, InfrastructureException ex);

    void onRequestEnd(BaseRequestTask request);
}
