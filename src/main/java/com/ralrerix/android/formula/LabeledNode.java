package com.ralrerix.android.formula;

/**
 * labeledNode is the base of TextNode and StringNode;
 * both have a label and a type code
 */
class LabeledNode extends BaseNode implements LabelView {
	
	protected String label;
	
	/**
	 * Stays 0 unless set; Expression.createText never sets it.
	 */
	protected int typeCode;
	
	public LabeledNode(NodeFactory contex) {
		super(contex);
	}

	@Override
	public void setLabel(String label) {
		this.label = label;
	}

	@Override
	public void setTypeCode(int typeCode) {
		this.typeCode = typeCode;
	}
	
	
}
