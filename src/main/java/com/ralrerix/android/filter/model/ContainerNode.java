/*
 * A node that holds other nodes: group-bys, sections, a layout and panel stacks keyed by string.
 * It can be updated from JSON, expanded or collapsed, and has children added as ControlGroup but
 * removed as BaseNode. Styles and attributes are looked up by name.
 */
package com.ralrerix.android.filter.model;

import com.ralrerix.android.document.CssStyles;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public interface ContainerNode extends Serializable, BaseNode {
     ItemList getGroupBys();

     boolean isLoaded();

     void applyJson(JSONObject json);

     boolean isSelectable();

     boolean removeChild(BaseNode child);

     void collapse();

     CssStyles getStyle(String key);

     boolean hasAttribute(String name);

     HashMap<String, ControlGroup> getPanelStacks();

     ControlGroup getChild(String key, int index);

     void expand();

     List<ContentNode> getSections();

     ElementGroup getLayout();

     void addChild(ControlGroup child);
}
