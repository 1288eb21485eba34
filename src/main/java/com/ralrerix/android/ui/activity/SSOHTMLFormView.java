package com.ralrerix.android.ui.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Web view that shows a single sign-on form starting at an origin URL. After each navigation it
 * asks its callback whether sign-on is complete, and reports completion and load errors to it.
 */
public class SSOHTMLFormView extends WebView {

    public interface SsoFormCallback {
        boolean shouldCompleteSso(SSOHTMLFormView view, String url);

        void onSsoCompleted(SSOHTMLFormView view, String url);

        void onWebError(WebView view, int errorCode, String description, String failingUrl);

        default void onFormDismissed() {
        }
    }

    private String origin;
    private SsoFormCallback callback;

    public SSOHTMLFormView(Context context) {
        this(context, null);
    }

    public SSOHTMLFormView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (callback != null && url != null && !"about:blank".equals(url)
                        && callback.shouldCompleteSso(SSOHTMLFormView.this, url)) {
                    callback.onSsoCompleted(SSOHTMLFormView.this, url);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (callback != null) {
                    callback.onWebError(view, errorCode, description, failingUrl);
                }
            }
        });
    }

    public void init(String origin, SsoFormCallback callback) {
        this.origin = origin;
        this.callback = callback;
        if (origin != null) {
            loadUrl(origin);
        }
    }

    public void initialize(String origin, SsoFormCallback callback) {
        init(origin, callback);
    }

    public String getOrigin() {
        return origin;
    }

    public void loadPage(String url) {
        loadUrl(url);
    }

    public void pauseWebView() {
        onPause();
    }

    public void resumeWebView() {
        onResume();
    }
}
