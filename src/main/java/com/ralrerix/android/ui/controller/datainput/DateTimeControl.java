/*
 * Runs a two-step picker dialog for a date, and also a time when the control reports itself
 * numeric. refresh parses the stored raw value, takes the upper bound from the control's
 * placeholder and the lower bound from its text value, then opens the date dialog. Picking a date
 * either opens the time dialog or commits, and commitValue clamps the fields into the bounds
 * before the superclass commits. onExit rebuilds whichever dialog is current from the values now
 * in its widgets, and onDismiss notifies the callback and calls apply. datePickerShown is the
 * shared record of which dialog is current.
 */
package com.ralrerix.android.ui.controller.datainput;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.format.DateFormat;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.ralrerix.android.ui.view.transaction.TextTransactionDelegate;

public class DateTimeControl extends DateTimeController implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, DialogInterface.OnDismissListener {

    private DatePickerDialog datePickerDialog;
    /**
     * True after the date dialog is shown and false after the time dialog is shown; onExit and
     * onDismiss use it to tell which dialog is current.
     */
    private boolean datePickerShown;
    /**
     * Kept as the capturing subclass so onExit can read the hour and minute the user has scrolled
     * to without confirming.
     */
    private CapturingTimePickerDialog timePickerDialog;

    /**
     * Upper bound with a 1-based month and a 0 to 23 hour after AM/PM conversion; filled by
     * parseMaxValue.
     */
    private int maxYear;
    private int maxMonth;
    private int maxDay;
    private int maxHour;
    private int maxMinute;
    private int maxSecond;

    /**
     * Lower bound in the same form; filled by parseMinValue.
     */
    private int minYear;
    private int minMonth;
    private int minDay;
    private int minHour;
    private int minMinute;
    private int minSecond;

    public DateTimeControl(InputControl control, DataInputHost inputData) {
        super(control, inputData);
    }

    /**
     * Expects "M/D/Y", optionally followed by " H:M:S" and an AM/PM marker; splitting on slash,
     * space or colon gives month, day, year, hour, minute, second, marker. For example,
     * "12/31/2030 11:59:59 PM" gives year 2030, month 12, day 31, hour 23. Empty input sets only
     * the date parts to Integer.MAX_VALUE and leaves the time parts as they were.
     */
    private void parseMaxValue(String placeholder) {
        if (placeholder.isEmpty()) {
            this.maxDay = Integer.MAX_VALUE;
            this.maxMonth = Integer.MAX_VALUE;
            this.maxYear = Integer.MAX_VALUE;
            return;
        }
        String[] dates = placeholder.split("[/ :]");
        this.maxYear = Integer.parseInt(dates[2]);
        this.maxMonth = Integer.parseInt(dates[0]);
        this.maxDay = Integer.parseInt(dates[1]);
        // A date-only maximum defaults to 23:59:59, so the whole last day stays inside the range.
        this.maxHour = 23;
        this.maxMinute = 59;
        this.maxSecond = 59;
        if (3 < dates.length) {
            this.maxHour = Integer.parseInt(dates[3]);
            this.maxMinute = Integer.parseInt(dates[4]);
            this.maxSecond = Integer.parseInt(dates[5]);
            if (6 < dates.length) {
                // 12-hour conversion: PM adds 12 unless the hour is 12, and any other marker turns
                // 12 into 0. For example, "01:30:00 PM" gives 13 and "12:10:00 AM" gives 0.
                if (dates[6].equals("PM")) {
                    if (this.maxHour != 12) {
                        this.maxHour += 12;
                    }
                } else {
                    if (this.maxHour == 12) {
                        this.maxHour = 0;
                    }
                }
            }
        }
    }

