package com.ralrerix.android.formula;

import com.ralrerix.android.utils.xml.XmlWriter;

/**
 * A formula is represented internally as a parse tree of TreeNode. This
 * interface is to be used to manipulate the parse tree.
 */
public interface TreeNode {
    /**
     * @return The context that was used to create this node.
     */
    NodeFactory getContext();


    /**
     * @param with
     *            the node to add to the end of children
     * @return Returns true if the node was added, false otherwise.
     */
    boolean addChild(TreeNode with);

    /**
     * @param defaultType
     *            the default data type of the node
     */
    void setDefaultType(int defaultType);

    /**
     * Removes a child or all its occurences, depending on the passed in flag.
     * 
     * @param child
     *            the child node to remove
     * @param all
     *            remove all occurrences if true, otherwise only one
     */
    void removeChild(TreeNode child, boolean all);

    /**
     * Write the node and its children to the writer.
     */
    void writeTo(XmlWriter writer);

    /**
     * @param parent
     *            set the parent of node
     */
    void setParent(TreeNode parent);

    /**
     * set group
     */
    void setGroup(int group);

    /**
     * @return node kind
     */
    int getKind();

    /**
     * @return group
     */
    int getGroup();

}
