package com.ralrerix.android.dossier.ui.fragment.cache.info;

import android.text.TextUtils;

import com.ralrerix.android.dossier.ui.fragment.cache2.CacheInfo;
import com.ralrerix.android.utils.FileUtils;
import com.ralrerix.android.utils.logging.MstrLog;

import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Cache info of one page cache: for each dossier key, the current page key ("cpk") kept under a
 * sub key (bookmark or message), and the CacheInfo of each cached page. PageCache keeps one map
 * for online use and one saved to disk for offline use.
 */
public class CacheInfoMap {
    private final Map<String, Map<String, String>> cpks = new HashMap<>();
    private final Map<String, CacheInfo> pages = new HashMap<>();

    private static String pageId(String key, String cpk, String page) {
        return key + "/" + cpk + "/" + page;
    }

    public synchronized CacheInfo getPage(String key, String cpk, String page) {
        return pages.get(pageId(key, cpk, page));
    }

    public synchronized void putPage(String key, String cpk, String page, CacheInfo info) {
        pages.put(pageId(key, cpk, page), info);
    }

    public synchronized void removePage(String key, String cpk, String page) {
        pages.remove(pageId(key, cpk, page));
    }

    public synchronized String getCpk(String key, String subKey) {
        Map<String, String> byKey = cpks.get(key);
        return byKey == null ? null : byKey.get(subKey);
    }

    public synchronized void setCpk(String key, String subKey, String cpk) {
        Map<String, String> byKey = cpks.get(key);
        if (byKey == null) {
            byKey = new HashMap<>();
            cpks.put(key, byKey);
        }
        byKey.put(subKey, cpk);
    }

    /**
     * Writes {"cpks": {key: {subKey: cpk}}, "pages": {pageId: {"cacheid", "lut"}}}. A failed write
     * is logged and leaves the previous file.
     */
    public synchronized void saveToFile(String path) {
        try {
            JSONObject cpkJson = new JSONObject();
            for (Map.Entry<String, Map<String, String>> entry : cpks.entrySet()) {
                cpkJson.put(entry.getKey(), new JSONObject(entry.getValue()));
            }
            JSONObject pageJson = new JSONObject();
            for (Map.Entry<String, CacheInfo> entry : pages.entrySet()) {
                JSONObject info = new JSONObject();
                info.put("cacheid", entry.getValue().getCacheID());
                info.put("lut", entry.getValue().getLastUpdateTime());
                pageJson.put(entry.getKey(), info);
            }
            JSONObject json = new JSONObject();
            json.put("cpks", cpkJson);
            json.put("pages", pageJson);
            FileUtils.writeStringToPath(path, json.toString());
        } catch (Exception e) {
            MstrLog.ignoreThrowable(e);
        }
    }

    /**
     * Returns null when there is no saved map at the path or it cannot be read.
     */
    public static CacheInfoMap load(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }
        try {
            String text = FileUtils.readFileText(file);
            if (TextUtils.isEmpty(text)) {
                return null;
            }
            JSONObject json = new JSONObject(text);
            CacheInfoMap map = new CacheInfoMap();
            JSONObject cpkJson = json.optJSONObject("cpks");
            if (cpkJson != null) {
                for (Iterator<String> keys = cpkJson.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    JSONObject byKey = cpkJson.getJSONObject(key);
                    for (Iterator<String> subKeys = byKey.keys(); subKeys.hasNext(); ) {
                        String subKey = subKeys.next();
                        map.setCpk(key, subKey, byKey.getString(subKey));
                    }
                }
            }
            JSONObject pageJson = json.optJSONObject("pages");
            if (pageJson != null) {
                for (Iterator<String> ids = pageJson.keys(); ids.hasNext(); ) {
                    String id = ids.next();
                    map.pages.put(id, new CacheInfo(pageJson.getJSONObject(id)));
                }
            }
            return map;
        } catch (Exception e) {
            MstrLog.ignoreThrowable(e);
            return null;
        }
    }
}
