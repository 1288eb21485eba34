/*
 * Holds one dossier page: its name, key, message and object ids, the visualizations placed on it,
 * and optionally its page data model. load accepts either short ("n", "k") or long ("name", "key")
 * field names and builds a Visualization for each entry, while toJson writes the short names back.
 * The flat index and the parent chapter are set through package-level setters; getDossier walks
 * from that chapter up to its dossier. buildItems turns the page and its visualizations into a
 * flat list of NavigationItem entries, each linked to a parent item.
 */
package com.ralrerix.android.dossier.model;

import android.text.TextUtils;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.request.ObjectDescriptor;
import com.ralrerix.android.request.RequestListener;
import com.ralrerix.android.document.ModelFactory;
import com.ralrerix.android.filter.model.ContainerNode;
import com.ralrerix.android.filter.model.DocumentSettings;
import com.ralrerix.android.filter.model.ElementGroup;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.utils.logging.MstrLog;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class represents a dossier page with its layout information and page data.
 */
public class Page implements ObjectDescriptor, Serializable
{
    /**
     * Position in the dossier's flattened page list, assigned by Dossier.load. Every navigation
     * item built for this page or its visualizations carries it.
     */
    private int index;
    private Chapter parent;
    private String pageName;

    // k
    private String pageKey;

    // mid
    private String messageID;

    // oid - object id
    private String pageID;

    // pendingDocument value, "0" by default
    private String documentInfo = "0";

    // full page key for page key that can have suffix.
    private String fullPageKey;

    private DocumentSettings pageData;

    private Visualization[] visualizations;
    
    private RequestListener callback;

    public String getMessageId()
    {
        return messageID;
    }

    /**
     * Returns the plain page key, which Dossier writes back under "cpk" in setCurrentPage.
     */
    public String getCpk()
    {
        return pageKey;
    }

    /**
     * Looks up the section for the page data's current layout key and returns its layout group.
     * Returns null when no page data has been loaded or no section matches.
     */
    public ElementGroup getDataItem()
    {
        if (getPageData() == null)
        {
            return null;
        }

        ElementGroup layoutElementGroup = null;
        ContainerNode container = getPageData().getData().findSection(getPageData().getCurrentLayoutKey());
        if (container != null)
        {
            layoutElementGroup = container.getLayout();
        }

        return layoutElementGroup;
    }

    /**
     * Cuts at the first dash, so "K12--x" becomes "K12". A string without a dash is returned
     * unchanged, and null stays null.
     */
    public static String stripDashSuffix(String input)
    {
        int dashIndex = input != null ? input.indexOf('-') : -1;
        return dashIndex >= 0 ? input.substring(0, dashIndex) : input;
    }

    public void loadFromJson(JSONObject json)
    {
        load(json, null);
    }

    /**
     * Fields keep their previous values when their keys are absent, except messageID, which
     * becomes null. The visualizations array is replaced only when "visualizations" is present.
     */
    public void load(JSONObject json, String found)
    {
        if (json == null)
        {
            return;
        }

        JSONArray visArray = json.optJSONArray("visualizations");
        if (visArray != null)
        {
            visualizations = new Visualization[visArray.length()];
            for (int i = 0; i < visArray.length(); ++i)
            {
                Visualization visualization = new Visualization();
                visualization.loadFromJson(visArray.optJSONObject(i));
                visualization.setParent(this);
                visualizations[i] = visualization;
            }
        }

        // The long "name" is consulted only when "n" holds an empty string, or when "n" is absent
        // and no earlier name exists.
        pageName = json.optString("n", pageName);
        if (TextUtils.isEmpty(pageName))
        {
            pageName = json.optString("name", pageName);
        }
        pageKey = json.optString("k", pageKey);
        if (TextUtils.isEmpty(pageKey))
        {
            pageKey = json.optString("key", pageKey);
        }
        // For example, key "K1" with found "2" gives the full key "K1--2". A null or empty suffix
        // leaves the full key equal to the plain key.
        if (!TextUtils.isEmpty(found))
        {
            // append suffix to the page key
            fullPageKey = pageKey + "--" + found;
        }
        else
        {
            fullPageKey = pageKey;
        }
        messageID = json.optString("mid", null);

        pageID = json.optString("oid", pageID);
    }

    /**
     * Reads only the long field names. The full key keeps the raw value, while pageKey is cut at
     * its first dash: "K1--2" gives the full key "K1--2" and the page key "K1". Visualizations and
     * ids are left untouched.
     */
    public void updateFromJson(JSONObject json)
    {
        if (json == null)
        {
            return;
        }
        pageName = json.optString("name", pageName);
        pageKey = json.optString("key", pageKey);
        fullPageKey = (pageKey);
        pageKey = stripDashSuffix(pageKey);
    }

    /**
     * Writes the short names so that load can read the result back. A JSONException is logged, and
     * the partly filled object is still returned.
     */
    public JSONObject toJson()
    {
        JSONObject json = new JSONObject();

        try
        {
            json.put("n", pageName);
            json.put("k", pageKey);

            // mid and oid are optional
            if (!TextUtils.isEmpty(messageID))
            {
                json.put("mid", messageID);
            }

            if (!TextUtils.isEmpty(pageID))
            {
                json.put("oid", pageID);
            }

            if (visualizations != null)
            {
                JSONArray visArray = new JSONArray();
                for (Visualization visualization : visualizations)
                {
                    visArray.put(visualization.toJson());
                }
                json.put("visualizations", visArray);
            }
        }
        catch (JSONException e)
        {
            // Just ignore
            MstrLog.ignoreThrowable(e);
        }

        return json;
    }

