package com.ralrerix.android.ui.view.selector;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrerix.android.document.Element2;
import com.ralrerix.android.filter.model.Geometry;
import com.ralrerix.android.dossier.ui.view.IconFontTextView;
import com.ralrerix.android.resources.DimenRes;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.controller.SelectorController;
import com.ralrerix.android.utils.StyleUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

@SuppressLint({"ViewConstructor"})
public class CalendarSelector extends SelectorViewerBase
{
    // Bordered container whose rounded outline applyStyle draws; its height may also be set there.
    private View innerLayout;
    private IconFontTextView calIconText;
    private TextView specificationText;
    private TextView rangeText;
    private IconFontTextView dynamicSelectionIcon;
    // Displayed range bounds; parseDateRange and setSelection set them, and parseDateRange swaps
    // them so start is not after end.
    private Date startDate;
    private Date endDate;
    // Type of the first element, copied in loadState. Any value other than 8 makes captions show
    // times and parseDateRange copy the clock time into the offsets.
    private int selectionType;
    // Dates the dialog opens with, from elements 2 and 3 or copied from the displayed range;
    // readCustomDates keeps them ordered.
    private Date customStartDate;
    private Date customEndDate;
    // Relative offsets for each bound; a kind of 0 on both sides means a fixed range with no
    // preset.
    private DateOffset startOffset;
    private DateOffset endOffset;
    private static final org.apache.commons.lang3.time.FastDateFormat DATE_PARSER;
    // True for an inclusive (between) range, false for an excluded one. It changes the caption
    // label and adds the exclude prefix.
    private boolean isBetween;
    private Activity activity;
    private CalendarSelectionDialog calendarDialog;
    // Orientation last seen, so onConfigurationChanged only acts when it really changes.
    private int orientation;
    // Shared by every instance; the static block sets them and initView sets them again, and
    // formatDate reads them.
    public static DateFormat dateTimeFormat;
    public static DateFormat dateFormat;
    public static DateFormat timeFormat;
    // Inflated root view, returned as the content view and used as the click target for the
    // dialog.
    private View clickableView;
    
    public CalendarSelector(final Activity activity, final SelectorController c) {
        super(activity, c);
        this.activity = activity;
    }
    
    // Needs startDate, endDate and both offsets to be non-null. loadState only calls it after a
    // successful parse, and setSelection calls it after replacing null offsets.
    private void updateText() {
        final Calendar sCal = Calendar.getInstance();
        final Calendar eCal = Calendar.getInstance();
        sCal.setTime(this.startDate);
        eCal.setTime(this.endDate);
        String caption;
        // Both kinds 0 means fixed dates, so the dynamic icon is hidden and the label comes from
        // the between flag.
        if (this.startOffset.kind == 0 && this.endOffset.kind == 0) {
            this.dynamicSelectionIcon.setVisibility(View.GONE);
            // A one-day inclusive range of type 8 shows a single date with the "on a date" label
            // instead of "a - b".
            if (this.selectionType == 8 && CalendarSelectionDialog.compareCalendars(sCal, eCal) == 0 && this.isBetween) {
                caption = formatDate(this.getContext(), sCal, false);
                this.specificationText.setText(StringResourceIds.CALENDAR_ON_A_DATE);
            }
            else {
                caption = formatDate(this.getContext(), sCal, this.selectionType != 8) + " - " + formatDate(this.getContext(), eCal, (this.selectionType == 8) ? false : true);
                if (this.isBetween) {
                    this.specificationText.setText(StringResourceIds.CALENDAR_SELECTION_BETWEEN);
                }
                else {
                    this.specificationText.setText(StringResourceIds.CALENDAR_SELECTION_NOT_BETWEEN);
                }
            }
        }
        else {
            this.dynamicSelectionIcon.setVisibility(View.VISIBLE);
            // Any nonzero kind marks a relative selection. For example, start and end kinds of 3
            // with day offsets -7 and -1 give preset 6, so the label reads as the last 7 days.
            final int preset = presetOf(this.startOffset, this.endOffset);
            // A single date is shown only for type 8 with a recognised preset whose bounds fall on
            // the same day; every other case shows both ends.
            if (this.selectionType != 8 || preset == 0 || CalendarSelectionDialog.compareCalendars(sCal, eCal) != 0) {
                caption = formatDate(this.getContext(), sCal, this.selectionType != 8) + " - " + formatDate(this.getContext(), eCal, (this.selectionType == 8) ? false : true);
            }
            else {
                caption = formatDate(this.getContext(), sCal, false);
            }
            this.specificationText.setText(this.getSelectionLabel(preset));
        }
        this.rangeText.setText(caption);
    }
    
