/*
 * Fills an on-disk cache, tied to each server's web version, with that server's static web files,
 * and answers matching web requests through the same cache. preload fetches the server's start
 * page with Jsoup, queues its link and script URLs plus a bundled preload list, and then, through
 * a session request, per-plugin files; loadPathList instead queues paths from a files-list
 * request. Each queued path becomes a DownloadTask on a 16-thread pool that requests the file
 * through an OkHttp client whose cache interceptor is built on first use. downloadLock and the
 * cancelled flag keep queuing and cancel from interleaving.
 */
package com.ralrerix.android.dossier.ui.fragment.cache;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebResourceResponse;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.request.BaseRequestTask;
import com.ralrerix.android.request.FilesListTask;
import com.ralrerix.android.request.RunOnceRequest;
import com.ralrerix.android.dossier.ui.fragment.cache2.CacheInterceptor;
import com.ralrerix.android.dossier.ui.fragment.cache2.CachedResponseHandler;
import com.ralrerix.android.dossier.ui.fragment.cache2.DiskCache;
import com.ralrerix.android.dossier.ui.fragment.interceptor.RequestInfo;
import com.ralrerix.android.network.HttpClientFactory;
import com.ralrerix.android.resources.RawIds;
import com.ralrerix.android.utils.AppLog;
import com.ralrerix.android.utils.AssetUtils;
import com.ralrerix.android.utils.FileUtils;
import com.ralrerix.android.utils.PerformanceLogger;
import com.ralrerix.android.utils.logging.MstrLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ResourcePreloader {
    /**
     * Matches paths under plugins, or under the default-theme folders of DossierReact/dist/assets
     * (with or without /styles/), that end in a script, style, image or font extension. For
     * example, DossierReact/dist/assets/styles/default-theme/dossier/main.css matches.
     */
    public static final Pattern pluginResourcePattern = Pattern.compile(".*?(plugins|DossierReact/dist/assets(/styles/|/)default-theme/(dossier|vendors|swiper|collab|prompt)).*\\.(js|css|gif|ico|svg|png|jpg|woff2)");
    /**
     * Group 1 is the URL up to the extension, group 2 is the part starting at the first listed
     * folder name, and group 3 is the query or empty. For host/app/javascript/a.js?v=2, group 1 is
     * host/app/javascript/a.js and group 2 is javascript/a.js.
     */
    public static final Pattern urlPattern = Pattern.compile("(.*?((?:DossierReact|plugins|images|javascript|style|VisFramework)/.*\\.(?:js|css|gif|ico|svg|png|jpg|woff2)))($|\\?.*$)");

    static {
        Pattern.compile(".*mstr/images/favicon\\.ico\\?v=(.*?)");
        Pattern.compile("([0-9.]+)J");
    }

    /**
     * Holds one preloader per server key, filled by getInstance.
     */
    private static final ConcurrentHashMap<String, ResourcePreloader> instances = new ConcurrentHashMap<>();

    private ServerConnection dossier;
    /**
     * Holds the preloader that last called preload; the next call to preload cancels it first.
     */
    private static ResourcePreloader instance = null;
    private Context context;

    private static final CachedResponseHandler requestExecutor = new CachedResponseHandler();

    /**
     * cancel replaces this pool, because a pool that has been shut down rejects new tasks.
     */
    public ExecutorService executor = Executors.newFixedThreadPool(16);
    public final String cacheRoot = getCacheId();
    /**
     * Both caches are set lazily by buildClient under a double null check. They are volatile so
     * that pool threads see fully built objects.
     */
    protected volatile CacheInterceptor cacheInterceptor;
    protected volatile DiskCache diskCache;
    protected Dispatcher dispatcher = CachedResponseHandler.getDispatcher();

    /**
     * Goes up when a DownloadTask is constructed and down when it finishes or is dropped by
     * cancel. A rise from 0 marks the start of a timed batch.
     */
    private AtomicInteger pendingDownloads = new AtomicInteger(0);
    private long startTime = 0;
    private final Object downloadLock = new Object();
    private volatile boolean cancelled = false;

    public ResourcePreloader(ServerConnection s, Context context) {
        this.dossier = s;
        this.context = context;
    }

    public void preload() {
        if (dossier == null) return;
        // Cancel the preloading of the previously active preloader
        if (instance != null) {
            instance.cancel();
        }
        instance = this;
        // Cleared so that downloadAll accepts work again after an earlier cancel.
        cancelled = false;
        executor.execute(pageLoader);
    }

    public void loadPathList() {
        cancelled = false;
        BaseRequestTask task = new FilesListTask();
        task.setServerInfo(dossier);
        task.setListener(new BaseRequestTask.EmptyRequestListener() {
            @Override
            public void onRequestSucceeded(BaseRequestTask request, Object result) {
                MstrLog.fineWithTag("Test", "start to parse");

                JSONArray array = (JSONArray) result;
                Set<String> pluginPages = new HashSet<>();
                Set<String> filePages = new HashSet<>();
                MstrLog.fineWithTag("Test", "start to looping JSONArray");
                for (int i = 0; i < array.length(); i++) {
                    String path = array.optJSONObject(i).optString("path");
                    if (pluginResourcePattern.matcher(path).matches()) {
                        pluginPages.add(path);
                    } else {
                        // The size check runs before each add, so at most 101 distinct non-plugin
                        // paths are kept.
                        if (filePages.size() <= 100) filePages.add(path);
                    }
                }

                MstrLog.fineWithTag("Test", "start to add");
                // Plugin paths are queued first, so the pool's FIFO queue starts them ahead of the
                // other files.
                downloadAll(pluginPages);
                downloadAll(filePages);
                MstrLog.fineWithTag("Test", "end to add");
            }
        });
        task.executeParallel();
    }

    public void cancel() {
        // shutdownNow returns tasks that were queued but never started. Their finally blocks will
        // never run, so each dropped DownloadTask is subtracted here instead. Holding downloadLock
        // stops downloadAll from queuing onto the old pool before it is replaced.
        synchronized (downloadLock) {
            cancelled = true;
            for (Runnable dropped : executor.shutdownNow()) {
                if (dropped instanceof DownloadTask) pendingDownloads.decrementAndGet();
            }
            executor = Executors.newFixedThreadPool(16);
        }
        // Aborts OkHttp calls already in flight on the dispatcher, which the pool shutdown alone
        // does not reach.
        dispatcher.cancelAll();
    }

    private String resolvePath(String path) {
        return cacheRoot + "/" + path;
    }

    public String getCacheId() {
        return MstrApplication.getInstance().getStaticCachePath();
    }

    private void initCache(String id) {
        String path = resolvePath(id);
        File bundlePath = FileUtils.getValidFile(path);
        // Without a usable file both caches stay null, so buildClient builds clients without the
        // interceptor and retries on its next call.
        if (bundlePath == null) return;
        // A bundled copy is installed only when the version's directory does not exist yet, so
        // existing content is kept.
        if (!bundlePath.exists()) {
            this.copyBundle(id, path);
        }
        diskCache = new DiskCache(bundlePath, 1024 * 1024 * 1024);
        cacheInterceptor = new CacheInterceptor(diskCache);
    }

    /**
     * Reads a JSON array of paths from a raw resource. With no context, empty text or unparsable
     * JSON it returns an empty set.
     */
    Set<String> readPreloadList() {
        Set<String> preloads = new HashSet<String>();

        String file = null;
        if (context != null) {
            InputStream is = context.getResources().openRawResource(RawIds.dossier_preload_list);
            file = FileUtils.readStreamToString(is);
        }
        if (TextUtils.isEmpty(file)) return preloads;
        try {
            JSONArray data = new JSONArray(file);

            for (int i = 0; i < data.length(); i++) {
                preloads.add(data.optString(i));
            }
        } catch (JSONException e) {
            MstrLog.ignoreThrowable(e);
        }
        return preloads;
    }

    /**
     * The method is synchronized, so concurrent callers cannot build two preloaders for one key. A
     * null connection returns null.
     */
    public static synchronized ResourcePreloader getInstance(ServerConnection dossier) {
        if (dossier == null) return null;
        if (!instances.containsKey(dossier.getServerKey())) {
            instances.putIfAbsent(dossier.getServerKey(), new ResourcePreloader(dossier, MstrApplication.getInstance()));
        }
        return instances.get(dossier.getServerKey());
    }

    BaseRequestTask.EmptyRequestListener pluginListListener = new BaseRequestTask.EmptyRequestListener() {
        @Override
        public void onRequestSucceeded(BaseRequestTask request, Object result) {
            try {
                JSONObject plugins = new JSONObject((String) result);
                Iterator<String> it = plugins.keys();
                Set<String> preloads = new HashSet<>();
                while (it.hasNext()) {
                    String name = it.next();
                    JSONObject plugin = plugins.optJSONObject(name);
                    if (plugin == null) continue;
                    preloads.add("plugins/" + name + "/style/global.css");
                    preloads.add("plugins/" + name + "/style/Html5ViPage.css");
                    preloads.add("plugins/" + name + "/javascript/mojo/js/source/" + name + ".js");

                    if (plugin.has("dz"))
                        preloads.add("plugins/" + name + "/javascript/mojo/js/source/" + name + "DropZones.js");
                    if (plugin.has("em"))
                        preloads.add("plugins/" + name + "/javascript/mojo/js/source/" + name + "EditorModel.js");
                }
                downloadAll(preloads);
            } catch (JSONException e) {
                MstrLog.ignoreThrowable(e);
            }
        }
    };

    private void preloadFile(String fileUrl) {
        if (TextUtils.isEmpty(fileUrl)) return;
        // The relative path becomes both the tail of the absolute URL and the MSTR-Cache-Key
        // header.
        String url = dossier.getServerKey() + "/" + fileUrl;

        Request.Builder requestBuilder = new Request.Builder().url(url);
        requestBuilder.header("Accept-Language", CachedResponseHandler.getAcceptLanguage());
        requestBuilder.header("MSTR-Tag", "Preload via okhttp/3.8.1");
        requestBuilder.header("MSTR-Cache-Key", fileUrl);
        Request request = requestBuilder.build();
        Response response = execute(request);
        if (response != null) {
            // Only responses not served from cache are read to the end, and the string read is
            // discarded.
            if (response.cacheResponse() == null) {
                if (response.body() != null) {
                    FileUtils.readStreamToString(response.body().byteStream());
                }
            }
            // Closing the response releases its connection back to OkHttp.
            response.close();
        }
    }

    /**
     * Each call builds a new client through buildClient.
     */
    public Response execute(Request request) {
        return requestExecutor.process(request, buildClient());
    }

    /**
     * The request's URL loses its query, and the path from the first known folder becomes the
     * cache key, so a.js?v=1 and a.js?v=2 share the key javascript/a.js. A non-matching URL
     * returns null.
     */
    public WebResourceResponse interceptRequest(RequestInfo request) {
        String path = request.getUrl();

        Matcher m = ResourcePreloader.urlPattern.matcher(path);
        if (m.matches()) {
            Request.Builder builder = CachedResponseHandler.toRequestBuilder(request);
            builder.header("MSTR-Cache-Key", m.group(2));
            builder.url(m.group(1));
            Response response = execute(builder.build());
            return CachedResponseHandler.toWebResourceResponse(response);
        }
        return null;
    }

    void downloadAll(Set<String> urls) {
        // The flag is checked under the same lock cancel holds, so no task reaches a pool being
        // shut down. After a cancel nothing is queued until preload or loadPathList clears the
        // flag.
        synchronized (downloadLock) {
            if (cancelled) return;
            for (String o : urls) {
                executor.execute(new DownloadTask(o));
            }
        }
    }

    class DownloadTask implements Runnable {
        private String pageUrl;

        public DownloadTask(String url) {
            // getAndIncrement returns the old count, so only the task that opens a new batch
            // records startTime.
            if (pendingDownloads.getAndIncrement() == 0) {
                MstrLog.infoWithTag(PerformanceLogger.TAG, "start download task...");
                startTime = System.currentTimeMillis();
            }
            pageUrl = url;
        }

        @Override
        public void run() {
            try {
                preloadFile(pageUrl);
            } finally {
                // The count drops in finally, even when preloadFile throws; the task that brings
                // it to 0 logs the batch duration.
                int count = pendingDownloads.decrementAndGet();
                if (count == 0) {
                    // The last task
                    long executedTime = System.currentTimeMillis() - startTime;
                    MstrLog.infoWithTag(PerformanceLogger.TAG, "all preload download task is completed: " + executedTime + " ms");
                }
            }
        }
    }

    /**
     * Copies the asset only when static/bundles/ lists bundleName. IO errors are logged and leave
     * no bundle.
     */
    private void copyBundle(String bundleName, String path) {
        String asset = "static/bundles/" + bundleName;
        try {
            Application app = MstrApplication.getInstance();
            boolean exists = Arrays.asList(app.getAssets().list("static/bundles/")).contains(bundleName);
            if (exists) {
                AssetUtils.copyAsset(app, asset, path);
            }
        } catch (IOException e) {
            MstrLog.ignoreThrowable(e);
        }
    }

    /**
     * Returns null when the whole URL does not match the pattern.
     */
    public static String extractGroup(String url, Pattern pattern, int groupIndex) {
        Matcher m = pattern.matcher(url);
        if (m.matches()) {
            return m.group(groupIndex);
        }
        return null;
    }

    /**
     * The start page is fetched first, then the preload list and the page's link and script URLs
     * are queued, and finally the session task runs with pluginListListener. Any exception, such
     * as a failed page fetch, skips the remaining steps and is only logged.
     */
    private Runnable pageLoader = new Runnable() {
        @Override
        public void run() {
            String url = null;
            try {
                url = dossier.getServerKey();
                AppLog.discard("MSTR", "Start to get URL:(" + url + ")");
                Document doc = Jsoup.connect(url).get();
                Elements styles = doc.getElementsByTag("link");
                BaseRequestTask task = new RunOnceRequest();
                task.setServerInfo(dossier);
                task.startSessionRefresh(false);
                downloadAll(readPreloadList());
                collectUrls(styles, "href");
                styles = doc.getElementsByTag("script");
                collectUrls(styles, "src");
                task.setEnabled(false);
                task.setListener(pluginListListener);
                task.executeParallel();
            } catch (Exception e) {
                MstrLog.errorWithTag("MSTR", "Get URL:(" + dossier.getServerKey() + ") failed");
                MstrLog.ignoreThrowable(e);
            }
        }

        // Keeps group 2 of urlPattern, the server-relative path without its query. Attributes that
        // do not match are skipped.
        private void collectUrls(Elements elements, String attr) {
            Set<String> urls = new HashSet<String>();
            for (Element element : elements) {
                String url = extractGroup(element.attr(attr), urlPattern, 2);

                if (!TextUtils.isEmpty(url)) {
                    urls.add(url);
                }
            }
            downloadAll(urls);
        }
    };

    /**
     * Each call builds a new client on the shared dispatcher. The interceptor is created once,
     * only when the server reports a non-empty web version; otherwise the client is built without
     * it. OkHttp's built-in cache is turned off whenever the interceptor is added.
     */
    OkHttpClient buildClient() {
        OkHttpClient.Builder builder = HttpClientFactory.createClientBuilder(true, null, false).dispatcher(dispatcher);
        if (cacheInterceptor == null) {
            synchronized (ResourcePreloader.this) {
                if (cacheInterceptor == null) {
                    String version = ServerConnection.getWebVersion(dossier);
                    if (!TextUtils.isEmpty(version)) {
                        initCache(version);
                    }
                }
            }
        }
        if (cacheInterceptor != null) {
            builder.cache(null);
            builder.addInterceptor(cacheInterceptor);
        }
        return builder.build();
    }
}
