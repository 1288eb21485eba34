package com.ralrerix.android.ui.view.transaction;

import java.util.ArrayList;

/**
 * Supplies the limits, step, options and default that a numeric input element is built from.
 */
public interface NumericInputDelegate extends TransactionElementDelegate {

    float getFontSize();

    boolean isRequired();

    double getMaxValue();

    double getMinValue();

    double getStepValue();

    ArrayList<String> getOptionValues();

    double getDefaultNumericValue();

    boolean isEditable();

    /** Share of the slider's width, in percent, that its value label takes. */
    double getLabelWidthPercent();

}
