package com.ralrerix.android.formula;

/**
 * Includes static method that act on formula nodes
 */
public class NodeKinds {
    
    /**
     * check whether the node is an aggregate OperatorView
     * @param node
     * @return
     */
    public static boolean isOperatorNode(TreeNode node) {
        // The group and kind test runs first, so the cast is only reached for nodes of kind 4.
        return isTypedNode(node) && ((OperatorView) node).getOpcode() == 19; // aggregate
    }

    /**
     * check whether the node is Typed
     * @param node
     * @return
     */
    public static boolean isTypedNode(TreeNode node) {
        // A null node throws here.
        return node.getGroup() == 14
                && node.getKind() == 4;// operator
    }

}
