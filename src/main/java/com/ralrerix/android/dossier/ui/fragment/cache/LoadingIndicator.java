/*
 * Tracks loading with an integer state that moves forward one step at a time. create picks a
 * subclass by numeric type and starts it, which moves the state from 0 to 1.
 */
package com.ralrerix.android.dossier.ui.fragment.cache;

public abstract class LoadingIndicator {
    int state = 0;

    public void onStateChanged(int state) {
    }

    public abstract void onEvent(String tag);

    public static LoadingIndicator create(int type){
        LoadingIndicator indicator = null;
        switch (type) {
            case 2:
                indicator = new PageLoadTracker();
                break;
            case 3:
                indicator = new FilterEventListener();
                break;
            case 1:
                indicator = new RenderEventListener();
                break;
        }
        // Any type other than 1, 2 or 3 leaves the indicator null, so create returns null without
        // starting anything.
        if(indicator != null) indicator.start();
        return indicator;
    }

    public void start() {
        setState(1);
    }

    // Only accepts the state that directly follows the current one
    public void setState(int state) {
        int next = 0;
        switch(this.state) {
            case 0:
                next = 1;
                break;
            case 1:
                next = 2;
                break;
            case 2:
                next = 3;
                break;
            case 3:
                next = 4;
                break;
        }

        // From state 1 only setState(2) takes effect, and setState(3) or a repeated 1 is ignored.
        // From state 4, next stays 0, so only setState(0) is accepted.
        if (next == state) {
            this.state = state;
        }
    }
}
