/*
 * Fetches image bytes for a URL, relative path or "GUID"-prefixed object id, serving them from a
 * per-project file cache when possible and downloading them otherwise. startLoad queues loadImage
 * on a shared pool of five threads. loadImage turns the source into a full server URL and passes a
 * cache key plus a download URL to loadImageFile. That method reads the cache, downloads on a
 * miss, saves the result and notifies, or retries on a Timer up to maxRetries. When
 * RenderManager.enabled is set, results go to the listeners vector and the CacheKey source;
 * otherwise they go to the single listener built from url and document.
 */
package com.ralrerix.android.infrastructure;

import com.google.common.collect.ImmutableMap;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.R;
import com.ralrerix.android.config.Project;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.network.ServerRequest;
import com.ralrerix.android.network.SynchronousHttpRequest;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.utils.FileUtils;
import com.ralrerix.android.utils.logging.MstrLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ImageLoader is responsible for sending asynchronous download request and then notifying the loader's
 * listeners upon finishing the download.
 */
public class ImageLoader {

    /**
     * The request in flight, kept so cancel can abort it.
     */
    private SynchronousHttpRequest transfer;
    /**
     * Checked between each slow step so a cancelled load stops early and notifies no one.
     */
    protected AtomicBoolean cancelled = new AtomicBoolean(false);
    private Timer retryTimer;
    /**
     * The cache key of the current download, used by downloadData to fall back to a cached copy.
     */
    private String cacheName;

    public static interface ImageLoadListener {
        void onLoaded(CacheKey key, byte[] data);
        void onFailure(CacheKey key, String error);
    }

    /**
     * Used only in render mode; the URL/listener constructor leaves it unset.
     */
    private Vector<ImageLoadListener> listeners;
    protected Future<?> downloadTask;

    private Object lock = new Object();
    /**
     * Set to true under lock once either notify method has run in render mode.
     */
    private Boolean loaded = false;

    protected String url;
    protected boolean cacheEnabled;
    protected CacheKey source;
    protected ImageLoadListener listener;

    private static final int retryInterval = MstrApplication.getInstance().getResources().getInteger(R.integer.imageDownloadRetryInterval);
    private static final int maxRetries = MstrApplication.getInstance().getResources().getInteger(R.integer.maxImageDownloadRetries);
    /**
     * Counts retries for this loader and is never reset, so retries cannot start over after a
     * restart.
     */
    private int retryCount=0;

    protected Project document;

    /* static thread pool to send asynchronous requests. */
    private static ExecutorService threadPool = Executors.newFixedThreadPool(5);

    /**
     * Shut down all threads
     */
    public static void shutdownThreadPool()
    {
        ExecutorService oldPool = threadPool;

        // set up a new thread pool
        threadPool = Executors.newFixedThreadPool(5);

        // get rid of the old one only after we have a new one ready otherwise
        // another thread might try to shutdown
        // while we are still creating a new one so that you end up with an Rejected Exception as if na
        // uninitialized
        // threadPool object
        oldPool.shutdownNow();
    }

     /** Constructor.
     * @param url The url to load the image.
     * @param listener The callback.
     */
    public ImageLoader(String url, ImageLoadListener listener) {
        this.url = url;
        this.listener = listener;
        // Takes the application's client settings as the project; document stays null when there
        // are none.
        if(document==null){
            if (MstrApplication.getInstance().getClientSettings() != null){
                this.document = MstrApplication.getInstance().getClientSettings();
            }else{
                this.document = null;
            }
        }
        this.source = new CacheKey(this.url, this.document);
    }

    /**
     * Constructor
     *
     * @param source The image identity.
     */
    ImageLoader(CacheKey source){
        this.source = source;
        this.listeners = new Vector<ImageLoadListener>();
    }

    /**
     * Add a listener.
     * @param l The listener
     */
    void addListener(ImageLoadListener l){
        // Duplicate listeners are ignored, so each one is called once per result.
        if(!listeners.contains(l))
        {
            listeners.add(l);
        }
    }

    /**
     * Remove a listener.
     * @param l The listener
     */
    void removeListener(ImageLoadListener l){
        listeners.remove(l);
    }

    /**
     * Set up image load listener.
     *
     * @param listener the ImageLoadListener instance.
     */
    public void setListener(ImageLoadListener listener) {
        this.listener = listener;
    }

    /**
     * Get the image identity.
     *
     * @return The identity stored in cache key.
     */
    CacheKey getSource(){
        return source;
    }

