/*
 * A base node holding child nodes that can be reached by index or by key. Children can be added,
 * and named attribute value lists can be set.
 */
package com.ralrerix.android.filter.model;

import java.util.ArrayList;
import java.util.List;

public interface NodeContainer extends BaseNode {
     List<BaseNode> getChildren();

     BaseNode getChild(int index);

     boolean addChild(BaseNode child);

     boolean setAttributes(String name, ArrayList<String> values);

     BaseNode findChild(String key);
}
