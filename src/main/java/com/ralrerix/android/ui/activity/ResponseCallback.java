/*
 * Listens for a transaction submission reply and schedules ResponseDispatchTask on the UI thread
 * with the payload given at construction. The response text and flag are not read, and progress
 * reports are ignored.
 */
package com.ralrerix.android.ui.activity;

import com.ralrerix.android.network.SubmitTransactions;

class ResponseCallback implements SubmitTransactions.ResponseListener {
    final DocumentViewerActivity activity;
    final String payload;

    ResponseCallback(DocumentViewerActivity activity, String payload) {
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public void returnResponse(String response, boolean flag) {
        try {
            this.activity.runOnUiThread(new ResponseDispatchTask(this));
        } catch (Exception e) {
            ;
        }

    }

    @Override
    public void reportProgress(int progress) {
    }
}