    /**
     * Same format as parseMaxValue. When only a date is given, the minimum time fields keep their
     * earlier values, which are 0 on the first parse. Empty input sets only the date parts to
     * Integer.MIN_VALUE.
     */
    private void parseMinValue(String dateValue) {
        if (dateValue.isEmpty()) {
            this.minDay = Integer.MIN_VALUE;
            this.minMonth = Integer.MIN_VALUE;
            this.minYear = Integer.MIN_VALUE;
            return;
        }
        String[] dates = dateValue.split("[/ :]");
        this.minYear = Integer.parseInt(dates[2]);
        this.minMonth = Integer.parseInt(dates[0]);
        this.minDay = Integer.parseInt(dates[1]);
        if (3 < dates.length) {
            this.minHour = Integer.parseInt(dates[3]);
            this.minMinute = Integer.parseInt(dates[4]);
            this.minSecond = Integer.parseInt(dates[5]);
            if (6 < dates.length) {
                if (dates[6].equals("PM")) {
                    if (this.minHour != 12) {
                        this.minHour += 12;
                    }
                } else {
                    if (this.minHour == 12) {
                        this.minHour = 0;
                    }
                }
            }
        }
    }

    private void showDatePicker() {
        androidx.appcompat.app.AppCompatActivity activity = getControl().getCommander().getActivity();
        // DatePickerDialog uses 0-based months, so the stored 1-based month is lowered by one.
        datePickerDialog = new DatePickerDialog(activity, this, this.year, this.month - 1, this.day);
        datePickerDialog.setOnDismissListener(this);
        datePickerDialog.show();
        datePickerShown = true;
    }

    private void showTimePicker() {
        androidx.appcompat.app.AppCompatActivity activity = getControl().getCommander().getActivity();
        // Follows the device's 24-hour setting.
        boolean is24HourView = DateFormat.is24HourFormat(activity);
        timePickerDialog = new CapturingTimePickerDialog(activity, this, this.hour, this.minute, is24HourView);
        timePickerDialog.setOnDismissListener(this);
        timePickerDialog.show();
        datePickerShown = false;
    }

    private boolean isNumericControl() {
        // The cast requires the control to be a TextTransactionDelegate.
        return ((TextTransactionDelegate) getControl()).isNumeric();
    }

    /**
     * Builds zero-padded yyyyMMdd strings, with HHmmss appended for data type 16, so that string
     * order matches chronological order. For example, an input of 20250315 against a maximum of
     * 20241231 compares greater and is replaced by the maximum.
     */
    private void clampToRange() {
        String upperEdge;
        String lowerEdge;
        String currentInput;
        // Data type 16 also compares and clamps hour, minute and second; other types clamp the
        // date only.
        if (16 == this.inputData.getDataType()) {
            upperEdge = String.format("%04d%02d%02d%02d%02d%02d", this.maxYear, this.maxMonth, this.maxDay, this.maxHour, this.maxMinute, this.maxSecond);
            lowerEdge = String.format("%04d%02d%02d%02d%02d%02d", this.minYear, this.minMonth, this.minDay, this.minHour, this.minMinute, this.minSecond);
            currentInput = String.format("%04d%02d%02d%02d%02d%02d", this.year, this.month, this.day, this.hour, this.minute, this.second);
        } else {
            upperEdge = String.format("%04d%02d%02d", this.maxYear, this.maxMonth, this.maxDay);
            lowerEdge = String.format("%04d%02d%02d", this.minYear, this.minMonth, this.minDay);
            currentInput = String.format("%04d%02d%02d", this.year, this.month, this.day);
        }

        if (currentInput.compareTo(upperEdge) > 0) {
            this.year = this.maxYear;
            this.month = this.maxMonth;
            this.day = this.maxDay;
            if (16 == this.inputData.getDataType()) {
                this.hour = this.maxHour;
                this.minute = this.maxMinute;
                this.second = this.maxSecond;
            }
        }
        // currentInput is still the string from before clamping, so if the minimum lies above the
        // maximum both branches can fire, and the minimum wins.
        if (currentInput.compareTo(lowerEdge) < 0) {
            this.year = this.minYear;
            this.month = this.minMonth;
            this.day = this.minDay;
            if (16 == this.inputData.getDataType()) {
                this.hour = this.minHour;
                this.minute = this.minMinute;
                this.second = this.minSecond;
            }
        }
    }

