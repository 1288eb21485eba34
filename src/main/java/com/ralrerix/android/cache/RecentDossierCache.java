/*
 * Stores recent library-search entries in SQLite, one table per user abbreviation and server key,
 * and reads them back. persistRecent takes the pending recent searches from LibrarySearchManager,
 * empties that manager and rewrites the table. loadRecent rebuilds SearchModel objects from the
 * rows into recentItems. A RecentSearchList keeps entries newest-first and free of repeats when
 * filled through add, and database helpers are cached per table name. clearRecent and
 * updateCurrent can target either the current server or the one remembered by
 * captureCurrentDossier.
 */
package com.ralrerix.android.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.dossier.model.User;
import com.ralrerix.android.dossier.search.model.CertifiedInfo;
import com.ralrerix.android.dossier.search.model.Owner;
import com.ralrerix.android.dossier.search.model.SearchModel;
import com.ralrerix.android.dossier.ui.view.librarySearch.LibrarySearchHistoryHelper;
import com.ralrerix.android.dossier.ui.view.librarySearch.LibrarySearchManager;
import com.ralrerix.android.config.ServerConnection;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Objects;

import net.sqlcipher.DatabaseUtils;

public class RecentDossierCache {
    static RecentDossierCache instance = new RecentDossierCache();
    private HashMap<String, LibrarySearchHistoryHelper> dbHelpers;
    private Context context;
    /**
     * Server remembered by captureCurrentDossier for the non-local paths of clearRecent and
     * updateCurrent. It must be captured before either is called with local set to false.
     */
    private ServerConnection lastDossier;
    private boolean cacheEnabled = true;
    private boolean recentEnabled;
    /**
     * Rebuilt by persistRecent and replaced by loadRecent.
     */
    LinkedList<SearchModel> recentItems = new RecentSearchList();


    /**
     * The user's abbreviation is the table key; buildTableName maps an empty one to "demo".
     */
    private String getModelKey(User model) {
        return model == null ? null : model.getAbbreviation();
    }

    public static synchronized RecentDossierCache getInstance() {
        return instance;
    }

    public RecentDossierCache() {
        this.context = MstrApplication.getInstance().getAppContext();
        new LibrarySearchHistoryHelper(context);
    }

    /**
     * Copies the pending recent searches and clears them in LibrarySearchManager before anything
     * is written. An empty copy returns early and leaves the stored table as it was, and nothing
     * is written when no user resolves for the server. Otherwise the table is emptied and each
     * entry is inserted in list order, with table fields that search entries lack filled with
     * fixed empty or zero values.
     */
    public void persistRecent(ServerConnection server) {

        recentItems.clear();

        recentItems.addAll(LibrarySearchManager.getInstance().getRecentSearches());

        LibrarySearchManager.getInstance().clearRecentSearches();

        if (recentItems == null || recentItems.size() <= 0) {
            return;
        }

        String serverKey = server.computeKey();
        User model = resolveModel(server);
        if (model == null) {
            return;
        }
        String modelKey = getModelKey(model);
        LibrarySearchHistoryHelper mDbHelper = getHelper(serverKey, modelKey);

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.delete(buildTableName(modelKey, serverKey), null, null);
        ContentValues values = new ContentValues();
        int size = recentItems == null ? 0 : recentItems.size();
        for (int i = 0; i < size; i++) {
            values.clear();
            values.put("ItemName", recentItems.get(i).getName());
            values.put("type", -1);
            values.put("sourceID", recentItems.get(i).getId());
            values.put("targetID", recentItems.get(i).getId());
            values.put("projectID", recentItems.get(i).getProjectId());
            values.put("pagePosition", 0);
            values.put("pageKey", "");
            values.put("pageExtraInfo", "");
            values.put("locationDossier", "");
            values.put("locationChapter", "");

            // Every entry needs an owner, since its name is read without a check.
            values.put("ownedByUser", recentItems.get(i).getOwner().getName());
            values.put("dossierDescription", recentItems.get(i).getDescription());
            values.put("imageUrl", recentItems.get(i).getIconPath());
            values.put("isRSD", recentItems.get(i).isRSD() ? 1 : 0);

            // insertOrThrow raises an exception when an insert fails, which ends the loop with the
            // remaining entries unwritten.
            db.insertOrThrow(mDbHelper.getTableName(), null, values);

        }
        db.close();

    }

    /**
     * Goes through the singleton, so it writes the shared instance's list even when called on
     * another instance.
     */
    public void saveRecentFor(ServerConnection server) {
        RecentDossierCache.getInstance().persistRecent(server);
    }

    private User resolveModel(ServerConnection server) {
        return SessionUtils.getUserInfo(server);
    }

    /**
     * Removes all stored rows for the current server when local is true, or otherwise for the
     * server remembered by captureCurrentDossier. Nothing happens when no user resolves.
     */
    public void clearRecent(boolean local) {
        ServerConnection server;
        if (local) {
            server = MstrApplication.getInstance().getServerInfo();
        } else {
            server = this.lastDossier;
        }
        String serverKey = server.computeKey();
        User model = resolveModel(server);
        if (model == null) {
            return;
        }
        String modelKey = getModelKey(model);
        LibrarySearchHistoryHelper mDbHelper = getHelper(serverKey, modelKey);

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.delete(buildTableName(modelKey, serverKey), null, null);
        db.close();
    }

