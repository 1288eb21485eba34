/*
 * Settings screen for logging. onCreate always reads the maximum log size ("mls"); when the "usl"
 * flag is true, it also reads the level setting and builds the spinner's adapter and listener.
 * onCreateView shows the level spinner and the size field only when that flag is true, and hides
 * them otherwise. Choosing a level applies it to MstrLog at once, and onPause saves the level code
 * and the size. Tapping "view log" passes a size to the host activity, which onAttach requires to
 * implement OnViewLogSelectedListener.
 */
package com.ralrerix.android.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.ActionBar;

import com.ralrerix.android.config.ValueHolder;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.adapter.SimpleTextAdapter;
import com.ralrerix.android.ui.view.setting.IntegerSettingEditText;
import com.ralrerix.android.ui.view.setting.SettingSpinner;
import com.ralrerix.android.ui.view.setting.SettingText;
import com.ralrerix.android.utils.logging.LogLevel;
import com.ralrerix.android.utils.logging.MstrLog;

import java.util.Arrays;
import java.util.List;

public class LoggingSettingFragment extends BaseSettingFragment {

    /**
     * Callback the host activity receives with the log size chosen on this screen.
     */
    public interface OnViewLogSelectedListener {
        public void onViewLogSelected(int logSize);
    }

    private SettingSpinner levelSpinner;
    private IntegerSettingEditText sizeEdit;
    private SettingText viewLogView;
    private ArrayAdapter<LogLevel> levelAdapter;
    private AdapterView.OnItemSelectedListener levelListener;

    private ValueHolder<Integer> maxSizeSetting;
    private ValueHolder<Integer> levelSetting;

    private OnViewLogSelectedListener listener;
    /**
     * Read once in onCreate; it decides whether the level and size controls are built, shown and
     * saved.
     */
    private boolean userLoggingEnabled;

    /**
     * Spinner order; adapter positions index into this list.
     */
    private static final List<LogLevel> logLevels = Arrays.asList(
            new LogLevel[] { LogLevel.ALL,
                    LogLevel.MESSAGES,
                    LogLevel.WARNINGS,
                    LogLevel.ERRORS,
                    LogLevel.OFF
            });

    /**
     * Valid only while userLoggingEnabled is true, because otherwise the adapter is never created.
     */
    private LogLevel selectedLevel() {
        return levelAdapter.getItem(levelSpinner.getSelectedItemPosition());
    }

    @Override
    public void onPause() {
        super.onPause();

        if (userLoggingEnabled) {
            // Save user logging settings
            levelSetting.setValue(selectedLevel().getCode());
            validateInteger(sizeEdit, maxSizeSetting);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (isRepositoryMissing())
            return null;

        View v = inflater.inflate(LayoutRes.logging_setting, container, false);

        levelSpinner = (SettingSpinner) v.findViewById(ViewIds.log_level);
        sizeEdit = (IntegerSettingEditText) v.findViewById(ViewIds.log_size);

        if (userLoggingEnabled) {
            levelSpinner.setTitle(StringResourceIds.LEVEL);
            levelSpinner.setAdapter(levelAdapter);
            levelSpinner.setOnItemSelectedListener(levelListener);
            // Restores the spinner to the stored level by finding that level's position in the
            // adapter.
            levelSpinner.setSelection(levelAdapter.getPosition(LogLevel.fromCode(levelSetting.getValue())));
            bindIntegerEditTextDefaults(sizeEdit, maxSizeSetting, StringResourceIds.MAX_LOG_SIZE);
        } else {
            levelSpinner.setVisibility(View.GONE);
            sizeEdit.setVisibility(View.GONE);
        }

        this.viewLogView = (SettingText) v.findViewById(ViewIds.view_log);
        this.viewLogView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (userLoggingEnabled) {
                    // The typed size is used only when the field has no validation error;
                    // otherwise the tap does nothing. For example, a valid entry of "500" calls
                    // onViewLogSelected(500).
                    if (sizeEdit.getValidationError() == null) {
                        listener.onViewLogSelected(Integer.valueOf(sizeEdit.getText().toString()));
                    }
                } else {
                    // With user logging off, the stored maximum size is passed instead.
                    listener.onViewLogSelected(maxSizeSetting.getValue());
                }
            }
        });

        hideKeyboardOnTouch(v);

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isRepositoryMissing())
            return;

        // Read in every case, because the view-log click needs it even when user logging is off.
        maxSizeSetting = this.settingsRepository.getGeneralSettings().integerSetting("mls");

        userLoggingEnabled = this.settingsRepository.getGeneralSettings().booleanSetting("usl").getValue();
        if (userLoggingEnabled) {
            levelSetting = this.settingsRepository.getGeneralSettings().getLoggingLevels();

            // Setup elements that are part of logging group only if feature is enabled
            levelAdapter = new SimpleTextAdapter<LogLevel>(this.getActivity(), logLevels);
            levelListener = new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    // The level takes effect at once; it is written to the settings only in
                    // onPause.
                    MstrLog.setLogLevel(levelAdapter.getItem(pos));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parents) {
                    // do nothing
                }
            };
        }

    }

    @Override
    protected void applyActionBarTitle(androidx.appcompat.app.ActionBar actionBar) {
        setActionBarTitle(getString(StringResourceIds.LOGGING));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement the callback; the cast failure is rethrown with a clearer
            // message.
            this.listener = (OnViewLogSelectedListener) activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement onViewLogSelectedListener");
        }
    }
}
