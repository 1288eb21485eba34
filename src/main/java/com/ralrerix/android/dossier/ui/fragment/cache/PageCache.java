/*
 * Keeps dossier page files on disk under root/server/project, together with two maps of page cache
 * info: an in-memory online map and an offline map persisted to a CacheInfoMap file. The
 * constructor moves any legacy root, loads the offline map and, when that file is missing,
 * rebuilds the map by migrating older file layouts. Callers look pages up in whichever map matches
 * network reachability and store page info from server JSON. They also rebuild or refresh page
 * files from stored JSON, renaming the files to keys that carry the page's cache ID. Per-key
 * read/write locks guard those checks and moves, and info whose page file is not yet current waits
 * in a pending multimap.
 */
package com.ralrerix.android.dossier.ui.fragment.cache;

import android.text.TextUtils;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.Files;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.share.JsonObjectWriter;
import com.ralrerix.android.share.JsonStreamReader;
import com.ralrerix.android.dossier.model.DossierLink;
import com.ralrerix.android.dossier.ui.fragment.cache2.CacheInfo;
import com.ralrerix.android.dossier.ui.fragment.interceptor.RequestInfo;
import com.ralrerix.android.utils.FileUtils;
import com.ralrerix.android.utils.logging.MstrLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.WriteLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages the cached page files on disk and the online and offline cache info maps describing them.
 */
public class PageCache {
    /**
     * Top-level JSON names that restoreEntry writes to the TOC file instead of the page file; the
     * size of this set also fixes how many counted keys end its scan.
     */
    public static final Set<String> SKIPPED_KEYS = ImmutableSet.of("prompted", "shortcut", "status");
    /**
     * File.listFiles returns null for non-directories and unreadable directories; that null is
     * mapped to an empty iterable so the traversal chains keep going.
     */
    private static final Function<File, Iterable<File>> FILE_CHILDREN = new Function<File, Iterable<File>>() {
        @Override
        public Iterable<File> apply(File input) {
            File[] files = input.listFiles();
            return FluentIterable.from(files != null ? files : new File[]{});
        }
    };
    /**
     * Server and project path components; buildPath skips either one when it is null.
     */
    private String serverKey;
    private String projectKey;
    /**
     * New info whose page file is not on disk yet, mapped to "key/cpk/page" strings; storePage
     * applies these to the offline map when the same info arrives.
     */
    private HashMultimap<CacheInfo, String> pendingEntries = HashMultimap.create();
    /**
     * Persisted across runs; both maps stay null when the constructor gets an empty project key.
     */
    private com.ralrerix.android.dossier.ui.fragment.cache2.PageCache offlineCacheInfo;
    private com.ralrerix.android.dossier.ui.fragment.cache2.PageCache onlineCacheInfo;
    /**
     * One lock per key, created on demand and never removed by this class.
     */
    private ConcurrentHashMap<String, ReentrantReadWriteLock> pageLocks = new ConcurrentHashMap<>();
    /**
     * Gives initPage, refreshPage and updateCache the phrase for an id.
     */
    private SessionStore nameResolver = new SessionStore(this);

    public PageCache(String serverKey, String projectKey) {
        this.serverKey = serverKey;
        this.projectKey = projectKey;

        // Runs first so that the info map is read from the current root.
        migrateRoot();
        if (!TextUtils.isEmpty(projectKey)) {
            offlineCacheInfo = com.ralrerix.android.dossier.ui.fragment.cache2.PageCache.loadFromFile(buildPath("CacheInfoMap"));
            if (offlineCacheInfo == null) {
                offlineCacheInfo = new com.ralrerix.android.dossier.ui.fragment.cache2.PageCache();
                // The migration fills offlineCacheInfo, so the empty map has to be assigned before
                // this call.
                migrateCache();
            }
            if (onlineCacheInfo == null) {
                onlineCacheInfo = new com.ralrerix.android.dossier.ui.fragment.cache2.PageCache();
            }
        }
    }

    public static String join(String s1, String s2, String s3) {
        // Unlike buildPath, this joiner does not skip nulls, so Guava throws NullPointerException
        // for a null part.
        return Joiner.on('/').join(s1, s2, s3);
    }

