/*
 * Shows a cell's HTML in a WebView, for markup the text view cannot style. initWebView takes a
 * pooled WebView or builds and configures a new one, sizes it from the host and measurer, filters
 * the model's HTML with Jsoup, wraps it in a page template and loads it while hidden. When the
 * page finishes, a script measures the content, and the view is enlarged if the content is larger
 * than the cell bounds and then made visible. recycle returns the WebView to a static pool shared
 * by every instance, and clearPool empties it.
 */
package com.ralrerix.android.ui.view.grid.html;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.keyboard.UiThread;
import com.ralrerix.android.ui.view.grid.GridCell2;
import com.ralrerix.android.ui.view.grid.GridCell3;
import com.ralrerix.android.utils.StyleUtils;
import com.ralrerix.android.utils.logging.MstrLog;

import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;

public class WebHtmlView extends HtmlView {
    /**
     * Capacity 32; offer leaves the pool unchanged once it is full.
     */
    private static Queue<WebView> webViewPool = new ArrayBlockingQueue<WebView>(32);

    private WebView webView;

    public WebHtmlView(Context context, HtmlHost host) {
        super(host);
        initWebView(context, host);
    }

    private void initWebView(Context context, final HtmlHost host) {
        webView = webViewPool.poll();
        // Settings are applied only to new WebViews; a pooled one keeps its earlier settings but
        // gets a new client and page below.
        if (webView == null) {
            webView = new WebView(context);
            WebSettings webSettings = webView.getSettings();
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setJavaScriptEnabled(true);
            // disable file access
            webSettings.setAllowFileAccess(false);
            // disable content provider access
            webSettings.setAllowContentAccess(false);
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            webSettings.setRenderPriority(WebSettings.RenderPriority.LOW);
            // transparent background
            webView.setBackgroundColor(Color.TRANSPARENT);
            // disable remote debugging
            WebView.setWebContentsDebuggingEnabled(false);
            webView.resumeTimers();
        }

        // Stays invisible until the content has been measured, so it is not shown at a provisional
        // size.
        this.webView.setVisibility(View.INVISIBLE);

        this.width = host.getParentWidth();
        this.height = host.getParentHeight();

        if (this.width == -1) {
            this.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        if (this.height == -1) {
            this.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        measureBounds();

        // Unlike the text view, the params use the fields after measureBounds, so a missing parent
        // size becomes the measured cell size instead of WRAP_CONTENT.
        ViewGroup.LayoutParams newParams = new ViewGroup.LayoutParams(this.width, this.height);

        this.webView.setLayoutParams(newParams);

        final GridCell2 measurer = getMeasurer();
        // The viewport meta ties the page width to the device width and density. A body margin of
        // 0 puts the content at the view edge, and %s receives the filtered HTML.
        String htmlTemplate = "<html> <head><meta name=\"viewport\" content=\"target-densitydpi=device-dpi, width=device-width\" /></head> <body style=\"margin:0px;\"> %s</body></html>";

        ServerConnection serverInfo = MstrApplication.getInstance().getServerInfo();
        // Base for relative links and resources; it is empty when there is no server info.
        String baseUrl = serverInfo != null ? serverInfo.buildUrl() : "";

        String htmlText = measurer.model.html;
        if (htmlText != null) {
            // Keeps only the tags and attributes in Jsoup's relaxed safelist, plus style on every
            // element. preserveRelativeLinks keeps relative URLs as written instead of resolving
            // them against baseUrl.
            htmlText = Jsoup.clean(htmlText, baseUrl != null ? baseUrl : "",
                    Safelist.relaxed().addAttributes(":all", "style").preserveRelativeLinks(true));
        }

        String html = String.format(htmlTemplate, htmlText);

        this.webView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);

        this.webView.setWebViewClient(new WebViewClient() {

            // Measure the page content and enlarge the view if it does not fit the cell bounds
            @Override
            public void onPageFinished(WebView view, String url) {
                // The script takes the largest of the client, scroll and offset sizes of the
                // document element and body, and round-trips them through JSON so the callback
                // receives a JSON string.
                webView.evaluateJavascript("JSON.parse(JSON.stringify({"
                        + "width:Math.max(\n"
                        + "    document.documentElement[\"clientWidth\"],\n"
                        + "    document.body[\"scrollWidth\"],\n"
                        + "    document.documentElement[\"scrollWidth\"],\n"
                        + "    document.body[\"offsetWidth\"],\n"
                        + "    document.documentElement[\"offsetWidth\"]\n"
                        + "),"
                        + "height:Math.max(\n"
                        + "    document.documentElement[\"clientHeight\"],\n"
                        + "    document.body[\"scrollHeight\"],\n"
                        + "    document.documentElement[\"scrollHeight\"],\n"
                        + "    document.body[\"offsetHeight\"],\n"
                        + "    document.documentElement[\"offsetHeight\"]\n"
                        + ")}\n"
                        + "))", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String jsonString) {
                        if (jsonString != null && !jsonString.equals("null")) {
                            final JSONObject jsonObject;
                            try {
                                jsonObject = new JSONObject(jsonString);
                                // Values are converted with roundDpToPx as if they were dp; they
                                // replace the fields that getSize returns.
                                width = StyleUtils.roundDpToPx(jsonObject.optInt("width"), webView.getContext());
                                height = StyleUtils.roundDpToPx(jsonObject.optInt("height"), webView.getContext());

                                Rect rect = measurer.getBounds();
                                // The view only grows. If either content dimension exceeds the
                                // cell bounds, both layout dimensions become the content size;
                                // otherwise the params from initWebView stay.
                                if (rect.width() < width || rect.height() < height) {
                                    ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
                                    layoutParams.width = width;
                                    layoutParams.height = height;
                                    webView.setLayoutParams(layoutParams);
                                }

                                // Shown only after a parsable result; a null result or a
                                // JSONException leaves the view invisible.
                                webView.setVisibility(View.VISIBLE);
                            } catch (JSONException ignored) {
                                MstrLog.ignoreThrowable(ignored);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Drops every pooled WebView; views currently in use are unaffected.
     */
    public static void clearPool() {
        webViewPool.clear();
    }

    private GridCell2 getMeasurer() {
        return ((GridCell3)this.host).getMeasurer();
    }

    @Override
    public void release() {
        // WebView calls must run on the UI thread, so stopLoading is posted there. The view is not
        // returned to the pool here.
        UiThread.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (webView != null) {
                    webView.stopLoading();
                }
            }
        });

    }

    /**
     * Until the page reports its size, these are the values set in initWebView.
     */
    @Override
    public Point getSize() {
        return new Point(width, height);
    }

    @Override
    public View getView() {
        return webView;
    }

    /**
     * Offers the WebView, with its current page and client, to the pool for the next WebHtmlView;
     * the next use replaces both.
     */
    public void recycle() {
        if(webView!=null) {
            if (webViewPool.size()<=32) {
                webViewPool.offer(webView);
            }
        }
    }
}
