/*
 * Final step of an animated standalone dismissal: after the exit animation it empties and detaches
 * the temporary container, drops the popup, and finishes closing the controller.
 */
package com.ralrerix.android.ui.controller;

import android.view.ViewGroup;

class ContainerClearTask implements Runnable {

    final DeferredDismissTask task;

    ContainerClearTask(DeferredDismissTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (task.controller.popupContainer != null) {
            ((ViewGroup) task.controller.popupContainer).removeAllViews();
            if (task.controller.popupContainer != null
                    && task.controller.popupContainer.getParent() != null) {
                ((ViewGroup) task.controller.popupContainer.getParent())
                        .removeView(task.controller.popupContainer);
            }
            task.controller.popupContainer = null;
        }
        task.controller.popup = null;
        // Finishes the close with the notification and reset choices that hidePopup captured in
        // the task.
        InfoWindowViewerController.closePopupFromTask(task.controller, task.broadcastDismiss, task.resetState);
    }
}
