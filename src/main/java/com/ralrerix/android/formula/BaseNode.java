/*
 * Shared base for formula tree nodes that holds node attributes and an ordered child list. writeTo
 * emits an "nd" element with its attributes, then each child recursively, then the subclass output
 * from writeDetails, which subclasses override. A child must come from the same factory, and
 * inserting it first removes it from the factory root's direct children.
 */
package com.ralrerix.android.formula;

import com.ralrerix.android.utils.xml.XmlWriter;

import java.util.ArrayList;

/**
 * base class to implement tree node interface
 */
public class BaseNode implements TreeNode {

    protected java.lang.String emphasisType;

    protected java.lang.String displayName;

    protected boolean independent;

    protected int dataMode;

    protected int defaultType;

    protected int group;

    protected int kind;

    /**
     * Created lazily on the first insert, so null means no children; countChildren and removeChild
     * treat null as empty.
     */
    protected ArrayList<TreeNode> children;

    /**
     * Factory that created this node; insertChild accepts only children with this same factory.
     */
    protected NodeFactory context;

    public BaseNode(NodeFactory context) {
        // dataMode starts at 1 and defaultType at -1 until setDefaultType runs; kind and group
        // stay 0 until a subclass or setter changes them.
        this.context = context;
        dataMode = 1;
        defaultType = -1;
    }
    /**
     * set datatype
     */
    @Override
    public synchronized void setDefaultType(int defaultType) {
        this.defaultType = defaultType;
    }
    
    /**
     * set group
     */
    @Override
    public synchronized void setGroup(int group) {
        this.group = group;
    }

    /**
     * get kind
     */
    @Override
    public synchronized int getKind() {
        return kind;
    }

    /**
     * get group
     */
    @Override
    public synchronized int getGroup() {
        return group;
    }

    /**
     * get context
     */
    @Override
    public NodeFactory getContext() {
        return context;
    }

    /**
     * add child to node
     */
    @Override
    public boolean addChild(TreeNode with) {
        return insertChild(with, null);
    }

    /**
     * insert child to node
     */
    public boolean insertChild(TreeNode with, TreeNode before) {
        // Checks run in order: self, then a null or foreign-factory child, then a before node that
        // must already be a child; any failure returns false with the tree unchanged.
        if (with == this) {
            // we are asked to insert ourselves!
            return false;
        }
        if (with == null || with.getContext() != context) {
            // can't add without a reference!
            return false;
        }
        int index = -1;
        if (before != null) {
            index = children == null ? -1 : children.indexOf(before);
            if (index < 0) {
                // the insert reference is not one of our children
                return false;
            }
        }
        if (children == null) {
            children = new ArrayList<TreeNode>(0);
        }
        // accept after all validations
        if (context.getRoot() != null) {
            context.getRoot().removeChild(with, true);
        }
        // Recomputed because, when this node is the root, the removal above can shift positions;
        // e.g. children [A,B,C] with insertChild(A, C) become [B,C], C is now at 1, and A goes
        // there, giving [B,A,C].
        if (before != null) {
            index = children.indexOf(before);
        }
        if (index >= 0) {
            children.add(index, with);
        } else {
            children.add(with);
        }
        // setParent does nothing in this class, so no parent link is kept unless a subclass
        // overrides it.
        with.setParent(this);
        return true;
    }

    @Override
    public void setParent(TreeNode parent) {
        /* do nothing */
    }

    @Override
    public void removeChild(TreeNode child, boolean i) {
        if (children == null) {
            return;// empty list
        }
        if (children.contains(child) == false) {
            return;// nothing found
        }
        // With i false only the first occurrence matched by equals is removed; with i true every
        // occurrence is.
        if (i == false) {// remove only one
            children.remove(child);
            return;
        }
        if (i == true) {// remove all
            for (int x = 0; x < children.size(); x++) {
                if (children.get(x).equals(child)) {
                    children.remove(x);
                    // Steps back after a removal so the element that shifted into position x is
                    // checked and not skipped.
                    x--;
                }
            }
        }
    }

    public int countChildren() {
        if (children == null) {
            return 0;
        }
        return children.size();
    }

    /*
     * concrete method that writes nd to xml
     */
    @Override
    public void writeTo(XmlWriter writer) {
        // Any exception stops the writing silently, which can leave the nd element open in the
        // writer.
        try {
            writer.addChild("nd");
            writer.attribute("nt", kind);
            writer.attribute("et", group);
            writer.attribute("dmt", dataMode);
            writer.attribute("ddt", defaultType);

            writer.attribute("disp_n", displayName);
            writer.attribute("emet", emphasisType);
            writer.attribute("is_indp", independent);

            int num = countChildren();
            if (num > 0) {
                for (int x = 0; x < num; x++) {
                    children.get(x).writeTo(writer);
                }
            }
            writeDetails(writer);
            writer.endElement();
        } catch (Exception e) {
            // nothing to do; writing error
        }
    }

    /* virtual method */
    public void writeDetails(XmlWriter writer) {
        throw new NullPointerException();
    }

}
