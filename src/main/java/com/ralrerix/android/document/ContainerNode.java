/*
 * Holds a node's child list and searches it. getChild and findChild look only at direct children,
 * while addChild and setAttributes recurse depth-first into children that are themselves
 * NodeContainers. findPathToKey records the keys from a matching node back up to the top-level
 * child, and addChild reports whether a node already sits somewhere in the tree.
 */
package com.ralrerix.android.document;

import android.text.TextUtils;


import com.ralrerix.android.filter.model.NodeContainer;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * This class represents a node with children nodes.
 * 
 */
class ContainerNode extends BaseNode implements NodeContainer {
    private static final long serialVersionUID = -217183611685117598L;

    protected List<com.ralrerix.android.filter.model.BaseNode> children;

    @Override
    public List<com.ralrerix.android.filter.model.BaseNode> getChildren() {
        return children;
    }

    @Override
    public com.ralrerix.android.filter.model.BaseNode getChild(int index) {
        // A missing list, an empty list, or a negative or too large index all give null rather
        // than an exception.
        if (children == null || children.size() == 0 || index < 0
                || index >= children.size()) {
            return null;
        }

        return children.get(index);
    }

    /**
     * Returns the first direct child in list order whose key equals key. An index of -1 accepts
     * any wid; otherwise wid must match too.
     */
    public com.ralrerix.android.filter.model.BaseNode findChild(String key, int index) {
        if (children == null || children.size() == 0 || key == null) {
            return null;
        }

        for (com.ralrerix.android.filter.model.BaseNode node : children) {
            if (key.equals(node.getKey())) {
                if (index == -1 || node.getWid() == index) {
                    return node;
                }
            }
        }

        return null;
    }

    @Override
    public com.ralrerix.android.filter.model.BaseNode findChild(String key) {
        return findChild(key, -1);
    }

    @Override
    public boolean addChild(com.ralrerix.android.filter.model.BaseNode node) {
        if (node == null) {
            return false;
        }

        boolean rt = false;
        List<com.ralrerix.android.filter.model.BaseNode> children = getChildren();
        for (int i = 0; (children != null && i < children.size()); ++i) {
            com.ralrerix.android.filter.model.BaseNode element = children.get(i);

            if (element != null) {
                if (element == node) {
                    rt = true;
                } else if (element instanceof NodeContainer) {
                    // search deeper
                    NodeContainer container = (NodeContainer) element;
                    rt = container.addChild(node);

                }
            }

            if (rt) { // already done!
                break;
            }
        }

        return rt;
    }

    @Override
    public boolean setAttributes(String attr, ArrayList<String> list) {
        return findPathToKey(this, attr, list);
    }

    /**
     * Keys are appended as the recursion unwinds, so the list runs from the match upward: if child
     * A holds B with the key, the list gets [B, A]. The key of model itself is not added. When
     * nothing matches, nothing is appended and the result is false.
     */
    public static boolean findPathToKey(NodeContainer model, String key,
            ArrayList<String> list) {
        if (model == null || TextUtils.isEmpty(key) || list == null) {
            return false;
        }

        boolean rt = false;
        List<com.ralrerix.android.filter.model.BaseNode> children = model.getChildren();
        for (int i = 0; (children != null && i < children.size()); ++i) {
            com.ralrerix.android.filter.model.BaseNode element = children.get(i);

            if (element != null) {
                if (key.equals(element.getKey())) {
                    rt = true;
                    list.add(key);
                } else if (element instanceof NodeContainer) {
                    // search deeper
                    NodeContainer container = (NodeContainer) element;
                    rt = container.setAttributes(key, list);

                    if (rt) {
                        list.add(element.getKey());
                    }
                }
            }

            if (rt) { // already done!
                break;
            }
        }

        return rt;
    }
}