    private static String getRootDirectory() {
        return MstrApplication.getInstance().getCacheRootPath();
    }

    /**
     * Migrates cached files from older directory layouts and rebuilds the offline cache info map from them.
     */
    public void migrateCache() {
        // Resolves to the project directory.
        File rootDir = new File(buildPath(""));
        Predicate<File> notFile = new Predicate<File>() {
            @Override
            public boolean apply(File input) {
                return !input.isFile();
            }
        };
        // Collects directories two levels below it; the loop treats each parent name as a server
        // key and each directory name as a project key.
        ImmutableList<File> fileList = FluentIterable.from(new File[]{rootDir})
                .transformAndConcat(FILE_CHILDREN).filter(notFile)
                .transformAndConcat(FILE_CHILDREN).filter(notFile)
                .toList();
        for (File projectDossier : fileList) {
            try {
                //Set parent keys
                String serverKey = projectDossier.getParentFile().getName();
                String projKey = projectDossier.getName();

                // A non-LAYOUT directory has its old layout files renamed and is itself renamed to
                // its stripped name; then each _P.1 file is recorded in the offline map with its
                // modification time.
                if (!CacheRequests.LAYOUT.equals(projKey)) {
                    //move _P.1, 0
                    String prefix = projectDossier.getPath() + "/";
                    // If a source file is missing Files.move throws, and the outer catch skips the
                    // rest of this directory.
                    Files.move(new File(prefix + CacheRequests.LAYOUT + "_P.1"), new File(prefix + "_P.1"));
                    Files.move(new File(prefix + CacheRequests.LAYOUT + "_P.0"), new File(prefix + "_P.0"));

                    //Move project directory
                    File base = new File(projectDossier.getParent() + "/" + stripSuffix(projKey));
                    if (!stripSuffix(projKey).equals(projKey)) {
                        Files.move(projectDossier, base);
                    }

                    //migrate CacheInfo
                    for (File file : base.listFiles(new FilenameFilter() {public boolean accept(File dir, String name) {return name.endsWith("_P.1");}})) {
                        String name = file.getName();
                        // Drops the four characters of "_P.1", so "abc_P.1" gives "abc".
                        String key = name.substring(0, name.length() - 4);
                        offlineCacheInfo.putPage(serverKey, key, projKey, new CacheInfo(key, file.lastModified()));
                    }
                    continue;
                }

                //Migrate extra data
                try {
                    // A LAYOUT directory holds the older TOC data. Its _EXTRA and _TOC files are
                    // merged into a shortcut_toc file, the cpk from each _IP file goes into the
                    // offline map, and the old files are then deleted.
                    String key = CacheRequests.joinKey(serverKey, projKey, CacheRequests.LAYOUT);
                    String extraData = FileUtils.readStreamToString(CacheEntry.openInput(buildPath(key + "_EXTRA" + ".1"), true, false));
                    // Wraps the stored TOC value in a JSON object under the name "toc".
                    String tocString = "{" + "\"toc\":" + FileUtils.readStreamToString(CacheEntry.openInput(buildPath(key + "_TOC" + ".1"), true, false)) + "}";

                    //Append toc data and define the shortcuts file
                    InputStream data = CacheEntry.concatStreams(extraData.getBytes(), new ByteArrayInputStream(tocString.getBytes()));
                    FileUtils.copyStream(data, CacheEntry.openOutput(buildPath(CacheRequests.joinKey(serverKey, projKey, "shortcut_toc") + ".1"), true, false));

                    //Migrate page information
                    for (File file : projectDossier.listFiles(new FilenameFilter() {public boolean accept(File dir, String name) {return name.endsWith("_IP.1");}})) {
                        String ipKey = file.getName();
                        // Drops the five characters of "_IP.1".
                        String page = ipKey.substring(0, ipKey.length() - 5);

                        String cpk = readTocCpk(file);
                        if (!TextUtils.isEmpty(cpk)) {
                            if (page.equals(CacheRequests.LAYOUT)) {     //TOC page
                                // The TOC's cpk is stored under an empty page name.
                                offlineCacheInfo.setCpk(serverKey, "", cpk);
                            }
                            else {
                                offlineCacheInfo.setCpk(serverKey, page, cpk);
                            }
                        }
                    }

                    //Remove old files

                    for (File file : projectDossier.listFiles(new FilenameFilter() {public boolean accept(File dir, String name) {
                        // Selects the .0 and .1 files of the kinds merged above.
                        return name.matches(".*(_EXTRA|_IP|_TOC).(0|1)");
                    }})) {
                        file.delete();
                    }
                }
                catch (Exception e) {
                    // A failure in one LAYOUT directory is logged and the loop moves on to the
                    // next directory.
                    MstrLog.ignoreThrowable(e);
                }
            }
            catch (Exception e) {
                MstrLog.ignoreThrowable(e);
            }
        }
        // The map is saved here because the revision copy below does not change it.
        saveCacheInfo();
        migrateRevisionFiles(rootDir);
    }

