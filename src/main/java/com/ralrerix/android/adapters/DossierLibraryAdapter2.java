/*
 * Lists the app's configured server connections in a RecyclerView and switches the active server
 * when a row is tapped. Each bind highlights the row at selectedPosition and shows a warning icon
 * when the server fails the app compatibility check; if the server's version string is still
 * empty, a settings request runs and the icon is recomputed when it succeeds. A tap that survives
 * the checks in ItemClickListener waits for the drawer to close, then either goes straight to the
 * offline error path or calls selectDossier, which starts a login with this adapter as the
 * callback. The servers array and selectedPosition are shared by binding, clicks and callbacks.
 * Login results for any server other than the one at selectedPosition are dropped.
 */
package com.ralrerix.android.adapters;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.document.RefreshNotifier;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.offline.queue.OfflineTransactionQueue;
import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity;
import com.ralrerix.android.dossier.ui.fragment.DownloadedFilesFragment;
import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.infrastructure.LoginManager;
import com.ralrerix.android.cache.LibraryCache;
import com.ralrerix.android.cache.RecentDossierCache;
import com.ralrerix.android.collaboration.core.CollaborationManager;
import com.ralrerix.android.request.BaseRequestTask;
import com.ralrerix.android.request.SettingsTask;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.ui.ScreenUtils;

/**
 * Implements LoginCallback so that the login started in selectDossier reports back to onSuccess,
 * onFailure or onError here.
 */
public class DossierLibraryAdapter2 extends RecyclerView.Adapter<DossierViewHolder> implements LoginManager.LoginCallback {
    /**
     * This is a snapshot of the configured servers, indexed by adapter position. It is reloaded
     * only by getData, through the constructor or refresh.
     */
    private ServerConnection[] servers;

    DossierLibraryActivity libraryActivity;
    private RecyclerView recyclerView;
    /**
     * The field initializer and getData both read the app config's current server index, so the
     * highlight starts on the active server.
     */
    int selectedPosition = MstrApplication.getInstance().getAppConfig().getCurrentServerIndex();

    public DossierLibraryAdapter2(DossierLibraryActivity activity) {
        this.libraryActivity = activity;
        getData();
    }

    private void getData() {
        servers = ((MstrApplication) libraryActivity.getApplication()).getAppConfig().getServers();
        selectedPosition = MstrApplication.getInstance().getAppConfig().getCurrentServerIndex();
    }

    @Override
    public void onBindViewHolder(final DossierViewHolder holder, final int position) {
        // The adapter position indexes the servers array directly, so the row order is the config
        // order.
        final ServerConnection server = servers[position];
        // The listener captures this bind's position and server. A stale listener therefore still
        // refers to the row it was built for.
        holder.titleView.setOnClickListener(new ItemClickListener(this, position, server));
        holder.titleView.setText(server.getDisplayName());

        holder.updateSelection(selectedPosition == position, libraryActivity);
        // INVISIBLE rather than GONE keeps the icon's space in the layout, so the titles stay
        // aligned whether or not a warning shows.
        holder.warningIcon.setVisibility(ServerConnection.isCompatibleWithApp(server) ? View.INVISIBLE : View.VISIBLE);

        // The request fires on each bind of a row whose version string is empty. Scrolling a row
        // back into view can start it again.
        if (TextUtils.isEmpty(ServerConnection.getIServerVersion(server))) {
            BaseRequestTask settingsTask = new SettingsTask();
            settingsTask.setServerInfo(server);
            settingsTask.setEnabled(true);
            settingsTask.setRunOnMainThread(true);
            settingsTask.setListener(new BaseRequestTask.EmptyRequestListener() {
                @Override
                public void onRequestSucceeded(BaseRequestTask task, Object data) {
                    // This skips the UI work when the activity is finishing or destroyed, because
                    // its views may already be gone.
                    if (libraryActivity != null && !libraryActivity.isFinishing() && !libraryActivity.isDestroyed()) {
                        refreshWarningIcon(position, server);
                    }
                }
            });
            settingsTask.executeParallel();
        }
    }

