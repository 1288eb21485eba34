package com.ralrerix.android.formula;

/**
 * A StringNode contains a label and a type code and writes them as a
 * constant.
 */
public interface StringNodeView extends LabelView {

}
