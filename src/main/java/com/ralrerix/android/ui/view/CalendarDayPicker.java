/*
 * Draws a vertically scrolling calendar in which each list row is one week, counted from the week
 * that holds the delegate's minimum date, and turns taps into day selection, range selection and
 * time picking. CalendarDayPicker inflates its layout, fills the weekday header and appends a
 * MonthListView whose WeekRowAdapter builds WeekRowView rows; while drawing, rows ask the
 * CalendarDelegate for bounds, day states, marks and times. A tap goes to the delegate's
 * DayTouchListener and may open a TimePickerDialog, while a long press in range mode starts a
 * range that later taps extend. The range lives in startDate, endDate and selectionStatus on the
 * outer view and is confirmed or cancelled from a PopupWindow placed above the end day, which
 * scrolling hides and idling brings back. Scrolling also works out the month with the most visible
 * days and reports it to DateChangeListeners.
 */
package com.ralrerix.android.ui.view;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Vibrator;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.answers.AnswerBase;
import com.ralrerix.android.resources.ColorRes;
import com.ralrerix.android.resources.DimenRes;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.share.ColorUtils;
import com.ralrerix.android.ui.view.selector.CalendarSelectionDialog;
import com.ralrerix.android.utils.DateTimeParser;
import com.ralrerix.android.utils.LocaleFormatConfig;
import com.ralrerix.android.utils.StyleUtils;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CalendarDayPicker extends LinearLayout {

    /**
     * Formats the time labels drawn under day numbers. It is static, so all pickers share one
     * instance, created with the default locale's short time style when the class loads; when a
     * twelve-hour clock is requested, drawTimeLabel changes DateFormat's static is24Hour field
     * around its format calls.
     */
    public static final DateFormat TIME_FORMAT = DateFormat.getTimeInstance(DateFormat.SHORT);

    /**
     * STATUS_ENTER means a range is shown with its popup and STATUS_LEAVE means no range.
     * STATUS_TEMPORARY_LEAVE means the range dates are kept while the popup is hidden during a
     * scroll, so hasSelectionRange still reports a range in that state.
     */
    private static enum SelectionStatus {
        STATUS_ENTER, STATUS_LEAVE, STATUS_TEMPORARY_LEAVE
    }

    /**
     * Left edge of the day grid, used by getDayRect when placing the popup; nothing in this class
     * changes it from zero.
     */
    private float gridOffsetX = 0.0f;

    private int primaryTextColor;
    private float monthDayFontSize;
    private float timeFontSize;
    private float circleSize;
    private int themeColor;

    private Paint textPaint;
    private Paint selectedTextPaint;
    private Paint disabledTextPaint;
    private Paint themePaint;
    private Paint headerTextPaint;
    private Paint circlePaint;
    private Paint rangePaint;
    private Paint selectedPaint;

    private Paint weekendPaint;
    private Paint dimTextPaint;
    private Paint todayRingPaint;

    private float strokeWidth;

    /**
     * Hour and minute picked for the selected date-time. A -1 in either means none, so
     * drawTimeLabel falls back to the delegate's times for each day; setSelectedTime and
     * syncTimeFromModel write them.
     */
    private int selectedHour = -1;
    private int selectedMinute = -1;

    /**
     * Created on the first addDateChangeListener call, so it stays null while no listener has been
     * added.
     */
    private ArrayList<DateChangeListener> dateListeners;

    /**
     * Told when the time picker sets a time; may be null, in which case only the rows are redrawn.
     */
    TimeChangeListener timeChangeListener;

    private CalendarDelegate delegate;

    private Runnable vibrateTask;
    private Vibrator vibrator;

    /**
     * Height of one week row in pixels. Rows measure to it, and getDayRect and the popup placement
     * use it to turn a row count into a vertical position.
     */
    private float rowHeight;

    private Calendar startDate;
    private Calendar endDate;
    /**
     * Starts as STATUS_LEAVE, so no range exists until a long press sets one.
     */
    private SelectionStatus selectionStatus = SelectionStatus.STATUS_LEAVE;
    private Runnable showPopupTask;

    /**
     * Confirm/cancel popup created once in initPopup; both showPopupTask and resetSelection
     * dismiss it if it is showing before doing anything else.
     */
    private PopupWindow popupWindow;

    /**
     * Width of one day column, written by every WeekRowView's onSizeChanged as its width divided
     * by seven, and read by the outer view to place the popup.
     */
    private float cellWidth;

    private MonthListView weekListView;

    private PlaceholderListView monthListView;

    private LinearLayout headerLabels;

    private TimePickerDialog timePickerDialog;

    /**
     * Day whose time the open dialog edits, kept so onConfigurationChanged can reopen the dialog
     * for the same day.
     */
    private Calendar pendingTimeDate;

    private Locale locale;
    /**
     * Value handed to MonthListView.setScrollOffset and passed as the third argument of every
     * DateChangeListener call. It is still 0 when initViews runs inside the constructor, so only
     * setPageIndex gives it another value.
     */
    private int pageIndex;

    /**
     * The delegate and the resource values must be set before init, because building the list's
     * adapter already asks the delegate for the date bounds, and the paints and week header read
     * the sizes, colors and locale loaded here.
     */
    public CalendarDayPicker(Context context, CalendarDelegate delegate) {
        super(context);
        this.delegate = delegate;

        Resources res = context.getResources();

        locale = res.getConfiguration().locale;
        circleSize = res.getDimension(DimenRes.day_picker_day_hollow_circle_size);
        monthDayFontSize = res.getDimensionPixelSize(DimenRes.month_day_font_size);
        timeFontSize = res.getDimensionPixelSize(DimenRes.time_font_size);
        primaryTextColor = res.getColor(ColorRes.color_primary_text);
        themeColor = getContext().getResources().getColor(ColorRes.color_primary_theme);
        rowHeight = res.getDimensionPixelSize(DimenRes.day_picker_day_line_height_for_modal_prompt);
        // One density-independent pixel in pixels; it is the gap left at the top of each day cell
        // and the stroke width of the today ring.
        strokeWidth = StyleUtils.dpToPxValue(1.0f, context);

        init();
    }

    /**
     * The returned code decides what a plain tap does next: 2 refreshes the rows and opens the
     * time picker, and any other value clears the selected time.
     */
    public interface DayTouchListener {
        int onDayTouched(int year, int month, int day);
    }

    /**
     * Static date helpers; months are 0-based as in Calendar throughout.
     */
    public static class CalendarUtils {
        /**
         * Creates a new {@code Calendar} object representing a specified day in the specified month in the
         * specified year. The object will be set to the specified day at 12:00 AM on the specified date.
         *
         * @param year  the year
         * @param month the month, 0-based (0 == January)
         * @param day   the day, 1-based
         * @return the {@code Calendar} object or {@code null} if the time represented by the specified year,
         *         month, day is invalid
         */
        public static Calendar createDate(int year, int month, int day) {
            // Fields are set first and the calendar is made strict afterwards; the check happens
            // when getTime computes the fields, so month 1 with day 30 makes getTime throw and the
            // method returns null instead of rolling into the next month.
            Calendar dateTime = Calendar.getInstance();
            dateTime.set(year, month, day, 0, 0, 0);
            dateTime.set(Calendar.MILLISECOND, 0);
            dateTime.setLenient(false); // callers must be sure to check the return value
            try {
                dateTime.getTime();
            } catch (IllegalArgumentException e) {
                return null;
            }
            return dateTime;
        }

        public static Calendar createMonthStart(int year, int month) {
            // Year and month are checked here; day, hour and smaller fields are forced to the
            // first instant of the month. Unlike createDate, the calendar stays lenient.
            if (year < 0 || month < 0 || month > 11) {
                throw new IllegalArgumentException("Invalid Year Month Pair");
            }
            Calendar first = Calendar.getInstance();
            first.set(Calendar.YEAR, year);
            first.set(Calendar.DAY_OF_MONTH, 1);
            first.set(Calendar.MONTH, month);
            first.set(Calendar.HOUR_OF_DAY, 0);
            first.set(Calendar.MINUTE, 0);
            first.set(Calendar.SECOND, 0);
            first.set(Calendar.MILLISECOND, 0);
            return first;
        }

        /**
         * Steps to the first of the next month and back one day: December rolls into January of
         * the next year and gives the 31st, and February gives the 28th or 29th depending on the
         * year.
         */
        public static Calendar lastDayOfMonth(int year, int month) {
            Calendar lastDay = createMonthStart(year, month);
            lastDay.add(Calendar.MONTH, 1);
            lastDay.set(Calendar.DAY_OF_MONTH, 1);
            lastDay.add(Calendar.DATE, -1);
            return lastDay;
        }

        public static boolean isValidDate(Calendar date) {
            // A strict calendar throws IllegalArgumentException from getTime when its fields are
            // invalid, which this turns into false; null is false too.
            if (date == null) {
                return false;
            }
            try {
                date.getTime();
                return true;
            } catch (IllegalArgumentException e) {
                return false;
            }
        }

        /**
         * Unlike createDate, the calendar is made strict before its fields are touched, and then
         * the time of day is cleared to midnight in the default zone; null comes back only if
         * those fields fail the strict check.
         */
        public static Calendar fromMillis(long millis) {
            Calendar calendar = Calendar.getInstance();
            calendar.setLenient(false); // callers must be sure to check the return value
            calendar.setTimeInMillis(millis);
            // Normalize the Time Part of the Calendar
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            try {
                calendar.getTime();
                return calendar;
            } catch (IllegalArgumentException e) {
                return null;
            }
        }

        /**
         * @param targetDate the candidate dates
         * @return the date closest to now, or null if there is none
         */
        public static Calendar nearestCalendar(List<Calendar> targetDate) {
            if (targetDate == null || targetDate.size() < 1) {
                return null;
            }

            // -1 marks that no candidate has been seen yet, because real distances are never
            // negative. The strict comparison below keeps the first of several equally near
            // candidates.
            long diff = -1;

            Calendar current = Calendar.getInstance();
            long currentTime = current.getTime().getTime();
            Calendar nearestTime = null;
            for (Calendar calendar : targetDate) {
                long time = calendar.getTime().getTime();

                long diffInfo = Math.abs(currentTime - time);

                if (diff == -1 || diffInfo < diff) {
                    diff = diffInfo;
                    nearestTime = calendar;
                }
            }

            return nearestTime;
        }

        public static List<Long> parseDates(List<String> timesForDate, DateTimeParser dateFormatter,
                boolean allDay) {
            // Null input gives null rather than an empty list. All-day strings are read as dates
            // only, others as date and time.
            if (timesForDate == null || dateFormatter == null) {
                return null;
            }
            List<Long> values = new ArrayList<Long>();
            long timeInMillis;
            for (String dateString : timesForDate) {
                if (allDay) {
                    timeInMillis = dateFormatter.parseMillis(dateString, DateTimeParser.InputType.INPUT_DATE);
                } else {
                    timeInMillis = dateFormatter.parseMillis(dateString, DateTimeParser.InputType.INPUT_DATE_TIME);
                }
                // Strings the parser cannot read come back as INVALID_TIME and are dropped, so the
                // result can be shorter than the input and its positions need not match the
                // input's.
                if (timeInMillis != DateTimeParser.INVALID_TIME) {
                    values.add(Long.valueOf(timeInMillis));
                }
            }
            return values;
        }

        public static DateTimeParser formatterFor(AnswerBase answer, Context context) {
            // Loads the formats for the answer's locale id into the LocaleFormatConfig from
            // getInstance before reading its date-time formats, so the load has to come first.
            LocaleFormatConfig instance = LocaleFormatConfig.getInstance();
            instance.loadFormats(answer.getLocaleId(), context);
            return instance.getDateTimeFormats();
        }

        public static int weekIndexInMonth(Calendar calendar, int year, int month) {
            return weekIndexOf(calendar, year, month);
        }

        /**
         * Returns how many week rows lie between the week holding calendar and the week holding
         * the first day of the given month, with calendar's own week being row 0; the same month
         * gives 0 directly. Weeks start on the locale's first day through getDayOfWeekIndex.
         */
        public static int weekIndexOf(Calendar calendar, int year, int month) {
            int calendarYear = calendar.get(Calendar.YEAR);
            int calendarMonth = calendar.get(Calendar.MONTH);

            boolean sameMonth = year == calendarYear && month == calendarMonth;

            if (sameMonth) {
                return 0;
            } else {
                int days = 0;
                int dayState;
                int iterativeYear = calendarYear;
                int iterativeMonth = calendarMonth;

                // Days from calendar's day through the end of its month, counting the day itself:
                // the 10th of a 31-day month gives 22.
                days += (lastDayOfMonth(iterativeYear, iterativeMonth).get(Calendar.DAY_OF_MONTH) - calendar
                        .get(Calendar.DAY_OF_MONTH)) + 1;
                Calendar currentMonth = createMonthStart(year, month);

                // Walks forward month by month up to the target month, adding each month's full
                // length, so the total reaches the end of the target month.
                while (year > iterativeYear || (year == iterativeYear && month > iterativeMonth)) {
                    iterativeMonth++;
                    if (iterativeMonth > 11) {
                        iterativeYear++;
                        iterativeMonth = iterativeMonth % 12;
                    }
                    days += lastDayOfMonth(iterativeYear, iterativeMonth).get(Calendar.DAY_OF_MONTH);
                }

                int lastDayOfCurrentMonth = lastDayOfMonth(year, month).get(Calendar.DAY_OF_MONTH);
                // Days from calendar's day to the end of its week, inclusive: a Wednesday in a
                // Sunday-first week has index 4 and gives 4.
                dayState = 7 - getDayOfWeekIndex(calendar.get(Calendar.DAY_OF_WEEK)) + 1;

                int pageFirstDay = currentMonth.get(Calendar.DAY_OF_WEEK);
                int pageFirstDayIndex = getDayOfWeekIndex(pageFirstDay);

                // Leaves the days between the end of calendar's week and the start of the row that
                // holds the target month's first day. Example, Sunday-first: calendar on Wednesday
                // the 10th of a 31-day month, target is the next month of 29 days starting on
                // Thursday; 22 + 29 = 51, minus 29, minus 4, minus index 5, plus 1 gives 14, and 1
                // + 14 / 7 returns row 3.
                days = days - lastDayOfCurrentMonth - dayState - pageFirstDayIndex + 1;

                return 1 + days / 7;
            }
        }
    }

    /**
     * Receives the month found by MonthListView while scrolling: year, 0-based month, and as the
     * third value the picker's page index rather than a day.
     */
    public static interface DateChangeListener {
        void onDateChanged(int year, int mouth, int day);
    }

    @Deprecated
    private class PlaceholderListView extends ListView implements AbsListView.OnScrollListener {

        protected PlaceholderListView() {
            super(null);
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
    }

    /**
     * One list row showing seven days. Its week comes from setWeek and its pixels from onDraw; its
     * taps and long presses are turned into dates through getDateAt and passed to the delegate or
     * to the outer selection state.
     */
    public class WeekRowView extends View implements GestureDetector.OnGestureListener {

        /**
         * Half of one day column; text and time labels are centered on odd multiples of it. The
         * initial 10 is replaced in onSizeChanged once the row has a width.
         */
        private float halfCellWidth = 10.0f;
        /**
         * Row number counted from the week holding the minimum date; -1 until setWeek runs. Week 0
         * is the only one with leading padding.
         */
        private int weekOffset = -1;
        private Calendar weekStart;

        /**
         * When true, days outside the captured min and max get blank labels and getDayAt returns
         * null for them; it starts false and nothing in this class sets it.
         */
        boolean limitToRange = false;

        /**
         * The bounds as the delegate returned them when this row was created; a recycled row keeps
         * them, whereas drawDays and isInRange read the delegate's bounds on every call.
         */
        private Calendar minDate;
        private Calendar maxDate;

        /**
         * Seven labels, index 0 being the locale's first weekday; rebuilt by setWeek.
         */
        private String[] dayLabels;
        /**
         * Value of the is24Hour field saved by detect24HourFormat and written back by
         * restore24HourFormat.
         */
        private Boolean is24HourSaved;
        private GestureDetector gestureDetector;
        private DayTouchListener touchDayListener;
        private float cornerRadius;

        public WeekRowView(Context context) {
            super(context);
            // The detector reports long presses back to this row; its other callbacks mostly
            // return false so onTouchEvent still sees the up event.
            this.gestureDetector = new GestureDetector(context, this);
            StyleUtils.roundDpToPx(30.0f, context);
            // Ensures onDraw runs for this row.
            this.setWillNotDraw(false);
            this.minDate = delegate.getMinDate();
            this.maxDate = delegate.getMaxDate();
            this.cornerRadius = getResources().getDimension(DimenRes.calendar_selection_day_corner_radius);
        }

        /**
         * Checks whether the specified date is today.
         *
         * @param day The date to check
         * @return true if today, false if not
         */
        private boolean isToday(Calendar day) {
            Calendar today = Calendar.getInstance();
            // Compares day, month and year against the current time in the default zone, so the
            // time of day in the argument does not matter.
            return (day != null && day.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH)
                    && day.get(Calendar.MONTH) == today.get(Calendar.MONTH) && day.get(Calendar.YEAR) == today
                    .get(Calendar.YEAR));
        }

        private boolean isLeadingPadding(int indexPosition) {
            // Only week 0 has padding: its columns before the minimum date's column. With a
            // Sunday-first week and a Wednesday minimum the index is 4, so columns 0 to 2 are
            // padding.
            if (weekOffset == 0) {
                Calendar minDate = getmMinDateClone();
                // in the week of the minDate
                int minDatePostion = weekOffset == 0 ? getDayOfWeekIndex(minDate.get(Calendar.DAY_OF_WEEK)) : -1;
                return indexPosition < (minDatePostion - 1);
            }
            return false;
        }

        /**
         * Finds the first day of the requested row by moving the minimum date back to its week's
         * first day and then forward by week rows, and builds the seven labels from there.
         */
        public void setWeek(int week) {
            weekOffset = week;

            weekStart = getmMinDateClone();
            // in the week of the minDate
            int minDatePostion = weekOffset == 0 ? getDayOfWeekIndex(getmMinDateClone().get(Calendar.DAY_OF_WEEK)) : -1;
            int firstDayOfWeek = getDayOfWeekIndex(weekStart.get(Calendar.DAY_OF_WEEK));
            // Example: Wednesday has index 4 in a Sunday-first week, so moving back 3 days lands
            // on that week's Sunday.
            weekStart.add(Calendar.DAY_OF_MONTH, -(firstDayOfWeek - 1));
            weekStart.add(Calendar.WEEK_OF_YEAR, weekOffset);
            weekStart.add(Calendar.DAY_OF_MONTH, 0);

            dayLabels = new String[7];
            for (int i = 0; i < 7; i++) {
                // Only reached with limitToRange set; minDatePostion is -1 after week 0, so the
                // column test cannot blank a label in later rows.
                if (limitToRange && (weekStart.before(minDate) || weekStart.after(maxDate) || i < minDatePostion - 1)) {
                    this.dayLabels[i] = "";
                } else {
                    Calendar current = (Calendar) weekStart.clone();
                    // The first of a month gets the short month name in front of the day number,
                    // with three spaces instead of one when that day is today; drawDayText uses
                    // the space to find labels whose ring must move onto the last character.
                    boolean initMonth = (current.get(Calendar.DAY_OF_MONTH) == 1);

                    String monthName = current.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
                    this.dayLabels[i] = String.format(Locale.getDefault(), "%d", current.get(Calendar.DAY_OF_MONTH));
                    dayLabels[i] = initMonth ? (monthName + ((isToday(current)) ? "   " : " ") + dayLabels[i])
                            : dayLabels[i];
                    weekStart.add(Calendar.DAY_OF_MONTH, 1);
                }
            }
        }

        Calendar getmMinDateClone() {
            // Builds a fresh calendar in the default zone from the captured minimum's instant, so
            // callers can move it freely without changing minDate.
            Calendar clone = Calendar.getInstance();
            clone.setTimeInMillis(minDate.getTimeInMillis());
            return clone;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            drawDays(canvas);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // Only acts in range mode and on a day that exists and is selectable; toYmd gives -1
            // as the day when nothing lies under the touch. A valid press starts a one-day range
            // and vibrates.
            Calendar clickedDay = getDateAt(e.getX(), e.getY());
            int[] date = toYmd(clickedDay);
            if (delegate.isRangeMode() && date[2] != -1) {

                if (!delegate.isDateSelectable(date[0], date[1], date[2])) {
                    return;
                }
                // The range is rebuilt from year, month and day, so it starts at midnight whatever
                // time of day getDayAt left.
                Calendar day = CalendarUtils.createDate(date[0], date[1], date[2]);

                setSelectionRange(day, day, false);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int itemWidth = MeasureSpec.getSize(widthMeasureSpec);
            // Height is always one row height, whatever the parent allows; width follows the
            // parent's spec.
            int itemHeight = (int) (1.0f * rowHeight);
            setMeasuredDimension(itemWidth, itemHeight);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);

            // cellWidth is a field of the outer view, so each row's size change overwrites it.
            cellWidth = w / 7.0f;
            halfCellWidth = w / 14.0f;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {

            // onDown returns true, so the detector claims the down event and the row keeps
            // receiving the gesture; a tap's up event is not claimed because onSingleTapUp returns
            // false, so it falls through to the switch.
            boolean handled = gestureDetector.onTouchEvent(event);
            if (!handled) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    // With a range active a tap sets its end; otherwise it is a start tap that
                    // goes to the DayTouchListener.
                    if (hasSelectionRange()) {
                        handleTap(event, false);
                    } else {
                        handleTap(event, true);
                    }
                    handled = true;
                    break;
                }
            }
            return handled;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        public void setOnTouchDayListener(DayTouchListener delegate) {
            this.touchDayListener = delegate;
        }

        public boolean isInRange(Calendar day) {
            // Inclusive on both ends: the minimum is moved to midnight and the maximum to
            // 23:59:59.999 before comparing. startOfDay and endOfDay change the calendars they
            // receive, here the ones the delegate returns.
            return day != null && !day.before(startOfDay(delegate.getMinDate()))
                    && !day.after(endOfDay(delegate.getMaxDate()));
        }

        protected void drawDays(Canvas canvas) {
            canvas.save();
            canvas.save();

            // i is the 1-based column passed to getCellRect and equals pos + 1 on every pass.
            for (int i = 1, pos = 0; pos < 7; i++, pos++) {
                if (i > 7) {
                    i = 1;
                }
                RectF cellBox = getCellRect(i);

                // center
                float x = pos * (2.0f * halfCellWidth) + halfCellWidth;
                // The baseline is 12dp below the row top minus the font's ascent, which is
                // negative, so the tops of the glyphs sit about 12dp down.
                float y = StyleUtils.roundDpToPx(12.0f, getContext()) - textPaint.getFontMetrics().ascent;

                // Days before the delegate's minimum or after its maximum get nothing drawn, not
                // even a disabled label.
                Calendar indexDate = getDayAt(pos);
                // only days between the min and the max date are drawn
                if (CalendarSelectionDialog.compareCalendars(indexDate, delegate.getMinDate()) >= 0
                        && CalendarSelectionDialog.compareCalendars(indexDate, delegate.getMaxDate()) <= 0) {

                    boolean today = isToday(indexDate);

                    if (indexDate == null || !isInRange(indexDate)){
                        drawDayText(canvas, dayLabels[pos], x, y, disabledTextPaint, today);
                    } else {
                        int weekday = indexDate.get(Calendar.DAY_OF_WEEK);
                        // Calendar.SUNDAY is 1 and Calendar.SATURDAY is 7, so weekends are shaded
                        // whatever the locale's first day.
                        if (weekday == 1 || weekday == 7) {
                            canvas.drawRect(cellBox, weekendPaint);
                        }

                        // Moving the top down by the stroke width leaves a thin unfilled gap
                        // between rows, since the list has no divider.
                        cellBox.top += strokeWidth;
                        // The delegate's day state picks the background: 1 range start, 2 range
                        // end, 3 both, 4 inside the range; states 1 to 3 also switch the text to
                        // white.
                        int daystate = delegate.getDayState(indexDate.get(Calendar.YEAR),
                                indexDate.get(Calendar.MONTH), indexDate.get(Calendar.DAY_OF_MONTH));

                        drawSelectionBackground(canvas, daystate, cellBox);
                        drawTimeLabel(canvas, pos, cellWidth, indexDate);

                        // Marked days use the dimmed paint only when they are not selected.
                        Paint paint = textPaint;
                        if (isSelectedStatus(daystate)) {
                            paint = selectedTextPaint;
                        } else if (delegate.isDateMarked(indexDate.get(Calendar.YEAR), indexDate.get(Calendar.MONTH),
                                indexDate.get(Calendar.DAY_OF_MONTH))) {
                            paint = dimTextPaint;
                        }
                        drawDayText(canvas, dayLabels[pos], x, y, paint, today);
                    }
                }
            }

            canvas.restore();
            canvas.restore();
        }

        private Calendar getDayAt(int index) {
            // Columns outside 0..6 have no day.
            if (index < 0 || index > 6) {
                return null;
            }

            // leading padding
            if (isLeadingPadding(index)) {
                // With limitToRange, padding days are hidden; otherwise they are real dates
                // counted back from the minimum, e.g. column 0 with a Wednesday minimum at index 4
                // moves back 3 days to Sunday, the same date the general branch below would give.
                if (limitToRange) {
                    return null;
                }
                Calendar minDate = getmMinDateClone();
                minDate.add(Calendar.DAY_OF_MONTH, (index - getDayOfWeekIndex(minDate.get(Calendar.DAY_OF_WEEK))) + 1);
                return minDate;
            }

            Calendar calendarIndex = getmMinDateClone();
            // General case: back to the first day of the minimum's week, forward weekOffset weeks,
            // then forward index days.
            calendarIndex.add(Calendar.DAY_OF_MONTH, -(getDayOfWeekIndex(calendarIndex.get(Calendar.DAY_OF_WEEK)) - 1));
            calendarIndex.add(Calendar.WEEK_OF_YEAR, weekOffset);
            calendarIndex.add(Calendar.DAY_OF_MONTH, index);

            if (limitToRange && calendarIndex.after(maxDate)) {
                return null;
            }
            return calendarIndex;
        }

        private void restore24HourFormat() {
            // Writes the saved value back through reflection; if the field is missing or not
            // writable the exceptions are swallowed and nothing changes.
            try {
                Field is24Hour = DateFormat.class.getField("is24Hour");
                is24Hour.set(null, is24HourSaved);
            } catch (NoSuchFieldException e) {
            } catch (IllegalAccessException e) {
            }
        }

        // calendar: year, month, day
        private int[] toYmd(Calendar day) {
            // Year and day stay -1 when day is null; callers test the day slot for -1.
            int[] result = { -1, 1, -1 };
            if (day != null) {
                result[0] = day.get(Calendar.YEAR);
                result[1] = day.get(Calendar.MONTH);
                result[2] = day.get(Calendar.DAY_OF_MONTH);
            }
            return result;
        }

        private void drawDayText(Canvas canvas, String text, float x, float y, Paint textPaint, boolean markToday) {
            canvas.drawText(text, x, y, textPaint);
            if (markToday) {
                float offset = 0.0f;

                // The ring takes the color of the text it surrounds, so a white selected number
                // gets a white ring.
                todayRingPaint.setColor(textPaint.getColor());

                // The radius is 0.76 times the text size that todayRingPaint copied from
                // textPaint.
                float toDayRadius = todayRingPaint.getTextSize() * 0.76f;

                // Half of ascent plus descent is the offset from the baseline to the middle
                // between the font's top and bottom; ascent is negative, so for usual fonts this
                // lifts the ring's center above the baseline.
                float fontHeight = todayRingPaint.getFontMetrics().ascent + todayRingPaint.getFontMetrics().descent;
                float heightOffset = fontHeight / 2.0f;

                // Labels with a space carry a month name, and because the text is centered on x
                // the ring is moved right onto the last character.
                if (text.contains(" ")) {
                    float[] widths = new float[text.length()];

                    todayRingPaint.getTextWidths(text, widths);

                    Rect tmpRect = new Rect();
                    todayRingPaint.getTextBounds(text, 0, text.length(), tmpRect);
                    float actualWidth = tmpRect.width();

                    float dayWidth = widths[widths.length - 1];

                    // center the ring on the day number, which follows the month name
                    float actualOffset = (actualWidth / 2.0f) - (dayWidth / 2.0f);

                    // Example: a label 60px wide whose last character is 10px spans x-30 to x+30,
                    // so that character's center lies 60/2 - 10/2 = 25px right of x; the stroke
                    // width is added on top.
                    offset = actualOffset + strokeWidth;

                    canvas.drawCircle(x + offset, y + heightOffset, toDayRadius, todayRingPaint);
                } else {
                    canvas.drawCircle(x, y + heightOffset, toDayRadius, todayRingPaint);
                }
            }
        }

        private int getColumnIndex(float xIn, float yIn) {
            // Column under the touch: floor of x over one column width, e.g. x 250 with 100px
            // columns gives column 2; y is not used.
            return (int) (Math.floor(xIn / (halfCellWidth * 2.0)));
        }

        // day states: 1 = range start, 2 = range end, 3 = start and end, 4 = inside the range
        private void drawSelectionBackground(Canvas canvas, int dayState, RectF textBox) {
            // Start days round only their left end: a rounded box two radii wide plus a square box
            // from one radius in to the right edge, so the fill joins the next cell. End days
            // mirror this, a one-day range is fully rounded and inner days get the light range
            // fill; other states draw nothing.
            if (dayState == 1) {
                float left = textBox.left;
                float right = left + cornerRadius * 2;
                float top = textBox.top;
                float bottom = textBox.bottom;
                canvas.drawRoundRect(left, top, right, bottom, cornerRadius, cornerRadius, selectedPaint);

                left = textBox.left + cornerRadius;
                canvas.drawRect(left, top, textBox.right, bottom, selectedPaint);
            } else if (dayState == 2) {
                float left = textBox.right - cornerRadius * 2;
                float right = textBox.right;
                float top = textBox.top;
                float bottom = textBox.bottom;

                canvas.drawRect(textBox.left, top, textBox.right - cornerRadius, bottom, selectedPaint);
                canvas.drawRoundRect(left, top, right, bottom, cornerRadius, cornerRadius, selectedPaint);
            } else if (dayState == 3) {
                canvas.drawRoundRect(textBox, cornerRadius, cornerRadius, selectedPaint);
            } else if (dayState == 4) {
                canvas.drawRect(textBox, rangePaint);
            }
        }

        private void drawTimeLabel(Canvas canvas, int pos, float width, Calendar targetDate) {
            // Time labels are drawn only when the delegate enables times.
            if (!delegate.isTimeEnabled()) {
                return;
            }

            Calendar time = null;
            Calendar time2 = null;

            // An explicit selected time wins: it is shown only under the day matching the
            // delegate's selected date-time, on a calendar that keeps today's date and only takes
            // the hour and minute. Without one, up to the first two times the delegate lists for
            // the day are shown.
            if (selectedHour > -1 && selectedMinute > -1) {
                Date selectedDateTime = delegate.getSelectedDateTime();
                if (selectedDateTime != null) {
                    Calendar date = Calendar.getInstance();
                    date.setTime(selectedDateTime);
                    boolean visible = CalendarSelectionDialog.compareCalendars(targetDate, date) == 0;
                    if (visible) {
                        time = Calendar.getInstance();
                        time.set(Calendar.HOUR_OF_DAY, selectedHour);
                        time.set(Calendar.MINUTE, selectedMinute);
                    }
                }
            } else {
                List< Calendar> times = delegate.getTimesForDate(targetDate, false);

                if (times != null) {
                    if (times.size() >= 1) {
                        time = times.get(0);
                    }

                    if (times.size() >= 2) {
                        time2 = times.get(1);
                    }
                }
            }
            // Horizontal center of this day's column.
            float x = halfCellWidth + (pos * (halfCellWidth * 2));
            if (time != null) {
                String timeStr = null;
                // For a twelve-hour clock the is24Hour override is set just before formatting and
                // undone after the labels are drawn.
                if (delegate.isTwelveHourClock()) {
                    detect24HourFormat();
                }
                timeStr = TIME_FORMAT.format(time.getTime());

                if (time2 == null) {
                    // A single time sits 16dp above the row bottom; a second one goes 4dp above
                    // it, below the first.
                    float timeY = rowHeight - StyleUtils.roundDpToPx(16.0f, getContext());
                    canvas.drawText(timeStr, x, timeY, headerTextPaint);
                } else {
                    String time2Str = TIME_FORMAT.format(time2.getTime());

                    float timeY = rowHeight - StyleUtils.roundDpToPx(16.0f, getContext());
                    float time2Y = rowHeight - StyleUtils.roundDpToPx(4.0f, getContext());

                    canvas.drawText(timeStr, x, timeY, headerTextPaint);
                    canvas.drawText(time2Str, x, time2Y, headerTextPaint);
                }

                if (delegate.isTwelveHourClock()) {
                    restore24HourFormat();
                }
            }
        }

        private void detect24HourFormat() {
            // When the system is not in 24-hour mode nothing is changed and false is saved, so
            // restore24HourFormat will write false. Otherwise the field's current value is saved
            // and the field is set to false.
            boolean systemIs24Hour = android.text.format.DateFormat.is24HourFormat(getContext());
            if (!systemIs24Hour) {
                is24HourSaved = false;
                return;
            }
            try {
                Field is24Hour = DateFormat.class.getField("is24Hour");
                this.is24HourSaved = (Boolean) is24Hour.get(null);
                is24Hour.set(null, false);
            } catch (NoSuchFieldException e) {
            } catch (IllegalAccessException e) {
            }
        }

        private boolean isSelectedStatus(int dayState) {
            // States 1 to 3 are range ends and one-day ranges; state 4, inside a range, is not
            // treated as selected.
            return dayState == 1 || dayState == 2 || dayState == 3;
        }

        protected void handleTap(MotionEvent e, boolean isStart) {
            int[] selectedDay;
            // Taps outside the delegate's minimum and maximum are ignored.
            Calendar clickedDay = getDateAt(e.getX(), e.getY());
            if (CalendarSelectionDialog.compareCalendars(clickedDay, delegate.getMinDate()) < 0
                    || CalendarSelectionDialog.compareCalendars(clickedDay, delegate.getMaxDate()) > 0) {
                return;
            }

            selectedDay = toYmd(clickedDay);
            // Day -1 means no date under the finger; days the delegate rejects are ignored too.
            if (selectedDay[2] != -1) {
                if (selectedDay != null && !delegate.isDateSelectable(selectedDay[0], selectedDay[1], selectedDay[2])) {
                    return;
                }
                // Start taps go to the DayTouchListener and vibrate only when one is set; with
                // none, ret stays -1 and the selected time is cleared.
                if (isStart) {
                    int ret = -1;
                    if (touchDayListener != null) {
                        ret = touchDayListener.onDayTouched(selectedDay[0], selectedDay[1], selectedDay[2]);
                        vibrate();
                    }
                    // Code 2 redraws the rows and opens the time picker for the tapped day;
                    // showTimePicker itself returns early when times are disabled.
                    if (ret == 2) {
                        ((BaseAdapter) weekListView.getAdapter()).notifyDataSetChanged();
                        showTimePicker(clickedDay);
                    } else {
                        setSelectedTime(-1, -1);
                    }
                } else {
                    // End taps rebuild the day at midnight and make it the range end, keeping the
                    // start.
                    setEndDate(CalendarUtils.createDate(selectedDay[0], selectedDay[1], selectedDay[2]));
                }
            }
        }

        public Calendar getDateAt(float xIn, float yIn) {
            int pos = getColumnIndex(xIn, yIn);
            // Only columns 0 to 6 map to a day; a touch left of the row gives a negative column
            // and no day.
            if (pos >= 0 && pos <= 6) {
                return getDayAt(pos);
            }
            return null;
        }

        public RectF getCellRect(int pos) {

            RectF sourceBox = new RectF();
            // pos is 1-based, so column 1 starts at x 0; the box spans the full row height.
            sourceBox.left = (pos - 1) * 2 * halfCellWidth;
            sourceBox.right = sourceBox.left + (halfCellWidth * 2);
            sourceBox.top = 0.0f;
            sourceBox.bottom = rowHeight;
            return sourceBox;
        }
    }

    /**
     * Provides one WeekRowView per week between the delegate's minimum and maximum dates; getItem
     * holds nothing, since each row derives its dates from its position.
     */
    protected class WeekRowAdapter extends BaseAdapter {

        private Context context;

        private int daysPerWeek = 7;

        public WeekRowAdapter(Context context) {
            this.context = context;
            refresh();
        }

        private int countWeeks() {
            // Works on clones cleared to midnight, because startOfDay changes the calendar it is
            // given and the delegate's calendars should not change.
            Calendar minDate = startOfDay((Calendar) delegate.getMinDate().clone());

            Calendar maxDate = startOfDay((Calendar) delegate.getMaxDate().clone());

            // A maximum before the minimum throws, and getCount passes the exception on to the
            // list.
            if (maxDate.before(minDate)) {
                throw new IllegalArgumentException("fromDate: " + minDate.getTime() + " does not precede toDate: "
                        + maxDate.getTime());
            }

            // Widens the span to whole weeks: the minimum back to its week's first day and the
            // maximum forward to its week's last day.
            int firstDayOfWeek = getDayOfWeekIndex(minDate.get(Calendar.DAY_OF_WEEK));
            if (firstDayOfWeek > 1) {
                minDate.add(Calendar.DAY_OF_MONTH, 1 - firstDayOfWeek);
            }

            int lastDayOfWeek = getDayOfWeekIndex(maxDate.get(Calendar.DAY_OF_WEEK));
            if (lastDayOfWeek < daysPerWeek) {
                maxDate.add(Calendar.DAY_OF_MONTH, daysPerWeek - lastDayOfWeek);
            }

            // Adding each instant's zone offset turns both into local wall-clock millis, so a
            // daylight-saving change inside the span does not shift the day count by an hour.
            long diffMax = maxDate.getTimeInMillis() + maxDate.getTimeZone().getOffset(maxDate.getTimeInMillis());
            long diffBegin = minDate.getTimeInMillis() + minDate.getTimeZone().getOffset(minDate.getTimeInMillis());
            long diffOneDate = (1000 * 3600 * 24);

            int startDay = (minDate.get(Calendar.DAY_OF_WEEK));
            // DAY_OF_WEEK of the widened minimum is the locale's first day, 1 for Sunday or 2 for
            // Monday, added as days. Example, Sunday-first: a span from a Sunday to the Saturday
            // of the following week is 13 days between midnights; adding 1 gives 14, which is 2
            // rows. Monday-first gives 13 + 2 = 15, still 2.
            long leadingDays = startDay * diffOneDate;

            long totleTime = (diffMax - diffBegin) + leadingDays;

            // Both the day and week lengths are computed in int; 604,800,000 ms still fits below
            // Integer.MAX_VALUE.
            long weekTime = (1000 * 3600 * 24 * daysPerWeek);

            // Integer division drops the partial week left over from the added days.
            return (int) (totleTime / weekTime);
        }

        private void refresh() {
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Recomputed on every call from the delegate's current bounds, so notifyDataSetChanged
            // picks up changed bounds.
            return countWeeks();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            WeekRowView weekRow;

            if (convertView != null) {
                // Recycled views are cast to WeekRowView and keep the bounds captured when they
                // were first built.
                weekRow = (WeekRowView) convertView;
            } else {
                weekRow = new WeekRowView(context);
                weekRow.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                weekRow.setClickable(true);
            }
            // Each bind resets the week and the touch listener, so a recycled row shows the week
            // for its new position.
            weekRow.setWeek(position);
            weekRow.setOnTouchDayListener(delegate.getOnTouchDayListner());

            return weekRow;
        }
    }

    private boolean isRectVisible(RectF rect, View clipBorder) {
        // A rect counts as visible if any part overlaps the view's 0..width by 0..height box.
        if (rect == null || clipBorder == null) {
            return false;
        }

        if (rect.right <= 0.0f || rect.left >= clipBorder.getWidth() || rect.top >= clipBorder.getHeight()
                || rect.bottom <= 0.0f) {
            return false;
        }

        return true;
    }

    private void vibrate() {
        // Without a vibrator service nothing is posted. A pending buzz is removed first, so quick
        // repeats give one 10 ms buzz 20 ms after the last call.
        if (vibrator != null) {
            this.removeCallbacks(vibrateTask);
            this.postDelayed(vibrateTask, 20);
        }
    }

    private RectF getDayRect(Calendar day) {
        if (day == null) {
            return null;
        }

        // Column comes from the weekday; the row is found from the visible children, not from date
        // arithmetic.
        int dayposition = getDayOfWeekIndex(day.get(Calendar.DAY_OF_WEEK));

        int week = day.get(Calendar.WEEK_OF_MONTH);
        int month = day.get(Calendar.MONTH);
        int year = day.get(Calendar.YEAR);

        float left = gridOffsetX;

        int first = weekListView.getFirstVisiblePosition();

        int counter = 0;

        // count the visible rows that start on or before the day
        for (int i = 0; i < weekListView.getChildCount(); i++) {
            WeekRowView view = (WeekRowView) weekListView.getChildAt(i);
            Calendar firstDay = view.getDayAt(0);

            // Counts visible rows whose first day is on or before the day, stopping at the first
            // later row, so the day's row is the last one counted.
            if (firstDay.after(day)) {
                break;
            }

            counter++;
        }

        // Example: first child top -20, row height 100 and the day in the third visible row give
        // counter 3 and top -20 + 200 = 180. If the day is above every visible row, counter 0
        // gives top -120 and bottom -20, which isRectVisible rejects.
        float top = weekListView.getChildAt(0).getTop() + (counter - 1) * (rowHeight) + 0.0f;
        float bottom = top + rowHeight;

        left = left + (cellWidth * (dayposition - 1));

        RectF result = new RectF(left, top, left + cellWidth, bottom);

        return result;
    }

    private RectF toScreenRect(RectF source) {
        if (source == null) {
            return null;
        }

        // Shifts the list-relative box by the top-left of the list's visible area on screen,
        // giving screen coordinates for the popup.
        RectF selectRect = new RectF(source);
        Rect clipRect3 = new Rect();
        this.weekListView.getGlobalVisibleRect(clipRect3);
        selectRect.offsetTo(selectRect.left + clipRect3.left, selectRect.top + clipRect3.top);
        return selectRect;
    }

    private int[] getSelectPopupPosition() {
        // Returns null, and so no popup is shown, when there is no range, the end day's cell lies
        // outside the list, or the spot falls outside the display.
        if (!hasSelectionRange()) {
            return null;
        }
        RectF dayRect = getDayRect(endDate);

        if (!isRectVisible(dayRect, weekListView)) {
            return null;
        }

        RectF selectRect = toScreenRect(dayRect);

        int x = (int) selectRect.left;
        // The popup's top-left goes one row above the end day's cell.
        int y = (int) (selectRect.top - rowHeight);

        Rect clipRect3 = getHolderWindowRect();

        if (x < 0 || x >= getContext().getResources().getDisplayMetrics().widthPixels || y < 0
                || y >= getContext().getResources().getDisplayMetrics().heightPixels) {
            return null;
        }

        int width = getSelectPopUpWindowWidth();

        int offsetX = 0;

        // keep the popup inside the list's right edge
        if (selectRect.left + width > clipRect3.right) {
            // Example: cell left 900, popup width 300 and list right edge 1080 overshoot by 120,
            // so x moves to 780. No shift is made on the left side.
            offsetX = (int) (clipRect3.right - selectRect.left - width);
        }

        x += offsetX;

        return new int[] { x, y };
    }

    private Rect getHolderWindowRect() {
        Rect clipRect3 = new Rect();
        this.weekListView.getGlobalVisibleRect(clipRect3);
        return clipRect3;
    }

    private int getSelectPopUpWindowWidth() {
        // Inflates and measures a separate copy of the popup layout with no size limits on each
        // call, giving its natural width.
        int widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        View contentView = LayoutInflater.from(getContext()).inflate(
                LayoutRes.calendar_day_picker_multiple_select_pop_view, null, false);
        contentView.measure(widthSpec, heightSpec);
        return contentView.getMeasuredWidth();
    }

    private void init() {

        // Order matters: initViews builds the list and adapter, which only need the delegate, and
        // initPopup must run before anything can show or dismiss the popup; rows draw only after
        // the view is attached, by which time the paints exist.
        initViews();

        initPaints();

        initVibrator();

        initPopup();

    }

    private void initPopup() {
        // Confirm reports the range and clears it; cancel clears it without reporting.
        View contentView = LayoutInflater.from(getContext()).inflate(
                LayoutRes.calendar_day_picker_multiple_select_pop_view, null, false);
        contentView.findViewById(ViewIds.calendar_day_picker_confirm_button).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                confirmSelection();

            }
        });

        contentView.findViewById(ViewIds.calendar_day_picker_cancel_button).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                resetSelection(true);
            }
        });

        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        showPopupTask = new Runnable() {

            @Override
            public void run() {
                // Dismissing first lets the popup be placed again at a newly computed spot; when
                // no spot is found it stays hidden.
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                popupWindow.setTouchable(true);

                int[] point = getSelectPopupPosition();

                if (point != null) {
                    popupWindow.showAtLocation(CalendarDayPicker.this, Gravity.NO_GRAVITY, point[0], point[1]);
                }

            }
        };
    }

    private void confirmSelection() {

        // Both ends must be set and valid. If the start is after the end they are swapped, so the
        // listener always gets the earlier day first; without a listener nothing is reported.
        if (CalendarUtils.isValidDate(startDate) && CalendarUtils.isValidDate(endDate)) {
            if (delegate.getMultipleSelectionListener() != null) {
                if (startDate.after(endDate)) {

                    Calendar tmp = startDate;
                    startDate = endDate;
                    endDate = tmp;
                }

                delegate.getMultipleSelectionListener().onRangeSelected(startDate.get(Calendar.YEAR),
                        startDate.get(Calendar.MONTH), startDate.get(Calendar.DAY_OF_MONTH), endDate.get(Calendar.YEAR),
                        endDate.get(Calendar.MONTH), endDate.get(Calendar.DAY_OF_MONTH));
            }
        }
        // The selection is cleared whether or not anything was reported.
        resetSelection(true);
    }

    private void initPaints() {
        textPaint = new Paint();
        textPaint.setColor(primaryTextColor);
        textPaint.setTextSize(monthDayFontSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);

        disabledTextPaint = new Paint(textPaint);
        // 0.5 gives alpha 127 after truncation; disabled and marked days share this fade.
        disabledTextPaint.setAlpha(alphaFromFraction(0.5f));
        disabledTextPaint.setAntiAlias(true);

        selectedTextPaint = new Paint(textPaint);
        selectedTextPaint.setColor(Color.WHITE);
        // for marked text.
        dimTextPaint = new Paint(textPaint);
        dimTextPaint.setAlpha(alphaFromFraction(0.5f));
        headerTextPaint = new Paint();
        headerTextPaint.setColor(Color.WHITE);
        headerTextPaint.setAntiAlias(true);
        headerTextPaint.setTextAlign(Paint.Align.CENTER);
        headerTextPaint.setTextSize(timeFontSize);

        themePaint = new Paint();
        themePaint.setColor(themeColor);
        themePaint.setAntiAlias(true);

        circlePaint = new Paint();
        circlePaint.setStrokeWidth(circleSize);
        circlePaint.setColor(themeColor);
        circlePaint.setAlpha(alphaFromFraction(0.5f));
        circlePaint.setAntiAlias(true);
        circlePaint.setStyle(Paint.Style.STROKE);

        rangePaint = new Paint();
        // Range interiors use the theme color at 10% alpha, while range ends use it solid.
        rangePaint.setColor(ColorUtils.withAlpha(themeColor, 0.1f));

        selectedPaint = new Paint();
        selectedPaint.setColor(themeColor);

        weekendPaint = new Paint();
        weekendPaint.setColor(ColorUtils.withAlpha(getResources().getColor(ColorRes.color_secondary_text), 0.08f));

        // Copies textPaint so its text size matches the day numbers and sets the ring radius; its
        // color is replaced before each ring is drawn.
        todayRingPaint = new Paint(textPaint);
        todayRingPaint.setStyle(Paint.Style.STROKE);
        todayRingPaint.setStrokeWidth(strokeWidth);
    }

    private void initVibrator() {
        // May be null when the service is missing, in which case vibrate does nothing.
        vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);

        vibrateTask = new Runnable() {

            @Override
            public void run() {
                if (vibrator != null) {
                    vibrator.vibrate(10);
                }
            }
        };
    }

    private void initViews() {
        // Inflated children come first; the week list is added after them, below, since this is a
        // vertical LinearLayout.
        LayoutInflater.from(getContext()).inflate(LayoutRes.calendar_day_picker_view, this, true);

        this.addOnAttachStateChangeListener(new OnAttachStateChangeListener() {

            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // Leaving the window clears any range and dismisses its popup.
                if (hasSelectionRange()) {
                    resetSelection(true);
                }
            }
        });

        TextView headerCalendar = (TextView) findViewById(ViewIds.date_time_month_header_view);

        MstrApplication.getInstance().isTablet();
        headerLabels = (LinearLayout) findViewById(ViewIds.date_time_month_label_land);
        MstrApplication.getInstance().isTablet();
        LinearLayout.LayoutParams headerLabelLayoutParams = (LinearLayout.LayoutParams) headerLabels.getLayoutParams();
        headerLabelLayoutParams.leftMargin = 0;
        headerLabelLayoutParams.bottomMargin = 0;
        headerLabelLayoutParams.height = LayoutParams.WRAP_CONTENT;

        headerLabels.setLayoutParams(headerLabelLayoutParams);

        setupWeekHeader(headerLabels);

        weekListView = new MonthListView(getContext());
        // pageIndex is still 0 here; setPageIndex updates the list later.
        weekListView.setScrollOffset(pageIndex);

        addView(weekListView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Must follow the creation of weekListView, since setSelectedTime notifies its adapter.
        syncTimeFromModel();

        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * Uses the default locale's first day of the week from a fresh Calendar, so indexes follow the
     * device setting.
     */
    public static int getDayOfWeekIndex(int firstDurationDay) {
        Calendar calendar = Calendar.getInstance();
        int firstDayOfWeek = calendar.getFirstDayOfWeek();

        return weekdayIndex(firstDurationDay, firstDayOfWeek);
    }

    // 1-based position of the weekday in a week starting on firstDayOfWeek, or -1 if invalid
    public static int weekdayIndex(int weekday, int firstDayOfWeek) {
        if (weekday < 1 || weekday > 7) {
            return -1;
        }

        // Example with Monday first (2): Sunday (1) gives 0 and wraps to 7, Monday gives 1,
        // Saturday gives 6.
        int result = weekday - (firstDayOfWeek - 1);
        if (result < 1) {
            result += 7;
        }

        return result;

    }

    /**
     * Also pushes the value to an existing list, so later DateChangeListener calls carry it.
     */
    public void setPageIndex(int pos) {
        this.pageIndex = pos;
        if (this.weekListView != null) {
            weekListView.setScrollOffset(pageIndex);
        }
    }

    public void addDateChangeListener(DateChangeListener listener) {
        // Null listeners are ignored; duplicates are kept, so a listener added twice is called
        // twice.
        if (listener == null) {
            return;
        }
        if (dateListeners == null) {
            dateListeners = new ArrayList<DateChangeListener>();
        }
        dateListeners.add(listener);
    }

    private void dispatchDateChanged(int year, int month, int page) {
        // Listeners run in the order they were added; with none added this does nothing.
        ArrayList<DateChangeListener> listeners = dateListeners;
        if (listeners != null) {
            for (DateChangeListener listener : listeners) {
                listener.onDateChanged(year, month, page);
            }
        }
    }

    private class MonthListView extends ListView implements AbsListView.OnScrollListener {

        /**
         * Per calendar month 0 to 11 of the visible rows: how many of their days fall in it, and
         * its year.
         */
        private int[] dayCounts = new int[12];
        private int[] yearsPerMonth = new int[12];

        private int lastMonth;
        private int lastYear;
        private int scrollOffset;

        /**
         * Becomes true at the first touch scroll and never goes back; until then onScroll reports
         * nothing, so scroll callbacks during the first layout send no month.
         */
        boolean hasScrolled = false;

        public MonthListView(Context context) {
            super(context);
            setupList();
        }

        // finds the month with the most visible days; returns true if it changed
        private boolean updateVisibleMonth() {
            int minPos = weekListView.getFirstVisiblePosition();
            int maxPos = weekListView.getLastVisiblePosition();

            Arrays.fill(dayCounts, 0);

            // Each visible row is judged by its last day: from the 7th on, the whole week is in
            // that month; earlier, that many days belong to it and the rest to the month before.
            // Example: rows ending on the 4th, 11th and 18th give that month 4 + 7 + 7 = 18 days
            // and the month before 3.
            for (int i = 0; i <= maxPos - minPos; i++) {
                Calendar date = ((WeekRowView) weekListView.getChildAt(i)).getDayAt(6);

                if (date == null) {

                    continue;
                }
                int dateDay = date.get(Calendar.DAY_OF_MONTH);
                int dateMonth = date.get(Calendar.MONTH);
                yearsPerMonth[dateMonth] = date.get(Calendar.YEAR);
                if (dateDay >= 7) {
                    dayCounts[dateMonth] += 7;
                    continue;
                }

                dayCounts[dateMonth] += dateDay;
                int previousMonth = (dateMonth - 1 + 12) % 12;
                dayCounts[previousMonth] += 7 - dateDay;

                // A row ending in January counts its spill-over days toward December of the
                // previous year.
                yearsPerMonth[previousMonth] = (dateMonth == 0) ? (yearsPerMonth[dateMonth] - 1)
                        : yearsPerMonth[dateMonth];
            }

            int maxCount = 0;
            int maxMonth = 0;

            for (int i = 0; i < 12; i++) {
                // The strict comparison lets the lower month number win ties; with no counted days
                // month 0 is chosen.
                if (maxCount < dayCounts[i]) {
                    maxCount = dayCounts[i];
                    maxMonth = i;
                }
            }

            // Only a change of month or year counts, so repeated scroll callbacks within one month
            // report once.
            if (maxMonth != lastMonth || yearsPerMonth[maxMonth] != lastYear) {
                lastMonth = maxMonth;
                lastYear = yearsPerMonth[maxMonth];
                return true;
            }

            return false;
        }

        private void setupList() {
            // Transparent selector and cache hint, no divider, no over-scroll effect and no
            // scrollbar, leaving all visuals to the rows.
            this.setSelector(new ColorDrawable(Color.TRANSPARENT));
            this.setCacheColorHint(Color.TRANSPARENT);
            this.setDivider(null);
            this.setOnScrollListener(this);
            this.setOverScrollMode(View.OVER_SCROLL_NEVER);
            this.setAdapter(new WeekRowAdapter(getContext()));

            this.setVerticalScrollBarEnabled(false);

        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (!hasScrolled) {
                return;
            }

            if (updateVisibleMonth()) {
                dispatchDateChanged(lastYear, lastMonth, scrollOffset);
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // When scrolling stops, a range hidden for the scroll is shown again without
            // vibration, and the last month is forgotten so the next scroll reports its month even
            // if unchanged.
            if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
                if (delegate.isRangeMode() && selectionStatus == SelectionStatus.STATUS_TEMPORARY_LEAVE) {
                    setSelectionRange(startDate, endDate, true);
                }
                lastYear = -1;
                lastMonth = -1;
            } else {

                // Only a finger drag enables month reports; a fling state alone does not set the
                // flag.
                if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    hasScrolled = true;
                }

                // Any scroll movement hides an active range's popup but keeps the dates for the
                // idle state.
                if (delegate.isRangeMode() && selectionStatus == SelectionStatus.STATUS_ENTER) {

                    resetSelection(false);
                }
            }
        }

        @Override
        public void setSelection(int position) {
            // After a programmatic jump the popup is placed again at the end day's new spot.
            super.setSelection(position);
            if (hasSelectionRange()) {
                showPopupDelayed();
            }
        }

        public void setScrollOffset(int offset) {
            this.scrollOffset = offset;
        }
    }

    protected boolean hasSelectionRange() {

        // STATUS_TEMPORARY_LEAVE with both dates still counts as a range, which is how the idle
        // handler and taps know one is pending.
        if (selectionStatus == SelectionStatus.STATUS_LEAVE) {
            return false;
        }
        if (this.startDate == null || this.endDate == null
                || !(CalendarUtils.isValidDate(startDate) && CalendarUtils.isValidDate(endDate))) {
            return false;
        }
        return true;
    }

    private void showPopupDelayed() {
        // Removing the pending task first makes several calls within 250 ms lead to one show, 250
        // ms after the last.
        this.removeCallbacks(this.showPopupTask);
        this.postDelayed(this.showPopupTask, 250);
    }

    private void resetSelection(boolean clean) {

        // A clean reset forgets the range; otherwise only the popup is hidden and the dates are
        // kept for the scroll-idle restore.
        if (clean) {
            this.startDate = null;
            this.endDate = null;
            this.selectionStatus = SelectionStatus.STATUS_LEAVE;
        } else {
            this.selectionStatus = SelectionStatus.STATUS_TEMPORARY_LEAVE;
        }
        this.removeCallbacks(showPopupTask);

        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        ((BaseAdapter) weekListView.getAdapter()).notifyDataSetChanged();
    }

    private void setSelectionRange(Calendar start, Calendar end, boolean bypassAfterTouch) {
        // Null ends are ignored. Clones are stored, so later changes to the arguments do not move
        // the range.
        if (start == null || end == null) {
            return;
        }
        this.startDate = (Calendar) start.clone();
        this.endDate = (Calendar) end.clone();

        this.selectionStatus = SelectionStatus.STATUS_ENTER;
        // bypassAfterTouch skips the vibration, for restores that no touch triggered.
        if (bypassAfterTouch) {
            onSelectionChanged(false);
        } else {
            onSelectionChanged(true);
        }
    }

    private void setEndDate(Calendar day) {
        // Only the end moves; the start and status stay as they are.
        if (day != null && CalendarUtils.isValidDate(day)) {
            this.endDate = (Calendar) day.clone();
            onSelectionChanged(true);
        }
    }

    protected void setupWeekHeader(LinearLayout headerLabels) {
        // Header labels must be seven TextView children in display order. Example with Monday
        // first: i runs 2 to 8, and weekdayPO becomes 8 on the last pass and wraps to 1, Sunday.
        // Names use the locale from the resources, while the first day comes from the default
        // locale.
        Calendar calendar = Calendar.getInstance();
        int firstDayOfWeek = calendar.getFirstDayOfWeek();

        int weekdayPO = firstDayOfWeek;

        for (int i = firstDayOfWeek; i < firstDayOfWeek + 7; i++, weekdayPO++) {

            TextView weekView = (TextView) headerLabels.getChildAt(i - firstDayOfWeek);
            if (weekdayPO > 7) {
                weekdayPO = weekdayPO - 7;
            }
            calendar.set(Calendar.DAY_OF_WEEK, weekdayPO);

            weekView.setText(calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, locale));
        }
    }

    private void onSelectionChanged(boolean vibrate) {
        // Every range change refreshes the rows and reschedules the popup.
        if (vibrate) {
            vibrate();
        }
        ((BaseAdapter) weekListView.getAdapter()).notifyDataSetChanged();

        showPopupDelayed();
    }

    public void refreshViews() {
        // Rows are redrawn after the selected time is pulled from the delegate; when times are
        // disabled or no date-time is set, the previous selected time is kept.
        syncTimeFromModel();

        if (weekListView != null) {

            ((BaseAdapter) weekListView.getAdapter()).notifyDataSetChanged();
        }
    }

    public void setOnTimeChangeListener(TimeChangeListener listner) {
        timeChangeListener = listner;
    }

    private void showTimePicker(Calendar clickedDay) {
        if (!delegate.isTimeEnabled()) {
            return;
        }
        pendingTimeDate = clickedDay;
        // 24-hour mode only when the delegate does not ask for a twelve-hour clock and the system
        // uses 24-hour time.
        boolean is24HourFormat = !delegate.isTwelveHourClock()
                && android.text.format.DateFormat.is24HourFormat(getContext());
        // The dialog starts at 0:00 and is moved to the first all-day time the delegate lists for
        // the day, if there is one. Setting a time informs the listener and redraws the rows.
        timePickerDialog = new TimePickerDialog(this.getContext(), new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                if (timeChangeListener != null) {
                    timeChangeListener.onTimeChanged(hourOfDay, minute);
                }

                ((BaseAdapter) weekListView.getAdapter()).notifyDataSetChanged();

            }
        }, 0, 0, is24HourFormat);

        // setTime for init.
        List<Calendar> times = delegate.getTimesForDate(clickedDay, true);
        if (times != null && times.size() > 0) {
            Calendar timePicked = times.get(0);
            if (timePicked != null) {
                timePickerDialog.updateTime(timePicked.get(Calendar.HOUR_OF_DAY), timePicked.get(Calendar.MINUTE));
            }
        }

        timePickerDialog.show();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A dialog still showing when the view leaves the window is dismissed.
        if (this.timePickerDialog != null && timePickerDialog.isShowing()) {
            timePickerDialog.dismiss();
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The popup is placed again after the configuration change.
        if (delegate.isRangeMode() && hasSelectionRange()) {
            showPopupDelayed();
        }

        // The showing dialog is dismissed and rebuilt for the same day from its dismiss listener;
        // the new dialog gets no such listener, so this does not repeat.
        if (this.timePickerDialog != null && timePickerDialog.isShowing()) {

            // reopen the time picker once the old dialog is gone
            timePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    showTimePicker(pendingTimeDate);
                }
            });
            timePickerDialog.dismiss();

        }

    }

    public void syncTimeFromModel() {
        // Hour and minute are read in the default zone.
        if (!delegate.isTimeEnabled()) {
            return;
        }
        Date dateTime = delegate.getSelectedDateTime();
        if (dateTime == null) {
            return;
        }

        Calendar time = Calendar.getInstance();
        time.setTime(dateTime);
        setSelectedTime(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
    }

    public void setSelectedTime(int hour, int minute) {

        // Passing -1 for both clears the explicit time so the delegate's times show again; rows
        // are refreshed right away, so weekListView must already exist.
        this.selectedHour = hour;
        this.selectedMinute = minute;

        ((BaseAdapter) weekListView.getAdapter()).notifyDataSetChanged();
    }

    private int alphaFromFraction(float fraction) {
        return (int) (fraction * 255.0f);
    }

    public ListView getMonthListView() {
        return this.monthListView;
    }

    public ListView getWeekListView() {
        return this.weekListView;
    }

    /**
     * Changes the given calendar in place and returns the same object; null passes through.
     */
    public static Calendar startOfDay(Calendar date) {
        if (date == null) {
            return null;
        }
        date.set(Calendar.HOUR_OF_DAY, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);
        return date;
    }

    /**
     * Last millisecond of the day, so before/after tests against it include the whole day; changes
     * the argument in place.
     */
    public static Calendar endOfDay(Calendar date) {
        if (date == null) {
            return null;
        }
        date.set(Calendar.HOUR_OF_DAY, 23);
        date.set(Calendar.MINUTE, 59);
        date.set(Calendar.SECOND, 59);
        date.set(Calendar.MILLISECOND, 999);
        return date;
    }

    /**
     * The picker reads bounds, day states, marks, selectability and times from here while drawing
     * and on taps.
     */
    public static interface CalendarDelegate {
        Calendar getMinDate();

        Calendar getMaxDate();

        int getMinYear();

        int getMaxYear();

        Date getSelectedDateTime();

        void refreshModel();

        boolean isTwelveHourClock();

        /**
         * Codes: 1 range start, 2 range end, 3 start and end on one day, 4 inside the range; other
         * values draw no background.
         */
        int getDayState(int year, int month, int day);

        boolean isDateSelectable(int year, int month, int day);

        boolean isRangeMode();

        boolean isTimeEnabled();

        boolean isDateMarked(int year, int month, int day);

        void clearSelection();

        /**
         * allday true seeds the time picker and false supplies the labels under each day, of which
         * at most two are drawn.
         */
        List< Calendar> getTimesForDate(Calendar calendar, boolean allday);

        MultipleSelectionListener getMultipleSelectionListener();

        DayTouchListener getOnTouchDayListner();
    }

    /**
     * Called on confirm with the earlier day first; months are 0-based as in Calendar.
     */
    public static interface MultipleSelectionListener {
        void onRangeSelected(int startYear, int startMonth, int startDay, int endYear, int endMonth, int endDay);
    }

    public static interface TimeChangeListener {
        void onTimeChanged(int hour, int minute);
    }

}
