/*
 * Shows the URL from the launching intent in an InlineBrowserFragment and can offer share and
 * annotation. onCreate reads the URL, title, document ids, feature flags and a serialized
 * DossierItem from intent extras. In RSD mode it builds a custom action bar whose share button
 * opens a SharePopupWindow; otherwise the options menu offers the same features. Annotation and
 * menu share both draw the fragment's view into a bitmap, while popup share sends a dossier link
 * instead. Back steps through the page history first when canGoBack allows.
 */
package com.ralrerix.android.ui.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.share.ShareHelper;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.dossier.model.DossierDisplayInfo;
import com.ralrerix.android.dossier.model.DossierItem;
import com.ralrerix.android.resources.AnimRes;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.MenuIds;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.annotation.AnnotationActivity;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.fragment.InlineBrowserFragment;
import com.ralrerix.android.ui.view.SharePopupWindow;
import com.ralrerix.android.utils.ImageShareHelper;
import com.ralrerix.android.utils.logging.MstrLog;

import java.io.File;

public class InlineBrowserActivity extends MstrActivity
        implements SharePopupWindow.ShareActionHandler, SharePopupWindow.ItemClickListener, View.OnClickListener {

    /**
     * Created in onCreate; captureBitmap and back navigation both depend on it.
     */
    InlineBrowserFragment browserFragment;

    /**
     * Created on first use and then reused; a configuration change dismisses it if it is showing.
     */
    SharePopupWindow sharePopup;

    String url;

    /**
     * Used both as the shown title and, with "/" replaced by "_", as the saved image's file name.
     */
    String title;

    /**
     * This and the two ids below are only checked for null before a share link is built.
     */
    private String documentName;

    private String documentId;

    private String projectId;

    // Define whether we should show annotation / share feature
    private boolean showAnnotation;

    private boolean showShare;

    /**
     * Comes from the intent and defaults to true; when false, back always leaves the activity.
     */
    private boolean canGoBack;

    private DossierItem dossierInfo;

    /**
     * For example, the title "Q1/Q2" is saved as "Q1_Q2", since a slash would be read as a
     * directory in the cache path. If saving fails, the exception is logged and no annotation
     * screen opens.
     */
    private void openAnnotation() {
        String fileName = null;
        if (title != null) {
            fileName = title.replaceAll("/", "_");
        }

        File imageFile;
        try {
            imageFile = ImageShareHelper.saveImageToCache(fileName,
                    captureBitmap(), this);
        } catch (Exception e) {
            MstrLog.ignoreThrowable(e);
            return;
        }
        if (imageFile != null && imageFile.exists()) {
            Intent annotationIntent = new Intent(this,
                    AnnotationActivity.class);
            annotationIntent.putExtra("imageUriString",
                    imageFile.getAbsolutePath());
            // pass the full file name to AnnotationActivity
            annotationIntent.putExtra("title", fileName);
            startActivity(annotationIntent);
        }
    }

    /**
     * Draws the fragment's view at its current size into an ARGB_8888 bitmap. The view must be
     * laid out with a nonzero size, because createBitmap rejects zero dimensions.
     */
    private Bitmap captureBitmap() {
        View v = browserFragment.getView();
        Bitmap image = Bitmap
                .createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(image));

        return image;
    }

    private void setupCustomActionBar() {

        ActionBar supportActionBar = getSupportActionBar();

        if (Commander.isRsdMode()) {
            // The mask clears home, logo, title and up, and only the custom view is kept.
            supportActionBar.setDisplayOptions(
                    ActionBar.DISPLAY_SHOW_CUSTOM,
                    ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME
                            | ActionBar.DISPLAY_USE_LOGO
                            | ActionBar.DISPLAY_SHOW_TITLE
                            | ActionBar.DISPLAY_HOME_AS_UP);

            ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                    ActionBar.LayoutParams.MATCH_PARENT);

            View customView = LayoutInflater.from(this).inflate(
                    LayoutRes.rsd_inline_browser_actionbar, null);

            supportActionBar.setCustomView(customView, lp);

            View actionBar = supportActionBar.getCustomView();

            // remove the toolbar insets and padding on tablets
            if (ScreenUtils.isTablet()) {
                // Relies on the custom view's parent being a Toolbar; on tablets its insets and
                // padding are zeroed so the bar spans the full width.
                Toolbar parent = (Toolbar) actionBar.getParent();
                parent.setContentInsetsAbsolute(0, 0);
                parent.setPadding(0, 0, 0, 0);
            }

            actionBar.findViewById(ViewIds.rsd_back_button).setOnClickListener(
                    this);

            View shareButton = actionBar.findViewById(ViewIds.rsd_share_button);
            shareButton.setOnClickListener(this);
            // The share button is hidden only when both features are off; the popup then filters
            // its items through allowItem.
            if (!showAnnotation && !showShare) {
                shareButton.setVisibility(View.GONE);
            }

            TextView titleView = (TextView) actionBar
                    .findViewById(ViewIds.rsd_actionbar_title);
            titleView.setText(title);
        }
    }

    private void showSharePopup() {

        if (sharePopup == null) {
            sharePopup = new SharePopupWindow();
            sharePopup.setItemClickListener(this);
            sharePopup.setActionHandler(this);
        }

        sharePopup.show(this, dossierInfo, false, null);
    }

    @Override
    public boolean allowItem(View view, int position) {
        // Position 1 is share and position 2 is annotation; any other position is not allowed.
        if (position == 1) { // share
            return showShare;
        } else if (position == 2) { // Annotation
            return showAnnotation;
        }
        return false;
    }

    @Override
    public void onItemClicked(View view, int position) {

        if (position == 1) { // share
            final ServerConnection serverConnection = MstrApplication
                    .getInstance().getServerInfo();
            // If there is no server connection or any of the three ids is missing, the share does
            // nothing and no message is shown.
            if (serverConnection == null || documentName == null
                    || documentId == null || projectId == null) {
                return;
            }

            ShareHelper.shareDossierLink(serverConnection, this,
                    new DossierDisplayInfo(dossierInfo, null), null);
        } else if (position == 2) { // Annotation

            openAnnotation();
        }

    }

    @Override
    public boolean shouldDismissOnClick(View view, int position) {
        return true;
    }

    @Override
    public void onBackPressed() {
        // Goes back in the page history while the page can go back; otherwise it leaves with a
        // slide-down exit animation.
        if (canGoBack && browserFragment.canGoBack()) {
            browserFragment.goBack();
        } else {
            super.onBackPressed();

            overridePendingTransition(AnimRes.hold,
                    AnimRes.slide_bottom_exit);
        }
    }

    @Override
    public void onClick(View v) {
        final int viewId = v.getId();
        if (viewId == ViewIds.rsd_back_button) {
            onBackPressed();
        } else if (viewId == ViewIds.rsd_share_button) {
            showSharePopup();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // close share popup window if it's opened
        if (sharePopup != null && sharePopup.isShowing()) {
            sharePopup.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_inline_browser);
        setupActionBarIfNecessary();

        Intent intent = getIntent();

        url = intent.getStringExtra("url");

        browserFragment = new InlineBrowserFragment();
        // The URL is set before the transaction commits, so the fragment has it when it loads.
        browserFragment.setUrl(url);

        // load fragment into container now
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(ViewIds.inline_browser_fragment_container, browserFragment);
        transaction.commit();

        documentName = intent.getStringExtra("documentName");
        documentId = intent.getStringExtra("documentID");
        projectId = intent.getStringExtra("projectID");
        title = intent.getStringExtra("title");

        // Decide whether we should show annotation / share feature
        showAnnotation = intent.getBooleanExtra("showAnnotation", false);
        showShare = intent.getBooleanExtra("showShare", false);
        canGoBack = intent.getBooleanExtra("canGoBack", true);

        dossierInfo = (DossierItem) intent.getSerializableExtra("dossierInfo");

        // RSD mode uses the custom action bar. Otherwise the title is set and the menu is
        // invalidated, so onPrepareOptionsMenu applies the show flags read above.
        if (Commander.isRsdMode()) {
           setupCustomActionBar();
        } else {
            setActionBarTitle(title);
            invalidateOptionsMenu();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated only outside RSD mode, matching the same check in
        // onPrepareOptionsMenu, whose findItem calls need the inflated items.
        if (!Commander.isRsdMode()) {
            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(MenuIds.inline_browser_menu, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == ViewIds.inline_browser_action_annotation) { // Annotation
            openAnnotation();
        } else if (itemId == ViewIds.inline_browser_action_share) { // share
            // Menu share sends a captured image named after the title with "/" replaced by "_",
            // not the dossier link used by the popup.
            String shareImageName = title;
            if (shareImageName != null) {
                shareImageName = shareImageName.replaceAll("/", "_");
            }
            ImageShareHelper.shareImage(shareImageName, captureBitmap(), this);
        } else if (itemId == android.R.id.home) { // back
            // Home calls the base back handling directly, skipping this class's page-history step
            // and exit animation.
            super.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (!Commander.isRsdMode()) {
            MenuItem annotationMenuItem = menu
                    .findItem(ViewIds.inline_browser_action_annotation);
            annotationMenuItem.setVisible(showAnnotation);

            MenuItem sharemMenuItem = menu
                    .findItem(ViewIds.inline_browser_action_share);
            sharemMenuItem.setVisible(showShare);
        }
        return super.onPrepareOptionsMenu(menu);
    }
}
