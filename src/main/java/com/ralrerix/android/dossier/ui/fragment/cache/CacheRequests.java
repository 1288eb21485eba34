/*
 * Turns WebView request URLs into cache keys and builds the responses a dossier web view gets
 * while offline. keyForUrl tries its URL patterns in a fixed order and falls back to an MD5 hash
 * of the URL plus the request body. cacheKeyFor chooses between a revisions hash, keyForUrl and a
 * history-list hash according to the link class. interceptRequest answers user API requests from
 * the library cache and passes every other request to the current dossier view model, or to
 * DossierRepository when there is none. injectOfflineScripts rewrites HTML pages so that a bundled
 * initialization script runs first, with its feature flags switched off to match the app's state.
 */
package com.ralrerix.android.dossier.ui.fragment.cache;

import android.text.TextUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.R;
import com.ralrerix.android.cache.InviteUserController;
import com.ralrerix.android.cache.LibraryCache;
import com.ralrerix.android.config.Project;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.dossier.model.DossierLink;
import com.ralrerix.android.dossier.model.User;
import com.ralrerix.android.dossier.ui.fragment.DossierWebFragment;
import com.ralrerix.android.dossier.ui.fragment.cache2.CachedResponseHandler;
import com.ralrerix.android.dossier.ui.fragment.interceptor.RequestInfo;
import com.ralrerix.android.ui.LinkDrillManager;
import com.ralrerix.android.utils.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import okhttp3.CacheControl;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class CacheRequests {
    public static final String MANIPULATION = "manipulation_M";
    private static final String INSTANCES = "instances_E";
    public static final String SHORTCUT_ALL = "shortcut_A";
    /**
     * Page component used for layout-level entries such as the table of contents; PageCache's
     * migration also compares directory names against it.
     */
    public static final String LAYOUT = "00000000000000000000000000000000";
    public static final String END_POINT = "_P";
    public static final String REVISIONS = "_R";
    public static final String HISTORY_LIST = "_H";
    public static final String ALL = "_A";
    public static final String INITIAL_POINT = "_IP";

    /**
     * Builds a key from three components separated by '/'
     *
     * @param head First key component
     * @param body Second key component
     * @param tail Third key component
     * @return Single key designed for local filesystems
     */
    public static String joinKey(String head, String body, String tail) {
        return head + '/' + body + '/' + tail;
    }


    /**
     * Builds a page key from three components, dropping the "--" suffix of the body
     *
     * @param head First key component
     * @param body Second key component
     * @param tail Third key component
     * @return Single key designed for local filesystems
     */
    public static String buildPageKey(String head, String body, String tail) {
        // Example: head "d1", body "p2--x" and tail "c3" give "d1/p2/c3_P".
        return joinKey(head, PageCache.stripSuffix(body), tail) + END_POINT;
    }

    public static String hashKey(String url) {
        // Produces the 32-character lowercase hex MD5 of the URL's UTF-8 bytes, so a URL of any
        // length maps to a fixed-length key that is safe to use as a file name.
        return okio.ByteString.encodeUtf8(url).md5().hex();
    }

    public static boolean isBookmarksUrl(String url) {
        // Matches URLs ending in "/bookmarks" but not those ending in "/api/bookmarks"; a null URL
        // gives false.
        return url != null && url.endsWith("/bookmarks") && !url.endsWith("/api/bookmarks");
    }

    public static String keyFor(String urlString) {
        // Keys the URL with no project id and an empty body, so an instance-page URL can still
        // take the page branch.
        return keyForUrl(urlString, "", "");
    }

    public static String keyForUrl(String url, String projectId, String s) {
        // The first pattern that matches wins, so the order of these checks decides the key of any
        // URL that fits several patterns. The s argument is the request body: a non-empty body
        // skips the instance-page branch and, when no later pattern matches, becomes part of the
        // hash.
        Matcher tocMatcher = PageTracker.TOC_PATTERN.matcher(url);
        if (tocMatcher.matches()) {
            // A TOC URL is keyed by group 1, the LAYOUT page and the resolved phrase, with the _IP
            // suffix.
            return joinKey(tocMatcher.group(1), LAYOUT, resolveKey(url, projectId)) + INITIAL_POINT;
        }
        Matcher matcher = PageTracker.INSTANCE_PAGE_PATTERN.matcher(url);
        if (matcher.matches() && TextUtils.isEmpty(s)) {
            return buildPageKey(matcher.group(1), matcher.group(2), resolveKey(url, projectId));
        }
        matcher = PageTracker.DOSSIER_INSTANCES_PATTERN.matcher(url);
        if (matcher.matches()) {
            return matcher.group(1) + '/' + INSTANCES;
        }
        matcher = DossierLink.instancePathPattern.matcher(url);
        if (matcher.matches()) {
            return matcher.group(1) + '/' + MANIPULATION;
        }
        matcher = DossierLink.shortcutPattern.matcher(url);
        if (matcher.matches()) {
            return matcher.group(1) + '/' + SHORTCUT_ALL;
        }
        // The separator keeps the URL and body apart in the hashed text, so requests that differ
        // only in their bodies get different keys.
        return hashKey(url + "~~@~~@~~" + s) + ALL;
    }

    private static String resolveKey(String url, String projectId) {
        // Looks up the phrase stored for the URL's dossier id in the ResourceTypes entry for the
        // URL's server connection and the given project.
        ServerConnection connection = ServerConnection.fromName(url);
        DossierLink link = DossierLink.parse(url);
        return ResourceTypes.getEntry(connection, projectId).getPhrase(link.getDossierId());
    }

    public static WebResourceResponse interceptRequest(WebResourceRequest webResourceRequest, Project project) {
        WebResourceResponse response;
        String urlString = webResourceRequest.getUrl().toString();
        // User API URLs are answered from the library cache; group 1 of the match picks the user.
        Matcher matcher = ResourceTypes.apiUsersPattern.matcher(urlString);
        if (matcher.matches()) {
            response = cachedResponse(matcher.group(1));
        }
        else {
            RequestInfo info = new RequestInfo(webResourceRequest, project);
            // The active dossier's view model handles the request when one is set; otherwise the
            // repository does.
            DossierViewModel viewModel = DossierWebFragment.currentDossierController;
            if (viewModel != null) {
                response = viewModel.interceptRequest(info);
            }
            else {
                response = DossierRepository.interceptRequest(info);
            }
        }
        return response;
    }

    public static InputStream injectOfflineScripts(String mimeType, InputStream inputStream) {
        // Only HTML is rewritten; streams of any other type come back unchanged.
        if (mimeType.contains("text/html")) {
            String initializeScript = FileUtils.readStreamToString(inputStream);
            // Reads the bundled initialize script. The feature flags below are flipped by plain
            // text replacement, so they only take effect if the script contains exactly the
            // "=true" text being replaced.
            String preloadScript = FileUtils.readStreamToString(MstrApplication.getInstance().getResources().openRawResource(R.raw.initialize));
            if (!DossierWebFragment.offlineEnabled) {
                preloadScript = preloadScript.replace("EnableOfflineFeature=true", "EnableOfflineFeature=false");
            }
            if (!LinkDrillManager.INSTANCE.isLinkDrillAllowed()) {
                preloadScript = preloadScript.replace("EnableDossierLinkingFeature=true", "EnableDossierLinkingFeature=false");
            }
            if (!InviteUserController.hasActiveDossier()) {
                preloadScript = preloadScript.replace("EnableSharedBookmarksFeature=true", "EnableSharedBookmarksFeature=false");
            }
            Document document = Jsoup.parse(initializeScript);
            document.outputSettings().prettyPrint(true);
            Elements element = document.getElementsByTag("head");
            // The preload script goes first in head and the postDossierAppInitialize call goes
            // last in body; a page with no head or body element skips that step.
            if (element.size() > 0) {
                element.get(0).prepend(preloadScript);
            }
            element = document.getElementsByTag("body");
            if (element.size() > 0) {
                element.get(0).append("<script>postDossierAppInitialize()</script>");
            }
            initializeScript = document.toString();
            // The original stream was consumed by the read above, so a new stream over the
            // rewritten text takes its place.
            inputStream = new ByteArrayInputStream(initializeScript.getBytes());
        }
        return inputStream;
    }

    public static String cacheKeyFor(WebResourceRequest webResourceRequest) {
        String cacheKey = null;
        String uri = webResourceRequest.getUrl().toString();
        String id = CachedResponseHandler.getHeaderValue(webResourceRequest, "X-MSTR-ProjectID");
        String requestBody = CachedResponseHandler.getRequestBody(webResourceRequest);
        // Link classes other than 1, 2 and 3 leave the key null.
        switch (DossierLink.classifyLink(uri)) {
            default:
                break;
            case 1:
                cacheKey = hashKey(uri) + REVISIONS;
                break;
            case 2:
                cacheKey = keyForUrl(uri, id, requestBody);
                break;
            case 3:
                cacheKey = hashKey(uri.substring(0, uri.indexOf("app"))) + HISTORY_LIST;
                break;
        }
        return cacheKey;
    }

    private static WebResourceResponse cachedResponse(String message) {
        WebResourceResponse ret = null;
        // Online this returns null. Offline, a user found in the library cache is served as JSON,
        // and a missing user gets the offline 404.
        if (!MstrApplication.getInstance().isNetworkReachable()) {
            User user = LibraryCache.getInstance().getCurrentState().getUser(message);
            if (user != null) {
                String payload = user.toJson().toString();
                ret = new WebResourceResponse("application/json", "", new ByteArrayInputStream(payload.getBytes()));
            }
            else {
                ret = offlineFailure();
            }
        }
        return ret;
    }

    public static WebResourceResponse offlineFailure() {
        WebResourceResponse ret = null;
        // Offline only: a 404 "Fail" response with no body and OkHttp's FORCE_NETWORK directive as
        // its Cache-Control header. Online the result is null.
        if (!MstrApplication.getInstance().isNetworkReachable()) {
            Map<String, String> data = new HashMap<>();
            data.put("Cache-Control", CacheControl.FORCE_NETWORK.toString());
            ret = new WebResourceResponse("", "", 404, "Fail", data, null);
        }
        return ret;
    }

    public static WebResourceResponse emptyJsonResponse() {
        WebResourceResponse ret = null;
        // Offline only: an empty JSON array. Online the result is null.
        if (!MstrApplication.getInstance().isNetworkReachable()) {
            ret = new WebResourceResponse("application/json", "UTF-8", new ByteArrayInputStream("[]".getBytes()));
        }
        return ret;
    }

}
