/*
 * Side popup that lists stored log entries in a swipe-to-refresh list, with buttons to email or
 * clear them. Activating it starts the refresh spinner, asks SettingsManager to load logs with
 * this popup as the listener, and shows it at the right. onLogsLoaded then filters the entries by
 * the configured log level, fills the adapter and stops the spinner; each swipe refresh runs the
 * same load again. Both buttons work on the adapter's current list: email zips its text off the UI
 * thread, and clear empties both the log store and the list. setBusy ties the empty view to the
 * dimmed, disabled state of both buttons.
 */
package com.ralrerix.android.dossier.ui.view.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.adapters.BaseListAdapter;
import com.ralrerix.android.adapters.CachedViewHolder;
import com.ralrerix.android.cache.SettingsManager;
import com.ralrerix.android.dossier.ui.view.IconFontTextView;
import com.ralrerix.android.dossier.ui.view.OfflineAwarePopup;
import com.ralrerix.android.keyboard.TaskExecutor;
import com.ralrerix.android.keyboard.UiThread;
import com.ralrerix.android.resources.ColorRes;
import com.ralrerix.android.resources.DimenRes;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.StyleResources;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.share.DialogUtils;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.utils.ErrorEmailHelper;
import com.ralrerix.android.utils.FileUtils;
import com.ralrerix.android.utils.RestrictedFeature;
import com.ralrerix.android.utils.logging.LogEntry;
import com.ralrerix.android.utils.logging.LogLevel;
import com.ralrerix.android.utils.logging.LogManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Behavior of Log Settings popoup
 */
public class LogSettingsPopup extends OfflineAwarePopup implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener, LogListener {
    private RecyclerView logRecycler;
    private SwipeRefreshLayout refreshLayout;
    private LinearLayoutManager layoutManager;
    private LogAdapter adapter;
    /**
     * The single item layout; it matches the one view type, 0, that LogAdapter reports.
     */
    private static int[] itemLayoutIds = new int[]{LayoutRes.layout_dossier_settings_log_item};
    private IconFontTextView clearButton;
    private View emptyView;
    private View clearLayout;
    private IconFontTextView emailButton;

    LogSettingsPopup(AppCompatActivity activity) {
        super(activity);
        initViews();
    }

    /**
     * Shows the clear-all confirmation; Cancel does nothing.
     */
    private void showClearConfirmDialog() {
        DialogUtils.showDialog(activity, true, "",
                activity.getString(StringResourceIds.DOSSIER_LOG_CLEAR_WARNING),
                activity.getString(StringResourceIds.CANCEL_UPPERCASE),
                activity.getString(StringResourceIds.CLEAR_ALL_IN_CAPITAL), null,
                new DialogUtils.OnConfirmListener() {
                    @Override
                    public void onConfirm(AlertDialog dialog) {
                        // The stored logs and the list shown here are cleared together, so the
                        // list does not keep entries that no longer exist.
                        LogManager.clearAll();
                        adapter.getData().clear();
                        adapter.notifyDataSetChanged();
                        emptyView.setVisibility(View.VISIBLE);
                        // With nothing left, the popup enters the busy state: the empty view stays
                        // visible and both buttons are dimmed and disabled until a later load
                        // returns entries.
                        setBusy(true);
                    }
                }, null);
    }

