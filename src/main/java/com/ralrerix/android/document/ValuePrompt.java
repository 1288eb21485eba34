/*
 * Models a prompt answered with typed text, keeping the loaded answer beside the edited one and
 * checking edits against data-type limits and the prompt's own min/max bounds. loadJson fills the
 * answer, bounds and data type code from the prompt JSON, and getValidationInfo switches on that
 * code to call validateRange, validateInteger, validateDateTime or validateNumber. Parsing and
 * formatting share one cached DecimalFormat. getNumberFormat re-applies its pattern on every call,
 * taking it from LocaleFormatConfig when the application context exists and from private pattern
 * fields otherwise. resolveValue writes the answer, converted from input to output pattern, into a
 * "pa" XML element stored in value.
 */
package com.ralrerix.android.document;

import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.Xml;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.answers.AnswerBase;
import com.ralrerix.android.answers.AnswerBase.EntryValue;
import com.ralrerix.android.answers.AnswerBase.ValidationInfo;
import com.ralrerix.android.answers.AnswerBase.ValueError;
import com.ralrerix.android.answers.EntryFormatter;
import com.ralrerix.android.data.validation.dictionary.DataTypeNames;
import com.ralrerix.android.ui.controller.ItemList;
import com.ralrerix.android.ui.controller.TextValueController;
import com.ralrerix.android.ui.fragment.DossierFragment;
import com.ralrerix.android.ui.model.DataItem.DataItemType;
import com.ralrerix.android.utils.DateTimeParser;
import com.ralrerix.android.utils.DateTimeParser.InputType;
import com.ralrerix.android.utils.LocaleFormatConfig;
import com.ralrerix.android.utils.logging.MstrLog;

import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

class ValuePrompt extends Prompt implements EntryFormatter
{
    /**
     * Text that getRangeInfo reads as negative infinity; it ends up there as -Double.MAX_VALUE.
     */
    public static String negInfinityText = "-\u221E";
    public static String infinityText = "\u221E";

    /**
     * Shows the value on screen; resetAnswer, loadJson and setSelection push either loadedAnswer
     * or answer into it.
     */
    protected TextValueController controller = new TextValueController();
    /**
     * The current, possibly edited text that the validators and resolveValue read; resolveValue
     * turns null into "".
     */
    protected String answer;
    /**
     * Baseline text taken from the "ans" object at load time; isEditable compares against it and
     * resetAnswer restores it.
     */
    protected String loadedAnswer;
    /**
     * Prompt-defined bound kept as text, null until a JSON with "min" or "max" is loaded; it is
     * parsed with the current pattern each time a check uses it.
     */
    protected String min = null;
    protected String max = null;
    /**
     * Data type code from "datatp". getValidationInfo, reformatNumber and isStrict switch on it.
     */
    protected int dataType;
    /**
     * Single DecimalFormat shared by every parse and format call; each getNumberFormat call
     * changes its pattern, so a reference taken earlier follows whatever pattern type was
     * requested last.
     */
    protected DecimalFormat numberFormat;
    protected LocaleFormatConfig formatPatterns;

    /**
     * Format patterns used when no application context is available
     */
    private String numberInputPattern;
    /**
     * When one of these is null, getNumberFormat falls back to a fresh locale-default format
     * instead of applying a pattern.
     */
    private String numberOutputPattern;
    private String numberDisplayPattern;
    private String integerInputPattern;
    private String integerOutputPattern;
    private String integerDisplayPattern;

    /**
     * Picks which pattern getNumberFormat applies: the integer or the number family, each in an
     * input form, an output form and a display form.
     */
    protected enum PatternType
    {
        EnumPatternTypeIntegerInput,
        EnumPatternTypeIntegerOutput,
        EnumPatternTypeIntegerDisplay,
        EnumPatternTypeNumberInput,
        EnumPatternTypeNumberOutput,
        EnumPatternTypeNumberDisplay,
    }

    /**
     * Takes the shared LocaleFormatConfig instance on first use and reloads formats for this
     * prompt's locale id on every call, so results follow the current locale; it needs
     * MstrApplication.getInstance() to be non-null.
     */
    private LocaleFormatConfig getFormatter()
    {
        if (formatPatterns == null)
        {
            formatPatterns = LocaleFormatConfig.getInstance();
        }

        formatPatterns.loadFormats(getLocaleId(), MstrApplication.getInstance().getBaseContext());

        return formatPatterns;
    }

