/*
 * Parses dossier URLs into server, project, dossier, page and bookmark parts and opens the dossier
 * they point to. parse fills an instance by matching the URL against appPattern, then
 * instancePattern, then the table-of-contents pattern, while the static patterns are also used on
 * their own to recognise and classify links. open and loadDossier resolve the dossier from local
 * caches when offline, or through a RetryableTask whose LinkLoadCallback either opens it with
 * openDossierInActivity or hands failures to LinkErrorHandler. Tasks in flight are kept in a
 * static list shared by all links. A non-empty invitation id is accepted through the collaboration
 * session once one is available.
 */
package com.ralrerix.android.dossier.model;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.google.common.base.Joiner;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.cache.InviteUserController;
import com.ralrerix.android.cache.LibraryCache;
import com.ralrerix.android.cache.SubscriptionManager;
import com.ralrerix.android.collaboration.CollaborationClient;
import com.ralrerix.android.collaboration.core.CollaborationManager;
import com.ralrerix.android.request.BaseRequestTask;
import com.ralrerix.android.request.PublishDossierTask;
import com.ralrerix.android.request.RetryableTask;
import com.ralrerix.android.adapters.DossierLibraryAdapter;
import com.ralrerix.android.share.DossierUrl;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.dossier.error.ErrorMessage;
import com.ralrerix.android.dossier.error.ErrorServer;
import com.ralrerix.android.dossier.ui.fragment.DossierWebFragment;
import com.ralrerix.android.dossier.ui.fragment.cache.CacheEntry;
import com.ralrerix.android.dossier.ui.fragment.cache.CacheRequests;
import com.ralrerix.android.dossier.ui.fragment.cache.PageTracker;
import com.ralrerix.android.dossier.ui.fragment.cache.ResourceTypes;
import com.ralrerix.android.dossier.ui.view.DossierOptionsPanel;
import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.infrastructure.LoginManager;
import com.ralrerix.android.keyboard.TaskExecutor;
import com.ralrerix.android.ui.dialog.DialogFactory;
import com.ralrerix.android.utils.ErrorEmailHelper;
import com.ralrerix.android.utils.FileUtils;
import com.ralrerix.android.utils.logging.MstrLog;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class DossierLink implements com.ralrerix.android.cache.CollaborationManager.CollaborationListener {

    final public static Pattern serverUrlPattern =
            Pattern.compile("(http|https)://(.*?)(?:/|:([0-9]*?)/)(.*?)($|/.*?$|/$)");

    /**
     * Matches a library configuration URL: scheme, host, optional port and an optional path
     * prefix, then the configs segment ending in a 32-character lowercase hex id.
     */
    public static final Pattern libraryConfigPattern = Pattern.compile(
            "(http|https)://(.*?)(/|:([0-9]*?)/)((.*?/)?)api/mstrClients/library/configs/[0-9a-f]{32}");

    /**
     * Group 1 is the .../app/<project>/<dossier> prefix before "/share", with uppercase hex ids
     * and an optional colon and digits. The URL may end only with "/share" or
     * "/share/?demoApp=true".
     */
    public static final Pattern sharePattern = Pattern.compile("(.*/app/[0-9A-F]{32}?/[0-9A-F]{32}?:?[0-9]*?.*?)/share(/\\?demoApp=true|$)");

    /**
     * Group 2 holds the comma-separated uppercase hex bookmark ids. It may be followed only by an
     * optional invitationId of 24 lowercase hex characters and an optional "/?demoApp=true".
     */
    public static final Pattern bookmarksPattern = Pattern.compile("(.*/app/[0-9A-F]{32}?/[0-9A-F]{32}?:?[0-9]*?.*?)/bookmarks\\?ids=(([0-9A-F]{32}?,)*[0-9A-F]{32}?)(&invitationId=[0-9a-f]{24})?(/\\?demoApp=true|$)");

    /**
     * Group 1 is the app link up to an optional page key or a key pair joined by "--", and group 2
     * is that key. Group 3 is the filters value, with or without the "dossier." prefix.
     */
    public static final Pattern filtersPattern = Pattern.compile("(.*/app/[0-9A-F]{32}?/[0-9A-F]{32}?:?[0-9]*?(?:/([0-9A-Z]+|[0-9A-Z]+--[0-9A-Z]+))?)\\?(?:dossier\\.)?filters=(.*)(/share)?");

    /**
     * try to match the commmenting feature
     */
    public static final Pattern commentPattern = Pattern.compile("(.*/app/[0-9A-F]{32}?/[0-9A-F]{32}?[:0-9]*/([0-9A-Z-]+))/comment/.*");

    /**
     * This pattern should uses an end of line to force matching all patterns.
     * Even when there is pageKey or bookmarks id
     */

    public static final Pattern appPattern = Pattern.compile(".*/(app)(?:$|/([0-9A-F]{32}?)/([0-9A-F]{32}?[:0-9]*)(?:/([0-9A-Z-]+).*$|/bookmark/([0-9A-F]{32}).*$|.*$))");

    /**
     * The project, dossier and page key groups (2 to 4) are optional here. Group 5 is the
     * parameter name, linkingInfo or evt, and group 6 is its value up to the next ampersand or the
     * end.
     */
    public static final Pattern linkingInfoPattern = Pattern.compile(".*/(app)(?:/([0-9A-F]{32}?)/([0-9A-F]{32}?[:0-9]*)(?:/([0-9A-Z-]+)))?.*(linkingInfo|evt)=(.*?)($|&.*$)");

    static {
        // The compiled pattern is not kept.
        Pattern.compile(".*/(app)(?:/([0-9A-F]{32}?)/([0-9A-F]{32}?[:0-9]*)(?:/([0-9A-Z-]+)$))");
    }

    /**
     * Groups are 1 the api segment, 2 the object id with an optional colon and digits, 3 instance
     * or instances, and 4 the instance id. Groups 5 ("page") and 6 (the page part) are set only in
     * the .../page/<key>/instance/... form.
     */
    public static final Pattern instancePattern = Pattern.compile(".*/(api/dossier|api/dossiers|api/documents)/([0-9A-Z]{32}?[:0-9]*)/(instance|instances)(?:$|/([0-9A-Z]{32}?)(?:/(page)/(.*)/instance/.*|.*))");
    /**
     * Group 1 is the path after the host, up to and including one of the listed static file
     * extensions. A query string may follow the extension.
     */
    public static final Pattern resourcePattern = Pattern.compile(".*?//.*?/((.*)(?:\\.js|\\.css|\\.gif|\\.ico|\\.svg|\\.png|\\.jpg|\\.woff2))($|\\?.*$)");
    public static final Pattern imagesPattern = Pattern.compile(".*/api/dossier/.*/images/.*");
    public static final Pattern mapCoordsPattern = Pattern.compile(".*/api/dossier/.*/getMapCoords.*");
    public static final Pattern apiPattern = Pattern.compile(".*/(api/.*|taskProc)");

    /**
     * Group 1 is the dossier id and group 2 the instance id; the URL must end right after the
     * instance id.
     */
    public static final Pattern instancePathPattern = Pattern.compile(".*/api/dossier/([0-9A-F]{32})/instance/([0-9A-F]{32})");
    /**
     * Same groups as instancePathPattern, for a documents instance URL that ends in "/shortcut".
     */
    public static final Pattern shortcutPattern = Pattern.compile(".*/api/documents/([0-9A-F]{32})/instances/([0-9A-F]{32})/shortcut");

    /**
     * Accepts any of the three api object segments and either instance spelling. Group 3 is the
     * rest of the path, which is either empty or starts with a slash.
     */
    public static final Pattern instanceApiPattern = Pattern.compile(".*/api/(?:dossier|dossiers|documents)/([0-9A-F]{32})/(?:instance|instances)/([0-9A-F]{32})($|/.*)");

    /**
     * Group(1) is the root path when it is matched
     */
    public static final Pattern appRootPattern = Pattern.compile("(.*/app/[0-9A-F]{32}/[0-9A-F]{32}$)");

    /**
     * Groups 1 and 2 are the project and dossier ids, and group 3 is a 24-character hex topic id
     * at the very end of the URL.
     */
    public static final Pattern topicPattern = Pattern.compile(".*/app/([0-9A-Fa-f]{32}?)/([0-9A-Za-f]{32}?)/topic/([0-9A-Fa-f]{24})");

    /**
     * Server key of the library whose collaboration reset is awaited.
     */
    private String collabLibraryId;

    /**
     * The link could have an invitation id.
     */
    private String invitationId;

    private String protocol;
    private String host;
    private int port;

    /**
     * The root link to web service
     */
    private String path;
    /**
     * parse passes the same string as both linkUrl and rawUrl. linkUrl feeds the pattern matching
     * in parseUrl; rawUrl feeds the table-of-contents match and launchDossier.
     */
    private String linkUrl;
    private String rawUrl;

    /**
     * These are package-visible so LinkLoadCallback can read them. Both stay null when no pattern
     * in parseUrl sets them, and dossierId may carry a colon and digits after the hex id.
     */
    String projectId;
    String dossierId;
    private String pageKey;

    private List<String> bookmarkIds;
    private String instanceId;
    private String url;

    /**
     * Shared by every DossierLink instance and guarded by synchronizing on the list itself.
     * loadDossier flushes it before adding its own task, so starting a link load cancels the loads
     * begun earlier.
     */
    private static ArrayList<RetryableTask> pendingLinks = new ArrayList<>();

    /**
     * The listener that is called if a dossier link cannot be handled completely.
     */
    DossierLinkListener listener;

    public interface DossierLinkListener {
        void onError(InfrastructureException error);

        void onLinkResolved(String serverKey, String projectId, String dossierId, DossierItem item);
    }

    /**
     * A URL is a dossier link when appPattern matches the whole of it, or when it is a share or
     * bookmarks link. Null gives false.
     */
    public static boolean isDossierLink(String url) {
        return url != null && (appPattern.matcher(url).matches() || isShareOrBookmarksLink(url));
    }

    /**
     * The suffix match is case-sensitive, so a URL ending in "pdf" is not a document link.
     */
    public static boolean isDocumentLink(String url) {
        return url != null && (url.endsWith("PDF") || url.endsWith("MSTR"));
    }

    /**
     * Compares host, port and the path left by parseUrl, which for app and instance links is the
     * part before the app or api segment. Project and dossier ids are not compared, and an
     * unparseable url gives false.
     */
    public boolean isSameDossier(String url) {
        DossierLink otherLink = parse(url);
        return (otherLink != null
                && host.equals(otherLink.host)
                && port == otherLink.port
                && path.equals(otherLink.path));
    }

    /**
     * Two links are the same when their app URLs (with the default-filled port) and their project
     * and dossier ids are equal. TextUtils.equals treats two nulls as equal, so links without ids
     * can still match.
     */
    public boolean isSameLink(String url) {
        DossierLink otherLink = parse(url);
        return (otherLink != null
                && TextUtils.equals(getAppUrl(), otherLink.getAppUrl())
                && TextUtils.equals(getProjectId(), otherLink.getProjectId())
                && TextUtils.equals(getDossierId(), otherLink.getDossierId()));
    }

    private DossierLink(String rawUrl, String linkUrl) {
        this.rawUrl = rawUrl;
        this.linkUrl = linkUrl;
    }

    public static boolean isBookmarksLink(String url) {
        return url != null && bookmarksPattern.matcher(url).matches();
    }

    public static boolean isShareOrBookmarksLink(String url) {
        return url != null && (sharePattern.matcher(url).matches() || bookmarksPattern.matcher(url).matches());
    }

    /**
     * Example: ".../app/P/D/bookmarks?ids=B" becomes ".../app/P/D/share" when InviteUserController
     * has no active dossier. Otherwise, and for any URL that is not a bookmarks link, the input is
     * returned unchanged.
     */
    public static String toShareLink(String url) {
        String shareLink = url;

        if (isBookmarksLink(url)) {
            if (!InviteUserController.hasActiveDossier()) {
                int index = url.indexOf("/bookmarks?");
                if (index > 0) {
                    shareLink = url.substring(0, index) + "/share";
                }
            }
        }

        return shareLink;
    }

    /** Parses a full valid dossier link; returns null if it is invalid. */
    public static DossierLink parse(String linkUrl) {
        // Any exception, including MalformedURLException from java.net.URL or a failure inside
        // parseUrl, is logged and turned into null, so callers need only a null check.
        DossierLink link = null;
        try {
            if (linkUrl != null) {
                URL url = new URL(linkUrl);
                link = new DossierLink(linkUrl, linkUrl);
                link.parseUrl(url);
            }
        } catch (Exception e) {
            MstrLog.warningWithTag("DossierLink", "Invalid url");
            link = null;
        }
        return link;
    }

    private void parseUrl(URL url) {
        protocol = url.getProtocol();
        host = url.getHost();
        port = url.getPort();
        if (port == 0 || port == -1) {
            if (isHttps()) {
                port = 443;
            } else {
                port = 80;
            }
        }
        path = url.getPath();
        StringBuilder sb = new StringBuilder();
        sb.append(protocol);
        sb.append("://");
        sb.append(host);
        sb.append(":");
        sb.append(port);
        Matcher m = appPattern.matcher(linkUrl);
        if (m.matches()) {
            trimPathFrom(m.group(1));
            projectId = m.group(2);
            dossierId = m.group(3);
            pageKey = m.group(4);

            // fill in the bookmark id list
            if (parseBookmarkIds(linkUrl)) {
                this.url = this.linkUrl;
                return;
            }

            appendPath(sb, m);
        } else {
            // Instance API URLs set dossierId, instanceId and pageKey, but never projectId.
            m = instancePattern.matcher(linkUrl);
            if (m.matches()) {
                trimPathFrom(m.group(1));
                dossierId = m.group(2);
                instanceId = m.group(4);
                pageKey = m.group(6);
                appendPath(sb, m);
            } else {
                m = PageTracker.TOC_PATTERN.matcher(rawUrl);
                if (m.matches()) {
                    dossierId = m.group(1);
                }
            }
        }
        this.url = sb.toString();
    }

    /**
     * Returns true only when bookmarksPattern matches the whole URL. bookmarkIds keeps the ids in
     * URL order, so "ids=A,B" gives [A, B]. On false, bookmarkIds is left unchanged.
     */
    private boolean parseBookmarkIds(String linkUrl) {
        Matcher bookmarkMatcher = bookmarksPattern.matcher(linkUrl);
        if (bookmarkMatcher.matches()) {
            String bookmarks = bookmarkMatcher.group(2);
            String[] ids = bookmarks.split(",");
            if (ids == null || ids.length == 0) {
                return false;
            }
            bookmarkIds = new ArrayList<>();
            for (int i = 0; i < ids.length; i++) {
                if (!TextUtils.isEmpty(ids[i])) {
                    bookmarkIds.add(ids[i]);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Decodes percent escapes as UTF-8 and then trims. URLDecoder also turns '+' into a space. If
     * UTF-8 is reported unsupported, the input is returned as given.
     */
    public static String decodeUrl(String url) {
        if (url != null) {
            try {
                url = URLDecoder.decode(url, "UTF-8");
                url = url.trim(); // there could be trailing spaces at the end of URL string
            } catch (UnsupportedEncodingException e) {
                MstrLog.warningWithTag("DossierLink", "Invalid url");
            }
        }
        return url;
    }

    /**
     * Parse the url, and return a ServerConnection instance if possible
     *
     * @return A ServerConnection instance, null if parse fail
     */
    public static ServerConnection toConnectionInfo(String linkUrl) {
        if (linkUrl == null) {
            return null;
        }

        if (serverUrlPattern.matcher(linkUrl).matches()) {
            Uri uri = Uri.parse(linkUrl);
            JSONObject obj = new JSONObject();
            try {
                boolean isHttps = "https".equals(uri.getScheme());

                obj.put("rt", isHttps ? 1 : 0);
                obj.put("nm", uri.getHost());

                int port = uri.getPort();
                String portString = port == -1 ? (isHttps ? "443" : "80") : String.valueOf(port);
                obj.put("po", portString);
                obj.put("pt", DossierUrl.getPathBeforeApi(uri));
                obj.put("ty", 0);
                obj.put("dcmode", 0);
                return new ServerConnection(null, obj, -1);
            } catch (JSONException e) {
                MstrLog.ignoreThrowable(e);
                return null;
            }
        }

        return null;
    }

    /**
     * Removes the segment and everything after it from the path.
     */
    private void trimPathFrom(String segment) {
        // The segment must occur in path: otherwise indexOf returns -1, substring throws, and
        // parse turns that into a null link. The first occurrence is used, so earlier text equal
        // to the segment cuts the path there.
        int index = path.indexOf(segment);
        path = path.substring(0, index);
    }

    @Override
    public String toString() {
        return url;
    }

    /**
     * Returns 1 for static resources, 3 for app pages, 2 for offline api requests and -1 otherwise.
     */
    public static int classifyLink(String url) {
        // Checks run in this order and the first match wins, so a static file, dossier image or
        // map-coordinate request gives 1 even if a later pattern would also match. Instance and
        // other api URLs give 2 only while DossierWebFragment.offlineEnabled is set; otherwise
        // they fall through to -1.
        if (resourcePattern.matcher(url).matches()) {
            return 1;
        }
        if (imagesPattern.matcher(url).matches()) {
            return 1;
        }
        if (mapCoordsPattern.matcher(url).matches()) {
            return 1;
        }
        if (appPattern.matcher(url).matches()) {
            return 3;
        }
        if (DossierWebFragment.offlineEnabled) {
            if (instancePattern.matcher(url).matches()) {
                return 2;
            }
            if (apiPattern.matcher(url).matches()) {
                return 2;
            }
        }
        return -1;
    }


    public String getInstanceId() {
        return instanceId;
    }

    public void setInvitationId(String invitationId) {
        this.invitationId = invitationId;
    }

    /**
     * Constructs a app link without the dossier id and page key.
     */
    public String getAppUrl() {
        return protocol + "://" + host + ":" + port + path + "app";
    }

    public String getPageKey() {
        return pageKey;
    }

    public String getProjectId() {
        return projectId;
    }

    public List<String> getBookmarkIds() {
        return bookmarkIds;
    }

    /**
     * Login is needed when the network is unreachable and the server has no cached library.
     */
    private boolean needsLogin(ServerConnection server) {
        // A null library from LibraryCache for this server counts as needing an update. While the
        // network is reachable the answer is false, whatever the cache holds.
        DossierManager cache = LibraryCache.getInstance().getLibrary(server);
        boolean libraryNeedsUpdate = cache == null;
        return (!MstrApplication.getInstance().isNetworkReachable()
                && libraryNeedsUpdate);
    }

    /** Cancels and clears all pending link tasks. */
    public static void flushPendingLinks() {
        // The list lock is held for the whole loop, so addPending and removePending on other
        // threads wait until the list is empty again.
        synchronized (pendingLinks) {
            for (int i = 0; i < pendingLinks.size(); ++i) {
                RetryableTask task = pendingLinks.get(i);
                task.cancel();
            }
            pendingLinks.clear();
        }
    }

    /**
     * Adds a demoApp parameter to an URL for servers accepted by the application's server info,
     * unless the URL already has one.
     */
    public static String withDemoApp(String url, ServerConnection server) {
        // The server must be the application's cache (home screen) server. ".../share" becomes ".../share/?demoApp=true", a suffix the share and
        // bookmarks patterns accept.
        if (MstrApplication.getInstance().getServerInfoForCache() != null && server != null
                && MstrApplication.getInstance().getServerInfoForCache().isSameServer(server)
                && url.indexOf("demoApp") == -1) {
            url = url + "/?demoApp=true";
        }
        return url;
    }

    void openDossierInActivity(Activity activity, DossierItem item, ServerConnection server,
                               Map<String, Object> params) {
        // The item's object id is replaced by this link's dossier id only when its display id is
        // empty. The project and target ids are always overwritten with the link's.
        String dossierId = item.getDisplayId();
        if (TextUtils.isEmpty(dossierId)) {
            item.setObjectID(this.dossierId);
        }
        item.setProjectID(this.projectId);
        item.setTargetID(this.dossierId);

        // set Auto add Dossier in case Auto Add checkbox is enabled
        // if it's link drill, let not auto add
        boolean isLinkDrill = params != null && params.containsKey("link_drill") ?
                (boolean) params.get("link_drill") : false;
        // Auto-add publishes the dossier only when the auto-add preference is on, the server does
        // not require login, the open is not a link drill, and the server's library does not
        // already hold this dossier and project. A "link_drill" entry must hold a Boolean.
        boolean neeAutoAdd = !server.requiresLogin() && !isLinkDrill;
        DossierManager cache = LibraryCache.getInstance().getLibrary(server);
        if (cache != null && cache.getItemByKeys(this.dossierId, this.projectId) != null) {
            neeAutoAdd = false;
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        boolean isAutoAdd = sharedPreferences.getBoolean(DossierOptionsPanel.autoAddToLibraryKey, false);
        if (isAutoAdd && neeAutoAdd) {
            PublishDossierTask task = new PublishDossierTask();
            task.setFirstParam(this.dossierId);
            task.setProjectName(this.projectId);
            task.setServerInfo(server);
            task.setRunOnMainThread(true);
            // Both outcomes launch the dossier; success first invalidates the item's live cache
            // entry.
            task.setListener(new BaseRequestTask.EmptyRequestListener() {

                @Override
                public void onRequestSucceeded(BaseRequestTask task,
                                               Object parsedResult) {
                    LibraryCache.getInstance().invalidateLive(item);
                    DossierLibraryAdapter.launchDossier(activity, item, pageKey, -1, rawUrl, params);
                }

                @Override
                public void onRequestFailed(BaseRequestTask task,
                                            InfrastructureException error) {
                    DossierLibraryAdapter.launchDossier(activity, item, pageKey, -1, rawUrl, params);
                }
            });

            task.executeParallel();
        } else {
            // Without auto-add the launch is posted to the UI thread, because this method can be
            // reached from the background runnable in openAfterLogin.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DossierLibraryAdapter.launchDossier(activity, item, pageKey, -1, rawUrl, params);
                }
            });
        }
    }

    /**
     * Appends path, then every capture group of m joined with '/', skipping groups that did not
     * take part. For example, appPattern groups "app", P, D, null, null give "app/P/D".
     */
    private void appendPath(StringBuilder sb, Matcher m) {
        sb.append(path);
        String parts[] = new String[m.groupCount()];
        for (int i = 0; i < parts.length; ++i) {
            parts[i] = m.group(i + 1);
        }
        Joiner.on('/').skipNulls().appendTo(sb, (Object[])parts);
    }

    public String getDossierId() {
        return dossierId;
    }

    public boolean hasDossierId() {
        return dossierId != null;
    }

    /**
     * A null task is ignored, and a task already in the list is not added again, so each task
     * appears at most once.
     */
    private void addPending(RetryableTask task) {
        if (task != null) {
            synchronized (pendingLinks) {
                if (!pendingLinks.contains(task)) {
                    pendingLinks.add(task);
                }
            }
        }
    }

    void removePending(RetryableTask task) {
        if (task != null) {
            synchronized (pendingLinks) {
                if (pendingLinks.contains(task)) {
                    pendingLinks.remove(task);
                }
            }
        }
    }

    /**
     * Copies the favorite flag from the dossier in the current library cache, if it is there.
     */
    void applyCachedState(DossierItem item) {
        // Only the favorite flag is copied. The lookup uses the item's target and project ids in
        // the current library.
        DossierManager cache = LibraryCache.getInstance().getCurrentLibrary();
        DossierItem cacheItem = null;
        if (cache != null) {
            cacheItem = cache.getItemByKeys(item.getTargetID(), item.getProjectID());
        }
        if (cacheItem != null) {
            item.setInFavorite(cacheItem.isInFavorite());
        }
    }

    void cacheDossier(DossierItem item, ServerConnection server) {
        // Called after opening when loadDossier's isDrill flag is set.
        SubscriptionManager.getInstance().subscribeObject(item, server);
    }

    /** Sets a listener that will be called if a dossier link cannot be handled completely. */
    public void setListener(DossierLinkListener listener) {
        this.listener = listener;
    }

    public void openItem(FragmentActivity activity, DossierItem item, ServerConnection server) {
        openDossierInActivity(activity, item, server, null);
    }

    public boolean isHttps() {
        return this.protocol != null && this.protocol.equals("https");
    }

    /** Opens the dossier, reading the disk cache first when login is needed. */
    public void open(final FragmentActivity activity, final ServerConnection server,
                     final Map<String, Object> params, final boolean isDrill) {
        // When the device is offline and has no cached library, the disk cache is read on a
        // TaskExecutor thread before loadDossier runs, so loadDossier's offline lookup can find
        // the dossier. Otherwise loadDossier runs at once on the caller's thread.
        if (needsLogin(server)) {
            openAfterLogin(activity, new Runnable() {

                @Override
                public void run() {
                    loadDossier(activity, server, params, isDrill);
                }
            });
        } else {
            loadDossier(activity, server, params, isDrill);
        }
    }

    /**
     * Reads the dossiers from the disk cache in the background, then runs the given runnable.
     */
    public void openAfterLogin(Activity activity, final Runnable success) {
        // Nothing runs, not even success, when the activity is null or finishing. The disk cache
        // is read for the application's server info, not for a server passed in.
        if (activity != null && !activity.isFinishing()) {
            TaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    LibraryCache.getInstance().readDossierFromDiskCache(MstrApplication.getInstance().getServerInfo());
                    if (success != null) {
                        success.run();
                    }
                }
            });
        }
    }

    final void showErrorDialog(final FragmentActivity activity, final ErrorServer error, final ErrorMessage msgs, final String objectId,
                               final Runnable onDismiss) {

        final String title = msgs.title, desc = msgs.desc, main = msgs.main, second = msgs.second;
        final int imageRes = msgs.imageRes;


        DialogFactory.showDialog(
                activity,
                title,
                desc,
                activity.getDrawable(imageRes),
                main,
                second,
                new DialogFactory.DismissListener() {
                    @Override
                    public void onDismiss() {
                        if (onDismiss != null) {
                            onDismiss.run();
                        }
                    }
                },
                new DialogFactory.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        // Confirm acts by server code. The first listed code does nothing. The
                        // second requests the run privilege for projectId and the given object,
                        // passing true when this link has no dossier id. The third requests the
                        // mobile privilege, and any other code does nothing.
                        if (error.getiServerCode() == -2147216373) {
                            // no-op
                        } else if (error.getiServerCode() == -2147213784) {
                            ErrorEmailHelper.requestRunPrivilege(activity, projectId, objectId, !hasDossierId());
                        } else if (error.getiServerCode() == -2147214578) {
                            ErrorEmailHelper.requestMobilePrivilege(activity);
                        }
                    }
                },
                null
        );

    }

    /** Loads a dossier, from the local caches when the network is unreachable, otherwise from the server. */
    public void loadDossier(final FragmentActivity activity, final ServerConnection server,
                            final Map<String, Object> params, final boolean isDrill) {
        // The task is built before the offline check because its request URL is also the key for
        // the offline web cache lookup.
        RetryableTask task = new RetryableTask(projectId, dossierId);
        task.setServerInfo(server);
        if (!MstrApplication.getInstance().isNetworkReachable()) {
            DossierManager cache = LibraryCache.getInstance().getLibrary(server);
            DossierItem item = null;
            if (cache != null) {
                item = cache.getItemByKeys(dossierId, projectId);
            }
            // When the library has no item, the cached JSON for this dossier's request is read
            // from the project's web cache. Stream index 1 of the entry is read as that body, and
            // any read or parse failure just leaves item null.
            if (item == null) {
                CacheEntry entry = ResourceTypes.getOrCreateCache(server, projectId)
                        .openCacheFile(CacheRequests.keyForUrl(task.buildRequest().url().toString(), projectId, ""));
                if (entry.isValid()) {
                    try {
                        String content = FileUtils.readStreamToString(entry.getReader(1));
                        JSONObject jsonData = new JSONObject(Objects.requireNonNull(content));
                        item = new DossierItem();
                        item.parseJson(jsonData);
                    } catch (Exception e) {
                        MstrLog.warningWithTag("DossierLink", "Getting dossier web cache failed");
                    }
                }
            }
            // An item found offline is opened directly and the method returns before any request
            // or invitation handling. Without one, the code falls through to a network request
            // even though the network is unreachable.
            if (item != null) {
                MstrApplication.getInstance().getAppConfig().addServer(server, false);
                openDossierInActivity(activity, item, server, params);
                if (isDrill) {
                    cacheDossier(item, server);
                }
                return;
            }
        }

        task.setListener(new LinkLoadCallback(this, activity, server, params, isDrill));
        // Flushing first cancels requests started by any earlier link, including other DossierLink
        // instances, before this task is tracked. LinkLoadCallback removes the task again when it
        // finishes.
        flushPendingLinks();
        addPending(task);
        task.executeParallel();
        // This runs right after the request starts, not on failure; it handles this link's
        // invitation id.
        onError(server);
    }

    /**
     * Does nothing without a non-empty invitationId. When collaboration is connectable and active
     * for this server, the invitation is accepted at once. Otherwise this link registers as a
     * listener, pauses the cache-side manager, starts collaboration for the login server and
     * records the server key that onResetChanged compares later.
     */
    private void onError(ServerConnection serverConnection) {
        if (this.invitationId != null && (this.invitationId.length() != 0)) {
            if (com.ralrerix.android.cache.CollaborationManager.getInstance().isConnectable() && CollaborationManager.getInstance().isActive(serverConnection))
                sendInvitation();
            else {
                com.ralrerix.android.cache.CollaborationManager.getInstance().addListener(this);
                com.ralrerix.android.cache.CollaborationManager.getInstance().setPaused(true);
                CollaborationManager.getInstance().startCollaboration(LoginManager.getInstance().getServer());
                collabLibraryId = serverConnection.getServerKey();
            }
        }
    }

    /**
     * Timeout, reconnect and online changes are ignored; only onResetChanged drives the pending
     * invitation.
     */
    @Override
    public void onTimeOut() {
    }

    @Override
    public void onReconnecting() {
    }

    @Override
    public void onReconnected() {
    }

    @Override
    public void onOnlineChanged(boolean isConnected) {
    }

    /**
     * The invitation is sent only on a reset whose application server key matches the recorded
     * one, ignoring case. The listener is removed after the first reset callback of either value,
     * so a later reset never sends again.
     */
    @Override
    public void onResetChanged(boolean isReset) {
        if (isReset) {
            if (collabLibraryId != null &&
                    collabLibraryId.equalsIgnoreCase(MstrApplication.getInstance().getServerInfo().getServerKey())) {
                sendInvitation();
            }
        }
        com.ralrerix.android.cache.CollaborationManager.getInstance().removeListener(this);
    }

    /**
     * Nothing happens when no session or store is available, and the invitation is not retried.
     */
    private void sendInvitation() {
        if (invitationId != null && invitationId.length() > 0) {
            CollaborationClient session = CollaborationManager.getInstance().getCurrentSession();
            if (session != null && (session.getStore() != null)) {
                session.getStore().acceptInvitation(invitationId);

            }
        }
    }
}