    /**
     * Zips the text of the adapter's current entries, which are the level-filtered ones rather
     * than every stored log. The zip runs on a background task, and the email is started only
     * after it finishes, back on the UI thread.
     */
    private void emailLogs() {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The archive is written under the application storage root, in a "logs" folder as
                // "logs.txt".
                String logDir = MstrApplication.getInstance().getStorageRoot() + "/logs/";
                FileUtils.zipFile(adapter.getAllLogText(), logDir, "logs.txt");
                UiThread.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ErrorEmailHelper.sendLogsEmail(activity, ScreenUtils.getDeviceInfo((Context) activity), null);
                    }
                });
            }
        });
    }

    /**
     * Starts an asynchronous load whose result arrives in onLogsLoaded; both activation and swipe
     * refresh go through here.
     */
    private void registerListener() {
        SettingsManager.getInstance().loadLogs(this);
    }

    /**
     * Wires the views inside popupContent and must run before setActive, bindItems or any listener
     * callback, since all of them use the fields set here.
     */
    private void initViews() {
        logRecycler = (RecyclerView) popupContent.findViewById(ViewIds.dossier_setting_log_recycler);
        refreshLayout = (SwipeRefreshLayout) popupContent.findViewById(ViewIds.dossier_setting_log_refresh);
        refreshLayout.setColorSchemeColors(activity.getResources().getColor(ColorRes.color_primary_theme));
        refreshLayout.setOnRefreshListener(this);
        layoutManager = new LinearLayoutManager(activity);
        logRecycler.setLayoutManager(layoutManager);
        adapter = new LogAdapter(activity, itemLayoutIds);
        logRecycler.setAdapter(adapter);
        TextView title = (TextView) popupContent.findViewById(ViewIds.tv_side_panel_title);
        title.setText(activity.getString(StringResourceIds.LOG));

        clearLayout = popupContent.findViewById(ViewIds.layout_log_email_clear);
        // The email/clear row is made visible explicitly here; setBusy later decides whether the
        // buttons in it are enabled.
        clearLayout.setVisibility(View.VISIBLE);

        this.emailButton = (IconFontTextView) popupContent.findViewById(ViewIds.itv_log_email);
        clearButton = (IconFontTextView) popupContent.findViewById(ViewIds.itv_log_clear);
        emailButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        // The back icon dismisses the popup through setActive(false) rather than calling dismiss
        // directly.
        popupContent.findViewById(ViewIds.tv_icon_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setActive(false);
            }
        });
        setAnimationStyle(StyleResources.optionsPopUpWindowAnimation);
        setClearOverlayOnDismiss(false);
        emptyView = popupContent.findViewById(ViewIds.dossier_setting_log_empty);
    }

    /**
     * Returns true only when the popup was showing and has now been dismissed, and false when
     * there was nothing to close.
     */
    public boolean dismissIfShowing() {
        if (this.isShowing()) {
            setActive(false);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ViewIds.itv_log_email) {
            this.emailLogs();
        } else if (id == ViewIds.itv_log_clear) {
            this.showClearConfirmDialog();
        }
    }

    /**
     * The header row gets right padding only. On a tablet it uses the tablet header padding and
     * the phone horizontal padding for the buttons; on a phone it uses the phone horizontal
     * padding for the header and the content gap for the buttons. The clear button gets no right
     * padding, so it sits right against the row's own padding.
     */
    @Override
    public void bindItems() {
        boolean isTablet = ScreenUtils.isTablet((Context) activity);
        int headerPadding = activity.getResources().getDimensionPixelOffset(isTablet ?
                DimenRes.pop_up_window_header_padding_tablet :
                DimenRes.pop_over_menu_content_padding_horizontal_phone);
        int padding = activity.getResources().getDimensionPixelOffset(isTablet ?
                DimenRes.pop_over_menu_content_padding_horizontal_phone :
                DimenRes.pop_up_window_content_padding_gap);


        clearLayout.setPadding(0, 0, headerPadding, 0);
        emailButton.setPadding(padding, padding, padding, padding);
        clearButton.setPadding(padding, padding, 0, padding);
    }

    /**
     * Activating the popup shows it at the right edge and starts a fresh load each time.
     * Deactivating it only dismisses the popup and leaves the loaded list as it is.
     */
    public void setActive(boolean active) {
        if (active) {
            // The spinner is started before the load request, so it keeps spinning until
            // onLogsLoaded turns it off.
            refreshLayout.setRefreshing(true);
            registerListener();
            showAtPosition(Gravity.RIGHT);
        } else {
            dismiss();
        }
    }

    @Override
    public int getLayoutResId() {
        return LayoutRes.layout_dossier_settings_log_list;
    }

    @Override
    public void onItemSelected(int position) {
    }

    /**
     * Busy means there are no entries: the empty view is shown, and both buttons use the 50% theme
     * color and are disabled. When not busy, the empty view is hidden and the buttons are
     * re-enabled.
     */
    private void setBusy(boolean busy) {
        emptyView.setVisibility(busy ? View.VISIBLE : View.GONE);
        clearButton.setTextColor(activity.getResources().getColor(
                busy ? ColorRes.color_primary_theme_50percent : ColorRes.color_primary_theme));
        emailButton.setTextColor(activity.getResources().getColor(
                busy ? ColorRes.color_primary_theme_50percent : ColorRes.color_primary_theme));
        clearButton.setEnabled(!busy);
        emailButton.setEnabled(!busy);

        // This restricted-feature check runs on every call, but nothing in this class makes the
        // email button visible again once it is hidden.
        if (!MstrApplication.getInstance().getProcessMode().isFeatureEnabled(RestrictedFeature.Email)) {
            emailButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRefresh() {
        registerListener();
    }

    /**
     * Builds a new filtered list instead of changing the list that was passed in.
     */
    @Override
    public void onLogsLoaded(List<LogEntry> logs) {
        List<LogEntry> logList = new ArrayList<>();
        int logLevel = SettingsManager.getInstance().getLogLevel().getCode();
        for (LogEntry entry : logs) {
            // A setting of ALL keeps every entry. Any other setting keeps only entries whose level
            // code equals it exactly, so levels above and below it are both dropped.
            if (logLevel == LogLevel.ALL.getCode() || logLevel == entry.getLevel().getCode()) {
                logList.add(entry);
            }
        }

        adapter.setData(logList);
        adapter.notifyDataSetChanged();
        // The list jumps back to the first entry after every load, including a swipe refresh.
        logRecycler.scrollToPosition(0);
        refreshLayout.setRefreshing(false);
        // An empty result, whether from no logs at all or from every entry being filtered out,
        // puts the popup into the busy state.
        setBusy(logList.size() == 0);
    }

    /**
     * Shows each entry's toString in one TextView per row and can join all the entries into a
     * single block of text.
     */
    public static class LogAdapter extends BaseListAdapter<LogEntry> {
        public LogAdapter(Context context,
                          int[] layoutIds) {
            super(context, layoutIds);
        }

        @Override
        public void bindItem(CachedViewHolder item,
                             List<LogEntry> data, int position,
                             int itemViewType) {
            TextView logText = (TextView) item.getView(ViewIds.tv_log_info);
            logText.setText(data.get(position).toString());
        }

        @Override
        public int getViewType(int pos) {
            return 0;
        }

        /**
         * Each entry's toString is followed by a newline, so two entries give "a\nb\n" and an
         * empty list gives an empty string.
         */
        public String getAllLogText() {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < getData().size(); i++) {
                sb.append(getData().get(i).toString());
                sb.append("\n");
            }
            return sb.toString();
        }
    }
}
