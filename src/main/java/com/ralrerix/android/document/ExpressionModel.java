/*
 * An object reference that owns one formula Expression, created in the constructor and never
 * replaced, and writes it as its extra XML content through writeExtras.
 */
package com.ralrerix.android.document;

import com.ralrerix.android.formula.Expression;
import com.ralrerix.android.formula.NodeFactory;
import com.ralrerix.android.utils.xml.XmlWriter;

class ExpressionModel extends ObjectReference implements ExpressionHolder {

	private static final long serialVersionUID = 7904280321243557774L;

	private NodeFactory expression;

	public ExpressionModel() {
		super(1, 256);
		this.expression = new Expression();
	}

	@Override
	void writeExtras(XmlWriter writer) {
		// All extra output comes from the expression, so anything added to it shows up in the
		// serialized XML.
		this.expression.writeTo(writer);
	}

	@Override
	public NodeFactory getExpression() {
		return this.expression;
	}

}
