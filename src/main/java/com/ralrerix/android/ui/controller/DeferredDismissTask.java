/*
 * Set as the info fragment's resume action during an animated standalone dismissal, it plays the
 * popup's exit animation on the temporary container and then hands off to ContainerClearTask with
 * the captured flags.
 */
package com.ralrerix.android.ui.controller;

class DeferredDismissTask implements Runnable {
    final InfoWindowViewerController controller;
    final boolean broadcastDismiss;
    final boolean resetState;

    DeferredDismissTask(
            InfoWindowViewerController controller, boolean broadcastDismiss, boolean resetState) {
        this.controller = controller;
        this.broadcastDismiss = broadcastDismiss;
        this.resetState = resetState;
    }

    @Override
    public void run() {
        ContainerClearTask clearTask =
                new ContainerClearTask(this);
        controller.popup.playAnimation(
                controller.popupContainer, false, clearTask);
    }
}
