package com.ralrerix.android.utils;

import com.ralrerix.android.utils.logging.MstrLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateReformatter {

    private static DateReformatter instance;

    private DateReformatter() {
    }

    public static DateReformatter getInstance() {
        if (instance == null) {
            instance = new DateReformatter();
        }

        return instance;
    }

    /**
     * Parses a given date string.
     *
     * @param dateString
     * @return a corresponding long value of the date,
     * or {@link DateTimeParser#INVALID_TIME} if the date is invalid.
     */
    private long parseDate(String dateString, boolean bGetDateOnly) {
        // The input is parsed with the pattern for LocaleDateFormats.getLcid(); the output below
        // uses the pattern for LocaleFormatConfig.defaultLcid.
        int lcid = LocaleDateFormats.getLcid();
        String pattern = bGetDateOnly ? LocaleDateFormats.getDatePattern(lcid) :
                LocaleDateFormats.getDateTimePattern(lcid);

        // SimpleDateFormat is lenient by default and uses the device's default locale here.
        SimpleDateFormat df = new SimpleDateFormat(pattern);
        df.setLenient(false);

        try {
            // Parsing is strict so that invalid values such as 08/33/2013 are rejected rather than
            // rolled over into another date; the result is also checked by formatting and parsing it again.
            final Date parsedDate = df.parse(dateString);

            // If the date can be parsed back from the parsed long
            // value, the given date combination is valid.
            final Date reParsedDate = df.parse(df.format(parsedDate));
            if (reParsedDate.equals(parsedDate)) {
                return parsedDate.getTime();
            }
        } catch (ParseException e) {
            MstrLog.ignoreThrowable(e);
        }

        return DateTimeParser.INVALID_TIME;
    }

    public String reformatDate(String dateString, boolean bGetDateOnly) {
        if (dateString == null || dateString.length() == 0) {
            // Null and empty input are returned unchanged.
            return dateString;
        }

        long epoch = parseDate(dateString, bGetDateOnly);
        // Unparseable input is returned unchanged, so callers can't tell from the result type
        // whether it was reformatted.
        if (epoch == DateTimeParser.INVALID_TIME) {
            // the given date string cannot be parsed.
            // that should be invalid input
            return dateString;
        } else {
            Date d = new Date(epoch);
            int preLcid = LocaleFormatConfig.defaultLcid;
            String pattern = bGetDateOnly ? LocaleDateFormats.getDatePattern(preLcid) :
                    LocaleDateFormats.getDateTimePattern(preLcid);
            // Formatting with Locale.US keeps month names and digits fixed regardless of the
            // device locale.
            SimpleDateFormat df = new SimpleDateFormat(pattern, Locale.US);
            return df.format(d);
        }
    }
}
