/*
 * Drives a horizontal progress bar and a message line through a fixed sequence of loading states,
 * and logs how long each state lasted. bind looks up the views and enters the initialize state,
 * callers move it forward with setState, and finish ends the run. Each setState change animates
 * the bar quickly toward that state's target and posts stateAdvancer on the Handler, which later
 * shows the state's message and animates slowly toward the state's limit. The state field is
 * shared by setState, the posted runnable and printLog, so printLog has to read it before setState
 * overwrites it.
 */
package com.ralrerix.android.dossier.ui.fragment.cache;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.os.Handler;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.keyboard.UiThread;
import com.ralrerix.android.utils.RelativeTimeFormatter;
import com.ralrerix.android.utils.logging.MSTRLogFeature;
import com.ralrerix.android.utils.logging.MSTRLogInclude;
import com.ralrerix.android.utils.logging.MstrLog;

class DossierLoadingProgress {
    //The progress of the horizontal Bar as each state is rendered.
    private static final int[] STATE_PROGRESS_LIMITS = new int[]{0, 30, 55, 80, 95};
    //Animation duration of each state's progress.
    private static final int[] STATE_DURATIONS = new int[]{0, 5000, 3000, 3000, 3000};
    //These are the text ids associated with each animation state.
    private static final int[] STATE_MESSAGE_IDS = new int[]{0, StringResourceIds.DOSSIER_LOADING_PREPARING, StringResourceIds.DOSSIER_LOADING_EXECUTE, StringResourceIds.DOSSIER_LOADING_DOWNLOAD, StringResourceIds.DOSSIER_LOADING_RENDER};
    /**
     * Has one more entry than the other arrays so that index STATE_TOTAL names the overall time
     * line in printLog.
     */
    private static final String[] STATE_NAMES = new String[]{"STATE_INITIALIZE", "Preparing dossier", "Executing dossier", "Downloading data", "Rendering content", "Total time"};

    //Progress reached quickly when a state is entered.
    private static final int[] STATE_PROGRESS_TARGETS = new int[]{0, 10, 40, 60, 90};
    public long stateStartTime; //When the current state started (used to report the time spent in each state)
    public long totalStartTime; //When loading started (used to report the total time)
    /**
     * Kept so the next animation can cancel this one, leaving only one animator writing to the
     * bar.
     */
    private ValueAnimator progressAnimator;
    private ProgressBar progressBar;
    private View rootView;