    public void captureCurrentDossier() {
        this.lastDossier = MstrApplication.getInstance().getServerInfo();
    }

    public void setCacheEnabled(boolean enabled) {
        this.cacheEnabled = enabled;
    }

    public void updateCurrent(boolean local) {
        ServerConnection server;
        if (local) {
            server = MstrApplication.getInstance().getServerInfo();
        } else {
            server = this.lastDossier;
        }
        saveRecentFor(server);
    }

    /**
     * Always returns a list, which is empty when no user resolves for the server. Each row goes
     * through RecentSearchList.add, which prepends it, and the list is then reversed: rows A, B, C
     * become C, B, A and then A, B, C again. With more than 8 rows, the earliest rows are dropped
     * as later ones arrive.
     */
    public RecentSearchList loadRecent(ServerConnection server) {
        User model;
        String serverKey = server.computeKey();
        model = resolveModel(server);
        RecentSearchList ret = new RecentSearchList();
        if (model == null) {
            return ret;
        }
        String modelKey = getModelKey(model);
        LibrarySearchHistoryHelper mDbHelper = getHelper(serverKey, modelKey);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        if (db != null) {
            Cursor c = db.query(mDbHelper.getTableName(), null, null, null, null, null, null);
            if (c != null) {
                c.moveToFirst();
                for (int i = 0; i < c.getCount(); i++) {
                    String name = c.getString(c
                            .getColumnIndex("ItemName"));
                    String target = c.getString(c
                            .getColumnIndex("targetID"));
                    String pid = c.getString(c
                            .getColumnIndex("projectID"));

                    String owner = c.getString(c.getColumnIndex("ownedByUser"));
                    String dossierDescription = c.getString(c.getColumnIndex("dossierDescription"));
                    String icon = c.getString(c.getColumnIndex("imageUrl"));
                    boolean isRSD = c.getInt(c.getColumnIndex("isRSD")) != 0;
                    // Columns that are not stored get fixed values; only the id, name,
                    // description, icon, project id, owner name and RSD flag come from the row.
                    SearchModel searchModel = new SearchModel(target, name, dossierDescription , "", 55, 0, "", "", 0, "", icon, 0, pid, new Owner("", owner), new CertifiedInfo(false, "", null));
                    searchModel.setRsdByOuter(isRSD);
                    ret.add(searchModel);

                    c.moveToNext();
                }
                c.close();

                db.close();
            }
        }

        Collections.reverse(ret);
        this.recentItems = ret;
        return ret;
    }

    /**
     * Creates the helper map on first use and caches one helper per table name, so repeated calls
     * for the same user and server share one helper.
     */
    private LibrarySearchHistoryHelper getHelper(String serverKey, String modelKey) {
        LibrarySearchHistoryHelper ret = this.dbHelpers == null ? null : this.dbHelpers.get(buildTableName(modelKey, serverKey));
        if (ret == null) {
            ret = new LibrarySearchHistoryHelper(this.context, modelKey, serverKey);
            if (this.dbHelpers == null) {
                this.dbHelpers = new HashMap<String, LibrarySearchHistoryHelper>();
            }

            this.dbHelpers.put(buildTableName(modelKey, serverKey), ret);
        }
        return ret;
    }

    // Replaces every "/" with the encoded form of "/" so the key can be part of a table name.
    private static String escapePath(String path) {
        if (TextUtils.isEmpty(path)) {
            return path;
        } else {
            return path.replaceAll("/", org.apache.commons.codec.binary.Hex.encodeHexString("/".getBytes()));
        }
    }

    /**
     * The key is escaped, joined to the server key with a dot and quoted for SQL; keys "ab" and
     * "s1" give 'ab.s1', quotes included.
     */
    public static String buildTableName(String modelKey, String serverKey) {
        return DatabaseUtils.sqlEscapeString(escapePath(modelKey.isEmpty() ? "demo" : modelKey) + "." + serverKey);
    }

    public void setRecentEnabled(boolean enabled) {
        this.recentEnabled = enabled;
    }

    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public boolean isRecentEnabled() {
        return recentEnabled;
    }

    /**
     * Only add applies the de-duplication and the cap of 8. Other inherited methods, such as
     * addAll and add(int, E), change the list as a plain LinkedList would.
     */
    public static class RecentSearchList extends LinkedList<SearchModel> {
        /**
         * Two entries match when their id, project id and name are all equal, compared in a
         * null-safe way.
         */
        private int indexOf(SearchModel model) {

            for (int i = 0; i < size(); i++) {
                SearchModel element = get(i);
                if (Objects.equals(element.getId(), model.getId())
                        && Objects.equals(element.getProjectId(), model.getProjectId())
                        && Objects.equals(element.getName(), model.getName())) {
                    return i;
                }
            }

            return -1;
        }

        // Moves a known entry to the front; otherwise prepends it, dropping the oldest once 8 entries are held.
        @Override
        public boolean add(SearchModel model) {
            int idx = indexOf(model);

            if (idx >= 0) {
                super.remove(idx);
                super.add(0, model);
            } else {
                if (size() < 8) {
                    super.add(0, model);
                } else {
                    super.removeLast();
                    super.add(0, model);
                }
            }

            // Always returns true, so callers cannot tell a move from an insert.
            return true;
        }
    }

}
