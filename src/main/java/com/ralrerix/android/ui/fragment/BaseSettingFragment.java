/*
 * Provides shared helpers for setting screens. Each bind method copies a ValueHolder's current
 * value into a setting widget. Check boxes, switches and spinners then write every change straight
 * back through their listeners. Text and integer fields are copied back only by a validate method,
 * and only when the widget reports no validation error. Subclasses supply the action bar title,
 * which is applied once the activity is created unless the repository is missing. showMessage
 * slides a banner in and hides it after three seconds, and hideKeyboardOnTouch walks a view tree
 * so touches outside text fields close the soft keyboard.
 */
package com.ralrerix.android.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.config.Credentials2;
import com.ralrerix.android.config.ValueHolder;
import com.ralrerix.android.data.task.Choice;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.activity.SettingActivity;
import com.ralrerix.android.ui.view.setting.AuthenticationSetting;
import com.ralrerix.android.ui.view.setting.IntegerSettingEditText;
import com.ralrerix.android.ui.view.setting.SettingCheckBox;
import com.ralrerix.android.ui.view.setting.SettingEditText;
import com.ralrerix.android.ui.view.setting.SettingSpinner;
import com.ralrerix.android.ui.view.setting.SettingSwitch;

public abstract class BaseSettingFragment extends MstrBaseFragment {
    /**
     * Banner used by showMessage; subclasses assign it, and while it is null showMessage does
     * nothing.
     */
    protected TextView messageView;
    /**
     * The pending hide task from the last showMessage call, kept so a newer message can cancel it
     * before scheduling its own.
     */
    private Runnable hideMessageRunnable;

    protected void bindSetting(AuthenticationSetting settingEdit, Credentials2 credentials, boolean requiresAuth, int titleResId) {
        settingEdit.bind(credentials, requiresAuth);
        settingEdit.setTitle(titleResId);
        // Persistence is switched off when the general boolean setting "npc" is true and switched
        // on when it is false.
        settingEdit.setShouldPersist(!(boolean) MstrApplication.getInstance().getAppConfig().getGeneralSettings().booleanSetting("npc").getValue());
    }

    protected void bindTextEdit(SettingEditText editText, final ValueHolder<String> value, int titleResId) {
        editText.setTitle(getResources().getString(titleResId));
        editText.setText(value.getValue());
    }

    protected void setActionBarTitle(String title) {
        ((SettingActivity) getActivity()).setActionBarTitle(title);
    }

    /**
     * Returns null on success, after storing the widget's text into value. On failure it returns
     * the title, a space and the error, and leaves value unchanged.
     */
    protected String validateText(SettingEditText editText, ValueHolder<String> value) {
        String error = editText.getValidationError();
        if (error != null) {
            return editText.getTitle() + " " + error;
        }

        value.setValue(editText.getText());
        return null;
    }

    protected abstract void applyActionBarTitle(ActionBar actionBar);

    protected void bindIntegerEditTextDefaults(IntegerSettingEditText editText, ValueHolder<Integer> value, int titleID) {
        // Default bounds handed to setRange are 1 and 9999.
        final int MIN = 1;
        final int MAX = 9999;
        bindIntegerEditText(editText, value, MIN, MAX, titleID);
    }

    protected void bindIntegerEditText(IntegerSettingEditText editText, final ValueHolder<Integer> value, int min, int max, int titleID) {
        editText.setTitle(getResources().getString(titleID));
        editText.setText(String.valueOf(value.getValue()));
        editText.setRange(min, max);
    }

    /**
     * Works like validateText. The Integer.valueOf parse runs only after getValidationError
     * returned null, so it relies on the widget having rejected non-numeric or empty text there.
     */
    protected String validateInteger(IntegerSettingEditText editText, ValueHolder<Integer> value) {
        String error = editText.getValidationError();
        if (error != null) {
            return editText.getTitle() + " " + error;
        }

        value.setValue(Integer.valueOf(editText.getText()));
        return null;
    }