    @Override
    public void onExit() {
        // Set first so that the next apply call only clears the flag and does not detach the
        // controller.
        skipNextUpdate = true;
        if (datePickerShown) {
            datePickerDialog.dismiss();
            this.year = datePickerDialog.getDatePicker().getYear();
            // The widget month is 0-based; the stored month is 1-based.
            this.month = datePickerDialog.getDatePicker().getMonth() + 1;
            this.day = datePickerDialog.getDatePicker().getDayOfMonth();
            this.showDatePicker();
        } else {
            timePickerDialog.dismiss();
            // These are the values recorded by CapturingTimePickerDialog.onTimeChanged, so edits
            // the user has not confirmed carry over into the new dialog.
            this.hour = timePickerDialog.getHour();
            this.minute = timePickerDialog.getMinute();
            this.showTimePicker();
        }
    }

    @Override
    public void refresh() {
        // Order matters: the value is parsed before previousValue is formatted from it, and both
        // bounds are read before the dialog opens.
        this.parseValue(this.inputData.getRawValue());
        this.previousValue = this.formatValue();
        this.parseMaxValue(((TextTransactionDelegate) getControl()).getPlaceholder());
        this.parseMinValue(((TextTransactionDelegate) getControl()).getTextValue());
        this.showDatePicker();
    }

    @Override
    protected void commitValue() {
        // Clamping happens before the superclass commits, so the committed fields lie within the
        // parsed bounds.
        clampToRange();
        super.commitValue();
    }

    @Override
    public void onDateSet(DatePicker dp, int year, int month, int day) {
        this.year = year;
        // The DatePicker month is 0-based; the stored month is 1-based.
        this.month = month + 1;
        this.day = day;
        if (isNumericControl()) {
            this.showTimePicker();
        } else {
            this.commitValue();
        }
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        this.hour = hourOfDay;
        // Seconds are not set here and keep whatever parsing or clamping left.
        this.minute = minute;
        this.commitValue();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Reacts only to this control's own dialogs. The date dialog ends the session only when
        // the control is not numeric or the date dialog is still current. In the numeric flow,
        // showTimePicker has already cleared datePickerShown, so dismissing the date dialog leads
        // on to the time step instead of ending it.
        if (dialog == datePickerDialog || dialog == timePickerDialog) {
            if (dialog instanceof TimePickerDialog || !isNumericControl() || datePickerShown) {
                this.callback.onControllerChanged(null);
                this.apply();
            }
        }
    }

    /**
     * Time dialog that records the hour and minute on every wheel change, starting from the
     * initial values, so they can be read back while the dialog is open.
     */
    static class CapturingTimePickerDialog extends TimePickerDialog {

        private int hour;
        private int minute;

        public CapturingTimePickerDialog(Context context,
                                         int themeResId, OnTimeSetListener callback, int hourOfDay, int minute,
                                         boolean is24HourView) {
            super(context, themeResId, callback, hourOfDay, minute, is24HourView);
            this.hour = hourOfDay;
            this.minute = minute;
        }

        /**
         * A themeResId of 0 lets TimePickerDialog pick its default theme.
         */
        public CapturingTimePickerDialog(Context context,
                                         OnTimeSetListener callBack, int hourOfDay, int minute,
                                         boolean is24HourView) {
            this(context, 0, callBack, hourOfDay, minute,
                    is24HourView);
        }

        public int getHour() {
            return hour;
        }

        public int getMinute() {
            return minute;
        }

        @Override
        public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
            // The super call keeps the dialog's own handling of the change before the values are
            // recorded.
            super.onTimeChanged(view, hourOfDay, minute);

            this.hour = hourOfDay;
            this.minute = minute;
        }

    }
}
