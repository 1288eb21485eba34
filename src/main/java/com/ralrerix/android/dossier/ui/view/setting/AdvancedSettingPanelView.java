/*
 * Builds and drives the advanced settings side panel. It inflates the layout, binds the network,
 * cache and log controls to the SettingsManager singleton, and hosts a server list with a
 * per-server detail view. Opening the panel with setPanelVisible(true) reads every control back
 * from the manager and re-enables the clear-cache button. Closing it writes the timeout, log level
 * and log size back and calls reloadApp. Switches store each change at once, while the numeric
 * fields are saved on close; log size is also saved on every non-empty input. Back presses go
 * first to the log level popup and log viewer, then to the server detail view, and only then close
 * the panel.
 */
package com.ralrerix.android.dossier.ui.view.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.cache.SettingsManager;
import com.ralrerix.android.share.DialogUtils;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity;
import com.ralrerix.android.dossier.ui.view.ValidationEditText;
import com.ralrerix.android.dossier.ui.view.ValueListener;
import com.ralrerix.android.keyboard.TaskExecutor;
import com.ralrerix.android.keyboard.UiThread;
import com.ralrerix.android.resources.AnimRes;
import com.ralrerix.android.resources.ColorRes;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.utils.toast.SafeToast;

/**
 * Acts as click handler for its own buttons and as the server panel's listener, so add and edit
 * actions in serverPanel come back here through onServerAction.
 */