    // Must run after createContentView has bound every view field, since it touches each of them.
    private void applyStyle() {
        final Geometry geometry = this.selectorDef.getFormat();
        StyleUtils.applyTextStyleWithFlags(this.viewerController, geometry, this.rangeText, 7);
        final int textColor = this.rangeText.getCurrentTextColor();
        // The unit is pixels, which matches what getTextSize returns, so the icon is exactly the
        // size of the range text.
        this.calIconText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.rangeText.getTextSize());
        this.calIconText.setTextColor(textColor);
        StyleUtils.applyTextStyleWithFlags(this.viewerController, geometry, this.specificationText, 0);
        StyleUtils.applyTextStyleWithFlags(this.viewerController, geometry, this.dynamicSelectionIcon, 0);
        // Clearing the top bit roughly halves the alpha: an opaque 0xFF alpha becomes 0x7F, about
        // 50%, so the label and icon look dimmer than the range text.
        final int titleColor = textColor & Integer.MAX_VALUE;
        this.specificationText.setTextColor(titleColor);
        this.dynamicSelectionIcon.setTextColor(titleColor);
        final GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(this.getResources().getDimension(DimenRes.calendar_selector_inner_border_radius));
        // Shape 0 is GradientDrawable.RECTANGLE, which the corner radius set above then rounds.
        drawable.setShape(0);
        // The mask keeps the RGB and limits alpha to the 0x4C bits. An opaque text colour gives a
        // border with alpha 0x4C, about 30%.
        drawable.setStroke((int)this.getResources().getDimension(DimenRes.calendar_selector_inner_border_width), textColor & 0x4CFFFFFF);
        this.innerLayout.setBackground(drawable);
        // When the format's HeightMode is 2, the box is sized from the text, e.g. 20px text gives
        // a 100px tall box. Nothing changes if the view has no layout params yet.
        if (geometry.getLongProperty("HeightMode") == 2L) {
            final ViewGroup.LayoutParams params = this.innerLayout.getLayoutParams();
            if (params != null) {
                params.height = (int)(this.rangeText.getTextSize() * 5.0f);
            }
        }
    }
    
    private void loadState() {
        this.applyStyle();
        // option bits: 1 = between, 2 = not between, 8 = skip elements, 4 = no dialog
        final int options = this.reportModel.getCalFlags();
        // If neither bit 1 nor bit 2 is set, isBetween keeps its previous value, which starts as
        // false.
        if ((options & 0x1) != 0x0) {
            this.isBetween = true;
        }
        else if ((options & 0x2) != 0x0) {
            this.isBetween = false;
        }
        if ((options & 0x8) != 0x0) {
            return;
        }
        final List<Element2> elementsList = this.reportModel.getCurrentElements();
        // At least a start and an end element are needed; with fewer, the previous text and state
        // are left as they are.
        if (elementsList == null || elementsList.size() < 2) {
            return;
        }
        final Element2 startElement = elementsList.get(0);
        final Element2 endElement = elementsList.get(1);
        this.selectionType = startElement.getType();
        // Offsets must be parsed before parseDateRange, which writes the clock time into these
        // same objects.
        this.startOffset = parseOffset(startElement.getRawValue());
        this.endOffset = parseOffset(endElement.getRawValue());
        this.parseDateRange(startElement, endElement);
        if (this.startDate == null || this.endDate == null) {
            return;
        }
        this.updateText();
        // The dialog is wired only when the custom dates parse and option bit 4 is clear. The
        // listener reads the fields at tap time, so it uses the latest range.
        if (this.readCustomDates(elementsList) && (options & 0x4) == 0x0) {
            // Takes the flag from the options, not from isBetween, so a model with neither bit set
            // opens the dialog in its not-between mode.
            final boolean between = (options & 0x1) != 0x0;
            this.clickableView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    CalendarSelector.this.calendarDialog = new CalendarSelectionDialog(activity, CalendarSelector.this.startDate, CalendarSelector.this.endDate, CalendarSelector.this, CalendarSelector.this.selectionType != 8, !between, CalendarSelector.this.rangeText.getText());
                    CalendarSelector.this.calendarDialog.setInitialDates(CalendarSelector.this.customStartDate, CalendarSelector.this.customEndDate);
                    CalendarSelector.this.calendarDialog.setInitialInfos(CalendarSelector.this.startOffset, CalendarSelector.this.endOffset);
                    CalendarSelector.this.calendarDialog.show();
                }
            });
        }
    }
    
    // Rotating while the dialog is open asks it to re-attach its layout listener so it can lay out
    // again for the new orientation.
    @Override
    protected void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (this.orientation != newConfig.orientation) {
            if (this.calendarDialog != null) {
                this.calendarDialog.attachLayoutListener();
            }
            this.orientation = newConfig.orientation;
        }
    }
    
    // Dismisses any dialog opened from this view so it does not stay on screen after the view
    // leaves its window.
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.calendarDialog != null) {
            this.calendarDialog.dismiss();
        }
    }
    
    // Elements 2 and 3, when present, hold the dialog's starting dates in the DATE_PARSER format.
    // A parse failure returns false, and loadState then skips the click listener.
    private boolean readCustomDates(final List<Element2> elementsList) {
        if (elementsList.size() >= 4) {
            try {
                this.customStartDate = CalendarSelector.DATE_PARSER.parse(elementsList.get(2).getName());
                this.customEndDate = CalendarSelector.DATE_PARSER.parse(elementsList.get(3).getName());
            }
            catch (ParseException e) {
                return false;
            }
        }
        else {
            // Clones give the dialog separate Date objects, so changing one does not change
            // startDate or endDate.
            this.customStartDate = (Date)this.startDate.clone();
            this.customEndDate = (Date)this.endDate.clone();
        }
        if (this.customStartDate.after(this.customEndDate)) {
            final Date temp = this.customStartDate;
            this.customStartDate = this.customEndDate;
            this.customEndDate = temp;
        }
        return true;
    }
    
    // Maps a presetOf code to a label. Counts use integer division, so a start day offset of -10
    // under code 7 gives 10 / 7 = 1 and the "last 1 week" text.
    private String getSelectionLabel(final int type) {
        String labelName = "";
        switch (type) {
            case 0: {
                // Code 0 returns the plain between or not-between label, so the exclude prefix
                // added at the end never applies to it.
                return this.getResources().getString(this.isBetween ? StringResourceIds.CALENDAR_SELECTION_BETWEEN : StringResourceIds.CALENDAR_SELECTION_NOT_BETWEEN);
            }
            case 1: {
                labelName = this.getResources().getString(StringResourceIds.TODAY);
                break;
            }
            case 2: {
                labelName = this.getResources().getString(StringResourceIds.YESTERDAY);
                break;
            }
            case 3: {
                labelName = this.getResources().getString(StringResourceIds.MTD);
                break;
            }
            case 4: {
                labelName = this.getResources().getString(StringResourceIds.QTD);
                break;
            }
            case 5: {
                labelName = this.getResources().getString(StringResourceIds.YTD);
                break;
            }
            case 6: {
                // Past presets keep negative offsets on the start bound, so the sign is flipped; a
                // day offset of -7 gives "last 7 days".
                if (-this.startOffset.dayOffset == 1) {
                    labelName = this.getResources().getString(StringResourceIds.LAST_1_DAY);
                    break;
                }
                labelName = this.getResources().getString(StringResourceIds.LAST_N_DAYS, new Object[] { -this.startOffset.dayOffset });
                break;
            }
            case 7: {
                if (-this.startOffset.dayOffset / 7 == 1) {
                    labelName = this.getResources().getString(StringResourceIds.LAST_1_WEEK);
                    break;
                }
                labelName = this.getResources().getString(StringResourceIds.LAST_N_WEEKS, new Object[] { -this.startOffset.dayOffset / 7 });
                break;
            }
            case 8: {
                if (-this.startOffset.monthOffset == 1) {
                    labelName = this.getResources().getString(StringResourceIds.LAST_1_MONTH);
                    break;
                }
                labelName = this.getResources().getString(StringResourceIds.LAST_N_MONTH, new Object[] { -this.startOffset.monthOffset });
                break;
            }
            case 9: {
                if (-this.startOffset.monthOffset / 3 == 1) {
                    labelName = this.getResources().getString(StringResourceIds.LAST_1_QUARTER);
                    break;
                }
                labelName = this.getResources().getString(StringResourceIds.LAST_N_QUARTERS, new Object[] { -this.startOffset.monthOffset / 3 });
                break;
            }
            case 10: {
                if (-this.startOffset.monthOffset / 12 == 1) {
                    labelName = this.getResources().getString(StringResourceIds.LAST_1_YEAR);
                    break;
                }
                labelName = this.getResources().getString(StringResourceIds.LAST_N_YEARS, new Object[] { -this.startOffset.monthOffset / 12 });
                break;
            }
            case 11: {
                // Future presets read the end bound, whose offsets are already positive.
                if (this.endOffset.dayOffset == 1) {
                    labelName = this.getResources().getString(StringResourceIds.NEXT_1_DAY);
                    break;
                }
                labelName = this.getResources().getString(StringResourceIds.NEXT_N_DAYS, new Object[] { this.endOffset.dayOffset });
                break;
            }
            case 12: {
                if (this.endOffset.dayOffset / 7 == 1) {
                    labelName = this.getResources().getString(StringResourceIds.NEXT_1_WEEK);
                    break;
                }
                labelName = this.getResources().getString(StringResourceIds.NEXT_N_WEEKS, new Object[] { this.endOffset.dayOffset / 7 });
                break;
            }
            case 13: {
                if (this.endOffset.monthOffset == 1) {
                    labelName = this.getResources().getString(StringResourceIds.NEXT_1_MONTH);
                    break;
                }
                labelName = this.getResources().getString(StringResourceIds.NEXT_N_MONTHS, new Object[] { this.endOffset.monthOffset });
                break;
            }
            case 14: {
                if (this.endOffset.monthOffset / 3 == 1) {
                    labelName = this.getResources().getString(StringResourceIds.NEXT_1_QUARTER);
                    break;
                }
                labelName = this.getResources().getString(StringResourceIds.NEXT_N_QUARTERS, new Object[] { this.endOffset.monthOffset / 3 });
                break;
            }
            case 15: {
                if (this.endOffset.monthOffset / 12 == 1) {
                    labelName = this.getResources().getString(StringResourceIds.NEXT_1_YEAR);
                    break;
                }
                labelName = this.getResources().getString(StringResourceIds.NEXT_N_YEARS, new Object[] { this.endOffset.monthOffset / 12 });
                break;
            }
        }
        // Excluded ranges put the exclude label and a space in front, e.g. an excluded "today".
        if (!this.isBetween) {
            labelName = this.getResources().getString(StringResourceIds.CAL_RANGE_EXCLUDE) + " " + labelName;
        }
        return labelName;
    }
    
    @Override
    protected void initView() {
        CalendarSelector.dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        CalendarSelector.dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
        CalendarSelector.timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
        super.initView();
    }
    
    @Override
    protected View createContentView() {
        // Inflated without attaching to this view, because the base class attaches the returned
        // view itself.
        this.clickableView = LayoutInflater.from(this.context).inflate(LayoutRes.calendar_selector_document_view, this, false);
        this.specificationText = (TextView)this.clickableView.findViewById(ViewIds.specification_text);
        this.innerLayout = this.clickableView.findViewById(ViewIds.inner_layout);
        this.calIconText = (IconFontTextView)this.clickableView.findViewById(ViewIds.cal_icon_text);
        this.dynamicSelectionIcon = (IconFontTextView)this.clickableView.findViewById(ViewIds.dynamic_selection_icon);
        this.rangeText = (TextView)this.clickableView.findViewById(ViewIds.range_text);
        // Runs only after every view field is bound, since applyStyle and updateText use them.
        this.loadState();
        this.orientation = this.getResources().getConfiguration().orientation;
        return this.clickableView;
    }
    
    // If either name fails to parse, it returns early and leaves any date not yet assigned at its
    // earlier value; loadState checks for null afterwards.
    private void parseDateRange(final Element2 startElement, final Element2 endElement) {
        try {
            this.startDate = CalendarSelector.DATE_PARSER.parse(startElement.getName());
            this.endDate = CalendarSelector.DATE_PARSER.parse(endElement.getName());
        }
        catch (ParseException e) {
            return;
        }
        // For timed types, the hour, minute and second of each bound go into its offset, so they
        // appear in the string setSelection sends.
        if (this.selectionType != 8) {
            final Calendar instance = Calendar.getInstance();
            instance.setTime(this.startDate);
            this.startOffset.hour = instance.get(Calendar.HOUR_OF_DAY);
            this.startOffset.minute = instance.get(Calendar.MINUTE);
            this.startOffset.second = instance.get(Calendar.SECOND);
            instance.setTime(this.endDate);
            this.endOffset.hour = instance.get(Calendar.HOUR_OF_DAY);
            this.endOffset.minute = instance.get(Calendar.MINUTE);
            this.endOffset.second = instance.get(Calendar.SECOND);
        }
        // Swaps the bounds so startDate is never after endDate for the caption and the dialog.
        if (this.startDate.after(this.endDate)) {
            final Date temp = this.startDate;
            this.startDate = this.endDate;
            this.endDate = temp;
        }
    }
    
    // Reads ten colon-separated ints in DateOffset field order, e.g. "3:-7:0:0:0:0:0:0:0:0" gives
    // kind 3 and day offset -7. Null or non-matching text gives all zeros, which means kind 0.
    static DateOffset parseOffset(final String s) {
        final DateOffset info = new DateOffset();
        if (s == null) {
            return info;
        }
        // The first field must be non-negative digits; the other nine may carry a leading minus
        // sign.
        if (s.matches("\\d+:-?\\d+:-?\\d+:-?\\d+:-?\\d+:-?\\d+:-?\\d+:-?\\d+:-?\\d+:-?\\d+")) {
            final String[] numStrs = s.split(":");
            if (numStrs.length == 10) {
                try {
                    info.kind = Integer.parseInt(numStrs[0]);
                    info.dayOffset = Integer.parseInt(numStrs[1]);
                    info.monthOffset = Integer.parseInt(numStrs[2]);
                    info.unitCode = Integer.parseInt(numStrs[3]);
                    info.amount = Integer.parseInt(numStrs[4]);
                    info.step = Integer.parseInt(numStrs[5]);
                    info.flag = Integer.parseInt(numStrs[6]);
                    info.hour = Integer.parseInt(numStrs[7]);
                    info.minute = Integer.parseInt(numStrs[8]);
                    info.second = Integer.parseInt(numStrs[9]);
                    info.normalize();
                }
                catch (NumberFormatException e) {
                    info.clear();
                }
            }
        }
        return info;
    }
    
    // Does not reorder the bounds, so callers must pass start before end. A null offset becomes a
    // zero offset here, but it is still sent as an empty string because the parameters go to
    // offsetToString.
    void setSelection(final Calendar startCal, final Calendar endCal, final DateOffset startOffset, final DateOffset endOffset) {
        this.startDate = startCal.getTime();
        this.endDate = endCal.getTime();
        this.startOffset = ((startOffset != null) ? startOffset : new DateOffset());
        this.endOffset = ((endOffset != null) ? endOffset : new DateOffset());
        final String startData = CalendarSelector.DATE_PARSER.format(this.startDate);
        final String endData = CalendarSelector.DATE_PARSER.format(this.endDate);
        this.updateText();
        final String data = startData + '\u001e' + endData + '\u001e' + this.selectionType + '\u001e' + this.offsetToString(startOffset) + '\u001e' + this.offsetToString(endOffset);
        this.dispatchPopupAnchor(this.selectorDef, data, null);
    }
    
    // Adds the today or yesterday label after the medium date when cal falls on that day. When
    // includeTime is true, a space and the short time follow; otherwise the plain date or
    // date-time format is used.
    static String formatDate(final Context context, final Calendar cal, final boolean includeTime) {
        final Calendar today = Calendar.getInstance();
        final Calendar yesterday = Calendar.getInstance();
        // Yesterday is exactly 24 hours (86,400,000 ms) before now, then compared by year, month
        // and day of month.
        yesterday.setTimeInMillis(yesterday.getTimeInMillis() - 86400000L);
        String ret;
        if (today.get(Calendar.YEAR) == cal.get(Calendar.YEAR) && today.get(Calendar.MONTH) == cal.get(Calendar.MONTH) && today.get(Calendar.DATE) == cal.get(Calendar.DATE)) {
            if (includeTime) {
                ret = CalendarSelector.dateFormat.format(cal.getTime()) + context.getString(StringResourceIds.CALENDAR_TODAY_LABEL) + " " + CalendarSelector.timeFormat.format(cal.getTime());
            }
            else {
                ret = CalendarSelector.dateFormat.format(cal.getTime()) + context.getString(StringResourceIds.CALENDAR_TODAY_LABEL);
            }
        }
        else if (yesterday.get(Calendar.YEAR) == cal.get(Calendar.YEAR) && yesterday.get(Calendar.MONTH) == cal.get(Calendar.MONTH) && yesterday.get(Calendar.DATE) == cal.get(Calendar.DATE)) {
            if (includeTime) {
                ret = CalendarSelector.dateFormat.format(cal.getTime()) + context.getString(StringResourceIds.CALENDAR_YESTERDAY_LABEL) + " " + CalendarSelector.timeFormat.format(cal.getTime());
            }
            else {
                ret = CalendarSelector.dateFormat.format(cal.getTime()) + context.getString(StringResourceIds.CALENDAR_YESTERDAY_LABEL);
            }
        }
        else {
            ret = (includeTime ? CalendarSelector.dateTimeFormat : CalendarSelector.dateFormat).format(cal.getTime());
        }
        return ret;
    }
    
    @Override
    public void resetOptions(final HashMap<String, Object> options) {
        super.resetOptions(options);
        this.loadState();
    }
    
    // Writes fields in the order parseOffset reads them, so a non-null offset survives a round
    // trip unchanged, unless parseOffset's normalize step changes it.
    private String offsetToString(final DateOffset dateOffset) {
        if (dateOffset != null) {
            return dateOffset.kind + ":" + dateOffset.dayOffset + ":" + dateOffset.monthOffset + ":" + dateOffset.unitCode + ":" + dateOffset.amount + ":" + dateOffset.step + ":" + dateOffset.flag + ":" + dateOffset.hour + ":" + dateOffset.minute + ":" + dateOffset.second;
        }
        return "";
    }
    
    // Gives 0 for no preset, otherwise the code getSelectionLabel uses. Both kinds must be
    // nonzero, and most codes need equal kinds on both bounds.
    static int presetOf(final DateOffset sOffset, final DateOffset eOffset) {
        if (sOffset != null && eOffset != null && sOffset.kind != 0 && eOffset.kind != 0) {
            if (sOffset.kind == 3 && eOffset.kind == 3) {
                if (sOffset.dayOffset == 0 && sOffset.monthOffset == 0 && eOffset.dayOffset == 0 && eOffset.monthOffset == 0) {
                    return 1;
                }
                if (sOffset.dayOffset == -1 && sOffset.monthOffset == 0 && eOffset.dayOffset == -1 && eOffset.monthOffset == 0) {
                    return 2;
                }
                // Start before end, with the end at day -1, is read as "last N days". The day
                // after is read as "next N days" only when the start is at day +1.
                if (sOffset.dayOffset < eOffset.dayOffset && eOffset.dayOffset == -1 && sOffset.monthOffset == 0 && eOffset.monthOffset == 0) {
                    return 6;
                }
                if (sOffset.dayOffset < eOffset.dayOffset && sOffset.dayOffset == 1 && sOffset.monthOffset == 0 && eOffset.monthOffset == 0) {
                    return 11;
                }
            }
            else if (sOffset.kind == 4 && eOffset.kind == 4) {
                // For kind 4, a start at least 7 days back means past weeks; otherwise an end at
                // least 7 days ahead means future weeks. Kinds 5, 14 and 6 apply the same test on
                // months, with thresholds of 1, 3 and 12.
                if (sOffset.dayOffset <= -7) {
                    return 7;
                }
                if (eOffset.dayOffset >= 7) {
                    return 12;
                }
            }
            else if (sOffset.kind == 5 && eOffset.kind == 5) {
                if (sOffset.monthOffset <= -1) {
                    return 8;
                }
                if (eOffset.monthOffset >= 1) {
                    return 13;
                }
            }
            else if (sOffset.kind == 14 && eOffset.kind == 14) {
                if (sOffset.monthOffset <= -3) {
                    return 9;
                }
                if (eOffset.monthOffset >= 3) {
                    return 14;
                }
            }
            else if (sOffset.kind == 6 && eOffset.kind == 6) {
                if (sOffset.monthOffset <= -12) {
                    return 10;
                }
                if (eOffset.monthOffset >= 12) {
                    return 15;
                }
            }
            else {
                // Mixed kinds with an end of kind 3 give codes 3 to 5, which getSelectionLabel
                // labels MTD, QTD and YTD.
                if (sOffset.kind == 5 && eOffset.kind == 3) {
                    return 3;
                }
                if (sOffset.kind == 14 && eOffset.kind == 3) {
                    return 4;
                }
                if (sOffset.kind == 6 && eOffset.kind == 3) {
                    return 5;
                }
            }
        }
        return 0;
    }
    
    static {
        // Fixed pattern used both to parse element names and to format the dates sent out by
        // setSelection.
        DATE_PARSER = org.apache.commons.lang3.time.FastDateFormat.getInstance("MM/dd/yyyy HH:mm:ss");
        CalendarSelector.dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        CalendarSelector.dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
        CalendarSelector.timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
    }
    
    // Ten int fields in the order used by the colon text of parseOffset and offsetToString.
    static class DateOffset
    {
        int kind;
        int dayOffset;
        int monthOffset;
        int unitCode;
        int amount;
        int step;
        int flag;
        int hour;
        int minute;
        int second;
        
        DateOffset() {
        }
        
        void clear() {
            this.kind = 0;
            this.dayOffset = 0;
            this.monthOffset = 0;
            this.unitCode = 0;
            this.amount = 0;
            this.step = 0;
            this.flag = 0;
            this.hour = 0;
            this.minute = 0;
            this.second = 0;
        }
        
        /**
         * When both offsets are nonzero, they are merged into one day count. Today is shifted by
         * both offsets, with lenient Calendar rollover, the result is passed to
         * CalendarUtils.daysBetween, and the month offset is then cleared.
         */
        void normalize() {
            if (this.dayOffset != 0 && this.monthOffset != 0) {
                final Calendar today = Calendar.getInstance();
                final Calendar cal = Calendar.getInstance();
                cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) + this.monthOffset);
                cal.set(Calendar.DATE, cal.get(Calendar.DATE) + this.dayOffset);
                this.dayOffset = CalendarUtils.daysBetween(cal, today);
                this.monthOffset = 0;
            }
        }
        
        /**
         * A null source leaves every field zero, the same as the no-argument constructor.
         */
        DateOffset(final DateOffset offset) {
            if (offset != null) {
                this.kind = offset.kind;
                this.dayOffset = offset.dayOffset;
                this.monthOffset = offset.monthOffset;
                this.unitCode = offset.unitCode;
                this.amount = offset.amount;
                this.step = offset.step;
                this.flag = offset.flag;
                this.hour = offset.hour;
                this.minute = offset.minute;
                this.second = offset.second;
            }
        }
        
        /**
         * Compares all ten fields and returns false for null.
         */
        boolean sameAs(final DateOffset other) {
            return other != null && this.kind == other.kind && this.dayOffset == other.dayOffset && this.monthOffset == other.monthOffset && this.unitCode == other.unitCode && this.amount == other.amount && this.step == other.step && this.flag == other.flag && this.hour == other.hour && this.minute == other.minute && this.second == other.second;
        }
    }
}
