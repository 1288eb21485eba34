/*
 * Settings screen for background syncing that binds an enable switch, an update-interval spinner
 * and two checkboxes to values from the background-sync node of the general settings. onCreateView
 * reads those values and wires the controls. applyActionBarTitle then puts the enable switch into
 * the action bar and uses the same fields, so it needs the view to exist already. The switch
 * enables or disables the other controls. Choosing interval id 24 opens a time picker whose time
 * is kept as minutes after midnight and shown in that row's label, and onDestroy restores the
 * activity's own action-bar view.
 */
package com.ralrerix.android.ui.fragment;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatSpinner;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.R;
import com.ralrerix.android.config.SettingsNode;
import com.ralrerix.android.config.ValueHolder;
import com.ralrerix.android.data.task.Choice;
import com.ralrerix.android.ui.activity.SettingActivity;
import com.ralrerix.android.ui.adapter.SimpleTextAdapter;
import com.ralrerix.android.ui.view.setting.SettingCheckBox;
import com.ralrerix.android.ui.view.setting.SettingSpinner;
import com.ralrerix.android.ui.view.setting.SettingSwitch;

import java.util.ArrayList;
import java.util.List;

public class BackgroundSyncingSettingFragment extends BaseSettingFragment {
	private ValueHolder<Boolean> enabledSetting;
	private ValueHolder<Integer> intervalSetting;
	/**
	 * Minutes after midnight: the picker stores hour * 60 + minute, so 21:30 is kept as 1290.
	 */
	private ValueHolder<Integer> timeOfDaySetting;
	private IntervalAdapter intervalAdapter;

	private SettingSpinner intervalSpinner;
	private SettingCheckBox overWifiCheckBox, chargingCheckBox;
	private TimePickerDialog timePickerDialog;

	/**
	 * Rows render as in the base adapter except id 24, whose label is rewritten with the chosen
	 * time each time it is drawn; notifyDataSetChanged after a new time triggers that redraw.
	 */
	private class IntervalAdapter extends SimpleTextAdapter<Choice> {
		public IntervalAdapter(Context context, List<Choice> dataList) {
			super(context, dataList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			Choice interval = getItem(position);
			if (interval.getId() == 24) {
				TextView textview = (TextView) view;
				textview.setText(BackgroundSyncingSettingFragment.this.getString(R.string.EVERY_DAY_AT,
						new Object[] { formatTimeOfDay() }));
			}
			return view;
		}
	}

	/**
	 * Splits the stored minutes into zero-padded hours and minutes, with seconds fixed at 00; for
	 * example 545 gives 9 and 5, which becomes 09:05:00.
	 */
	private String formatTimeOfDay() {
		int tod = timeOfDaySetting.getValue();
		int time = tod / 60;
		int min = tod - time * 60;
		String timeStr = time < 10 ? "0" + time : "" + time;
		String minStr = min < 10 ? "0" + min : "" + min;

		return timeStr + ":" + minStr + ":" + "00";
	}