    /**
     * Decides between LocaleFormatConfig patterns and the private fallback fields; both the
     * application instance and its base context must exist.
     */
    private boolean hasContext()
    {
        return (MstrApplication.getInstance() != null && MstrApplication.getInstance().getBaseContext() != null);
    }

    @Override
    public boolean isEditable()
    {
        // Editable means the answer differs from loadedAnswer, with null and "" counting as equal.
        // Example: loaded "5" and answer "5" gives false, loaded null and answer "" gives false,
        // loaded "5" and answer "6" gives true.
        if ((TextUtils.isEmpty(loadedAnswer) && TextUtils.isEmpty(answer)) || (loadedAnswer != null && loadedAnswer.equals(answer)))
        {
            return false;
        }

        return true;
    }

    @Override
    public boolean isEnabled()
    {
        // hasAnswer comes from Prompt; the prompt is disabled only when that flag is false and the
        // answer is null or empty.
        if (!hasAnswer && (answer == null || answer.length() <= 0))
        {
            return false;
        }

        return true;
    }

    @Override
    public boolean isChanged()
    {
        // Changed status is the validity verdict, so any answer that passes getValidationInfo
        // counts, even one equal to the loaded answer.
        AnswerBase.ValidationInfo info = getValidationInfo(answer);

        return info.enabled;
    }

    @Override
    public void resetAnswer()
    {
        // answer is reset only together with the controller; with a null controller the edits are
        // kept.
        if (controller != null)
        {
            controller.setValue(loadedAnswer);
            answer = loadedAnswer;
        }
    }

    @Override
    public void loadJson(JSONObject jo)
    {
        if (jo == null)
        {
            return;
        }

        String newValue = jo.toString();
        JSONObject formerAns = new JSONObject();
        try
        {
            formerAns.put("newVaue", newValue);
        }
        catch (JSONException e)
        {
            MstrLog.ignoreThrowable(e);
        }

        super.loadJson(jo);

        // loadedAnswer keeps the loaded answer and answer tracks edits, so both start equal here.
        if (jo.has("ans"))
        {
            JSONObject jAns = jo.optJSONObject("ans");
            // optString yields "" when "text" is missing, so loadedAnswer then becomes empty
            // rather than null.
            loadedAnswer = jAns.optString("text");
            answer = loadedAnswer;
            controller.setValue(loadedAnswer);
        }

        // optInt yields 0 when "datatp" is missing; 0 falls to the default branches, so
        // getValidationInfo does no type check and reformatNumber returns null.
        dataType = jo.optInt("datatp");
        if (controller != null)
        {
            // The data type code also serves as the controller's selected index.
            controller.setSelectedIndex(dataType);
        }

        // Bounds are replaced only when their key is present, so a later load without "max" or
        // "min" keeps the earlier value.
        if (jo.has("max"))
        {
            max = jo.optString("max");
        }

        if (jo.has("min"))
        {
            min = jo.optString("min");
        }
    }

    @Override
    public String getMax()
    {
        return max;
    }

    @Override
    public ItemList<?> getController()
    {
        return controller;
    }

    @Override
    public TextValueController getTextValueController()
    {
        return controller;
    }

    @Override
    public String getSymbol()
    {
        return getPropertyValue("OffValue");
    }

    @Override
    public String getGroupSymbol()
    {
        return getPropertyValue("OnValue");
    }

