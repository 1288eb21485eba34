/*
 * Base for annotation modes that replace the action bar with an inflated custom view holding a
 * done button and a title. The done button and the back key both go to the subclass's onDone.
 * setupActionBar has to run before setTitle, because titleView is assigned only there. The menu
 * hooks here do nothing, so the custom bar carries this mode's only controls.
 */
package com.ralrerix.android.ui.annotation;

import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.ralrerix.android.resources.ColorRes;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.ViewIds;

public abstract class ActionBarMode extends AnnotationMode {
    private TextView titleView;

    public ActionBarMode(AnnotationFragment controller) {
        super(controller);
    }

    @Override
    public void setupActionBar() {
        ActionBar ab = activity.getSupportActionBar();
        ab.setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(ColorRes.color_primary_theme)));
        // The mask covers custom view, home, title and home-as-up, but only custom view is set, so
        // the other three are switched off and the inflated layout is all the bar shows.
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME
                | ActionBar.DISPLAY_SHOW_TITLE
                | ActionBar.DISPLAY_HOME_AS_UP);
        LayoutInflater li = LayoutInflater.from(activity);
        ViewGroup inflatedLayout = (ViewGroup) li.inflate(LayoutRes.annotation_custom_action_bar, null);
        View doneButton = li.inflate(getDoneLayoutResId(), null);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActionBarMode.this.onDone();
            }
        });
        // Index 0 puts the done button ahead of the layout's existing children, and the
        // match_parent height makes it fill the bar vertically.
        inflatedLayout.addView(doneButton, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        titleView = (TextView) inflatedLayout.findViewById(ViewIds.actionbar_title);
        setTitle(getTitleResId());
        ab.setCustomView(inflatedLayout);
        // Invalidating makes the activity rebuild its options menu through the new mode's
        // populateMenu.
        activity.invalidateOptionsMenu();
    }

    @Override
    public boolean onBackPressed() {
        // Back behaves exactly like the done button and returns true so the event counts as
        // handled.
        onDone();
        return true;
    }

    public abstract void onDone();

    public int getDoneLayoutResId() {
        return LayoutRes.annotation_custom_action_bar_done;
    }

    public void setTitle(int titleResId) {
        // A zero id means no title, so the text is blanked rather than left over from a previous
        // mode; titleView is null until setupActionBar has run.
        if (titleResId != 0)
            titleView.setText(titleResId);
        else
            titleView.setText("");
    }

    public abstract int getTitleResId();

    @Override
    public void populateMenu(Menu menu) {
    }

    @Override
    public boolean onMenuItemSelected(MenuItem item) {
        return false;
    }
}
