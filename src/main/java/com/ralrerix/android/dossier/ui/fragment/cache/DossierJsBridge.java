/*
 * Connects the dossier web page's JavaScript with the native dossier fragment in both directions.
 * Going out, the script templates below are filled with String.format, and executeJavascript runs
 * them in the fragment's web view on the UI thread. Coming in, the @JavascriptInterface methods
 * answer queries from the page or hand work to the UI thread, mostly by looking up runnables in
 * callbackMap by action name. runAfterLoaded and executeRunnableAfterLoaded share one pending
 * runnable under a lock. The fragment is held weakly, so once it is collected, destroyed or its
 * activity is finishing, every outward call does nothing.
 */
package com.ralrerix.android.dossier.ui.fragment.cache;

import android.app.Activity;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.cache.SelectedDossierState;
import com.ralrerix.android.document.DossierLink;
import com.ralrerix.android.config.ServerConfig;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.dossier.model.DossierItem;
import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity;
import com.ralrerix.android.dossier.ui.fragment.DossierWebFragment;
import com.ralrerix.android.keyboard.UiThread;
import com.ralrerix.android.ui.LinkDrillManager;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.utils.AppLog;
import com.ralrerix.android.utils.JsonUtils;
import com.ralrerix.android.utils.logging.MstrLog;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class DossierJsBridge {
    /**
     * Each %s here is a CSS selector, and the if guard makes the script a no-op when nothing
     * matches.
     */
    public static final String JS_SELECTED_ITEM = "var selector = document.querySelector('%s'); if(selector) selector.classList.add('selected')";
    public static final String JS_UNSELECTED_ITEM = "var selector = document.querySelector('%s'); if(selector) selector.classList.remove('selected')";
    public static final String JS_CHANGE_ICON = "var selector = document.querySelector('%1$s'); if(selector) selector.classList.replace('%2$s', '%3$s')";
    /**
     * getElementsByClassName takes space-separated class names, so a value such as
     * CLOSE_ERROR_DIALOG matches only elements that carry both classes, and only the first such
     * element is clicked.
     */
    public static final String JS_SIMULATE_CLICK = "var close_button = document.getElementsByClassName('%s')[0]; if(close_button)close_button.click()";
    public static final String JS_CLOSE_TOC = "dossier.dossierCmd.dispatch({type:'CLOSE_TOC'})";
    public static final String JS_CLOSE_SHARE_PANEL = "dossier.dossierCmd.dispatch({type:'CLOSE_SHARE_PANEL'})";
    public static final String JS_CLOSE_OPTIONS_PANEL = "dossier.dossierCmd.dispatch({type:'CLOSE_ACCOUNT_PANEL'})";
    public static final String JS_CLOSE_NOTIFICATION_PANEL = "dossier.dossierCmd.dispatch({type:'CLOSE_NOTIFICATION_DROPDOWN_PANEL'})";
    /**
     * The status is inserted without quotes, so callers must pass a JavaScript literal such as
     * true or false.
     */
    public static final String JS_UPDATE_BOOKMARK_ENABLED_STATUS = "dossier.dossierCmd.dispatch({type:'UPDATE_BOOKMARK_ENABLED_STATUS',enableStatus:%1$s})";
    /**
     * The fourth argument must be an integer because of %d, and the eighth is inserted without
     * quotes, so it must already be a valid JavaScript expression.
     */
    public static final String JS_PASS_CONTEXT_TO_DOSSIER = "dossier.dossierCmd.openLink('%s', '%s', '%s', %d, '%s', '%s', '%s', %s , '%s')";
    public static final String JS_CLOSE_MOBILE_MENU_SLIDER = "dossier.dossierCmd.dispatch({type:'CLOSE_MOBILE_DOSSIER_MAIN_SLIDER'})";
    /**
     * The JSON.parse(JSON.stringify(...)) round trip turns the state object into plain data, which
     * evaluateJavascript can hand back to the callback as a JSON string.
     */
    public static final String JS_GET_BOOKMARK_LIST = "JSON.parse(JSON.stringify(dossier.dossierCmd.state.dossier.navbar.bookmark.allBookmarks));";
    /**
     * gotoPage fills the first %s with the connection's protocol and the second with the page key,
     * while the project and document ids come from the page's current dossier state.
     */
    public static final String JS_GOTO_PAGE = "dossier.dossierCmd.gotoPage({link: '/%s/app/'+dossier.dossierCmd.state.dossier.currentDossier.projectId+'/'+dossier.dossierCmd.state.dossier.currentDossier.docId+'/%s'})";
    /**
     * Splitting a path such as /lib/app/P/D/K on '/' gives ["", "lib", "app", "P", "D", "K"]. The
     * in-app gotoPage is used only when the app is initialized and the project P or document D
     * differs, or when a non-empty page key K differs, or when there are fewer than five segments.
     * Every other case, including errors, does a full window.location navigation.
     */
    public static final String JS_GOTO_PAGE_SIMPLY = "function gotoPageSimply(linkURL){ try{ if(isAppInitialized) { segments = new URL(linkURL).pathname.split('/'); currentDossier = dossier.dossierCmd.state.dossier.currentDossier; if(segments.length<5|| segments[3]!=currentDossier.projectId|| segments[4]!=currentDossier.baseDocId|| (segments[5]!=null&&segments[5].length!=0&&segments[5]!=currentDossier.pageKey)){ dossier.dossierCmd.gotoPage({link:linkURL}); return } } } catch(e) {} window.location=linkURL; }; gotoPageSimply('%1$s')";
    public static final String JS_GET_BOOKMARK_LIST_WITHOUT_SHARE_BOOKMARK_SUPPORT = "JSON.parse(JSON.stringify(dossier.dossierCmd.state.dossier.navbar.bookmark.myBookmarks));";
    public static final String JS_UPDATE_ISESSION = "window.iSession='%s'";
    /**
     * Three seconds after it runs, this forces a reload if the URL has the /app route shape but
     * the shouldIntercept global is still undefined.
     */
    public static final String JS_CHECK_INJECT_SUCCESS = "var patt = /.*\\/app(?:$|\\/([0-9A-F]{32}?)\\/([0-9A-F]{32}?[:0-9]*)(?:\\/([0-9A-Z-]+).*$|.*$))/; function check(){if(patt.test(window.location.href)&& typeof shouldIntercept=== 'undefined')window.location.reload(true);}; setTimeout('check()',3000)";
    /**
     * Clearing isAppInitialized makes JS_GOTO_PAGE_SIMPLY fall back to full navigation until the
     * page sets the flag again.
     */
    public static final String JS_RELOAD = "window.location='%1$s'; isAppInitialized = false";
    public static final String JS_ADD_LINK_PATH = "dossier.dossierCmd.addLinkPaths('%s');";
    public static final String JS_GET_CURRENT_DOSSIER = "(function() {\n" +
            "var json = {}\n" +
            "var currentDossier = dossier.dossierCmd.state.dossier.currentDossier\n" +
            "json[\"dossierName\"]= JSON.parse(JSON.stringify(currentDossier.dossierName))\n" +
            "json[\"chapters\"]= JSON.parse(JSON.stringify(currentDossier.chapters))\n" +
            "json[\"pageKey\"]= JSON.parse(JSON.stringify(currentDossier.pageKey))\n" +
            "return json;\n" +
            "})()";
    /**
     * Returns an empty object when the dossier command API or its getUnitsInfo function is
     * missing, rather than throwing.
     */
    public static final String JS_GET_CURRENT_PAGE_VIZ_NODE_INFO = "(function () {\n" +
            "        var json = {};\n" +
            "        if (typeof dossier !== \"undefined\" && typeof dossier.dossierCmd !== \"undefined\" && typeof dossier.dossierCmd.getUnitsInfo !== \"undefined\"){\n" +
            "            json = dossier.dossierCmd.getUnitsInfo();\n" +
            "        }\n" +
            "        return json;\n" +
            "    })()";
    public static final String JS_GET_PERFORMANCE_STATS = "getPerformanceStats()";
    public static final String JS_HIDE_FOCUS_AND_TOOLTIP = "document.querySelector('.ant-tooltip-content').style.display = 'none';\n"+
            " document.querySelector('.%s').querySelector('.mstrd-NavBarIconHoverCircle').style.display='none';";
    public static final String JS_UPDATE_NETWORK_STATUS = "updateNetworkChanged(%1$s)";
    /**
     * Second half of the runAfterLoaded handshake: when both globals exist, the page calls back
     * executeRunnableAfterLoaded; otherwise it calls loadLibrary.
     */
    public static final String JS_EXECUTE_RUNNABLE_AFTER_INJECT_SUCCESS = "if(typeof postDossierAppInitialize!== 'undefined' && typeof shouldIntercept!== 'undefined') {dossiermobile.executeRunnableAfterLoaded();} else {dossiermobile.loadLibrary(); };";
    public static final String PUBLISH_DOSSIER_REQUEST = "PUBLISH_DOSSIER_REQUEST";
    public static final String DOSSIER_LINK_DRILL = "linkDrill";
    public static final String DOSSIER_DRILL_BACK = "linkDrillBack";
    public static final String OPEN_ACCOUNT_PANEL = "OPEN_ACCOUNT_PANEL";
    public static final String OPEN_SHARE_PANEL = "OPEN_SHARE_PANEL";
    public static final String OPEN_SHARE_BOOKMARKS = "openShareDossierDialog";
    public static final String CLOSE_OPTION_PANEL = "hamburger-icon open";
    public static final String OPEN_TOC_PANEL = "OPEN_TOC";
    public static final String OPEN_NOTIFICATION_PANEL = "OPEN_NOTIFICATION_DROPDOWN_PANEL";
    public static final String CLOSE_ERROR_DIALOG = "ActionLinkContainer highlight";
    public static final String CLOSE_NEW_ERROR_DIALOG = "mstrd-ActionLinkContainer highlight";
    public static final String CLOSE_RE_PROMPT_DIALOG = "mstrPromptEditorButtonCancel";
    /**
     * These names are matched as substrings of page messages (PageLoadTracker checks PAGE_SWITCHED
     * and MOJO_RENDER_COMPLETE) or used as callbackMap keys.
     */
    public static final String LOCATION_CHANGE = "locationChanged";
    public static final String PAGE_SWITCHED = "pageSwitched";
    public static final String MOJO_RENDER_COMPLETE = "mojoRenderCompleted";
    public static final String FETCH_DOCUMENT_FAILURE = "fetchDocumentFailure";
    public static final String FILTER_APPLIED = "filterApplied";

    /**
     * The icon classes are swapped by selectItem and unselectItem. The container values keep their
     * leading dot because they are used directly as selectors.
     */
    public static final String TOC_NAV_ITEM_ICON_SELECTED = "icon-tb_toc_a";
    public static final String TOC_NAV_ITEM_ICON_UNSELECTED = "icon-tb_toc_n";
    public static final String TOC_NAV_ITEM_CONTAINER = ".mstrd-ToCNavItemContainer";
    public static final String SHARE_NAV_ITEM_ICON_SELECTED = "icon-tb_share_a";
    public static final String SHARE_NAV_ITEM_ICON_UNSELECTED = "icon-tb_share_n";
    public static final String SHARE_NAV_ITEM_CONTAINER = ".mstrd-ShareNavItemContainer";

    /**
     * onAction stores the page's params with setParams before posting the callback, so run passes
     * whatever params were set last to handleParams.
     */
    public static abstract class ActionCallback implements Runnable {
        protected String params;

        @Override
        public void run() {
            handleParams(this.params);
        }

        public abstract void handleParams(String params);

        public void setParams(String params) {
            this.params = params;
        }
    }

    /**
     * Held weakly so the bridge does not keep the fragment alive. destroy sets it to null.
     */
    private WeakReference<DossierWebFragment> mFragment;
    /**
     * A concurrent map because listeners are registered from app code while onAction reads it from
     * JavaScript-interface calls, which may arrive on another thread.
     */
    private ConcurrentHashMap<String, Runnable> callbackMap = new ConcurrentHashMap<>();
    /**
     * At most one runnable waits at a time, and a new runAfterLoaded call replaces one that has
     * not yet run.
     */
    private Runnable runnableAfterLoaded = null;
    private Object runnableAfterLoadedLock = new Object();

    public DossierJsBridge(final DossierWebFragment xwalkFragment) {
        mFragment = new WeakReference<>(xwalkFragment);
    }

    /**
     * Registers the runnable only when it is non-null, then formats the script with tagId as its
     * only argument, so tagId doubles as the callback key and the selector.
     */
    private void addListenerImpl(String jsScript, String tagId, Runnable runnable) {
        if (runnable != null) {
            callbackMap.put(tagId, runnable);
        }

        // execute JS.
        final String js = String.format(jsScript, tagId);
        executeJavascript(js, null);
    }

    private void changeJsIcon(String className, String srcClass, String destClass) {
        final String js = String.format(JS_CHANGE_ICON, className, srcClass, destClass);
        executeJavascript(js, null);
    }

    /**
     * Stores the runnable before asking the page, under the same lock, so the page's callback
     * always finds it. If the page is not ready, loadLibrary runs instead and the runnable stays
     * pending. A null argument is ignored, so it cannot clear a pending runnable.
     */
    public void runAfterLoaded(Runnable runnable) {
        if (runnable == null) {
            return;
        }

        synchronized (runnableAfterLoadedLock) {
            runnableAfterLoaded = runnable;
            executeJavascript(JS_EXECUTE_RUNNABLE_AFTER_INJECT_SUCCESS, null);
        }
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void executeRunnableAfterLoaded() {
        // The runnable is cleared after posting, so repeated calls from the page run it only once.
        synchronized (runnableAfterLoadedLock) {
            if (runnableAfterLoaded != null) {
                UiThread.runOnUiThread(runnableAfterLoaded);
                runnableAfterLoaded = null;
            }
        }
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void print(final String msg) {
        DossierWebFragment fragment = getXwalkFragment();
        if (fragment != null) {
            fragment.getLoadTracker().onEvent(msg);
        }
    }

    @JavascriptInterface
    public void loadLibrary() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The fragment is looked up again inside the runnable because it may be gone by
                // the time the UI thread runs it.
                DossierWebFragment fragment = getXwalkFragment();
                if (fragment != null) {
                    fragment.updateWithState(true, true);
                }
            }
        });
    }

    @JavascriptInterface
    public float getDeviceDensity() {
        return ScreenUtils.getDensity(MstrApplication.getInstance());
    }

    @JavascriptInterface
    public void onLinking(final String action, final String params) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (DOSSIER_LINK_DRILL.equals(action) || DOSSIER_DRILL_BACK.equals(action)) {
            // in the library activity, links are only followed while a dossier fragment is present
            if (activity instanceof DossierLibraryActivity && DossierWebFragment.findDossierFragment(((DossierLibraryActivity) activity).getSupportFragmentManager()) == null) {
                return;
            }
            try {
                JSONObject json = JsonUtils.parseJson(params);
                String targetObjectID = json.optString("objectID");
                String targetProjectID = json.optString("projectId");

                JSONObject linkingInfo = json.optJSONObject("linkingInfo");
                if (linkingInfo == null) {
                    return;
                }
                // Swaps the source message id inside linkingInfo for the message id of the page
                // currently shown.
                String targetPageCommand = replaceMessageID(linkingInfo, DossierWebFragment.currentDossierController.getPageState().getMessageId());

                if(TextUtils.isEmpty(targetObjectID) || TextUtils.isEmpty(targetProjectID)){
                    return;
                }
                String URL = MstrApplication.getInstance().getServerInfo().getServerKey() + "/app/" + targetProjectID
                        + "/" + targetObjectID + "?linkingInfo=" + URLEncoder.encode(targetPageCommand, "UTF-8");

                DossierLink link = new DossierLink();
                link.setLinkURL(URL);
                LinkDrillManager.INSTANCE.drillToTarget(DossierWebFragment.currentDossier, null, link, null, (AppCompatActivity) activity);
            } catch (JSONException | UnsupportedEncodingException e) {
                MstrLog.ignoreThrowable(e);
            }
        }
    }

    /**
     * A non-empty sourceInstanceId takes precedence; if that key exists but is empty,
     * promptsAnswers is not consulted. Otherwise the id is taken from mid="..." in promptsAnswers,
     * where matches() needs the whole string to fit and '.' does not cross line breaks. The greedy
     * prefix picks the last mid=. For example, <a mid="AB12"/> yields AB12, and every occurrence
     * of AB12 in the serialized JSON becomes messageID. Without an id the JSON is returned
     * unchanged.
     */
    public static String replaceMessageID(JSONObject drillFromInfo, String messageID) throws JSONException {
        String mid = null;
        if(drillFromInfo.has("sourceInstanceId")){
            mid = drillFromInfo.optString("sourceInstanceId");
        }else if(drillFromInfo.has("promptsAnswers")){
            String pattern = "(.*mid=\")([A-Z0-9]*)(\".*)";
            Pattern p = Pattern.compile(pattern);
            String promptAnswer = drillFromInfo.optString("promptsAnswers");
            Matcher m = p.matcher(promptAnswer);
            if(m.matches() && !TextUtils.isEmpty(m.group(2))){
                mid = m.group(2);
            }
        }
        if(!TextUtils.isEmpty(mid)){
            return drillFromInfo.toString().replace(mid, messageID);
        }else{
            return drillFromInfo.toString();
        }
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void onAction(final String action, final String params) {
        AppLog.discard("DossierMobile", "onAction:" + action + ", params: " + params);
        Runnable runnable = callbackMap.get(action);
        Activity activity = getActivity();
        if (runnable != null && activity != null) {
            if (runnable instanceof ActionCallback) {
                ((ActionCallback) runnable).setParams(params);
            }
            activity.runOnUiThread(runnable);
        }
    }

    @JavascriptInterface
    public void onRenderComplete() {
        AppLog.discard("DossierMobile", "onRenderComplete");
    }

    /**
     * Returns null when the fragment has been collected, is detached or its activity is finishing.
     * Every outward call checks this and becomes a no-op.
     */
    private Activity getActivity() {
        Fragment xwalkFragment = getXwalkFragment();
        if (xwalkFragment == null || xwalkFragment.getActivity() == null || xwalkFragment.getActivity().isFinishing()) {
            return null;
        } else {
            return xwalkFragment.getActivity();
        }
    }

    private DossierWebFragment getXwalkFragment() {
        if (mFragment != null) {
            return mFragment.get();
        } else {
            return null;
        }
    }

    /**
     * Events and block actions share one map, so a block action id equal to an event name replaces
     * that event's runnable. A null runnable is ignored; use removeEventListener to clear a key.
     */
    public void addEventListener(String event, Runnable data) {
        if (data != null) {
            callbackMap.put(event, data);
        }
    }

    public void addBlockActionListener(String blockActionId, Runnable data) {
        if (data != null) {
            callbackMap.put(blockActionId, data);
        }
    }

    public void removeEventListener(String event) {
        callbackMap.remove(event);
    }

    public boolean hasEventListener(String event) {
        // A null or empty event name always yields false.
        if (!TextUtils.isEmpty(event) && callbackMap != null) {
            return callbackMap.containsKey(event);
        } else {
            return false;
        }
    }

    @JavascriptInterface
    public boolean currentDossierAsHome() {
        DossierItem dossier = DossierWebFragment.currentDossier;
        return dossier != null && dossier.isUseAsHomeScreen();
    }

    /**
     * Posts to the UI thread and evaluates there. If the activity is unavailable, nothing runs and
     * the callback is never invoked.
     */
    public void executeJavascript(final String js, ValueCallback<String> callback) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DossierWebFragment fragment = getXwalkFragment();
                if (fragment != null) {
                    fragment.getWebView().evaluateJavascript(js, callback);
                }
            }
        });
    }

    @JavascriptInterface
    public String getDocHomeConfig() {
        ServerConfig serverConfig = MstrApplication.getInstance().getAppConfig();
        if (serverConfig != null) {
            JSONObject docConfig = serverConfig.getHomeDocument();
            if (docConfig != null) {
                return docConfig.toString();
            }
        }
        return "";
    }

    @JavascriptInterface
    public String getHomeDossierDefaultPageKey() {
        String defaultPageKey = SelectedDossierState.INSTANCE.getSelectedValueFromState();
        return defaultPageKey == null? "" : defaultPageKey;
    }

    @JavascriptInterface
    public boolean isAndroidTablet() {
        return MstrApplication.getInstance().isTablet();
    }

    @JavascriptInterface
    public boolean isNavbarPopupOpen() {
        DossierWebFragment fragment = getXwalkFragment();

        if (fragment != null) {
            return fragment.isPopupShowing();
        }
        return false;
    }

    public void onNetworkChanged(boolean available) {
        // Passes a bare JavaScript boolean literal to the page's updateNetworkChanged.
        final String js = String.format(JS_UPDATE_NETWORK_STATUS, available ? "true" : "false");
        executeJavascript(js, null);
    }

    public void gotoPageSimply(String link) {
        if (link == null) {
            return;
        }
        // The link is placed inside single quotes in the script.
        final String js = String.format(JS_GOTO_PAGE_SIMPLY, link);
        executeJavascript(js, null);
    }

    public void gotoPage(ServerConnection conn, String pageKey) {
        if (conn != null) {
            final String js = String.format(JS_GOTO_PAGE, conn.getProtocol(), pageKey);
            executeJavascript(js, null);
        }
    }

    /**
     * Runs three scripts in order. First it removes "selected" from the className selector, then
     * hides the tooltip and hover circle for srcClass, and finally replaces srcClass with
     * destClass on the element matched by "." + srcClass. Called with (TOC_NAV_ITEM_CONTAINER,
     * "icon-tb_toc_a", "icon-tb_toc_n"), it unselects .mstrd-ToCNavItemContainer and turns
     * .icon-tb_toc_a into icon-tb_toc_n.
     */
    public void unselectItem(String className, String srcClass, String destClass) {
        addListenerImpl(JS_UNSELECTED_ITEM, className, null);

        hideFocusAndTooltip(srcClass);

        changeJsIcon("." + srcClass, srcClass, destClass);
    }

    /**
     * Same as unselectItem but adds "selected" and leaves the tooltip and focus untouched.
     */
    public void selectItem(String className, String srcClass, String destClass) {
        addListenerImpl(JS_SELECTED_ITEM, className, null);

        changeJsIcon("." + srcClass, srcClass, destClass);
    }

    public void closeItem(String className) {
        if (className != null) {
            final String js = String.format(JS_SIMULATE_CLICK, className);
            executeJavascript(js, null);
        }
    }

    public void updateBookmarkEnabledStatus(String enableStatus){
        final String js = String.format(JS_UPDATE_BOOKMARK_ENABLED_STATUS, enableStatus);
        executeJavascript(js, null);
    }

    private void hideFocusAndTooltip(String focusKey) {
        final String js = String.format(JS_HIDE_FOCUS_AND_TOOLTIP, focusKey);
        executeJavascript(js, null);
    }

    /**
     * After this the weak reference is gone, so getActivity returns null and every later bridge
     * call returns early.
     */
    public void destroy() {
        mFragment = null;
    }
}