    @Override
    public ValidationInfo getValidationInfo(String text)
    {
        // The validators each build their own ValidationInfo and replace this one; it survives
        // only for the early return and for unmatched codes.
        ValidationInfo info = new ValidationInfo(min, max);
        // Empty text fails only for a required prompt. For an optional one, validateRange,
        // validateNumber and validateDateTime return their default info on empty text, while
        // validateInteger still compares the length 0 against min.
        if ((text == null || text.length() == 0) && isRequired())
        {
            info.enabled = false;
            info.valueError = ValueError.EnumNoAnswerInRequired;
            return info;
        }

        if (text != null)
        {
            // the kind of check depends on the data type code
            switch (getDataType())
            {
                // Integer-only check within the int range; input such as "2.5" gets
                // EnumDecimalInInteger even though it is in range.
                case 1:
                case 22:
                    info = validateRange(text, Integer.valueOf(Integer.MIN_VALUE), Integer.valueOf(Integer.MAX_VALUE),
                            true, false);
                    break;
                case 2:
                    // Range 0 to 4294967295, compared through longValue because isLong is true, so
                    // values above Integer.MAX_VALUE still pass.
                    info = validateRange(text, Integer.valueOf(0), Long.valueOf(0xFFFFFFFFL), true, false);
                    break;
                case 3:
                case 4:
                case 6:
                    // Parsed as BigDecimal and compared with plus or minus Double.MAX_VALUE;
                    // fractions are allowed.
                    info = validateRange(text, Double.valueOf(-Double.MAX_VALUE), Double.valueOf(Double.MAX_VALUE),
                            false, true);
                    break;
                case 5:
                case 7:
                    // Compared as doubles against the float limits, so a value above
                    // Float.MAX_VALUE (about 3.4e38) gets EnumGreaterThanDataTypeMaxValue.
                    info = validateRange(text, Float.valueOf(-Float.MAX_VALUE), Float.valueOf(Float.MAX_VALUE),
                            false, false);
                    break;
                case 8:
                case 9:
                case 10:
                case 17:
                case 18:
                    // These are the same five codes for which isStrict returns true; here min and
                    // max act as limits on the text length.
                    info = validateInteger(text);
                    break;
                case 14:
                case 15:
                case 16:
                    info = validateDateTime(text);
                    break;
                case 21:
                    info = validateRange(text, Short.valueOf(Short.MIN_VALUE), Short.valueOf(Short.MAX_VALUE), true,
                            false);
                    break;
                case 30:
                    // This code has no data-type limits; only the prompt's min and max apply.
                    info = validateNumber(text);
                    break;
                case 34:
                    // BigDecimal parsing lets values beyond the long range be seen as out of range
                    // instead of being cut down to fit before the compare.
                    info = validateRange(text, Long.valueOf(Long.MIN_VALUE), Long.valueOf(Long.MAX_VALUE), true, true);
                    break;
                default:
                    break;
            }
        }
        // The type name is set on every path except the early return for a required prompt with
        // empty text.
        info.dataTypeName = DataTypeNames.typeName(getDataType());
        return info;
    }

    @Override
    public String getMin()
    {
        return min;
    }

    @Override
    public Point getOffset()
    {
        // Defaults of x = 0 and y = Integer.MAX_VALUE stand when the prompt isn't strict or a
        // bound is missing.
        Point offset = new Point(0, Integer.MAX_VALUE);
        if (isStrict())
        {
            DecimalFormat format = getNumberFormat(PatternType.EnumPatternTypeIntegerInput);
            try
            {
                if (min != null)
                {
                    // intValue truncates the parsed bound. If min parses but max then fails, x
                    // keeps the parsed min and y keeps its default.
                    offset.x = format.parse(min).intValue();
                }
                if (max != null)
                {
                    offset.y = format.parse(max).intValue();
                }
            }
            catch (ParseException e)
            {
                MstrLog.ignoreThrowable(e);
            }
        }
        return offset;
    }

    @Override
    public boolean isStrict()
    {
        int digits = getDataType();
        if (digits == 17 || digits == 18 || digits == 8 || digits == 9 || digits == 10)
        {
            return true;
        }
        return false;
    }

    @Override
    public DataItemType getType()
    {
        // A missing display style gives Unsupported before the data type is looked at.
        String ds = getPropertyValue("DisplayStyle");
        if (ds == null)
            return DataItemType.Unsupported;
        // Code 14 is always Calendar, and codes outside 6, 8, 14 and 30 are always TextBox. For 6,
        // 8 and 30 an unmatched style falls through to Unsupported. Example: code 6 with "Wheel"
        // gives Stepper, while code 8 with "Slider" gives Unsupported.
        switch (dataType)
        {
            case 8:
            case 30:
                if (ds.equals("Barcode"))
                    return DataItemType.Barcode;
                if (ds.equals("Text box"))
                    return DataItemType.TextBox;
                break;
            case 14:
                return DataItemType.Calendar;
            case 6:
                if (ds.equals("Slider"))
                    return DataItemType.Slider;
                if (ds.equals("Switch"))
                    return DataItemType.Switch;
                if (ds.equals("Stepper") || ds.equals("Wheel"))
                    return DataItemType.Stepper;
                if (ds.equals("Barcode"))
                    return DataItemType.Barcode;
                if (ds.equals("Text box"))
                    return DataItemType.TextBox;
                if (ds.equals("GeoLocation"))
                    return DataItemType.Geolocation;
                break;
            default:
                return DataItemType.TextBox;
        }
        return DataItemType.Unsupported;
    }

