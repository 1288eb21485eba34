/*
 * Lets the user pick a date range, optionally with times, either through shortcut buttons (today,
 * yesterday, month, quarter or year to date, and a configurable last-or-next N units) or through a
 * custom mode where each end is either a fixed date or an offset from today. Two Calendar fields
 * hold the chosen dates and two DateOffset objects describe each end as dynamic data; the apply
 * methods reset the offsets, fill them, set the calendars relative to today's date and refresh the
 * read-only date labels. Popups, the time dialog, steppers, menus and switches write back into the
 * same shared calendars and offsets, after which updateRangeText validates the range and
 * notifySelectionListener reports it. initialize must run first, since it binds the child views
 * and listeners that the other methods use.
 */
package com.ralrerix.android.ui.view.selector;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ralrerix.android.resources.ColorRes;
import com.ralrerix.android.resources.DimenRes;
import com.ralrerix.android.resources.DrawableIds;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.view.LabelSource;
import com.ralrerix.android.ui.view.MenuButton;
import com.ralrerix.android.ui.view.PickerView;
import com.ralrerix.android.ui.view.Stepper;
import com.ralrerix.android.ui.view.ThreeColumnDatePicker;
import com.ralrerix.android.ui.view.selector.CalendarSelector.DateOffset;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CalDynamicSelectionView extends BaseSelectorLayout
        implements View.OnClickListener {

    /**
     * Theme colours read once in the constructor; primaryColor marks a chosen fixed date and the
     * last-N spinner text, primaryTextColor is the normal range and dynamic-label colour.
     */
    private int primaryColor;
    private int primaryTextColor;

    /**
     * Localized labels cached in the constructor and reused by the last-N picker adapters, the
     * unit menus and updateLastNLabel.
     */
    private String calendarLast;
    private String calendarNext;
    private String daysLabel;
    private String weeksLabel;
    private String monthsLabel;
    private String quartersLabel;
    private String yearsLabel;

    /**
     * Date and time labels for each end; the date labels open the three-column date picker and the
     * time labels open a TimePickerDialog when time selection is enabled.
     */
    private TextView fromDateLabel;
    private TextView toDateLabel;
    private TextView fromTimeLabel;
    private TextView toTimeLabel;

    /**
     * Controls of the custom mode: the stepper layouts, description labels and sign/unit menus are
     * shown for a dynamic end and hidden for a fixed end by setFixedDateState.
     */
    private View fromStepperLayout;
    private View toStepperLayout;
    private View fromDateDescLabel;
    private View toDateDescLabel;
    private MenuButton fromUnitMenuButton;
    private MenuButton fromSignMenuButton;
    private MenuButton toSignMenuButton;
    private MenuButton toUnitMenuButton;

    /**
     * Mode buttons found in initialize; only one is chosen at a time, as kept by
     * setModeButtonChosen.
     */
    private CalModeButton todayButton;
    private CalModeButton yesterdayButton;
    private CalModeButton mtdButton;
    private CalModeButton qtdButton;
    private CalModeButton ytdButton;
    private CalModeButton lastXButton;
    private View downArrow;
    private CalModeButton customButton;
    private TextView rangeText;
    private Switch fromFixedDateSwitch;
    private Switch toFixedDateSwitch;
    private View fromFixedDateLabel;
    private View toFixedDateLabel;

    /**
     * Holds the mode buttons in the order initialize adds them, so onClick can recognise them and
     * setModeButtonChosen can unchoose the others.
     */
    private List<CalModeButton> modeButtons = new ArrayList<CalModeButton>(7);

    private Stepper fromStepper;
    private Stepper toStepper;

    /**
     * The selected range; the apply methods, pickers and listeners mutate these instances in
     * place, and initialize replaces them with clones of the caller's calendars.
     */
    private Calendar startCal = Calendar.getInstance();
    private Calendar endCal = Calendar.getInstance();

    /**
     * Set from initialize's enableTimeSelection flag; controls whether time labels are shown,
     * whether hour and minute are kept in the offsets, and how the range text is built and
     * validated.
     */
    private boolean hasTime;

    /**
     * Paint for the translucent mask drawn over the whole view while it is expanded.
     */
    private Paint maskPaint;

    /**
     * Last-N settings shared by the picker popup, updateLastNLabel and applyLastNUnits; the
     * defaults give "last 7 days" (direction last, count 7, unit 0 = days, 1 = weeks, 2 = months,
     * 3 = quarters, 4 = years).
     */
    private boolean isLastDirection = true;
    private int lastCount = 7;
    private int lastUnit = 0;

    /**
     * Dynamic description of each end that callers read through the getters; the apply methods
     * clear and refill these objects rather than replacing them, except restoreDynamicInfo, which
     * installs new ones.
     */
    private DateOffset startDynamicDateInfo = new DateOffset();
    private DateOffset endDynamicDateInfo = new DateOffset();

    /**
     * Currently open popups and dialog, kept so a new one can replace the old and dismissPopups
     * can close them.
     */
    private PopupWindow dateRangePopup;
    private TimePickerDialog timePickerDialog;
    PopupWindow lastXPopup;

    /**
     * Result of the latest validation in updateRangeText; true when the start falls after the end.
     */
    private boolean hasRangeError;

    public CalDynamicSelectionView(Context context) {
        this(context, null);
    }

    public CalDynamicSelectionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Caches colours, strings and the mask paint; child views are not bound here but later in
     * initialize, once the layout content exists.
     */
    public CalDynamicSelectionView(Context context, AttributeSet attrs,
                                   int defStyle) {
        super(context, attrs, defStyle);
        // ViewGroups skip their own drawing by default, so this is needed for draw() below to
        // paint the mask.
        setWillNotDraw(false);
        Resources res = getResources();
        primaryColor = res.getColor(ColorRes.color_primary_theme);
        primaryTextColor = res.getColor(ColorRes.color_primary_text);

        calendarLast = res.getString(StringResourceIds.CALENDAR_LAST);
        calendarNext = res.getString(StringResourceIds.CALENDAR_NEXT);
        daysLabel = res.getString(StringResourceIds.DAYS);
        weeksLabel = res.getString(StringResourceIds.WEEKS);
        monthsLabel = res.getString(StringResourceIds.MONTHS);
        quartersLabel = res.getString(StringResourceIds.QUARTERS);
        yearsLabel = res.getString(StringResourceIds.YEARS);

        maskPaint = new Paint();
        maskPaint.setColor(res.getColor(ColorRes.disabledMask));
    }

    /**
     * While expanded, a gesture's ACTION_DOWN returns false so neither this view nor its children
     * receive the gesture; other actions and the collapsed state go through normally.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (expanded) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    return false;
                }
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Draws the children first, then overlays the disabled mask while expanded so the content
     * looks inactive.
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (expanded) {
            canvas.drawRect(0, 0, getWidth(), getBottom(), maskPaint);
        }
    }

    /**
     * Dispatches clicks from the mode buttons, date and time labels and the last-N arrow. A
     * shortcut is applied only when its button is not yet chosen, and then the button is chosen,
     * the range text refreshed and the listener notified; clicking an already chosen last-N button
     * reopens its picker instead, whose dismiss handler does the applying and notifying.
     */
    @Override
    public void onClick(View v) {
        // modeButtons.contains guards against CalModeButtons that were not bound by initialize.
        if (v instanceof CalModeButton && modeButtons.contains(v)) {
            CalModeButton button = (CalModeButton) v;

            // shortcut button clicked
            if (button == todayButton) {
                if (!button.isChosen()) {
                    // Offsets 0 and 0 give a one-day range on today; yesterday below uses -1 and
                    // -1, so start and end are the same day before today.
                    applyDynamicRange(0, 0, 0, 0);
                }
            } else if (button == yesterdayButton) {
                if (!button.isChosen()) {
                    applyDynamicRange(-1, 0, -1, 0);
                }
            } else if (button == mtdButton) {
                if (!button.isChosen()) {
                    applyToDateRange(true);
                }
            } else if (button == qtdButton) {
                if (!button.isChosen()) {
                    applyToDateRange(false);
                }
            } else if (button == ytdButton) {
                if (!button.isChosen()) {
                    applyYearToDate();
                }
            } else if (button == lastXButton) {
                if (!button.isChosen()) {
                    applyLastNUnits();
                } else {
                    lastXButton.animateArrowDown();
                    showLastNPicker();
                }
            } else if (button == customButton) {
                if (!button.isChosen()) {
                    // Before switching to custom, the current range is turned into day offsets
                    // from today within the stepper limits, so the custom controls can show it.
                    clampDynamicRanges();
                    showCustomRange();
                }
            }

            // notify listener
            if (!button.isChosen()) {
                setModeButtonChosen(button);
                updateRangeText();
                notifySelectionListener();
            }
        } else if (v == fromDateLabel) {
            // The label turns black while the picker is open; the dismiss handler sets it back to
            // primaryColor through setDateLabel.
            showDatePicker(fromDateLabel, startCal);
            fromDateLabel.setTextColor(Color.BLACK);
        } else if (v == toDateLabel) {
            showDatePicker(toDateLabel, endCal);
            toDateLabel.setTextColor(Color.BLACK);
        } else if (v == fromTimeLabel) {
            showTimePicker(fromTimeLabel, startCal, startDynamicDateInfo);
        } else if (v == toTimeLabel) {
            showTimePicker(toTimeLabel, endCal, endDynamicDateInfo);
        } else if (v == downArrow) {
            // Both branches open the last-N picker; when the button is not chosen yet its spinner
            // text first takes primaryColor, and the dismiss handler later turns it white.
            if (lastXButton.isChosen()) {
                lastXButton.animateArrowDown();
                showLastNPicker();
            } else {
                lastXButton.setSpinTextColor(primaryColor);
                lastXButton.animateArrowDown();
                showLastNPicker();
            }
        }
    }

    /**
     * Each popup's dismiss listener is removed before dismissing, so closing them here does not
     * apply the picked values or notify the listener; the time dialog is dismissed only when it is
     * showing.
     */
    protected void dismissPopups() {
        if (lastXPopup != null) {
            lastXPopup.setOnDismissListener(null);
            lastXPopup.dismiss();
        }

        if (dateRangePopup != null) {
            dateRangePopup.setOnDismissListener(null);
            dateRangePopup.dismiss();
        }

        if (timePickerDialog != null && timePickerDialog.isShowing()) {
            timePickerDialog.dismiss();
        }
    }

    // -- Initialization ----------------------------------------------------------------

    /**
     * Initializes the selector.
     *
     * @param fromCal the from calendar
     * @param toCal   the to calendar
     * @param enableTimeSelection whether time selection is enabled
     * @param excludeMode         whether in exclude mode
     */
    void initialize(Calendar fromCal, Calendar toCal,
                    boolean enableTimeSelection, boolean excludeMode) {
        // Clones keep the caller's calendars untouched, since every later change goes through
        // set() on these fields.
        startCal = (Calendar) fromCal.clone();
        endCal = (Calendar) toCal.clone();

        todayButton = (CalModeButton) findViewById(
                ViewIds.shortcut_today_button);
        yesterdayButton = (CalModeButton) findViewById(
                ViewIds.shortcut_yesterday_button);
        mtdButton = (CalModeButton) findViewById(ViewIds.shortcut_mtd_button);
        qtdButton = (CalModeButton) findViewById(ViewIds.shortcut_qtd_button);
        ytdButton = (CalModeButton) findViewById(ViewIds.shortcut_ytd_button);
        lastXButton = (CalModeButton) findViewById(
                ViewIds.shortcut_last_x_day_button);
        downArrow = lastXButton.findViewById(ViewIds.down_arrow);
        customButton = (CalModeButton) findViewById(ViewIds.custom_button);

        // The order added here is the order setModeButtonChosen walks when unchoosing the other
        // buttons.
        modeButtons.add(todayButton);
        modeButtons.add(yesterdayButton);
        modeButtons.add(mtdButton);
        modeButtons.add(qtdButton);
        modeButtons.add(ytdButton);
        modeButtons.add(lastXButton);
        modeButtons.add(customButton);

        for (CalModeButton button : modeButtons) {
            button.setOnClickListener(this);
        }

        // The arrow inside the last-N button reports to onClick as well, where it matches
        // downArrow.
        lastXButton.setOnArrowClickListener(this);

        fromStepper = (Stepper) findViewById(ViewIds.from_stepper);
        toStepper = (Stepper) findViewById(ViewIds.to_stepper);
        // One shared stepper listener tells the two steppers apart by identity.
        fromStepper.setOnNewValueListener(stepperListener);
        toStepper.setOnNewValueListener(stepperListener);

        fromDateLabel = (TextView) findViewById(ViewIds.dynamic_from_date_label);
        toDateLabel = (TextView) findViewById(ViewIds.dynamic_to_date_label);
        fromDateLabel.setOnClickListener(this);
        toDateLabel.setOnClickListener(this);

        fromTimeLabel = (TextView) findViewById(ViewIds.from_time_label);
        toTimeLabel = (TextView) findViewById(ViewIds.to_time_label);

        hasTime = enableTimeSelection;
        // Without time selection the time labels are hidden and get no click listener, so
        // showTimePicker cannot be reached.
        if (hasTime) {
            fromTimeLabel.setOnClickListener(this);
            fromTimeLabel
                    .setText(CalendarSelector.timeFormat.format(startCal.getTime()));
            toTimeLabel.setOnClickListener(this);
            toTimeLabel.setText(CalendarSelector.timeFormat.format(endCal.getTime()));
        } else {
            fromTimeLabel.setVisibility(View.GONE);
            toTimeLabel.setVisibility(View.GONE);
        }

        if (excludeMode) {
            findViewById(ViewIds.exclude_text).setVisibility(
                    View.VISIBLE);
        }

        fromStepperLayout = findViewById(ViewIds.from_stepper_layout);
        toStepperLayout = findViewById(ViewIds.to_stepper_layout);
        fromDateDescLabel = findViewById(ViewIds.from_date_desc_label);
        toDateDescLabel = findViewById(ViewIds.to_date_desc_label);

        fromUnitMenuButton = (MenuButton) findViewById(
                ViewIds.from_unit_menu_button);
        // Unit menu index 0 is days and 1 is months; the sign menus below use 0 for minus and 1
        // for plus, which setMinusPlusState and the listeners rely on.
        fromUnitMenuButton.setMenuText(new String[]{daysLabel, monthsLabel});
        // All four menus share unitSelectionListener, which branches on which button fired.
        fromUnitMenuButton.setOnSelectionListener(unitSelectionListener);

        fromSignMenuButton = (MenuButton) findViewById(
                ViewIds.from_minus_plus_menu_button);
        String minus = getResources().getString(StringResourceIds.MINUS);
        String plus = getResources().getString(StringResourceIds.PLUS);
        fromSignMenuButton.setMenuText(new String[]{minus, plus});
        fromSignMenuButton.setOnSelectionListener(unitSelectionListener);

        toUnitMenuButton = (MenuButton) findViewById(ViewIds.to_unit_menu_button);
        toUnitMenuButton.setMenuText(new String[]{daysLabel, monthsLabel});
        toUnitMenuButton.setOnSelectionListener(unitSelectionListener);

        toSignMenuButton = (MenuButton) findViewById(
                ViewIds.to_minus_plus_menu_button);
        toSignMenuButton.setMenuText(new String[]{minus, plus});
        toSignMenuButton.setOnSelectionListener(unitSelectionListener);

        rangeText = (TextView) findViewById(ViewIds.dynamic_range_text);

        fromFixedDateLabel = findViewById(ViewIds.from_fixed_date_label);
        fromFixedDateSwitch = (Switch) findViewById(ViewIds.from_fixed_date_switch);
        toFixedDateLabel = findViewById(ViewIds.to_fixed_date_label);
        toFixedDateSwitch = (Switch) findViewById(ViewIds.to_fixed_date_switch);

        fromFixedDateSwitch.setOnCheckedChangeListener(fixedDateCheckListener);
        toFixedDateSwitch.setOnCheckedChangeListener(fixedDateCheckListener);

        // Sets the last-N button text from the default last-N settings before any range is
        // restored.
        updateLastNLabel();
        applyLayoutForDevice();
    }


    // -- Properties ----------------------------------------------------------------

    public Calendar getStartCal() {
        return this.startCal;
    }

    public Calendar getEndCal() {
        return this.endCal;
    }

    /**
     * Returns the live DateOffset, which the apply methods clear and refill in place; only
     * restoreDynamicInfo swaps in a new object.
     */
    public DateOffset getStartDynamicDateInfo() {
        return startDynamicDateInfo;
    }

    public DateOffset getEndDynamicDateInfo() {
        return endDynamicDateInfo;
    }

    public boolean isRangeError() {
        return hasRangeError;
    }

    /**
     * Text of the summary line as last written by updateRangeText.
     */
    CharSequence getTitleRangeText() {
        return rangeText.getText();
    }


    // -- Operations ----------------------------------------------------------------

    void restoreDynamicInfo(DateOffset startDynamicDateInfo, DateOffset endDynamicDateInfo) {
        this.startDynamicDateInfo = new DateOffset(startDynamicDateInfo);
        this.endDynamicDateInfo = new DateOffset(endDynamicDateInfo);
        // The parameters are pointed at the new field objects, so the assignments in the branches
        // below change the stored offsets rather than the caller's.
        startDynamicDateInfo = this.startDynamicDateInfo;
        endDynamicDateInfo = this.endDynamicDateInfo;
        if (endDynamicDateInfo.kind == 0 &&
                startDynamicDateInfo.kind == 0) {
            setModeButtonChosen(todayButton);
            applyDynamicRange(0, 0, 0, 0);
        } else {
            int preset = CalendarSelector.presetOf(startDynamicDateInfo, endDynamicDateInfo);
            if (preset == 0) {
                // Preset 0, like any preset not listed below, restores the custom mode with its
                // switches and steppers.
                syncFixedDateControls();
            } else if (preset == 1) {
                setModeButtonChosen(todayButton);
                updateDateLabels();
            } else if (preset == 2) {
                setModeButtonChosen(yesterdayButton);
                updateDateLabels();
            } else if (preset == 3) {
                setModeButtonChosen(mtdButton);
                updateDateLabels();
                // These assignments put back the amount and unit values that applyToDateRange and
                // applyYearToDate set for the same shortcuts; Calendar.YEAR is 1, the unitCode
                // applyYearToDate uses.
                startDynamicDateInfo.amount = 1;
            } else if (preset == 4) {
                setModeButtonChosen(qtdButton);
                updateDateLabels();
                startDynamicDateInfo.amount = 1;
            } else if (preset == 5) {
                setModeButtonChosen(ytdButton);
                updateDateLabels();
                startDynamicDateInfo.amount = 1;
                startDynamicDateInfo.unitCode = Calendar.YEAR;
            } else if (preset == 6) {
                setModeButtonChosen(lastXButton);
                updateDateLabels();
                // The count is recovered from the offset; for a last-N-days start offset of -10
                // the count is 10, while preset 11 reads the end offset for the next direction.
                setLastParams(true, -startDynamicDateInfo.dayOffset, 0);
                updateLastNLabel();
            } else if (preset == 11) {
                setModeButtonChosen(lastXButton);
                updateDateLabels();
                setLastParams(false, endDynamicDateInfo.dayOffset, 0);
                updateLastNLabel();
            } else if (preset == 7) {
                setModeButtonChosen(lastXButton);
                updateDateLabels();
                // Week offsets are multiples of 7, so a start dayOffset of -21 gives a count of 3
                // weeks; the FRIDAY flag matches what applyLastNWeeks sets.
                setLastParams(true, -startDynamicDateInfo.dayOffset / 7, 1);
                updateLastNLabel();
                endDynamicDateInfo.flag = Calendar.FRIDAY;
            } else if (preset == 12) {
                setModeButtonChosen(lastXButton);
                updateDateLabels();
                setLastParams(false, endDynamicDateInfo.dayOffset / 7, 1);
                updateLastNLabel();
                endDynamicDateInfo.flag = Calendar.FRIDAY;
            } else if (preset == 8) {
                setModeButtonChosen(lastXButton);
                updateDateLabels();
                // Month offsets give the count directly, e.g. -6 gives 6 months; the amounts 1 and
                // -1 match applyLastNMonths.
                setLastParams(true, -startDynamicDateInfo.monthOffset, 2);
                updateLastNLabel();
                startDynamicDateInfo.amount = 1;
                endDynamicDateInfo.amount = -1;
            } else if (preset == 13) {
                setModeButtonChosen(lastXButton);
                updateDateLabels();
                setLastParams(false, endDynamicDateInfo.monthOffset, 2);
                updateLastNLabel();
                startDynamicDateInfo.amount = 1;
                endDynamicDateInfo.amount = -1;
            } else if (preset == 9) {
                setModeButtonChosen(lastXButton);
                updateDateLabels();
                // Quarters are stored as month offsets, so -6 divided by 3 gives a count of 2
                // quarters.
                setLastParams(true, -startDynamicDateInfo.monthOffset / 3, 3);
                updateLastNLabel();
                startDynamicDateInfo.amount = 1;
                endDynamicDateInfo.amount = -1;
            } else if (preset == 14) {
                setModeButtonChosen(lastXButton);
                updateDateLabels();
                setLastParams(false, endDynamicDateInfo.monthOffset / 3, 3);
                updateLastNLabel();
                startDynamicDateInfo.amount = 1;
                endDynamicDateInfo.amount = -1;
            } else if (preset == 10) {
                setModeButtonChosen(lastXButton);
                updateDateLabels();
                // Years are stored as month offsets, so -24 divided by 12 gives a count of 2; the
                // amounts and unit codes match applyYearRange.
                setLastParams(true, -startDynamicDateInfo.monthOffset / 12, 4);
                updateLastNLabel();
                startDynamicDateInfo.amount = 1;
                startDynamicDateInfo.unitCode = Calendar.YEAR;
                endDynamicDateInfo.amount = 31;
                endDynamicDateInfo.unitCode = 12;
            } else if (preset == 15) {
                setModeButtonChosen(lastXButton);
                updateDateLabels();
                setLastParams(false, endDynamicDateInfo.monthOffset / 12, 4);
                updateLastNLabel();
                startDynamicDateInfo.amount = 1;
                startDynamicDateInfo.unitCode = Calendar.YEAR;
                endDynamicDateInfo.amount = 31;
                endDynamicDateInfo.unitCode = 12;
            } else {
                syncFixedDateControls();
            }
        }

        updateRangeText();
    }

    /**
     * Only stores the last-N settings; callers refresh the button text with updateLastNLabel
     * afterwards.
     */
    private void setLastParams(boolean isLast, int count, int unit) {
        isLastDirection = isLast;
        lastCount = count;
        lastUnit = unit;
    }

    /**
     * Null label or calendar is ignored; otherwise shows the date in primaryColor, the colour for
     * a chosen fixed date.
     */
    private void setDateLabel(TextView dateLabel, Calendar cal) {
        if (dateLabel != null && cal != null) {
            String dateStr = CalendarSelector.dateFormat.format(
                    cal.getTime());
            dateLabel.setTextColor(primaryColor);
            dateLabel.setText(dateStr);
        }
    }

    /**
     * Builds the summary text and recomputes hasRangeError from scratch. A compareCalendars result
     * above 0 marks an error; when it returns 0 with time enabled, hours and then minutes decide,
     * e.g. start 14:30 and end 14:15 have an hour difference of 0 and 30 > 15, so the text turns
     * red.
     */
    private void updateRangeText() {
        // check if range is invalid
        int compare = CalendarSelectionDialog.compareCalendars(startCal, endCal);
        String text;
        // With time selection the text always shows both ends, because two times on one day still
        // form a range.
        if (hasTime || compare != 0) {
            text = CalendarSelector.formatDate(getContext(),
                    startCal, hasTime) + " - " +
                    CalendarSelector.formatDate(getContext(),
                            endCal, hasTime);
        } else {
            // same day, show a single date
            text = CalendarSelector.formatDate(getContext(), startCal, false);
        }

        rangeText.setText(text);
        rangeText.setTextColor(primaryTextColor);
        // Cleared before the checks so an earlier error does not stick once the range becomes
        // valid.
        hasRangeError = false;
        if (compare > 0) {
            rangeText.setTextColor(Color.RED);
            hasRangeError = true;
        }

        if (hasTime && compare == 0) {
            int diff = startCal.get(Calendar.HOUR_OF_DAY) -
                    endCal.get(Calendar.HOUR_OF_DAY);
            if (diff > 0) {
                rangeText.setTextColor(Color.RED);
                hasRangeError = true;
            } else if (diff == 0) {
                if (startCal.get(Calendar.MINUTE) > endCal.get(Calendar.MINUTE)) {
                    rangeText.setTextColor(Color.RED);
                    hasRangeError = true;
                }
            }
        }
    }

    /**
     * Used by the shortcut modes: both dates are shown in black but disabled so they cannot open
     * the picker, and the custom controls and fixed-date switches are hidden.
     */
    private void updateDateLabels() {
        fromDateLabel
                .setText(CalendarSelector.dateFormat.format(startCal.getTime()));
        fromDateLabel.setTextColor(Color.BLACK);
        fromDateLabel.setEnabled(false);
        toDateLabel.setText(CalendarSelector.dateFormat.format(endCal.getTime()));
        toDateLabel.setTextColor(Color.BLACK);
        toDateLabel.setEnabled(false);

        fromStepperLayout.setVisibility(View.GONE);
        toStepperLayout.setVisibility(View.GONE);
        fromDateDescLabel.setVisibility(View.GONE);
        toDateDescLabel.setVisibility(View.GONE);
        setSwitchVisible(false);
    }

    /**
     * Chooses phone or tablet padding, shows only the matching from/to labels, and indents the
     * stepper and time rows on tablets.
     */
    void applyLayoutForDevice() {
        boolean isTablet = ScreenUtils.isTablet(getContext());

        int hPad = (int) getResources().getDimension(isTablet ? DimenRes
                .dynamic_selection_padding_for_tablet : DimenRes.dynamic_selection_padding_for_phone);
        this.setPadding(hPad, 0, hPad, 0);
        findViewById(ViewIds.from_label_for_phone)
                .setVisibility(isTablet ? View.GONE : View.VISIBLE);
        findViewById(ViewIds.to_label_for_phone)
                .setVisibility(isTablet ? View.GONE : View.VISIBLE);
        findViewById(ViewIds.from_label_for_tablet)
                .setVisibility(isTablet ? View.VISIBLE : View.GONE);
        findViewById(ViewIds.to_label_for_tablet)
                .setVisibility(isTablet ? View.VISIBLE : View.GONE);

        setLabelPadding(new int[]{
                        ViewIds.from_stepper_layout, ViewIds.from_time_label,
                        ViewIds.to_stepper_layout, ViewIds.to_time_label},
                isTablet);
    }

    /**
     * On tablets each view gets a left padding equal to the from/to label width; on phones the
     * padding is set to 0, so calling this again after a change resets it.
     */
    private void setLabelPadding(int[] ids, boolean isTablet) {
        int padding = 0;
        if (isTablet) {
            float f = getResources().getDimension(DimenRes
                    .dynamic_from_to_label_width);
            padding = (int) f;
        }

        for (int id : ids) {
            findViewById(id).setPadding(padding, 0, 0, 0);
        }
    }

    // -- Apply different date modes ----------------------------------------------------------------

    // apply YTD
    private void applyYearToDate() {
        resetDynamicInfo();
        startDynamicDateInfo.amount = 1;
        startDynamicDateInfo.unitCode = 1;
        startDynamicDateInfo.kind = 6;
        endDynamicDateInfo.kind = 3;

        Calendar today = Calendar.getInstance();
        startCal.set(today.get(Calendar.YEAR), Calendar.JANUARY, 1);
        endCal.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH),
                today.get(Calendar.DATE));
        updateDateLabels();
    }

    // last or next N months
    private void applyLastNMonths() {
        resetDynamicInfo();
        startDynamicDateInfo.kind = 5;
        endDynamicDateInfo.kind = 5;
        startDynamicDateInfo.amount = 1;
        endDynamicDateInfo.amount = -1;
        setMonthSpan(true);
        updateDateLabels();
    }

    // last or next N quarters
    private void applyLastNQuarters() {
        resetDynamicInfo();
        startDynamicDateInfo.kind = 14;
        endDynamicDateInfo.kind = 14;
        startDynamicDateInfo.amount = 1;
        endDynamicDateInfo.amount = -1;
        setMonthSpan(false);
        updateDateLabels();
    }

    // apply to-date range
    private void applyToDateRange(boolean monthToDate) {
        resetDynamicInfo();
        startDynamicDateInfo.amount = 1;
        startDynamicDateInfo.kind =
                monthToDate ? 5 : 14;
        endDynamicDateInfo.kind = 3;

        Calendar today = Calendar.getInstance();
        startCal.set(today.get(Calendar.YEAR), monthToDate ?
                today.get(Calendar.MONTH) :
                quarterStartMonth(today.get(Calendar.MONTH)), 1);
        endCal.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH),
                today.get(Calendar.DATE));
        updateDateLabels();
    }

    /**
     * Day ranges go through applyDynamicRange: last 7 days gives offsets -7 to -1, ending the day
     * before today, while next 7 days gives 1 to 7, starting tomorrow. Other units have their own
     * apply methods; a lastUnit outside 0 to 4 changes nothing.
     */
    private void applyLastNUnits() {
        if (lastUnit == 0) {  // apply last N-day range
            if (isLastDirection) {
                applyDynamicRange(-lastCount, 0, -1, 0);
            } else {
                applyDynamicRange(1, 0, lastCount, 0);
            }
        } else if (lastUnit == 1) {
            applyLastNWeeks();
        } else if (lastUnit == 2) {
            applyLastNMonths();
        } else if (lastUnit == 3) {
            applyLastNQuarters();
        } else if (lastUnit == 4) {
            applyYearRange();
        }
    }

    /**
     * Whole calendar years before or after the current one; month offsets are stored in multiples
     * of 12.
     */
    private void applyYearRange() {
        resetDynamicInfo();
        startDynamicDateInfo.kind = 6;
        endDynamicDateInfo.kind = 6;
        startDynamicDateInfo.amount = 1;
        startDynamicDateInfo.unitCode = 1;
        endDynamicDateInfo.amount = 31;
        endDynamicDateInfo.unitCode = 12;

        Calendar today = Calendar.getInstance();
        if (isLastDirection) {
            startDynamicDateInfo.monthOffset = lastCount * -12;
            endDynamicDateInfo.monthOffset = -12;
            // For the last direction with count 2 in year Y: end starts at January 1 of Y, start
            // copies it and moves back to January 1 of Y-2, and setting DATE to 0 rolls end back
            // to December 31 of Y-1 under the lenient Calendar.
            endCal.set(today.get(Calendar.YEAR), Calendar.JANUARY, 1);
            startCal.set(endCal.get(Calendar.YEAR),
                    endCal.get(Calendar.MONTH),
                    endCal.get(Calendar.DATE));
            startCal.set(Calendar.YEAR,
                    startCal.get(Calendar.YEAR) - lastCount);
            endCal.set(Calendar.DATE, 0);
        } else {
            startDynamicDateInfo.monthOffset = 12;
            endDynamicDateInfo.monthOffset = lastCount * 12;
            // For the next direction with count 2: start is January 1 of Y+1, end becomes January
            // 1 of Y+3 and then rolls back to December 31 of Y+2.
            startCal.set(today.get(Calendar.YEAR) + 1, Calendar.JANUARY, 1);
            endCal.set(startCal.get(Calendar.YEAR),
                    startCal.get(Calendar.MONTH),
                    startCal.get(Calendar.DATE));
            endCal.set(Calendar.YEAR,
                    endCal.get(Calendar.YEAR) + lastCount);
            endCal.set(Calendar.DATE, 0);
        }
        updateDateLabels();
    }

    /**
     * Whole weeks, counted from the calendar's first day of week, before or after the current
     * week.
     */
    private void applyLastNWeeks() {
        resetDynamicInfo();
        startDynamicDateInfo.kind = 4;
        endDynamicDateInfo.kind = 4;
        endDynamicDateInfo.flag = Calendar.FRIDAY;
        Calendar today = Calendar.getInstance();
        if (isLastDirection) {
            startDynamicDateInfo.dayOffset = lastCount * -7;
            endDynamicDateInfo.dayOffset = -7;
            // diff is the number of days back to the last day of the previous week. Example: week
            // starts Sunday (1) and today is Wednesday (4), so diff = (4 - 1 + 7) % 7 + 1 = 4 and
            // end is the previous Saturday.
            int diff = (today.get(Calendar.DAY_OF_WEEK) -
                    today.getFirstDayOfWeek() + 7) % 7 + 1;
            endCal.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH),
                    today.get(Calendar.DATE));
            endCal.set(Calendar.DATE, endCal.get(Calendar.DATE) -
                    diff);
            startCal.set(endCal.get(Calendar.YEAR),
                    endCal.get(Calendar.MONTH),
                    endCal.get(Calendar.DATE));
            // Start is end minus 7 times the count plus 1; with count 2 and end on a Saturday,
            // start is the Sunday 13 days earlier.
            startCal.set(Calendar.DATE,
                    startCal.get(Calendar.DATE) - lastCount * 7 + 1);
        } else {
            startDynamicDateInfo.dayOffset = 7;
            endDynamicDateInfo.dayOffset = lastCount * 7;
            // diff counts the days until the next week begins. Example: week starts Sunday and
            // today is Wednesday, so diff = (1 - 4 + 6) % 7 + 1 = 4, which is next Sunday.
            int diff = (today.getFirstDayOfWeek() -
                    today.get(Calendar.DAY_OF_WEEK) + 6) % 7 + 1;
            startCal.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH),
                    today.get(Calendar.DATE));
            startCal.set(Calendar.DATE, startCal.get(Calendar.DATE) +
                    diff);
            endCal.set(startCal.get(Calendar.YEAR),
                    startCal.get(Calendar.MONTH),
                    startCal.get(Calendar.DATE));
            // End is start plus 7 times the count minus 1; with count 2 and start on next Sunday,
            // end is the Saturday 13 days later.
            endCal.set(Calendar.DATE, endCal.get(Calendar.DATE) +
                    lastCount * 7 - 1);
        }
        updateDateLabels();
    }

    /**
     * Sets both ends as kind 3 offsets from today. A side with both a day and a month offset is
     * rejected and nothing changes; otherwise the month shift is applied before the day shift, and
     * lenient Calendar rolls the date across month and year ends, e.g. a day offset of -1 on the
     * 1st gives the last day of the previous month.
     */
    private void applyDynamicRange(int fromDayOffset, int fromMonthOffset,
                                   int toDayOffset, int toMonthOffset) {
        if (fromDayOffset != 0 && fromMonthOffset != 0 ||
                toDayOffset != 0 && toMonthOffset != 0) {
            return;
        }

        resetDynamicInfo();
        startDynamicDateInfo.kind = 3;
        startDynamicDateInfo.dayOffset = fromDayOffset;
        startDynamicDateInfo.monthOffset = fromMonthOffset;
        endDynamicDateInfo.kind = 3;
        endDynamicDateInfo.dayOffset = toDayOffset;
        endDynamicDateInfo.monthOffset = toMonthOffset;

        Calendar today = Calendar.getInstance();
        // The three-argument set replaces only year, month and day, so the hour and minute already
        // in the calendars are kept.
        startCal.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH),
                today.get(Calendar.DATE));
        if (fromMonthOffset != 0) {
            startCal.set(Calendar.MONTH,
                    startCal.get(Calendar.MONTH) + fromMonthOffset);
        }
        if (fromDayOffset != 0) {
            startCal.set(Calendar.DATE,
                    startCal.get(Calendar.DATE) + fromDayOffset);
        }
        endCal.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH),
                today.get(Calendar.DATE));
        if (toMonthOffset != 0) {
            endCal.set(Calendar.MONTH,
                    endCal.get(Calendar.MONTH) + toMonthOffset);
        }
        if (toDayOffset != 0) {
            endCal.set(Calendar.DATE,
                    endCal.get(Calendar.DATE) + toDayOffset);
        }
        updateDateLabels();
    }

    // put to/from day offsets within the steppers' limits, and update range text
    private void clampDynamicRanges() {
        resetDynamicInfo();
        startDynamicDateInfo.kind = 3;
        endDynamicDateInfo.kind = 3;
        Calendar now = Calendar.getInstance();

        boolean changed = false;

        startDynamicDateInfo.dayOffset =
                CalendarUtils.daysBetween(startCal, now);
        if (Math.abs(startDynamicDateInfo.dayOffset) > fromStepper.getMaxVal()) {
            startDynamicDateInfo.dayOffset =
                    startDynamicDateInfo.dayOffset > 0 ?
                            fromStepper.getMaxVal() : -fromStepper.getMaxVal();
            updateStartCal();
            changed = true;
        }

        endDynamicDateInfo.dayOffset =  CalendarUtils.daysBetween(endCal, now);
        if (Math.abs(endDynamicDateInfo.dayOffset) > toStepper.getMaxVal()) {
            endDynamicDateInfo.dayOffset =
                    endDynamicDateInfo.dayOffset > 0 ?
                            toStepper.getMaxVal() : -toStepper.getMaxVal();
            updateEndCal();
            changed = true;
        }

        if (changed) {
            updateRangeText();
            notifySelectionListener();
        }
    }

    /**
     * Shows the custom range controls with both dates as dynamic offsets.
     */
    private void showCustomRange() {
        setSwitchVisible(true);
        fromFixedDateSwitch.setChecked(false);
        setFixedDateState(false, fromStepperLayout, fromDateDescLabel,
                fromDateLabel, startCal);
        setMinusPlusState(fromSignMenuButton, fromStepper, fromUnitMenuButton,
                startDynamicDateInfo.dayOffset,
                startDynamicDateInfo.monthOffset);
        toFixedDateSwitch.setChecked(false);
        setFixedDateState(false, toStepperLayout, toDateDescLabel,
                toDateLabel, endCal);
        setMinusPlusState(toSignMenuButton, toStepper, toUnitMenuButton,
                endDynamicDateInfo.dayOffset, endDynamicDateInfo.monthOffset);
    }

    // -- Last-N picker ----------------------------------------------------------------

    private void showLastNPicker() {
        // Only one last-N popup is kept; the previous one is dismissed before a new one replaces
        // it.
        if (lastXPopup != null) {
            lastXPopup.dismiss();
        }
        lastXPopup = new PopupWindow();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View contentView = inflater.inflate(LayoutRes.last_x_days_picker_layout,
                null);
        final PickerView lastOrNextPicker = (PickerView) contentView.findViewById(
                ViewIds.last_or_next_picker);
        final PickerView numberPicker = (PickerView) contentView.findViewById(
                ViewIds.number_picker);
        final PickerView unitPicker = (PickerView) contentView.findViewById(
                ViewIds.unit_picker);

        setPickerAdapters(lastOrNextPicker, numberPicker, unitPicker);
        // Picker positions mirror the settings: direction 0 is last, the number position is count
        // minus 1, and the unit position equals lastUnit.
        lastOrNextPicker.setSelection(isLastDirection ? 0 : 1);
        numberPicker.setSelection(lastCount - 1);
        unitPicker.setSelection(lastUnit);

        lastXPopup.setContentView(contentView);
        lastXPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        lastXPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Outside-touchable and focusable, so a touch outside or the back key closes the popup,
        // and closing is the only path that commits the choice.
        lastXPopup.setOutsideTouchable(true);
        lastXPopup.setFocusable(true);
        lastXPopup.setBackgroundDrawable(getContext().getDrawable(
                DrawableIds.date_picker_popup_bg));
        lastXPopup.setElevation(30);
        CalendarUtils.showPopupAtView(lastXPopup, lastXButton);
        lastXPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                isLastDirection =
                        lastOrNextPicker.getSelectedPosition() == 0;
                lastCount = numberPicker.getSelectedPosition() + 1;
                lastUnit = unitPicker.getSelectedPosition();

                updateLastNLabel();
                setModeButtonChosen(lastXButton);
                lastXButton.setSpinTextColor(Color.WHITE);
                lastXButton.animateArrowUp();

                applyLastNUnits();
                updateRangeText();
                notifySelectionListener();

                // Removes itself so the same popup cannot apply the selection a second time.
                lastXPopup.setOnDismissListener(null);
            }
        });
    }

    /**
     * Supplies labels to the three wheels; positions beyond each count throw.
     */
    private void setPickerAdapters(final PickerView lastOrNextPicker,
                                   final PickerView numberPicker, final PickerView unitPicker) {
        // last or next picker
        lastOrNextPicker.setAdapter(new LabelSource() {
            @Override
            public String getLabel(int pos) {
                if (pos == 0) {
                    return calendarLast;
                } else if (pos == 1) {
                    return calendarNext;
                } else {
                    throw new RuntimeException("pos should be 0 or 1");
                }
            }

            @Override
            public int getLimit() {
                return LayoutRes.date_picker_item;
            }

            @Override
            public int getCount() {
                return 2;
            }
        });

        // number picker
        numberPicker.setAdapter(new LabelSource() {
            @Override
            public String getLabel(int pos) {
                // Positions 0 to 998 show 1 to 999, which is why the dismiss handler adds 1 to get
                // lastCount.
                return Integer.toString(pos + 1);
            }

            @Override
            public int getLimit() {
                return LayoutRes.date_picker_item;
            }

            @Override
            public int getCount() {
                return 999;
            }
        });

        // unit picker
        unitPicker.setAdapter(new LabelSource() {

            @Override
            public String getLabel(int pos) {
                if (pos == 0) {
                    return daysLabel;
                } else if (pos == 1) {
                    return weeksLabel;
                } else if (pos == 2) {
                    return monthsLabel;
                } else if (pos == 3) {
                    return quartersLabel;
                } else if (pos == 4) {
                    return yearsLabel;
                } else {
                    throw new RuntimeException("pos out of bounds");
                }
            }

            @Override
            public int getLimit() {
                return LayoutRes.date_picker_item;
            }

            @Override
            public int getCount() {
                return 5;
            }
        });
    }

    /**
     * Picks the singular string when the count is 1 and the formatted plural otherwise, for each
     * unit and direction; for a lastUnit outside 0 to 4 the label stays null.
     */
    private void updateLastNLabel() {
        String label = null;
        Resources res = getResources();
        if (lastUnit == 0) {   // day
            if (isLastDirection) {
                if (lastCount == 1) {
                    label = res.getString(
                            StringResourceIds.LAST_1_DAY);
                } else {
                    label = res.getString(
                            StringResourceIds.LAST_N_DAYS,
                            lastCount);
                }
            } else {
                if (lastCount == 1) {
                    label = res.getString(
                            StringResourceIds.NEXT_1_DAY);
                } else {
                    label = res.getString(
                            StringResourceIds.NEXT_N_DAYS,
                            lastCount);
                }
            }
        } else if (lastUnit == 1) { // week
            if (isLastDirection) {
                if (lastCount == 1) {
                    label = res.getString(
                            StringResourceIds.LAST_1_WEEK);
                } else {
                    label = res.getString(
                            StringResourceIds.LAST_N_WEEKS,
                            lastCount);
                }
            } else {
                if (lastCount == 1) {
                    label = res.getString(
                            StringResourceIds.NEXT_1_WEEK);
                } else {
                    label = res.getString(
                            StringResourceIds.NEXT_N_WEEKS,
                            lastCount);
                }
            }
        } else if (lastUnit == 2) { // month
            if (isLastDirection) {
                if (lastCount == 1) {
                    label = res.getString(
                            StringResourceIds.LAST_1_MONTH);
                } else {
                    label = res.getString(
                            StringResourceIds.LAST_N_MONTH,
                            lastCount);
                }
            } else {
                if (lastCount == 1) {
                    label = res.getString(
                            StringResourceIds.NEXT_1_MONTH);
                } else {
                    label = res.getString(
                            StringResourceIds.NEXT_N_MONTHS,
                            lastCount);
                }
            }
        } else if (lastUnit == 3) {
            if (isLastDirection) {
                if (lastCount == 1) {
                    label = res.getString(
                            StringResourceIds.LAST_1_QUARTER);
                } else {
                    label = res.getString(
                            StringResourceIds.LAST_N_QUARTERS,
                            lastCount);
                }
            } else {
                if (lastCount == 1) {
                    label = res.getString(
                            StringResourceIds.NEXT_1_QUARTER);
                } else {
                    label = res.getString(
                            StringResourceIds.NEXT_N_QUARTERS,
                            lastCount);
                }
            }
        } else if (lastUnit == 4) {
            if (isLastDirection) {
                if (lastCount == 1) {
                    label = res.getString(
                            StringResourceIds.LAST_1_YEAR);
                } else {
                    label = res.getString(
                            StringResourceIds.LAST_N_YEARS,
                            lastCount);
                }
            } else {
                if (lastCount == 1) {
                    label = res.getString(
                            StringResourceIds.NEXT_1_YEAR);
                } else {
                    label = res.getString(
                            StringResourceIds.NEXT_N_YEARS,
                            lastCount);
                }
            }
        }
        lastXButton.setText(label);
    }

    // -- Date picker ----------------------------------------------------------------

    private void showDatePicker(final TextView dateLabel, final Calendar cal) {
        if (dateRangePopup != null) {
            dateRangePopup.dismiss();
        }

        dateRangePopup = new PopupWindow();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View contentView = inflater.inflate(
                LayoutRes.three_column_date_picker_popup_layout, null);
        final ThreeColumnDatePicker threeColumnDatePicker = (ThreeColumnDatePicker)
                contentView.findViewById(ViewIds.three_column_date_picker);
        threeColumnDatePicker.setDate(cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        dateRangePopup.setContentView(contentView);
        dateRangePopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        dateRangePopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        dateRangePopup.setOutsideTouchable(true);
        dateRangePopup.setFocusable(true);
        dateRangePopup.setBackgroundDrawable(getContext().getDrawable(
                DrawableIds.date_picker_popup_bg));
        dateRangePopup.setElevation(30);
        CalendarUtils.showPopupAtView(dateRangePopup, dateLabel);
        dateRangePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                cal.set(threeColumnDatePicker.getSelectedYear(),
                        threeColumnDatePicker.getSelectedMonth(),
                        threeColumnDatePicker.getSelectedDay());

                setDateLabel(dateLabel, cal);
                updateRangeText();
                notifySelectionListener();

                // Cleared so a later dismissPopups or replacement does not apply the selection
                // again.
                dateRangePopup.setOnDismissListener(null);
            }
        });
    }

    /**
     * Shows or hides both fixed-date switches together with their labels.
     */
    private void setSwitchVisible(boolean visible) {
        int c = visible ? View.VISIBLE : View.GONE;
        fromFixedDateSwitch.setVisibility(c);
        fromFixedDateLabel.setVisibility(c);
        toFixedDateSwitch.setVisibility(c);
        toFixedDateLabel.setVisibility(c);
    }

    // -- Time picker ----------------------------------------------------------------

    private void showTimePicker(final TextView timeLabel,
                                final Calendar cal, final DateOffset offset) {
        if (timeLabel == null || cal == null) {
            return;
        }
        timePickerDialog = new TimePickerDialog(getContext(),
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute) {
                        cal.set(Calendar.HOUR_OF_DAY, hour);
                        cal.set(Calendar.MINUTE, minute);
                        offset.hour = hour;
                        offset.minute = minute;
                        timeLabel.setText(
                                CalendarSelector.timeFormat.format(cal.getTime()));
                        updateRangeText();
                        notifySelectionListener();
                    }
                },
                0, 0, DateFormat.is24HourFormat(getContext()));
        timePickerDialog.updateTime(cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE));
        timePickerDialog.show();
    }

    /**
     * Clears both ends; each helper keeps the calendar's hour and minute in the offset when time
     * selection is on, so chosen times survive a mode change.
     */
    private void resetDynamicInfo() {
        resetStartDynamicInfo();
        resetEndDynamicInfo();
    }

    private void resetStartDynamicInfo() {
        startDynamicDateInfo.clear();
        if (hasTime) {
            startDynamicDateInfo.hour = startCal.get(Calendar.HOUR_OF_DAY);
            startDynamicDateInfo.minute = startCal.get(Calendar.MINUTE);
        }
    }

    private void resetEndDynamicInfo() {
        endDynamicDateInfo.clear();
        if (hasTime) {
            endDynamicDateInfo.hour = endCal.get(Calendar.HOUR_OF_DAY);
            endDynamicDateInfo.minute = endCal.get(Calendar.MINUTE);
        }
    }

    /**
     * Restores the custom mode from the offsets: a side whose kind is 0 is shown as a fixed date
     * with its switch checked, any other kind as a sign, stepper value and unit. setChecked fires
     * fixedDateCheckListener when the switch state changes, which rewrites that side's offset.
     */
    private void syncFixedDateControls() {
        setSwitchVisible(true);
        setModeButtonChosen(customButton);
        boolean fromOnly = startDynamicDateInfo.kind == 0;
        fromFixedDateSwitch.setChecked(fromOnly);
        setFixedDateState(fromOnly, fromStepperLayout, fromDateDescLabel,
                fromDateLabel, startCal);
        if (!fromOnly) {
            setMinusPlusState(fromSignMenuButton, fromStepper, fromUnitMenuButton,
                    startDynamicDateInfo.dayOffset,
                    startDynamicDateInfo.monthOffset);
        }
        boolean toOnly = endDynamicDateInfo.kind == 0;
        toFixedDateSwitch.setChecked(toOnly);
        setFixedDateState(toOnly, toStepperLayout, toDateDescLabel, toDateLabel,
                endCal);
        if (!toOnly) {
            setMinusPlusState(toSignMenuButton, toStepper, toUnitMenuButton,
                    endDynamicDateInfo.dayOffset, endDynamicDateInfo.monthOffset);
        }
    }

    /**
     * Bit 0 carries the from side and bit 1 the to side.
     */
    private static final int BIT_FROM_FIXED = 1;
    private static final int BIT_TO_FIXED = 1 << 1;

    /**
     * e.g. true and false give 1, false and true give 2, both true give 3.
     */
    static int combinePatternBits(boolean fromIsFixed,
                                  boolean toIsFixed) {
        int bitField = 0;
        bitField |= fromIsFixed ? BIT_FROM_FIXED : 0;
        bitField |= toIsFixed ? BIT_TO_FIXED : 0;
        return bitField;
    }

    /**
     * Passes kind != 0 for each end, so a start with kind 3 and an end with kind 0 give 1.
     */
    int getDynamicPatternBits() {
        boolean from = startDynamicDateInfo.kind != 0;
        boolean to = endDynamicDateInfo.kind != 0;
        return combinePatternBits(from, to);
    }

    /**
     * Maps a zero-based Calendar month to the first month of its quarter, e.g. MAY gives APRIL;
     * any value outside 0 to 11 throws.
     */
    public static int quarterStartMonth(int month) {
        switch (month) {
            case Calendar.JANUARY:
            case Calendar.FEBRUARY:
            case Calendar.MARCH:
                return Calendar.JANUARY;
            case Calendar.APRIL:
            case Calendar.MAY:
            case Calendar.JUNE:
                return Calendar.APRIL;
            case Calendar.JULY:
            case Calendar.AUGUST:
            case Calendar.SEPTEMBER:
                return Calendar.JULY;
            case Calendar.OCTOBER:
            case Calendar.NOVEMBER:
            case Calendar.DECEMBER:
                return Calendar.OCTOBER;
            default:
                throw new RuntimeException("invalid month value!");
        }
    }

    /**
     * Shared by the month and quarter ranges; the span is 1 month for months and 3 for quarters,
     * and the offsets store multiples of it.
     */
    private void setMonthSpan(boolean fullMonth) {
        int monthSpan = fullMonth ? 1 : 3;

        Calendar today = Calendar.getInstance();
        if (isLastDirection) {
            startDynamicDateInfo.monthOffset = -lastCount * monthSpan;
            endDynamicDateInfo.monthOffset = -monthSpan;
            // Last direction example: quarters, today in May, count 1. End starts at April 1,
            // start moves back 3 months to January 1, and setting DATE to 0 rolls end back to
            // March 31.
            endCal.set(today.get(Calendar.YEAR),
                    fullMonth ? today.get(Calendar.MONTH) :
                            quarterStartMonth(today.get(Calendar.MONTH)), 1);
            startCal.set(endCal.get(Calendar.YEAR),
                    endCal.get(Calendar.MONTH),
                    endCal.get(Calendar.DATE));
            startCal.set(Calendar.MONTH,
                    startCal.get(Calendar.MONTH) - lastCount * monthSpan);
            endCal.set(Calendar.DATE, 0);
        } else {
            startDynamicDateInfo.monthOffset = monthSpan;
            endDynamicDateInfo.monthOffset = lastCount * monthSpan;
            // Next direction example: quarters, today in May, count 2. Start becomes July 1, end
            // moves 6 months ahead to January 1 of the next year, and DATE 0 rolls it back to
            // December 31.
            startCal.set(today.get(Calendar.YEAR),
                    fullMonth ? today.get(Calendar.MONTH) :
                            quarterStartMonth(today.get(Calendar.MONTH)), 1);
            startCal.set(Calendar.MONTH,
                    startCal.get(Calendar.MONTH) + monthSpan);
            endCal.set(startCal.get(Calendar.YEAR),
                    startCal.get(Calendar.MONTH),
                    startCal.get(Calendar.DAY_OF_MONTH));
            endCal.set(Calendar.MONTH,
                    endCal.get(Calendar.MONTH) + lastCount * monthSpan);
            endCal.set(Calendar.DATE, 0);
        }
    }

    /**
     * Recomputes endCal from today only for kind 3 ends; a non-zero day offset wins over the month
     * offset, and with both zero the end is today. Other kinds leave endCal unchanged.
     */
    private void updateEndCal() {
        if (endDynamicDateInfo.kind == 3) {
            Calendar today = Calendar.getInstance();
            endCal.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH),
                    today.get(Calendar.DATE));
            if (endDynamicDateInfo.dayOffset != 0) {
                endCal.set(Calendar.DATE, endCal.get(Calendar.DATE) +
                        endDynamicDateInfo.dayOffset);
            } else if (endDynamicDateInfo.monthOffset != 0) {
                endCal.set(Calendar.MONTH, endCal.get(Calendar.MONTH) +
                        endDynamicDateInfo.monthOffset);
            }
        }
    }

    /**
     * Same rule as updateEndCal for the start: kind 3 only, day offset first, otherwise month
     * offset, otherwise today.
     */
    private void updateStartCal() {
        if (startDynamicDateInfo.kind == 3) {
            Calendar today = Calendar.getInstance();
            startCal.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH),
                    today.get(Calendar.DATE));
            if (startDynamicDateInfo.dayOffset != 0) {
                startCal.set(Calendar.DATE, startCal.get(Calendar.DATE) +
                        startDynamicDateInfo.dayOffset);
            } else if (startDynamicDateInfo.monthOffset != 0) {
                startCal.set(Calendar.MONTH, startCal.get(Calendar.MONTH) +
                        startDynamicDateInfo.monthOffset);
            }
        }
    }

    /**
     * Shows an offset in the sign, stepper and unit controls; a day offset wins over a month
     * offset, and zero shows minus 0 days. Example: dayOffset -5 selects minus, value 5 and days.
     */
    private void setMinusPlusState(MenuButton signBtn, Stepper stepper,
                                   MenuButton unitMenuBtn, int dayOffset, int monthOffset) {
        if (dayOffset == 0 && monthOffset == 0) {
            signBtn.setSelected(0);
            stepper.setValue(0);
            unitMenuBtn.setSelected(0);
        } else if (dayOffset != 0) {
            signBtn.setSelected(dayOffset > 0 ? 1 : 0);
            stepper.setValue(Math.abs(dayOffset));
            unitMenuBtn.setSelected(0);
        } else {
            signBtn.setSelected(monthOffset > 0 ? 1 : 0);
            stepper.setValue(Math.abs(monthOffset));
            unitMenuBtn.setSelected(1);
        }
    }

    /**
     * A fixed side hides its stepper and description label and enables the date label showing its
     * calendar; a dynamic side shows them, disables the label and shows today's date in the normal
     * text colour.
     */
    private void setFixedDateState(boolean isFixed, View stepperLayout,
                                   View fixedLabel, TextView dateLabel, Calendar cal) {
        stepperLayout.setVisibility(isFixed ? View.GONE : View.VISIBLE);
        fixedLabel.setVisibility(!isFixed ? View.VISIBLE : View.GONE);
        dateLabel.setEnabled(isFixed);
        if (isFixed) {
            setDateLabel(dateLabel, cal);
        } else {
            dateLabel.setTextColor(primaryTextColor);
            Calendar today = Calendar.getInstance();
            dateLabel.setText(
                    CalendarSelector.dateFormat.format(today.getTime()));
        }
    }

    /**
     * Does nothing when the button is already chosen; otherwise chooses it and unchooses the other
     * mode buttons.
     */
    private void setModeButtonChosen(CalModeButton button) {
        if (!button.isChosen()) {
            button.setChosen(true);
            for (CalModeButton btn : modeButtons) {
                if (btn != button) {
                    btn.setChosen(false);
                }
            }
        }
    }

    /**
     * A sign change keeps the magnitude of the offset for the selected unit and only flips its
     * sign. A unit change rebuilds the offset from the sign and stepper value and zeroes the other
     * unit, so only one offset is non-zero; e.g. minus with a value of 3 switched to months gives
     * monthOffset -3 and dayOffset 0.
     */
    private MenuButton.OnSelectionListener unitSelectionListener =
            new MenuButton.OnSelectionListener() {

                @Override
                public void onSelected(MenuButton button, int position) {
                    if (button == fromSignMenuButton) {
                        int unit = fromUnitMenuButton.getSelectedIndex();
                        if (unit == 0) {
                            startDynamicDateInfo.dayOffset = position == 0 ?
                                    -Math.abs(startDynamicDateInfo.dayOffset) :
                                    Math.abs(startDynamicDateInfo.dayOffset);
                        } else if (unit == 1) {
                            startDynamicDateInfo.monthOffset = position == 0 ?
                                    -Math.abs(startDynamicDateInfo.monthOffset) :
                                    Math.abs(startDynamicDateInfo.monthOffset);
                        }
                        updateStartCal();
                    } else if (button == toSignMenuButton) {
                        int unit = toUnitMenuButton.getSelectedIndex();
                        if (unit == 0) {
                            endDynamicDateInfo.dayOffset = position == 0 ?
                                    -Math.abs(endDynamicDateInfo.dayOffset) :
                                    Math.abs(endDynamicDateInfo.dayOffset);
                        } else if (unit == 1) {
                            endDynamicDateInfo.monthOffset = position == 0 ?
                                    -Math.abs(endDynamicDateInfo.monthOffset) :
                                    Math.abs(endDynamicDateInfo.monthOffset);
                        }
                        updateEndCal();
                    } else if (button == fromUnitMenuButton) {
                        int sign = fromSignMenuButton.getSelectedIndex() == 0 ? -1 : 1;
                        int val = fromStepper.getValue();
                        int offset = sign * val;
                        if (position == 0) {
                            startDynamicDateInfo.dayOffset = offset;
                            startDynamicDateInfo.monthOffset = 0;
                        } else if (position == 1) {
                            startDynamicDateInfo.dayOffset = 0;
                            startDynamicDateInfo.monthOffset = offset;
                        }
                        updateStartCal();
                    } else if (button == toUnitMenuButton) {
                        int sign = toSignMenuButton.getSelectedIndex() == 0 ? -1 : 1;
                        int offset = sign * toStepper.getValue();
                        if (position == 0) {
                            endDynamicDateInfo.dayOffset = offset;
                            endDynamicDateInfo.monthOffset = 0;
                        } else if (position == 1) {
                            endDynamicDateInfo.dayOffset = 0;
                            endDynamicDateInfo.monthOffset = offset;
                        }
                        updateEndCal();
                    }

                    updateRangeText();
                    notifySelectionListener();
                }
            };

    /**
     * Writes the new stepper value, signed by the sign menu, into the offset of the selected unit,
     * then recomputes that side's calendar and the range text.
     */
    private Stepper.OnNewValueListener stepperListener = new Stepper.OnNewValueListener() {
        @Override
        public void onNewValue(Stepper steeper, int val) {
            if (steeper == fromStepper) {
                int sign = fromSignMenuButton.getSelectedIndex() == 0 ? -1 : 1;
                int selectedUnit = fromUnitMenuButton.getSelectedIndex();
                if (selectedUnit == 0) {
                    startDynamicDateInfo.dayOffset = sign == -1 ? -val : val;
                } else if (selectedUnit == 1) {
                    startDynamicDateInfo.monthOffset = sign == -1 ? -val : val;
                }
                updateStartCal();
            } else if (steeper == toStepper) {
                int sign = toSignMenuButton.getSelectedIndex() == 0 ? -1 : 1;
                int selectedUnit = toUnitMenuButton.getSelectedIndex();
                if (selectedUnit == 0) {
                    endDynamicDateInfo.dayOffset = sign == -1 ? -val : val;
                } else if (selectedUnit == 1) {
                    endDynamicDateInfo.monthOffset = sign == -1 ? -val : val;
                }
                updateEndCal();
            }

            updateRangeText();
            notifySelectionListener();
        }
    };

    /**
     * Checking a switch makes that side fixed with cleared dynamic info; unchecking makes it kind
     * 3 with a day offset counted from today by CalendarUtils.daysBetween, and the stepper
     * controls show that offset. The calendar itself is not changed either way.
     */
    private CompoundButton.OnCheckedChangeListener fixedDateCheckListener =
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    int id = buttonView.getId();
                    if (id == fromFixedDateSwitch.getId()) {
                        resetStartDynamicInfo();
                        Calendar today = Calendar.getInstance();
                        if (!isChecked) {
                            startDynamicDateInfo.kind = 3;
                            startDynamicDateInfo.dayOffset = CalendarUtils.daysBetween(startCal,
                                    today);
                        }
                        setFixedDateState(isChecked, fromStepperLayout, fromDateDescLabel,
                                fromDateLabel, startCal);
                        if (!isChecked) {
                            setMinusPlusState(fromSignMenuButton, fromStepper, fromUnitMenuButton,
                                    startDynamicDateInfo.dayOffset,
                                    startDynamicDateInfo.monthOffset);
                        }
                        notifySelectionListener();
                    } else if (id == toFixedDateSwitch.getId()) {
                        resetEndDynamicInfo();
                        Calendar today = Calendar.getInstance();
                        if (!isChecked) {
                            endDynamicDateInfo.kind = 3;
                            endDynamicDateInfo.dayOffset = CalendarUtils.daysBetween(endCal, today);
                        }
                        setFixedDateState(isChecked, toStepperLayout, toDateDescLabel, toDateLabel,
                                endCal);
                        if (!isChecked) {
                            setMinusPlusState(toSignMenuButton, toStepper, toUnitMenuButton,
                                    endDynamicDateInfo.dayOffset,
                                    endDynamicDateInfo.monthOffset);
                        }
                        notifySelectionListener();
                    }
                }
            };
}
