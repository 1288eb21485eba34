package com.ralrerix.android.formula;

/**
 * Together with the node's group, the opcode marks an aggregate: group 14 and opcode 19.
 */
public interface OperatorView extends TreeNode {

    /**
     * get opcode
     * 
     * @return
     */
    int getOpcode();

    /**
     * set opcode
     * 
     * @param opcode
     */
    void setOpcode(int opcode);
}
