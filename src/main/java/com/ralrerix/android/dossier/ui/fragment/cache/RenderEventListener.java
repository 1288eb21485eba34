/*
 * Maps render progress onto loading-indicator states: state 3 becomes 2, state 6 becomes 3, and a
 * mojoRenderCompleted event sets state 4.
 */
package com.ralrerix.android.dossier.ui.fragment.cache;

class RenderEventListener extends LoadingIndicator {

    @Override
    public void onStateChanged(int state) {
        if (state == 3) {
            setState(2);
        } else if (state == 6) {
            setState(3);
        }
    }

    @Override
    public void onEvent(String message) {
        if (message.contains("mojoRenderCompleted")) {
            setState(4);
        }
    }
}
