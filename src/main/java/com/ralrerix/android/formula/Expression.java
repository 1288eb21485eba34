package com.ralrerix.android.formula;

import com.ralrerix.android.document.ObjectIdentity;
import com.ralrerix.android.utils.logging.MstrLog;
import com.ralrerix.android.utils.xml.XmlWriter;

/**
 * An expression is the root of a parse tree. It also writes the tree out to
 * XML.
 */
public class Expression implements NodeFactory {

    /**
     * get the root node
     */
    @Override
    public TreeNode getRoot() {
        return root;
    }
    
    /**
     * set root
     */
    public boolean adoptRoot(TreeNode root) {
        // Only nodes created by this expression can become its root.
        if (root.getContext() != this) {
            return false;
        }
        this.root = root;
        return true;
    }
    
    @Override
    public void writeTo(XmlWriter writer) {
        try {
            writer.addChild("exp");
           
            // With no root this throws after "exp" was opened; the catch logs it, and the open
            // element makes the writer's build refuse the incomplete output.
            root.writeTo(writer);

            writer.endElement();
        } catch (Exception e) {
            MstrLog.warning("Expression", "Failed to write expression", e);
        }
    }

    /**
     * create an aggregate operator
     */
    public OperatorView createAggregate() {
        // Group 14 with opcode 19 is what NodeKinds.isOperatorNode matches, so addNode treats this
        // node as an aggregate root.
        return createOperator(/*group*/14, /*opcode*/19);
    }

    /**
     * if the type code is 14, then create text node, otherwise create
     * string node
     */
    public LabelView createNamed(String name, int typeCode) {
        // TextNode never writes a type code; any other code is written as "ddt" on a StringNode.
        if (typeCode == 14) {
            return createText(name);
        } else {
            return createStringNode(name, typeCode);
        }
    }

    /**
     * the first node becomes the root; later nodes go under an aggregate root
     */
    @Override
    public boolean addNode(TreeNode item) {
        // Nodes from another factory are refused and the tree is unchanged.
        if (item.getContext() != this) {
            return false;
        }
        // Example: add A, root is A; add B, root becomes aggregate(A, B); add C, root becomes
        // aggregate(A, B, C).
        if (this.root == null) {
            adoptRoot(item);
        } else if (NodeKinds.isOperatorNode(root)) {
            // insertChild first removes item from the root's children, so adding an existing child
            // moves it to the end.
            root.addChild(item);
        } else {
            TreeNode oldroot = root;
            TreeNode r = createAggregate();
            // The aggregate must be root before oldroot is added, so the removal pass in
            // insertChild searches the new, empty aggregate.
            adoptRoot(r);
            r.addChild(oldroot);
            r.addChild(item);
        }
        return true;
    }

    public OperatorView createOperator(int group, int opcode) {
        OperatorNode node = new OperatorNode(this);
        node.setOpcode(opcode);
        node.setGroup(group);
        return node;
    }

    /**
     * create string node with label and type code
     */
    public StringNodeView createStringNode(String str, int typeCode) {
        StringNode node = new StringNode(this);
        node.setLabel(str);
        node.setTypeCode(typeCode);
        // The type code is written twice: as the node's "ddt" and inside its "cst" element.
        node.setDefaultType(typeCode);
        return node;
    }

    /**
     * create text view with value
     */
    @Override
    public TextView2 createText(String value) {
        TextNode node = new TextNode(this);
        node.setLabel(value);
        return node;
    }

    /**
     * create paired view with left object and right object
     */
    public PairView createPair(ObjectIdentity left, ObjectIdentity right) {
        PairView node = new PairNode(this);
        node.setLeft(left);
        node.setRight(right);
        return node;
    }


    @Override
    public OperatorView createOperation(ObjectIdentity left,
            ObjectIdentity right, int opcode, int typeCode, String name) {
        
        // Group 2. A negative opcode falls back to 6. Children are always the pair first, then the
        // name.
        OperatorView op = createOperator(2, opcode < 0 ? 6 : opcode);
        PairView pair = createPair(left, right);
        LabelView nam = createNamed(name, typeCode);
        op.addChild(pair);
        op.addChild(nam);
        return op;
    }
    
    TreeNode root;
}
