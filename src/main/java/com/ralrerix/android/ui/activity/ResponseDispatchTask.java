/*
 * Delivers a submission payload to the activity's message handler as a message with what 11 and
 * the payload as obj, then hides the overlay. A finishing activity gets neither step.
 */
package com.ralrerix.android.ui.activity;

import android.os.Message;

import com.ralrerix.android.ui.controller.Commander;

class ResponseDispatchTask implements Runnable {
    final ResponseCallback callback;

    ResponseDispatchTask(ResponseCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        if (!this.callback.activity.isFinishing()) {
            Message message = this.callback.activity.messageHandler.obtainMessage();
            message.what = 11;
            message.obj = this.callback.payload;
            this.callback.activity.messageHandler.sendMessage(message);
            Commander.hideOverlay(this.callback.activity);
        }
    }
}
