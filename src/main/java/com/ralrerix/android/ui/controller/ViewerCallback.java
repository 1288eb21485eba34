package com.ralrerix.android.ui.controller;

public interface ViewerCallback {
    /**
     * No-op implementation; the interface declares no methods, so onChanged overrides nothing.
     */
    public static class EmptyViewerCallback implements ViewerCallback {
        public void onChanged() {

        }

        /**
         * Releases what a subclass holds; the base holds nothing.
         */
        public void destroy() {
        }
    }
}