    @Override
    public int getDataType()
    {
        return dataType;
    }

    @Override
    void resolveValue()
    {

        try
        {
            // Builds the element <pa pt=.. did=.. tp=.. pin=..>answer</pa> from the prompt type
            // and the location fields.
            XmlSerializer st = Xml.newSerializer();
            StringWriter w = new StringWriter();
            st.setOutput(w);
            st.startDocument("UTF-8", true);
            st.startTag("", "pa");
            st.attribute("", "pt", dataPromptType + "");
            st.attribute("", "did", location.id);
            st.attribute("", "tp", location.type + "");
            st.attribute("", "pin", location.pin + "");

            // reformatNumber runs on the raw answer before null is replaced. When it returns null
            // (a non-numeric type, empty text, equal patterns or a partial parse), the raw answer
            // is written instead.
            String text = reformatNumber(answer);
            if (answer == null)
            {
                answer = "";
            }
            st.text(text == null ? answer : text);
            st.endTag("", "pa");
            st.endDocument();
            // strip the XML declaration
            value = w.toString().substring(56);
        }
        catch (Exception e)
        {
            // If serialization throws, value keeps its earlier content.
            MstrLog.ignoreThrowable(e);
        }
    }

    /**
     * Converts number text from the input pattern to the output pattern. Integer and fractional
     * codes go through convertNumber, and code 30 goes through BigDecimal to keep its precision. A
     * null result means the text should be sent unchanged.
     */
    public String reformatNumber(String from)
    {
        if (from == null || from.length() <= 0)
        {
            return null;
        }
        String inputFormat;
        String outputFormat;

        // The number-family patterns are used for every code here, integer codes included.
        if (hasContext())
        {
            LocaleFormatConfig.FormatSpec spec = getFormatter().getNumberFormat();
            inputFormat = spec.inputName;
            outputFormat = spec.outputName;
        }
        else
        {
            inputFormat = numberInputPattern;
            outputFormat = numberOutputPattern;
        }
        int dataType = getDataType();
        switch (dataType)
        {
            case 1:
            case 2:
            case 21:
            case 22:
            case 34:
                // isLong makes convertNumber format longValue, so any fraction is dropped.
                return convertNumber(from, inputFormat, outputFormat, true);
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                return convertNumber(from, inputFormat, outputFormat, false);
            case 30:
                return convertBigDecimal(from, inputFormat, outputFormat);
            default:
                break;
        }
        return null;
    }

    @Override
    public String buildDisplayText(Context context)
    {
        // Returns the same fixed English text whatever the answer holds.
        return "Invalid value input";
    }

    @Override
    public String formatValue(Number from)
    {
        return formatNumber(from, PatternType.EnumPatternTypeNumberDisplay);
    }

    /**
     * Parses the whole text into a BigDecimal with the number input pattern and parses the bounds
     * with the same format, so the compares stay in BigDecimal. max is checked only when min
     * passed.
     */
    public ValidationInfo validateNumber(String text)
    {
        ValidationInfo info = new ValidationInfo(min, max);
        if (text != null && text.length() > 0)
        {
            boolean success = true;
            DecimalFormat fmt = getNumberFormat(PatternType.EnumPatternTypeNumberInput);
            // The flag stays on the shared numberFormat, because applying a pattern does not clear
            // it; only the fresh instance made on getNumberFormat's null-pattern path starts
            // without it.
            fmt.setParseBigDecimal(true);
            Exception error = null;
            ParsePosition pos = null;
            BigDecimal value = null;
            try
            {
                pos = new ParsePosition(0);
                value = (BigDecimal) fmt.parse(text, pos);
            }
            catch (Exception e)
            {
                error = e;
                success = false;
            }
            if (success)
            {
                try
                {
                    // A partial parse fails here; for example "12abc" stops at index 2 of 5 and
                    // gets EnumInvalidNumber.
                    if (value != null && pos.getIndex() == text.length())
                    {
                        boolean withinMin = true;
                        // The cast holds because setParseBigDecimal was set on this same format
                        // before the parse.
                        if (min != null && value.compareTo((BigDecimal) fmt.parse(min)) < 0)
                        {
                            info.enabled = false;
                            info.valueError = ValueError.EnumLessThanDefinedMinValue;
                            withinMin = false;
                        }
                        if (withinMin && max != null && value.compareTo((BigDecimal) fmt.parse(max)) > 0)
                        {
                            info.enabled = false;
                            info.valueError = ValueError.EnumGreaterThanDefinedMaxValue;
                        }
                    }
                    else
                    {
                        info.enabled = false;
                        info.valueError = ValueError.EnumInvalidNumber;
                    }
                }
                catch (Exception e)
                {
                    // a bound that can't be parsed leaves the result as it is
                }
            }
            if (!success)
            {
                info.enabled = false;
                info.valueError = ValueError.EnumException;
                error.toString();
            }
        }
        return info;
    }

