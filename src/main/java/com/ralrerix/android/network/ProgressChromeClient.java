package com.ralrerix.android.network;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class ProgressChromeClient extends WebChromeClient {
    /**
     * Interface for classes wishing to be notified of progress updates for the web browser.
     */
    public static interface ProgressListener {
        /**
         * Callback when the progress changes.
         *
         * @param view the webview that is loading
         * @param newProgress the new progress percentage (100 is done)
         */
        public void onProgress(WebView view, int newProgress);
    }

    private ProgressListener listener;

    public ProgressChromeClient(ProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        if (listener != null) {
            listener.onProgress(view, newProgress);
        }
    }
}
