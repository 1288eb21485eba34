/*
 * Holds a filter node's settings read from JSON by parseNodeJson: numeric bounds, count, ids, the
 * full element list, the selected elements and their selected indexes, and function codes. The
 * same method then registers the node's key as a selector with the document model. The accessors
 * expose these fields, and setRows and setHeaders replace the selection later without reparsing.
 * isSorted combines the definition's info-window target with hasSelectedFilter, which resolves the
 * definition's target keys through the document definition. parseNodeJson has to run first,
 * because the lists stay null until then.
 */
package com.ralrerix.android.document;

import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The TableNode accessors return filter fields: function type is "ft", cal flags "calF", data set
 * id "cubeId", attribute ID "objID", search forms "formId", max and min value "max" and "min",
 * metric condition type "qt", and which function "f".
 */
class AttributeFilterNode extends BaseNode implements
        com.ralrerix.android.filter.model.TableNode
{

    private static final long serialVersionUID = 8908034995004260339L;

    /**
     * Clears and refills the list it is given, so code already holding that list sees the new
     * contents; a new list is made only when none is passed. Entries that are not JSON objects are
     * skipped, and a missing or non-array key leaves the list empty.
     */
    private List<Element2> parseElements(List<Element2> list, String key,
            JSONObject configObj)
    {
        if (list == null) {
            list = new ArrayList<Element2>();
        }

        list.clear();

        JSONArray keyArray = configObj.optJSONArray(key);
        if (keyArray != null) {
            for (int i = 0; i < keyArray.length(); ++i) {
                if (keyArray.optJSONObject(i) != null) {
                    ElementImpl elem = new ElementImpl();
                    elem.parseJson(keyArray.optJSONObject(i));
                    list.add(elem);
                }
            }
        }

        return list;
    }

    /**
     * Collects the "idx" value of each object entry and skips non-objects and objects without
     * "idx"; for example [{"idx":2},{"x":1},{"idx":5}] gives [2, 5]. Like parseElements, it reuses
     * and clears the list it is given.
     */
    private List<Integer> parseIndexes(List<Integer> list, String key,
            JSONObject configObj)
    {
        if (list == null) {
            list = new ArrayList<Integer>();
        }

        list.clear();

        JSONArray keyArray = configObj.optJSONArray(key);
        if (keyArray != null) {
            for (int i = 0; i < keyArray.length(); ++i) {
                JSONObject jObjTmp = keyArray.optJSONObject(i);
                if (jObjTmp != null && jObjTmp.has("idx")) {
                    list.add(jObjTmp.optInt("idx"));
                }
            }
        }

        return list;
    }

    /**
     * The copy is taken before clearing because rows may be the very list held in currentElements,
     * as returned by getCurrentElements; clearing first would empty the source and leave the
     * selection empty.
     */
    @Override
    public void setRows(List<Element2> rows)
    {
        // Replaces the contents but keeps the same list instance, creating one if not parsed yet.
        List<Element2> copy = new ArrayList<Element2>(rows);
        if (currentElements == null) {
            currentElements = new ArrayList<Element2>();
        }
        currentElements.clear();
        currentElements.addAll(copy);
    }

    /**
     * Each non-empty string is parsed as a decimal integer, so {"3", "", "7"} gives [3, 7]. A
     * non-numeric entry throws NumberFormatException after the earlier entries have been added. A
     * null or empty array just leaves the indexes cleared.
     */
    @Override
    public void setHeaders(String[] values)
    {
        currentElementsIndexs.clear();

        if (values == null || values.length == 0) {
            return;
        }

        for (int i = 0; i < values.length; i++) {
            if (values[i] != null && values[i].length() != 0) {
                currentElementsIndexs.add(Integer.valueOf(values[i]));
            }
        }
    }

    @Override
    public int getFunctionType()
    {
        return functionType;
    }

    @Override
    public int getCalFlags()
    {
        return calFlags;
    }

    @Override
    public String getDataSetId()
    {
        return dataSetId;
    }

    @Override
    public List<Element2> getElements()
    {
        return elements;
    }

    @Override
    public List<Element2> getCurrentElements()
    {
        return currentElements;
    }

    @Override
    public String getSearchForms()
    {
        return searchForms;
    }

    @Override
    public String getAttributeID()
    {
        return attributeID;
    }

    /**
     * NaN when the JSON had no numeric "max", because optDouble without a fallback yields NaN.
     */
    @Override
    public double getMaxValue()
    {
        return maxValue;
    }

    /**
     * Likewise NaN when "min" was absent.
     */
    @Override
    public double getMinValue()
    {
        return minValue;
    }

    @Override
    public int getCount()
    {
        return count;
    }

    @Override
    public int getMetricConditionType()
    {
        return metricConditionType;
    }

    @Override
    public boolean isSorted()
    {
        // True when the definition has a help URL, otherwise asks the linked nodes.
        boolean controlFilterByDefault = ((com.ralrerix.android.filter.model.MessageNode) nodeDef)
                .getInfowindowTarget() != null;

        // Short-circuits, so when an info-window target is set, hasSelectedFilter and its lookups
        // are skipped. nodeDef must be a MessageNode here and a ControlNode in hasSelectedFilter,
        // or the casts throw ClassCastException.
        return controlFilterByDefault || hasSelectedFilter();
    }

    /**
     * Returns a fresh int array copied from the selected indexes, or an empty array when they were
     * never parsed.
     */
    @Override
    public int[] getSpans()
    {
        if (currentElementsIndexs == null) {
            return new int[0];
        }

        return Ints.toArray(currentElementsIndexs);
    }

    @Override
    public int getWhichFunction()
    {
        return whichFunction;
    }

    private static final String ATTR_ELEMS_KEY = "elms"; // all elems
    private static final String ATTR_SELED_ELEMS_KEY = "cs"; // current
                                                             // selected elems
    private static final String ATTR_SELED_ELEMS_KEY2 = "ces"; // current
                                                               // selected elems,
                                                               // checked first

    private double minValue;
    private double maxValue;
    private int count;

    private String searchForms;

    private int metricConditionType;

    /**
     * True unless the JSON sets "nov" to true; a missing "nov" counts as false.
     */
    private boolean isValue;

    private List<Element2> elements;
    private List<Element2> currentElements;
    private List<Integer> currentElementsIndexs; // selected indexs
    private int whichFunction;
    private String attributeID;
    private int functionType;
    private String dataSetId;
    private int calFlags;

    @Override
    void parseNodeJson(JSONObject obj)
    {
        super.parseNodeJson(obj);

        minValue = obj.optDouble("min");
        maxValue = obj.optDouble("max");
        count = obj.optInt("cnt");
        attributeID = obj.optString("objID");

        metricConditionType = obj.optInt("qt");
        isValue = !obj.optBoolean("nov");

        elements = parseElements(elements, ATTR_ELEMS_KEY, obj);
        // "ces" wins over "cs" when both are present. With neither key, the null argument makes a
        // new empty list, so unlike the other branches the old instance is replaced rather than
        // cleared.
        if (obj.has(ATTR_SELED_ELEMS_KEY2)) {
            currentElements = parseElements(currentElements,
                    ATTR_SELED_ELEMS_KEY2, obj);
        } else if (obj.has(ATTR_SELED_ELEMS_KEY)) {
            currentElements = parseElements(currentElements,
                    ATTR_SELED_ELEMS_KEY, obj);
        } else {
            currentElements = parseElements(null, ATTR_SELED_ELEMS_KEY, obj);
        }

        currentElementsIndexs = parseIndexes(currentElementsIndexs,
                "selectedIndexs", obj);

        functionType = obj.optInt("ft");

        whichFunction = obj.optInt("f", -1);

        searchForms = obj.optString("formId", "");
        if (searchForms.equals("0")) {// "0" means no search form
            searchForms = "";
        }

        dataSetId = obj.optString("cubeId", "");
        calFlags = obj.optInt("calF", 0);

        // register this node with the document model
        ((DocumentModel) docModel).addSelectorKey(nodeKey);
    }

    // The first linked node of type 8 decides the result.
    private boolean hasSelectedFilter()
    {
        // Keys are resolved in list order through docDef within parentLayoutKey, and unresolved
        // keys and nodes of other orders are passed over. With no target keys, or with no order-8
        // node, the result is false.
        boolean rt = false;
        List<String> details = ((ControlNode) nodeDef).getTargetKeys();

        if (details != null) {
            int size = details.size();
            for (int i = 0; i < size; ++i) {
                String eachKey = details.get(i);

                com.ralrerix.android.filter.model.LayoutElement node = docDef
                        .getProperty(eachKey, parentLayoutKey);

                if (node != null) {
                    if (node.getOrder() == 8) {
                        rt = ((com.ralrerix.android.filter.model.InfoWindow) node).isInfoWin();
                        break;
                    }
                }
            }
        }

        return rt;
    }
}
