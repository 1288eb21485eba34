/*
 * Date picker built from three PickerView columns for year, month and day, ordered left to right
 * as the default locale writes dates. Year positions map to 1900 through 2100, month positions are
 * 0-based months, and day positions are the day minus one. One listener on the year and month
 * columns recomputes the days in the chosen month and refreshes the day column when the count
 * changes. The constructor must assign the pickers, then the adapters, then set today's date.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.view.selector.CalendarUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * 一个日期三列选择器
 *
 */
public class ThreeColumnDatePicker extends LinearLayout {

    public ThreeColumnDatePicker(Context context) {
        this(context, null);
    }

    static int STARTING_YEAR = 1900;
    static int END_YEAR = 2100;
    private PickerView yearPicker;
    private PickerView monthPicker;
    private PickerView dayPicker;
    private int dayCount;
    /**
     * dayCount backs the day adapter's getCount, so a refresh after a changed count makes the day
     * column show only that many entries.
     */
    private PickerView.SelectionListener selectionListener = new PickerView.SelectionListener() {
        @Override
        public void onSelectionChanged(PickerView view, int selectedPosition) {
            int newDayCount = CalendarUtils.getDaysInMonth(yearPicker.getSelectedPosition() + STARTING_YEAR, monthPicker.getSelectedPosition());
            if (newDayCount != dayCount) {
                dayCount = newDayCount;
                dayPicker.refresh();
            }

        }
    };

    /**
     * All 31 labels are built once; the day adapter's getCount limits how many are shown.
     */
    private List<String> getDayOfMonthList() {
        List<String> dayOfMonths = new ArrayList<String>(31);
        for (int day = 1; day <= 31; day++) {
            dayOfMonths.add(Integer.toString(day));
        }
        return dayOfMonths;
    }

    /**
     * Each getter falls back to a default (day 1, month 0, year 1900) when its picker was never
     * assigned.
     */
    public int getSelectedDay() {
        return dayPicker != null ? dayPicker.getSelectedPosition() + 1 : 1;
    }

    public int getSelectedMonth() {
        return monthPicker != null ? monthPicker.getSelectedPosition() : 0;
    }

    public int getSelectedYear() {
        return yearPicker != null ? yearPicker.getSelectedPosition() + STARTING_YEAR : STARTING_YEAR;
    }

    public ThreeColumnDatePicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ThreeColumnDatePicker(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(LayoutRes.three_columns_date_picker_layout, this, true);

        initPickers();
        initAdapters();
        // default date value is today
        Calendar calendar = Calendar.getInstance();
        setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Positions are derived without range checks: setDate(2024, 0, 15) selects year position 124,
     * month position 0 and day position 14. Nothing is set unless all three pickers exist.
     */
    public void setDate(int year, int month, int day) { // month is 0 based
        if (yearPicker != null && monthPicker != null && dayPicker != null) {
            yearPicker.setSelection(year - STARTING_YEAR);
            monthPicker.setSelection(month);
            dayPicker.setSelection(day - 1);
        }
    }

    private void initAdapters() {
        yearPicker.setAdapter(new LabelSource() {
            @Override
            public String getLabel(int position) {
                return Integer.toString(position + STARTING_YEAR);
            }

            @Override
            public int getCount() {
                // 1900 through 2100 inclusive gives 201 entries.
                return END_YEAR - STARTING_YEAR + 1;
            }

            @Override
            public int getLimit() {
                return LayoutRes.date_picker_item;
            }
        });
        yearPicker.addSelectionListener(selectionListener);

        final List<String> monthNames = CalendarUtils.getMonthNames();
        monthPicker.setAdapter(new LabelSource() {

            @Override
            public int getCount() {
                return monthNames.size();
            }

            @Override
            public int getLimit() {
                return LayoutRes.date_picker_item;
            }

            @Override
            public String getLabel(int position) {
                return monthNames.get(position);
            }
        });
        monthPicker.addSelectionListener(selectionListener);

        final List<String> dayOfMonthList = getDayOfMonthList();
        // Computed from the current year and month selections before the day adapter is attached,
        // since its getCount reads this field.
        dayCount = CalendarUtils.getDaysInMonth(yearPicker.getSelectedPosition() + STARTING_YEAR, monthPicker.getSelectedPosition());
        dayPicker.setAdapter(new LabelSource() {
            @Override
            public int getCount() {
                return dayCount;
            }

            @Override
            public int getLimit() {
                return LayoutRes.date_picker_item;
            }

            @Override
            public String getLabel(int position) {
                return dayOfMonthList.get(position);
            }
        });
    }

    private void initPickers() {
        PickerView[] pickers = new PickerView[]{
                (PickerView) findViewById(ViewIds.the_left_picker),
                (PickerView) findViewById(ViewIds.the_middle_picker),
                (PickerView) findViewById(ViewIds.the_right_picker),
        };
        try {
            // initial index
            int x = 0;
            // Lowercasing the locale's pattern lets M match m; the first occurrence of each letter
            // claims the next free picker. So MMM dd, yyyy gives month, day, year, and dd MMM yyyy
            // gives day, month, year.
            String abstractPattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "yyyyMMMdd");
            abstractPattern = abstractPattern.toLowerCase();
            for (int i = 0; i < abstractPattern.length(); i++) {
                char item = abstractPattern.charAt(i);
                if (item == 'y') {
                    if (yearPicker == null) {
                        yearPicker = pickers[x++];
                    }
                } else if (item == 'm') {
                    if (monthPicker == null) {
                        monthPicker = pickers[x++];
                    }
                } else if (item == 'd') {
                    if (dayPicker == null) {
                        dayPicker = pickers[x++];
                    }
                }
            }
        } catch (Exception e) {
            // If the pattern lookup throws, the order falls back to month, day, year.
            monthPicker = pickers[0];
            dayPicker = pickers[1];
            yearPicker = pickers[2];
        }
    }
}
