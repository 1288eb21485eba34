package com.ralrerix.android.utils;

import android.util.Log;

import java.util.Arrays;
import java.util.Comparator;

/**
 * A cache manager that holds a bounded collection of items and manages them based on priority and use recency.
 */
public class CacheManager extends BoundedCache {
    public static interface PrioritizedItem extends CacheItem {
        // set CacheItem's prior to a specific level. the priority is used to decide an item's weight.
        // remember: bigger the number, stronger the importance.
        long getPriority();

        void setUsage(int bits);

        int getUsageBits();
    }

    /* On every use, each item's usage bits are shifted left by 1 and the used item gets a 1 in the
     * lowest bit. Only the lowest 10 bits are kept, so a use drops off after 10 later uses. When
     * sorting, the counts of set bits are compared, for example:
     * 01111
     * 11110
     */
    public static interface UsageListener {
        void onUsed(String itemKey);
    }

    public static interface ItemListener {
        void onItemAdded(PrioritizedItem item);
    }

    protected ItemListener itemListener;
    protected UsageListener usageListener;

    /**
     * This replaces the base array with a PrioritizedItem array so the casts in the sort methods
     * succeed. Adding an item of any other type throws ArrayStoreException.
     */
    public CacheManager(int initialCapacity) {
        super(initialCapacity);
        this.items = new PrioritizedItem[initialCapacity];
    }

    protected void sortItems() {
        if (this.items != null) {
            // The item array is sorted in place.
            PrioritizedItem[] nonNullItems = (PrioritizedItem[]) items;
            int j = nonNullItems.length - 1;
            // Finds the last non-null slot. An all-null array leaves an empty range.
            while (j > 0 && nonNullItems[j] == null) {
                --j;
            }
            // Ascending priority puts the least important item at index 0, which is the slot
            // addItem evicts first.
            Arrays.sort(nonNullItems, 0, nonNullItems[j] != null ? j + 1 : j,
                    new Comparator<PrioritizedItem>() {
                        @Override
                        public int compare(PrioritizedItem item1, PrioritizedItem item2) {
                            // ascending by priority
                            return (int) (item1.getPriority() - item2.getPriority());
                        }
                    });
            this.sortByPriority();
        }
    }

    /**
     * Marks an item as used so use priorities can be recalculated.
     *
     * @param itemKey key of the used item
     */
    public void markUsed(String itemKey) {
        // For example, bits 0000000101 become 0000001011 for the used item and 0000001010 for the
        // others. The mask drops uses older than ten calls.
        for (int i = 0; i < capacity; i++) {
            if (items[i] == null) {
                break;
            }
            int bits = ((PrioritizedItem) items[i]).getUsageBits();
            bits <<= 1;
            bits = bits & 1023; // keep the lowest 10 bits
            int addToBits = ((PrioritizedItem) items[i]).getKey().equals(itemKey) ? 1 : 0;
            bits += addToBits;
            ((PrioritizedItem) items[i]).setUsage(bits);
        }
        if (usageListener != null) {
            usageListener.onUsed(itemKey);
        }
        // Only ties in priority are reordered here, by usage count.
        this.sortByPriority();
        Log.d("CacheManager", "use " + itemKey);
    }

    /**
     * Use {@link #addPrioritizedItem(com.ralrerix.android.utils.CacheManager.PrioritizedItem)} instead.
     */
    @Deprecated
    @Override
    public void addItem(CacheItem theNewItem) {
        super.addItem(theNewItem);
    }

    /**
     * Adds an item to this CacheManager.
     */
    public synchronized void addPrioritizedItem(PrioritizedItem theNewItem) {
        // The listener runs before the item is inserted, so the item is not yet in the cache at
        // that point.
        if (itemListener != null) {
            itemListener.onItemAdded(theNewItem);
        }

        // Sorting before insertion makes a full cache evict the lowest-priority, least-used item.
        this.sortItems();
        super.addItem(theNewItem);

        String itemsStr = "";
        for (int i = 0; i < this.items.length; i++) {
            if (items[i] == null) {
                itemsStr += "null; ";
            }
            else {
                itemsStr += items[i].getKey();
                itemsStr += " " + "LevelPriority" + ": " + ((PrioritizedItem) items[i]).getPriority();
                itemsStr += "; LRUPriority: " + countBits(((PrioritizedItem) items[i]).getUsageBits());
                itemsStr += "; ";
            }
        }
        Log.d("CacheManager", "add " + theNewItem.getKey() + " to cache manager, current cached objects: " + itemsStr);

    }

    /**
     * Sorts the items following each position that share its priority by their usage bit count.
     */
    protected void sortByPriority() {
        // Each run of equal priority is sorted by ascending usage bit count, so among equals the
        // least used item comes first. This assumes the array is already ordered by priority.
        if (items != null) {
            PrioritizedItem[] nonNullItems = (PrioritizedItem[]) items;
            int itemCount = nonNullItems.length - 1;
            while (itemCount > 0 && nonNullItems[itemCount] == null) {
                --itemCount;
            }
            itemCount = nonNullItems[itemCount] != null ? itemCount + 1 : itemCount;

            Comparator<PrioritizedItem> comparator = new Comparator<PrioritizedItem>() {
                @Override
                public int compare(PrioritizedItem lhs, PrioritizedItem rhs) {
                    return countBits(lhs.getUsageBits()) - countBits(rhs.getUsageBits());
                }
            };

            int start = 0, nextStart, end;
            while (start < itemCount - 1) {
                nextStart = start + 1;
                end = nextStart;
                while (end < itemCount
                        && nonNullItems[end].getPriority() == nonNullItems[start].getPriority()) {
                    end++;
                }
                Arrays.sort(nonNullItems, start, end, comparator);
                start = nextStart;
            }
        }
    }

    @Override
    public PrioritizedItem getItem(String key) {
        return (PrioritizedItem) super.getItem(key);
    }

    public void setItemListener(ItemListener theItemListener) {
        this.itemListener = theItemListener;
    }

    public void setUsageListener(UsageListener theUsageListener) {
        this.usageListener = theUsageListener;
    }

    // counts the set bits
    public static int countBits(int n) {
        int counter = 0;
        while (n != 0) {
            n = n & (n - 1);
            counter++;
        }
        return counter;
    }
}
