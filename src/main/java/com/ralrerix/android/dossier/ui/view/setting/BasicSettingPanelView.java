/*
 * Builds the basic settings side panel, whose three switches each store their state as soon as it
 * changes. The auto-add and app badge switches go to boolean preferences through ScreenUtils, and
 * the tips switch flips both tutorial-shown flags in TutorialPrefs. setPanelVisible slides the
 * panel in or out and refreshes the offline banner on opening. hidePanel closes it at once and
 * brings the tips switch back in line with the stored tutorial state, using handleTipsChange so
 * that this move is not saved.
 */
package com.ralrerix.android.dossier.ui.view.setting;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.cache.CollaborationCounter;
import com.ralrerix.android.share.TutorialPrefs;
import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity;
import com.ralrerix.android.dossier.ui.view.DossierOptionsPanel;
import com.ralrerix.android.resources.AnimRes;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.ScreenUtils;

public class BasicSettingPanelView extends LinearLayout {
    /** The context. **/
    private Context context;

    private View rootView;

    /** The scroll view. **/
    private NestedScrollView scrollView;

    /** Auto add to library switch **/
    Switch autoAddSwitch;

    /** Notification badge switch **/
    Switch notificationSwitch;

    /** Reset shown tool tips switch **/
    Switch resetTipsSwitch;

    /** When false, the next change of the tips switch is not saved **/
    private boolean handleTipsChange = true;

    public BasicSettingPanelView(Context context) {
        this(context, null);
    }

    public BasicSettingPanelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BasicSettingPanelView(Context context, AttributeSet attrs,
        int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    /**
     * Runs once through the constructor chain; inflating into this makes rootView this view.
     */
    private void initViews(Context context) {
        this.context = context;
        rootView = LayoutInflater.from(context).inflate(LayoutRes.layout_dossier_settings_basic, this);

        // Auto add to library
        autoAddSwitch = (Switch) findViewById(ViewIds.dossier_setting_panel_auto_add_to_library_toggle_button);
        // The listener is attached before setChecked, so the next statement fires it and writes
        // the same value back whenever the stored value differs from the switch's initial state.
        autoAddSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                ScreenUtils.setBooleanPreference(BasicSettingPanelView.this.context, DossierOptionsPanel.autoAddToLibraryKey, isChecked);
            }
        });

        autoAddSwitch.setChecked(ScreenUtils.getBooleanPreference(context, DossierOptionsPanel.autoAddToLibraryKey));
        // Notification
        notificationSwitch = (Switch) findViewById(ViewIds.dossier_setting_notification_setting_toggle_button);
        // Here setChecked comes first, so loading the stored value does not trigger the listener
        // during setup.
        notificationSwitch.setChecked(ScreenUtils.getBooleanPreference(context, DossierOptionsPanel.appBadgeKey));
        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                // Also updates the static DossierOptionsPanel.defaultEnabled, which is then the
                // value stored.
                DossierOptionsPanel.defaultEnabled = isChecked;
                ScreenUtils.setBooleanPreference(context, DossierOptionsPanel.appBadgeKey, DossierOptionsPanel.defaultEnabled);
                if (!isChecked)
                {
                    ScreenUtils.disableNotifications(context);
                }
                else
                {
                    int totalCount = 0;
                    // The collaboration count is used only when the host is a
                    // DossierLibraryActivity; elsewhere notifications are enabled with 0.
                    if (context instanceof DossierLibraryActivity) {
                        totalCount = CollaborationCounter.getInstance().getTotalCount();
                    }
                    ScreenUtils.enableNotifications(context, totalCount);
                }
            }
        });

        resetTipsSwitch = (Switch) findViewById(ViewIds.dossier_setting_reset_tips_toggle_button);
        // Checked means tips will be shown again, so the switch starts checked when the library
        // tutorial has not been shown; otherwise it keeps its layout state.
        if (!TutorialPrefs.isLibraryTutorialShown()) {
            resetTipsSwitch.setChecked(true);
        }
        resetTipsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking clears both tutorial-shown flags and unchecking sets them. The flag is
                // re-armed afterwards, so only the one programmatic change from hidePanel is
                // skipped.
                if (handleTipsChange) {
                    TutorialPrefs.setDossierTutorialShown(!isChecked);
                    TutorialPrefs.setLibraryTutorialShown(!isChecked);
                }
                handleTipsChange = true;
            }
        });

        TextView title = (TextView) rootView.findViewById(ViewIds.tv_side_panel_title);
        title.setText(context.getString(StringResourceIds.SETTINGS));

        rootView.findViewById(ViewIds.tv_icon_log_out).setVisibility(View.GONE);

        rootView.findViewById(ViewIds.tv_icon_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPanelVisible(false);
            }
        });
        scrollView = (NestedScrollView) rootView.findViewById(ViewIds.layout_basic_scroll);
    }

    /**
     * Show or hide the panel with a slide animation
     *
     * @param visible
     *            Panel is visible or not
     */
    public void setPanelVisible(boolean visible) {
        // Returns early only for VISIBLE with a show request or GONE with a hide request, since &&
        // binds tighter than ||.
        if (getVisibility() == VISIBLE && visible || getVisibility() == GONE && !visible) {
            return;
        }
        setVisibility(visible ? VISIBLE : GONE);
        setAnimation(visible ? AnimationUtils.loadAnimation(context,
            AnimRes.slide_in_right_fast) : AnimationUtils.loadAnimation(context,
            AnimRes.slide_out_right_fast));

        if (visible) {
            updateOfflineIndicator(MstrApplication.getInstance().isNetworkReachable());
        }
    }

    /**
     * Closes without animation and scrolls back to the top for the next opening.
     */
    public void hidePanel() {
        scrollView.scrollTo(0, 0);
        setVisibility(View.GONE);

        if (resetTipsSwitch != null) {
            final boolean showTips = TutorialPrefs.isLibraryTutorialShown();
            // sync the switch with the saved state without saving it again
            if (resetTipsSwitch.isChecked() == showTips) {
                // The switch is out of sync when its checked state equals the shown flag, for
                // example when the tutorial was shown and the switch is checked. Setting it to
                // !showTips then changes its state, so the listener fires once, skips saving and
                // re-arms handleTipsChange.
                handleTipsChange = false;
                resetTipsSwitch.setChecked(!showTips);
            }
        }
    }

    /**
     * Consumes Back only while VISIBLE; an INVISIBLE or GONE panel returns false.
     */
    public boolean handleBackPressed() {
        if (getVisibility() == View.VISIBLE) {
            setPanelVisible(false);
            return true;
        }

        return false;
    }

    public void updateOfflineIndicator(boolean isOnlineClient){
        // The banner appears only when both the given flag and ScreenUtils.isOnline report
        // offline.
        boolean isOffline = !isOnlineClient && !ScreenUtils.isOnline(context);
        rootView.findViewById(ViewIds.dossier_offline_indicator).setVisibility(isOffline ? View.VISIBLE : View.GONE);
    }
}
