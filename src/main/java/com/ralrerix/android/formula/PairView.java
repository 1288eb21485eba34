package com.ralrerix.android.formula;

import com.ralrerix.android.document.ObjectIdentity;

/**
 * A pair node holds a left and a right object.
 */
interface PairView extends TreeNode {

    /**
     * Set the left value of the pair.
     * 
     * @param value
     *            - the input value
     */
    void setLeft(ObjectIdentity value);

    /**
     * Set the Right value of the pair.
     * 
     * @param value
     *            - the input value
     */
    void setRight(ObjectIdentity value);

}