    /**
     * Checks the number of characters in the text, not its numeric value, against min and max.
     * Example: with min "2", max "5" and text "abcdef", the length 6 gives
     * EnumGreaterThanDefinedMaxValue. A bound that fails to parse ends the checks and leaves
     * whatever was set so far.
     */
    public ValidationInfo validateInteger(String text)
    {
        ValidationInfo info = new ValidationInfo(min, max);
        boolean success = true;
        info.visible = true;
        if (text != null)
        {
            int result = text.length();
            DecimalFormat fmt = getNumberFormat(PatternType.EnumPatternTypeIntegerInput);
            try
            {
                if (min != null && result < fmt.parse(min).longValue())
                {
                    info.enabled = false;
                    info.valueError = ValueError.EnumLessThanDefinedMinValue;
                    success = false;
                }
                if (success && max != null && result > fmt.parse(max).longValue())
                {
                    info.enabled = false;
                    info.valueError = ValueError.EnumGreaterThanDefinedMaxValue;
                    success = false;
                }
            }
            catch (ParseException e)
            {
                MstrLog.ignoreThrowable(e);
            }
        }
        return info;
    }

    /**
     * Parses the text and both bounds to milliseconds with the locale's date-time parser. Text
     * that can't be parsed gets EnumInvalidDateTime, a bound that can't be parsed is ignored, and
     * the done flag skips the max check once min has failed.
     */
    public ValidationInfo validateDateTime(String s)
    {
        ValidationInfo vi = new ValidationInfo(min, max);
        boolean done = false;
        if (s == null || s.isEmpty())
        {
            done = true;
        }
        if (!done)
        {
            DateTimeParser parser = getFormatter().getDateTimeFormats();
            final long value = parser.parseMillis(s, InputType.INPUT_DATE_TIME);
            if (value == DateTimeParser.INVALID_TIME)
            {
                vi.enabled = false;
                vi.valueError = ValueError.EnumInvalidDateTime;
                done = true;
            }
            if (!done)
            {
                if (min != null && !min.isEmpty())
                {
                    final long minValue = parser.parseMillis(min, InputType.INPUT_DATE_TIME);
                    if (minValue != DateTimeParser.INVALID_TIME && value < minValue)
                    {
                        vi.enabled = false;
                        vi.valueError = ValueError.EnumLessThanDefinedMinValue;
                        done = true;
                    }
                }
            }
            if (!done)
            {
                if (max != null && !max.isEmpty())
                {
                    final long maxValue = parser.parseMillis(max, InputType.INPUT_DATE_TIME);
                    if (maxValue != DateTimeParser.INVALID_TIME && value > maxValue)
                    {
                        vi.enabled = false;
                        vi.valueError = ValueError.EnumGreaterThanDefinedMaxValue;
                        done = true;
                    }
                }
            }
        }
        return vi;
    }

    @Override
    public String getAnswer()
    {
        return answer;
    }

    /**
     * MODE_TWO shows the loaded answer and MODE_ONE the edited one; any other mode leaves the
     * controller unchanged, and answer itself is never modified here.
     */
    @Override
    public void setSelection(int which)
    {
        if (controller != null)
        {
            if (which == DossierFragment.MODE_TWO)
            {
                controller.setValue(loadedAnswer);
            }
            else if (which == DossierFragment.MODE_ONE)
            {
                controller.setValue(answer);
            }
        }
    }

