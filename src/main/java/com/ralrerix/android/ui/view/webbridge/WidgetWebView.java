/*
 * Hosts one widget's HTML page and connects it to the native viewer. refreshWidget configures
 * settings, registers two JavaScript bridge objects, installs the chrome and page clients, and
 * loads the widget loader page from the server or from app assets. The page then reports readiness
 * and load completion back through the bridge. resetWidget, clearWidget and closeWidget call page
 * functions that rerender, reload the model and render, or only reload the model. The
 * WidgetViewerHost interaction methods turn bridge arguments into manipulation objects and queue
 * them on the controller's commander. clearState detaches the clients and pauses the view.
 */
package com.ralrerix.android.ui.view.webbridge;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.document.DossierLink;
import com.ralrerix.android.document.DrillInfo;
import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.keyboard.UiThread;
import com.ralrerix.android.network.PageWebViewClient;
import com.ralrerix.android.network.SecureClientHelper;
import com.ralrerix.android.network.WebComponentFactory;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.controller.WidgetController;
import com.ralrerix.android.ui.manipulation.DrillDownTask;
import com.ralrerix.android.ui.manipulation.GridSelectionManipulation;
import com.ralrerix.android.ui.manipulation.Manipulation;
import com.ralrerix.android.ui.manipulation.MultiDocSelectionManipulation;
import com.ralrerix.android.ui.manipulation.DataChangeTransactionAction;
import com.ralrerix.android.ui.manipulation.MarkRowTransactionAction;
import com.ralrerix.android.ui.manipulation.VizSortAction;
import com.ralrerix.android.ui.view.Clearable;
import com.ralrerix.android.utils.JsonUtils;
import com.ralrerix.android.utils.logging.MstrLog;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WidgetWebView extends WebView implements Clearable, WidgetViewerHost, PageWebViewClient.SecurityListener, PageWebViewClient.PageListener {
    /**
     * Controller shared with the bridge objects; most methods use it without a null check, so it
     * must be set before the page loads.
     */
    WidgetController viewerController;
    /**
     * transactionType value whose newValue receives the signature image path prefix in
     * setWidgetVisibility.
     */
    final private Integer signatureType = 9;
    private WebChromeClient chromeClient = null;
    private WebViewClient viewClient = null;
    private Context context = null;
    /**
     * Bridge objects are created in refreshWidget only when the JS bridge is enabled; each refresh
     * replaces the previous pair.
     */
    private WebAppInterface appInterface;
    private TransportJsInterface transportInterface;

    public WidgetWebView(Context context, WidgetController c) {
        super(context);
        viewerController = c;
        this.context = context;

        // On press, the parent is told not to intercept, so enclosing scrolling containers leave
        // the gesture to the page. On release, interception is allowed again. The event is then
        // passed to the view's own handler and always reported as consumed.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_UP:

                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                v.onTouchEvent(event);
                return true;

            }
        });

        // Timers and the view start running at construction, and clearState pauses the view again;
        // resumeTimers applies to every WebView in the process.
        resumeTimers();
        onResume();
    }

    /**
     * Sizes the page body to the view's layout size, applying the screen
     * scale factor when scripts can be evaluated directly.
     */
    private void syncBodySize() {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (ScreenUtils.supportsEvaluateJavascript()) {

            // For the interactive grid style, the body keeps the layout size and is scaled by
            // 1/scale from the top-left corner; other styles divide the size itself. Example with
            // scale 2 and width 800: the grid gets width 800px plus scale(0.5,0.5), while other
            // styles get width 400px.
            float scale = ScreenUtils
                    .getScaleFactor(MstrApplication.getInstance());
            if("InteractiveGridAjaxVisualizationStyle".equals(viewerController.getStyleKey())){
                evaluateJavascript("javascript:document.body.style.width = " + params.width
                        + " + 'px';", null);
                evaluateJavascript("javascript:document.body.style.height = " + params.height
                        + " + 'px';", null);
                evaluateJavascript("javascript:document.body.style.transformOrigin = '0 0'", null);
                evaluateJavascript("javascript:document.body.style.WebkitTransformOrigin = '0 0'", null);
                evaluateJavascript("javascript:document.body.style.msTransformOrigin = '0 0'", null);
                evaluateJavascript("javascript:document.body.style.transform = 'scale(" + 1 / scale + "," + 1 / scale + ")'", null);
                evaluateJavascript("javascript:document.body.style.WebkitTransform = 'scale(" + 1 / scale + "," + 1 / scale + ")'", null);
                evaluateJavascript("javascript:document.body.style.msTransform = 'scale(" + 1 / scale + "," + 1 / scale + ")'", null);
            } else {
                evaluateJavascript("javascript:document.body.style.width = " + params.width / (scale)
                        + " + 'px';", null);
                evaluateJavascript("javascript:document.body.style.height = " + params.height / (scale)
                        + " + 'px';", null);
            }
        } else {
            // Without evaluateJavascript, the size is set through javascript: URLs and no scale
            // factor is applied.
            loadUrl("javascript:document.body.style.width = " + params.width
                    + " + 'px';");
            loadUrl("javascript:document.body.style.height = " + params.height
                    + " + 'px';");
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean result = false;
        result = super.dispatchTouchEvent(ev);
        return result;

    }
    @Override
    public WidgetController getWidgetViewerController(){
        return viewerController;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The first layout from 0x0 only establishes the size. Later size changes reload the model
        // and rerender through clearWidget, so the page matches the new dimensions.
        if (w != oldw || h != oldh){
            if (oldw == 0 && oldh == 0)
                return;
            clearWidget();
        }
    }

    public void setWidgetViewerController(WidgetController c) {
        viewerController = c;
    }

    private void loadWidgetPage() {
        if (!viewerController.isOffline()) {
            ServerConnection s = MstrApplication.getInstance().getServerInfo();
            final String widgetLoaderUrl = String.format(
                    "%s://%s:%s/%s/plugins/MobileBase/widgetLoader.html", new String[] {
                            "http", "https"
                    }[s.getProtocolType()], s.getName(), s.getPort(), s.getProtocol());
            UiThread.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadUrl(widgetLoaderUrl);
                }
            });
        } else {
            UiThread.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadUrl("file:///android_asset/html/widgetLoader.html");
                }
            });

        }
    }

    @Override
    public void resetWidget() {
        // Resumes the controller, then on the UI thread fits the body to the layout before asking
        // the page to render again without reloading the model.
        getWidgetViewerController().resume();
        UiThread.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                syncBodySize();
                evaluateScript("javascript: renderWidget();");
            }
        });
    }

    @Override
    public void clearWidget() {
        // Reloads the model and rerenders, syncing the body size first so the new render uses the
        // current dimensions.
        UiThread.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                syncBodySize();
                evaluateScript("javascript: loadModelAndRenderWidget();");
            }
        });
    }

    @Override
    public void refreshWidget() {
        // Ready is cleared first; it is set again only when the newly loaded page calls
        // webViewInitComplete on the bridge.
        getWidgetViewerController().clearReady();
        final Activity activity = viewerController.getCommander().getActivity();
        // Settings, bridges and clients must be changed on the UI thread, so the whole setup runs
        // on the commander's activity.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Log.e("WebView", "-------run on thread: " + Thread.currentThread().getName() + ", " + Thread.currentThread().getId());
                WebSettings settings = getSettings();
                WebComponentFactory.configureWebSettings(settings);
                // Online pages bypass the HTTP cache, so each refresh fetches the server's current
                // loader and scripts.
                if (!getWidgetViewerController().isOffline()) {
                    settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
                }

                // The bridges are added before the page loads because added interfaces become
                // visible to page scripts only on the next load. The page reaches them as
                // mstrMobileApp and mstrMobileTransport.
                if (ScreenUtils.isJsBridgeEnabled()) {
                    appInterface = new WebAppInterface(
                            "WebWidget", activity, WidgetWebView.this);
                    addJavascriptInterface(appInterface, "mstrMobileApp");

                    transportInterface = new TransportJsInterface(activity, "WidgetViewer", WidgetWebView.this);
                    addJavascriptInterface(transportInterface, "mstrMobileTransport");
                }

                ScreenUtils.applyViewportSettings(WidgetWebView.this);

                chromeClient = MstrApplication.getInstance().getWebViewManager().createActivityChromeClient(activity, "WidgetViewer",false);
                setWebChromeClient(chromeClient);
                // This view is passed as both security listener and page listener, so the
                // callbacks below receive the client's events.
                viewClient = WebComponentFactory.getInstance().createWebViewClient(null, WidgetWebView.this, WidgetWebView.this);
                setWebViewClient(viewClient);

                loadWidgetPage();

                setContentDescription("WidgetViewer");
                setBackgroundColor(Color.TRANSPARENT);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (getWidgetViewerController().getStyleKey().equals("TimeSeriesAjaxVisualizationStyle")) {
                    }
                }

                // The image map style is drawn with a software layer instead of hardware
                // acceleration.
                if (getWidgetViewerController().getStyleKey().equals("AndroidImageMapStyle")) {
                    setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
            }
        });

    }

    @Override
    public void closeWidget() {
        // Loaded is cleared, then the page reloads its model; the page's loadModelComplete
        // callback sets loaded again.
        getWidgetViewerController().clearLoaded();
        UiThread.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                evaluateScript("javascript: loadModel();");
            }
        });
    }

    @Override
    public boolean shouldOverrideUrl(WebView view, String currentUrl, String url) {
        // only intercept handling mailto url
        if (url.startsWith("mailto:")) {
            return true;
        }

        return false;
    }

    @Override
    public WebResourceResponse interceptRequest(WebView view, String url) {
        // Returning null lets WebView load every resource itself.
        return null;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {

    }

    @Override
    public void onPageFinished(WebView view, String url) {

    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description,
                                 String failingUrl) {

    }

    @Override
    public void onClientCertRequest(WebView view, ClientCertRequest request) {
        // From API 21, a private key and a one-element certificate chain array are taken from
        // SecureClientHelper and offered to the server. A key store failure is swallowed, leaving
        // the request unanswered here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Log.e("D3 WebWigdet", "receive Client Cert Request, API >= 21");

            try {
                X509Certificate[] chain = new X509Certificate[1];
                PrivateKey key = SecureClientHelper.getInstance()
                        .loadPrivateKey(chain);
                request.proceed(key, chain);

            } catch (KeyStoreException | NoSuchProviderException
                    | NoSuchAlgorithmException | CertificateException
                    | UnrecoverableKeyException | IOException e) {
                MstrLog.ignoreThrowable(e);
            }

        } else {
            Log.e("D3 WebWigdet", "receive Client Cert Request, API < 21, cannot handle client certificate");
        }
    }

    @Override
    public void onSslError(WebView view, SslErrorHandler handler,SslError error) {
        Log.e("D3 WebWigdet", "onReceivedSslError");
    }

    @Override
    public void onHttpAuthRequest(WebView view, HttpAuthHandler handler,
                                  String host, String realm) {
        Log.e("D3 WebWigdet", "onReceivedHttpAuthRequest");
    }

    @Override
    public void clearState() {

        chromeClient = null;
        setWebChromeClient(null);
        viewClient = null;
        this.setWebViewClient(null);

        removeAllViews();
        onPause();
    }

    /**
     * Uses evaluateJavascript where ScreenUtils reports support, otherwise loads the script as a
     * javascript: URL.
     */
    private void evaluateScript(String script) {
        if (ScreenUtils.supportsEvaluateJavascript()) {
            evaluateJavascript(script, null);

        } else {
            loadUrl(script);
        }
    }

    @Override
    public void setWidgetVisibility(String subId, int taskId, String transactionActions, boolean isInteractEngine){
        //If it's a widget grid with signature need to update transactionActions value
        try {
            // Each action is copied into the list in order. An action whose transactionType equals
            // signatureType gets the prefix placed before its newValue, so abc becomes the prefix
            // followed by abc. A malformed entry or a missing transactionType aborts the whole
            // batch, and nothing is queued.
            JSONArray transactionActionsJsonArray = new JSONArray(transactionActions);
            ArrayList<JSONObject> dataChanges = new ArrayList<>();
            for (int i = 0; i < transactionActionsJsonArray.length(); i++){
                final JSONObject jsonObject = transactionActionsJsonArray.getJSONObject(i);
                if (jsonObject.getInt("transactionType") == signatureType){
                    //if it's a signature. Need to append prefix to original value
                    final String signaturePrefix = "##mstr_signature_image_path##" + jsonObject.getString("newValue");
                    jsonObject.putOpt("newValue", signaturePrefix);
                }
                dataChanges.add(jsonObject);
            }

            // The whole batch is queued as one manipulation bound to the widget's controller.
            DataChangeTransactionAction transactionTask = new DataChangeTransactionAction(subId, dataChanges, isInteractEngine, "", taskId, null, getWidgetViewerController().getController(),null);
            getWidgetViewerController().getCommander().addManipulation(transactionTask);
        } catch (JSONException e) {
            MstrLog.ignoreThrowable(e);
        }
    }

    @Override
    public void updateWidgetSize(String subId, int taskId, int xOffset, int yOffset) {
        MarkRowTransactionAction transactionTask = new MarkRowTransactionAction(subId, xOffset, yOffset, "",taskId,null,getWidgetViewerController().getController(), null);
        getWidgetViewerController().getCommander().addManipulation(transactionTask);
    }

    @Override
    public void renderVisualization(String subId, int taskId, String viz_key, String eleName, boolean isInteractEngine, int sortKeyIdx, int currSortOrder, int xOffset, int yOffset){
        // The payload names the page handler toggleSortOrderAndArrow and carries the sort state
        // and offsets. It travels with the sort action under JS_CALLBACK_PARAM; if a put fails,
        // the remaining fields are missing.
        HashMap<String, Object> options = new HashMap<>();
        JSONObject widgetPayload = new JSONObject();
        try {
            widgetPayload.put("handler","toggleSortOrderAndArrow");
            widgetPayload.put("sortKeyIdx",sortKeyIdx);
            widgetPayload.put("currSortOrder",currSortOrder);
            widgetPayload.put("xOffset",xOffset);
            widgetPayload.put("yOffset",yOffset);
        } catch (JSONException e) {
            MstrLog.ignoreThrowable(e);
        }
        options.put("JS_CALLBACK_PARAM", widgetPayload);
        VizSortAction widgetSortTask = new VizSortAction(subId,taskId,viz_key,eleName,isInteractEngine,options,getWidgetViewerController().getController(),null);
        getWidgetViewerController().getCommander().addManipulation(widgetSortTask);
    }

    @Override
    public void setWidgetState(boolean isSelect, String grid1Id, String coords){
        HashMap<String, Object> options = new HashMap<>();
        try {
            // coords {x,y,w,h} becomes the popup anchor; for example, x 10, y 20, w 100 and h 50
            // give Rect(10, 20, 110, 70). Missing keys read as 0. If parsing throws, options stay
            // empty and the manipulation is still queued without an anchor.
            JSONObject coordSet = JsonUtils.parseJson(coords);
            int left = coordSet.optInt("x");
            int top = coordSet.optInt("y");
            int w = coordSet.optInt("w");
            int h = coordSet.optInt("h");

            options.put("POPUP_ANCHOR_RECT", new Rect(left, top, left + w, top + h));
            options.put("POPUP_ANCHOR_VIEW", this);
            options.put("VIEWER_CONTROLLER", getWidgetViewerController().getController());
        } catch (JSONException e) {
            MstrLog.ignoreThrowable(e);
        }
        MultiDocSelectionManipulation multiDocSelectionManipulation = new MultiDocSelectionManipulation(
                isSelect, grid1Id, options, getWidgetViewerController().getController(), null);
        getWidgetViewerController().getCommander().addManipulation(multiDocSelectionManipulation);
    }
    @Override
    public void showWidgetDialog(String grid1Id, String prompt2Id, String answers, String doc1Id, String docNameSrc,  String coords){
        HashMap<String, Object> options = new HashMap<>();
        try {
            // Anchor, anchor view and controller are put into options the same way as in
            // setWidgetState.
            JSONObject coordSet = JsonUtils.parseJson(coords);
            int left = coordSet.optInt("x");
            int top = coordSet.optInt("y");
            int w = coordSet.optInt("w");
            int h = coordSet.optInt("h");

            options.put("POPUP_ANCHOR_RECT", new Rect(left, top, left + w, top + h));
            options.put("POPUP_ANCHOR_VIEW", this);
            options.put("VIEWER_CONTROLLER", getWidgetViewerController().getController());
        } catch (JSONException e) {
            MstrLog.ignoreThrowable(e);
        }
        Manipulation gridSelectionTask = new GridSelectionManipulation(grid1Id, prompt2Id, doc1Id, docNameSrc,options, getWidgetViewerController().getController(), null);
        // A non-empty answers string becomes the single pending key of the selection; null or
        // empty answers leave none set.
        if(null != answers && !answers.isEmpty())
        {
            List<String> pendingKeys = new ArrayList<>(1);
            pendingKeys.add(answers);
            gridSelectionTask.setPendingKeys(pendingKeys);
        }
        getWidgetViewerController().getCommander().addManipulation(gridSelectionTask);
    }

    @Override
    public void loadWidgetData(String linkJSON, String att, String val) throws InfrastructureException {
        try {
            // Parses the link and builds its answers from one attribute-to-value pair plus the
            // document's message id. Dispatch is posted to the main looper because bridge methods
            // run on a background thread. Any failure, including bad JSON, is rethrown as
            // InfrastructureException carrying the original message.
            final JSONObject link = new JSONObject(linkJSON);
            final DossierLink dossierLink = new DossierLink();
            dossierLink.loadFromJson(link);
            Map<String, String> access = new HashMap<>();
            access.put(att, val);
            DossierLink.buildLinkAnswers(dossierLink, access, getWidgetViewerController().getModel().getDocumentSettings().getMessageID());
            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    viewerController.getCommander().dispatchLinkDrill(dossierLink);
                }
            });

        } catch (Exception e) {
            throw new InfrastructureException(e.getMessage());
        }

    }

    @Override
    public void showWidgetError(int pathId, String pathBundleID, boolean isForDocumentOwner, String drillFilterList, String tokenStr, int matrixNum) throws InfrastructureException {
        // Builds and queues a drill-down task: the path index, path key and within flag go into
        // DrillInfo.
        final DrillInfo drillInfo = new DrillInfo();
        drillInfo.setDrillPathIndex(pathId);
        drillInfo.setDrillPathKey(pathBundleID);
        drillInfo.setWithin(isForDocumentOwner);

        List<String> tokenList = new ArrayList<String>();
        try {
            // Each filter token gets matrixNum added by insertIndexSuffix. If parsing fails,
            // tokens read before the failure are kept and the drill is still queued.
            JSONArray list  = new JSONArray(drillFilterList);
            for(int i = 0; i < list.length(); i++){
                tokenList.add(DrillDownTask.insertIndexSuffix(list.getString(i), matrixNum));
            }
        } catch (JSONException e) {
            MstrLog.ignoreThrowable(e);
        }

        DrillDownTask drillDownTask = new DrillDownTask(drillInfo, tokenList, tokenStr, null, viewerController.getController(), null);
        // The document key becomes the task's cache key.
        drillDownTask.setCacheKey(getWidgetViewerController().getCommander().getDocument().getKey());
        viewerController.getCommander().addManipulation(drillDownTask);
    }
}
