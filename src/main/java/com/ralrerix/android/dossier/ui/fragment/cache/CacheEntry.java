/*
 * Caches one web response on disk as files sharing a base path: ".0" holds JSON metadata (URL,
 * MIME type, status code, reason phrase, headers), ".1" holds the body, and ".2" holds a body
 * still being written. Saving a network response writes the metadata at once. It then copies the
 * body into ".2" as the body is read, and moves it onto ".1" when the stream closes without error.
 * Loading picks the base path from the request, and for _IP requests puts an adjusted TOC JSON
 * document in front of the cached body. The base path's suffix decides encryption, gzip and
 * whether the entry may be served while the network is reachable.
 */
package com.ralrerix.android.dossier.ui.fragment.cache;

import android.text.TextUtils;
import android.webkit.WebResourceResponse;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.dossier.model.Dossier;
import com.ralrerix.android.dossier.ui.fragment.cache2.CachedResponseHandler;
import com.ralrerix.android.dossier.ui.fragment.interceptor.RequestInfo;
import com.ralrerix.android.share.CipherStreams;
import com.ralrerix.android.utils.FileUtils;
import com.ralrerix.android.utils.logging.MstrLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class CacheEntry {
    private String basePath;
    private JSONObject meta;
    /**
     * Indexed by file suffix: 0 is metadata, 1 is the body and 2 is the temporary body; openWriter
     * stores each stream it opens here.
     */
    private OutputStream[] writers = new OutputStream[3];
    /**
     * Streams for ".0" and ".1" only. getReader reuses a stream once it is opened, and load or
     * saveNetworkResponse may put a prepared stream into slot 1 before anything reads it.
     */
    private InputStream[] readers = new InputStream[2];

    /**
     * 0 lets the entry be served at any time and 1 only while the network is unreachable (see
     * isUsable); loadMeta sets 0 for _R, _IP and _P paths.
     */
    public int mode = 1;
    public boolean enabled = true;
    /**
     * False when the body file or the page record was not found at load time, in which case
     * loadMeta skips reading ".0".
     */
    private boolean valid = true;

    /**
     * Only _IP and _P entries are gzipped, and only while enabled is true, so changing enabled
     * changes how files already on disk are read.
     */
    private boolean isGzipped() {
        return enabled && (
                basePath.endsWith("_IP") || basePath.endsWith("_P")
        );
    }

    /**
     * Every entry except _R goes through CipherStreams on both read and write.
     */
    private boolean isEncrypted() {
        return !basePath.endsWith("_R");
    }

    /**
     * Reads ".0" into meta only when the entry is usable and valid; a read or parse failure, or an
     * entry that is not usable, leaves an empty object, so the getters return empty strings and 0.
     */
    private void loadMeta() {
        if (basePath.endsWith("_R") ||
                basePath.endsWith("_IP") ||
                basePath.endsWith("_P")) {
            mode = 0;
        }
        if (this.isUsable() && isValid()) {
            try {
                String json = FileUtils.readStreamToString(getReader(0));
                meta = new JSONObject(json);
                // Cleared so a later getReader(0) opens a fresh stream instead of returning the
                // one just consumed.
                readers[0] = null;
            } catch (Exception e) {
                MstrLog.ignoreThrowable(e);
                meta = new JSONObject();
            }
        } else {
            meta = new JSONObject();
        }
    }

    /**
     * Any temporary ".2" file is left in place.
     */
    public void deleteFiles() {
        new File(filePath(1)).delete();
        new File(filePath(0)).delete();
    }

    /**
     * Parses the string written by saveHeaders; Guava's MapSplitter throws on an entry without
     * "@=" or on a repeated name, which buildResponse turns into a null response.
     */
    public Map<String, String> getHeaders() {
        String headers = meta.optString("headers");
        if (!TextUtils.isEmpty(headers)) {
            return Splitter.on("@;").withKeyValueSeparator("@=").split(headers);
        }
        return new HashMap<>();
    }

    public String getMimeType() {
        return meta.optString("mimeType");
    }

    public String getPhrase() {
        return meta.optString("phrase");
    }

    public int getCode()  {
        return meta.optInt("code");
    }

    public String getUrl() {
        return meta.optString("url");
    }

    /**
     * load must run before loadMeta, because loadMeta needs basePath and valid.
     */
    public CacheEntry(PageCache owner, RequestInfo request) {
        load(owner, request);
        loadMeta();
    }

    /**
     * Returns null if any step throws, for example when ".1" cannot be opened.
     */
    public WebResourceResponse buildResponse() {
        try {
            Map<String, String> headers = getHeaders();
            String mimeType = getMimeType();
            String phrase = getPhrase();
            int code = getCode();
            InputStream reader = getReader(1);
            reader = CacheRequests.injectOfflineScripts(mimeType, reader);
            return new WebResourceResponse(mimeType, "UTF-8", code, phrase, headers, reader);
        } catch (Exception e) {
            MstrLog.ignoreThrowable(e);
            return null;
        }
    }

    public boolean isValid(){
        return valid;
    }

    public void saveMeta() {
        writeText(0, meta.toString());
    }

    public boolean isUsable() {
        // With mode 1 the entry is only a fallback and is usable just while MstrApplication
        // reports no reachable network.
        return mode == 0 || (mode == 1 && !MstrApplication.getInstance().isNetworkReachable());
    }

    /**
     * For example, base path /c/x_P with index 1 gives /c/x_P.1.
     */
    public String filePath(int index) {
        return basePath + "." + index;
    }

    /**
     * _IP (TOC) and _P (report) requests are looked up in the owner's page records by project, the
     * project's phrase and an origin key. Any other request maps straight to a path built from its
     * page path and is valid when that path's ".1" file exists.
     */
    public void load(PageCache owner, RequestInfo request) {
        String pagePath = request.getPagePath();
        boolean isTOC = pagePath.endsWith("_IP");
        boolean isReport = pagePath.endsWith("_P");

        if (isTOC || isReport) {
            String projectID = request.getProjectId();
            String pageKey = owner.getKeyResolver().getPhrase(projectID);
            String originKey;
            if (isReport) {
                // Reports use the dossier ID as origin key, while TOC requests ask the owner for
                // the page key that belongs to the current phrase.
                originKey = request.getDossierId();
            } else {
                originKey = owner.getPageKey(projectID, pageKey);
            }
            // When the page is not recorded, the entry falls back to the plain page path and stays
            // invalid.
            valid = owner.isPageCached(projectID, pageKey, originKey);
            if (valid) {
                String resourcePath = CacheRequests.buildPageKey(projectID, originKey, owner.lookupPage(projectID, pageKey, originKey).getCacheID());
                basePath = owner.buildPath(resourcePath);
                if (isTOC) {
                    try {
                        String objectID = request.getObjectId();
                        byte[] toc = buildToc(owner, projectID, originKey, objectID);
                        InputStream reader = getReader(1);
                        // The TOC bytes are read before the body. If buildToc throws, readers[1]
                        // stays empty and the body is later opened without the TOC.
                        readers[1] = concatStreams(toc, reader);
                    } catch (Exception e) {
                        MstrLog.ignoreThrowable(e);
                    }
                }
            } else {
                basePath = owner.buildPath(pagePath);
            }
        } else {
            basePath = owner.buildPath(pagePath);
            valid = new File(filePath(1)).exists();
        }
    }

    public static CacheEntry create(PageCache owner, RequestInfo request) {
        return new CacheEntry(owner, request);
    }

    /**
     * The layers are file, then encryption, then gzip, so data is compressed before it is
     * encrypted.
     */
    public static OutputStream openOutput(String filename, boolean encrypted, boolean gzip) throws IOException {
        OutputStream out = new FileOutputStream(filename);
        if (encrypted) {
            out = CipherStreams.encryptStream(out);
        }
        if (gzip) {
            out = new GZIPOutputStream(out, 65536);
        }
        return out;
    }

    public CacheEntry(String filename) {
        basePath = filename;
        valid = new File(filePath(1)).exists();
        loadMeta();
    }

    /**
     * Missing parent directories are created first, and the new stream replaces any earlier one in
     * writers at the same index.
     */
    public OutputStream openWriter(int index) throws Exception {
        File directory = new File(basePath).getParentFile();
        if (!directory.exists()){
            directory.mkdirs();
        }
        writers[index] = openOutput(filePath(index), isEncrypted(), isGzipped());
        return writers[index];
    }

    public void saveResponse(Response response) {
        if (response == null) return;
        try {
            saveNetworkResponse(response);
            // Draining the stream that saveNetworkResponse set in readers[1] pushes the body
            // through its CacheWriter, which moves the complete body onto ".1". _M entries have no
            // writer, so their body is copied into ".1" here.
            FileUtils.copyStream(getReader(1), basePath.endsWith("_M") ? openWriter(1) : ByteStreams.nullOutputStream());
        } catch (Exception e) {
            MstrLog.ignoreThrowable(e);
        }
    }

    /**
     * 生成toc文档的http缓存
     * 因为IP请求的缓存包括文档和toc，所以需要将toc的http缓存嫁接到IP请求上.
     * 实现方法： 将toc对应的JSON对象合并到IP上，shortcut中的信息取决于他的可访问性状态和页面的可访问状态.
     * @param pageCache cache
     * @param projectID projectID
     * @param dossierID dossierID
     * @param objectID objectID
     * @return toc JSON bytes
     */
    private byte[] buildToc(PageCache pageCache, String projectID, String dossierID, String objectID) throws IOException, JSONException {
        // The TOC comes from a per-project cache entry; its ".1" file is read without gzip but
        // with this entry's encryption setting.
        String key = CacheRequests.joinKey(projectID, "00000000000000000000000000000000", "shortcut_toc");
        String pageKey = pageCache.buildPath(key);
        String path = pageKey + ".1";
        InputStream reader = openInput(path, isEncrypted(), false);
        String json = FileUtils.readStreamToString(reader);
        JSONObject toc = new JSONObject(json);

        String targetID = DossierRepository.buildCacheKey(projectID, objectID);
        ToggleState state = DossierRepository.getToggleStates().get(targetID);
        // A missing toggle record counts as enabled: the shortcut is kept and its bookmark id is
        // set to the project's phrase, while a disabled toggle removes the shortcut.
        if (state == null || state.getEnabled()) {
            updateBookmark(toc, pageCache.getKeyResolver().getPhrase(projectID));
        } else {
            toc.remove("shortcut");
        }

        Dossier dossier = new Dossier(projectID);
        dossier.load(toc.optJSONObject("toc"));
        dossier.setCurrentPage(dossier.findPageById(PageCache.stripSuffix(dossierID)));

        String txt = toc.toString();
        // getBytes uses the platform default charset, as writeText does.
        return txt.getBytes();
    }

    /**
     * Does nothing when toc has no shortcut object. A null or empty bookmarkID removes
     * currentBookmark; otherwise its id is set, and the object is created if it is absent.
     */
    private void updateBookmark(JSONObject toc, String bookmarkID){
        try {
            JSONObject shortcut = toc.optJSONObject("shortcut");
            if (shortcut != null) {
                if (bookmarkID == null || bookmarkID.isEmpty()) {
                    shortcut.remove("currentBookmark");
                } else {
                    JSONObject bookmark = shortcut.optJSONObject("currentBookmark");
                    if (bookmark != null) {
                        if (!bookmarkID.equals(bookmark.optString("id"))) {
                            bookmark.put("id", bookmarkID);
                        }
                    } else {
                        bookmark = new JSONObject();
                        bookmark.put("id", bookmarkID);
                        shortcut.put("currentBookmark", bookmark);
                    }
                }
            }
        } catch (JSONException e) {
            MstrLog.ignoreThrowable(e);
        }
    }

    private void saveHeaders(String url, WebResourceResponse response) {
        try {
            meta.put("url", url);
            meta.put("mimeType", response.getMimeType());
            meta.put("code", response.getStatusCode());
            meta.put("phrase", response.getReasonPhrase());
            // Entries are joined with "@;" and each name and value with "@=", the format
            // getHeaders splits back into a map.
            String headers = Joiner.on("@;").
                    withKeyValueSeparator("@=").join(response.getResponseHeaders());
            meta.put("headers", headers);
        } catch (JSONException e) {
            MstrLog.ignoreThrowable(e);
        }
    }

    public static CacheEntry create(String filename) {
        return new CacheEntry(filename);
    }

    /**
     * Receives every byte read from the response body and writes it to ".2". If ".2" could not be
     * opened, bytes are dropped and onClosed only logs.
     */
    static class CacheWriter implements ObservableInputStream.StreamReadListener, ObservableInputStream.OnStreamClosedListener {
        CacheEntry entry;
        OutputStream output;
        Exception error;

        CacheWriter(CacheEntry writer) {
            this.entry = writer;
            try {
                output = writer.openWriter(2);
            } catch (Exception e) {
                MstrLog.ignoreThrowable(e);
            }
        }

        @Override
        public void onByteRead(int b) {
            try {
                if (output != null) {
                    output.write(b);
                }
            } catch (IOException e) {
                // Only the latest failure is kept, and any recorded failure stops the move in
                // onClosed.
                error = e;
            }
        }

        @Override
        public void onBytesRead(byte[] buffer, int start, int size) {
            try {
                if (output != null) {
                    output.write(buffer, start, size);
                }
            } catch (IOException e) {
                error = e;
            }
        }

        @Override
        public void onReadError(Exception error) {
            this.error = error;
        }

        @Override
        public void onClosed(ObservableInputStream stream) {
            try {
                if (output != null) {
                    output.flush();
                    output.close();
                    if (error == null) {
                        // The move happens only after a clean close, so a failed or interrupted
                        // download does not replace ".1".
                        Files.move(new File(entry.filePath(2)), new File(entry.filePath(1)));
                    } else {
                        MstrLog.severeWithTag("CacheEntry", "path=" + entry.filePath(2) + ",move failed", error);
                    }
                }
                MstrLog.fineWithTag("CacheEntry", "path=" + entry.filePath(2) + ",close");
            } catch (IOException e) {
                MstrLog.ignoreThrowable(e);
            }
        }
    }

    /**
     * The index must be 0 or 1, the size of readers. The stream is opened lazily and then reused,
     * so a consumed stream is returned again unless its slot is cleared.
     */
    public InputStream getReader(int index) throws Exception {
        if (readers[index] == null){
            readers[index] = openInput(filePath(index), isEncrypted(), isGzipped());
        }
        return readers[index];
    }

    /**
     * Buffers 64 KiB from the file, then decrypts and decompresses, undoing openOutput's layers in
     * reverse order.
     */
    public static InputStream openInput(String filename, boolean encrypted, boolean gzip) throws IOException {
        InputStream in = new FileInputStream(filename);
        in = new BufferedInputStream(in, 65536);
        if (encrypted) {
            in = CipherStreams.decryptStream(in);
        }
        if (gzip) {
            in = new GZIPInputStream(in, 65536);
        }
        return in;
    }

    /**
     * The last byte of first is overwritten with ',' and one byte of second is skipped, so
     * second's content continues the object in first. For example, first {"a":1} and second
     * {"b":2} read as {"a":1,"b":2}. first is modified in place and must not be empty.
     */
    public static InputStream concatStreams(byte[] first, InputStream second) throws IOException {
        first[first.length-1] = ',';
        ByteArrayInputStream front = new ByteArrayInputStream(first, 0, first.length);
        second.read();
        return new SequenceInputStream(front, second);
    }

    /**
     * Opens, writes in the platform default charset and closes; any failure, including the open,
     * is logged and ignored, so the file may be missing or partial.
     */
    public void writeText(int index, String str) {
        try {
            OutputStream out = openWriter(index);
            try {
                out.write(str.getBytes());
            } finally {
                out.close();
            }
        } catch (Exception e) {
            MstrLog.ignoreThrowable(e);
        }
    }

    /**
     * Metadata is saved before the body is read. _M entries get an empty ".1" and expose the raw
     * body stream. Other entries wrap the body so that reading it fills ".2" through CacheWriter,
     * and nothing reaches ".1" until that stream is closed.
     */
    public void saveNetworkResponse(Response response) {
        if (response == null) return;
        String url = response.request().url().toString();
        WebResourceResponse proxy = CachedResponseHandler.toWebResourceResponse(response);
        if (proxy == null) return;
        saveHeaders(url, proxy);
        saveMeta();
        if (basePath.endsWith("_M")) {
            writeText(1, "");
            readers[1] = proxy.getData();
        } else {
            CacheWriter writer = new CacheWriter(this);
            readers[1] = new ObservableInputStream(url, proxy.getData(), writer, writer);
        }
    }
}