    /**
     * Runs in two stages: the data-type limits iMin and iMax first, then checkBounds against the
     * prompt's min and max only if every type check passed. isLong chooses long comparisons and
     * forbids fractions, and allowBigDecimal makes the parse return a BigDecimal.
     */
    public ValidationInfo validateRange(String text, Number iMin, Number iMax, boolean isLong,
                                        boolean allowBigDecimal)
    {
        ValidationInfo info = new ValidationInfo(min, max);
        if (text != null && text.length() > 0)
        {
            ParsePosition pos = new ParsePosition(0);
            Number num = parseNumber(text, pos, allowBigDecimal);
            // The fraction test uses doubleValue modulo 1; for "2.5" it gives 0.5, so
            // hasFractional is true.
            boolean hasFractional = num != null && ((num.doubleValue() % 1) != 0);
            boolean exceedMin = false;
            boolean exceedMax = false;

            if (num != null && pos.getIndex() == text.length())
            {
                if (allowBigDecimal)
                {
                    BigDecimal value = (BigDecimal) num;
                    if (iMin != null)
                    {
                        // new BigDecimal(double) keeps the exact binary value of the limit, so
                        // Double.MAX_VALUE converts without rounding.
                        BigDecimal iMinBD = new BigDecimal(isLong ? iMin.longValue() : iMin.doubleValue());
                        if (value.compareTo(iMinBD) < 0)
                        {
                            exceedMin = true;
                        }
                    }

                    if (!exceedMin && iMax != null)
                    {
                        BigDecimal iMaxBD = new BigDecimal(isLong ? iMax.longValue() : iMax.doubleValue());
                        if (value.compareTo(iMaxBD) > 0)
                        {
                            exceedMax = true;
                        }
                    }
                }
                else
                {
                    if (iMin != null)
                    {
                        if (isLong)
                        {
                            // longValue truncates, so 2.5 is compared as 2; the fraction itself is
                            // caught by hasFractional below.
                            if (num.longValue() < iMin.longValue())
                            {
                                exceedMin = true;
                            }
                        }
                        else
                        {
                            if (num.doubleValue() < iMin.doubleValue())
                            {
                                exceedMin = true;
                            }
                        }
                    }
                    if (!exceedMin && iMax != null)
                    {
                        if (isLong)
                        {
                            if (num.longValue() > iMax.longValue())
                            {
                                exceedMax = true;
                            }
                        }
                        else
                        {
                            if (num.doubleValue() > iMax.doubleValue())
                            {
                                exceedMax = true;
                            }
                        }
                    }
                }
            }

            // Errors are ranked as invalid or partial parse first, then below the type minimum,
            // above the type maximum, and last a fraction in an integer type.
            if (num == null || pos.getIndex() != text.length() || (isLong && hasFractional) || exceedMin || exceedMax)
            {
                info.enabled = false;
                if (num == null || pos.getIndex() != text.length())
                {
                    info.valueError = ValueError.EnumInvalidNumber;
                }
                else
                {
                    if (exceedMin)
                    {
                        info.valueError = ValueError.EnumLessThanDataTypeMinValue;
                    }
                    else if (exceedMax)
                    {
                        info.valueError = ValueError.EnumGreaterThanDataTypeMaxValue;
                    }
                    else if (isLong && hasFractional)
                    {
                        info.valueError = ValueError.EnumDecimalInInteger;
                    }
                }
            }
            else
            {
                // checkBounds sets info.enabled and, on failure, info.valueError itself; its
                // boolean result is not needed here.
                checkBounds(num, isLong, info);
            }
        }
        return info;
    }

    /**
     * Uses the number input pattern for every type, integer codes included. pos is left where
     * parsing stopped, so callers compare it with the text length to reject trailing characters.
     * Returns null for null or empty text or a null pos.
     */
    @Override
    public Number parseNumber(String text, ParsePosition pos, boolean allowBigDecimal)
    {
        Number num = null;
        if (text != null && text.length() > 0 && pos != null)
        {
            // parse with the input format
            DecimalFormat fmt = getNumberFormat(PatternType.EnumPatternTypeNumberInput);

            if (allowBigDecimal)
            {
                // The BigDecimal flag remains on the shared format for later calls until
                // getNumberFormat creates a new instance.
                fmt.setParseBigDecimal(true);
            }

            num = fmt.parse(text, pos);
        }
        return num;
    }

    @Override
    public String formatNumber(Number num)
    {
        // Formats with the same input pattern that parseNumber reads.
        return formatNumber(num, PatternType.EnumPatternTypeNumberInput);
    }

    private String formatNumber(Number num, PatternType type)
    {
        // Returns null for a null number.
        return num != null ? getNumberFormat(type).format(num) : null;
    }

