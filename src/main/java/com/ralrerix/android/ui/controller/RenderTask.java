/*
 * Carries one render pass's state between steps: the controller, listener, shared pending and
 * rendered lists, and the reload flag. run stops if the controller reports cancellation and
 * otherwise moves to the UI thread by posting a RenderContinuation for this task.
 */
package com.ralrerix.android.ui.controller;

import com.ralrerix.android.keyboard.UiThread;

import java.util.List;

/// Used for deferred rendering process

 class RenderTask implements Runnable {
     final DefaultViewerController controller;
     final SectionViewerController.RenderPhaseListener listener;
     final List pending;
     final List rendered;
     final boolean reload;

     RenderTask(DefaultViewerController dvc, SectionViewerController.RenderPhaseListener inListener, List list, List rendered, boolean layout) {
         controller = dvc;
         listener = inListener;
         pending = list;
         this.rendered = rendered;
         reload = layout;
     }

    @Override
    public void run() {
        if (controller.postRenderCancel(listener)) {
            return;
        }
        UiThread.runOnUiThread(new RenderContinuation(this)); // go to next step
    }
}
