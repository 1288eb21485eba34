package com.ralrerix.android.dossier.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.config.Project;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.document.DossierLink;
import com.ralrerix.android.dossier.model.DossierItem;
import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity;
import com.ralrerix.android.dossier.ui.fragment.cache.DossierJsBridge;
import com.ralrerix.android.dossier.ui.fragment.cache.DossierViewModel;
import com.ralrerix.android.dossier.ui.fragment.cache.LoadingIndicator;
import com.ralrerix.android.dossier.ui.fragment.cache.PageTracker;
import com.ralrerix.android.dossier.ui.fragment.cache.ResourcePreloader;
import com.ralrerix.android.dossier.ui.fragment.cache.CacheRequests;
import com.ralrerix.android.dossier.ui.view.export.ExportOptions;
import com.ralrerix.android.request.BaseRequestTask;
import com.ralrerix.android.request.MstrRestApi;
import com.ralrerix.android.ui.LinkDrillManager;
import com.ralrerix.android.ui.view.SharePopupWindow;

import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The hidden web view of the library activity (tag "DossierWeb") that shows a dossier: it loads the
 * server's dossier page, hands the page's requests to the current DossierViewModel and talks to the
 * page through DossierJsBridge ("dossiermobile").
 */
public class DossierWebFragment extends Fragment implements MstrApplication.SessionListener {
    public static final String TAG = "DossierWeb";
    /** The dossier being shown, or last shown. */
    public static DossierItem currentDossier;
    /** Controller of the dossier being shown; replaced by DossierLoadTask on each open. */
    public static DossierViewModel currentDossierController;
    /** Whether answers may come from the offline cache. */
    public static boolean offlineEnabled;

    private WebView webView;
    private ProgressBar loadingView;
    private DossierJsBridge jsBridge;
    private final PageTracker tracker = new PageTracker();
    private LoadingIndicator loadTracker = LoadingIndicator.create(2);
    private SharePopupWindow sharePanel;
    private String currentUrl;
    private String pendingUrl;
    private boolean loaded;
    private boolean releaseOnDestroy;
    private int pageState;
    private ValueCallback<Uri[]> fileChooserCallback;

    // ---- statics used by the library and the link code ----

    public static DossierWebFragment findDossierFragment(FragmentManager fm) {
        return fm == null ? null : (DossierWebFragment) fm.findFragmentByTag(TAG);
    }

    public static boolean isDossierFragmentShown(FragmentManager fm) {
        DossierWebFragment fragment = findDossierFragment(fm);
        return fragment != null && fragment.isVisible();
    }

    /** Shows or hides the fragment; hiding also shows the library behind it. */
    public static void setFragmentVisible(FragmentManager fm, boolean visible) {
        DossierWebFragment fragment = findDossierFragment(fm);
        if (fragment == null || fm.isStateSaved()) {
            return;
        }
        FragmentTransaction ft = fm.beginTransaction();
        if (visible) {
            ft.show(fragment);
        } else {
            ft.hide(fragment);
        }
        ft.commit();
        if (!visible && fragment.getActivity() instanceof DossierLibraryActivity) {
            ((DossierLibraryActivity) fragment.getActivity()).switchLibraryFragment(null);
        }
    }

    /** Leaves the dossier: the web fragment is hidden and the library shows again. */
    public static void updateDossierFragment(FragmentManager fm, boolean closeView) {
        DossierWebFragment fragment = findDossierFragment(fm);
        if (fragment == null) {
            return;
        }
        if (closeView) {
            fragment.closeSlider(true);
        }
        setFragmentVisible(fm, false);
    }

    /** Opens with the parameters DossierLibraryAdapter.launchDossier puts together. */
    public static void openDossier(FragmentManager fm, Map<String, Object> pars) {
        Object linkDrill = pars.get("link_drill");
        openDossierFragment(fm, (String) pars.get("executeUrl"), (DossierItem) pars.get("dossierInfo"), (DossierLink) pars.get("RWLinkParameter"), (String) pars.get("currentPageKey"), linkDrill instanceof Boolean && (Boolean) linkDrill, false);
    }

    public static void openDossierFragment(FragmentManager fm, String url, DossierItem dossier, DossierLink link, String pageKey, boolean linkDrill, boolean linkDrillBack) {
        DossierWebFragment fragment = findDossierFragment(fm);
        if (fragment == null || TextUtils.isEmpty(url)) {
            return;
        }
        if (dossier != null) {
            currentDossier = dossier;
        }
        setFragmentVisible(fm, true);
        // A shown dossier ends the loading of a shared link, which turned touch off.
        if (fragment.getActivity() instanceof DossierLibraryActivity) {
            DossierLibraryActivity library = (DossierLibraryActivity) fragment.getActivity();
            if (library.isLinkOpening()) {
                library.onReset();
            }
            library.setTouchEnabled(true);
        }
        fetchClientSettings(com.ralrerix.android.dossier.model.DossierLink.toConnectionInfo(url));
        boolean withPageKey = !TextUtils.isEmpty(pageKey);
        fragment.runLoad(new DossierLoadTask(fragment, url, link, linkDrillBack, linkDrill, null, pageKey, true, link != null, withPageKey));
    }

