/*
 * Toggle row whose control is a Switch.
 */
package com.ralrerix.android.ui.view.setting;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

public class SettingSwitch extends SettingToggleItem {

    /**
     * Assigned by createControl during the parent constructor; because this field has no
     * initializer, the value survives once that constructor returns.
     */
    private Switch switchView;

    public SettingSwitch(Context context) {
        this(context, null);
    }

    public SettingSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View createControl(Context context) {
        switchView = new Switch(context);
        return switchView;
    }

    public void setChecked(boolean checked) {
        switchView.setChecked(checked);
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        switchView.setOnCheckedChangeListener(listener);
    }
}
