/*
 * A date-range selector that shows one ViewPager page per year from minYear to maxYear, where each
 * page is a CalendarDayPicker whose week list is scrolled to the displayed month. setup() has to
 * run first: it copies the incoming dates, widens the year span, picks the month to show and then
 * builds the views in initViews(). Day taps and time changes from the pickers go through the
 * adapter's DayTouchListener and the TimeChangeListener into the shared startCal/endCal fields.
 * Those handlers then refresh the header labels and call notifySelectionListener. selectionMode
 * and isStartActive together decide which bound a tap edits, and the arrows, the Today button and
 * the popup year/month picker all move the pager through showMonth().
 */
package com.ralrerix.android.ui.view.selector;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ralrerix.android.R;
import com.ralrerix.android.dossier.ui.view.IconFontTextView;
import com.ralrerix.android.ui.view.CalendarDayPicker;
import com.ralrerix.android.ui.view.CalendarDayPicker.CalendarDelegate;
import com.ralrerix.android.ui.view.CalendarDayPicker.DayTouchListener;
import com.ralrerix.android.ui.view.CalendarDayPicker.MultipleSelectionListener;
import com.ralrerix.android.ui.view.CalendarDayPicker.DateChangeListener;
import com.ralrerix.android.ui.view.CalendarDayPicker.TimeChangeListener;
import com.ralrerix.android.ui.view.LabelSource;
import com.ralrerix.android.ui.view.PickerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CalStaticSelectionView extends BaseSelectorLayout {

    /**
     * Page index equals year minus minYear, so position 0 is the first year of the span.
     */
    private ViewPager viewPager;
    /**
     * Kept in a field so initViews can detach the previous listener before adding a new one;
     * without that, a second setup() call would fire every page callback twice.
     */
    private ViewPager.OnPageChangeListener pageChangeListener;
    private TextView todayText;
    private TextView rangeStartText;
    private TextView rangeEndText;
    private TextView yearMonthText;
    private IconFontTextView prevMonthArrow;
    private IconFontTextView nextMonthArrow;

    private PopupWindow popupWindow;

    /**
     * The displayed year and month; the month is zero-based like Calendar.MONTH, which is why
     * showMonth accepts only 0 to 11.
     */
    private int displayYear;
    private int displayMonth;
    /**
     * Selected bounds, where null means "not chosen yet". setup() stores clones, so the caller's
     * calendars are never changed here.
     */
    private Calendar startCal = null;
    private Calendar endCal = null;
    /**
     * Scratch calendars used only when showTime is on: a day tap writes just the date into them,
     * and the bound itself changes only when a time is picked and a clone is copied into startCal
     * or endCal.
     */
    private Calendar startTimeCal = Calendar.getInstance();
     private Calendar endTimeCal = Calendar.getInstance();
    /**
     * Only consulted in mode 0, where it says whether taps and time changes edit the start (true)
     * or the end (false).
     */
    private boolean isStartActive = true;

    private Drawable underlineDrawable;
    /**
     * Makes the first onPageScrolled callback post exactly one scrollToMonth, because the page for
     * displayYear may not exist yet when initViews selects it.
     */
    private boolean initialScrollDone = false;
    /**
     * Default year span; setup() can only widen it, and the values persist if setup() is called
     * again.
     */
    private int minYear = 1900;
    private int maxYear = 2100;
    // 0: start and end range, 1: end date only ("before"), 2: start date only ("after")
    private int selectionMode = 0;

    private boolean showTime;
    private boolean showExcludeText;
    /**
     * Filled only when both limits are passed to setup(); isDateMarked uses them to flag days
     * outside the window.
     */
    private Calendar rangeMinDate;
    private Calendar rangeMaxDate;
    /**
     * When a new bound crosses the other one, true copies the new bound over it, while false
     * clears the other bound instead.
     */
    private boolean autoSelectWhenRevert = false;

    public Calendar getEndCal() {
        return endCal;
    }
    public Calendar getStartCal() {
        return startCal;
    }
    public CalStaticSelectionView(Context context) {
        this(context, null);
    }

    /**
     * Built from the label texts, not the calendars, so in modes 1 and 2 the result already
     * carries the before/after wording. In mode 0 a single day without time collapses to one
     * label, for example "5 Mar" rather than "5 Mar - 5 Mar". Any other mode yields an empty
     * string.
     */
    public CharSequence getTitleRangeText() {
        final CharSequence start = rangeStartText.getText();
        final CharSequence end = rangeEndText.getText();
        if (selectionMode == 0) {
            if (showTime || !start.equals(end)) {
                return start + " - " + end;
            } else {
                return start;
            }
        } else if (selectionMode == 1) {
            return end;
        } else if (selectionMode == 2) {
            return start;
        }

        return "";
    }

    public void setAutoSelectWhenRevert(boolean autoSelectWhenRevert) {
        this.autoSelectWhenRevert = autoSelectWhenRevert;
    }

    /**
     * Serves both as the pager's adapter and as the CalendarDelegate given to every page, so all
     * pickers read selection state, limits and tap handling from the enclosing view's fields.
     */
    private class MonthPagerAdapter extends PagerAdapter
            implements CalendarDelegate {


        /**
         * Created lazily by the getters, which fix them to the year span at the moment of the
         * first call.
         */
        private Calendar maxDate;
        private Calendar minDate;
        private DayTouchListener dayTouchListener;

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // For example, with minYear 1900 the page at position 125 is the year 2025.
            final int year = getMinYear() + position;
            CalendarDayPicker picker = new CalendarDayPicker(getContext(), this);
            picker.setPageIndex(position);

            if (picker.getParent() != null) {
                ((ViewGroup) picker.getParent()).removeView(picker);
            }
            // scrollToMonth and resetWeekListScroll locate pages with findViewWithTag(year), which
            // matches this boxed Integer by equals.
            picker.setTag(year); // each page is tagged with its year
            // Every page reports month changes and time changes to the same two listeners of the
            // enclosing view.
            picker.addDateChangeListener(monthSelectionListener);
            picker.setOnTimeChangeListener(timeChangeListener);
            container.addView(picker);
            return picker;
        }

        @Override
        public int getMaxYear() {
            return maxYear;
        }

        @Override
        public int getMinYear() {
            return minYear;
        }

        @Override
        public void refreshModel() {

        }

        @Override
        public void clearSelection() {

        }

        @Override
        public boolean isRangeMode() {
            return false;
        }

        @Override
        public Date getSelectedDateTime() {
            return null;
        }

        /**
         * A day is marked when rangeMinDate compares greater than it or rangeMaxDate compares less
         * than it, that is, when it lies outside the window; nothing is marked unless both limits
         * were given.
         */
        @Override
        public boolean isDateMarked(int year, int month, int day) {
            return rangeMinDate != null && rangeMaxDate != null &&
                    (CalendarSelectionDialog.compareDateWithYmd(rangeMinDate, year, month, day) > 0 || CalendarSelectionDialog.compareDateWithYmd(rangeMaxDate, year, month, day) < 0);
        }

        @Override
        public MultipleSelectionListener getMultipleSelectionListener() {
            return null;
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removed pages are discarded; instantiateItem always builds a new picker for a
            // position.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return super.getPageTitle(position);
        }


        /**
         * Calendar.set with year, month, day, hour and minute leaves seconds and milliseconds
         * untouched, so they keep the values they had when the instance was created.
         */
        @Override
        public Calendar getMaxDate() {
            if (maxDate == null) {
                maxDate = Calendar.getInstance();
                maxDate.set(getMaxYear(), Calendar.DECEMBER, 31, 0, 0);
            }
            return maxDate;
        }

        @Override
        public Calendar getMinDate() {
            if (minDate == null) {
                minDate = Calendar.getInstance();
                minDate.set(getMinYear(), Calendar.JANUARY, 1, 0, 0);
            }
            return minDate;
        }

        /**
         * For example, a span of 1900 to 2100 gives 201 pages.
         */
        @Override
        public int getCount() {
            return getMaxYear() - getMinYear() + 1;
        }

        @Override
        public DayTouchListener getOnTouchDayListner() {
            // One listener instance is created lazily and shared by all pages.
            if (dayTouchListener == null) {
                dayTouchListener = new DayTouchListener() {
                    @Override
                    public int onDayTouched(int year, int month, int day) {
                        // While expanded is set, the tap is ignored and -1 is returned.
                        if (expanded)
                            return -1;
                        // Same edit-target rule as in getTimesForDate() and onTimeChanged():
                        // mode 2, or mode 0 with start active, edits the start; every other case
                        // edits the end.
                        if (selectionMode == 0 && isStartActive  || selectionMode == 2) {
                            // Without time, the tap sets only the date fields of startCal, so a
                            // time already held in it is kept.
                            if (!showTime) {
                                if (startCal == null) {
                                    startCal = Calendar.getInstance();
                                }
                                startCal.set(year, month, day);
                                updateStartText();
                                // If the new start now lies after the end, the end is either
                                // copied from the start or cleared, depending on
                                // autoSelectWhenRevert; its label is redrawn in both cases.
                                if (endCal != null) {
                                    if (CalendarSelectionDialog.compareCalendars(startCal, endCal) > 0) {
                                        // just revert
                                        if (autoSelectWhenRevert) {
                                            endCal = (Calendar) startCal.clone();
                                        }
                                        else {
                                            endCal = null;
                                        }
                                        updateEndText();
                                    }
                                    // Listeners are told only once both bounds exist, or in mode
                                    // 2, where a start alone is a complete selection.
                                    notifySelectionListener();
                                }
                                else if (selectionMode == 2) {
                                    notifySelectionListener();
                                }
                                // In mode 0 this moves focus to the end label, so the next tap
                                // picks the end; it has no effect in mode 2.
                                activateEndRange();
                            }
                            else {
                                // With time shown, only the scratch calendar's date changes; the
                                // selection is committed later by onTimeChanged.
                                startTimeCal.set(year,month, day);
                            }
                        } else {
                            // The end branch mirrors the start branch; mode 1 counts an end alone
                            // as a complete selection.
                            if (!showTime) {
                                if (endCal == null) {
                                    endCal = Calendar.getInstance();
                                }
                                endCal.set(year, month, day);
                                updateEndText();

                                if (startCal != null) {
                                    int cmp = CalendarSelectionDialog.compareCalendars(startCal, endCal);
                                    if (cmp > 0) {
                                        // just revert
                                        if (autoSelectWhenRevert) {
                                            startCal = (Calendar)endCal.clone();
                                        }
                                        else {
                                            startCal = null;
                                        }
                                        updateStartText();
                                    }
                                    notifySelectionListener();
                                }
                                else if (selectionMode == 1) {
                                    notifySelectionListener();
                                }
                            }
                            else {
                                endTimeCal.set(year,month,day);
                            }
                        }
                        // Handled taps return 2, and ignored taps return -1 as above.
                        return 2;
                    }
                };
            }
            return dayTouchListener;
        }

        @Override
        public boolean isDateSelectable(int year, int month, int day) {
            // The minDate and maxDate fields are read directly. Calendar.before and after return
            // false for null, so until the getters have created them, every date that createDate
            // accepts counts as selectable.
            Calendar calendar = CalendarDayPicker.CalendarUtils.createDate(year, month, day);
            return calendar != null && !calendar.before(minDate) && !calendar.after(maxDate);
        }

        @Override
        public int getDayState(int year, int month, int day) {
            // Each value is the sign from comparing a bound with the given day. In mode 1 the
            // start is treated as lying before every day, and in mode 2 the end as lying after
            // every day. A missing start gives 1 and a missing end gives -1, so neither case can
            // produce "within".
            int startCmp = -1, endCmp = -1;

            if (selectionMode == 1) {
                startCmp = -1;
            } else {
                if (startCal != null) {
                    startCmp = CalendarSelectionDialog.compareDateWithYmd(startCal, year, month, day);
                } else {
                    startCmp = 1;
                }
            }

            if (selectionMode == 2) {
                endCmp = 1;
            } else {
                if (endCal != null) {
                    endCmp = CalendarSelectionDialog.compareDateWithYmd(endCal, year, month, day);
                } else {
                    endCmp = -1;
                }
            }

            // 4: within the range, 3: both start and end, 1: start, 2: end, 0: none
            if (startCmp < 0 && endCmp > 0) {
                return 4;
            } else if (startCmp == 0 && endCmp == 0) {
                return 3;
            } else if (startCmp == 0) {
                return 1;
            } else if (endCmp == 0) {
                return 2;
            }
            return 0;
        }

        @Override
        public boolean isTwelveHourClock() {
            return false;
        }

        @Override
        public boolean isTimeEnabled() {
            return showTime;
        }

        /**
         * With getTimeCalendars set, the bound currently being edited is returned, using the same
         * start/end rule as the touch and time listeners, or null if that bound is missing.
         * Otherwise the bounds that compareCalendars finds equal to selectedDay are returned,
         * start first when both match.
         */
        @Override
        public List<Calendar> getTimesForDate(Calendar selectedDay, boolean getTimeCalendars) {
            if (getTimeCalendars) {
                if (selectionMode == 0 && isStartActive || selectionMode == 2) {
                    return startCal != null ? Collections.singletonList(startCal) : null;
                } else {
                    return endCal != null ? Collections.singletonList(endCal) : null;
                }
            }
            boolean startSelected = startCal != null && CalendarSelectionDialog.compareCalendars(startCal, selectedDay) == 0;
            boolean endSelected = endCal != null && CalendarSelectionDialog.compareCalendars(endCal, selectedDay) == 0;
            if (startSelected && endSelected) {
                List<Calendar> res = new ArrayList<>(2);
                res.add(startCal);
                res.add(endCal);
                return res;
            } else if (startSelected) {
                return Collections.singletonList(startCal);
            } else if (endSelected) {
                return Collections.singletonList(endCal);
            }
            return null;
        }
    }

    public CalStaticSelectionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Called from setup() after the fields are set. Each call builds a fresh adapter, so the pages
     * pick up the current span and mode.
     */
    private void initViews() {
        underlineDrawable = getContext().getDrawable(R.drawable.underline_as_bg);
        viewPager = (ViewPager) findViewById(R.id.cal_selection_month_date_container);

        todayText = (TextView) findViewById(R.id.date_pick_sub_panel_today);
        todayText.setOnClickListener(clickListener);

        rangeStartText = (TextView) findViewById(R.id.range_text_start);
        rangeEndText = (TextView) findViewById(R.id.range_text_end);
        findViewById(R.id.range_text_start_layout).setOnClickListener(clickListener);
        findViewById(R.id.range_text_end_layout).setOnClickListener(clickListener);
        if (showExcludeText) {
            findViewById(R.id.exclude_text).setVisibility(VISIBLE);
        }
        MonthPagerAdapter adapter = new MonthPagerAdapter();
        viewPager.setAdapter(adapter);
        // dateSource has to be set before the page listener, showMonth and the update helpers run,
        // because they all read the year span from it.
        this.dateSource = adapter;
        if (pageChangeListener != null) {
            viewPager.removeOnPageChangeListener(pageChangeListener);
        }
        pageChangeListener = new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Posting defers the scroll until the newly laid-out pages exist, and the flag
                // keeps it to a single run.
                if (!initialScrollDone) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            scrollToMonth(displayYear, displayMonth);
                        }
                    });
                    initialScrollDone = true;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                // Swiping keeps displayMonth, so moving one page shows the same month in the
                // neighbouring year.
                displayYear = position + dateSource.getMinYear();
                updateYearMonthText();
                scrollToMonth(displayYear, displayMonth);
                updateTodayButton();
                updateArrowColors();
            }

        };
        viewPager.addOnPageChangeListener(pageChangeListener);

        yearMonthText = (TextView) findViewById(R.id.date_pick_sub_panel_year_month_text);
        yearMonthText.setOnClickListener(clickListener);

        prevMonthArrow = (IconFontTextView) findViewById(R.id.date_pick_sub_panel_title_month_left_arrow);
        prevMonthArrow.setOnClickListener(clickListener);
        nextMonthArrow = (IconFontTextView) findViewById(R.id.date_pick_sub_panel_title_month_right_arrow);
        nextMonthArrow.setOnClickListener(clickListener);

        contentView = findViewById(R.id.offline_grey_mask);

        // Opens on the page for the year that setup() chose.
        viewPager.setCurrentItem(displayYear - dateSource.getMinYear());
        updateYearMonthText();
        // Modes 1 and 2 show a single label, so the dash between the two labels is hidden.
        if (selectionMode != 0) {
            findViewById(R.id.dash_between_start_label_and_end_label).setVisibility(GONE);
        }

        updateStartText();
        updateEndText();
        updateTodayButton();
        updateArrowColors();
    }

    /**
     * The arrows step by a whole year because each page is a year. showMonth ignores years outside
     * the span, so at either limit the greyed arrow does nothing.
     */
    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.date_pick_sub_panel_today) {
                goToToday();
            } else if (view.getId() == R.id.range_text_start_layout) {
                activateStartRange();
            } else if (view.getId() == R.id.range_text_end_layout) {
                activateEndRange();
            } else if (view.getId() == R.id.date_pick_sub_panel_title_month_left_arrow) {
                showMonth(displayYear - 1, displayMonth);
            } else if (view.getId() == R.id.date_pick_sub_panel_title_month_right_arrow) {
                showMonth(displayYear + 1, displayMonth);
            } else if (view.getId() == R.id.date_pick_sub_panel_year_month_text) {
                showYearMonthPicker();
            }
        }
    };

    /**
     * Asks the platform for the best pattern for year plus abbreviated month and lowercases it, so
     * that 'M' becomes 'm'. For example, "MMM yyyy" becomes "mmm yyyy", where m at index 0 comes
     * before y at index 4, giving true. A missing 'm' gives index -1 and also true, and any
     * exception falls back to true.
     */
    private boolean isMonthFirstLocale() {
        try {
            final String format = DateFormat.getBestDateTimePattern(Locale.getDefault(), "yyyyMMM").toLowerCase();
            int indexOfYear = format.indexOf('y');
            int indexOfMonth = format.indexOf('m');
            return indexOfMonth < indexOfYear;
        } catch (Exception ignored) {
        }
        return true;
    }
    /**
     * Only one popup exists at a time, so an open one is dismissed first; its dismiss listener
     * still applies the choice it shows.
     */
    private void showYearMonthPicker() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }

        popupWindow = new PopupWindow();
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.year_month_picker_layout, null);
        PickerView yearPicker = (PickerView) contentView.findViewById(R.id.left_picker);
        PickerView monthPicker = (PickerView) contentView.findViewById(R.id.right_picker);
        // The layout puts the year on the left; in month-first locales the two pickers swap roles
        // so the order follows the locale.
        if (isMonthFirstLocale()) {
            final PickerView temp = yearPicker;
            yearPicker = monthPicker;
            monthPicker = temp;
        }
        final PickerView finalYearPicker = yearPicker;
        final PickerView finalMonthPicker = monthPicker;
        setupPickers(yearPicker, monthPicker);
        popupWindow.setContentView(contentView);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(getContext().getDrawable(R.drawable.date_picker_popup_bg));
        popupWindow.setElevation(30f);

        // The popup is placed at the year/month label's position in the window, so it opens over
        // that label.
        int[] ca = new int[2];
        yearMonthText.getLocationInWindow(ca);
        popupWindow.showAtLocation(yearMonthText, Gravity.TOP | Gravity.START, ca[0], ca[1]);
        // The choice is applied only when it differs from what is shown, and the listener then
        // detaches itself. dismissPopup detaches it before dismissing, so closing the popup from
        // code applies nothing.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                int year = finalYearPicker.getSelectedPosition() + dateSource.getMinYear();
                int month = finalMonthPicker.getSelectedPosition();
                if (year != displayYear || month != displayMonth) {
                    showMonth(year, month);
                }
                popupWindow.setOnDismissListener(null);
            }
        });
    }

    /**
     * Year labels run from minYear, starting at index displayYear minus minYear. Month indexes
     * match the zero-based displayMonth, so both pickers open on the shown month.
     */
    private void setupPickers(final PickerView yearPicker, final PickerView monthPicker) {
        yearPicker.setAdapterAtPosition(new LabelSource() {
            @Override
            public int getCount() {
                return dateSource.getMaxYear() - dateSource.getMinYear() + 1;
            }
            @Override
            public String getLabel(int index) {
                return String.valueOf(dateSource.getMinYear() + index);
            }
            @Override
            public int getLimit() {
                return R.layout.date_picker_item;
            }
        }, displayYear - dateSource.getMinYear());

        final List<String> names = CalendarUtils.getMonthNames();
        monthPicker.setAdapterAtPosition(new LabelSource() {
            @Override
            public int getCount() {
                return names.size();
            }

            @Override
            public String getLabel(int index) {
                return names.get(index);
            }

            @Override
            public int getLimit() {
                return R.layout.date_picker_item;
            }
        }, displayMonth);
    }

    /**
     * A zero-distance smoothScrollBy on an AbsListView ends any running fling, so the setSelection
     * that showMonth triggers next is not overridden by leftover motion.
     */
    private void resetWeekListScroll() {

        final CalendarDayPicker picker = (CalendarDayPicker) viewPager.findViewWithTag(viewPager.getCurrentItem() + dateSource.getMinYear());
        if (picker == null) {
            return;
        }
        final ListView weekList = picker.getWeekListView();
        if (weekList != null) {
            weekList.smoothScrollBy(0, 0);
        }
    }

    /**
     * In mode 0 the focus moves from start to end and the pager jumps to the end's month. In mode
     * 1 it only jumps, and in mode 2 nothing happens.
     */
    private void activateEndRange() {
        if (selectionMode == 0 && isStartActive){
            isStartActive = false;
            updateStartText();
            updateEndText();
            if (endCal != null) {
                showMonth(endCal.get(Calendar.YEAR), endCal.get(Calendar.MONTH));
            }
        } else if (selectionMode == 1){
            if (endCal != null) {
                showMonth(endCal.get(Calendar.YEAR), endCal.get(Calendar.MONTH));
            }
        }
    }

    /**
     * This is the mirror of activateEndRange: it switches focus in mode 0, only jumps in mode 2,
     * and does nothing in mode 1.
     */
    private void activateStartRange() {
        if (selectionMode == 0 && !isStartActive) {
            isStartActive = true;
            updateStartText();
            updateEndText();
            if (startCal != null) {
                showMonth(startCal.get(Calendar.YEAR), startCal.get(Calendar.MONTH));
            }
        } else if (selectionMode == 2) {
            if (startCal != null) {
                showMonth(startCal.get(Calendar.YEAR), startCal.get(Calendar.MONTH));
            }
        }
    }

    /**
     * An arrow turns to the secondary text colour when the shown year is at that end of the span,
     * and keeps the theme colour otherwise.
     */
    private void updateArrowColors() {
        prevMonthArrow.setTextColor(getContext().getResources().getColor(displayYear == dateSource.getMinYear() ?  R.color.color_secondary_text : R.color.color_primary_theme));
        nextMonthArrow.setTextColor(getContext().getResources().getColor(displayYear == dateSource.getMaxYear() ? R.color.color_secondary_text : R.color.color_primary_theme));
    }

    /**
     * In mode 0, bold text and the underline mark the bound being edited. In mode 1 a chosen date
     * is wrapped in the "before" string and the label is always active. Mode 2 leaves this label
     * unchanged.
     */
    private void updateEndText() {
        if (selectionMode == 0) {
            rangeEndText.setText(formatDateOrHint(endCal, R.string.SELECT_AN_END_DATE));
            if (!isStartActive) {
                rangeEndText.setTypeface(null, Typeface.BOLD);
                rangeEndText.setBackground(underlineDrawable);
            } else {
                rangeEndText.setTypeface(null, Typeface.NORMAL);
                rangeEndText.setBackground(null);
            }
        } else if (selectionMode == 1){
            if (endCal == null) {
                rangeEndText.setText(formatDateOrHint(endCal, R.string.SELECT_AN_END_DATE));
            } else {
                rangeEndText.setText(getContext().getString(R.string.CALENDAR_SELECTION_LABEL_BEFORE, formatDateOrHint(endCal, R.string.SELECT_AN_END_DATE)));
            }
            rangeEndText.setTypeface(null, Typeface.BOLD);
            rangeEndText.setBackground(underlineDrawable);
        }
    }

    /**
     * This mirrors updateEndText, with the "after" string used in mode 2.
     */
    private void updateStartText() {
        if (selectionMode == 0) {
            rangeStartText.setText(formatDateOrHint(startCal, R.string.SELECT_A_START_DATE));
            if (isStartActive) {
                rangeStartText.setTypeface(null, Typeface.BOLD);
                rangeStartText.setBackground(underlineDrawable);
            } else {
                rangeStartText.setTypeface(null, Typeface.NORMAL);
                rangeStartText.setBackground(null);
            }
        } else if (selectionMode == 2){
            if (startCal == null) {
                rangeStartText.setText(formatDateOrHint(startCal, R.string.SELECT_A_START_DATE));
            } else {
                rangeStartText.setText(getContext().getString(R.string.CALENDAR_SELECTION_LABEL_AFTER, formatDateOrHint(startCal, R.string.SELECT_A_START_DATE)));
            }
            rangeStartText.setTypeface(null, Typeface.BOLD);
            rangeStartText.setBackground(underlineDrawable);
        }
    }

    /**
     * The Today button is hidden while the current month is already on screen.
     */
    private void updateTodayButton() {
        Calendar now = Calendar.getInstance();
        if (now.get(Calendar.YEAR) == displayYear && now.get(Calendar.MONTH) == displayMonth) {
            todayText.setVisibility(GONE);
        } else {
            todayText.setVisibility(VISIBLE);
        }
    }

    private void updateYearMonthText() {
        yearMonthText.setText(CalendarUtils.formatMonthYear(displayYear, displayMonth));
    }

    public void goToToday() {
        Calendar now = Calendar.getInstance();
        showMonth(now.get(Calendar.YEAR), now.get(Calendar.MONTH));
    }

    private CalendarDelegate dateSource;
    /**
     * Each time change commits a clone of the scratch calendar, so later date taps on the scratch
     * calendar do not move the committed bound. Bounds are compared with compareTo, that is, as
     * full instants including time. For example, with start 10 Mar 14:00 and end 10 Mar 09:00 the
     * end is replaced by a copy of the start or cleared.
     */
    private TimeChangeListener timeChangeListener = new TimeChangeListener() {
        @Override
        public void onTimeChanged(int hourOfDay, int minuteOfHour) {
            //start range or only start
            if (selectionMode == 0 && isStartActive || selectionMode == 2) {
                startTimeCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                startTimeCal.set(Calendar.MINUTE, minuteOfHour);
                startCal = (Calendar) startTimeCal.clone();
                updateStartText();
                if (endCal != null) {
                    int cmp = startCal.compareTo(endCal);
                    if (cmp > 0) {
                        // Revert action
                        if (autoSelectWhenRevert) {
                            endCal = (Calendar)startCal.clone();
                        }
                        else {
                            endCal = null;
                        }
                        updateEndText();
                    }
                    notifySelectionListener();
                } else if (selectionMode == 2) {
                    notifySelectionListener();
                }
                activateEndRange();
            }
            //end range or only end
            else if (selectionMode == 0 && !isStartActive || selectionMode == 1) {
                endTimeCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                endTimeCal.set(Calendar.MINUTE, minuteOfHour);
                endCal = (Calendar) endTimeCal.clone();
                updateEndText();
                if (startCal != null) {
                    int cmp = startCal.compareTo(endCal);
                    if (cmp > 0) {
                        if (autoSelectWhenRevert) {
                            startCal = (Calendar)endCal.clone();
                        }
                        else {
                            startCal = null;
                        }
                        updateStartText();
                    }
                    notifySelectionListener();
                } else if (selectionMode == 1) {
                    notifySelectionListener();
                }
            }
        }
    };
    /**
     * The pager keeps neighbouring pages alive and they report too, so only reports from the
     * current page change the header.
     */
    private DateChangeListener monthSelectionListener = new DateChangeListener() {
        @Override
        public void onDateChanged(int year, int month, int pageIndex) {
            if (pageIndex != viewPager.getCurrentItem()) {
                return;
            }
            if (year != displayYear || month != displayMonth) {
                displayYear = year;
                displayMonth = month;
                updateYearMonthText();
                updateTodayButton();
            }
        }
    };


    public CalStaticSelectionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Out-of-span years or months are ignored rather than clamped; for example, year 2101 with
     * maxYear 2100 changes nothing.
     */
    private void showMonth(int year, int month) {
        if (year < dateSource.getMinYear() || year > dateSource.getMaxYear() || month < 0 || month > 11) {
            return;
        }
        resetWeekListScroll();
        displayYear = year;
        displayMonth = month;
        viewPager.setCurrentItem(displayYear - dateSource.getMinYear());
        scrollToMonth(displayYear, displayMonth);
        updateYearMonthText();
        updateTodayButton();
        updateArrowColors();
    }

    /**
     * setup() must run before the view is used, because it triggers initViews().
     */
    public void setup(Calendar startCal, Calendar endCal, boolean showTime, boolean showExcludeText, Calendar minDate, Calendar maxDate, int selectionMode) {
        this.startCal = startCal != null ? (Calendar) startCal.clone() : null;
        this.endCal = endCal != null ? (Calendar) endCal.clone() : null;
        this.showTime = showTime;
        this.showExcludeText = showExcludeText;
        if (minDate != null && maxDate != null) {
            rangeMinDate = (Calendar) minDate.clone();
            rangeMaxDate = (Calendar) maxDate.clone();
        }
        // The span only grows. For example, with minYear 1900, a minDate in 1850 and a start in
        // 2020, minYear becomes 1850. The lower year is floored at 1, and maxYear is likewise
        // raised to cover maxDate or endCal, capped at 10000.
        minYear = Math.max(1, Math.min(minYear, Math.min(minDate != null ? minDate.get(Calendar.YEAR) : 1900, startCal != null ? startCal.get(Calendar.YEAR) : 1900)));
        maxYear = Math.min(10000, Math.max(maxYear, Math.max(maxDate != null ? maxDate.get(Calendar.YEAR) : 2100, endCal != null ? endCal.get(Calendar.YEAR) : 2100)));
        // The view opens on the start's month, else the end's month, else January of minYear, and
        // the year is then clamped into the span.
        this.displayYear = minYear;
        this.displayMonth = 0;
        if (startCal != null) {
            this.displayYear = startCal.get(Calendar.YEAR);
            this.displayMonth = startCal.get(Calendar.MONTH);
        } else if (endCal != null) {
            this.displayYear = endCal.get(Calendar.YEAR);
            this.displayMonth = endCal.get(Calendar.MONTH);
        }
        if (this.displayYear < this.minYear) {
            this.displayYear = this.minYear;
        } else if (this.displayYear > this.maxYear) {
            this.displayYear = this.maxYear;
        }
        this.selectionMode = selectionMode;

        initViews();
    }

    protected void dismissPopup() {
        if (popupWindow != null) {
            popupWindow.setOnDismissListener(null);
            popupWindow.dismiss();
        }
    }

    /**
     * Applies only in mode 0 and only when both bounds are given. A bound whose year falls outside
     * the span is replaced by the adapter's first or last date.
     */
    public void setSelectedRange(Calendar exStartCal, Calendar exEndCal) {
        if (selectionMode != 0) {
            return;
        }
        if (exStartCal == null || exEndCal == null) {
            return;
        }
        int startYear = exStartCal.get(Calendar.YEAR);
        int endYear = exEndCal.get(Calendar.YEAR);

        Calendar limitedStartCal = exStartCal;
        Calendar limitedEndCal = exEndCal;

        if (startYear < minYear) {
            limitedStartCal = dateSource.getMinDate();
        } else if (startYear > maxYear) {
            limitedStartCal = dateSource.getMaxDate();
        }

        if (endYear < minYear) {
            limitedEndCal = dateSource.getMinDate();
        } else if (endYear > maxYear) {
            limitedEndCal = dateSource.getMaxDate();
        }
        if (this.startCal == null) {
            this.startCal = Calendar.getInstance();
        }
        // setTime copies just the instant, so the caller's calendars are not kept.
        this.startCal.setTime(limitedStartCal.getTime());
        if (this.endCal == null) {
            this.endCal = Calendar.getInstance();
        }
        this.endCal.setTime(limitedEndCal.getTime());
        updateStartText();
        updateEndText();
        showMonth(this.startCal.get(Calendar.YEAR), this.startCal.get(Calendar.MONTH));
        notifySelectionListener();
    }

    /**
     * The week row is computed by CalendarUtils from the adapter's min date and the target month.
     * If the year's page has not been created yet, nothing happens.
     */
    private void scrollToMonth(int year, int month) {
        final CalendarDayPicker dayPicker = (CalendarDayPicker) viewPager.findViewWithTag(year);
        if (dayPicker != null) {
            final int index = CalendarDayPicker.CalendarUtils.weekIndexInMonth(dateSource.getMinDate(), year, month);
            dayPicker.getWeekListView().setSelection(index);
        }
    }

    /**
     * Returns the hint when no date is set; otherwise the date is formatted, including the time
     * when showTime is on.
     */
    private String formatDateOrHint(Calendar startCal, int hintId) {
        return startCal == null ? getContext().getString(hintId) : CalendarSelector.formatDate(getContext(), startCal, showTime);
    }
}
