package com.ralrerix.android.ui.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.ralrerix.android.cache.SettingsManager;
import com.ralrerix.android.data.task.Task;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.ui.fragment.AboutFragment;
import com.ralrerix.android.ui.fragment.BackgroundSyncingSettingFragment;
import com.ralrerix.android.ui.fragment.BaseSettingFragment;
import com.ralrerix.android.ui.fragment.LegalFragment;
import com.ralrerix.android.ui.fragment.LogFragment;
import com.ralrerix.android.ui.fragment.LogListFragment;
import com.ralrerix.android.ui.fragment.LoggingSettingFragment;
import com.ralrerix.android.ui.fragment.ProjectSettingFragment;
import com.ralrerix.android.ui.fragment.ServerSettingFragment;
import com.ralrerix.android.ui.fragment.SettingOverviewFragment;

/**
 * Host of the settings screens: opens on the overview and shows each sub-screen the overview, the
 * about screen and the status list ask for, one above the other on the back stack. What the screens
 * changed is stored when the activity pauses.
 */
public class SettingActivity extends MstrActivity implements SettingOverviewFragment.OverviewListener,
        AboutFragment.ActivityCallback, LogFragment.OnLogSelectedListener,
        LoggingSettingFragment.OnViewLogSelectedListener, ServerSettingFragment.OnProjectSelectedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarCustomView();
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingOverviewFragment()).commit();
        }
    }

    @Override
    protected void onPause() {
        // The fragments write their fields into the configuration as they pause, before this runs.
        super.onPause();
        SettingsManager.getInstance().reloadApp();
    }

    @Override
    public void onBackPressed() {
        // The shown form may drop what it cannot keep before the screen goes back.
        Fragment shown = getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (!(shown instanceof BaseSettingFragment) || ((BaseSettingFragment) shown).shouldShowBackButton()) {
            super.onBackPressed();
        }
    }

    private void show(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment).addToBackStack(null).commit();
    }

    public View getActionBarCustomView() {
        return actionBarCustomView;
    }

    @Override
    public void onServerClicked(int entryIndex, boolean shouldEdit) {
        show(ServerSettingFragment.newInstance(entryIndex, shouldEdit));
    }

    @Override
    public void openAbout() {
        show(new AboutFragment());
    }

    @Override
    public void onBackgroundSyncChanged() {
        show(new BackgroundSyncingSettingFragment());
    }

    @Override
    public void openStatus() {
        show(new LogFragment());
    }

    @Override
    public void openLogOverview() {
        show(new LoggingSettingFragment());
    }

    @Override
    public void onViewLogSelected(int logSize) {
        LogListFragment fragment = new LogListFragment();
        Bundle args = new Bundle();
        args.putInt("count", logSize);
        fragment.setArguments(args);
        show(fragment);
    }

    @Override
    public void onProjectSelected(int server, int project, boolean newProject) {
        show(ProjectSettingFragment.newInstance(server, project, newProject));
    }

    @Override
    public void onLegalClicked() {
        show(new LegalFragment());
    }

    @Override
    public void onLogSelected(Task item) {
        new AlertDialog.Builder(this).setTitle(item.getTitle()).setMessage(item.getMessage())
                .setPositiveButton(StringResourceIds.OK, null).show();
    }
}
