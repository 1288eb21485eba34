/*
 * Contract for identified objects that expose a formula node factory as their expression.
 */
package com.ralrerix.android.document;

import com.ralrerix.android.formula.NodeFactory;

public interface ExpressionHolder extends ObjectIdentity {
    NodeFactory getExpression();
}
