/*
 * Settings row showing a title with a spinner placed directly below it, padded like the other
 * setting rows. The methods forward to the inner Spinner, so callers such as AuthenticationSetting
 * never reach it directly. setEnabled changes both the title and the spinner, while
 * setSpinnerEnabled changes only the spinner.
 */
package com.ralrerix.android.ui.view.setting;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralrerix.android.resources.DimenRes;
import com.ralrerix.android.resources.DrawableIds;

public class SettingSpinner extends RelativeLayout {
    protected Spinner spinner;
    private TextView titleView;

    public SettingSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);

        titleView = new TextView(context);
        titleView.setGravity(Gravity.LEFT);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        // The BELOW rule needs a view id, so one is generated at runtime.
        titleView.setId(View.generateViewId());

        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        titleParams.addRule(ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        addView(titleView, titleParams);

        // createSpinner runs inside this constructor, so an override must not depend on the
        // subclass's own fields.
        spinner = createSpinner(context);
        spinner.setBackgroundDrawable(
                getContext().getResources().getDrawable(DrawableIds.mstr_setting_spinner_holo_light));
        RelativeLayout.LayoutParams spinnerParams = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        // Padding is cleared after the background is set, because a background drawable can bring
        // its own padding.
        spinner.setPadding(0, 0, 0, 0);
        spinnerParams.addRule(BELOW, titleView.getId());
        spinnerParams.addRule(ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        addView(spinner, spinnerParams);

        int p = (int) context.getResources().getDimension(DimenRes.setting_item_padding);
        setPadding(p, p, p, p);
    }

    protected Spinner createSpinner(Context context) {
        return new Spinner(context);
    }

    public void setSpinnerEnabled(boolean enabled) {
        spinner.setEnabled(enabled);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        spinner.setEnabled(enabled);
        titleView.setEnabled(enabled);
    }

    /**
     * Passes false for animate, so the new position is applied without animation.
     */
    public void setSelection(int position) {
        spinner.setSelection(position, false);
    }

    public int getSelectedItemPosition() {
        return spinner.getSelectedItemPosition();
    }

    public void setAdapter(ArrayAdapter<?> adapter) {
        spinner.setAdapter(adapter);
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        spinner.setOnItemSelectedListener(listener);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setTitle(int titleStringId) {
        titleView.setText(titleStringId);
    }
}
