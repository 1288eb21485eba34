/*
 * Keeps the library's sort mode, filter type and filter condition bits in memory, backed by a
 * key-value store, and applies them to dossier lists. Store keys end with the project base URL. A
 * separate entry records the user id the settings belong to, so a different user on the same URL
 * starts from defaults. Each getter and filterAndSort first calls reloadIfChanged, which reloads
 * when the base URL or user id differs from the values cached at the last load. saveSettings
 * writes only the values that changed, then refreshes the user entry.
 */
package com.ralrerix.android.cache;

import android.text.TextUtils;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.dossier.model.DossierItem;
import com.ralrerix.android.dossier.model.User;
import com.ralrerix.android.storage.KeyValueStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A helper class to keep track of the settings in Library. This is a singleton class to be used across an application
 * session.
 */

public class LibrarySortFilter {
    public static final int SORT_NONE                             = 0;
    public static final int SORT_RECENT                           = 5;
    public static final int SORT_DATE_ASCENDING                   = 7;

    /**
     * Filter types are exclusive values compared with ==, while conditions are bits joined with |.
     * FILTER_CERTIFIED_ONLY shares the value 1 with a type constant but is tested only against the
     * condition.
     */
    public static final int FILTER_NONE                           = 0;
    public static final int FILTER_PREVIOUSLY_VIEWED_ONLY         = 1;
    public static final int FILTER_NOT_PREVIOUSLY_VIEWED_ONLY     = 2;
    public static final int FILTER_CERTIFIED_ONLY                 = 1;
    public static final int FILTER_NO_DATE                        = 8;
    public static final int FILTER_MODIFIED_AFTER_LAST_VIEW       = 16;

    /**
     * Store key prefixes; loadSettings and saveSettings append the project base URL to each one.
     */
    public static final String LIBRARY_SORT_SETTINGS_MODE        = "DossierLibrarySortMode_";
    public static final String LIBRARY_SORT_SETTINGS_USER        = "DossierLibrarySortModeUser_";
    public static final String LIBRARY_FILTER_SETTINGS_TYPE      = "DossierLibraryFilterType_";
    public static final String LIBRARY_FILTER_SETTINGS_CONDITION = "DossierLibraryFilterCondition_";

    private static LibrarySortFilter instance = null;

    private MstrApplication application;
    /**
     * Holds the user id from getProjectKey. It is null until the first load, so the first
     * reloadIfChanged with a server always loads.
     */
    private String libraryKey;      // Library before loading settings, used to detect user change
    /**
     * Holds the project base URL used as the key suffix at the last load.
     */
    private String userKey;         // User before loading settings, used to detect user change
    /**
     * Each setting is read and swapped atomically, but the three are updated separately, not as
     * one unit.
     */
    private AtomicInteger sortMode = new AtomicInteger(SORT_RECENT);
    private AtomicInteger filterType = new AtomicInteger(FILTER_NONE);
    private AtomicInteger filterCondition = new AtomicInteger(FILTER_NONE);

    public static LibrarySortFilter getInstance() {
        if (instance == null) {
            synchronized (LibrarySortFilter.class) {
                if (instance == null) {
                    instance = new LibrarySortFilter(MstrApplication.getInstance());
                }
            }
        }
        return instance;
    }

    private LibrarySortFilter(MstrApplication app) {
        this.application = app;
    }