	/**
	 * Fills and binds the spinner first, then listens for choices: each choice is stored as the
	 * interval id, and id 24 also opens the time picker.
	 */
	private void setupIntervalSpinner() {
		intervalAdapter = createIntervalAdapter();
		bindSpinner(intervalSpinner, intervalAdapter, intervalSetting,
				R.string.UPDATE_INTERVAL);
		intervalSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					private boolean initialSelectionSeen;

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						Choice interval = intervalAdapter.getItem(position);
						// The first callback is skipped when it matches the stored value, so a
						// spinner that shows a saved id 24 on opening does not pop up the picker;
						// later callbacks are always handled.
						if (!initialSelectionSeen) {
							initialSelectionSeen = true;
							if (interval.getId() == intervalSetting.getValue()) {
								return;
							}
						}
						intervalSetting.setValue(interval.getId());
						if (interval.getId() == 24) {
							showTimePicker();
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
	}

	private void setupActionBar() {
		SettingActivity activity = (SettingActivity) getActivity();
		activity.getSupportActionBar().setCustomView(
				activity.getActionBarCustomView());
		activity.getSupportActionBar().setDisplayShowTitleEnabled(false);
	}

	private void updateEnabledState() {
		boolean enabled = enabledSetting.getValue();
		intervalSpinner.setEnabled(enabled);
		overWifiCheckBox.setEnabled(enabled);
		chargingCheckBox.setEnabled(enabled);
	}

	/**
	 * Opens at the stored time, for example 1290 minutes as hour 21 and minute 30, in 12- or
	 * 24-hour style per the device setting; the dialog is kept in a field so
	 * onConfigurationChanged can dismiss it.
	 */
	private void showTimePicker() {
		int tod = timeOfDaySetting.getValue();
		int hour = tod / 60;
		int minute = tod - hour * 60;
		timePickerDialog = new TimePickerDialog(getActivity(),
				new TimePickerDialog.OnTimeSetListener() {

					@Override
					public void onTimeSet(TimePicker tp, int hour, int minute) {
						int tod = hour * 60 + minute;
						timeOfDaySetting.setValue(tod);
						intervalAdapter.notifyDataSetChanged();
					}
				}, hour, minute, DateFormat.is24HourFormat(requireContext()));
		timePickerDialog.show();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Runs after the base cleanup and gives the activity back its own custom action-bar view
		// with the title hidden, replacing the switch set in applyActionBarTitle.
		setupActionBar();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(timePickerDialog != null) {
			timePickerDialog.dismiss();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Without a repository no view is made and none of the fields are set.
		if (isRepositoryMissing()) {
			return null;
		}

		View view = inflater.inflate(R.layout.background_syncing_setting,
				container, false);

		SettingsNode settings = MstrApplication.getInstance().getAppConfig().getGeneralSettings()
				.getBssSettings();
		enabledSetting = settings
				.booleanSetting("ebs");
		intervalSetting = settings
				.integerSetting("ui");
		timeOfDaySetting = settings
				.integerSetting("tod");
		intervalSpinner = (SettingSpinner) view
				.findViewById(R.id.update_interval);
		setupIntervalSpinner();

		overWifiCheckBox = (SettingCheckBox) view.findViewById(R.id.over_wifi);
		bindCheckBox(overWifiCheckBox, settings
				.booleanSetting("wo"));

		chargingCheckBox = (SettingCheckBox) view.findViewById(R.id.charging);
		bindCheckBox(chargingCheckBox, settings
				.booleanSetting("co"));

		return view;
	}

	/**
	 * Ids 2, 4 and 10 match the count put into the hour pattern, while id 1 passes an empty
	 * string. Id 24 is the pick-your-own row that IntervalAdapter relabels and that the listener
	 * answers with the time picker.
	 */
	private IntervalAdapter createIntervalAdapter() {
	    List<Choice> intervals = new ArrayList<Choice>();

		String pattern = getString(R.string.UPDATE_INTERVAL_IN_HOURS);
		intervals.add(new Choice(1, String.format(pattern, "")));
		intervals.add(new Choice(2, String.format(pattern, "2")));
		intervals.add(new Choice(4, String.format(pattern, "4")));
		intervals.add(new Choice(10, String.format(pattern, "10")));
		intervals.add(new Choice(24, getString(R.string.PICK_YOUR_OWN)));
		return new IntervalAdapter(getActivity(), intervals);
	}

	/**
	 * Reports reselecting the current item as well, so with this spinner picking the id 24 row
	 * again reopens the time picker to change the time.
	 */
	public static class ReselectableSpinner extends AppCompatSpinner {
		public ReselectableSpinner(Context context) {
			super(context);
		}

		public ReselectableSpinner(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		public void setSelection(int position, boolean animate) {
			boolean sameSelected = position == getSelectedItemPosition();
			super.setSelection(position, animate);
			if (sameSelected) {
				// Spinner does not call the OnItemSelectedListener if the same
				// item is selected, so do it manually now
				OnItemSelectedListener listener = getOnItemSelectedListener();
				if (listener != null) {
					listener.onItemSelected(this, getSelectedView(),
							position, getSelectedItemId());
				}
			}
		}

		@Override
		public void setSelection(int position) {
			boolean sameSelected = position == getSelectedItemPosition();
			super.setSelection(position);
			if (sameSelected) {
				// Spinner does not call the OnItemSelectedListener if the same
				// item is selected, so do it manually now
				OnItemSelectedListener listener = getOnItemSelectedListener();
				if (listener != null) {
					listener.onItemSelected(this, getSelectedView(),
							position, getSelectedItemId());
				}
			}
		}
	}

	/**
	 * SettingSpinner variant whose createSpinner hook supplies a ReselectableSpinner.
	 */
	public static class UpdateIntervalSettingSpinner extends SettingSpinner {
		public UpdateIntervalSettingSpinner(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		protected Spinner createSpinner(Context context) {
			return new ReselectableSpinner(context);
		}
	}

	@Override
	protected void applyActionBarTitle(ActionBar actionbar) {
		actionbar.setDisplayShowTitleEnabled(true);
		actionbar.setTitle(R.string.BACKGROUND_SYNCING);
		SettingSwitch switch1 = new SettingSwitch(getActivity());
		// setChecked runs before the listener is attached, so updateEnabledState is called
		// directly to bring the other controls in line with the stored flag.
		switch1.setChecked(enabledSetting.getValue());
		updateEnabledState();
		switch1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				enabledSetting.setValue(isChecked);
				updateEnabledState();
			}
		});
		// The switch wraps its width, fills the bar's height and sits vertically centred at the
		// right edge, inset by the setting margin.
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT);
		lp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
		lp.rightMargin = getResources().getDimensionPixelSize(
				R.dimen.setting_margin);
		actionbar.setCustomView(switch1, lp);
	}
}
