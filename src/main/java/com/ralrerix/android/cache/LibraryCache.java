/*
 * Keeps one in-memory DossierManager library per server key, loads it from and saves it to a
 * per-connection session cache file, and works out what changed when a fresh library arrives.
 * updateLibrary first invalidates live caches for items that vanished or are out of date
 * (mergeItems), then builds ItemChange records with diff, and either applies them to the stored
 * library or replaces it. Disk reads only fill an empty slot, while disk writes run as a
 * TaskExecutor task; updateLibrary and that task share one lock object. A second map holds one
 * SessionUtils per server key, created on demand, and callers reach everything through the lazily
 * created singleton.
 */
package com.ralrerix.android.cache;

import android.text.TextUtils;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.dossier.model.Chapter;
import com.ralrerix.android.dossier.model.DossierItem;
import com.ralrerix.android.dossier.model.DossierManager;
import com.ralrerix.android.dossier.ui.fragment.cache.CacheEntry;
import com.ralrerix.android.keyboard.TaskExecutor;
import com.ralrerix.android.utils.logging.MSTRLogFeature;
import com.ralrerix.android.utils.logging.MSTRLogInclude;
import com.ralrerix.android.utils.logging.MstrLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LibraryCache {

    /**
     * Volatile so the double-checked locking in getInstance never hands out a reference before
     * construction is visible to other threads.
     */
    private static volatile LibraryCache instance;

    private MstrApplication app = MstrApplication.getInstance();

    /**
     * Keyed by connection.getServerKey(); the getters return null for a server with no entry.
     */
    private ConcurrentHashMap<String, DossierManager> libraries = new ConcurrentHashMap<>();

    private ConcurrentHashMap<String, SessionUtils> states = new ConcurrentHashMap<>();
    /**
     * Shared by updateLibrary and the disk write task, so toJson never serializes a library while
     * applyChanges is still mutating it.
     */
    private Object lock = new Object();

    /**
     * Loads from disk only when a library or cache file exists and no library is held for the
     * current server; the load itself is for the given connection.
     */
    public static void preload(ServerConnection connection) {
        LibraryCache library = getInstance();
        if (library.hasLibrary(connection)) {
            if (library.getCurrentLibrary() == null) {
                library.readDossierFromDiskCache(connection);
            }
        }
    }

    public DossierManager getCurrentLibrary() {
        return getLibrary(app.getServerInfo());
    }

    public boolean hasLibrary(ServerConnection connection) {
        if (connection == null) {
            return false;
        } else {
            // True also when only the disk cache file exists, so a true result does not promise
            // that getLibrary returns non-null.
            return (getLibrary(connection) != null) || app.isSessionCached(connection);
        }
    }

    public void deleteAsync(ServerConnection connection) {
        if (connection == null) {
            return;
        }
        TaskExecutor.runNowOrExecute(new Runnable() {
            @Override
            public void run() {
                MstrApplication.getInstance().deleteSessionCache(connection);
            }
        });
    }

    public boolean hasCurrentLibrary() {
        return hasLibrary(app.getServerInfo());
    }

    public boolean isCurrentLibraryEmpty() {
        DossierManager library = getCurrentLibrary();
        // A missing library counts as empty, same as one with zero items.
        if (library == null || library.size() == 0) {
            return true;
        } else {
            return false;
        }
    }

    @MSTRLogInclude(tag = MSTRLogFeature.Performance)
    public void readDossierFromDiskCache(ServerConnection connection) {
        if (connection == null) {
            return;
        }

        if (MstrApplication.getInstance().isDemoMode()) {
            return;
        }
        final String key = connection.getServerKey();
        // A disk read never replaces a library already in memory, and is skipped outright when no
        // cache file exists.
        if (libraries.containsKey(key) || !MstrApplication.getInstance().isSessionCached(connection)) {
            return;
        }

        long now = System.currentTimeMillis();

        String path = MstrApplication.getInstance().getSessionCachePath(connection);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024 * 64];

        String str = null;
        try (InputStream in1 = new FileInputStream(path);
             InputStream in2 = checkFirstBytes(buffer, bos, in1) ? in1 : CacheEntry.openInput(path, true, true)) {
            int n;
            // The same 64 KB buffer is reused for every chunk.
            while ((n = in2.read(buffer)) != -1) {
                bos.write(buffer, 0, n);
            }
            byte[] content = bos.toByteArray();

            str = new String(content, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // On a read failure str stays null and the method returns without touching the map.
            MstrLog.ignoreThrowable(e);
        }

        if (str == null) {
            return;
        }

        try {
            DossierManager library = new DossierManager();
            // Accepts either a bare array of items or an object holding "dossierInfos" and
            // "groupInfos".
            if (str.startsWith("[")) {
                library.loadItems(new JSONArray(str), connection);
            } else {
                JSONObject obj = new JSONObject(str);

                library.loadItems(obj.optJSONArray("dossierInfos"), connection);
                JSONObject groupsObj = obj.optJSONObject("groupInfos");
                library.updateGroups(groupsObj.toString());
                library.rebuildGroupMappings();
            }

            // putIfAbsent, so a library stored by another thread during this read wins and this
            // one is dropped.
            libraries.putIfAbsent(key, library);
        } catch (JSONException e) {
            MstrLog.ignoreThrowable(e);
        }

        long end = System.currentTimeMillis();

        MstrLog.info("Read library from disk duration: " + (end - now) + "ms");
    }

    // Plain JSON content is copied as is; anything else is read again through CacheEntry.
    private boolean checkFirstBytes(byte[] buffer, ByteArrayOutputStream bos, InputStream in) throws IOException {
        // Reads at most two bytes into the start of the shared buffer.
        in.read(buffer, 0, 2);

        // && binds tighter than ||, so this accepts "[{", any first byte '{', or a second byte
        // '"'; for example "{\"" passes, while "[]" fails and the file goes through CacheEntry.
        if (buffer[0] == '[' && buffer[1] == '{' || buffer[0] == '{' || buffer[1] == '\"') {
            bos.write(buffer, 0, 2);
            return true;
        }

        return false;
    }

    /**
     * Only invalidates live caches and changes neither library: a matched item whose dates moved
     * on has the new copy invalidated, and an item missing from the new library has the old copy
     * invalidated.
     */
    private void mergeItems(DossierManager library, DossierManager newLibrary) {

        ArrayList<DossierItem> items1 = library.getItems();

        for (int i = 0; i < items1.size(); i++) {
            DossierItem item1 = items1.get(i);
            DossierItem item2 = newLibrary.getItem(item1.getDisplayId());
            if (item2 != null) {
                if (!isUpToDate(item1, item2)) {
                    invalidateLive(item2);
                }
            } else {
                invalidateLive(item1);
            }
        }
    }

    public DossierManager getLibrary(ServerConnection connection) {
        if (connection == null) {
            return null;
        }

        String key = connection.getServerKey();
        if (!libraries.containsKey(key)) {
            return null;
        } else {
            return libraries.get(key);
        }
    }

    public void removeLibrary(ServerConnection connection) {
        if (connection == null) {
            return;
        }
        // The map entry goes at once; the cache file is deleted later through deleteAsync.
        libraries.remove(connection.getServerKey());
        deleteAsync(connection);
    }

    private boolean isUpToDate(DossierItem item1, DossierItem item2) {
        // Any positive compareDates of item2's update date against item1's counts as stale;
        // otherwise the modification dates decide the same way.
        if (DossierItem.compareDates(item2.getUpdateDate(), item1.getUpdateDate()) > 0) {
            return false;
        }
        return DossierItem.compareDates(item2.getModificationDate(), item1.getModificationDate()) <= 0;
    }

    private boolean isUnchanged(DossierItem oldItem, DossierItem newItem) {
        if (oldItem != null && newItem != null) {
            // Example: a viewable item with a target ID where neither copy has chapters counts as
            // changed, even if its dates did not move.
            boolean viewableTarget = newItem.canBeViewed() && !TextUtils.isEmpty(newItem.getTargetID());
            boolean newHasChapters = newItem.getChapters() != null;
            boolean oldHasChapters = oldItem.getChapters() != null;
            if (!isNewer(oldItem, newItem) && (!viewableTarget || newHasChapters || oldHasChapters)) {
                return true;
            }
        }
        return false;
    }

    /** Rebuilds the group mappings of the server's library and stores the library again. */
    public void refreshGroups(ServerConnection connection) {
        DossierManager library = getLibrary(connection);
        if (library != null) {
            library.rebuildGroupMappings();
            writeDossierToDiskCache(connection);
        }
    }

    public void writeDossierToDiskCache(ServerConnection connection) {
        if (connection == null) {
            return;
        }
        DossierManager library = getLibrary(connection);
        if (library == null) {
            return;
        }
        // The library is taken when this method is called, and the task serializes whatever it
        // holds once it gets the lock.
        TaskExecutor.execute(new Runnable() {
            @Override
            @MSTRLogInclude(tag = MSTRLogFeature.Performance)
            public void run() {
                synchronized (lock) {
                    long now = System.currentTimeMillis();
                    JSONObject json = library.toJson();
                    String path = MstrApplication.getInstance().getSessionCachePath(connection);
                    OutputStream out = null;
                    File file = null;
                    try {
                        File dir = new File(MstrApplication.getInstance().getCachePath());
                        // mkdir creates only the last directory level.
                        if (!dir.exists()) {
                            dir.mkdir();
                        }
                        file = new File(path);
                        out = CacheEntry.openOutput(path, true, true);
                        out.write(json.toString().getBytes());
                        MstrLog.info("Write library to disk duration: " + (System.currentTimeMillis() - now) + "ms");
                    } catch (IOException e) {
                        MstrLog.ignoreThrowable(e);
                        // drop a partly written cache file
                        if (file != null) {
                            file.delete();
                        }
                    } finally {
                        if (out != null) {
                            try {
                                out.close();
                            } catch (IOException e) {
                                MstrLog.ignoreThrowable(e);
                            }
                        }
                    }
                }
            }
        });
    }

    private boolean isNewer(DossierItem item1, DossierItem item2) {
        return DossierItem.compareDates(item2.getUpdateDate(), item1.getUpdateDate()) > 0;
    }

    private boolean isComplete(DossierItem item1) {
        Chapter[] chapters = item1.getChapters();
        // A null chapter array or null chapter entries count as complete; only a chapter with
        // pages but an empty filters panel stack key returns false.
        if (chapters == null) {
            return true;
        } else {
            for (Chapter chapter : chapters) {
                if (chapter == null) {
                    continue;
                }

                if (chapter.getPages() != null && chapter.getPages().length > 0) {
                    String pspKey = chapter.getFiltersPanelStackKey();
                    if (TextUtils.isEmpty(pspKey)) {
                        return false;
                    }
                }
            }
            return true;
        }
    }

    private boolean isNewerView(DossierItem item1, DossierItem item2) {
        return DossierItem.compareDates(item2.getViewDate(), item1.getViewDate()) > 0;
    }

    public static LibraryCache getInstance() {
        if (instance == null) {
            synchronized (LibraryCache.class) {
                if (instance == null) {
                    instance = new LibraryCache();
                }
            }
        }
        return instance;
    }

    public ArrayList<ItemChange> updateLibrary(ServerConnection connection, DossierManager newLibrary,
                                               boolean merge) {
        // Returns null instead of an empty list when either argument is null.
        if (connection == null || newLibrary == null) {
            return null;
        }

        synchronized (lock) {
            DossierManager library = getLibrary(connection);
            if (library != null && library.size() > 0) {
                // Live caches are invalidated against the old copies before the diff, so later
                // fetches do not reuse them.
                mergeItems(library, newLibrary);
            }

            ArrayList<ItemChange> increments = diff(library, newLibrary);
            // With no stored library, merge is ignored and newLibrary is stored as is; for example
            // a first fetch marks every item type 3.
            if (merge && library != null) {
                library.applyChanges(newLibrary, increments);
            } else {
                libraries.put(connection.getServerKey(), newLibrary);
            }

            return increments;
        }

    }

    /**
     * Change codes: 1 removed item, 2 changed item, 3 added item, 4 item kept with other differences.
     */
    public static class ItemChange {
        public int type = 2;
        public boolean included = false;
        public String name;
        public String description;
        public String id;

        /**
         * diff passes the project ID as name and the target ID as description.
         */
        public ItemChange(String name, String description, String id, int type, boolean included) {
            this.name = name;
            this.description = description;
            this.id = id;
            this.type = type;
            this.included = included;
        }

        public boolean needsAction() {
            // Removals (1) and kept items with other differences (4) need no action.
            return this.type == 2 || this.type == 3;
        }
    }

    public ConcurrentHashMap<String, SessionUtils> getStates() {
        return states;
    }

    public SessionUtils getCurrentState() {
        return getState(app.getServerInfo());
    }

    public SessionUtils getState(ServerConnection connection) {
        if (connection == null) {
            return null;
        } else {
            // The connection is set again on each call, so the state always carries the latest
            // ServerConnection.
            SessionUtils state = getOrCreateState(connection.getServerKey());
            state.setServerInfo(connection);
            return state;
        }
    }

    public void applyChapters(ServerConnection connection, JSONArray chapterArr) {
        DossierManager library = getLibrary(connection);
        if (library == null || chapterArr == null || chapterArr.length() <= 0) {
            return;
        }

        // A malformed entry is logged and skipped; later entries are still applied.
        for (int i = 0; i < chapterArr.length(); i++) {
            try {
                JSONObject obj = chapterArr.getJSONObject(i);
                String id = obj.optString("id", "");
                obj.optString("projectId", "");
                DossierItem dossierItem = library.getItem(id);
                if (dossierItem != null) {
                    JSONArray chapters = obj.optJSONArray("chapters");
                    // Chapters come from "chapters" or, failing that, from "target.chapters"; if
                    // both are absent, parseChapters gets null.
                    if (chapters == null) {
                        JSONObject target = obj.optJSONObject("target");
                        if (target != null) {
                            chapters = target.optJSONArray("chapters");
                        }
                    }
                    dossierItem.parseChapters(chapters);
                }
            } catch (JSONException e) {
                MstrLog.ignoreThrowable(e);
            }
        }
    }

    public boolean isInLibrary(DossierItem item) {
        DossierManager library = getCurrentLibrary();
        // Membership relies on DossierItem equality.
        return library != null && library.getItemList().contains(item);
    }

    public void clear() {
        // SessionUtils states and disk cache files are kept.
        libraries.clear();
    }

    private ArrayList<ItemChange> diff(DossierManager oldLibrary, DossierManager newLibrary) {
        ArrayList<ItemChange> increments = new ArrayList<>(1);

        if (newLibrary != null && newLibrary.size() > 0) {
            ArrayList<DossierItem> newItems = newLibrary.getItems();
            for (int i = 0; i < newItems.size(); i++) {
                DossierItem newItem = newItems.get(i);
                DossierItem oldItem = oldLibrary == null ? null : oldLibrary.getItem(newItem.getDisplayId());
                // isComplete is reached only when isUnchanged is true, which needs a non-null
                // oldItem.
                boolean unchanged = isUnchanged(oldItem, newItem) && isComplete(oldItem);
                boolean isRenamed = isRenamed(oldItem, newItem);
                // Example: same name, no newer update date, and a view date that neither moved nor
                // went from empty to set: no entry is produced.
                boolean ignore = oldItem != null && unchanged && isRenamed;

                if (!ignore) {
                    // No old item gives 3, unchanged but not skipped gives 4 (for example a
                    // differing name), anything else gives 2.
                    int type = oldItem == null ? 3 : unchanged ? 4 : 2;
                    ItemChange change = new ItemChange(newItem.getProjectID(), newItem.getTargetID(),
                            newItem.getDisplayId(), type, newItem.canBeViewed());
                    increments.add(change);
                }
            }
        }

        // Second pass: each old item whose display ID is missing from the new library produces a
        // type 1 entry.
        if (oldLibrary != null && oldLibrary.size() > 0) {

            ArrayList<DossierItem> oldItems = oldLibrary.getItems();
            for (int i = 0; i < oldItems.size(); i++) {
                DossierItem oldItem = oldItems.get(i);
                DossierItem newItem = newLibrary == null ? null : newLibrary.getItem(oldItem
                        .getDisplayId());
                if (newItem == null) {
                    ItemChange change = new ItemChange(oldItem.getProjectID(), oldItem.getTargetID(),
                            oldItem.getDisplayId(), 1, false);
                    increments.add(change);
                }
            }
        }

        return increments;
    }

    private boolean isRenamed(DossierItem oldItem, DossierItem newItem) {
        return oldItem != null && newItem != null && oldItem.getName().equals(newItem.getName())
                && !isReplaced(oldItem, newItem);
    }

    private boolean isReplaced(DossierItem oldItem, DossierItem newItem) {
        return isNewlyEmpty(oldItem, newItem) || isNewerView(oldItem, newItem);
    }

    private boolean isNewlyEmpty(DossierItem oldItem, DossierItem newItem) {
        // View dates are strings; only an empty-to-non-empty move counts.
        return oldItem.getViewDate().isEmpty() && !newItem.getViewDate().isEmpty();
    }

    public boolean invalidateLive(DossierItem item) {
        // Non-viewable items are skipped and report false.
        if (item != null && item.canBeViewed()) {
            return MstrApplication.getInstance().getBinaryTransport().invalidateLiveCache(item.getTargetID());
        }
        return false;
    }

    public SessionUtils getOrCreateState(String key) {
        // ConcurrentHashMap rejects null keys, so a null key returns null.
        if (key == null) {
            return null;
        } else {
            // A SessionUtils is built on every call; the one already mapped wins, and the new
            // one is discarded.
            states.putIfAbsent(key, new SessionUtils(key));
            return states.get(key);
        }
    }
}