    /**
     * Builds the page data model through the shared ModelFactory. Null input leaves the current
     * model in place.
     */
    public void loadPageData(JSONObject pageDataJson)
    {
        if (pageDataJson == null)
        {
            return;
        }

        pageData = ModelFactory.getInstance().createDocModel(pageDataJson);

        if (pageDataJson.has("pendingDocument"))
        {
            // Document info changes only when "pendingDocument" is present; otherwise it keeps its
            // current value, which is "0" unless set earlier.
            documentInfo = pageDataJson.optString("pendingDocument", "0");
        }
    }

    void setIndex(int pageIndex)
    {
        index = pageIndex;
    }

    void setParent(Chapter parent)
    {
        this.parent = parent;
    }

    public int getIndex()
    {
        return index;
    }

    /**
     * Returns null while the page has no parent chapter.
     */
    public Dossier getDossier()
    {
        Chapter chapter = getParent();
        return chapter != null ? chapter.getParent() : null;
    }

    public Chapter getParent()
    {
        return parent;
    }

    public String getPageName()
    {
        return pageName;
    }

    public String getPageKey()
    {
        return pageKey;
    }

    public String getPageID()
    {
        return pageID;
    }

    public DocumentSettings getPageData()
    {
        return pageData;
    }

    public String getFullPageKey()
    {
        return fullPageKey;
    }
    
    public String getDocumentInfo()
    {
        return documentInfo;
    }

    public void setCallback(RequestListener callback)
    {
        this.callback = callback;
    }

    @Override
    public int getType()
    {
        return 2;
    }

    @Override
    public RequestListener getCallback()
    {
        return callback;
    }

    @Override
    public String getId()
    {
        // The id comes from "oid", so it stays null until a load supplies that key.
        return pageID;
    }

    /**
     * When hierarchical needed such as for Page one can pass top level item
     * @param dossierItem For which item to create nodes
     * @param chapterItem Top node for page nodes
     * @param parentOfNode Page hierarchical object "card" dossiers
     * @return Page items relative given dossierItem
     */
    public ArrayList<NavigationItem> buildItems(DossierItem dossierItem, Chapter chapterItem, NavigationItem parentOfNode, boolean isCard)
    {
        ArrayList<NavigationItem> navigationItems = new ArrayList<NavigationItem>();
        // The hierarchy label is a localized prefix followed by the dossier name.
        String hierarchy = MstrApplication.getInstance().getAppContext().getString(StringResourceIds.DOSSIER_PAGE_IN) + " " + dossierItem.getName();

        NavigationItem itemDossierPage = null;

        // Card dossiers get no page item, so their visualizations attach directly to parentOfNode.
        // Otherwise the page item sits under parentOfNode and the visualizations sit under the
        // page item.
        if (!isCard)
        {
            // The page item carries the flat index and the full page key, so selecting it can open
            // this exact page.
            itemDossierPage = new NavigationItem(3,
                                                 getPageName(),
                                                 dossierItem.getTargetID(),
                                                 dossierItem.getDisplayId(),
                                                 dossierItem.getProjectID(), 
                                                 dossierItem.getHostUrl(), 
                                                 dossierItem.getServerName(), 
                                                 dossierItem.getServerPort(), 
                                                 index,                                                  
                                                 getFullPageKey(),
                                                 hierarchy,
                                                 dossierItem.getName(),
                                                 chapterItem.getChapterName(),
                                                 dossierItem.getOwnerName(),
                                                 "", 
                                                 dossierItem.canBeViewed());
            itemDossierPage.setParent(parentOfNode);
            itemDossierPage.setLocation(dossierItem.getUpdateDate(), dossierItem.getViewDate(), dossierItem.getSharedByTime());
            navigationItems.add(itemDossierPage);
        }

        if (visualizations != null)
        {
            for (int i = 0; i < visualizations.length; i++)
            {
                // The label is rebuilt with the visualization prefix. The page label is no longer
                // needed once the page item exists.
                hierarchy = MstrApplication.getInstance().getAppContext().getString(StringResourceIds.DOSSIER_VISUALIZATION_IN) + " " + dossierItem.getName();
                NavigationItem itemDossierVisualization = new NavigationItem(5,
                                                                             visualizations[i].getVisualizationName(),
                                                                             dossierItem.getTargetID(),
                                                                             dossierItem.getDisplayId(),
                                                                             dossierItem.getProjectID(), 
                                                                             dossierItem.getHostUrl(), 
                                                                             dossierItem.getServerName(), 
                                                                             dossierItem.getServerPort(), 
                                                                             index,
                                                                             getFullPageKey(),
                                                                             hierarchy,
                                                                             dossierItem.getName(),
                                                                             chapterItem.getChapterName(),
                                                                             dossierItem.getSharedByUserName(),
                                                                             "", 
                                                                             dossierItem.canBeViewed());
                // For example, a non-card page with two visualizations yields the page item, then
                // each visualization item followed by its metric and attribute items, in that
                // order.
                itemDossierVisualization.setParent(isCard ? parentOfNode : itemDossierPage);
                itemDossierVisualization.setLocation(dossierItem.getUpdateDate(), dossierItem.getViewDate(), dossierItem.getSharedByTime());
                navigationItems.add(itemDossierVisualization);
                // Visualization.buildItems receives the same parent as the visualization item, so
                // metric and attribute items become its siblings, not its children.
                navigationItems.addAll(visualizations[i].buildItems(dossierItem, isCard ? parentOfNode : itemDossierPage, this));
            }
        }

        return navigationItems;
    }
}