    @Override
    public DossierViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.server_list_item_layout, parent, false);
        DossierViewHolder vh = new DossierViewHolder(view);
        vh.warningIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is anchored at the icon's top-left. In right-to-left layouts it is
                // shifted 280 dp to the left, and in all layouts it is raised 80 dp.
                ScreenUtils.showPopupAt(libraryActivity, v, Gravity.LEFT | Gravity.TOP, ScreenUtils.isRtl((Context) libraryActivity) ? -ScreenUtils.dpToPx(280) : 0, -ScreenUtils.dpToPx(80));
            }
        });
        return vh;
    }

    @Override
    public int getItemCount() {
        return servers.length;
    }

    private void refreshWarningIcon(final int position, ServerConnection server) {
        // Without a prior setRecyclerView call no holder can be found, so the refresh does
        // nothing.
        if (recyclerView != null) {
            DossierViewHolder currentViewHolder;
            // The list may have been reloaded with fewer servers while the settings request was in
            // flight.
            if (position >= servers.length) {
                return;
            }
            ServerConnection pos = servers[position];
            // If the row at this position now holds a different server, the result is not applied
            // to it.
            if (!pos.isSameConnection(server)) {
                return;
            }
            // From API 22 the holder is looked up by adapter position. Older versions use layout
            // position.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                currentViewHolder = (DossierViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
            } else {
                currentViewHolder = (DossierViewHolder) recyclerView.findViewHolderForLayoutPosition(position);
            }
            // The result is null when the row is off screen. Its next bind recomputes the icon
            // from the server anyway.
            if (currentViewHolder != null) {
                currentViewHolder.warningIcon.setVisibility(ServerConnection.isCompatibleWithApp(pos) ? View.INVISIBLE : View.VISIBLE);
            }

        }
    }

    static class ItemClickListener implements View.OnClickListener {
        final DossierLibraryAdapter2 adapter;
        final int position;
        final ServerConnection server;

        ItemClickListener(DossierLibraryAdapter2 adapter, int position, ServerConnection server) {
            this.adapter = adapter;
            this.position = position;
            this.server = server;
        }

        @Override
        public void onClick(View v) {
            // Taps on the highlighted row, or on the server the app config already treats as
            // current, do nothing.
            if (position != adapter.selectedPosition && !server.isSameConnection(MstrApplication.getInstance().getAppConfig().getCurrentServer())) {
                if (adapter.libraryActivity != null && adapter.libraryActivity.drawerManager != null) {
                    // Switching is deferred until the drawer has closed. Nothing happens when the
                    // activity or its drawer manager is null.
                    adapter.libraryActivity.drawerManager.runAfterDrawerClose(new OpenCheckRunnable(this));
                }
            }
        }

        static class OpenCheckRunnable implements Runnable {
            final ItemClickListener listener;

            OpenCheckRunnable(ItemClickListener itemClickListener) {
                this.listener = itemClickListener;
            }

            @Override
            public void run() {
                // When the network is unreachable and no library is cached for the server, the
                // error path runs with a null exception instead of a login attempt.
                if (!MstrApplication.getInstance().isNetworkReachable() && !LibraryCache.getInstance().hasLibrary(listener.server)) {
                    listener.adapter.openSelectedDossier(listener.server, null);
                } else {
                    listener.adapter.libraryActivity.drawerManager.closeDrawer();
                    // The banner is reset to the default mode before the login starts.
                    ServerConnection.setBannerStatus(listener.server, ServerConnection.MODE_DEFAULT);
                    listener.adapter.selectDossier(listener.position);
                }
            }
        }
    }

    /**
     * The order matters: collaboration is stopped on the server the config still reports as
     * current, because the config only switches to the new server in updateLibraryState after the
     * login outcome.
     */
    public void selectDossier(final int position) {
        RecentDossierCache.getInstance().updateCurrent(true);
        RecentDossierCache.getInstance().setRecentEnabled(true);
        CollaborationManager.getInstance().stopCollaboration(MstrApplication.getInstance().getAppConfig().getCurrentServer());
        int previousIndex = selectedPosition;
        selectedPosition = position;
        // Both rows are rebound so the highlight moves. For example, going from 0 to 2 rebinds
        // rows 0 and 2.
        notifyItemChanged(previousIndex);
        notifyItemChanged(selectedPosition);

        libraryActivity.resetAfterLogin();
        // The spinner is turned on here. The outcome arrives later through one of this adapter's
        // three callbacks.
        libraryActivity.getRecyclerFragment().setRefreshing(true);

        LoginManager.getInstance().login(servers[selectedPosition], this, false);
    }

    /**
     * Shows the offline indicator and still selects the server in the config, then passes the
     * exception to the activity. The exception is null when called from the offline shortcut.
     */
    private void openSelectedDossier(ServerConnection server, InfrastructureException e) {
        updateLibraryState(server, false);
        libraryActivity.handleLoginError(e);
    }

    @Override
    public void onSuccess(final ServerConnection server) {
        // This runs before the stale-result check, so an unreachable network shows the mask even
        // for a result about a server that is no longer selected.
        if (!MstrApplication.getInstance().isNetworkReachable()) {
            libraryActivity.setOfflineMaskVisible(true);
        }
        // A result for a server the user has since moved away from is ignored. For example,
        // tapping A and then B drops A's late success.
        if (!servers[selectedPosition].isSameConnection(server)) {
            return;
        }
        // The recent dossier is captured first. The library state and config selection are updated
        // next, then views refresh, collaboration starts and the offline queue is submitted.
        RecentDossierCache.getInstance().captureCurrentDossier();
        updateLibraryState(server, true);
        libraryActivity.setRecyclerVisible(true);
        RefreshNotifier.getInstance().refresh();
        CollaborationManager.getInstance().startCollaboration(server);
        OfflineTransactionQueue.getInstance().submitQueue(null);
    }

    @Override
    public void onFailure(final ServerConnection server, final InfrastructureException e) {

        // A failure for a server that is no longer selected is ignored, just as in onSuccess.
        if (!servers[selectedPosition].isSameConnection(server)) {
            return;
        }
        openSelectedDossier(server, e);
    }

    @Override
    public void onError(final ServerConnection server, final InfrastructureException e) {

        // An error gets the same stale check and the same offline path as onFailure.
        if (!servers[selectedPosition].isSameConnection(server)) {
            return;
        }
        openSelectedDossier(server, e);
    }

    /**
     * When logged in, this makes the activity refresh its login state and web content; otherwise
     * it shows the offline indicator. In both cases it reloads the downloads fragment if that
     * fragment is present, and it makes the given server current in the config unless the server
     * is null.
     */
    public void updateLibraryState(ServerConnection server, boolean loggedIn) {
        if (libraryActivity != null) {
            if (loggedIn) {
                libraryActivity.ensureLoggedIn();
                libraryActivity.updateWebDossier();
            } else {
                libraryActivity.libraryController.setOfflineIndicatorVisible(true);
            }

            DownloadedFilesFragment downloadedFragment = (DownloadedFilesFragment) libraryActivity.getSupportFragmentManager().findFragmentByTag("DownloadedFileManageFragment");
            if (downloadedFragment != null) {
                downloadedFragment.reloadIfNeeded();
            }
        }
        if (server != null) {
            MstrApplication.getInstance().getAppConfig().selectServer(server);
        }
    }

    /**
     * This must be called before refreshWarningIcon can update any visible row.
     */
    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    /**
     * Rereads the server list and the current index, then rebinds every row.
     */
    public void refresh() {
        getData();
        notifyDataSetChanged();
    }
}