    /**
     * Formats with a custom pattern using HALF_UP rounding, so pattern "0.0" turns 2.25 into 2.3
     * in a locale that uses '.'. A null, empty or rejected pattern falls back to the display
     * pattern through formatValue.
     */
    @Override
    public String formatDouble(Double d, String formatPattern)
    {
        if (formatPattern == null || formatPattern.length() == 0)
        {
            return formatValue(d);
        }

        DecimalFormat df = null;
        if (formatPattern != null && formatPattern.length() > 0)
        {
            try
            {
                df = new DecimalFormat(formatPattern);
                df.setRoundingMode(RoundingMode.HALF_UP);
            }
            catch (IllegalArgumentException e)
            {
            }
        }

        if (df == null)
        {
            return formatValue(d);
        }
        else
        {
            return df.format(d);
        }
    }

    /**
     * Returns the shared numberFormat with the chosen pattern applied. A null type, or a null
     * pattern for the type, replaces it with a fresh locale-default instance, which drops the
     * earlier pattern and the BigDecimal flag; convertNumber relies on this by passing null and
     * then applying its own patterns.
     */
    private DecimalFormat getNumberFormat(PatternType type)
    {
        if (numberFormat == null)
        {
            // The locale comes from the prompt's locale id through
            // LocaleFormatConfig.localeFromLcid.
            numberFormat = (DecimalFormat) NumberFormat.getInstance(LocaleFormatConfig.localeFromLcid(getLocaleId()));
        }

        String pattern = null;
        if (type != null)
        {
            if (hasContext())
            {
                LocaleFormatConfig format = getFormatter();
                switch (type)
                {
                    case EnumPatternTypeIntegerInput:
                        pattern = format.getIntegerFormat().inputName;
                        break;
                    case EnumPatternTypeIntegerOutput:
                        pattern = format.getIntegerFormat().outputName;
                        break;
                    case EnumPatternTypeIntegerDisplay:
                        pattern = format.getIntegerFormat().displayName;
                        break;
                    case EnumPatternTypeNumberInput:
                        pattern = format.getNumberFormat().inputName;
                        break;
                    case EnumPatternTypeNumberOutput:
                        pattern = format.getNumberFormat().outputName;
                        break;
                    case EnumPatternTypeNumberDisplay:
                        pattern = format.getNumberFormat().displayName;
                        break;
                }
            }
            else
            {
                switch (type)
                {
                    case EnumPatternTypeIntegerInput:
                        pattern = integerInputPattern;
                        break;
                    case EnumPatternTypeIntegerOutput:
                        pattern = integerOutputPattern;
                        break;
                    case EnumPatternTypeIntegerDisplay:
                        pattern = integerDisplayPattern;
                        break;
                    case EnumPatternTypeNumberInput:
                        pattern = numberInputPattern;
                        break;
                    case EnumPatternTypeNumberOutput:
                        pattern = numberOutputPattern;
                        break;
                    case EnumPatternTypeNumberDisplay:
                        pattern = numberDisplayPattern;
                        break;
                }
            }
        }

        if (pattern != null)
        {
            // A pattern that applyPattern rejects in both forms is only logged, and the format
            // keeps what it had.
            applyPattern(numberFormat, pattern);
        }
        else
        {
            numberFormat = (DecimalFormat) NumberFormat.getInstance(LocaleFormatConfig
                    .localeFromLcid(getLocaleId()));
        }

        return numberFormat;
    }

    /**
     * Parses the prompt bounds with the number input pattern and compares them as longs or
     * doubles. max is checked only after min passes. A bound that fails to parse ends the checks
     * with success still true. Example: min "10", num 7 and isLong give 7 >= 10 false, so info
     * gets EnumLessThanDefinedMinValue and enabled false.
     */
    private boolean checkBounds(Number num, boolean isLong, ValidationInfo info)
    {
        boolean success = true;
        DecimalFormat fmt = getNumberFormat(PatternType.EnumPatternTypeNumberInput);
        try
        {
            if (min != null)
            {
                Number n = fmt.parse(min);
                if (isLong)
                {
                    success = num.longValue() >= n.longValue();
                }
                else
                {
                    success = num.doubleValue() >= n.doubleValue();
                }
                if (!success && info != null)
                {
                    info.valueError = ValueError.EnumLessThanDefinedMinValue;
                }
            }
            if (success && max != null)
            {
                Number n = fmt.parse(max);
                if (isLong)
                {
                    success = num.longValue() <= n.longValue();
                }
                else
                {
                    success = num.doubleValue() <= n.doubleValue();
                }
                if (!success && info != null)
                {
                    info.valueError = ValueError.EnumGreaterThanDefinedMaxValue;
                }
            }
        }
        catch (ParseException e)
        {
            MstrLog.ignoreThrowable(e);
        }
        if (info != null)
        {
            info.enabled = success;
        }
        return success;
    }

