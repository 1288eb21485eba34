/*
 * Holds one row of drill-link item controllers inside a section and fans group-wide events out to
 * every item, such as show, refresh, parameter updates, scroll offsets and size reloads. measure
 * computes the row's bounding box from its visible items, and the section uses that result for its
 * own size. sortItems orders the items by border style, and that order is what the section later
 * uses to insert their views. onNetworkChanged enables or disables each item according to
 * connectivity, consulting the transport's link-target cache for tappable items while offline.
 */
package com.ralrerix.android.ui.controller;

import com.ralrerix.android.MstrApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.ralrerix.android.utils.logging.MstrLog;

public class ItemGroup {
    /**
     * Items are kept in insertion order until sortItems reorders them.
     */
    protected ArrayList<DrillLinkController> items;
    protected int type;
    public float width = 0.0F;
    public float height = 0.0F;
    /**
     * The minimums start at MAX_VALUE so the first visible item sets them. The maximums start at
     * 0, so measured extents never go below zero.
     */
    public float minX = Float.MAX_VALUE;
    public float minY = Float.MAX_VALUE;
    public float maxX = 0.0F;
    public float maxY = 0.0F;

    public ItemGroup(int type) {
        this.type = type;
        this.items = new ArrayList();
    }

    /**
     * Also gives the item a back-reference to this group.
     */
    public void addItem(DrillLinkController item) {
        this.items.add(item);
        item.setParentLayout(this);
    }

    public ArrayList<DrillLinkController> getItems() {
        return this.items;
    }

    public int getType() {
        return this.type;
    }

    /**
     * Calls onShow on every item.
     */
    public void notifyItemsChanged() {
        Iterator it = this.getItems().iterator();

        while(it.hasNext()) {
            DrillLinkController ctrl = (DrillLinkController)it.next();
            ctrl.onShow();
        }

    }

    /**
     * Recomputes the bounding box over non-hidden items, using getMinWidth and getMinHeight as
     * each item's origin. For example, items at x 10 with width 50 and at x 5 with width 20 give
     * minX 5 and maxX 60, so width = 60 - 5 + 1 = 56.
     */
    public void measure() {
        this.minX = Float.MAX_VALUE;
        this.minY = Float.MAX_VALUE;
        this.maxX = 0.0F;
        this.maxY = 0.0F;

        Iterator it = this.getItems().iterator();

        while(it.hasNext()) {
            DrillLinkController item = (DrillLinkController)it.next();
            // onHide runs on every item, hidden or not, before its size is read.
            item.onHide();
            float ww = item.getWidth();
            float hh = item.getHeight();
            // A size of -1 is measured as 2
            if (ww == -1.0F) {
                ww = 2.0F;
            }

            if (hh == -1.0F) {
                hh = 2.0F;
            }

            if (!item.isHidden()) {
                this.minX = Math.min(this.minX, item.getMinWidth());
                this.minY = Math.min(this.minY, item.getMinHeight());
                this.maxX = Math.max(this.maxX, ww + item.getMinWidth());
                this.maxY = Math.max(this.maxY, hh + item.getMinHeight());
            }
        }

        // When no item was visible, minX is still MAX_VALUE. All bounds and sizes are then zeroed
        // rather than left at the sentinel.
        if (this.minX == Float.MAX_VALUE) {
            this.minX = 0.0F;
            this.minY = 0.0F;
            this.width = 0.0F;
            this.height = 0.0F;
            return;
        }

        // The +1 counts both end coordinates, so a single point measures as 1.
        this.width = this.maxX - this.minX + 1.0F;
        this.height = this.maxY - this.minY + 1.0F;
    }

    /**
     * Asks each item to reload its size.
     */
    public void onDetached() {
        Iterator it = this.getItems().iterator();

        while(it.hasNext()) {
            DrillLinkController item = (DrillLinkController)it.next();
            item.reloadSize();
        }

    }

    public void sortItems() {
        Collections.sort(this.items, new ItemGroup.PositionComparator());
    }

    /**
     * Orders items by ascending border style value.
     */
    private static class PositionComparator implements Comparator<DrillLinkController> {
        private PositionComparator() {
        }

        @Override
        public int compare(DrillLinkController lc, DrillLinkController rc) {
            return lc.getBorderStyle() - rc.getBorderStyle();
        }
    }

    /**
     * Returns null rather than throwing for an index outside the list.
     */
    public DrillLinkController getItemAt(int n) {
        return this.items != null && n >= 0 && n < this.items.size() ? this.items.get(n) : null;
    }

    public void recycleItems() {
        Iterator it = this.getItems().iterator();

        while(it.hasNext()) {
            DrillLinkController item = (DrillLinkController)it.next();
            item.refresh();
        }

    }

    /**
     * Passes the same parameter map to each item's refreshWithParams.
     */
    public void updateItems(HashMap<String, Object> params) {
        Iterator it = this.getItems().iterator();

        while(it.hasNext()) {
            DrillLinkController item = (DrillLinkController)it.next();
            item.refreshWithParams(params);
        }

    }

    /**
     * Forwards the offset to each item through onScroll.
     */
    public void setOffset(float x, float y) {
        Iterator it = this.getItems().iterator();

        while(it.hasNext()) {
            DrillLinkController item = (DrillLinkController)it.next();
            item.onScroll(x, y);
        }

    }

    /**
     * While offline, items that are not menu-tappable are disabled outright. Tappable items are
     * looked up together in the link-target cache and enabled according to the cached answer. When
     * the network is reachable again, every item is reset with setEnabledState(true, false).
     */
    public void onNetworkChanged(boolean reachable) {
        if (!reachable) {
            ArrayList<DrillLinkController> items = this.getItems();
            ArrayList<DrillLinkController> taps = new ArrayList(items.size());
            Iterator it = items.iterator();

            while(it.hasNext()) {
                DrillLinkController item = (DrillLinkController)it.next();
                if (item.isMenuTappable()) {
                    taps.add(item);
                } else {
                    item.setEnabledState(false, true);
                }
            }

            if (taps.size() > 0) {
                MstrApplication app = MstrApplication.getInstance();
                JSONArray jsArr = new JSONArray();
                Iterator tapIt = taps.iterator();

                while(tapIt.hasNext()) {
                    DrillLinkController tapItem = (DrillLinkController)tapIt.next();
                    jsArr.put(tapItem.buildRequestParams());
                }

                JSONObject jsParams = new JSONObject();

                try {
                    jsParams.put("items", jsArr);
                } catch (JSONException e) {
                    MstrLog.ignoreThrowable(e);
                }

                // The JSON text of {"items": [...]} serves as the cache key, so the same tappable
                // items in the same order produce the same key.
                String cacheKey = jsParams.toString();
                String cacheValue = app.getBinaryTransport().checkLinkTargetsCache(cacheKey, true);
                if (cacheValue != null && cacheValue.length() > 0) {
                    try {
                        JSONArray jsArr1 = new JSONArray(cacheValue);

                        // Cached booleans are matched to tappable items by position. A missing
                        // entry reads as false.
                        for(int i = 0; i < jsArr1.length(); ++i) {
                            boolean exist = jsArr1.optBoolean(i, false);
                            taps.get(i).setEnabledState(false, exist);
                        }
                    } catch (JSONException e) {
                        MstrLog.ignoreThrowable(e);
                    }
                }
            }
        } else {
            Iterator it = this.getItems().iterator();

            while(it.hasNext()) {
                DrillLinkController item = (DrillLinkController)it.next();
                item.setEnabledState(true, false);
            }
        }

    }
}
