package com.ralrerix.android.formula;

/**
 * Shared by TextNode and StringNode; only StringNode writes its type code.
 */
interface LabelView extends TreeNode {
    /**
     * Change the label for the expression view.
     * 
     * @param label
     *            the new label
     */
    void setLabel(String label);

    /**
     * Set the type code for the label.
     * 
     * @param typeCode
     *            the type code
     */
    void setTypeCode(int typeCode);
}
