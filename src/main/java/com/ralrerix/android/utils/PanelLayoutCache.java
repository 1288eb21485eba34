package com.ralrerix.android.utils;

import android.content.Context;

import com.ralrerix.android.memory.MemoryUtils;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements a cache manager for panels and layout items
 */
public class PanelLayoutCache {

    /**
     * Specifies the cached item type
     */
    public enum CacheType {
        /**
         * Panels
         */
        EnumCacheTypePanel,

        /**
         * Layouts
         */
        EnumCacheTypeLayout
    }

    /**
     * Private class that describes a cache entry
     * Each entry in the caches having a specific type
     */
    private static class CacheEntry {
        /**
         * The type decides which bulk trim reaches this entry (clearPanels or clearLayouts) and
         * how loadItem frees memory for it.
         */
        CacheType type;
        BoundedCache data;
    }

    /**
     * Main #ConcurrentHashMap that contains the entries, using panelId as the key
     */
    private ConcurrentHashMap<String, CacheEntry> entries;

    /**
     * Lock guarding the creation, removal and clearing of entries
     */
    private Object lock = new Object();

    /**
     * Create a cache manager
     *
     * @param type         kind of cache to create
     * @param panelId      cache id
     * @param nLimitMBytes size limit passed to the cache
     * @return true if succeeds or false otherwise
     */
    public boolean createCache(CacheType type, String panelId, int nLimitMBytes) {
        boolean bSuccess = false;

        BoundedCache cache = null;

        // Panel caches are CacheManager instances, which add prioritized items, item and usage
        // listeners and markUsed; layout caches are plain BoundedCache. Any other type, null
        // included, creates nothing and the method returns false.
        if (type == CacheType.EnumCacheTypePanel) {
            cache = new CacheManager(nLimitMBytes);
        } else if (type == CacheType.EnumCacheTypeLayout) {
            cache = new BoundedCache(nLimitMBytes);
        }

        if (null != cache) {
            synchronized (lock) {
                // The map is created on the first createCache call; until then every lookup below
                // checks entries for null and returns nothing.
                if (null == entries) {
                    entries = new ConcurrentHashMap<String, CacheEntry>();
                }

                CacheEntry entry = new CacheEntry();
                entry.data = cache;
                entry.type = type;
                // Reusing a panelId replaces the previous entry, and the old cache is dropped
                // without being trimmed.
                entries.put(panelId, entry);
                bSuccess = true;
            }
        }

        return bSuccess;
    }

    /**
     * Registers an eviction listener on a named cache
     *
     * @param panelId  cache name
     * @param listener #BoundedCache#EvictionListener callback
     */
    public void addItem(String panelId, BoundedCache.EvictionListener listener) {
        // The listener is registered only if a cache with this id already exists; otherwise the
        // call has no effect.
        if (panelId != null && entries != null) {
            CacheEntry entry = entries.get(panelId);
            if (null != entry) {
                entry.data.setEvictionListener(listener);
            }
        }
    }

    /**
     * Registers an add listener on a named cache
     *
     * @param panelId   cache name
     * @param listener  #BoundedCache#AddListener callback
     */
    public void addHeader(String panelId,  BoundedCache.AddListener listener) {
        if (panelId != null && entries != null) {
            CacheEntry entry = entries.get(panelId);
            if (null != entry) {
                entry.data.setAddListener(listener);
            }
        }
    }

    /**
     * Add optional item listener callback for the panel cache
     *
     * @param panelId
     * @param listener #ItemListener callback
     */
    public void addPanelListener(String panelId, CacheManager.ItemListener listener) {
        if (panelId != null && entries != null) {
            CacheEntry entry = entries.get(panelId);
            if (null != entry) {
                // Only panel caches are CacheManager instances, so on a layout cache the listener
                // is ignored.
                if (entry.data instanceof CacheManager) {
                    ((CacheManager) (entry.data)).setItemListener(listener);
                }
            }
        }
    }

    /**
     * Add optional callback for the panelCache
     *
     * @param panelId
     * @param callback #UsageListener callback
     */
    public void addPanelCallback(String panelId, CacheManager.UsageListener callback) {
        if (panelId != null && entries != null) {
            CacheEntry entry = entries.get(panelId);
            if (null != entry) {
                if ((entry.data) instanceof CacheManager) {
                    ((CacheManager) (entry.data)).setUsageListener(callback);
                }
            }
        }
    }