    /**
     * Returns null, meaning keep the original text, when both patterns are null or equal. A null
     * pattern on one side is skipped by applyPattern, so the locale default stands in for it.
     * Example: input "0.00" and output "0" with isLong turn "3.75" into 3 and then "3".
     */
    private String convertNumber(String number, String inFormat, String outFormat, boolean isLong)
    {
        boolean useOriginal = ((outFormat == null && inFormat == null) || (inFormat != null && outFormat != null && inFormat
                .equals(outFormat)));
        String result = null;
        if (number != null && number.length() > 0 && !useOriginal)
        {
            DecimalFormat fmt = getNumberFormat(null);
            applyPattern(fmt, inFormat);
            ParsePosition pos = new ParsePosition(0);
            Number num = fmt.parse(number, pos);
            // When nothing parses, the index stays 0, which differs from the non-zero length, so a
            // null num is never formatted.
            if (pos.getIndex() == number.length())
            {
                applyPattern(fmt, outFormat);
                result = isLong ? fmt.format(num.longValue()) : fmt.format(num.doubleValue());
            }
        }
        return result;
    }

    /**
     * Works like convertNumber but parses to BigDecimal, so digits beyond double precision survive
     * the conversion.
     */
    private String convertBigDecimal(String text, String inFormat, String outFormat)
    {
        boolean useOriginal = ((outFormat == null && inFormat == null) || (inFormat != null && outFormat != null && inFormat
                .equals(outFormat)));
        String result = null;
        if (text != null && text.length() > 0 && !useOriginal)
        {
            DecimalFormat fmt = getNumberFormat(null);
            applyPattern(fmt, inFormat);
            fmt.setParseBigDecimal(true);
            ParsePosition pos = new ParsePosition(0);
            BigDecimal value = (BigDecimal) fmt.parse(text, pos);
            if (pos.getIndex() == text.length())
            {
                applyPattern(fmt, outFormat);
                result = fmt.format(value);
            }
        }
        return result;
    }

    /**
     * With a context it tries the pattern in non-localized form first and then in localized form;
     * without a context only the localized form is tried. Null or empty patterns are ignored.
     */
    private void applyPattern(DecimalFormat fmt, String pattern)
    {
        if (fmt != null && pattern != null && !pattern.isEmpty())
        {
            try
            {
                if (hasContext())
                {
                    boolean success = false;
                    try
                    {
                        fmt.applyPattern(pattern);
                        success = true;
                    }
                    catch (IllegalArgumentException e)
                    {
                    }

                    if (!success)
                    {
                        fmt.applyLocalizedPattern(pattern);
                    }
                }
                else
                {
                    fmt.applyLocalizedPattern(pattern);
                }
            }
            catch (IllegalArgumentException e)
            {
                MstrLog.warn("Value prompt apply pattern failed: " + e.getMessage());
            }
        }
    }

    /**
     * Maps the infinity texts and parsed numbers to a double. Null, or text that does not parse
     * completely, is disabled with 0.0, and a partial parse such as "5x" counts as not parsing.
     */
    @Override
    public EntryValue getRangeInfo(String s)
    {
        EntryValue ev = new EntryValue();
        ev.number = 0.0;
        if (s == null)
        {
            ev.enabled = false;
            return ev;
        }
        if (s.equals(infinityText))
        {
            ev.number = Double.POSITIVE_INFINITY;
        }
        else if (s.equals(negInfinityText))
        {
            ev.number = Double.NEGATIVE_INFINITY;
        }
        else
        {
            ParsePosition pos = new ParsePosition(0);
            Number num = parseNumber(s, pos, false);
            if (num == null || (pos.getIndex() != s.length()))
            {
                ev.number = 0.0;
                ev.enabled = false;
            }
            else
            {
                ev.number = num.doubleValue();
            }
        }

        // Infinite values, whether from the infinity texts or from a parse, are clamped: for
        // example infinityText becomes POSITIVE_INFINITY here and leaves as Double.MAX_VALUE.
        if (Double.isInfinite(ev.number.doubleValue()))
        {
            if (Math.signum(ev.number.doubleValue()) > 0)
            {
                ev.number = Double.MAX_VALUE;
            }
            else
            {
                ev.number = -Double.MAX_VALUE;
            }
        }

        return ev;
    }
}
