package com.ralrerix.android.utils;

/**
 * A fixed-capacity cache that evicts its oldest item when full.
 */
public class BoundedCache {

    /**
     * Implement this interface on the objects that you would like to add to the cache.
     */
    public interface CacheItem {
        /**
         * The key that identifies this item within the cache.
         *
         * @return the item's key
         */
        String getKey();
    }

    public interface AddListener {
        void onAdded(CacheItem item);
    }

    public interface EvictionListener {
        /**
         * Notifies the listener that an item is being evicted from the cache.
         * <p>
         * The eviction occurs before the item is completely gone from the cache. This means that the cache can be consulted for other items and those items will
         * be available. However, this particular item is nearly gone from the cache (but is still accessible to this method). Best practice is to avoid querying
         * the cache during this event, if you do query, query only for a different key, not for the key of the item being evicted.
         *
         * @param evictedItem
         *            the cache item being evicted from the cache
         */
        void onEvicted(CacheItem evictedItem);
    }

    /**
     * Non-null items stay contiguous from index 0, oldest first, with empty slots only at the end.
     * The slot searches and shifts below rely on this.
     */
    protected int capacity;
    protected CacheItem       items[];
    protected EvictionListener evictionListener;
    protected AddListener addListener;

    /**
     * Capacity must be at least 1. With 0, addItem writes past the empty array.
     */
    public BoundedCache(int theCapacity) {
        capacity = theCapacity;
        items = new CacheItem[capacity];
    }

    /**
     * Add a new item to the cache.
     * <p>
     * WARNING: will cause eviction if new item is added and the cache is over its limit.
     */
    public synchronized void addItem(CacheItem theItem) {

        // remember the array length before an existing entry is removed
        int itemsLength = items.length;

        // remove existing item with same key (if present)
        this.removeOrReplace(theItem, theItem.getKey());

        // look for a blank space to add at end
        int openSpot, evictIndex, insertIndex;
        // Because of contiguity, the first null is the first free slot.
        for (openSpot = 0; openSpot < itemsLength; openSpot++)
            if (items[openSpot] == null)
                break;
        if (openSpot < 0 || openSpot >= itemsLength)
            openSpot = itemsLength;

        // evict the oldest item only when there is no blank space
        evictIndex = (openSpot >= 0 && openSpot < itemsLength) ? -1 : 0;
        insertIndex = openSpot;

        // evict at evictIndex
        if (evictIndex >= 0 && evictIndex < openSpot) {
            // evict
            if (items[evictIndex] != null) {
                if (evictionListener != null) {
                    evictionListener.onEvicted(items[evictIndex]);
                }
                items[evictIndex] = null;
            }

            // shift over
            int i;
            // Everything shifts one slot left so the newest item lands in the last slot.
            for (i = evictIndex; i < openSpot - 1; i++)
                items[i] = items[i + 1];
            insertIndex = openSpot - 1;

            // free up the last shifted space
            if (i >= 0 && i < items.length)
                items[i] = null;
        }

        // now we have a space to put the new item
        items[insertIndex] = theItem;
        if (addListener != null) {
            addListener.onAdded(theItem);
        }
    }

    /**
     * The eviction listener also fires for an explicit removal.
     */
    public void removeItem(String key) {
        removeOrReplace(null, key);
    }

    public synchronized CacheItem getItem(String key) {
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                if (items[i] != null && items[i].getKey().equals(key)) {
                    return items[i];
                }
            }
        }
        return null;
    }

    protected synchronized void removeOrReplace(CacheItem newItem, String theKey) {
        if (items != null) {
            int oldIndex;
            for (oldIndex = 0; oldIndex < items.length; oldIndex++) {
                if (items[oldIndex] != null && items[oldIndex].getKey().equals(theKey)) {
                    break;
                }
            }

            // When the key is not found, oldIndex equals the array length and nothing changes.
            if (oldIndex >= 0 && oldIndex < items.length) {
                // Re-adding an item equal to the one already stored moves it to the newest
                // position without an eviction callback.
                if (!items[oldIndex].equals(newItem) && evictionListener != null) {
                    evictionListener.onEvicted(items[oldIndex]);
                }
                items[oldIndex] = null;
                int i;
                for (i = oldIndex; i < items.length - 1; i++) {
                    items[i] = items[i + 1];
                }

                if (i < items.length) {
                    items[i] = null;
                }
            }
        }
    }

    /**
     * Passing the capacity evicts every item.
     */
    public void trim() {
        evictOldest(capacity);
    }

    /**
     * Evicts up to i items from the oldest end and stops at the first empty slot. The survivors
     * are then moved down to index 0. Returns the number evicted.
     */
    public synchronized int evictOldest(int i) {
        int numEvicted = 0;
        if (items != null) {
            int index = 0, j = 0;
            for (; numEvicted < i && index < items.length; index++) {
                if (items[index] == null) {
                    break;
                }
                else {
                    if (evictionListener != null) {
                        evictionListener.onEvicted(items[index]);
                    }
                    items[index] = null;
                    numEvicted++;
                }
            }
            // some evictions occurred, shift entries down
            if (numEvicted > 0 && index < items.length && index >= 0 && items[index] != null) {
                for (; j < items.length && index < items.length && items[index] != null; j++, index++) {
                    items[j] = items[index];
                    items[index] = null;
                }
            }
        }
        return numEvicted;
    }

    public void setEvictionListener(EvictionListener listener) {
        evictionListener = listener;
    }

    public void setAddListener(AddListener listener) {
        this.addListener = listener;
    }
}