    protected void bindCheckBox(SettingCheckBox settingCheckBox, final ValueHolder<Boolean> value) {
        settingCheckBox.setChecked(value.getValue());
        settingCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                value.setValue(isChecked);
            }
        });
    }

    protected void bindSwitchToValue(SettingSwitch settingSwitch, final ValueHolder<Integer> value, final int expectedValue) {
        // The switch starts on only when the stored value equals expectedValue exactly.
        settingSwitch.setChecked(value.getValue() == expectedValue);
        settingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the switch off writes 0, not the earlier value. For example, with
                // expectedValue 2 and a stored 5, the switch starts off; on then off yields 2 and
                // then 0, so the 5 is lost.
                value.setValue(isChecked ? expectedValue : 0);
            }
        });
    }

    protected void bindSwitch(SettingSwitch settingSwitch, final ValueHolder<Boolean> value) {
        settingSwitch.setChecked(value.getValue());
        settingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                value.setValue(isChecked);
            }
        });
    }

    /**
     * A linear scan finds the first Choice whose id equals the stored value.
     */
    protected void bindSpinner(SettingSpinner spinner, final ArrayAdapter<Choice> adapter, final ValueHolder<Integer> value, int titleResId) {
        Choice selected = null;
        for (int i = 0; i < adapter.getCount(); ++i) {
            Choice choice = adapter.getItem(i);
            if (choice.getId() == value.getValue()) {
                selected = choice;
                break;
            }
        }

        spinner.setTitle(getResources().getString(titleResId));
        spinner.setAdapter(adapter);
        // When no choice matched, selected is still null and the position comes from looking up
        // null in the adapter.
        spinner.setSelection(adapter.getPosition(selected));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Choice choice = adapter.getItem(position);
                value.setValue(choice.getId());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Walks the tree depth first. Any view that is neither an EditText nor a SettingEditText gets
     * a touch listener that hides the keyboard. A SettingEditText returns before the recursion, so
     * none of its children get listeners either.
     */
    protected void hideKeyboardOnTouch(View view) {
        if (view instanceof SettingEditText) {
            return;
        }

        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    InputMethodManager inputMethodManager;
                    // With no focused view there is no window token to hide the keyboard from, so
                    // nothing happens.
                    View focus = getActivity().getCurrentFocus();
                    if (focus != null) {
                        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                    }
                    // Returning false leaves the touch unconsumed, so the view's normal click and
                    // scroll handling still runs.
                    return false;
                }
            });
        }

        // If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                hideKeyboardOnTouch(innerView);
            }
        }
    }

    protected void showMessage(String message) {
        // A null message, no banner or a fragment without a view makes the call a no-op.
        if (message == null || messageView == null || getView() == null) {
            return;
        }

        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
        // Slides the banner down from one of its own heights above its place to its resting
        // position over 400 ms.
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0);
        animation.setDuration(400);
        messageView.startAnimation(animation);
        // Cancelling the earlier hide means a second message shown within three seconds still
        // stays visible for a full three seconds. On the first call the field is still null.
        messageView.removeCallbacks(hideMessageRunnable);
        hideMessageRunnable = new Runnable() {
            public void run() {
                // Reverses the entrance by sliding up one own height before the banner is set to
                // GONE.
                TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1);
                animation.setDuration(400);
                messageView.startAnimation(animation);
                messageView.setVisibility(View.GONE);
            }
        };
        // Hide is scheduled 3000 ms after the message appears.
        messageView.postDelayed(hideMessageRunnable, 3000);
    }

    /**
     * Defaults to showing the back button; subclasses may override.
     */
    public boolean shouldShowBackButton() {
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With no repository the title is not applied.
        if (isRepositoryMissing()) {
            return;
        }

        applyActionBarTitle(ScreenUtils.getSupportActionBar(getActivity()));
    }
}
