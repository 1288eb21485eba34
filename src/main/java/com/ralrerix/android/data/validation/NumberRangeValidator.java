/*
 * Parses a value as a double and checks it against optional min and max bounds. Any error message
 * shows both numbers through formatNumber.
 */
package com.ralrerix.android.data.validation;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.resources.StringResourceIds;

import java.text.DecimalFormat;

public class NumberRangeValidator extends ChainedValidator {

    private Double min;
    private Double max;

    public NumberRangeValidator(Double min, Double max) {
        super(MstrApplication.getInstance().getApplicationContext());
        this.min = min;
        this.max = max;
    }

    /**
     * Keeps as many optional decimals as Double.toString produced. For 2.5 the pattern is '0.#'
     * and it prints 2.5. For 10.0 the pattern is also '0.#' and it prints 10, dropping the zero
     * fraction. The locale's decimal separator is used.
     */
    private String formatNumber(double number) {
        String original = String.valueOf(number);
        int decimalPlaces = original.length() - original.indexOf('.') - 1;
        StringBuilder format = new StringBuilder("0.");
        for (int i = 0; i < decimalPlaces; i++) {
            format.append("#");
        }
        DecimalFormat decimalFormat = new DecimalFormat(format.toString());
        return decimalFormat.format(number);
    }

    @Override
    public boolean check(String value) {
        boolean valid = true;
        try {
            // parseDouble also accepts forms such as '1e3' or surrounding whitespace, but '1,234'
            // throws and yields the not-a-number message.
            Double number = Double.parseDouble(value);
            // Double.compareTo ranks NaN above every value, so 'NaN' fails any maximum.
            if (max != null && number.compareTo(max) > 0) {
                String pattern = context.getString(StringResourceIds.NUMBER_IS_BIGGER_THAN_MAXIMUM);
                errorMessage = String.format(pattern, formatNumber(number), formatNumber(max));
                valid = false;
            }

            // If both bounds fail, the minimum's message replaces the maximum's.
            if (min != null && number.compareTo(min) < 0) {
                String pattern = context.getString(StringResourceIds.NUMBER_IS_LESS_THAN_MINIMUM);
                errorMessage = String.format(pattern, formatNumber(number), formatNumber(min));
                valid = false;
            }
        } catch (NumberFormatException e) {
            errorMessage = context.getString(StringResourceIds.NOT_A_NUMBER);
            valid = false;
        }
        return valid;
    }

    public NumberRangeValidator(FieldValidator sameGroup, Double min, Double max) {
        super(sameGroup, MstrApplication.getInstance().getApplicationContext());
        this.min = min;
        this.max = max;
    }
}