public class AdvancedSettingPanelView extends FrameLayout implements View.OnClickListener,
    LibraryServiceServerPanelView.ServerViewListener {
    /** The context. **/
    private Context mContext;

    private View mRootView;

    /** The scroll view. **/
    private NestedScrollView mScrollView;

    private TextView mClearCacheButton;

    private View mLogLevelBtn;

    private View mViewLogBtn;

    /** network monitor switch**/
    private Switch networkMonitorSwtich;

    private Switch offlineModeSwitch;

    /** timeout edit text**/
    private ValidationEditText timeoutEdit;
    
    /** log size edit text**/
    private ValidationEditText logSizeEdit;

    /** mSettingManager, used to handle some settings for advanced settings*/
    private SettingsManager mSettingManager;

    /** Clear cache settings **/
    private Switch clearCacheOnCloseSwitch;

    private Switch clearFileOnCloseSwitch;

    private Switch clearCacheOnLogoutSwitch;

    private Switch clearFileOnLogoutSwitch;

    private TextView logLevelText;

    private LogSettingsPopup logController;

    private LogLevelView logLevelView;

    /** Server panel **/
    private LibraryServiceServerPanelView serverPanel;

    /** Server detail info view **/
    private ServerInfoView serverInfoView;

    /**
     * Scroll position restored after a server is deleted; it starts at 0 and is not assigned
     * anywhere in this class.
     */
    int scrollOffset = 0;
    
    /**
     * Last seen Configuration orientation, seeded in initViews so that onConfigurationChanged can
     * ignore changes that keep the same orientation.
     */
    protected int orientation = 0;

    protected ValueListener orientationListener;

    public AdvancedSettingPanelView(Context context) {
        this(context, null);
    }

    public AdvancedSettingPanelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdvancedSettingPanelView(Context context, AttributeSet attrs,
        int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    /**
     * Runs once from the three-argument constructor, which the other constructors chain into, so
     * every instance inflates its layout and wires listeners before any other method runs.
     */
    private void initViews(Context context) {
        mContext = context;
        orientation = mContext.getResources().getConfiguration().orientation;
        mSettingManager = SettingsManager.getInstance();
        // Inflating with this as root attaches the layout and returns this view, so mRootView is
        // the panel itself and the lookups below search its inflated children.
        mRootView = LayoutInflater.from(context).inflate(LayoutRes.layout_dossier_settings_advanced, this);

        logLevelView = (LogLevelView) mRootView.findViewById(ViewIds.layout_log_level);
        // Gives the log level popup a reference back to this panel.
        logLevelView.setSettingPanel(this);

        mClearCacheButton = (TextView) mRootView.findViewById(ViewIds.advanced_settings_clear_cache);
        mLogLevelBtn = mRootView.findViewById(ViewIds.advanced_log_level);
        mViewLogBtn = mRootView.findViewById(ViewIds.tv_advanced_view_log);
        mClearCacheButton.setOnClickListener(this);
        mLogLevelBtn.setOnClickListener(this);
        mViewLogBtn.setOnClickListener(this);

        TextView title = (TextView) mRootView.findViewById(ViewIds.tv_side_panel_title);
        title.setText(mContext.getString(StringResourceIds.ADVANCED_SETTINGS));

        mRootView.findViewById(ViewIds.tv_icon_log_out).setVisibility(View.GONE);

        mRootView.findViewById(ViewIds.tv_icon_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPanelVisible(false);
            }
        });
        mScrollView = (NestedScrollView) mRootView.findViewById(ViewIds.layout_advanced_scroll);

        networkMonitorSwtich = (Switch) mRootView.findViewById(ViewIds.sw_advanced_network_monitor);
        offlineModeSwitch = (Switch)mRootView.findViewById(ViewIds.sw_advanced_offline_mode);
        timeoutEdit = (ValidationEditText) mRootView.findViewById(ViewIds.edt_network_timeout);

        clearCacheOnCloseSwitch = (Switch) mRootView.findViewById(ViewIds.sw_clear_cache_on_close);
        clearFileOnCloseSwitch = (Switch) mRootView.findViewById(ViewIds.sw_clear_file_on_close);
        clearCacheOnLogoutSwitch = (Switch) mRootView.findViewById(ViewIds.sw_clear_cache_on_logout);
        clearFileOnLogoutSwitch = (Switch) mRootView.findViewById(ViewIds.sw_clear_file_on_logout);
        logLevelText = (TextView) mRootView.findViewById(ViewIds.tv_log_level);

        logSizeEdit = (ValidationEditText) mRootView.findViewById(ViewIds.edt_log_size);
        // Sets the accepted range on the log size field to 1 through 9999; initLogSettings later
        // fills the field and listens to it.
        logSizeEdit.setRange(1, 9999);
        // Server panel
        serverPanel = (LibraryServiceServerPanelView) mRootView.findViewById(ViewIds.advanced_settings_server_panel);
        serverPanel.setServerViewListener(this);

        // The cast requires the hosting context to be an AppCompatActivity; any other context
        // throws ClassCastException during construction.
        logController = new LogSettingsPopup(
            (AppCompatActivity) getContext());
    }

    /**
     * Creates a fresh ServerInfoView on each call and replaces the previous reference, so refresh
     * and updateOfflineIndicator reach only the latest detail view. position is handed to the
     * detail view and comes back in onServerDeleted for serverPanel.removeServer.
     */
    private void createServerInfo(final int position, boolean isAdd) {
        serverInfoView = new ServerInfoView(mContext);
        serverInfoView.setClickable(true);
        serverInfoView.setServerInfo(isAdd, position);
        serverInfoView.setServerOperationCallBack(new ServerInfoView.ServerOperationCallback() {

            @Override
            public void onServerSaved(boolean isAdd, ServerConnection server) {
                // Only additions reload the list; saving an edited server leaves serverPanel
                // unchanged.
                if (isAdd) {
                    serverPanel.reloadServers();
                }
            }

            @Override
            public void onServerDeleted(int position, ServerConnection server) {
                serverPanel.removeServer(position, server);
                // Returns this panel's scroll to scrollOffset once the deleted entry has been
                // removed.
                AdvancedSettingPanelView.this.scrollTo(0, scrollOffset);
            }
        });

        // Hands this panel to the detail view and shows it.
        serverInfoView.setPanelShown(this, true);
    }

    public void setPanelVisible(boolean visible) {
        // && binds tighter than ||, so this returns early only when the panel is already VISIBLE
        // and asked to show, or already GONE and asked to hide; an INVISIBLE panel always
        // proceeds.
        if (getVisibility() == VISIBLE && visible || getVisibility() == GONE && !visible) {
            return;
        }
        setVisibility(visible ? VISIBLE : GONE);
        setAnimation(visible ? AnimationUtils.loadAnimation(mContext,
            AnimRes.slide_in_right_fast) : AnimationUtils.loadAnimation(mContext,
            AnimRes.slide_out_right_fast));

        // Opening reloads every control from SettingsManager before it is seen and re-enables
        // clear cache, which an earlier clear left disabled; closing persists the numeric fields
        // and the log level.
        if (visible) {
            loadSettings();
            updateOfflineIndicator(MstrApplication.getInstance().isNetworkReachable());
            setClearCacheEnabled(true);
        } else {
            saveSettings();
        }

        // The current server is refreshed on both opening and closing.
        if (serverPanel != null) {
            serverPanel.refreshCurrentServer();
        }

        // Only closing hides the soft keyboard, using this view's window token.
        if (!visible) {
            ScreenUtils.hideSoftKeyboard(mContext, getWindowToken());
        }
    }

    /**
     * Re-syncs transient UI: it closes the log level popup anchored to the log level button,
     * repositions the log viewer with 5, and pushes the current reachability to the detail view
     * and the offline indicator.
     */
    public void refresh() {
        final boolean isReachable = MstrApplication.getInstance().isNetworkReachable();
        logLevelView.dismiss(mLogLevelBtn);
        logController.repositionTo(5);
        if (serverInfoView != null) {
            serverInfoView.setOfflineState(isReachable);
        }
        updateOfflineIndicator(isReachable);
    }

    private void setClearCacheEnabled(boolean enabled) {
        // The text colour follows the enabled state, switching between the theme colour and the
        // hint colour, so a disabled button also looks greyed out.
        mClearCacheButton.setEnabled(enabled);
        mClearCacheButton.setTextColor(mContext.getResources().getColor(enabled ?
            ColorRes.color_primary_theme : ColorRes.color_hint));
    }

    /**
     * Returns false only when the panel is GONE, so the caller handles Back; in every other case
     * Back is consumed.
     */
    public boolean handleBackPressed() {
        if (getVisibility() == View.GONE) {
            return false;
        }

        // if no log level view to dismiss and the log detail is not active, close the panel
        if (!logLevelView.dismissIfShown() && !logController.isShowing()) {
            // Reached only when dismissIfShown closed nothing and the log viewer is not showing.
            // Because of short-circuiting, a shown log level popup is dismissed by that call and
            // the log viewer is not checked at all. The detail view then gets the first chance to
            // consume Back.
            if (serverInfoView != null && serverInfoView.handleBack()) {
                // Handled by server info view
                return true;
            }

            ScreenUtils.hideSoftKeyboard(mContext, getWindowToken());
            setPanelVisible(false);
            return true;
        }
        
        // Reached when a log level popup was just dismissed or the log viewer is showing; Back is
        // consumed and the panel stays open.
        return true;
    }

    public void updateOfflineIndicator(boolean isOnlineClient){
        // The banner appears only when both the given flag and ScreenUtils.isOnline report
        // offline, so passing true hides it even with no device network. The add button and a
        // visible detail view follow isOnlineClient alone.
        boolean isOffline = !isOnlineClient && !ScreenUtils.isOnline(mContext);
        mRootView.findViewById(ViewIds.dossier_offline_indicator).setVisibility(isOffline ? View.VISIBLE : View.GONE);

        if(serverPanel != null)
            serverPanel.updateAddButtonState(isOnlineClient);

        if(serverInfoView != null && serverInfoView.getVisibility() == View.VISIBLE)
            serverInfoView.setOfflineState(isOnlineClient);
    }

    @Override
    public void onServerAction(int position, boolean isAdd) {
        showServerInfo(position, isAdd);
    }

    /**
     * Show server info panel
     */
    public void showServerInfo(int pos, boolean isAdd) {
        createServerInfo(pos, isAdd);
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; a click from any other id is ignored.
        if (v.getId() == ViewIds.advanced_settings_clear_cache) {
            showClearCacheDialog();
        } else if (v.getId() == ViewIds.advanced_log_level) {
            logLevelView.showAt(v, true);
        } else if (v.getId() == ViewIds.tv_advanced_view_log) {
            logController.setActive(true);
        } else if (v.getId() == ViewIds.advanced_settings_add_new_server) {
            // Opens the detail view with position -1 and isAdd false.
            showServerInfo(-1, false);
        }
    }

    private void showClearCacheDialog() {

        // The cast requires the context to be an Activity.
        DialogUtils.showDialog((Activity) getContext(),
            true,
            mContext.getString(StringResourceIds.CLEAR_CACHED_DATA),
            mContext.getString(StringResourceIds.DOSSIER_CLEAR_DATA_WARNING),
            mContext.getString(StringResourceIds.CANCEL),
            mContext.getString(StringResourceIds.CLEAR_ALL),
            null,
            new DialogUtils.OnConfirmListener() {
                @Override
                public void onConfirm(AlertDialog dialog) {
                    // The cache reset and library reload are handed to TaskExecutor instead of
                    // running in the dialog callback; only the button update is posted back
                    // through UiThread.runOnUiThread.
                    TaskExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            SettingsManager.getInstance().resetCachesOnly();
                            // The library reloads only when the host is a DossierLibraryActivity.
                            if (getContext() instanceof DossierLibraryActivity) {
                                ((DossierLibraryActivity) getContext()).reloadLibrary();
                            }
                            UiThread.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Greys out the button after a clear; setPanelVisible(true)
                                    // re-enables it the next time the panel opens.
                                    setClearCacheEnabled(false);
                                }
                            });
                        }
                    });

                }
            }, null);
    }

    /**
     * Runs on every opening, so the listeners below are attached again each time; a Switch holds
     * one change listener, so each call replaces the previous one.
     */
    private void loadSettings() {
        // network setting initialize
        initNetworkSettings();

        // cache setting
        initCacheSettings();

        initLogSettings();

        refreshServerPanel();
    }

    private void refreshServerPanel() {
        if (serverPanel != null) {
            serverPanel.reloadServers();
        }
    }

    private void initLogSettings() {
        // log setting
        logLevelText.setText(mSettingManager.getLogLevel().toString());

        int savedLogSize = mSettingManager.getMaxLogSize();
        // A stored size of 0 counts as unset. It becomes 500 and is written back, so the manager
        // holds 500 from then on.
        if (savedLogSize == 0)
        {
            savedLogSize = 500;
        }

        mSettingManager.setMaxLogSize(savedLogSize);
        logSizeEdit.setText(String.valueOf(savedLogSize));

        // Writes each non-empty input straight to the manager; empty text keeps the last stored
        // size until saveSettings reads the field on close.
        logSizeEdit.setOnInputListener(new ValidationEditText.OnInputListener() {
            @Override
            public void onInputChanged(String input) {
                if (!TextUtils.isEmpty(input))
                {
                    mSettingManager.setMaxLogSize(Integer.valueOf(input));
                }
            }
        });
    }

    private void initCacheSettings() {
        // Each switch starts from its stored flag and then writes every toggle to SettingsManager
        // at once, without waiting for the panel to close.
        clearCacheOnCloseSwitch.setChecked(mSettingManager.isCacheCollection());
        clearCacheOnCloseSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mSettingManager.setCacheCollection(isChecked);
            }
        });

        clearFileOnCloseSwitch.setChecked(mSettingManager.isCacheFlag());
        clearFileOnCloseSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mSettingManager.setCacheFlush(isChecked);
            }
        });

        clearCacheOnLogoutSwitch.setChecked(mSettingManager.isCacheLogin());
        clearCacheOnLogoutSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mSettingManager.setCacheLogin(isChecked);
            }
        });

        clearFileOnLogoutSwitch.setChecked(mSettingManager.isCacheFlush());
        clearFileOnLogoutSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mSettingManager.setCacheFlagLogin(isChecked);
            }
        });
    }

    private void initNetworkSettings() {
        // network setting initialize
        networkMonitorSwtich.setChecked(mSettingManager.isMinimumNetworkSpeed());
        networkMonitorSwtich.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mSettingManager.setMinimumNetworkSpeed(isChecked);
            }
        });

        // Looked up on this view rather than mRootView; after inflation both are the same view.
        View itemView = findViewById(ViewIds.switch_offline_mode_layout);

        // The offline-mode row is shown, and its switch bound, only when the stored max log size
        // is exactly 5260. Any other value hides the row and attaches no listener in this call.
        if (mSettingManager.getMaxLogSize() == 5260)
        {
            itemView.setVisibility(View.VISIBLE);
            offlineModeSwitch.setChecked(mSettingManager.isIgnoreOffline());
            offlineModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mSettingManager.setIgnoreOffline(isChecked);
                    // After the flag is stored, the application's connectivity listeners are
                    // notified at once.
                    MstrApplication.getInstance().notifyNetworkConnectivityListeners();
                }
            });
        } else {
            itemView.setVisibility(View.GONE);
        }

        timeoutEdit.setText(String.valueOf(mSettingManager.getLogTimeout()));
    }

    /**
     * Both numeric fields must hold integer text, because Integer.valueOf throws
     * NumberFormatException on empty or non-numeric text. The log level comes from logLevelView,
     * and reloadApp runs last, after all three values are stored.
     */
    private void saveSettings() {
        mSettingManager.setNetworkTimeout(Integer.valueOf(timeoutEdit.getText()));
        mSettingManager.setLogLevel(logLevelView.getCurrentLogLevel());
        mSettingManager.setMaxLogSize(Integer.valueOf(logSizeEdit.getText()));
        mSettingManager.reloadApp();
    }

    /**
     * Clearing focus from both fields also stops scrollForKeyboard, which acts only while
     * logSizeEdit has focus.
     */
    private void hideKeyboard() {
        ScreenUtils.hideSoftKeyboard(mContext, getWindowToken());
        timeoutEdit.clearFocus();
        logSizeEdit.clearFocus();
    }


    /**
     * Re-runs initLogSettings, which also re-attaches the log size listener and rewrites a stored
     * 0 as 500.
     */
    public void refreshLogSettings() {
        initLogSettings();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // When handleOutsideTouch returns false, the event is consumed here and no child receives
        // it. When it returns true, a finger-down also hides the keyboard and clears focus before
        // normal dispatch.
        if (logLevelView.handleOutsideTouch(ev)) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                hideKeyboard();
            }
            return super.dispatchTouchEvent(ev);
        }
        return true;
    }

    /**
     * Hides at once, without the animation, saveSettings or the server refresh that
     * setPanelVisible(false) performs; the scroll resets so the next opening starts at the top.
     */
    public void hidePanel() {
        mScrollView.scrollTo(0, 0);
        setVisibility(View.GONE);
    }

    public void onDonePressed() {

        // The detail view is saved only when it exists and is VISIBLE; the toast shows in every
        // case.
        if (serverInfoView != null && serverInfoView.getVisibility() == View.VISIBLE) {
            serverInfoView.onSaveClicked();
        }

        SafeToast.makeText(mContext, "DONE is pressed", Toast.LENGTH_LONG).show();
    }

    /**
     * Static, so it needs only a Context; the button labels are passed to the builder as string
     * resource ids.
     */
    public static void showDeleteLibraryDialog(Context context, DialogInterface.OnClickListener confirmListener, DialogInterface.OnClickListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        String message = context.getResources().getString(
            StringResourceIds.DELETE_THIS_LIBRARY);

        builder.setMessage(message);
        builder.setCustomTitle(null);
        builder.setPositiveButton(StringResourceIds.DELETE_ALL_CAPITAL, confirmListener);
        builder.setNegativeButton(StringResourceIds.CANCEL_UPPERCASE, cancelListener);

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                // Back dismisses the dialog, and returning false leaves the key unconsumed so
                // default handling still runs.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    arg0.dismiss();
                }
                return false;
            }
        });
        builder.show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        
        // A change that keeps the orientation, such as a keyboard change, is ignored. For portrait
        // to landscape the new value is stored and passed to the listener, if one is set.
        if (orientation == newConfig.orientation) return;
        
        orientation = newConfig.orientation;
        
        if(orientationListener != null) {
            orientationListener.onValueChanged(orientation);
        }
    }
    
    public void setOnOrientationChangedListener(ValueListener listener) {
        orientationListener = listener;
    }

    public void scrollForKeyboard(int keyboardHeight) {
        // Acts only while logSizeEdit has focus; the space below the field is screen height minus
        // status bar height minus the field's top on screen.
        if (logSizeEdit.hasFocus()) {
            int[] edittLocation = new int[2];
            logSizeEdit.getLocationOnScreen(edittLocation);
            // The cast requires an Activity context.
            int visibleScreenHeight = ScreenUtils.getScreenSize() - ScreenUtils.getStatusBarHeight((Activity) mContext) - edittLocation[1];
            int offset = 0;
            // If the keyboard is taller than that space, the view scrolls by the difference.
            // Example: a screen of 1920, a status bar of 60 and a field top of 1500 leave 360, so
            // an 800 keyboard scrolls by 440 and a 300 keyboard by 0.
            if (visibleScreenHeight > keyboardHeight) {
                offset = 0;
            } else {
                offset = keyboardHeight - visibleScreenHeight;
            }
            
            mScrollView.scrollBy(0, offset);
        }
    }
}