    /**
     * Copies cached dossier responses stored under "_A" keys to their "_R" keys
     */
    private void migrateRevisionFiles(File rootDir) {
        Predicate<File> isRevisionFile = new Predicate<File>() {
            @Override
            public boolean apply(File input) {
                final String file = input.getName();
                return input.isFile() && file.endsWith("_A.0");
            }
        };
        // Only files directly inside rootDir are scanned.
        ImmutableList<File> revisions = FluentIterable.from(new File[]{rootDir})
                .transformAndConcat(FILE_CHILDREN)
                .filter(isRevisionFile).toList();

        for (File file : revisions) {
            // Drops the trailing ".0" to get the entry key, so "/r/abc_A.0" becomes "/r/abc_A".
            String srcKey = file.getAbsolutePath().replaceAll("(.*)\\.0", "$1");
            CacheEntry src = CacheEntry.create(srcKey);
            String url = src.getUrl();
            // Only class-1 links get a copy, named by the URL hash plus _R to match the REVISIONS
            // key from CacheRequests.cacheKeyFor; the source files are kept.
            if (DossierLink.classifyLink(url) == 1) {
                String destKey = file.getParent() + "/" + CacheRequests.hashKey(url) + "_R";
                CacheEntry dest = CacheEntry.create(destKey);
                try {
                    FileUtils.copyStream(src.getReader(0), dest.openWriter(0));
                    FileUtils.copyStream(src.getReader(1), dest.openWriter(1));
                }
                catch (Exception e) {
                    // A failed copy is logged and the next file is tried.
                    MstrLog.ignoreThrowable(e);
                }
            }
        }
    }

    public void clearCache() {
        // Deletes the whole server directory with every project under it; with a null serverKey
        // the joiner skips it, so the cache root itself is deleted.
        FileUtils.deleteDirectory(Joiner.on('/').skipNulls().join(getRootDirectory(), serverKey));
    }

    /**
     * Opens the cache entry for a request
     *
     * @param req Request for the asset file
     * @return Cache entry for the request
     */
    public CacheEntry openRequestFile(RequestInfo req) {
        return CacheEntry.create(this, req);
    }

    /**
     * Creates a new cache entry for a key
     *
     * @param key Asset key name pointing to local file
     * @return CacheEntry pointing to the File for a key
     */
    public CacheEntry openCacheFile(String key) {
        return CacheEntry.create(buildPath(key));
    }

    public String buildPath(String key) {
        // Example: a null projectKey gives root/server/key.
        return Joiner.on('/').skipNulls().join(getRootDirectory(), serverKey, projectKey, key);
    }

    public static String stripSuffix(String key) {
        if (key.contains("--")) {
            // Example: "p1--abc" gives "p1" and "--x" gives "".
            return key.split("--")[0];
        }
        return key;
    }

    public boolean hasCacheFiles(String key) {
        File meta = new File(buildPath(key) + ".1");
        File data = new File(buildPath(key) + ".0");
        // A key counts as present when either its .1 or its .0 file exists.
        return meta.exists() || data.exists();
    }

    public boolean hasShortcut(String id) {
        // Looks for the shortcut_toc entry under the id's LAYOUT directory, the name that both
        // migrateCache and restoreEntry write.
        String key = CacheRequests.joinKey(id, CacheRequests.LAYOUT, "shortcut_toc");
        return hasCacheFiles(key);
    }

