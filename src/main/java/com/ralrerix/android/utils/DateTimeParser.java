package com.ralrerix.android.utils;

import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Date;

/**
 * Parses and formats against the configured formats. When no format is set for a type, it falls
 * back to a formatter chosen by input type.
 */
public class DateTimeParser {

    /**
     * Returned for any input that cannot be parsed, including null or empty strings.
     */
    public static long INVALID_TIME = Long.MIN_VALUE;

    public enum InputType {
        INPUT_DATE,
        INPUT_TIME,
        INPUT_DATE_TIME
    }

    private LocaleFormatConfig.FormatElement dateFormat;
    private LocaleFormatConfig.FormatElement timeFormat;
    private LocaleFormatConfig.FormatElement dateTimeFormat;

    /**
     * Runs only once both parts are set. After that, setting either part to null leaves the
     * previous combined format in place. Each date input is added alone and then joined with every
     * time input: date ["d/M/yyyy"] and time ["H:mm"] give ["d/M/yyyy", "d/M/yyyy H:mm"].
     */
    private void rebuildDateTimeFormat() {
        if ((this.dateFormat == null) || (this.timeFormat == null)) {
            return;
        }

        this.dateTimeFormat = new LocaleFormatConfig.FormatElement();
        this.dateTimeFormat.setDisplayText(joinWithSpace(this.dateFormat.getDisplayText(), this.timeFormat.getDisplayText()));
        this.dateTimeFormat.setOutput(joinWithSpace(this.dateFormat.getOutput(), this.timeFormat.getOutput()));
        for (String datePattern : this.dateFormat.getInputs()) {
            this.dateTimeFormat.addInput(datePattern);
            for (String timePattern : this.timeFormat.getInputs()) {
                this.dateTimeFormat.addInput(joinWithSpace(datePattern, timePattern));
            }
        }
    }

    public String getDatePattern() {
        return this.dateFormat == null ? null : this.dateFormat.getOutput();
    }

    public String getDateTimePattern() {
        return this.dateTimeFormat == null ? null : this.dateTimeFormat.getOutput();
    }

    public String getTimePattern() {
        return this.timeFormat == null ? null : this.timeFormat.getOutput();
    }

    public void setDateFormat(LocaleFormatConfig.FormatElement dateFormat) {
        this.dateFormat = dateFormat;
        rebuildDateTimeFormat();
    }

    public void setTimeFormat(LocaleFormatConfig.FormatElement timeFormat) {
        this.timeFormat = timeFormat;
        rebuildDateTimeFormat();
    }

    private org.apache.commons.lang3.time.FastDateFormat getFormatter(InputType inputType) {
        if (inputType == null) {
            return org.apache.commons.lang3.time.FastDateFormat.getInstance();
        }
        org.apache.commons.lang3.time.FastDateFormat formatter;
        switch (inputType) {
            case INPUT_DATE:
                formatter = org.apache.commons.lang3.time.FastDateFormat.getDateInstance(2);
                break;
            case INPUT_TIME:
                formatter = org.apache.commons.lang3.time.FastDateFormat.getTimeInstance(2);
                break;
            default:
                formatter = org.apache.commons.lang3.time.FastDateFormat.getInstance();
                break;
        }
        return formatter;
    }

    /**
     * Tries each input pattern in order and returns the first full match. A configured format with
     * no inputs yields INVALID_TIME without trying the fallback formatter.
     */
    public long parseMillis(String inputString, InputType inputType) {
        if ((inputString == null) || (inputString.length() == 0)) {
            return INVALID_TIME;
        }

        LocaleFormatConfig.FormatElement format = getFormat(inputType);
        if (format == null) {
            return parseWithPattern(inputString, null, inputType);
        }

        for (String pattern : format.getInputs()) {
            long millis = parseWithPattern(inputString, pattern, inputType);
            if (millis != INVALID_TIME) {
                return millis;
            }
        }

        return INVALID_TIME;
    }

    public String formatCalendar(Calendar calendar, InputType inputType) {
        if (calendar == null) {
            return null;
        }

        Date date = calendar.getTime();
        LocaleFormatConfig.FormatElement format = getFormat(inputType);
        String pattern = format == null ? null : format.getOutput();
        return date == null ? null : formatDate(date, pattern, inputType);
    }

    private LocaleFormatConfig.FormatElement getFormat(InputType inputType) {
        if (inputType == InputType.INPUT_DATE) {
            return dateFormat;
        } else if (inputType == InputType.INPUT_TIME) {
            return timeFormat;
        } else if (inputType == InputType.INPUT_DATE_TIME) {
            return dateTimeFormat;
        }
        return null;
    }

    /**
     * A result counts only if parsing consumed the whole string, so trailing text makes it fail.
     */
    private long parseWithPattern(String inputString, String pattern, InputType inputType) {
        if ((inputString == null) || (inputString.length() == 0)) {
            return INVALID_TIME;
        }

        org.apache.commons.lang3.time.FastDateFormat formatter = pattern == null ?
            getFormatter(inputType) : org.apache.commons.lang3.time.FastDateFormat.getInstance(pattern);

        java.text.ParsePosition pos = new java.text.ParsePosition(0);
        Date date = formatter.parse(inputString, pos);

        if ((date != null) && (pos.getIndex() == inputString.length())) {
            return date.getTime();
        }

        // Applies only to the fallback date-time case. An error index at the very end means the
        // string ran out where more was expected, so it is retried as a date alone.
        if ((pattern == null) &&
            (inputType == InputType.INPUT_DATE_TIME) &&
            (pos.getErrorIndex() == inputString.length())) {
            //try to parse as date only
            org.apache.commons.lang3.time.FastDateFormat dateFormatter = org.apache.commons.lang3.time.FastDateFormat.getDateInstance(2);

            // The same ParsePosition is reused, so both its index and error index must be reset
            // before the second attempt.
            pos.setIndex(0);
            pos.setErrorIndex(-1);
            date = dateFormatter.parse(inputString, pos);

            if ((date != null) && (pos.getIndex() == inputString.length())) {
                return date.getTime();
            }
        }

        return INVALID_TIME;
    }

    private String formatDate(Date date, String pattern, InputType inputType) {
        if (date == null) {
            return null;
        }
        org.apache.commons.lang3.time.FastDateFormat formatter = (pattern != null) ?
                org.apache.commons.lang3.time.FastDateFormat.getInstance(pattern) : getFormatter(inputType);
        return formatter.format(date);
    }

    /**
     * Returns null when either side is null, so a combined format built from a part without output
     * or display text carries null there.
     */
    private String joinWithSpace(String one, String two) {
        if ((one == null) || (two == null)) {
            return null;
        }
        return String.format("%s %s", one, two);
    }
}
