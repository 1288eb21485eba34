/*
 * Holds one chapter of a dossier: its name, key, filter panel stack key and two matching arrays of
 * pages and page names. The chapter is filled either from a compact JSON form, which uses short
 * keys with a long-key fallback, or from a full form. collectItems turns the chapter into
 * navigation items: first the chapter's own item, then each page's items in order. toJson writes
 * the compact form, so its output can be read back with readCompactJson. A chapter is linked to
 * its Dossier through setParent.
 */
package com.ralrerix.android.dossier.model;

import android.content.Context;
import android.text.TextUtils;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.utils.logging.MstrLog;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data structure for a dossier chapter.
 *
 */

public class Chapter implements Serializable {
    private String chapterKey;
    private String chapterName;
    private String dossierName;
    private String filtersPanelStackKey;
    /**
     * Both readers always allocate pages and pageNames together with the same length; collectItems
     * relies on this when it counts pageNames but indexes pages.
     */
    private Page[] pages;
    private String[] pageNames;
    /**
     * Set only through the package-private setParent, so only classes in this package can attach
     * the chapter to its dossier.
     */
    private Dossier parent;

    public ArrayList<NavigationItem> collectItems(DossierItem dossierItem, NavigationItem parent) {
        ArrayList<NavigationItem> items = new ArrayList<NavigationItem>();
        final StringBuilder sb = new StringBuilder();
        final MstrApplication app = MstrApplication.getInstance();
        final Context context = app.getAppContext();
        sb.append(context.getString(StringResourceIds.DOSSIER_CHAPTER_IN));
        sb.append(" ");
        sb.append(dossierItem.getName());
        String subTitle = sb.toString();
        // With no pages read yet, pageNames is null and the chapter item gets page index 0;
        // otherwise the chapter points at its first page's index.
        int pageLength = pageNames == null? 0 : pageNames.length;
        int pageIndex = pageLength == 0 ? 0 : pages[0].getIndex();
        NavigationItem chapterItem =
                new NavigationItem(2, chapterName, dossierItem.getTargetID(),
                        dossierItem.getDisplayId(), dossierItem.getProjectID(),
                        dossierItem.getHostUrl(), dossierItem.getServerName(),
                        dossierItem.getServerPort(), pageIndex, chapterKey,
                        subTitle, dossierItem.getName(), chapterName,
                        dossierItem.getOwnerName(), "", dossierItem.canBeViewed());
        chapterItem.setParent(parent);
        // The dossier's update, view and shared-by times go into the item's path, parentPath and
        // iconUrl slots, in that order.
        chapterItem.setLocation(dossierItem.getUpdateDate(),
                dossierItem.getViewDate(),
                dossierItem.getSharedByTime());
        items.add(chapterItem);
        // singlePage is true only for exactly one page: 1 page gives true, while 0 or 3 give
        // false. Each page's buildItems receives it along with this chapter item as parent.
        final boolean singlePage = pageLength == 1;
        for (int i = 0; i < pageLength; ++ i) {
            items.addAll(pages[i].buildItems(dossierItem, this, chapterItem, singlePage));
        }
        return items;
    }

    /**
     * Each short key is used when it is non-empty, otherwise the long key. optString yields an
     * empty string for a missing key, so an absent name or key ends as an empty string, not null.
     */
    public void readCompactJson(JSONObject obj) {
        if (obj == null) return;
        chapterName = obj.optString("n");
        if (TextUtils.isEmpty(chapterName))
            chapterName = obj.optString("name");
        chapterKey = obj.optString("k");
        if (TextUtils.isEmpty(chapterKey))
            chapterKey = obj.optString("key");

        // Must run before the page loop, because every Page.load receives this key. When the JSON
        // has no filtersPanelStack, the field keeps whatever an earlier call set.
        if(obj.has("filtersPanelStack")) {
            JSONObject filtersPanelStackKeyObject = obj.optJSONObject("filtersPanelStack");
            filtersPanelStackKey = filtersPanelStackKeyObject.optString("key");
        }

        JSONArray pgsArray = obj.optJSONArray("pages");
        // Without a pages array, the previous pages and names stay unchanged.
        if (pgsArray != null) {
            pages = new Page[pgsArray.length()];
            pageNames = new String[pgsArray.length()];
            for (int i=0; i<pgsArray.length(); i++) {
                Page p = new Page();
                p.setParent(this);
                p.load(pgsArray.optJSONObject(i), filtersPanelStackKey);
                pages[i] = p;
                pageNames[i] = pgsArray.optJSONObject(i).optString("n", "");
                if (TextUtils.isEmpty(pageNames[i])) {
                    pageNames[i] = pgsArray.optJSONObject(i).optString("name", "");
                }
            }
        }
    }

    /**
     * Reads only the long keys and leaves filtersPanelStackKey untouched; pages are built with
     * updateFromJson instead of load.
     */
    public void readJson(JSONObject obj) {
        if (obj == null) return;
        chapterName = obj.optString("name");
        chapterKey = obj.optString("key");

        JSONArray pgsArray = obj.optJSONArray("pages");
        if (pgsArray != null) {
            pages = new Page[pgsArray.length()];
            pageNames = new String[pgsArray.length()];
            for (int i=0; i<pgsArray.length(); i++) {
                Page p = new Page();
                p.setParent(this);
                p.updateFromJson(pgsArray.optJSONObject(i));
                pages[i] = p;
                pageNames[i] = pgsArray.optJSONObject(i).optString("name", "");
            }
        }
    }

    public String getChapterName() {
        return chapterName;
    }

    public String getFiltersPanelStackKey() {
        return filtersPanelStackKey;
    }

    public String[] getPageNames() {
        return pageNames;
    }

    public Dossier getParent() {
        return parent;
    }

    public Page[] getPages() {
        return pages;
    }

    public void setChapterKey(String chapterKey) {
        this.chapterKey = chapterKey;
    }

    public void setChapterName(String chapterName) {
        this.chapterName = chapterName;
    }

    public void setDossierName(String dossierName) {
        this.dossierName = dossierName;
    }

    void setParent(Dossier parent) {
        this.parent = parent;
    }

    public String getChapterKey() {
        return chapterKey;
    }

    /**
     * Writes the compact keys n and k. org.json drops a key whose value is null, so a null name or
     * key is simply absent from the output.
     */
    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("n", chapterName);
            obj.put("k", chapterKey);

            if(!(TextUtils.isEmpty(filtersPanelStackKey))) {
                JSONObject filtersStackKeyObj = new JSONObject();
                filtersStackKeyObj.put("key", filtersPanelStackKey);
                obj.put("filtersPanelStack", filtersStackKeyObj);
            }

            JSONArray pgsArray = new JSONArray();
            // The pages entry is always written, as an empty array when there are no pages. On a
            // JSONException the error is logged and the partly filled object is returned.
            if (pages != null && pages.length > 0) {
                for (Page p: pages) {
                    pgsArray.put(p.toJson());
                }
            }
            obj.put("pages", pgsArray);
        } catch (JSONException e) {
            MstrLog.ignoreThrowable(e);
        }
        return obj;
    }
}
