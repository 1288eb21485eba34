/*
 * Hands the single recovered bitmap in results[0] of a WholeDocumentBitmapTask to that task's
 * callback.
 */
package com.ralrerix.android.ui.activity;

class BitmapResultTask implements Runnable {
    final WholeDocumentBitmapTask task;

    BitmapResultTask(WholeDocumentBitmapTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        this.task.callback.onBitmapReady(this.task.results[0]);
    }
}
