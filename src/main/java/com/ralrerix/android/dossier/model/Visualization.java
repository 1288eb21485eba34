/*
 * Describes one visualization on a page by its name and the names of the attributes and metrics it
 * uses. loadFromJson reads them from "name" and the "units" object, and toJson writes the same
 * shape back. buildItems turns the metric and attribute names into navigation items that point at
 * the owning page. The parent page must be set before buildItems runs, because each item takes the
 * page's index, full key and chapter name.
 */
package com.ralrerix.android.dossier.model;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.utils.logging.MstrLog;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class represent information about dossier visualization.
 */
public class Visualization implements Serializable
{
    private String visualizationName;

    /**
     * Stays null until loadFromJson finds an "attributes" key, so toJson and buildItems can tell
     * an absent list from an empty one.
     */
    private ArrayList<String> attributes;

    private ArrayList<String> metrics;

    private Page parent;
    
    public void setParent(Page parent)
    {
        this.parent = parent;
    }

    /**
     * A missing "name" gives an empty string. Each list is replaced only when its key exists
     * inside "units".
     */
    public void loadFromJson(JSONObject json)
    {
        if (json == null)
        {
            return;
        }

        setVisualizationName(json.optString("name"));

        JSONObject units = json.optJSONObject("units");

        if (units != null)
        {
            if (units.has("attributes"))
            {
                JSONArray attrArray = units.optJSONArray("attributes");
                attributes = new ArrayList<String>();
                for (int i = 0; i < attrArray.length(); i++)
                {
                    // Entries without a "name" are skipped, so the list can be shorter than the
                    // array.
                    if (attrArray.optJSONObject(i).has("name"))
                    {
                        attributes.add(attrArray.optJSONObject(i).optString("name"));
                    }
                }
            }

            if (units.has("metrics"))
            {
                JSONArray metricArray = units.optJSONArray("metrics");
                metrics = new ArrayList<String>();
                for (int i = 0; i < metricArray.length(); i++)
                {
                    if (metricArray.optJSONObject(i).has("name"))
                    {
                        metrics.add(metricArray.optJSONObject(i).optString("name"));
                    }
                }
            }
            
        }
    }

    public String getVisualizationName()
    {
        return visualizationName;
    }

    public void setVisualizationName(String visualizationName)
    {
        this.visualizationName = visualizationName;
    }

    /**
     * Builds navigation items for the metrics and attributes of this visualization
     * @param dossierItem dossier information
     * @param node parent navigation item
     * @param page Page information containing the visualization information
     * @return navigation items for the metrics and attributes
     */
    public ArrayList<NavigationItem> buildItems(DossierItem dossierItem, NavigationItem node, Page page)
    {
        // Metric items always come before attribute items in the result.
        ArrayList<NavigationItem> item = new ArrayList<NavigationItem>();
        String hierarchyMetric = MstrApplication.getInstance().getAppContext().getString(StringResourceIds.DOSSIER_METRIC_IN) + " " + dossierItem.getName();
        String hierarchyAttribute = MstrApplication.getInstance().getAppContext().getString(StringResourceIds.DOSSIER_ATTRIBUTE_IN) + " " + dossierItem.getName();
        if (metrics != null)
        {
            // Metrics and attributes share one builder and differ only in the type code and the
            // hierarchy label.
            item.addAll(buildItemList(6, dossierItem, node, page, metrics, hierarchyMetric));
        }
        if (attributes != null)
        {
            item.addAll(buildItemList(7, dossierItem, node, page, attributes, hierarchyAttribute));
        }

        return item;
    }

    /**
     * Builds one item per name, in list order; an empty list yields an empty result.
     */
    private ArrayList<NavigationItem> buildItemList(int type, DossierItem dossierItem, NavigationItem node, Page page, ArrayList<String> units, String hierarchy)
    {
        ArrayList<NavigationItem> item = new ArrayList<NavigationItem>();

        for (int i = 0; i < units.size(); i++)
        {
            NavigationItem itemDossierUnit = buildItem(type, dossierItem, node, page, units, hierarchy, i);
            item.add(itemDossierUnit);
        }

        return item;
    }

    /**
     * Each item carries the page's index and full key, so selecting it opens that page. The
     * chapter name is read from the page's parent, which must already be set.
     */
    private NavigationItem buildItem(int type, DossierItem dossierItem, NavigationItem node, Page page, ArrayList<String> units, String hierarchy, int i)
    {
        NavigationItem itemDossierUnit = new NavigationItem(type,
                                                            units.get(i),
                                                            dossierItem.getTargetID(),
                                                            dossierItem.getDisplayId(),
                                                            dossierItem.getProjectID(), 
                                                            dossierItem.getHostUrl(), 
                                                            dossierItem.getServerName(), 
                                                            dossierItem.getServerPort(), 
                                                            page.getIndex(),                                                             
                                                            page.getFullPageKey(),
                                                            hierarchy,
                                                            dossierItem.getName(),
                                                            page.getParent().getChapterName(),
                                                            dossierItem.getSharedByUserName(),
                                                            "", 
                                                            dossierItem.canBeViewed());
        // The parent is the node passed in by Page.buildItems, which is the visualization item's
        // own parent.
        itemDossierUnit.setParent(node);
        itemDossierUnit.setLocation(dossierItem.getUpdateDate(), dossierItem.getViewDate(), dossierItem.getSharedByTime());
        return itemDossierUnit;
    }

    /**
     * Each list is written as an array of {"name": ...} objects, matching what loadFromJson reads.
     * An empty list still produces an empty array.
     */
    public JSONObject toJson()
    {
        JSONObject json = new JSONObject();

        try
        {
            json.put("name", visualizationName);

            JSONObject units = new JSONObject();

            if (attributes != null)
            {
                JSONArray arr = new JSONArray();

                for (String string : attributes)
                {
                    JSONObject el = new JSONObject().put("name", string);
                    arr.put(el);
                }

                units.put("attributes", arr);
            }

            if (metrics != null)
            {
                JSONArray arr = new JSONArray();

                for (String string : metrics)
                {
                    JSONObject el = new JSONObject().put("name", string);
                    arr.put(el);
                }

                units.put("metrics", arr);
            }

            // "units" is omitted only when neither list exists. A JSONException is logged, and the
            // partly filled object is returned.
            if (units.length() > 0)
            {
                json.put("units", units);
            }

        }
        catch (JSONException e)
        {
            // just ignore
            MstrLog.ignoreThrowable(e);
        }

        return json;
    }
}