    /**
     * Get the thread pool to send task.
     *
     * @return The thread pool used to send downloader task.
     */
    protected ExecutorService getExecutor() {
        return threadPool;
    }

    /**
     * Get the instance session key.
     *
     * @return The session key used in file name.
     */
    protected String getSessionKey() {
        // Returns the application's storage root, which becomes the root of the cache directory
        // tree.
        return MstrApplication.getInstance().getStorageRoot();
    }

    Object getLock(){
        return lock;
    }

    boolean hasListeners(){
        return listeners.size()>0;
    }

    boolean isLoaded(){
        return loaded;
    }

    public boolean isCancelled()
    {
        return cancelled.get();
    }

    public void startLoad() {
        // Clears an earlier cancel so the same loader can be started again.
        cancelled.set(false);

        Runnable task = new Runnable() {
            @Override
            public void run() {
                // The worker blocks while RenderManager is paused and re-checks the flag after
                // every wakeup. An interrupt is logged and the loop simply waits again.
                synchronized (RenderManager.getInstance().lock) {
                    while (RenderManager.getInstance().paused) {

                        try {
                            RenderManager.getInstance().lock.wait();
                        } catch (InterruptedException e) {
                            MstrLog.ignoreThrowable(e);
                        }
                    }
                }
                loadImage();

            }

        };
        // Kept so cancel can interrupt the running task.
        downloadTask = getExecutor().submit(task);
    }

