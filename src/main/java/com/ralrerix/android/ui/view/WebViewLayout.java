/*
 * Hosts one full-size WebView set up with the application's shared settings and clients, and sends
 * its http and https downloads to the system DownloadManager. Link overrides reload the target URL
 * inside the same view. A layout listener switches the layer type to hardware for large layouts.
 * Activity callbacks pause and resume the web view, and clearState destroys it, after which
 * loadUrl and loadData must not be called.
 */
package com.ralrerix.android.ui.view;

import com.ralrerix.android.utils.toast.SafeToast;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.network.PageWebViewClient;
import com.ralrerix.android.network.WebComponentFactory;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.utils.ToastUtils;

/**
 * Layout that hosts a {@link WebView} and handles its downloads and lifecycle.
 */
public class WebViewLayout extends RelativeLayout implements Clearable, DocumentViewerActivity.ActivityLifecycleListener,
		PageWebViewClient.PageListener {

	/**
	 * Null after clearState; the lifecycle callbacks check for that.
	 */
	WebView webView;

	/**
	 * @param context
	 *            The {@link Context} the web view is created with.
	 */
	public WebViewLayout(Context context) {
		super(context);
		webView = new WebView(context);
		webView.setInitialScale(100);
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		webView.setLayoutParams(layoutParams);
		webView.setBackgroundColor(0x0);
		// resumeTimers acts on every WebView in the process, not only this one.
		webView.resumeTimers();

		WebComponentFactory.configureWebSettings(webView.getSettings());
		addView(webView);

		// Passing this as page listener routes shouldOverrideUrl, interceptRequest and the page
		// events below to this layout.
		webView.setWebViewClient(MstrApplication
				.getInstance()
				.getWebViewManager()
				.createWebViewClient(null, this, null));
		webView.setWebChromeClient(MstrApplication
				.getInstance()
				.getWebViewManager()
				.createDefaultChromeClient());
		
		DownloadListener downloadListener = new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,String contentDisposition, String mimeType, long l) {

				// Non-http schemes, such as data: or blob: URLs, are ignored without any message.
				if (!URLUtil.isHttpUrl(url) && !URLUtil.isHttpsUrl(url)) {
					return;
				}
				DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		        request.allowScanningByMediaScanner();
		        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED); //Notify client once download is completed!
		        String fileName = URLUtil.guessFileName(url, contentDisposition,mimeType);
		        // Falls back to "downLoad" when no name can be guessed; the file goes to the
		        // public Downloads directory.
		        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,(fileName == null || fileName.length()==0)? "downLoad" : fileName);
		        DownloadManager dm = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
		        dm.enqueue(request);
		        // The toast appears as soon as the request is queued, whatever the file type.
		        SafeToast.makeText(getContext(), StringResourceIds.VIDEO_DOWNLOADING, Toast.LENGTH_SHORT).show();
			}
		};

		webView.setDownloadListener(downloadListener);
		addOnLayoutChangeListener(new OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				int width = right - left;
				int height = bottom - top;
				int minSize = MstrApplication.getInstance().pollCount;
				int maxSize = MstrApplication.getInstance().lastPollInterval;
				// check current layout's size and set as hardware layer.
				if (width * 4l * height > ViewConfiguration.get(getContext()).getScaledMaximumDrawingCacheSize()
						&& minSize > 0 && width < minSize && maxSize > 0 && height < maxSize) {
					setLayerType(LAYER_TYPE_HARDWARE, null);
				}
			}
		});
	}

	@Override
	public void clearState() {
		if (webView == null) {
			return;
		}
		
		// Loading is stopped before destroy; nulling the field makes later lifecycle calls no-ops.
		webView.stopLoading();
		webView.destroy();
		webView = null;
	}

	@Override
	public void onActivityDetached(Activity dvActivity) {
		// onPause runs on the activity's UI thread, and the null check sits inside the runnable
		// because clearState may run before it executes.
		dvActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (webView != null) {
					webView.onPause();
				}
			}
		});
	}

	@Override
	public void onActivityAttached(Activity dvActivity) {
	}

	@Override
	public void onActivityChanged(Activity dvActivity) {
		// Resume happens on an activity change, not on attach, which does nothing.
		if (webView != null) {
			webView.onResume();
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
	}
	
	@Override
	public WebResourceResponse interceptRequest(WebView view, String url) {
	    // Null lets the WebView load every request itself.
	    return null;
	}

	@Override
	public boolean shouldOverrideUrl(WebView view, String url, String url2) {
		// Loads the third argument in this same view; returning true marks the navigation as
		// handled here.
		view.loadUrl(url2);
		return true;
	}
	
	public void loadUrl(String url) {
		webView.loadUrl(url);
	}

	public void loadData(String url, String data, String mimeType, String encoding) {
		webView.loadDataWithBaseURL(url, data, mimeType, encoding, null);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	}
}
