/*
 * Shows a two-state answer as a Switch whose checked state maps to one of two strings taken from
 * the data item. setDataItem derives the on and off strings, refresh reads the stored value and
 * sets the switch to checked only when it equals the on string, and each user change stores the
 * matching string with updateValue and revalidates.
 */
package com.ralrerix.android.ui.view.dynamiclist;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.ralrerix.android.answers.EntryFormatter;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.controller.TextValueController;
import com.ralrerix.android.ui.model.DataItem;

public class SwitchListItem extends com.ralrerix.android.ui.view.dynamiclist.DynamicListInputView implements CompoundButton.OnCheckedChangeListener {

    private Switch switchView;
    private View rootView;
    /**
     * Holds the stored string, always compared against onValue rather than parsed.
     */
    private String currentValue;
    private String onValue;
    private String offValue;

    public SwitchListItem(Context context) {
        super(context);
    }

    @Override
    protected View inflateHeaderView() {
        if (rootView == null) {
            LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
            rootView = inflater.inflate(LayoutRes.dynamic_list_item_switch, this, false);
        }
        return rootView;
    }

    @Override
    protected void updateHeader() {
        updateErrorMessage();
    }

    @Override
    public void refresh() {
        super.refresh();
        TextView titleView = (TextView) findViewById(ViewIds.switchtitle);
        if (titleView != null) {
            titleView.setText(getDataItem().getTitle());
        }

        // Read the current value from the controller
        TextValueController tempController = (TextValueController) getDataItem().getController();
        currentValue = tempController.getValue();

        switchView = (Switch) findViewById(ViewIds.togglebutton);
        if (switchView != null) {
            // The switch is made unfocusable so it does not take focus.
            switchView.setFocusable(false);
            switchView.clearFocus();
            switchView.setOnCheckedChangeListener(null);
            if (currentValue.equals(onValue)) {
                switchView.setChecked(true);
            } else {
                switchView.setChecked(false);
            }
            // On every refresh, the listener is attached after setChecked, so the shown
            // state is not reported as a change.
            switchView.setOnCheckedChangeListener(this);
        }
    }

    /**
     * The toggle reaches onCheckedChanged once refresh has attached the listener, so it commits
     * the new value.
     */
    public void toggleSwitch() {
        if (switchView != null) {
            switchView.toggle();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checked stores onValue, unchecked stores offValue; the new value is committed and
        // revalidated.
        if (isChecked)
            currentValue = onValue;
        else
            currentValue = offValue;
        updateValue(currentValue);
        revalidate();
    }

    @Override
    public void setDataItem(DataItem item) {

        super.setDataItem(item);

        // The on string comes from the group symbol and the off string from the symbol; items that
        // are not EntryFormatter, or give null, fall back to "1" and "0".
        if (item instanceof EntryFormatter) {
            EntryFormatter formatter = (EntryFormatter) item;
            onValue = formatter.getGroupSymbol();
            offValue = formatter.getSymbol();
        }
        if (onValue == null) {
            onValue = "1";
        }
        if (offValue == null) {
            offValue = "0";
        }

    }

}
