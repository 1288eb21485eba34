package com.ralrerix.android.formula;

import com.ralrerix.android.document.ObjectIdentity;
import com.ralrerix.android.utils.xml.XmlWriter;

/**
 * A node factory provides methods to create objects that implement the various
 * formula tree nodes. It also provides access to the root of the tree.
 */
public interface NodeFactory {

    /**
     * get the root node
     * 
     * @return
     */
    TreeNode getRoot();

    /**
     * create OperatorView and set attributes
     * 
     * @param left
     * @param right
     * @param opcode
     * @param typeCode
     * @param name
     * @return
     */
    OperatorView createOperation(ObjectIdentity left, ObjectIdentity right,
            int opcode, int typeCode, String name);

    /**
     * create TextView2
     * 
     * @param value
     * @return
     */
    TextView2 createText(String value);

    /**
     * Write the formula to output.
     * 
     * @param writer
     */
    void writeTo(XmlWriter writer);

    /**
     * add node and set root
     * 
     * @param node
     * @return
     */
    boolean addNode(TreeNode node);
}