    /**
     * Update cache. Every item present in the matching list is removed from the cache
     *
     * @param panelId cache name
     * @param key1    value that the first part of an item's key must equal
     * @param key2    regular expression separating the parts of an item's key
     */
    public void updateMatchingItems(String panelId, String key1, String key2) {
        if (panelId != null && entries != null) {
            CacheEntry entry = entries.get(panelId);
            if (null != entry) {
                ArrayList<BoundedCache.CacheItem> foundItems = findItems(panelId, key1, key2);
                // findItems returns null when the cache has no items array, and the loop condition
                // allows for that.
                for (int i = 0; foundItems != null && i < foundItems.size(); i++) {
                    // Items are removed by getKey, the same key that findItems splits and
                    // matches.
                    entry.data.removeItem(foundItems.get(i).getKey());
                }
            }
        }
    }

    /**
     * Marks a panel item as used in a panel cache
     *
     * @param panelId
     * @param panelItemId
     */
    public void selectPanelItem(String panelId, String panelItemId) {
        if (panelId != null && entries != null) {
            CacheEntry entry = entries.get(panelId);
            // Usage marking applies only to panel caches; for layout caches the call does nothing.
            if (null != entry && entry.data instanceof CacheManager) {
                ((CacheManager) entry.data).markUsed(panelItemId);
            }
        }
    }

    /**
     * Update cache. The item with the given key is removed
     *
     * @param panelId named cache
     * @param key1    key of the item to remove
     */
    public void updateCache(String panelId, String key1) {
        if (null != panelId && entries != null) {
            CacheEntry entry = entries.get(panelId);
            if (null != entry) {
                entry.data.removeItem(key1);
            }
        }
    }

    /**
     * Removes an entry from the cache
     *
     * @param panelId
     */
    public void removeCache(String panelId) {
        if (panelId != null && entries != null) {
            // clearEntry takes this lock again, which is allowed because Java monitors are
            // reentrant. The entry is trimmed while it is still in the map and removed in the same
            // locked step.
            synchronized (lock) {
                clearEntry(panelId);
                entries.remove(panelId);
            }
        }
    }

    /**
     * Get the cached items for a named cache
     *
     * @param panelId cache name
     * @return array of items
     */
    public ArrayList<BoundedCache.CacheItem> getItems(String panelId) {
        ArrayList<BoundedCache.CacheItem> foundItems = null;

        if (null != panelId && entries != null) {
            CacheEntry entry = entries.get(panelId);
            // Returns null rather than an empty list when there is no entry or no items array.
            if (null != entry && entry.data.items != null) {
                foundItems = new ArrayList<BoundedCache.CacheItem>();
                for (int i = 0; i < entry.data.items.length; i++) {
                    BoundedCache.CacheItem item = entry.data.items[i];
                    // The items array is read from the front, and the first null slot ends the
                    // scan, so slots after it are never returned.
                    if (null == item) {
                        break;
                    }
                    foundItems.add(item);
                }
            }
        }

        return foundItems;
    }

    // Trim all caches of the panel type
    public void clearPanels() {
        synchronized (lock) {
            if (null == entries) return;
            for (Map.Entry<String, CacheEntry> entry : entries.entrySet()) {
                CacheEntry cacheEntry = entry.getValue();

                // Only panel-type entries are trimmed; layout caches and all registrations stay in
                // place.
                if (null != cacheEntry && cacheEntry.type == CacheType.EnumCacheTypePanel) {
                    cacheEntry.data.trim();
                }
            }
        }
    }

    /**
     * Trims every layout cache, not just one; loadItem calls this under low memory when the target
     * is a layout cache.
     */
    public void clearLayouts() {
        synchronized (lock) {
            if (null == entries) return;
            for (Map.Entry<String, CacheEntry> entry : entries.entrySet()) {
                CacheEntry cacheEntry = entry.getValue();

                if (null != cacheEntry && cacheEntry.type == CacheType.EnumCacheTypeLayout) {
                    cacheEntry.data.trim();
                }
            }
        }
    }

