/*
 * Adapts WebView callbacks to two optional listeners: page events go to a PageListener, and
 * authentication and certificate events to a SecurityListener. Page start, finish and error
 * callbacks run the WebViewClient default first and then notify the listener. URL overriding,
 * request interception and the three security callbacks let the listener replace the default
 * entirely, falling back to it only when that listener is null.
 */
package com.ralrerix.android.network;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class PageWebViewClient extends WebViewClient {

    public interface PageListener {
        void onPageFinished(WebView view, String url);
        void onPageStarted(WebView view, String url, Bitmap favicon);
        void onReceivedError(WebView view,int errorCode, String description, String failingUrl);
        WebResourceResponse interceptRequest(WebView view, String url);
        boolean shouldOverrideUrl(WebView view, String baseUrl, String url);
    }

    public interface SecurityListener {
        void onClientCertRequest(WebView view, ClientCertRequest request);
        void onHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm);
        void onSslError(WebView view, SslErrorHandler handler, SslError error);
    }

    /**
     * Passed unchanged to shouldOverrideUrl so the listener can compare each navigation target
     * with it.
     */
    private String baseUrl;
    private PageListener pageListener;
    private SecurityListener securityListener;

    public PageWebViewClient(String baseUrl, PageListener pageListener, SecurityListener securityListener) {
        this.baseUrl = baseUrl;
        this.pageListener = pageListener;
        this.securityListener = securityListener;
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
        super.onPageStarted(webView, url, bitmap);
        if(pageListener != null) {
            pageListener.onPageStarted(webView,url,bitmap);
        }
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);
        if(pageListener != null) {
            pageListener.onPageFinished(webView,url);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        // With a listener, the decision is wholly the listener's; the default implementation
        // returns false, letting the WebView load the URL itself.
        if(pageListener != null) {
            return pageListener.shouldOverrideUrl(webView,baseUrl,url);
        }
        return super.shouldOverrideUrlLoading(webView, url);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView,
                                                      String url) {
        // A null return from the listener makes the WebView fetch the resource normally.
        if(pageListener != null) {
            return pageListener.interceptRequest(webView,url);
        }
        return super.shouldInterceptRequest(webView,url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        if(pageListener != null) {
            pageListener.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        // The listener must call proceed or cancel on the handler itself; the default
        // implementation cancels the request.
        if(securityListener != null) {
            securityListener.onHttpAuthRequest(view,handler,host,realm);
        } else {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }
    }

    @Override
    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
        if(securityListener != null) {
            securityListener.onClientCertRequest(view,request);
        } else {
            super.onReceivedClientCertRequest(view, request);
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // As with authentication, the listener owns the handler's proceed or cancel decision;
        // without one, the default cancels the load.
        if(securityListener != null) {
            securityListener.onSslError(view,handler,error);
        } else {
            super.onReceivedSslError(view, handler, error);
        }
    }
}
