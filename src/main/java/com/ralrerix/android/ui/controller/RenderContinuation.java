package com.ralrerix.android.ui.controller;

import java.util.List;

/// Continuation of a render task, repeated while pending children remain
 class RenderContinuation implements Runnable {
    final RenderTask task;

    RenderContinuation(RenderTask renderTask) {
        task = renderTask;
    }

    @Override
    public void run() {
        if (task.controller.postRenderCancel(task.listener)) {
            return;
        }

        // With layout disabled, the whole tree is refreshed instead, with the fit flag as force.
        if (task.controller.getLayoutEnabled() == false) {
            task.controller.getDecoration().refreshChildren(task.controller.getFitEnabled());
        }
        task.controller.requestViewLayout();
        if (task.listener != null) {
            task.listener.onDocumentRenderPhase(3);
        }

        task.controller.applyBounds(task.controller.computeDefaultBounds());
        if (task.controller.postRenderCancel(task.listener)) {
            return;
        }

        // dispatch the next phase rendering if available
        List pending = task.pending;
        if (pending != null && pending.size() > 0) {
            // move the pending children to the rendered list
            task.rendered.addAll(task.pending);
            task.pending.clear();
            task.controller.postActionToGroup(this, task.controller.getLayoutEnabled(), task.controller.getFitEnabled(), task.pending);
        } else {
            if (task.listener != null) {
                task.listener.onDocumentRenderPhase(4);
            }
            // final phase, just triggering all the actions
            if (task.controller.postRenderCancel(task.listener)) {
                return;
            }
            task.controller.renderWithList(task.reload, task.listener, task.rendered);
        }
    }
}