    /**
     * Percent-encodes only the listed characters and leaves '%' alone, so existing escapes
     * survive; for example "a b[1]" becomes "a%20b%5b1%5d".
     */
    private String encodeUrl(String src)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < src.length(); i++)
        {
            char ch = src.charAt(i);
            switch(ch)
            {
                case 32: //' '
                    sb.append("%20");
                    break;
                case '[':
                    sb.append("%5b");
                    break;
                case '#':
                    sb.append("%23");
                    break;
                case '^':
                    sb.append("%5e");
                    break;
                case ']':
                    sb.append("%5d");
                    break;
                case '`':
                    sb.append("%60");
                    break;
                case '{':
                    sb.append("%7b");
                    break;
                case '}':
                    sb.append("%7d");
                    break;

                case '~':
                    sb.append("%7e");
                    break;
                default:
                    sb.append(ch);
                    break;
            }
        }
        return sb.toString();
    }

    public static boolean isGuid(String url)
    {
        // Case-sensitive prefix check; "GUID" alone also counts, with an empty id.
        if(url != null && url.length()>=4){
            if(url.substring(0,4).equals("GUID"))
                return true;
        }
        return false;
    }

    public static boolean isRemoteUrl(String url)
    {
        if(url!=null && url.length()!=0){
            int index = url.indexOf("://");
            if(index == -1  || index >= 6)
                return !isGuid(url);
            return false;
        }
        return false;
    }

    protected void loadImage() {

        if(cancelled.get()){
            return;
        }

        String sourceUrl;
        // In render mode the identity comes from the shared CacheKey; otherwise it comes from the
        // url field.
        if (RenderManager.enabled){
            sourceUrl = source != null ? source.getIdentity() : null;
        } else {
            sourceUrl = this.url;
        }

        if(sourceUrl == null || sourceUrl.length() == 0){
            this.notifyFailure("Invalid resource url");
            return;
        }

        if(isRemoteUrl(sourceUrl)){
            String url = sourceUrl;
            // Backslashes become forward slashes before normalizing, so Windows-style paths build
            // valid URLs.
            url = url.replaceAll("\\\\","/");
            url = normalizePath(url);
            if(Commander.isWebMode() && url.startsWith("../")){
                // replaceFirst takes a regex, but since the string starts with "../" the first
                // two-character match is those dots: "../img/a.png" becomes "./img/a.png".
                url = url.replaceFirst("..",".") ;
            }
            // Web mode joins server key and path with "/". Otherwise the session URL is prepended
            // directly, so any separator must come from that URL.
            sourceUrl = Commander.isWebMode() ? MstrApplication.getInstance().getServerInfo().getServerKey() + "/" +url :
		MstrApplication.getInstance().getSessionUrl() + url;
            source.setName(sourceUrl);
        }

        if(isGuid(sourceUrl)){
            final ServerConnection serverInfo = MstrApplication.getInstance().getServerInfo();
            String baseUrl = serverInfo.getProjectBaseUrl(false);
            Project clientDoc = MstrApplication.getInstance().getClientSettings();
            // A project on the cache key overrides the client settings for both the server base
            // URL and the project id.
            if(source.getProject()!=null){
                Project document = source.getProject();
                if(document!=null)
                    clientDoc = document;
                if(document!=null){
                    baseUrl = document.getServer().getProjectBaseUrl(false);
                }
            }
            // substring(4) drops the "GUID" prefix, leaving the object id for the embedded-image
            // task.
            final String uri = baseUrl + "?taskId=getRWEmbeddedImage&oid=" + sourceUrl.substring(4);
            source.setName(uri);
            if (Commander.isWebMode()) {
                Map sessionKey = LoginManager.getInstance().getSessionRegistry().acquireAuthToken(
                        ImmutableMap.of(
                                "server", LoginManager.getInstance().getServer(),
                                "needShowSessionTimeOutError", false,
                                "retryAfterSessionInvalid", false)
                );
                // Without an X-MSTR-AuthToken entry the load fails with an empty message and no
                // request is sent.
                boolean sessionKeyExist = sessionKey != null && sessionKey.containsKey("X-MSTR-AuthToken");
                if(sessionKeyExist) {
                    sourceUrl = uri + "&sessionID=" + sessionKey.get("X-MSTR-AuthToken") + "&projectID=" +
                            clientDoc.getProjectId();
                    // The session-free uri is the cache key and the tokenized URL is the download
                    // URL, so cache file names stay stable across sessions.
                    loadImageFile(uri, sourceUrl);
                }else{
                    ImageLoader.this.notifyFailure("");
                }
            } else {
                // The load continues in the session callback, on whichever thread SessionManager
                // uses to deliver the result.
                SessionManager.getInstance().requestSession(clientDoc, null, new SessionManager.SessionCallback() {
                    @Override
                    public void onResult(Map result) {
                        String imageUrl = "";
                        imageUrl += uri + "&sessionState=" + result.get("sessionState");
                        loadImageFile(uri, imageUrl);
                    }
                },false,false);
            }

        } else {
            //load image with cache
            loadImageFile(sourceUrl, sourceUrl);
        }
    }

    protected byte[] readCachedFile(String path) {
        if (path.startsWith("file://")) {
            path = path.substring(7);
        }
        FileInputStream bis = null;
        byte[] data = null;
        File file = FileUtils.getValidFile(path);
        if (file == null || !file.exists()) {
            return null;
        }
        try {
            bis = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            // Presized to the file length to avoid regrowth. Reading stops when read returns 0 or
            // -1.
            ByteArrayOutputStream baos = new ByteArrayOutputStream((int) file.length());
            int len = bis.read(buffer, 0, buffer.length);
            while (len > 0) {
                baos.write(buffer, 0, len);
                len = bis.read(buffer, 0, buffer.length);
            }
            // Any read error leaves data null, so callers treat it the same as a missing file.
            data = baos.toByteArray();
        } catch (Exception e) {
            // do nothing.
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                }
            }
        }
        return data;

    }

    public boolean hasData(byte[] data) {
        // Only null counts as missing, so an empty array is treated as loaded data.
        return data != null;
    }


    /**
     * Download image bytes from request url.
     *
     * @param url The download url
     * @return Downloaded bytes or null
     */
    protected byte[] downloadData(String url) {
        if(isCancelled())
            return null;

        // Encoding is applied only to the request; cache paths use the cache name.
        ServerRequest request = new ServerRequest("", encodeUrl(url), "", "", "");
        request.setMethod(ServerRequest.HttpMethod.GET);
        transfer = new SynchronousHttpRequest(request, null);

        byte[] data = transfer.executeAsBytes();

        if (!transfer.isSuccess()) {
            if (cacheEnabled) {
                // On a failed request the cached copy is returned even when getCachedPath would
                // reject it as too old. The lookup uses cacheName, set by loadImageFile, or else
                // the request URL.
                byte[] cached = readCachedFile(getCacheFilePath(cacheName != null ? cacheName : url));
                if (cached != null) return cached;
            }
            if (data != null) {
                String errorMessage = "";
                try {
                    JSONObject object = new JSONObject(new String(data));
                    errorMessage = object.optString("message");
                } catch (JSONException e) {
                    errorMessage = "cannot load data from url " + url;
                }
            }
            // A failed request with no cached copy yields null, which drives the retry logic in
            // loadImageFile.
            return null;
        }
        return data;
    }

    protected String unescapeHtml(String origin) {
        // "&amp;" is replaced first, so "&amp;lt;" ends up as "<". "%20" is also turned back into
        // a space, undoing encodeUrl for cache names.
        String result = origin.replaceAll("&amp;", "&");
        result = result.replaceAll("&lt;", "<");
        result = result.replaceAll("&gt;", ">");
        result = result.replaceAll("&quot;", "\"");
        result = result.replaceAll("%20"," ");
        return result;
    }

    protected void notifyFailure(String error){
        if(RenderManager.enabled){
            // Leaves RenderManager's pending set first and then marks the loader loaded, before
            // any listener runs.
            RenderManager.getInstance().removeFromPending(this);
            synchronized (lock){
                loaded = true;
            }
            for(ImageLoadListener l : listeners){
                if(l!=null && !isCancelled()){
                    l.onFailure(source, error);
                }
            }
        } else {
            if (!isCancelled() && listener != null)
            {
                // Rebuilds the key from url and document so the listener sees the loader's current
                // values.
                source = new CacheKey(this.url, this.document);
                listener.onFailure(source, error);
            }
        }

    }

    public void setUrl(String urlValue){
        this.url = urlValue;
    }

    public void setDocument(Project doc){
        this.document = doc;
    }
    /**
     * Normalize URL path.
     *
     * @param path The url to be normalized.
     * @return The normalized path.
     */
    static String normalizePath(String path) {
        if (path == null)
            return null;
        // Every leading slash is removed: "//a/b" becomes "a/b".
        if (path.startsWith("/")) {
            // strip leading slash
            while (path.startsWith("/")) {
                path = path.substring(1);
            }
        } else if (path.startsWith(".")) {
            // collapse repeated slashes after the leading dots
            int i = 0;
            while (i < path.length()) {
                if (path.charAt(i) != '.') {
                    break;
                } else {
                    i++;
                }
            }
            // Only the first run of slashes straight after the dots shrinks to one: "..//a" has i
            // = 2, end = 3, and gives "../a".
            if (i < path.length() && path.charAt(i) == '/') {
                int start = i;
                int end = i;
                int pos = i;
                while (pos < path.length() && path.charAt(pos) == '/') {
                    end = pos;
                    pos++;
                }
                if (start != end) {
                    path = path.substring(0, start) + path.substring(end);
                }
            }
        }

        return path;
    }

    public void cancel()
    {
        // The flag makes this idempotent. It stops the HTTP transfer, interrupts the pool task
        // through cancel(true), and drops any pending retry timer.
        if(!isCancelled()){
            cancelled.set(true);

            if(transfer!=null){
                transfer.cancel();
            }

            if(downloadTask!=null){
                downloadTask.cancel(true);
            }

            if(retryTimer!=null){
                retryTimer.cancel();
                retryTimer.purge();
            }
        }
    }

    public void loadImageFile(final String url, final String sourceUrl) {
        if (isCancelled()) {
            return;
        }

        byte[] data = null;
        // The url argument is the cache key and sourceUrl is what is fetched; for GUID images
        // these differ.
        String cachedFile = getCachedPath(url);
        if (cachedFile != null && cachedFile.length() > 0) {
            data = readCachedFile(cachedFile);
        }

        if(isCancelled()){
            return;
        }

        if (hasData(data)) {
            notifyBytes(data);
        } else {
            cacheName = url;
            data = downloadData(sourceUrl);

            if(isCancelled()){
                return;
            }

            if (hasData(data)) {
                saveToCache(url, data);

                notifyBytes(data);
            } else if(retryCount < maxRetries){
                scheduleRetry(url, sourceUrl);
            } else {
                // After the last failed retry the cached file, possibly stale, is deleted so a
                // later load does not find it.
                File file = FileUtils.getValidFile(getCacheFilePath(url));
                if (file != null && file.exists()) {
                    file.delete();
                }
                notifyFailure("Download image failed.");
            }
        }
    }

    protected void saveToCache(String url, byte[] data) {
        FileOutputStream fos = null;
        try {
            File destFile = FileUtils.getValidFile(getCacheFilePath(url));
            // Deletes any old file first so the new bytes replace it. If writing fails, the error
            // is logged and nothing is reported to listeners.
            if (destFile != null && destFile.exists()) {
                destFile.delete();
            }
            fos = new FileOutputStream(destFile);
            fos.write(data);
        } catch (Exception e) {
            MstrLog.ignoreThrowable(e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    MstrLog.ignoreThrowable(e);
                }
            }
        }
    }

    private void scheduleRetry(final String url,final String sourceUrl) {
        retryCount++;

        // Only one retry can be pending, because a new schedule cancels the previous timer.
        if(retryTimer!=null){
            retryTimer.cancel();
        }
        retryTimer = new Timer();
        final Timer timer = retryTimer;
        retryTimer.schedule(new TimerTask(){

            @Override
            public void run() {
                // Cancelling its own Timer ends that timer's background thread once this one-shot
                // task runs.
                timer.cancel();
                if(cancelled.get()){
                    cancel();
                }else{
                    loadImageFile(url,sourceUrl);
                }
            }

        },retryInterval);

    }

    protected String getCachedPath(String url) {
        String cacheFilePath = getCacheFilePath(url);
        File cache = FileUtils.getValidFile(cacheFilePath);
        if (cache != null && cache.exists() && cache.length() > 0) {
            // A timeout of -1 disables expiry. Otherwise, with the default 1,800,000 ms, a file at
            // least 30 minutes old is treated as a miss.
            if(getCacheTimeout() != -1 && (System.currentTimeMillis() - cache.lastModified()) >= (this.getCacheTimeout()))
                return null;
            return cacheFilePath;
        }
        return null;
    }

    /**
     * Notify the listeners with the loaded image bytes.
     *
     * @param bytes The image bytes.
     */
    protected void notifyBytes(byte[] bytes){
        if(RenderManager.enabled){
            RenderManager.getInstance().removeFromPending(this);
            synchronized (lock){
                loaded = true;
            }
            for(ImageLoadListener l : listeners){
                if(l!=null && !isCancelled()){
                    l.onLoaded(source, bytes);
                }
            }
        } else {
            if (!isCancelled() && listener != null)
            {
                source = new CacheKey(this.url, this.document);
                listener.onLoaded(source, bytes);
            }
        }
    }


    /**
     * Get file path.
     *
     * @param url The url of request.
     * @return The file path with project server id.
     */
    protected String getCacheFilePath(String url) {

        // Unescaping first maps "&amp;" and "&#38;"-free variants of one URL to the same file
        // name.
        url = unescapeHtml(url);

        StringBuffer sb = new StringBuffer();

        int length = url.length();

        for(int i=0;i<length;i++)
        {
            char ch = url.charAt(i);
            switch(ch)
            {
                case ':':
                case '*':
                case '/':
                case '?':
                case '<':
                case '>':
                case '"':
                case '|':
                case '[':
                case ']':
                case '\\':
                    sb.append('_');
                    break;
                default:
                    sb.append(url.charAt(i));
                    break;
            }
        }

        Project project;
        // Render mode files under the cache key's project; otherwise under document, filled from
        // the client settings when still null.
        if(RenderManager.enabled){
            project = source.getProject();
        } else {
            if(this.document==null){
                if (MstrApplication.getInstance().getClientSettings() != null){
                    this.document = MstrApplication.getInstance().getClientSettings();
                }else{
                    this.document = null;
                }
            }
            project = this.document;
        }
        String cachePath = buildCachePath(getSessionKey(),project);
        File directory= FileUtils.getValidFile(cachePath);
        // Creates the per-server, per-project directory on demand so the returned path can be
        // written at once.
        if (directory != null && !directory.exists()) {
            directory.mkdirs();
        }
        return cachePath + sb;
    }

    protected String buildCachePath(String sessionKey, Project project) {
        // Builds storage root/server id/project id/, ending in a slash so the file name can be
        // appended directly.
        return getSessionKey() + "/" + project.getServerId() + "/" + project.getProjectId() + "/";
    }

    public static void deleteRecursively(File path) {
        if (path == null)
            return;

        // Depth-first: a directory's contents go first so that the final delete succeeds. A plain
        // file has no listing and is deleted directly.
        if (path.exists()) {
            File[] files = path.listFiles();

            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        deleteRecursively(files[i]);
                    } else {
                        files[i].delete();
                    }
                }
            }
        }
        path.delete();
    }

    protected ImageLoader createLoader(CacheKey key){
        return null;
    }

    protected int getCacheTimeout() {
        // 30 * 60 * 1000 = 1,800,000 ms.
        return 30 * 60 * 1000;  //default of 30 minutes
    }
}
