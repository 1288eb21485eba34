/*
 * Extends the element delegate with a font size and a numeric minimum, maximum and step.
 */
package com.ralrerix.android.ui.view.transaction;

public interface RangeDelegate extends TransactionElementDelegate {

    float getFontSize();

    double getMaxValue();

    double getMinValue();

    double getStepValue();

}
