/*
 * Maps progress messages forwarded from the dossier page onto loading states 2 to 4 by substring
 * match, and stops the performance logger when a page switch goes straight to the rendered state.
 */
package com.ralrerix.android.dossier.ui.fragment.cache;

import com.ralrerix.android.utils.PerformanceLogger;

class PageLoadTracker extends LoadingIndicator {
    @Override
    public void onEvent(String str) {
        // The checks are independent, so a message containing several markers sets each matching
        // state in turn.
        if (str.contains(DossierJsBridge.PAGE_SWITCHED)) {
            setState(2);
        }

        if (str.contains("pageLoaded")) {
            setState(3);
        }

        if (str.contains("pageHasLoaded")) {
            setState(4);
        }

        if (str.contains(DossierJsBridge.MOJO_RENDER_COMPLETE)) {
            setState(4);
        }
    }

    @Override
    public void setState(int val) {
        // going straight from a page switch to rendered ends the performance measurement
        if (state == 2 && val == 4) {
            state = val;
            PerformanceLogger.stop();
        } else {
            super.setState(val);
        }
    }
}
