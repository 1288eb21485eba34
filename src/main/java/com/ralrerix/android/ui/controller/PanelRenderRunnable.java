/*
 * Runnable that, on the activity's UI thread, re-enables the given panel viewer's layout and asks
 * the panel stack to render its document, passing each render phase with the stack to the optional
 * listener.
 */
package com.ralrerix.android.ui.controller;

class PanelRenderRunnable implements Runnable {
    final PanelStackController panelStack;
    final XmlLayoutController viewer;
    final ViewController.CommanderListener listener;

    PanelRenderRunnable(PanelStackController panelStack, XmlLayoutController viewer, ViewController.CommanderListener listener) {
        this.viewer = viewer;
        this.panelStack = panelStack;
        this.listener = listener;
    }

    @Override
    public void run() {

        // runOnUiThread runs the body at once when already on the UI thread, otherwise it queues
        // it.
        panelStack.getCommander().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The panel's layout is enabled again before the render is requested.
                viewer.setLayoutEnabled(true);
                panelStack.renderDocument(new SectionViewerController.RenderPhaseListener() {
                    @Override
                    public void onDocumentRenderPhase(int phase) {
                        // With no listener, render phases are simply dropped.
                        if (listener != null) {
                            listener.dispatch(phase, panelStack);
                        }
                    }
                });
            }

        });
    }
}