    public boolean hasCacheFile(String id, String key) {
        // Checks a bare path with no .0 or .1 extension; id "d1" with key "p--x" checks d1/p.
        key = id + "/" + stripSuffix(key);
        return new File(buildPath(key)).exists();
    }

    public void saveCacheInfo() {
        // Does nothing when the offline map was never created because the project key was empty.
        if (offlineCacheInfo != null) {
            offlineCacheInfo.saveToFile(buildPath("CacheInfoMap"));
        }
    }

    /**
     * Looks up the cache info of a page in the active cache info map
     *
     * @param key   Cache Key for the dossier
     * @param cpk   null for TOC
     * @return Cache info of the page
     */
    public CacheInfo lookupPage(String key, String cpk, String message) {
        return activeCacheInfo().getPage(key, cpk, message);
    }

    /**
     * Selects the cache info map for the current connection state
     *
     * @return Online map when the app is online, the offline map otherwise
     */
    private com.ralrerix.android.dossier.ui.fragment.cache2.PageCache activeCacheInfo() {
        // Reachability is read on every call, so successive lookups can hit different maps when
        // connectivity changes.
        return MstrApplication.getInstance().isNetworkReachable() ? onlineCacheInfo : offlineCacheInfo;
    }

    /**
     * Determines whether a page is cached given the message and cpk
     *
     * @param key       Key for the file request
     * @param cpk       CPK to look up the page
     * @param message   Name of the page we think was cached
     * @return whether the page is already cached and false otherwise
     */
    public boolean isPageCached(String key, String cpk, String message) {
        ReentrantReadWriteLock lock = getPageLock(key);
        ReadLock readLock = lock.readLock();
        readLock.lock();
        try {
            // message serves as the page name for the lookup and as the cpk for the file check.
            // The read lock keeps refreshPage and updateCache from moving this key's files during
            // the check.
            return isEntryCurrent(key, message, lookupPage(key, cpk, message));
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Determines whether a cache entry is valid
     *
     * @param key       Key for the file request
     * @param cpk       CPK to check the page key
     * @param info      Page cache meta data
     * @return whether the page is already cached and false otherwise
     */
    private boolean isEntryCurrent(String key, String cpk, CacheInfo info) {
        if (info != null) {
            String cacheId = info.getCacheID();
            // Example: key "d1", cpk "p--x" and cache ID "c9" check d1/p/c9_P.1 under the project
            // directory.
            return (new File(buildPath(CacheRequests.buildPageKey(key, cpk, cacheId)) + ".1").exists());
        }
        return false;
    }

    /**
     * Stores page metadata in the online map and in the offline map.
     * If the offline map has an entry whose page file does not match the new cache ID, the entry is kept pending instead
     *
     * @param key   Key for the file request
     * @param cpk   CPK to write the page key
     * @param page  Code name for the page
     * @param cacheInfo  Page cache meta data
     */
    public void storePageInfo(String key, String cpk, String page, JSONObject cacheInfo) {
        if (cacheInfo == null) {
            // A null info changes nothing.
            return;
        }

        if (cacheInfo.length() == 0) {
            // An empty JSON object removes the page from the online map only; the offline entry is
            // kept.
            onlineCacheInfo.removePage(key, cpk, page);
            return;
        }

        CacheInfo newStatus = new CacheInfo(cacheInfo);
        onlineCacheInfo.putPage(key, cpk, page, newStatus);
        // While the file for the new cache ID is missing, the offline map keeps its old entry so
        // offline reads still find files, and the new info waits in pendingEntries.
        if (offlineCacheInfo.getPage(key, cpk, page) != null && !isEntryCurrent(key, page, newStatus)) {
            pendingEntries.put(newStatus, (key + "/" + cpk + "/" + page));
        }
        else {
            offlineCacheInfo.putPage(key, cpk, page, newStatus);
        }
    }

    /**
     * Allows external thread synchronization
     *
     * @param key Key for the file request
     * @return Lock for the server and project's page meta data
     */
    public ReentrantReadWriteLock getPageLock(String key) {
        if (!pageLocks.containsKey(key)) {
            // putIfAbsent keeps a single lock per key even when two threads pass the check
            // together.
            pageLocks.putIfAbsent(key, new ReentrantReadWriteLock());
        }
        return pageLocks.get(key);
    }

    /**
     * @return Offline cache info map
     */
    public com.ralrerix.android.dossier.ui.fragment.cache2.PageCache getOfflineCacheInfo() {
        return offlineCacheInfo;
    }

    /**
     * @return Online cache info map
     */
    public com.ralrerix.android.dossier.ui.fragment.cache2.PageCache getOnlineCacheInfo() {
        return onlineCacheInfo;
    }

    public SessionStore getKeyResolver() {
        return nameResolver;
    }

    public String getPageKey(String key, String cpk) {
        // Returns the cpk recorded for the page in the active map.
        return activeCacheInfo().getCpk(key, cpk);
    }

    /**
     * Sets the cpk of the TOC entry when the resolved key is empty
     *
     * @param appId     Key for the file request
     * @param message   Page code name
     */
    public void initPage(String appId, String message) {
        String key = nameResolver.getPhrase(appId);
        // An empty phrase is the TOC case; removeEntry then records message as the cpk under the
        // empty page name and saves the map.
        if (key.equals("")) {
            removeEntry(appId, key, message);
        }
    }

    public void refreshPage(String appId, String message) {
        String key = nameResolver.getPhrase(appId);
        // When the page is already current this does nothing. Otherwise it takes the write lock,
        // scans the stored page file for a pageCacheInfo field and, if the field is found, renames
        // both files to the key that carries its cache ID.
        if (!isPageCached(appId, key, message)) {
            ReentrantReadWriteLock lock = getPageLock(appId);
            WriteLock writeLock = lock.writeLock();
            writeLock.lock();

            String srcKey = CacheRequests.buildPageKey(appId, message, key);
            try {
                JsonStreamReader reader = new JsonStreamReader(openInput(srcKey));
                CacheInfo info = null;
                while (true) {
                    String name = reader.readValue();
                    if (TextUtils.isEmpty(name)) break;
                    // Names arrive with their quotes, which are stripped before the comparison.
                    if ("pageCacheInfo".equals(name.substring(1, name.length() - 1))) {
                        String value = reader.readNextValue();
                        info = new CacheInfo(new JSONObject(value));
                        break;
                    }
                    // Skips the value of a name that did not match.
                    reader.readNextValue();
                }
                if (info == null) {
                    // Without pageCacheInfo, the info is built from the phrase and the files are
                    // not moved.
                    info = new CacheInfo(key);
                }
                else {
                    String destKey = CacheRequests.buildPageKey(appId, message, info.getCacheID());
                    moveCacheFile(srcKey + ".0", destKey + ".0");
                    moveCacheFile(srcKey + ".1", destKey + ".1");
                }
                storePage(appId, key, message, info);
                saveCacheInfo();
            } catch (Exception e) {
                MstrLog.ignoreThrowable(e);
            }

            // Exceptions are caught above, so this unlock is still reached after a failure.
            writeLock.unlock();
        }
    }

    private void removeEntry(String key, String cpk, String message) {
        getOfflineCacheInfo().setCpk(key, cpk, message);
        saveCacheInfo();
    }

    private void moveCacheFile(String src, String dest) throws IOException {
        // Both arguments are keys resolved through buildPath, and missing parent directories are
        // created before the move.
        File destFile = new File(buildPath(dest));
        File parent = destFile.getParentFile();
        if (!parent.exists()) {
            parent.mkdirs();
        }
        Files.move(new File(buildPath(src)), destFile);
    }

    public String restoreCacheInfo(String cpk, String key, String message) {
        // Starts a new online map on every call, so it holds only the entries restored here.
        onlineCacheInfo = new com.ralrerix.android.dossier.ui.fragment.cache2.PageCache();
        String ret = CacheRequests.LAYOUT;
        if (message != null) {
            try {
                JSONObject json = new JSONObject(message);
                // If reading the message fails before this point, LAYOUT is returned; a later
                // failure returns the page key that was already read. Either way the error is
                // logged.
                ret = json.getString("currentPageKey");

                evictPage(cpk, key, ret);
                JSONArray cacheInfo = json.optJSONArray("caches");
                // Stores each entry of "caches" under its pageKey.
                for (int i = 0; i < cacheInfo.length(); i++) {
                    JSONObject info = cacheInfo.optJSONObject(i);
                    storePageInfo(cpk, key, info.optString("pageKey"), info.optJSONObject("pageCacheInfo"));
                }
                saveCacheInfo();
            } catch (Exception e) {
                MstrLog.ignoreThrowable(e);
            }
        }
        return ret;
    }

    public void evictPage(String appId, String cpk, String message) {
        // Writes the same cpk record into both maps.
        getOfflineCacheInfo().setCpk(appId, cpk, message);
        getOnlineCacheInfo().setCpk(appId, cpk, message);
    }

    public void storePage(String appId, String cpk, String message, CacheInfo info) {
        // Any null argument makes this a no-op.
        if (appId == null || cpk == null || message == null || info == null) {
            return;
        }

        // Pending offline entries waiting for this same info are applied first; a link that does
        // not split into exactly three parts is dropped.
        if (pendingEntries.containsKey(info)) {
            for (String link : pendingEntries.get(info)) {
                String[] keys = link.split("/");
                if (keys.length == 3) {
                    offlineCacheInfo.putPage(keys[0], keys[1], keys[2], info);
                }
            }
            pendingEntries.removeAll(info);
        }

        onlineCacheInfo.putPage(appId, cpk, message, info);
        offlineCacheInfo.putPage(appId, cpk, message, info);
        // A non-empty cpk also records the info under the empty page name and sets message as that
        // entry's cpk.
        if (!cpk.equals("")) {
            offlineCacheInfo.putPage(appId, "", message, info);
            offlineCacheInfo.setCpk(appId, "", message);
        }
        saveCacheInfo();
    }

    public boolean isCached(String appId, String message) {
        // Passes message as the cpk and the active map's recorded cpk as the page name to
        // isPageCached.
        return isPageCached(appId, message, getPageKey(appId, message));
    }

    /**
     * Updates an expired or missing dossier
     * @param dossierId Dossier to check if needed
     */
    public void updateCache(String dossierId) {
        try {
            String message = nameResolver.getPhrase(dossierId);
            // When the dossier is not cached, its page files are rebuilt from the stored _IP entry
            // under the write lock, and then the bundled manipulation files are checked. Any
            // failure is logged.
            if (!isCached(dossierId, message)) {
                ReentrantReadWriteLock lock = getPageLock(dossierId);
                WriteLock writeLock = lock.writeLock();
                writeLock.lock();

                try {
                    restoreEntry(dossierId, message);
                } finally {
                    writeLock.unlock();
                }

                //Copy common files
                copyManipulationFiles(dossierId);
            }
        } catch (Exception e) {
            MstrLog.ignoreThrowable(e);
        }
    }

    private void restoreEntry(String dossierId, String message) throws Exception {
        // The stored _IP JSON is split in two: toc and SKIPPED_KEYS values go to shortcut_toc,
        // other values go to a temp page file, and pageCacheInfo becomes the page's CacheInfo.
        String cpk = join(dossierId, CacheRequests.LAYOUT, message + "_IP");
        String toc = join(dossierId, CacheRequests.LAYOUT, "shortcut_toc");
        String page = join(dossierId, "temp", message + "_P");
        JsonStreamReader reader = new JsonStreamReader(openInput(cpk));
        JsonObjectWriter tocWriter = new JsonObjectWriter(openOutput(toc));
        JsonObjectWriter pageWriter = new JsonObjectWriter(openOutput(page));
        com.ralrerix.android.dossier.ui.fragment.cache2.PageCache cpkCache = getOfflineCacheInfo();
        CacheInfo info = null;

        int keyCount = 0;
        String clientKey = null;
        while (true) {
            String name = reader.readValue();
            if (TextUtils.isEmpty(name)) break;
            String simpleName = name.substring(1, name.length() - 1);
            // Once toc, pageCacheInfo and the three skipped keys have been counted (3 + 2 = 5),
            // the next name and the rest of the stream are copied into the page file without
            // parsing.
            if (keyCount == SKIPPED_KEYS.size() + 2) {
                pageWriter.writeName(name);
                reader.copyRemaining(pageWriter.getOutput());
                break;
            }
            String value = reader.readNextValue();
            JsonObjectWriter writer;
            if (simpleName.equals("toc")) {
                JSONObject json = new JSONObject(value);
                clientKey = json.optString("cpk");
                // The toc's cpk is recorded in the offline map as soon as it is read.
                cpkCache.setCpk(dossierId, message, clientKey);
                ++keyCount;
                writer = tocWriter;
            }
            else if (!SKIPPED_KEYS.contains(simpleName)) {
                if ("pageCacheInfo".equals(simpleName)) {
                    info = new CacheInfo(new JSONObject(value));
                    ++keyCount;
                }
                else if ("mid".equals(simpleName)) {
                    // The mid value is rewritten to the quoted LAYOUT constant.
                    value = '"' + CacheRequests.LAYOUT + '"';
                }
                writer = pageWriter;
            }
            else {
                writer = tocWriter;
                ++keyCount;
            }
            writer.writeName(name);
            writer.write(value);
        }
        tocWriter.endObject();
        // endObject is skipped when the remainder was copied through unparsed.
        if (keyCount != SKIPPED_KEYS.size() + 2) {
            pageWriter.endObject();
        }
        if (info == null) {
            info = new CacheInfo(message);
        }
        String pageKey = info.getCacheID();
        // clientKey stays null when no toc was read, and storePage then does nothing.
        storePage(dossierId, message, clientKey, info);
        String destFile = CacheRequests.buildPageKey(dossierId, clientKey, pageKey);
        // Example: dossier "d1", clientKey "p--x" and cache ID "c9" move the temp page's .1 file
        // and the _IP .0 file to d1/p/c9_P; the _IP .1 file is deleted.
        moveCacheFile(page + ".1", destFile + ".1");
        moveCacheFile(cpk + ".0", destFile + ".0");
        new File(buildPath(cpk + ".1")).delete();
        saveCacheInfo();
    }

    /**
     * Stores a manipulation-based file once
     * @param dossierId Dossier id
     * @throws Exception during file I/O
     */
    private void copyManipulationFiles(String dossierId) throws Exception {
        // For i = 0 and 1, copies asset manipulation_M.i into stream i of the dossier's
        // manipulation_M entry when that entry is not valid; this is the key form CacheRequests
        // gives to instance-path URLs.
        for (int i = 0; i < 2; ++i) {
            String base = "manipulation_M." + i;
            String dest = dossierId + "/manipulation_M";
            CacheEntry file = openCacheFile(dest);
            if (!file.isValid()) {
                byte[] bytes = FileUtils.readStreamToBytes(MstrApplication.getInstance().getAssets().open(base));
                OutputStream writer = file.openWriter(i);
                writer.write(bytes);
                writer.close();
            }
        }
    }

    // Migration
    private static void migrateRoot() {
        // Moves the legacy root directory as a whole to the current root; a failed move is logged.
        File oldRoot = new File(MstrApplication.getInstance().getLegacyCacheRootPath() + "/");
        if (oldRoot.exists()) {
            try {
                Files.move(oldRoot, new File(getRootDirectory() + "/"));
            }
            catch (IOException e) {
                MstrLog.ignoreThrowable(e);
            }
        }
    }

    private String readTocCpk(File input) throws IOException, JSONException {
        // Returns the cpk of the first toc object in the file, or null when there is no toc. A toc
        // without a cpk makes getString throw JSONException to the caller.
        JsonStreamReader reader = new JsonStreamReader(CacheEntry.openInput(input.getPath(), true, true));
        while (true) {
            String name = reader.readValue();
            if (TextUtils.isEmpty(name)) break;
            if (name.equals("\"toc\"")) {
                String value = reader.readNextValue();
                return new JSONObject(value).getString("cpk");
            }
            reader.readNextValue();
        }
        return null;
    }

    private InputStream openInput(String key) throws Exception {
        // Both helpers use stream 1 of the entry at the key, which is where the page and _IP JSON
        // is read and written here.
        return openCacheFile(key).getReader(1);
    }

    private OutputStream openOutput(String key) throws Exception {
        return openCacheFile(key).openWriter(1);
    }
}
