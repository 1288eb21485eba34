/*
 * Shows a single URL, set through setUrl, in an embedded WebView with a progress bar on top.
 * onCreateView inflates the layout, configures the WebView in initWebView (which subclasses
 * extend) and loads the stored URL. The fragment registers itself as both the page listener and
 * the progress listener, so page start, progress and finish events move the bar. Links that carry
 * the app's URL prefix are handled outside the WebView. Teardown happens in two steps:
 * onDestroyView stops the page and blanks it, and onDestroy clears the WebView and destroys it.
 */
package com.ralrerix.android.ui.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.network.PageWebViewClient.PageListener;
import com.ralrerix.android.network.ProgressChromeClient.ProgressListener;
import com.ralrerix.android.network.WebComponentFactory;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.utils.AppRestrictionHelper;
import com.ralrerix.android.utils.IntentUtils;
import com.ralrerix.android.utils.RestrictedFeature;
import com.ralrerix.android.utils.toast.SafeToast;

public class InlineBrowserFragment extends Fragment implements PageListener, ProgressListener {

    /**
     * Assigned in onCreateView and set to null in onDestroy, after which loadPage does nothing.
     */
    WebView webView;
    ProgressBar progressBar;
    /**
     * Must be set before onCreateView, which is where the first load happens.
     */
    String url;

    protected void initWebView() {
        WebSettings webSettings = webView.getSettings();

        // Enable built in zoom controls inside the web view.
        webSettings.setBuiltInZoomControls(true);

        // Zoom out so that pages wider than the screen fit into it.
        webSettings.setLoadWithOverviewMode(true);

        // Use the viewport width of the page instead of the screen width.
        webSettings.setUseWideViewPort(true);

        // Shared settings are applied after the local ones, so they can override them.
        WebComponentFactory.configureWebSettings(webSettings);

        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // This fragment is passed as the page listener, so URL overrides and page start and finish
        // events arrive here.
        webView.setWebViewClient(MstrApplication.getInstance().getWebViewManager().createWebViewClient(null, this, null));
        // The chrome client reports load progress to onProgress.
        webView.setWebChromeClient(MstrApplication.getInstance().getWebViewManager().createJsChromeClient(this));
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(LayoutRes.fragment_inline_browser, container, false);

        progressBar = (ProgressBar) v.findViewById(ViewIds.inline_browser_progress_bar);
        // Raised above its siblings so the WebView does not cover it.
        bringProgressToFront();
        webView = (WebView) v.findViewById(ViewIds.inline_browser_web_view);
        initWebView();

        // Loads the URL given to setUrl; a null or blank URL leaves the view empty.
        loadPage(url);

        return v;
    }

    @Override
    public void onDestroy() {
        if (webView != null)
        {
            webView.clearHistory();
            webView.clearCache(true);

            // freeMemory is called only before KitKat, since the platform deprecated it from that
            // release.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            {
                webView.freeMemory();
            }

            webView.destroy();
            // Setting the field to null makes any later loadPage call return early.
            webView = null;
        }

        super.onDestroy();
    }

    public void loadPage(String url) {
        // Blank URLs, whitespace-only URLs and a missing WebView are all ignored.
        if (webView == null || url == null || url.trim().equalsIgnoreCase(""))
            return;

        if (MstrApplication.getInstance().isNetworkReachable()) {
            webView.loadUrl(url);
        } else {
            // When offline, a blank page is loaded instead of a failed request.
            webView.loadUrl("about:blank");
        }
    }

    @Override
    public void onDestroyView() {
        // The page is stopped and blanked when the view goes away; the WebView itself is destroyed
        // later in onDestroy.
        webView.stopLoading();
        webView.loadUrl("about:blank");
        webView.removeAllViews();
        super.onDestroyView();
    }

    public void setUrl(String s) {
        url = s;
    }

    @Override
    public void onPause() {
        // Pauses the WebView before the fragment; onResume uses the reverse order.
        webView.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
    }

    /**
     * Exposes the WebView's own history so the host can decide how to handle back navigation.
     */
    public boolean canGoBack() {
        return webView.canGoBack();
    }

    public void goBack() {
        webView.goBack();
    }

    protected void bringProgressToFront() {

        progressBar.bringToFront();
    }

    /**
     * Returning true keeps the WebView from loading the link. On tablets, a prefixed link opens
     * through an ACTION_VIEW intent when the feature is enabled, and otherwise a toast appears; on
     * phones a phone-only message is shown. Every other URL returns false and loads in place.
     */
    public boolean shouldOverrideUrl(WebView webView, String s, String url) {
        // Links with the app's own prefix are opened outside of the web view.
        if (url != null && url.startsWith(ScreenUtils.URL_PREFIX)) {
            if (ScreenUtils.isTabletDevice()) {
                if (MstrApplication.getInstance().getProcessMode().isFeatureEnabled(RestrictedFeature.UsherAuthentication)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    IntentUtils.startActivityIfResolvable(getActivity(), intent);
                } else {
                    SafeToast.makeText(getContext(), StringResourceIds.FEATURE_NOT_AVAILABLE_MSG, Toast.LENGTH_SHORT).show();
                }
            } else {
                ScreenUtils.showPhoneOnlyMessage(getActivity());
            }
            return true;
        }
        return false;
    }

    /**
     * The bar stays visible from the start of a page load until onPageFinished hides it.
     */
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        progressBar.setVisibility(View.VISIBLE);
    }

    public void onPageFinished(WebView view, String url) {
        progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public WebResourceResponse interceptRequest(WebView view, String url) {
        // Returning null lets the WebView fetch every request itself.
        return null;
    }

    public void onProgress(WebView view, int newProgress) {
        progressBar.setProgress(newProgress);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    }
}
