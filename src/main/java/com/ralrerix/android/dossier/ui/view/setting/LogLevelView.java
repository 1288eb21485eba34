/*
 * A log-level picker card with seven buttons that pops up near an anchor view in the advanced
 * settings panel. buttonIds and logLevels are parallel, so a button's index in one is its level's
 * index in the other. selectedIndex links the two and is reloaded from SettingsManager each time
 * the card is shown. Tapping a button saves that level and hides the card. Showing and hiding both
 * go through animateVisibility, which fades and scales over 200 ms, ignores calls for 500 ms after
 * each accepted one, and on hide refreshes the panel given to setSettingPanel.
 */
package com.ralrerix.android.dossier.ui.view.setting;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import androidx.cardview.widget.CardView;

import com.ralrerix.android.cache.SettingsManager;
import com.ralrerix.android.resources.DimenRes;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.utils.logging.LogLevel;

import java.util.Arrays;
import java.util.List;

public class LogLevelView extends CardView implements View.OnClickListener {

    /**
     * Order must match logLevels, since index i in one list stands for index i in the other; boxed
     * Integers let Arrays.asList give a searchable List<Integer>.
     */
    private static final Integer[] buttonIds = {
            ViewIds.btn_log_all,
            ViewIds.btn_log_debug,
            ViewIds.btn_log_message,
            ViewIds.btn_log_warning,
            ViewIds.btn_log_error,
            ViewIds.btn_log_fatal,
            ViewIds.btn_log_off
    };


    private static final List<LogLevel> logLevels = Arrays.asList(
            LogLevel.ALL,
            LogLevel.DEBUG,
            LogLevel.MESSAGES,
            LogLevel.WARNINGS,
            LogLevel.ERRORS,
            LogLevel.FATAL,
            LogLevel.OFF
    );

    private Context context;
    private View contentView;
    private AdvancedSettingPanelView settingPanel;
    private int selectedIndex;

    public LogLevelView(Context context) {
        this(context, null);
    }

    public LogLevelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LogLevelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        contentView = LayoutInflater.from(context).inflate(LayoutRes.layout_dossier_settings_advanced_log_level, this);

        for (int id: buttonIds) {
            contentView.findViewById(id).setOnClickListener(this);
        }
        //select first view by default
        contentView.findViewById(buttonIds[0]).setSelected(true);
        // selectedIndex reflects the saved setting; the buttons are resynced to it when the card
        // is shown.
        selectedIndex = indexOfLevel(SettingsManager.getInstance().getLogLevel().toString());
    }

    /**
     * Compares by toString; a level with no match falls back to index 0, which is ALL.
     */
    private int indexOfLevel(String level) {
        int idx = 0;
        for (int i = 0; i < logLevels.size(); ++i) {
            if (logLevels.get(i).toString().equals(level)) {
                idx = i;
                break;
            }
        }
        return idx;
    }

    /**
     * Cleared for 500 ms after each accepted show or hide so repeated calls cannot restart the
     * animation.
     */
    private boolean transitionAllowed = true;

    public void setSettingPanel(AdvancedSettingPanelView panel){
        settingPanel = panel;
    }

    private void positionBelow(View anchor) {
        int[] loc = new int[2];
        anchor.getLocationInWindow(loc);

        // Space from the anchor's top to the screen bottom, e.g. 2000 - 80 - 1500 = 420 pixels.
        int spaceBelow = ScreenUtils.getScreenHeight() - ScreenUtils.getStatusBarHeight((Activity) context) - loc[1];
        int lHeight = context.getResources().getDimensionPixelSize(DimenRes.advanced_setting_log_level_height);
        int gap = context.getResources().getDimensionPixelSize(DimenRes.advanced_setting_log_level_bottom_gap);

        // With 420 pixels free, a height of 500 and a gap of 20, y = 420 - 500 - 20 = -100, so the
        // card sits 100 pixels above the anchor (1400); if it fits, it aligns with the anchor's
        // top.
        int y = spaceBelow > lHeight ? 0 : spaceBelow - lHeight - gap;
        y += loc[1];

        int minY = context.getResources().getDimensionPixelOffset(DimenRes.side_panel_height);
        // The result is clamped so the card never starts above the side panel height.
        setY(y >= minY ? y : minY);
     }

    private void startTransitionCooldown() {
        transitionAllowed = false;
        // 500 ms outlasts the 200 ms animation, so a new transition cannot begin mid-animation.
        postDelayed(() -> transitionAllowed = true, 500);
    }

    private void setButtonState(int index) {
        for (int i = 0; i < buttonIds.length; ++i) {
            contentView.findViewById(buttonIds[i]).setSelected(i == index);
        }
    }

    private int updateSelection(int id) {
        int idx = Arrays.asList(buttonIds).indexOf(id);
        setButtonState(idx);
        return idx;
    }

    private boolean isTouchInside(MotionEvent event) {
        float x = event.getRawX();
        float y = event.getRawY();

        int width = getWidth();
        int height = getHeight();
        int[] location = new int[2];
        getLocationOnScreen(location);

        // Raw touch coordinates and getLocationOnScreen are both screen-relative; the bounds are
        // strict, so a touch on the edge counts as outside.
        return x > location[0] && x < location[0] + width && y > location[1] && y < location[1] + height;
    }

    public boolean dismissIfShown() {
        // Returns true when a hide was requested, even if the cooldown then ignores it.
        if (getVisibility() == View.VISIBLE){
            animateVisibility(false);
            return true;
        }
        return false;
    }

    public LogLevel getCurrentLogLevel() {
        return logLevels.get(selectedIndex);
    }


    @Override
    public void onClick(View v) {
        selectedIndex = updateSelection(v.getId());
        SettingsManager.getInstance().setLogLevel(getCurrentLogLevel());
        animateVisibility(false);
    }

    public void animateVisibility(boolean show) {
        if (!transitionAllowed) {
            return;
        }
        startTransitionCooldown();
        if (!show) {
            // Hiding refreshes the panel's log settings first; showing reloads the saved level and
            // reselects its button.
            settingPanel.refreshLogSettings();
        } else {
            selectedIndex = indexOfLevel(SettingsManager.getInstance().getLogLevel().toString());
            setButtonState(selectedIndex);
        }
        animate()
                .alpha(show ? 1.0f : 0.0f)
                .scaleX(show ? 1.0f : 0.0f)
                .scaleY(show ? 1.0f : 0.0f)
                .setDuration(200)
                .withStartAction(() -> {
                    // Made visible at the start so the fade-in is seen, and set GONE only at the
                    // end so the fade-out plays.
                    if (show) {
                        setVisibility(VISIBLE);
                    }
                })
                .withEndAction(() -> {
                    if (!show) {
                        setVisibility(GONE);
                    }
                })
                .start();
    }

    public void showAt(View anchor, boolean show) {
        // The card is positioned on every call, including hides.
        positionBelow(anchor);
        animateVisibility(show);
    }

    public boolean handleOutsideTouch(MotionEvent event) {
        // Returns false after requesting a hide for a touch outside the shown card, and true
        // otherwise.
        if (getVisibility() != GONE && !isTouchInside(event)) {
            animateVisibility(false);
            return false;
        }
        return true;
    }

    public void dismiss(View anchor) {
        animateVisibility(false);
     }
}