    /**
     * Loads an item into a given cache
     *
     * @param panelId      the cache name
     * @param item         the item to load
     * @param bCheckMemory, if true free up items in a manual manner if the system is low on memory
     * @return true if succeeded, false otherwise
     */
    public boolean loadItem(String panelId, BoundedCache.CacheItem item, Context context, boolean bCheckMemory) {
        boolean bSuccess = false;

        CacheEntry entry = (null != panelId && entries != null) ? entries.get(panelId) : null;
        if (entry != null) {

            // Memory is freed in two stages: first the target's own scope (this panel cache only,
            // or every layout cache), then all caches if memory is still short.
            if (bCheckMemory && !MemoryUtils.hasEnoughMemory(context)) {
                if (entry.type == CacheType.EnumCacheTypePanel) {
                    clearEntry(panelId);
                } else if (entry.type == CacheType.EnumCacheTypeLayout) {
                    clearLayouts();
                }

                if (!MemoryUtils.hasEnoughMemory(context)) {
                    clearAll();
                }
            }

            // The item is added only if the check is skipped or memory is sufficient after
            // freeing; otherwise nothing is added and false is returned.
            if (!bCheckMemory || MemoryUtils.hasEnoughMemory(context)) {

                if (null != panelId && entries != null) {

                    // A PrioritizedItem goes to CacheManager's own addItem; every other
                    // combination uses the base addItem.
                    if (entry.data instanceof CacheManager && item instanceof CacheManager.PrioritizedItem) {
                        ((CacheManager) entry.data).addItem((CacheManager.PrioritizedItem) item);
                    } else {
                        entry.data.addItem(item);
                    }

                    bSuccess = true;
                }
            }
        }

        return bSuccess;
    }

    /**
     * Retrieves a cached item
     *
     * @param panelId cache name
     * @param key     item key
     * @return cached item or null if not found
     */
    public BoundedCache.CacheItem getItem(String panelId, String key) {
        BoundedCache.CacheItem item = null;

        if (null != panelId && entries != null) {
            CacheEntry entry = entries.get(panelId);
            if (null != entry) {
                item = entry.data.getItem(key);
            }
        }
        return item;
    }

    /**
     * Retrieves a list of cached items
     *
     * @param panelId cache name
     * @param key1    value that the first part of an item's key must equal
     * @param key2    regular expression separating the parts of an item's key
     * @return the matching list
     */
    public ArrayList<BoundedCache.CacheItem> findItems(String panelId, String key1, String key2) {
        ArrayList<BoundedCache.CacheItem> foundItems = null;

        if (null != panelId && entries != null) {
            CacheEntry entry = entries.get(panelId);
            if (null != entry && entry.data.items != null) {
                foundItems = new ArrayList<BoundedCache.CacheItem>();
                for (int i = 0; i < entry.data.items.length; i++) {
                    BoundedCache.CacheItem item = entry.data.items[i];
                    if (null == item) {
                        break;
                    }
                    // key2 is a regular expression, so separators such as "|" or "." must be
                    // escaped. Example: key "p1|row" split by "\\|" gives ["p1", "row"], which
                    // matches key1 "p1". A key without the separator matches only if the whole key
                    // equals key1.
                    String[] parts = item.getKey().split(key2);
                    if (parts[0].equals(key1)) {
                        foundItems.add(item);
                    }
                }
            }
        }

        return foundItems;
    }

    /**
     * Clear a named cache
     *
     * @param key cache name
     */
    public void clearEntry(String key) {
        if (null != key && entries != null) {
            // Holding the lock keeps the trim from overlapping with createCache, removeCache or
            // the bulk clears.
            synchronized (lock) {
                CacheEntry entry = entries.get(key);
                if (null != entry) {
                    entry.data.trim();
                }
            }
        }
    }

    /**
     * Clear all caches
     */
    public void clearAll() {
        if (null != entries) {
            synchronized (lock) {

                // Every cache is trimmed whatever its type, but all entries stay registered.
                for (Map.Entry<String, CacheEntry> entry : entries.entrySet()) {
                    CacheEntry cacheEntry = entry.getValue();

                    if (null != cacheEntry) {
                        cacheEntry.data.trim();
                    }
                }
            }
        }
    }
}