    /**
     * Loads all sort and filter settings from persistent storage. If the user is different than the
     * previous user, than it will reset all settings to default values. Otherwise, it loads each
     * setting from storage and if the setting is not present, will load the default value.
     */
    private void loadSettings() {
        // getServerConnection supplies the key-value store here, while getServerInfo supplies the
        // connection whose base URL and user form the keys.
        KeyValueStore keyValueStore = application.getServerConnection();
        ServerConnection server = application.getServerInfo();

        userKey = server.getProjectBaseUrl(false);
        libraryKey = getProjectKey(server);

        String sortUserKey = LIBRARY_SORT_SETTINGS_USER + userKey;
        String sortModeKey = LIBRARY_SORT_SETTINGS_MODE + userKey;
        String filterTypeKey = LIBRARY_FILTER_SETTINGS_TYPE + userKey;
        String filterConditionKey = LIBRARY_FILTER_SETTINGS_CONDITION + userKey;

        String currentUser = keyValueStore.getValue(sortUserKey);
        String mode = keyValueStore.getValue(sortModeKey);
        String type = keyValueStore.getValue(filterTypeKey);
        String condition = keyValueStore.getValue(filterConditionKey);

        // Stored values are used only when the saved user entry equals the current user id. Each
        // missing value falls back to its default and is written back. Stored values are parsed as
        // decimal integers.
        if (!TextUtils.isEmpty(currentUser) && currentUser.equals(libraryKey)) {
            if (mode != null) {
                sortMode.set(Integer.valueOf(mode));
            } else {
                sortMode.set(SORT_RECENT);
                keyValueStore.putValue(sortModeKey, String.valueOf(SORT_RECENT));
            }
            if (type != null) {
                filterType.set(Integer.valueOf(type));
            }else {
                filterType.set(FILTER_NONE);
                keyValueStore.putValue(filterTypeKey, String.valueOf(FILTER_NONE));
            }
            if (condition != null) {
                filterCondition.set(Integer.valueOf(condition));
            } else {
                filterCondition.set(FILTER_NONE);
                keyValueStore.putValue(filterConditionKey, String.valueOf(FILTER_NONE));
            }
        } else {
            // for new user set default value
            sortMode.set(SORT_RECENT);
            filterType.set(FILTER_NONE);
            filterCondition.set(FILTER_NONE);
            // Defaults are written, and the user entry claimed, only when a user id is known; with
            // an empty id the next load resets to defaults again.
            if (!TextUtils.isEmpty(libraryKey)) {
                keyValueStore.putValue(sortModeKey, String.valueOf(SORT_RECENT));
                keyValueStore.putValue(filterTypeKey, String.valueOf(FILTER_NONE));
                keyValueStore.putValue(filterConditionKey, String.valueOf(FILTER_NONE));
                keyValueStore.putValue(sortUserKey, libraryKey);
            }
        }
    }

    private void reloadIfChanged() {
        ServerConnection server = application.getServerInfo();
        // With a null server nothing reloads; otherwise any change in base URL or user id triggers
        // a load.
        if (server != null && (!TextUtils.equals(userKey, server.getProjectBaseUrl(false)) || !TextUtils.equals(getProjectKey(server), libraryKey))) {
                loadSettings();
        }
    }
    public int getFilterCondition() {
        reloadIfChanged();
        return filterCondition.get();
    }

    public int getActiveFilterCount() {
        reloadIfChanged();
        // Example: type 2 with condition 9 (8 | 1) counts 3: one for the type, and one each for
        // the no-date and certified bits.
        int filterCount = 0;
        int type = filterType.get();
        int condition = filterCondition.get();

        filterCount += type != FILTER_NONE ? 1 : 0;
        filterCount += (condition &  FILTER_NO_DATE) != 0 ? 1 : 0;
        filterCount += (condition & FILTER_MODIFIED_AFTER_LAST_VIEW) != 0 ? 1 : 0;
        filterCount += (condition & FILTER_CERTIFIED_ONLY) != 0 ? 1 : 0;

        return filterCount;
    }

    public int getFilterType() {
        reloadIfChanged();
        return filterType.get();
    }

    public int getSortMode() {
        reloadIfChanged();
        return sortMode.get();
    }

    /**
     * Sets the currently selected filter settings, keeping the current sort mode, and saves them
     * to the database.
     *
     * @param type Selected filter type for library.
     * @param mode Selected condition to filter library dossiers
     */
    public void setModes(int type, int mode) {
        // Keeps the current sort mode, so only the type and condition can change and be stored.
        saveSettings(sortMode.get(), type, mode);
    }

    private boolean matchesFilterType(DossierItem item, int type) {
        // Type 2 keeps items whose canBeViewed is true, type 1 keeps those where it is false, 0
        // keeps all, and any other value drops every item.
        switch (type) {
            case FILTER_NOT_PREVIOUSLY_VIEWED_ONLY:
                return item.canBeViewed();
            case FILTER_PREVIOUSLY_VIEWED_ONLY:
                return !item.canBeViewed();
            case FILTER_NONE:
                return true;
        }

        return false;
    }