    /** Asks the server (config/clientSettings) whether dossiers may be answered from the offline cache. */
    static void fetchClientSettings(ServerConnection server) {
        BaseRequestTask task = new BaseRequestTask() {
            @Override
            protected Call<ResponseBody> createCall(String authToken) {
                return buildRetrofit((Project) null).create(MstrRestApi.class).getClientSettings(buildHeaders(authToken));
            }

            @Override
            protected Object parseResponse(Response<ResponseBody> response) throws Exception {
                return new JSONObject(readResponseBody(response));
            }
        };
        task.setServerInfo(server);
        task.setListener(new BaseRequestTask.EmptyRequestListener() {
            @Override
            public void onRequestSucceeded(BaseRequestTask task, Object result) {
                offlineEnabled = ((JSONObject) result).optBoolean("enableOfflineMode");
            }
        });
        task.executeParallel();
    }

    // ---- life cycle ----

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        webView = new WebView(inflater.getContext());
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        jsBridge = new DossierJsBridge(this);
        webView.addJavascriptInterface(jsBridge, "dossiermobile");
        webView.setWebViewClient(new DossierWebClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                fileChooserCallback = callback;
                startActivityForResult(params.createIntent(), 2048);
                return true;
            }
        });
        root.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        loadingView = new ProgressBar(inflater.getContext());
        loadingView.setVisibility(View.GONE);
        root.addView(loadingView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (pendingUrl != null) {
            loadDossierInternal(pendingUrl, null, false);
        }
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            if (currentUrl != null) {
                pendingUrl = currentUrl;
            }
            currentUrl = null;
            loaded = false;
            webView.stopLoading();
            webView.removeJavascriptInterface("dossiermobile");
            if (webView.getParent() instanceof ViewGroup) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            webView.destroy();
            webView = null;
        }
        jsBridge = null;
        loadingView = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (releaseOnDestroy && currentDossierController != null && currentDossierController.getFragment() == this) {
            currentDossierController = null;
        }
    }

    private void runLoad(Runnable task) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(task);
        }
    }

    /** Loads the url into the web view, or keeps it until the view exists. */
    void loadDossierInternal(String url, Map<String, String> headers, boolean reload) {
        if (webView == null) {
            pendingUrl = url;
            return;
        }
        pendingUrl = null;
        loaded = false;
        showLoading();
        if (reload || !TextUtils.equals(url, currentUrl)) {
            currentUrl = url;
            if (headers != null) {
                webView.loadUrl(url, headers);
            } else {
                webView.loadUrl(url);
            }
        } else {
            webView.reload();
        }
    }

    /** Opens a link target; the page is asked to go there when it is already up. */
    void openLink(String url, DossierLink link, String pageKey) {
        if (loaded && webView != null && link == null && !TextUtils.isEmpty(currentUrl) && sameDossier(url, currentUrl)) {
            executeJavascriptSafe(String.format(DossierJsBridge.JS_GOTO_PAGE_SIMPLY, url), null);
            return;
        }
        loadDossierInternal(url, null, true);
    }

    private static boolean sameDossier(String a, String b) {
        com.ralrerix.android.dossier.model.DossierLink la = com.ralrerix.android.dossier.model.DossierLink.parse(a);
        com.ralrerix.android.dossier.model.DossierLink lb = com.ralrerix.android.dossier.model.DossierLink.parse(b);
        return la != null && lb != null && TextUtils.equals(la.getDossierId(), lb.getDossierId());
    }

    // ---- page state ----

    public void showLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    void hideLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    public void closeSlider(boolean hide) {
        if (hide) {
            executeJavascriptSafe(DossierJsBridge.JS_CLOSE_MOBILE_MENU_SLIDER, null);
        }
    }

    public int getPageState() {
        return pageState;
    }

    public void setPageState(int state) {
        this.pageState = state;
    }

    public PageTracker getTracker() {
        return tracker;
    }

    public LoadingIndicator getLoadTracker() {
        return loadTracker;
    }

    public WebView getWebView() {
        return webView;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Runs the script on the UI thread once the view exists; does nothing otherwise. */
    public void executeJavascriptSafe(final String script, final ValueCallback<String> callback) {
        if (webView == null || script == null) {
            return;
        }
        webView.post(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    webView.evaluateJavascript(script, callback);
                }
            }
        });
    }

    /** The library asked for by the page: the page is closed and the library shows. */
    public void updateWithState(boolean closeDossier, boolean showLibrary) {
        if (closeDossier) {
            closeDossierView(false);
        }
        if (showLibrary && isAdded()) {
            updateDossierFragment(getParentFragmentManager(), false);
        }
    }

    public void closeDossierView(boolean clearState) {
        hideLoading();
        loaded = false;
        if (webView != null) {
            webView.stopLoading();
            webView.loadUrl("about:blank");
        }
        currentUrl = null;
        if (clearState) {
            currentDossier = null;
            if (currentDossierController != null) {
                currentDossierController.resetPageState();
            }
            currentDossierController = null;
        }
    }

    public void close() {
        closeDossierView(true);
        if (isAdded()) {
            updateDossierFragment(getParentFragmentManager(), false);
        }
    }

    public void reloadPage() {
        if (webView != null && !TextUtils.isEmpty(currentUrl)) {
            loadDossierInternal(currentUrl, null, true);
        }
    }

    public void clearWebHistory() {
        if (webView != null) {
            webView.clearHistory();
        }
    }

    public void clearCacheAndSession() {
        if (webView != null) {
            webView.clearCache(true);
        }
        if (currentDossierController != null) {
            currentDossierController.resetPageState();
        }
    }

    public void releaseOnDestroy() {
        releaseOnDestroy = true;
    }

    public void scheduleBookmarkRefresh() {
        if (webView != null) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    updateBookmarkStatus();
                }
            });
        }
    }

    public void updateBookmarkStatus() {
        executeJavascriptSafe(String.format(DossierJsBridge.JS_UPDATE_BOOKMARK_ENABLED_STATUS, MstrApplication.getInstance().isNetworkReachable()), null);
    }

    /** After the first page data arrives, back drills to the link source. */
    public void registerDrillBackListener() {
        if (jsBridge != null) {
            jsBridge.addEventListener("linkDrillBack", new Runnable() {
                @Override
                public void run() {
                    drillBackToLinkSource();
                }
            });
        }
    }

    public boolean drillBackToLinkSource() {
        FragmentActivity activity = getActivity();
        return activity instanceof androidx.appcompat.app.AppCompatActivity && LinkDrillManager.INSTANCE.drillBackToSource((androidx.appcompat.app.AppCompatActivity) activity, currentDossier);
    }

    public void showToc() {
        executeJavascriptSafe("dossier.dossierCmd.dispatch({type:'OPEN_TOC'})", null);
    }

    public void onNetworkConnectivityChanged(boolean online) {
        executeJavascriptSafe(String.format(DossierJsBridge.JS_UPDATE_NETWORK_STATUS, online), null);
    }

    public void runPendingAction() {
        if (pendingUrl != null && webView != null) {
            loadDossierInternal(pendingUrl, null, false);
        }
    }

    /** Warms the static-resource cache of the server the dossiers come from. */
    public void prewarmServer(ServerConnection server) {
        if (server != null) {
            ResourcePreloader.getInstance(server).preload();
        }
    }

    public void exportDossier(View view, ExportOptions options) {
        if (currentDossier != null && getActivity() != null) {
            DossierDownloadManager.getInstance().startExport(getActivity(), options.getDownloadFormat(), currentDossier, options);
        }
    }

    public void handleFileChooserResult(int requestCode, int resultCode, Intent data) {
        if (fileChooserCallback != null) {
            fileChooserCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            fileChooserCallback = null;
        }
    }

    public SharePopupWindow getSharePanel() {
        return sharePanel;
    }

    public void updateShareItem(int events, int progress, String downloadFormat) {
        if (sharePanel != null) {
            sharePanel.updateContent();
        }
    }

    public boolean isPopupShowing() {
        return sharePanel != null && sharePanel.isShowing();
    }

    /** True while a page action (a share panel) takes the back key. */
    public boolean isActionHelperReady() {
        return isPopupShowing() && sharePanel.closeShareDialog();
    }

    public boolean hasLibraryOverlay() {
        return isVisible() && loaded;
    }

    public boolean isTabletWidth() {
        return MstrApplication.getInstance().isTablet();
    }

    /** True when the shown dossier is the home screen, which has no library behind it. */
    public boolean isFanless() {
        return currentDossier != null && currentDossier.isUseAsHomeScreen();
    }

    @Override
    public void onSessionRefresh() {
        reloadPage();
    }

    @Override
    public void onSessionReset() {
        clearCacheAndSession();
    }

    private class DossierWebClient extends WebViewClient {
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            DossierViewModel controller = currentDossierController;
            if (controller == null) {
                return null;
            }
            tracker.onSent(request.getUrl().toString());
            return CacheRequests.interceptRequest(request, controller.getProject());
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            loaded = !"about:blank".equals(url);
            hideLoading();
            tracker.onReceive(url);
            if (loaded) {
                executeJavascriptSafe(DossierJsBridge.JS_CHECK_INJECT_SUCCESS, null);
            }
        }
    }
}
