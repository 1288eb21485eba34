/*
 * Keeps the library's dossier items and their groups in memory. Items sit in an ordered list and
 * in itemsById, keyed by display id, while keyToId maps "<project id>_<target id>" to a display
 * id. loadItems and loadFromJson replace the item set through addItem, and applyChanges merges
 * changes taken from another manager. Groups map a group id to a DossierGroup that holds compound
 * item keys; rebuildGroupMappings copies group membership and the favorite flag onto the items,
 * and moveToGroup relies on the group ids it sets.
 */
package com.ralrerix.android.dossier.model;

import android.text.TextUtils;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.cache.LibraryCache;
import com.ralrerix.android.cache.LibrarySortFilter;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.utils.JsonUtils;
import com.ralrerix.android.utils.StringUtils;
import com.ralrerix.android.utils.logging.MstrLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DossierManager {
    /**
     * Display id to item. Its monitor also guards the paired updates of this map and the items
     * list in addItem and removeItem.
     */
    private HashMap<String, DossierItem> itemsById = new HashMap<>();
    /**
     * "<project id>_<target id>" to display id, filled by addItem and read by lookupId and by the
     * favorites branch of getItemsInGroup.
     */
    private HashMap<String, String> keyToId = new HashMap<>();
    private ArrayList<DossierItem> items = new ArrayList<>();
    /**
     * Group id to group; the favorites group is looked up under the key FAVORITES.
     */
    private HashMap<String,DossierGroup> groups = new HashMap<>();
    /**
     * Used only by rebuildGroupMappings. It is a different monitor from itemsById, so a rebuild
     * and an add or remove do not exclude each other.
     */
    private Object syncLock = new Object();

    /**
     * Returns at most the first 10 visible items in LibrarySortFilter order: 15 visible items
     * yield items 0 to 9, and 4 yield all 4. Both branches return a fixed-size Arrays.asList list,
     * which throws UnsupportedOperationException on add or remove.
     */
    private List<DossierItem> getTopItems() {
        DossierItem[] result = LibrarySortFilter.toSortedArray(getVisibleItems());
        if (result.length > 10) {
            return Arrays.asList(Arrays.copyOfRange(result, 0, 10));
        } else {
            return Arrays.asList(result);
        }
    }

    /**
     * A null array leaves everything as it was. Otherwise the current items are cleared first, so
     * if a JSONException is thrown midway for an element that is not an object, only the items
     * before it remain.
     */
    public void loadItems(JSONArray itemsArray, ServerConnection serverConnection) throws JSONException {
        if (itemsArray == null) {return;}

        itemsById.clear();
        items.clear();

        for (int i=0; i<itemsArray.length(); i++) {
            JSONObject dossierObj = itemsArray.getJSONObject(i);
            DossierItem item = new DossierItem();
            item.populateFromJson(dossierObj, serverConnection.getServerKey(), serverConnection.getName(), 0);
            addItem(item);
        }
    }

    /**
     * Writes dossierInfos, the items in list order, and groupInfos, an object keyed by group id.
     * On a JSONException the error is logged and whatever was put so far is returned.
     */
    public JSONObject toJson() {
        final JSONObject jsonObject = new JSONObject();
        try {
            JSONArray itemsArray = new JSONArray();
            if (items.size() > 0) {
                for (DossierItem item: items) {
                    itemsArray.put(item.toJson());
                }
            }

            JSONObject groupsObj = new JSONObject();
            for (Map.Entry<String, DossierGroup> entry: groups.entrySet()) {
                groupsObj.put(entry.getKey(), entry.getValue().toJson());
            }

            jsonObject.put("groupInfos", groupsObj);
            jsonObject.put("dossierInfos", itemsArray);
        }
        catch (JSONException e) {
            MstrLog.ignoreThrowable(e);
        }
        return jsonObject;
    }

    /**
     * Builds a new list of the active items in their stored order; the manager's list is not
     * changed.
     */
    public ArrayList<DossierItem> getVisibleItems() {
        final ArrayList<DossierItem> result = new ArrayList<>();
        for (DossierItem item: items) {
            if (item.isActive()) {result.add(item);}
        }
        return result;
    }

    /**
     * Returns the live list, so a caller's changes to it alter the manager's items; getItemList
     * returns the same list.
     */
    public ArrayList<DossierItem> getItems() {
        return items;
    }

    public ArrayList<DossierItem> getItemList() { return items; }

    public List<DossierItem> getFavorites() {
        return getItemsInGroup("FAVORITES");
    }

    /**
     * Entries whose value is not a non-empty object are skipped. The method returns false only
     * when the new map equals the old one under HashMap.equals, yet the groups are replaced in
     * either case. If a JSONException is thrown, the old groups stay and true is still returned.
     */
    public boolean updateGroups(String groupsJsonString) {
        boolean result = true;
        try {
            JSONObject dossierGroupsObj = JsonUtils.parseJson(groupsJsonString);
            Iterator<String> iterator = dossierGroupsObj.keys();
            HashMap<String,DossierGroup> newGroups = new HashMap<>();

            while (iterator.hasNext()) {
                final String key = iterator.next();
                JSONObject dgObj = dossierGroupsObj.optJSONObject(key);
                if ((dgObj != null) && (dgObj.length() != 0)) {
                    DossierGroup group = new DossierGroup(dgObj);
                    newGroups.put(key, group);
                }
            }
            if (groups.equals(newGroups))
                result = false;

            groups = newGroups;
        } catch (JSONException e) {
            MstrLog.ignoreThrowable(e);
        }
        return result;
    }

    /**
     * An empty id is ignored. For an unknown id, itemsById.get gives null and items.remove(null)
     * finds nothing, so neither collection changes.
     */
    public void removeItem(String id) {
        if (!TextUtils.isEmpty(id)) {
            synchronized (itemsById) {
                items.remove(itemsById.get(id));
                itemsById.remove(id);
            }
        }
    }

    /**
     * Works on a copy of the entries, so the group map itself is not modified. The loop stops
     * right after removing the favorites entry, which also keeps the for-each iterator from
     * throwing ConcurrentModificationException. The remaining groups are ordered by their
     * lowercased names.
     */
    public List<Map.Entry<String, DossierGroup>> getSortedGroups() {
        List<Map.Entry<String, DossierGroup>> list = new ArrayList<Map.Entry<String,DossierGroup>>(groups.entrySet());
        // leave the favorites group out
        for (Map.Entry<String, DossierGroup> entry: list) {
            if (entry.getValue().isFavorites()) {
                list.remove(entry);
                break;
            }
        }
        // sort the rest... case insensitive
        Collections.sort(list, new Comparator<Map.Entry<String,DossierGroup>>(){
            @Override
            public int compare(Map.Entry<String,DossierGroup> entry1, Map.Entry<String,DossierGroup> entry2){
                DossierGroup dg1 = entry1.getValue();
                DossierGroup dg2 = entry2.getValue();
                String s1 = dg1.getName().toLowerCase();
                String s2 = dg2.getName().toLowerCase();
                return s1.compareTo(s2);
            }});
        return list;
    }

    /**
     * Does nothing when there are no items or the server shows neither favorites nor groups.
     */
    public void rebuildGroupMappings() {
        final ServerConnection serverConnection = MstrApplication.getInstance().getServerInfo();
        boolean showingFavorites = serverConnection.showFavorites();
        boolean showingGroups = serverConnection.showGroups();

        if ((items == null) || (items.isEmpty())) { return; }
        if (!showingFavorites && !showingGroups) { return; } // nothing to map

        synchronized (syncLock) {
            // item key -> ids of the groups holding that item
            HashMap<String, ArrayList<String>> ownerToGroupMap = new HashMap<>();
            // item key -> id of the favorites group
            HashMap<String, String> favsMap = new HashMap<>();

            // The maps are keyed by each group's stored item keys. For example, groups G1 and G2
            // that both hold "abc_P1" give ownerToGroupMap "abc_P1" -> [G1, G2].
            for (DossierGroup thisGroup: getGroupValues()) {
                boolean favorites = thisGroup.isFavorites();
                List<String> theseDossierKeys = thisGroup.getItemKeys();
                if (theseDossierKeys == null || theseDossierKeys.size() == 0) { continue; }
                String thisGroupId = thisGroup.getId();

                for (String itemkey : theseDossierKeys) {
                        // A favorites group contributes nothing when favorites are hidden, because
                        // the else branch requires a non-favorites group.
                        if (showingFavorites && favorites) {
                            favsMap.put(itemkey, thisGroupId);
                        } else if (showingGroups && !favorites) {
                            ArrayList<String> mtset = ownerToGroupMap.get(itemkey);
                            if (mtset == null) { mtset = new ArrayList<>(); }
                            mtset.add(thisGroupId);
                            ownerToGroupMap.put(itemkey, mtset);
                        }
                }
            }

            //now walk through all our items and set them according to the maps built above
            for (DossierItem dossierItem: items) {
                // Group ids are looked up with "<object id>_<project id>" and become null for an
                // item in no group. When groups are hidden, the item's earlier group ids are left
                // as they were.
                if (showingGroups) {
                    ArrayList<String> groupIds = ownerToGroupMap.get(dossierItem.getObjectID() + "_" + dossierItem.getProjectID());
                    dossierItem.setGroupIds(groupIds);
                }
                if (showingFavorites) {
                    // Favorites are matched on the target id instead of the object id, the same
                    // form that addToFavorites stores.
                    String favMapKey = dossierItem.getTargetID() + "_" + dossierItem.getProjectID();
                    String fav = favsMap.get(favMapKey);
                    dossierItem.setInFavorite(!TextUtils.isEmpty(fav));
                }
            }
            // dossierItem has group and favorite properties set correctly now.
        }
    }

    /**
     * Returns an empty string, not null, for an empty or unknown group id.
     */
    public String getGroupName(String groupId) {
        if (hasGroup(groupId)) {
            DossierGroup dg = groups.get(groupId);
            return dg.getName();
        }
        return "";
    }

    public boolean hasGroup(String groupKey) {
        return (!TextUtils.isEmpty(groupKey) && groups.containsKey(groupKey));
    }

    /**
     * Compares names without regard to case, with StringUtils handling nulls, and returns true on
     * the first match.
     */
    public Boolean hasGroupNamed(final String groupName) {
        for (final DossierGroup group : groups.values()) {
            if (StringUtils.equalsIgnoreCaseNullSafe(groupName, group.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses only the item's single group id. If no group has that id, neither the group nor the
     * item changes; otherwise the item's group id becomes an empty string.
     */
    public void removeFromGroup(DossierItem item) {
        String groupId = item.getGroupId();
        DossierGroup dg = groups.get(groupId);
        if (dg != null) {
            dg.getItemKeys().remove(item.getObjectID() + "_" + item.getProjectID());
            item.setGroupId("");
        }
    }

    /**
     * Returns null when either part is empty. Callers pass the project id first and the target id
     * second, so "P1" and "T1" give "P1_T1".
     */
    private String makeKey(String theString, String theOtherString) {
        if (TextUtils.isEmpty(theString) || TextUtils.isEmpty(theOtherString)) {
            return null;
        }
        return theString + "_" + theOtherString;
    }

    public Collection<DossierGroup> getGroupValues() {
        return groups.values();
    }

    /**
     * Returns null, not an empty list, for an empty key, an unknown group or a group with no keys.
     * The recents key is checked first and answered with getTopItems. Each stored key must contain
     * an underscore, because it is split at the first one: "abc_P1" gives "abc". Keys that match
     * no item are skipped, so the result can be shorter than the key list.
     */
    public List<DossierItem> getItemsInGroup(String groupKey) {
        if (TextUtils.isEmpty(groupKey)) return null;
        if (DossierGroup.isRecents(groupKey)) return getTopItems();
        DossierGroup dossierGroup = groups.get(groupKey);
        List<String> keys = dossierGroup == null? null : dossierGroup.getItemKeys();
        if ((keys == null) || (keys.size() == 0)) {
            return null;
        }
        boolean isFavorites = DossierGroup.isFavorites(groupKey);
        ArrayList<DossierItem> itemList = new ArrayList<>(keys.size());
        for (String compoundKey: keys) {
            final int index = compoundKey.indexOf("_");
            String key;
            if (isFavorites) {
                // favorites keys are "<target id>_<project id>"
                String dossierId = compoundKey.substring(0, index);
                String projectId = compoundKey.substring(index + 1);
                String mapKey = makeKey(projectId, dossierId);
                key = keyToId.get(mapKey);
            } else {
                key = compoundKey.substring(0, index);
            }
            DossierItem item = itemsById.get(key);
            // Group keys hold the object id, while items are kept by their display id.
            for (int i = 0; item == null && !isFavorites && i < items.size(); i++) {
                item = key.equals(items.get(i).getObjectID()) ? items.get(i) : null;
            }
            if (item != null) {
                itemList.add(item);
            }
        }
        return itemList;
    }

    /**
     * Leaves the items untouched when there is no result array or it is empty; only a non-empty
     * array replaces them. Unlike loadItems, each item is built with parseFromJson.
     */
    public void loadFromJson(JSONObject responseJson) throws JSONException {
        if ((responseJson == null) || !responseJson.has("result")) return;
        JSONArray dossiersArray = responseJson.getJSONArray("result");
        if ((dossiersArray == null) || (dossiersArray.length() == 0)) return;

        itemsById.clear();
        items.clear();

        for (int i  = 0; i < dossiersArray.length(); i++) {
            JSONObject dossierObj = dossiersArray.getJSONObject(i);
            DossierItem item = new DossierItem();
            item.parseFromJson(dossierObj);
            addItem(item);
        }
    }

    /**
     * Looks an item up by display id; an empty id gives null without touching the map.
     */
    public DossierItem getItem(String itemId) {
        return !TextUtils.isEmpty(itemId)? itemsById.get(itemId) : null;
    }

    /**
     * Returns the live map, so a caller's changes alter the manager's groups.
     */
    public HashMap<String, DossierGroup> getGroupMap() {
        return groups;
    }

    private String lookupId(String first, String second) {
        if (TextUtils.isEmpty(first) || TextUtils.isEmpty(second)) return null;
        String mapKey = makeKey(first, second);
        return keyToId.get(mapKey);
    }

    /**
     * Does nothing if the item is already marked favorite. Otherwise it appends "<target
     * id>_<project id>" to the FAVORITES group when that group exists, and it sets the item's flag
     * even when the group does not exist.
     */
    public void addToFavorites(DossierItem di) {
        if (!di.isInFavorite()) {
            DossierGroup fg = groups.get("FAVORITES");
            if (fg != null) {
                String targetID = di.getTargetID();
                String projectID = di.getProjectID();
                fg.getItemKeys().add(targetID + "_" + projectID);
            }
            di.setInFavorite(true);
        }
    }

    public int size() {
        return items.size();
    }

    /**
     * Matches only when libraryKey equals an item's project id and dossierKey equals its target
     * id, following the argument order that makeKey expects.
     */
    public DossierItem getItemByKeys(String dossierKey, String libraryKey) {
        if (TextUtils.isEmpty(dossierKey) || TextUtils.isEmpty(libraryKey)) return null;
        String itemId = lookupId(libraryKey, dossierKey);
        return !TextUtils.isEmpty(itemId)? itemsById.get(itemId) : null;
    }

    /**
     * Mirrors addToFavorites. List.remove drops the first matching key, and the flag is cleared
     * even without a FAVORITES group.
     */
    public void removeFromFavorites(DossierItem di) {
        if (di.isInFavorite()) {
            DossierGroup fg = groups.get("FAVORITES");
            if (fg != null) {
                String targetID = di.getTargetID();
                String projectID = di.getProjectID();
                fg.getItemKeys().remove(targetID + "_" + projectID);
            }
            di.setInFavorite(false);
        }
    }

    /**
     * A second item with the same display id replaces the map entry but is still appended to the
     * list. An item with an empty project or target id is reachable only by its display id.
     */
    public void addItem(DossierItem item) {
        if (null != item) {
            // maintain consistency between the lookup table and items list
            synchronized (itemsById) {
                String itemId = item.getDisplayId();
                itemsById.put(itemId, item);
                String mapKey = makeKey(item.getProjectID(), item.getTargetID());
                if (!TextUtils.isEmpty(mapKey)) {
                    keyToId.put(mapKey, itemId);
                }
                items.add(item);
            }
        }
    }

    /**
     * Change records are applied in order, each looking up its item by id in dm. Type 1 removes
     * the local item, and types 2 and 4 copy dm's item into the local one when both exist. Type 3
     * adds dm's own item object, and addItem ignores it when dm has none. Any other type is
     * skipped.
     */
    public void applyChanges(DossierManager dm, ArrayList<LibraryCache.ItemChange> changes) {
        if ((dm == null) || (changes == null)) return;
        for (int i = 0; i < changes.size(); i++) {
            LibraryCache.ItemChange change = changes.get(i);
            DossierItem dossierItem = dm.getItem(change.id);
            switch (change.type) {
                case 1:
                    removeItem(change.id);
                    break;
                case 2:
                case 4:
                    DossierItem mine = getItem(change.id);
                    if (mine != null && dossierItem != null) {
                        mine.copyFrom(dossierItem);
                    }
                    break;
                case 3:
                    addItem(dossierItem);
                    break;
            }
        }
    }

    public void putGroup(String key, DossierGroup value) {
        groups.put(key, value);
    }

    public void removeGroup(String key) {
        groups.remove(key);
    }

    /**
     * Every non-blank id in the item's group id list, as set by rebuildGroupMappings, and the
     * target groupId must exist in groups, since their lookups are dereferenced directly. The
     * item's group id list is not updated here.
     */
    public void moveToGroup(DossierItem dossierItem, String groupId) {
        // remove dossierItem from previous group, if any.
        List<String> previousGroups = dossierItem.getGroupIds();
        if (previousGroups != null) {
            String compoundKey = dossierItem.getObjectID() + "_" + dossierItem.getProjectID();
            for(String groupIdToRemoveFrom : previousGroups) {
                if (!StringUtils.isNullOrBlank(groupIdToRemoveFrom)) {
                    DossierGroup dg = groups.get(groupIdToRemoveFrom);
                    dg.getItemKeys().remove(compoundKey);
                }
            }
        }

        // add dossierItem to the new group
        DossierGroup group = groups.get(groupId);
        group.addItemKey(dossierItem.getObjectID() + "_" + dossierItem.getProjectID());

        // change dossierItem's group data
        dossierItem.setGroupId(group.getId());
    }

    /**
     * Stores the caller's map itself, so later changes by either side are shared.
     */
    public void setGroupMap(HashMap<String, DossierGroup> groups) {
        this.groups = groups;
    }
}
