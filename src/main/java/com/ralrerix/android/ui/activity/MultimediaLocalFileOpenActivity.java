/*
 * Shows one local file full-screen, in a WebView for open type 1 or a VideoView for types 2 and 3,
 * with the type, path, suffix and title taken from intent extras. onCreate reads the extras,
 * builds the matching view, then calls showContent to load the path and set the content view;
 * showContent relies on the fields the earlier steps set. A single Handler schedules hideBarTask
 * to hide the action bar 3000 ms after it is shown. Taps on the content show the bar again, an
 * opened menu clears pending hides, and a closed menu or a resume schedules a new hide. Video
 * position is saved on pause and restored on resume, and a share menu is offered only when a
 * process-mode feature check passes.
 */
package com.ralrerix.android.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.ShareActionProvider;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.network.WebComponentFactory;
import com.ralrerix.android.resources.AnimRes;
import com.ralrerix.android.resources.MenuIds;
import com.ralrerix.android.resources.StyleResources;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.view.multimedia.BackKeyMediaController;
import com.ralrerix.android.ui.view.multimedia.ClickInterceptLayout;
import com.ralrerix.android.utils.IntentUtils;
import com.ralrerix.android.utils.RestrictedFeature;

public class MultimediaLocalFileOpenActivity extends MstrActivity {

    private ClickInterceptLayout webContainer;
    protected WebView webView;

    protected VideoView videoView;
    protected BackKeyMediaController mediaController;
    /**
     * Playback position in milliseconds, saved in onPause and passed to seekTo in onResume; it
     * starts at 0, so the first resume seeks to the beginning.
     */
    private int savedPosition;

    private RelativeLayout videoLayout;

    // open type 1 is shown in a WebView, 2 and 3 in a VideoView
    protected int openType;
    protected String openLocalPath;
    /**
     * Extension including its leading dot, e.g. ".mp4"; setShareIntent drops the first character
     * to get "mp4" for the MIME lookup, and showContent compares it with ".bmp".
     */
    protected String openSuffix;
    protected String openName;

    /**
     * Assigned only when onCreateOptionsMenu inflates the share menu, so it can still be null when
     * setShareIntent runs.
     */
    protected ShareActionProvider shareProvider;

    /**
     * One Handler carries every scheduled hide, so removeCallbacksAndMessages(null) on it cancels
     * all of them at once.
     */
    private Handler handler = new Handler();

    @Override
    protected boolean shouldShowOfflineIndicator() {
        return false;
    }

    /**
     * Shows the bar whether or not it was hidden, then hides it again after 3000 ms.
     */
    private void hideActionBarDelayed() {
        getSupportActionBar().show();

        handler.postDelayed(hideBarTask, 3000);
    }

    /**
     * Acts only while the bar is hidden, so a tap on a visible bar leaves the hide that is already
     * scheduled to run.
     */
    private void onContentTapped() {
        ActionBar actionBar = getSupportActionBar();
        if (!actionBar.isShowing()) {
            // show the action bar again and hide it after a delay
            actionBar.show();
            handler.postDelayed(hideBarTask, 3000);
        }
    }

    private Runnable hideBarTask = new Runnable() {
        @Override
        public void run() {
            getSupportActionBar().hide();
        }
    };

