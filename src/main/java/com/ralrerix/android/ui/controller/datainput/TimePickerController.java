/*
 * Lets the user pick a time in a system time-picker dialog. refresh parses the host's raw value
 * into the inherited hour and minute fields, records the formatted value for change detection, and
 * shows the picker in the device's 12- or 24-hour mode. A set time is committed through
 * commitValue, and dismissal calls apply.
 */
package com.ralrerix.android.ui.controller.datainput;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Handle time selection via TimePickerDialog implementation
 */
public class TimePickerController extends DateTimeController implements TimePickerDialog.OnTimeSetListener, DialogInterface.OnDismissListener {
    private DateTimeControl.CapturingTimePickerDialog dialog;

    public TimePickerController(InputControl inputControl, DataInputHost inputData) {
        super(inputControl, inputData);
    }
    
    /**
     * Show the time picker dialog with the current hour and minute
     */
    private void showTimePicker() {
    	 AppCompatActivity activity = getControl().getCommander().getActivity();
         boolean viewMode = DateFormat.is24HourFormat(activity);
         dialog = new DateTimeControl.CapturingTimePickerDialog(activity, this, hour, minute, viewMode);
    	 dialog.setOnDismissListener(this);
        dialog.show();
    }
    
    /**
     * Reads the picker's hour and minute after dismissing it and shows a new picker with them;
     * skipNextUpdate is set before the dismissal, which reaches onDismiss and apply.
     */
    @Override
    public void onExit() {
    	skipNextUpdate = true;
    	dialog.dismiss();
		hour = dialog.getHour();
		minute = dialog.getMinute();
    	showTimePicker();
    }

    @Override
    public void refresh() {
        parseValue(inputData.getRawValue());
        previousValue = formatValue();
        showTimePicker();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        apply();
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour) {
    	hour = hourOfDay;
    	minute = minuteOfHour;
        commitValue();
    }

}
