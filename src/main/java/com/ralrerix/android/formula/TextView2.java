package com.ralrerix.android.formula;

/**
 * A TextNode contains a label and an optional raw text.
 */
public interface TextView2 extends LabelView {
}
