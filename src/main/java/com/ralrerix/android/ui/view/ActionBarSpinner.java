/*
 * A spinner that, once an activity is set, rewrites the height in its resources' display metrics
 * to that activity's screen height on every click, just before the base spinner handles the click.
 */
package com.ralrerix.android.ui.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.fragment.BackgroundSyncingSettingFragment.ReselectableSpinner;

public class ActionBarSpinner extends ReselectableSpinner {
    private Activity activity;
    public ActionBarSpinner(Context context) {
        super(context);
    }

    public ActionBarSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean performClick() {
        // With no activity set the click passes straight to the base spinner.
        if (activity != null) {
            DisplayMetrics metrics = getContext().getResources()
                    .getDisplayMetrics();
            // getDisplayMetrics returns the Resources' own metrics object, so this write is seen
            // by every reader of those resources.
            metrics.heightPixels = ScreenUtils.getScreenHeight(activity);
        }
        return super.performClick();
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }
}
