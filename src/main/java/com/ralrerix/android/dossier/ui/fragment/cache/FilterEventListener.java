package com.ralrerix.android.dossier.ui.fragment.cache;

class FilterEventListener extends LoadingIndicator {
    private int count = 0;

    @Override
    public void onEvent(String message) {
        // Matches "filterApplied" anywhere in the message.
        if (message.contains("filterApplied")) {
            setState(4);
        }
    }

    @Override
    public void onStateChanged(int state) {
        // State 5 is always mapped to 2, before counting.
        if (state == 5) {
            setState(2);
        }
        // every state change is counted; 6 is only handled from the second one on
        count += 1;
        if (count > 1 && state == 6) {
            setState(3);
        }
    }
}
