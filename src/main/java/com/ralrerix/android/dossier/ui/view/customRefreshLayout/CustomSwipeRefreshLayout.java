package com.ralrerix.android.dossier.ui.view.customRefreshLayout;

/**
 * Pull-to-refresh types: a header is told each change of the refresh state
 * (0 normal, 1 ready, 2 refreshing, 3 complete) together with the previous state.
 */
public class CustomSwipeRefreshLayout {

    public interface RefreshHeader {
        void onStateChanged(RefreshState currentState, RefreshState previousState);
    }

    public static class RefreshState {
        private final int value;

        public RefreshState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
