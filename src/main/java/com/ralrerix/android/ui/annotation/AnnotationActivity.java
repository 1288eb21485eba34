/*
 * Hosts the screen where a user annotates an image, reading the image path, title, document name,
 * layout name and an optional orientation from the launching intent. onCreate sets the theme,
 * restores the orientation, loads the layout, shows the welcome dialog and then places an
 * AnnotationFragment in the container. The fragment reads the intent values back through the
 * getters. The welcome dialog is a swipeable pager; cancelling it opens a follow-up alert whose
 * checkbox can switch the dialog off for later launches through the default shared preferences.
 */
package com.ralrerix.android.ui.annotation;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;

import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.StyleResources;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.activity.MstrActivity;
import com.ralrerix.android.utils.ImageShareHelper;

public class AnnotationActivity extends MstrActivity {
    private SharedPreferences preferences;
    private AnnotationFragment fragment;
    private String documentName;
    private String title;
    private String imageUri;
    private String layoutName;

    /**
     * Defaults to true, so the welcome dialog appears until disableWelcomePage has stored false.
     */
    private boolean shouldShowWelcomePage() {
        return preferences.getBoolean("showWelcomePage", true);
    }

    public void disableWelcomePage() {
        preferences.edit().putBoolean("showWelcomePage", false).commit();
    }

    public String getDocumentName() {
        return documentName;
    }
    public String getAnnotationTitle() { return title; }

    public String getImageUri() {
        return imageUri;
    }

    public String getLayoutName() { return layoutName; }

    /**
     * Does nothing when the preference is off; otherwise builds a full-screen translucent dialog,
     * dimmed to 0.8, with no title.
     */
    public void showWelcomeDialog() {

        if (shouldShowWelcomePage()) {
            final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().getAttributes().dimAmount = (float) 0.8;
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

            dialog.setCancelable(true);
            // Cancelling the pager dialog, for example with back or by swiping past it, opens a
            // non-cancellable alert so the user has to press OK.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    final AlertDialog alertDialog = new AlertDialog.Builder(AnnotationActivity.this).create();
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.setCancelable(false);

                    final CheckBox checkBox = new CheckBox(AnnotationActivity.this);
                    alertDialog.setTitle(StringResourceIds.START_ANNOTATION_BELOW_OR_TAP_TO_ADD_COMMENT);
                    checkBox.setText(StringResourceIds.ANNOTATION_DISABLE_WELCOME_PAGE);
                    alertDialog.setView(checkBox);

                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(StringResourceIds.OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only a checked box on OK stores the preference; leaving it unchecked
                            // keeps the welcome dialog for the next launch.
                            if (which == AlertDialog.BUTTON_POSITIVE && checkBox.isChecked()) {
                                disableWelcomePage();
                            }
                        }
                    });
                    alertDialog.show();
                }
            });


            ViewPager viewPager= new ViewPager(this);

            dialog.setContentView(viewPager);
            dialog.show();

            // The adapter receives the pager and the dialog, which lets it reach the dialog it is
            // shown in.
            viewPager.setAdapter(new WelcomePagerAdapter(this, viewPager, dialog));
        }
    }

    public void inflateMenu(int resid, Menu menu) {
        getMenuInflater().inflate(resid, menu);
    }

    /**
     * Does not call super, so back never closes the activity from here; it only asks the
     * fragment's active tool to cancel.
     */
    @Override
    public void onBackPressed() {
        if (fragment != null) {
            fragment.cancelActiveTool();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies to the window and views created
        // afterwards.
        setTheme(StyleResources.RSDActivityTheme);
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        title = intent.getStringExtra("title");
        imageUri = intent.getStringExtra("imageUriString");
        documentName = intent.getStringExtra("documentName");
        layoutName = intent.getStringExtra("layoutName");

        // if the requestingOrientation field has been stashed, then restore it
        int orientation = intent.getIntExtra("requestedOrientation", -1);
        // -1 marks a missing extra, and in that case the orientation is left as the system
        // chooses.
        if (orientation != -1) {
            setRequestedOrientation(orientation);
        }

        setContentView(LayoutRes.annotation);
        setupActionBarIfNecessary();

        // Must be assigned before showWelcomeDialog, because shouldShowWelcomePage reads
        // preferences.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        showWelcomeDialog();

        // A new fragment replaces the container's contents on every onCreate, including recreation
        // after a configuration change.
        fragment = new AnnotationFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(ViewIds.annotation_container, fragment);
        transaction.commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Uses the title read from the intent, which is null if that extra was absent.
        ImageShareHelper.deleteImage(title, this);
    }

    @Override
    protected boolean shouldShowOfflineIndicator() {
        return false;
    }
}
