/*
 * Exposes Java methods to page JavaScript through a WebView bridge. Lifecycle signals and user
 * interactions are forwarded to the WidgetViewerHost, and serverRequest proxies the page's data
 * requests through the application's binary transport. A request first gets a session token,
 * either on a worker thread or through SessionManager's callback. postGetSession then adds the
 * token and server details to the request JSON and sends it. Replies and failures go back as
 * javascript: URLs, loaded on the UI thread, that call mstrApp.serverProxy[cb] with the request
 * id, a success flag and the response body; this requires the host to also be a WebView.
 */
package com.ralrerix.android.ui.view.webbridge;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.common.collect.ImmutableMap;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.config.Project;
import com.ralrerix.android.infrastructure.LoginManager;
import com.ralrerix.android.infrastructure.SessionManager;
import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.keyboard.TaskExecutor;
import com.ralrerix.android.network.HttpBinaryRequestTransport;
import com.ralrerix.android.network.SubmitTransactions;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.utils.AppLog;
import com.ralrerix.android.utils.JsonUtils;
import com.ralrerix.android.utils.logging.MstrLog;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TransportJsInterface {
    private static final String CLASS_NAME = "HttpJavaScriptInterface";
    private String TAG;
    /**
     * Receiver of every forwarded call; replies are delivered by casting it to WebView, so it must
     * be one.
     */
    private WidgetViewerHost webView;
    /**
     * Shared transport taken from the application at construction; every request and cancel goes
     * through this one instance.
     */
    private HttpBinaryRequestTransport transport ;
    /**
     * Supplies the UI thread for loadUrl; when it or the host is null, replies are not delivered
     * to the page.
     */
    private Activity activity;

    public TransportJsInterface(Activity activity, String tag, WidgetViewerHost webView){
        super();
        this.TAG = tag;
        this.webView = webView;
        this.transport = MstrApplication.getInstance().getBinaryTransport();
        this.activity = activity;
    }

    /**
     * Rewrites the page's JSON request so its params carry the session token and server location,
     * adds a url field holding those values as a query string, then sends it. The listener turns
     * the reply into a call back into the page. If the request is not JSON or lacks params, taskId
     * or coordinatesFile, the JSONException is swallowed and the original string is sent
     * unchanged, because dataRequest is only replaced after every step succeeds.
     */
    private void postGetSession(String guid, final String url, final String id, String datarequest,
                                final String cb, final String progressCallback){
        int tid = android.os.Process.myTid();
        MstrApplication application = MstrApplication.getInstance();
        String dataRequest = datarequest;

        try {
            JSONObject args = JsonUtils.parseJson(datarequest);
            JSONObject params = (JSONObject) args.get("params");
            // In mobile viewer mode the project id, base URL and server name come from the open
            // dossier and the server info; otherwise only the secure session URL is supplied as
            // hostUrl.
            if(Commander.isMobileViewerEnabled()) {
                params.put("sessionState", guid);
                params.put("projectID", webView.getWidgetViewerController().getCommander().getDossierFragment().getDataSource().getProjectId());
                params.put("hostUrl", MstrApplication.getInstance().getServerInfo().getProjectBaseUrl(false));
                params.put("iServer", MstrApplication.getInstance().getServerInfo().getName());
            } else {
                params.put("sessionState", guid);
                params.put("hostUrl", application.getSecureSessionUrl());
            }

            args.put("params", params);

            // No scheme, authority or path is set, so the result is only the encoded query, such
            // as ?hostUrl=...&taskId=3&coordinatesFile=...&sessionState=<token>.
            final Uri.Builder uri = new Uri.Builder();
            uri.appendQueryParameter("hostUrl", params.get("hostUrl").toString())
                    .appendQueryParameter("taskId", params.get("taskId").toString())
                    .appendQueryParameter("coordinatesFile", params.get("coordinatesFile").toString())
                    .appendQueryParameter("sessionState", params.get("sessionState").toString());

            args.put("url", uri.toString());
            dataRequest = args.toString();
        } catch(JSONException e){
            MstrLog.ignoreThrowable(e);
        }

        final String dataRequestStr = dataRequest;
        AppLog.debugLog(TAG, "serverRequest: id=" + id + ", cb=" + cb+ ", prog_cb=" + progressCallback +  ", url=" + dataRequestStr);

        transport.serverRequest(url, id, dataRequestStr, cb, progressCallback, new SubmitTransactions.ResponseListener() {
            @Override
            public void reportProgress(int percentage) {
            }
            @Override
            public void returnResponse(final String response, boolean success)
            {
                // loadUrl decodes percent escapes in javascript: URLs, so each % is pre-encoded as
                // %25 to reach the script intact. An empty body becomes an empty object so the
                // generated call is still valid syntax.
                StringBuilder jsPayload = new StringBuilder(response.replace("%", "%25"));
                if (jsPayload.length() == 0) {
                    jsPayload.append("{ }");
                }

                // Example: cb done, id 7, success true and body {"a":1} give
                // javascript:mstrApp.serverProxy["done"]( "7", true, {"a":1});. The body is
                // inserted as a raw script expression, so it must be JSON or other valid
                // JavaScript.
                jsPayload.insert(0, "javascript:mstrApp.serverProxy[" + toJsStringLiteral(cb) + "]( " + toJsStringLiteral(id) + ", " +
                        (success ? "true":"false") + ", ");
                jsPayload.append(");");

                if (null != webView && activity != null) {
                    final String url = jsPayload.toString();
                    // WebView methods must be called on the UI thread, so the load is posted there
                    // whatever thread the listener is called on.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((WebView) webView).loadUrl(url);
                        }
                    });
                }
            }
        });
    }
    private static String toJsStringLiteral(String value) {
        return JSONObject.quote(value == null ? "" : value).replace("%", "\\u0025");
    }

    /**
     * Reports a request that never reached the transport. It uses the same callback shape, with
     * false and an empty object, so the page handles both outcomes through one proxy entry.
     */
    private void notifyRequestFailed(final String id, final String cb) {
        final String url = "javascript:mstrApp.serverProxy[" + toJsStringLiteral(cb) + "]( " + toJsStringLiteral(id) + ", false, { });";
        if (null != webView && activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((WebView) webView).loadUrl(url);
                }
            });
        }
    }

    /**
     * Called by the page at the start of model loading; nothing is done here, only the completion
     * callbacks change controller state.
     */
    @JavascriptInterface
    public void loadModelStart() {
    }
    /**
     * Model-load completion and render completion both mark the controller loaded. The host is
     * null-checked because page scripts can call in at any time.
     */
    @JavascriptInterface
    public void loadModelComplete() {
        if (webView != null){
            webView.getWidgetViewerController().signalLoaded();
        }
    }

    @JavascriptInterface
    public void beforeRenderStart() {
    }

    @JavascriptInterface
    public void onRenderComplete() {
        if (webView != null){
            webView.getWidgetViewerController().signalLoaded();
        }
    }
    @JavascriptInterface
    public void webViewInitStart() {
    }

    /**
     * Marks the controller ready once page scripts have initialized; refreshWidget clears this
     * flag before it reloads the page.
     */
    @JavascriptInterface
    public void webViewInitComplete() {
        if (webView != null){
            webView.getWidgetViewerController().signalReady();
        }
    }

    /**
     * Forwards a data-change transaction; WidgetWebView parses transactionActions as a JSON array
     * and queues one manipulation for it.
     */
    @JavascriptInterface
    public void applyTransactionDataChange(String subId, int taskId, String transactionActions, boolean isInteractEngine){
        if (webView != null){
            webView.setWidgetVisibility(subId,taskId,transactionActions,isInteractEngine);
        }
    }

    /**
     * Forwards a mark-row transaction with its tap offsets; WidgetWebView queues it as a
     * manipulation without further parsing.
     */
    @JavascriptInterface
    public void applyTransactionMarkRow(String subId, int taskId, int xOffset, int yOffset){
        if (webView != null){
            webView.updateWidgetSize(subId,taskId,xOffset,yOffset);
        }
    }

    /**
     * coords is a JSON object with x, y, w and h that WidgetWebView turns into the anchor
     * rectangle for the popup.
     */
    @JavascriptInterface
    public void applyDocSelection(String grid1Id, String prompt2Id, String answers, String doc1Id, String docNameSrc, String coords){
        if (webView != null){
            webView.showWidgetDialog(grid1Id,prompt2Id,answers,doc1Id,docNameSrc, coords);
        }
    }

    @JavascriptInterface
    public void applyMultiDocSelection(String elementid, boolean isSelect, String grid1Id, String coords){
        if (webView != null){
            webView.setWidgetState(isSelect,grid1Id,coords);
        }
    }

    /**
     * Forwards a sort request; WidgetWebView packs the sort key index, current order and offsets
     * into a callback payload for the page.
     */
    @JavascriptInterface
    public void applySorts(String subId,
                           int taskId,
                           String viz_key,
                           String eleName,
                           boolean isInteractEngine,
                           int sortKeyIdx,
                           int currSortOrder,
                           int xOffset,
                           int yOffset){
        if (webView != null){
            webView.renderVisualization(subId, taskId, viz_key, eleName, isInteractEngine, sortKeyIdx, currSortOrder, xOffset, yOffset);
        }
    }

    @JavascriptInterface
    public void registerForBlankSpaceTaps() {
        if (webView != null){
            webView.getWidgetViewerController().getController().enableBlankSpaceTaps();
        }
    }
    @JavascriptInterface
    public void unregisterForBlankSpaceTaps() {
        if (webView != null){
            webView.getWidgetViewerController().getController().disableBlankSpaceTaps();
        }
    }

    /**
     * Forwards drill parameters; drillFilterList is expected to be a JSON array of filter tokens.
     */
    @JavascriptInterface
    public void handleDrill(int pathId, String pathBundleID, boolean isForDocumentOwner, String drillFilterList, String tokenStr, int matrixNum) throws InfrastructureException {
        if (webView != null){
            webView.showWidgetError( pathId,  pathBundleID,  isForDocumentOwner,  drillFilterList,  tokenStr,  matrixNum);
        }
    }

    /**
     * linkJSON describes the link target, and att with val supplies its single answer; parse or
     * build failures reach the page as InfrastructureException.
     */
    @JavascriptInterface
    public void hanlderLinkDrilling(String linkJSON, String att, String val) throws InfrastructureException {
        if (webView != null){
            webView.loadWidgetData(linkJSON, att, val);
        }
    }

    @JavascriptInterface
    public void onDestroy() {
        Log.d(TAG, "onDestroy invoked by javascript ");
    }

    /**
     * Returns the transport's result for the id, so the page can learn whether the pending request
     * was cancelled.
     */
    @JavascriptInterface
    public boolean cancelRequest(String id) {
        Log.d(TAG, "cancelRequest invoked by javascript , reqId=" + id);
        return transport.cancelRequest(id);
    }

    /**
     * Entry point for page data requests. A session token is always obtained asynchronously first,
     * and only then is the request built and sent. The outcome therefore always reaches the page
     * later through mstrApp.serverProxy, never as a return value.
     */
    @JavascriptInterface
    public void serverRequest(final String url, final String id, String datarequest, final String cb, final String progressCallback) {

        Project project;
        if(Commander.isMobileViewerEnabled()) {
            project = this.webView.getWidgetViewerController().getCommander().getDocument().getProject();
        } else {
            project = MstrApplication.getInstance().getClientSettings();
        }


        if (Commander.isMobileViewerEnabled()) {
            // The token lookup runs on TaskExecutor, off the bridge thread. It asks the registry
            // to retry after an invalid session and not to show a timeout error.
            TaskExecutor.execute(new Runnable() {
                @Override
                public void run() {

                    Map sessionContext =
                            LoginManager.getInstance().getSessionRegistry()
                                    .acquireAuthToken(ImmutableMap.of("server", LoginManager.getInstance().getServer(),
                                            "needShowSessionTimeOutError", false,
                                            "retryAfterSessionInvalid", true));
                    // A null context, or one without the auth token key, counts as a failure and
                    // is reported to the page instead of sending the request.
                    boolean bExistGuid = sessionContext != null && sessionContext.containsKey("X-MSTR-AuthToken");
                    if (bExistGuid) {
                        String guid = (String) sessionContext.get("X-MSTR-AuthToken");
                        postGetSession(guid, url, id, datarequest, cb, progressCallback);
                    } else {
                        notifyRequestFailed(id, cb);
                    }
                }
            });
        } else {
            // SessionManager delivers the session through a callback; a null sessionState value
            // ends in the failure callback instead of a request.
            SessionManager.getInstance().requestSession(project, null, new SessionManager.SessionCallback() {
                @Override
                public void onResult(Map sessionParams) {
                    String guid = (String) sessionParams.get("sessionState");

                    if (guid != null) {
                        postGetSession(guid, url, id, datarequest, cb, progressCallback);
                    } else {
                        notifyRequestFailed(id, cb);
                    }
                }
            }, false);
        }
    }

}