    private TextView progressText;
    /**
     * Shared by every animator created in animateProgress; copies each animated int straight into
     * the bar.
     */
    private final ValueAnimator.AnimatorUpdateListener animatorUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        public void onAnimationUpdate(ValueAnimator animation) {
            progressBar.setProgress(((Integer) animation.getAnimatedValue()).intValue());
        }
    };
    private static final TimeInterpolator DECELERATE = new DecelerateInterpolator();
    private int state = ProgressState.STATE_INITIALIZE;
    //Shows the text and progress of the current state.
    private final Runnable stateAdvancer = new Runnable() {
        // For initialize this shows the bar and moves to preparing, which posts this runnable
        // again 700 ms later, so the preparing text appears about 1 s after bind (300 + 700 ms).
        public void run() {
            switch (state) {
                case ProgressState.STATE_INITIALIZE:
                    progressBar.setVisibility(View.VISIBLE);//Progress before anything else displays.
                    setState(ProgressState.STATE_PREPARING);
                    break;
                case ProgressState.STATE_PREPARING:
                case ProgressState.STATE_EXECUTING:
                case ProgressState.STATE_DOWNLOADING:
                case ProgressState.STATE_RENDERING:
                    // Example for executing: the bar, already near 40 from setState, climbs to 55
                    // over 3000 ms.
                    progressText.setText(STATE_MESSAGE_IDS[state]); //Set text and progress
                    animateProgress(STATE_DURATIONS[state], STATE_PROGRESS_LIMITS[state]);
                    break;
            }
        }
    };
    /**
     * A Handler built without a Looper argument uses the constructing thread's Looper, so this
     * object must be created on a thread that has one.
     */
    private final Handler handler = new Handler();

    private static class ProgressState {
        public static final int STATE_INITIALIZE = 0;
        public static final int STATE_PREPARING = 1;
        public static final int STATE_EXECUTING = 2;
        public static final int STATE_DOWNLOADING = 3;
        public static final int STATE_RENDERING = 4;
        public static final int STATE_TOTAL = 5;
    }

    /**
     * Logs only on a real change and reads the old state, so it must run before state is assigned.
     * Leaving preparing or later logs that state's time, leaving rendering also logs the total,
     * and leaving initialize starts the total clock.
     */
    @MSTRLogInclude(tag = MSTRLogFeature.Performance)
    public void printLog(int newState) {
        if (newState != state) {
            if (state>=ProgressState.STATE_PREPARING) MstrLog.info(STATE_NAMES[state] + ": " + RelativeTimeFormatter.elapsedSince(stateStartTime) + "ms");
            if (state == ProgressState.STATE_RENDERING) {
                MstrLog.info(STATE_NAMES[ProgressState.STATE_TOTAL] + ": " + RelativeTimeFormatter.elapsedSince(totalStartTime) + "ms");
            } else if (state == ProgressState.STATE_INITIALIZE) {
                totalStartTime = System.currentTimeMillis();
            }
            stateStartTime = System.currentTimeMillis();
        }
    }

    //==============================================================================================================================
    public void bind(View view) {
        // Must run before any setState call, since setState uses rootView and progressText.
        // Setting state to initialize first makes the setState below a no-change for printLog, so
        // a rebind logs nothing from the previous run.
        rootView = view;
        progressBar = (ProgressBar) view.findViewById(ViewIds.dossier_horizontal_progress_bar);
        progressText = (TextView) view.findViewById(ViewIds.dossier_progress_text_view);
        state = ProgressState.STATE_INITIALIZE;
        stateStartTime = System.currentTimeMillis();
        setState(ProgressState.STATE_INITIALIZE);
    }

    public void finish() {
        // Removing the pending advance stops a message or slow animation from appearing after the
        // run is over.
        handler.removeCallbacks(stateAdvancer);
        setState(ProgressState.STATE_TOTAL);
    }

    //adjust the progress bar animation
    private void animateProgress(final int duration, final int target) {
        // Views and animators are touched on the UI thread; the null check covers calls made
        // before bind.
        UiThread.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (rootView == null) {
                    return;
                }
                rootView.setVisibility(View.VISIBLE);

                // The new animation starts from the bar's current value, so cancelling the old one
                // does not make the bar jump.
                if (progressAnimator != null) {
                    progressAnimator.cancel();
                }
                progressAnimator = ValueAnimator.ofInt(progressBar.getProgress(), target);
                progressAnimator.setDuration(duration);
                progressAnimator.setInterpolator(DECELERATE);
                progressAnimator.addUpdateListener(animatorUpdateListener);
                progressAnimator.start();
            }
        });
    }

    //==============================================================================================================================
    // Progress Indicator: moves the indicator to the given state and schedules the next update.
    //==============================================================================================================================
    public void setState(int newState) {
        printLog(newState);
        state = newState;
        switch (state) {
            case ProgressState.STATE_INITIALIZE: //Show the first message state:
                // The animateProgress call below sets the root visible again when its runnable
                // runs.
                rootView.setVisibility(View.GONE);
                animateProgress(0, 10);
                progressText.setText("");
                // After 300 ms stateAdvancer shows the bar and switches to preparing.
                handler.postDelayed(stateAdvancer, 300);
                break;

            case ProgressState.STATE_PREPARING:
                handler.postDelayed(stateAdvancer, 700);
                break;

            //These states restart the pending update so that it shows only the latest state.
            case ProgressState.STATE_EXECUTING:
            case ProgressState.STATE_DOWNLOADING:
            case ProgressState.STATE_RENDERING:
                handler.removeCallbacks(stateAdvancer);
                // Each target lies above the previous state's limit (30 < 40, 55 < 60, 80 < 90),
                // so the bar keeps moving forward; e.g. downloading goes to 60 in 400 ms, then 500
                // ms later rises to 80 over 3000 ms.
                animateProgress(400, STATE_PROGRESS_TARGETS[state]);
                handler.postDelayed(stateAdvancer, 500);
                break;

            case ProgressState.STATE_TOTAL:
                // A zero duration snaps the bar back to 0.
                animateProgress(0, 0);
                break;
        }
    }
}
