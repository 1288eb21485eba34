/*
 * Creates the WebView-related objects: the widget page view, the page WebViewClient and several
 * WebChromeClient variants. Callers reach them through the object that register() stores and
 * getInstance returns. getInstance returns null until register has run, and a later register
 * replaces the earlier one.
 */
package com.ralrerix.android.network;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import com.ralrerix.android.ui.controller.WidgetController;
import com.ralrerix.android.ui.view.webbridge.WidgetViewerHost;
import com.ralrerix.android.ui.view.webbridge.WidgetWebView;

public class WebComponentFactory {

  private static WebComponentFactory instance;

  public static WebComponentFactory getInstance() {
    return instance;
  }
  
  public WidgetViewerHost createPageView(Context context, WidgetController controller) {
    return new WidgetWebView(context, controller);
  }

  public void register() {
    instance = this;
  }

  public WebViewClient createWebViewClient(String userAgent, PageWebViewClient.PageListener pageListener,
      PageWebViewClient.SecurityListener securityListener) {
    return new PageWebViewClient(userAgent, pageListener, securityListener);
  }

  public WebChromeClient createDefaultChromeClient() {
    return new WebChromeClient();
  }

  public WebChromeClient createActivityChromeClient(Activity activity,
      String title, boolean _enableNative) {
    return new DialogChromeClient(activity, title, _enableNative);
  }

  public WebChromeClient createJsChromeClient(ProgressChromeClient.ProgressListener progressListener) {
    return new ProgressChromeClient(progressListener);
  }

  /**
   * Static, so it works without registration. It enables JavaScript and DOM storage, blocks file
   * and content URL access, and loads mixed content in compatibility mode.
   */
  public static void configureWebSettings(WebSettings settings) {
    settings.setJavaScriptEnabled(true);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setDomStorageEnabled(true);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
  }

}