    /**
     * For type 2 the VideoView sits centred in a RelativeLayout that is pushed down by the
     * action-bar height. For type 3 the bare VideoView becomes the content view and gets a white
     * background.
     */
    protected void initVideoView() {
        videoView = new VideoView(this);

        if (openType == 2) {
            videoLayout = new RelativeLayout(this);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            TypedValue actionBarSize = new TypedValue();
            // If the theme does not resolve actionBarSize, topMargin stays 0 and the content
            // starts under the bar.
            if (getTheme().resolveAttribute(androidx.appcompat.R.attr.actionBarSize, actionBarSize, true)) {
                layoutParams.topMargin = TypedValue.complexToDimensionPixelSize(actionBarSize.data, getResources().getDisplayMetrics());
            }
            videoLayout.setLayoutParams(layoutParams);

            RelativeLayout.LayoutParams loParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            loParam.addRule(RelativeLayout.CENTER_IN_PARENT);

            videoView.setLayoutParams(loParam);
            videoLayout.addView(videoView);
        }

        mediaController = new BackKeyMediaController(this);

        mediaController.setAnchorView(videoView);
        mediaController.setKeepScreenOn(true);

        videoView.requestFocus();
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() { //We only want show the media controller when onPrepared
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Playback and the controller start only once the media is prepared; show(0) keeps
                // the controller up until it is hidden explicitly.
                videoView.start();
                mediaController.show(0);
            }
        });

        videoView.setMediaController(mediaController);

        if (openType == 3) {
            videoView.setBackgroundColor(Color.WHITE);
        }
    }

    /**
     * Wraps the WebView in a ClickInterceptLayout offset below the action bar, like the type 2
     * video layout, and enables file access so local paths can load.
     */
    protected void initWebView() {
        webContainer = new ClickInterceptLayout(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        TypedValue actionBarSize = new TypedValue();
        if (getTheme().resolveAttribute(androidx.appcompat.R.attr.actionBarSize, actionBarSize, true)) {
            params.topMargin = TypedValue.complexToDimensionPixelSize(actionBarSize.data, getResources().getDisplayMetrics());
        }
        webContainer.setLayoutParams(params);

        webView = new WebView(this);
        WebComponentFactory.configureWebSettings(webView.getSettings());
        webView.getSettings().setAllowFileAccess(true);

        // Overview mode with a wide viewport scales the page to fit the screen width.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);

        webContainer.addView(webView);

        // Loading the URL here and returning true keeps every followed link inside this WebView.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
    }

    protected void cancelPendingHide() {
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * A missing "opentype" extra defaults to 1, the WebView path; the string extras have no
     * defaults and stay null when absent.
     */
    protected void readIntentExtras() {
        Intent intent = getIntent();
        openType = intent.getIntExtra("opentype", 1);
        openLocalPath = intent.getStringExtra("openlocalpath");
        openSuffix = intent.getStringExtra("opensuffix");
        openName = intent.getStringExtra("openname");
    }

    protected void setShareIntent() {
        Intent shareDocument = new Intent(Intent.ACTION_SEND);
        String fileExtention = openSuffix.substring(1);
        // getMimeTypeFromExtension returns null for an extension it does not know, so the intent's
        // type is then null.
        String fileType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtention);

        shareDocument.setType(fileType);

        String filePath;

        final String localPrefix = "file://";

        int index = openLocalPath.indexOf(localPrefix);
        if (index < 0) {
            filePath = openLocalPath;
        } else {
            filePath = openLocalPath.substring(index+localPrefix.length());
        }

        Uri fileUri = IntentUtils.getFileUriFromPath(filePath);
        shareDocument.putExtra(Intent.EXTRA_STREAM, fileUri);
        // Lets the app that receives the share read the stream Uri.
        shareDocument.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        if (shareProvider != null) {
            shareProvider.setShareIntent(shareDocument);
        }
    }

    /**
     * Expects initVideoView or initWebView to have run already for the same openType, since it
     * uses the views they create.
     */
    protected void showContent() {

        if (openType == 3 || openType == 2) {
            videoView.setVisibility(View.VISIBLE);

            Uri currentUri = Uri.parse(openLocalPath);
            videoView.setVideoURI(currentUri);

            if (openType == 3) {
                setContentView(videoView);
            } else {
                setContentView(videoLayout);
            }

            // Returning true consumes each touch event, so the VideoView's own touch handling does
            // not run, and every event calls onContentTapped.
            videoView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    onContentTapped();
                    return true;
                }
            });
        } else {
            // A .bmp file is embedded as an img tag in a small HTML page loaded with an empty base
            // URL; every other suffix loads the path directly.
            if (openSuffix.equals(".bmp")) {
                //load html through webview for bmp images.
                String htmlImage = "<html><head></head><body><img src=\"" + openLocalPath + "\"></body></html>";
                webView.loadDataWithBaseURL("", htmlImage, "text/html", "utf-8", "");
            } else {
                webView.loadUrl(openLocalPath);
            }

            webView.setVisibility(View.VISIBLE);

            setContentView(webContainer);

            webContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onContentTapped();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Clears pending hides so hideBarTask does not fire after the activity starts to leave.
        cancelPendingHide();
        super.onBackPressed();
        overridePendingTransition(AnimRes.slide_in_left, AnimRes.slide_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        readIntentExtras();

        // The theme is applied after super.onCreate but before any view is built, so the new views
        // use its attributes.
        setTheme(StyleResources.MultimediaFileOpenTheme);

        setTitle(openName);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        if (openType == 3 || openType == 2) {
            initVideoView();
        } else if (openType == 1) {
            initWebView();
        }

        showContent();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // When the process mode does not allow the feature named DisablePreventDataLeakage, this
        // returns false and no options menu is shown.
        if (!MstrApplication.getInstance().getProcessMode().isFeatureAllowed(RestrictedFeature.DisablePreventDataLeakage)) {
            return false;
        }

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(MenuIds.multimedia_action_menu, menu);

        MenuItem shareItem = menu.findItem(ViewIds.menu_item_share);
        shareProvider = (ShareActionProvider) androidx.core.view.MenuItemCompat.getActionProvider(shareItem);
        // Runs after shareProvider is assigned, so the share intent reaches the provider.
        setShareIntent();

        MenuItem dummyItem = menu.findItem(ViewIds.menu_item_dummy);
        dummyItem.setEnabled(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Keeps the bar visible while a menu is open; onPanelClosed schedules a new hide once the
        // menu closes.
        handler.removeCallbacksAndMessages(null);
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The Up button behaves like back: it clears pending hides, calls super.onBackPressed and
        // plays the same slide animation.
        if (itemId == android.R.id.home) {
            cancelPendingHide();
            super.onBackPressed();
            overridePendingTransition(AnimRes.slide_in_left, AnimRes.slide_out_right);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        hideActionBarDelayed();
        super.onPanelClosed(featureId, menu);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (videoView != null) {
            // Captured before pausing so onResume can seek back to the same point.
            savedPosition = videoView.getCurrentPosition();
            videoView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each resume shows the bar and schedules a hide, including the first resume after
        // onCreate.
        hideActionBarDelayed();

        if (videoView != null) {
            // Restarts playback at the saved position; with no saved position it starts from 0.
            videoView.seekTo(savedPosition);
            videoView.start();
        }
    }
}