    /**
     * Sets the currently selected sort mode and filter settings and saves them
     * to the database.
     *
     * @param mode Selected sort mode for library.
     * @param type Selected filter type for library.
     * @param condition Selected condition to filter library dossiers
     */
    public void saveSettings(int mode, int type, int condition) {
        if (null == application) {
            return;
        }
        KeyValueStore keyValueStore = application.getServerConnection();
        ServerConnection server = application.getServerInfo();

        // These locals shadow the cached key fields, which stay unchanged; reloadIfChanged still
        // compares against the fields.
        String userKey = server.getProjectBaseUrl(false);
        String libraryKey = getProjectKey(server);

        // With no user id, nothing changes, in memory or in the store.
        if (!TextUtils.isEmpty(libraryKey)) {
            // getAndSet updates memory and returns the old value, so the store is written only
            // when the setting actually changes.
            if (sortMode.getAndSet(mode) != mode) {
                keyValueStore.putValue(LIBRARY_SORT_SETTINGS_MODE + userKey, String.valueOf(mode));
            }
            if (filterType.getAndSet(type) != type) {
                keyValueStore.putValue(LIBRARY_FILTER_SETTINGS_TYPE + userKey, String.valueOf(type));
            }
            if (filterCondition.getAndSet(condition) != condition) {
                keyValueStore.putValue(LIBRARY_FILTER_SETTINGS_CONDITION + userKey, String.valueOf(condition));
            }
            // Records the user id on every save, so the next loadSettings accepts these values.
            keyValueStore.putValue(LIBRARY_SORT_SETTINGS_USER + userKey, libraryKey);
        }
    }

    /**
     * Ignores the stored settings and always sorts with SORT_DATE_ASCENDING. The list is sorted in
     * place, so it must be modifiable.
     */
    public static DossierItem[] toSortedArray(List<DossierItem> items) {
        if (null == items || items.size() == 0) {
            return new DossierItem[0];
        }

        return sortList(items, SORT_DATE_ASCENDING);
    }

    /**
     * 按当前的筛选条件过滤，并按当前的排序方式排序
     */
    public DossierItem[] filterAndSort(DossierItem[] originList) {
        if (originList == null || originList.length == 0) {
           return new DossierItem[0];
        }
        reloadIfChanged();

        int type = filterType.get();
        int mode = filterCondition.get();

        List<DossierItem> list;

        // With no filter, Arrays.asList writes through to the caller's array, so sorting also
        // reorders it. With a filter, a new list is built and the array is left unchanged.
        if (type == FILTER_NONE && mode == FILTER_NONE) {
            list = Arrays.asList(originList);
        } else {
            list = new ArrayList<DossierItem>();
            for (DossierItem item : originList) {
                if (matchesFilterType(item, type) && matchesCondition(item, mode)) {
                    list.add(item);
                }
            }
        }

        return sortList(list, sortMode.get());
    }

    private static DossierItem[] sortList(List<DossierItem> list, final int mode) {
        // Collections.sort is stable, so items that compareItems ranks equal keep their input
        // order.
        Collections.sort(list, new Comparator<DossierItem>() {
            @Override
            public int compare(DossierItem dossierItem1,
                               DossierItem dossierItem2) {
                return DossierItem.compareItems(dossierItem1, dossierItem2, mode);
            }
        });
        return list.toArray(new DossierItem[0]);
    }

    private boolean matchesCondition(DossierItem dossierItem, int mode) {
        // A zero condition accepts every item; SORT_NONE and FILTER_NONE are both 0.
        if (mode == SORT_NONE) {
            return true;
        }

        boolean match = true;

        if ((mode & FILTER_CERTIFIED_ONLY) == FILTER_CERTIFIED_ONLY) {
            match &= dossierItem.isCertified();

            if (!match) {
                return false;
            }
        }
        // The two date bits are alternatives: with both set, an item passes if it has no view date
        // or was modified after its last view. Example: condition 25 (1 | 8 | 16) keeps certified
        // items that pass either date test.
        if ((mode & FILTER_NO_DATE) == FILTER_NO_DATE || (mode & FILTER_MODIFIED_AFTER_LAST_VIEW) ==
                FILTER_MODIFIED_AFTER_LAST_VIEW) {
            boolean matchDate = false;

            if ((mode & FILTER_NO_DATE) == FILTER_NO_DATE) {
                matchDate = dossierItem.hasNoViewDate();
            }

            if ((mode & FILTER_MODIFIED_AFTER_LAST_VIEW) == FILTER_MODIFIED_AFTER_LAST_VIEW) {
                matchDate |= dossierItem.isModifiedAfterView();
            }

            match &= matchDate;
        }

        return match;
    }


    /**
     * Returns the session user's id, or an empty string when the server, user or id is null.
     */
    private String getProjectKey(ServerConnection server) {
        String key = "";

        if (null != server) {
            User user = SessionUtils.getUserInfo(server);
            if (null != user) {
                String id = user.getUserId();
                if (null != id) {
                    key = id;
                }
            }
        }

        return key;
    }
}
