/*
 * Formula node of kind 1 holding two ObjectIdentity references; its details are the left
 * identity's output followed by the right's, placed inside the nd element written by BaseNode.
 * Both sides need to be set before writing.
 */
package com.ralrerix.android.formula;

import com.ralrerix.android.document.ObjectIdentity;
import com.ralrerix.android.utils.xml.XmlWriter;

/**
 * A pair is a node with two children
 */
public class PairNode extends BaseNode implements PairView{

    ObjectIdentity left;

    ObjectIdentity right;

    public PairNode(NodeFactory context) {
        super(context);
        kind = /*NTPair*/1;
    }
    
    @Override
    public void setLeft(ObjectIdentity left) {
        this.left = left;
    }
    
    @Override
    public void setRight(ObjectIdentity right) {
        this.right = right;
    }
  
    @Override
    public void writeDetails(XmlWriter writer) {
        left.writeTo(writer);
        right.writeTo(writer);
    }
}
