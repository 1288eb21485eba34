/*
 * Implements the refresh-header contract of CustomSwipeRefreshLayout by turning its state
 * callbacks into visible feedback: an arrow, a progress bar, a status line and a time line. The
 * constructor inflates the layout, looks up the child views and builds two 180 ms rotations.
 * onStateChanged then picks whether the arrow or the progress bar is shown and sets the text for
 * each state value from 0 to 3. The arrow keeps its end angle between calls, so the animation
 * chosen depends on the previous state as well as the new one.
 */
package com.ralrerix.android.dossier.ui.view.customRefreshLayout;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.ViewIds;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RefreshHeaderView extends LinearLayout implements CustomSwipeRefreshLayout.RefreshHeader{

    private LinearLayout container;
    private TextView statusText;
    private ImageView arrowImage;
    private TextView timeText;
    private ProgressBar progressBar;
    private Animation rotateUpAnimation;
    private Animation rotateDownAnimation;
    private Animation.AnimationListener animationListener;

    public RefreshHeaderView(Context context) {
        super(context);
        // ViewGroups skip their own drawing by default; clearing that flag lets onDraw run for
        // this header.
        this.setWillNotDraw(false);
        initViews();
    }

    @Override
    public void onStateChanged(CustomSwipeRefreshLayout.RefreshState currentStateWrapper, CustomSwipeRefreshLayout.RefreshState previousStateWrapper) {

        int currentState = currentStateWrapper.getValue();
        int previousState = previousStateWrapper.getValue();

        // Repeated reports of the same state are ignored, so the arrow animation is not restarted
        // while a state holds.
        if(currentState == previousState) return;

        // Visibility is settled first. State 3 hides both views, state 2 swaps the arrow for the
        // progress bar, and states 0 and 1 (and any other value) show only the arrow.
        // clearAnimation drops the fill-after rotation, so the arrow is upright when it is shown
        // again.
        if(currentState == 3) {
            arrowImage.clearAnimation();
            arrowImage.setVisibility(INVISIBLE);
            progressBar.setVisibility(INVISIBLE);

        }else if(currentState == 2) {
            arrowImage.clearAnimation();
            arrowImage.setVisibility(INVISIBLE);
            progressBar.setVisibility(VISIBLE);
        }else {
            arrowImage.setVisibility(VISIBLE);
            progressBar.setVisibility(INVISIBLE);
        }

        switch (currentState) {

            case 0:
                // Leaving state 1 turns the arrow from -180 back to 0 degrees; after states 2 and
                // 3 it was already cleared and is upright.
                if(previousState == 1) {
                    arrowImage.startAnimation(rotateDownAnimation);
                }
                if(previousState == 2) {
                    arrowImage.clearAnimation();
                }
                statusText.setText(StringResourceIds.csr_text_state_normal);
                break;
            case 1:
                if(previousState != 1) {
                    arrowImage.clearAnimation();
                    // Clearing first makes the upward turn start from 0 degrees; fill-after then
                    // keeps the arrow pointing up until state 0 turns it back.
                    arrowImage.startAnimation(rotateUpAnimation);
                    statusText.setText(StringResourceIds.csr_text_state_ready);
                }
                break;
            case 2:
                statusText.setText(StringResourceIds.csr_text_state_refresh);
                // Only states 2 and 3 rewrite the time line; states 0 and 1 leave it as last set.
                updateTimeVisibility();
                break;
            case 3:
                statusText.setText(StringResourceIds.csr_text_state_complete);
                updateTimeVisibility();
                break;

        }
    }

    public void initAnimations() {
        // Both rotations pivot on the image centre (0.5 of its own width and height) and last 180
        // ms. Fill-after holds the end angle, which is why the down rotation starts at -180.
        rotateUpAnimation = new RotateAnimation(0.0f, -180.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateUpAnimation.setAnimationListener(animationListener);

        rotateUpAnimation.setDuration(180L);
        rotateUpAnimation.setFillAfter(true);
        rotateDownAnimation = new RotateAnimation(-180.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateDownAnimation.setDuration(180L);
        rotateDownAnimation.setFillAfter(true);
    }

    public void initViews() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The layout is inflated without a parent and added with explicit MATCH_PARENT params, so
        // these params govern the container. The findViewById calls below work only because the
        // container is already a child of this view.
        container = (LinearLayout) LayoutInflater.from(getContext()).inflate(LayoutRes.dossier_default_swiperefresh_head_layout, null);
        addView(container, layoutParams);
        setGravity(Gravity.BOTTOM);
        arrowImage = (ImageView) findViewById(ViewIds.default_header_arrow);
        statusText = (TextView)findViewById(ViewIds.default_header_textview);
        timeText = (TextView) findViewById(ViewIds.default_header_time);
        progressBar = (ProgressBar) findViewById(ViewIds.default_header_progressbar);
        initAnimations();
    }


    public void updateTimeVisibility() {
        String timeText = getLastRefreshText();
        if(timeText != null) {
            this.timeText.setVisibility(VISIBLE);
            this.timeText.setText(timeText);
        }else {
            this.timeText.setVisibility(GONE);
        }
    }

    /**
     * Builds the localized label followed by the moment of this call, not a stored refresh time,
     * formatted as year-month-day and 24-hour time with seconds in the device's default time zone.
     */
    public String getLastRefreshText() {
        String last = getResources().getString(StringResourceIds.csr_text_last_refresh);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        return last + " " + dateFormat.format(date);
    }


}
