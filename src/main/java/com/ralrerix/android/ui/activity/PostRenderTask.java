/*
 * Sends a message to the activity's message handler with what set to 2 and the loaded fragment as
 * obj. DocumentDisplayTask either runs this at once or leaves it pending on the activity.
 */
package com.ralrerix.android.ui.activity;

import android.os.Message;

class PostRenderTask implements Runnable {
    final DocumentDisplayTask displayTask;

    PostRenderTask(DocumentDisplayTask displayTask) {
        this.displayTask = displayTask;
    }

    @Override
    public void run() {
        Message message = this.displayTask.loadTask.activity.messageHandler.obtainMessage(2);
        message.obj = this.displayTask.loadTask.fragment;
        this.displayTask.loadTask.activity.messageHandler.sendMessage(message);
    }
}
