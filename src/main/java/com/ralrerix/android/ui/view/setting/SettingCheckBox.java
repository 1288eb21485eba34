/*
 * Toggle row whose control is a CheckBox.
 */
package com.ralrerix.android.ui.view.setting;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public class SettingCheckBox extends SettingToggleItem {

    /**
     * Assigned by createControl while the parent constructor runs; because this field has no
     * initializer, that assignment is not overwritten afterward.
     */
    private CheckBox checkBox;

    public SettingCheckBox(Context context, AttributeSet set) {
        super(context, set);
    }

    @Override
    protected View createControl(Context context) {
        checkBox = new CheckBox(context);
        return checkBox;
    }

    public void setChecked(boolean checked) {
        checkBox.setChecked(checked);
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        checkBox.setOnCheckedChangeListener(listener);
    }
}
