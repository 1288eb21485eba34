/*
 * Checks a text value against the value category of its data type code. For integer and numeric
 * types the value may hold only digits, minus and the locale's separators, and it must form a
 * correctly grouped number. For date-time types it must parse fully with a locale pattern. Blank
 * input always passes. The separators are static, so any check call that has a context refreshes
 * them from the current locale for every instance.
 */
package com.ralrerix.android.data.validation;

import android.util.Log;
import android.util.SparseIntArray;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.utils.LocaleDateFormats;
import com.ralrerix.android.utils.StyleUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DataTypeValidator extends ChainedValidator {
    private int dataType;

    private static char decimalSeparator;
    private static char groupingSeparator;

    // Maps data type codes to value categories
    private static final SparseIntArray typeCodes = new SparseIntArray();
    static {
        DecimalFormatSymbols dfs = new DecimalFormat().getDecimalFormatSymbols();
        decimalSeparator = dfs.getDecimalSeparator();
        groupingSeparator = dfs.getGroupingSeparator();
        Log.d("DataTypeValidator", "decimalSeparator, thousandSeparator " + decimalSeparator + " " + groupingSeparator + "");

        for (int i = 1; i <= 2; i++)
            typeCodes.put(i, 1);

        for (int i = 3; i <= 7; i++)
            typeCodes.put(i, 2);

        for (int i = 8; i <= 10; i++)
            typeCodes.put(i, 3);

        for (int i = 11; i <= 13; i++)
            typeCodes.put(i, 4);

        for (int i = 14; i <= 16; i++)
            typeCodes.put(i, 6);

        for (int i = 21; i <= 22; i++)
            typeCodes.put(i, 2);

        typeCodes.put(-1, -1);

        typeCodes.put(23, 3);
        typeCodes.put(24, 4);

        typeCodes.put(25, 3);

        typeCodes.put(30, 5);
    }

    public DataTypeValidator(int dataType) {
        super(MstrApplication.getInstance().getApplicationContext());
        this.dataType = dataType;
        DecimalFormat.getInstance();
    }

    private boolean isInteger() {
        return typeCodes.get(dataType) == 1;
    }

    private boolean isNumeric() {
        return typeCodes.get(dataType) == 2 || typeCodes.get(dataType) == 5;
    }

    private boolean isDateTime() {
        return typeCodes.get(dataType) == 6;
    }

    @Override
    public boolean check(String value) {
        empty = value == null || value.trim().length() == 0;
        if (empty)
            return true;

        if (context != null) {
            Locale mLocale = StyleUtils.currentLocale();
            DecimalFormatSymbols dfs = new DecimalFormatSymbols(mLocale);
            decimalSeparator = dfs.getDecimalSeparator();
            groupingSeparator = new DecimalFormatSymbols(mLocale).getGroupingSeparator();
        }

        if (isInteger() || isNumeric()) {
            // The first pass only screens characters. Integers may hold digits, '-' and the
            // grouping separator, and numeric types may also hold the decimal separator, so '12a'
            // fails here with the invalid-characters message.
            String regex = "[0-9-" + (isNumeric() ? String.valueOf(decimalSeparator) : "") + groupingSeparator + "]*";
            boolean matches = value.matches(regex);
            if (!matches) {
                String chars = context.getString(isNumeric() ? StringResourceIds.A_NUMERIC_VALUE : StringResourceIds.AN_INTEGER_VALUE);
                String pattern = context.getString(StringResourceIds.THIS_FIELD_CONTAINS_INVALID_CHARACTERS);
                errorMessage = String.format(pattern, chars);
                return false;
            }
        }

        if (isInteger() || isNumeric()) {
            // The second pass checks shape, assuming ',' for grouping and '.' for decimals.
            // '1,234.5' contains ',' and matches the grouped pattern, while '12,34' fails it.
            // '-.5' matches the ungrouped pattern, but '5.' does not, because digits must follow
            // the separator.
            String pattern =
                    "^(\\-)?[0-9]{1,3}(\\" + groupingSeparator + "[0-9]{3})*" + "(\\" + decimalSeparator + "[0-9]+)?$";
            String patternWithoutGrouping =
                    "^(\\-)?[0-9]*(\\" + decimalSeparator + ")?[0-9]+$";
            boolean usingGrouping = value.contains(new String(new char[]{groupingSeparator}));
            boolean matches = value.matches(usingGrouping ? pattern : patternWithoutGrouping);

            if (!matches) {
                errorMessage = context.getString(StringResourceIds.INVALID_NUMERIC_FORMAT_ERROR);
                return false;
            }
        }

        if (isDateTime())
            return isValidDate(value);

        return true;
    }

    /**
     * Only code 14 (date pattern) and codes 15 and 16 (date-time pattern) are parsed, and any
     * other code is accepted. Parsing is strict and must consume the whole string, so an
     * out-of-range field or trailing text is refused.
     */
    public boolean isValidDate(String strDate) {
        if (strDate == null || strDate.length() == 0)
            return false;

        String pattern;

        int lcid = LocaleDateFormats.getLcid();
        switch (dataType) {
            case 14:
                pattern = LocaleDateFormats.getDatePattern(lcid);
                break;
            case 15:
            case 16:
                pattern = LocaleDateFormats.getDateTimePattern(lcid);
                break;
            default:
                pattern = null;
                break;
        }
        boolean isValid = false;
        if (pattern != null) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
            simpleDateFormat.setLenient(false);
            // Checked in UTC, which has no daylight-saving gap to refuse a wall-clock time.
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            ParsePosition pos = new ParsePosition(0);
            Date testDate = simpleDateFormat.parse(strDate, pos);
            if ((testDate == null) || (pos.getIndex() != strDate.length())) {
                errorMessage = String.format(context.getString(StringResourceIds.THIS_FIELD_CONTAINS_INVALID_CHARACTERS),
                        context.getString(StringResourceIds.A_DATE_OR_TIME_VALUE));
                return false;
            } else
                isValid = true;
        } else
            isValid = true;

        return isValid;
    }

    /**
     * Joins sameGroup's chain; dataType picks the category exactly as in the other constructor.
     */
    public DataTypeValidator(FieldValidator sameGroup, int dataType) {
        super(sameGroup, MstrApplication.getInstance().getApplicationContext());
        this.dataType = dataType;
    }
}
