/*
 * Shows the configured servers in a list inside the Dossier login screen and switches the activity
 * to the server the user taps. The base class inflates the layout and calls setupViews, which
 * builds a ServerListAdapter over the servers from the app config and highlights the activity's
 * current index. onItemClick then switches server, stores the choice and goes back.
 * applyContentSize fills the parent in tablet layout and otherwise uses dialogHeight, with a
 * slide-in animation on the first pass; onDestroyView sets a slide-out animation. For servers
 * whose version is not known, the adapter starts a settings request and refreshes that row's
 * warning sign if the row is still on screen.
 */
package com.ralrerix.android.dossier.ui.fragment;

import android.app.Activity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.R;
import com.ralrerix.android.request.BaseRequestTask;
import com.ralrerix.android.request.SettingsTask;
import com.ralrerix.android.config.ServerConfig;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.activity.DossierLoginActivity;

/**
 * Fragment that lets the user switch between the configured servers.
 */
public class ChangeServerFragment extends BaseDossierFragment implements AdapterView.OnItemClickListener {
    private ServerListAdapter serverAdapter;
    /**
     * Height of the content view outside tablet layout; it stays 0 unless setDialogHeight is
     * called before the layout is sized.
     */
    private int dialogHeight;

    @Override
    protected int getLayoutId() {
        return R.layout.dossier_login_servers;
    }

    @Override
    protected void setupViews() {
        // Either guard leaves the list without an adapter, so no rows exist and onItemClick is not
        // reached with a null serverAdapter.
        if (contentView == null) {
            return;
        }

        if (getDossierActivity() == null) {
            return;
        }

        ServerConfig serverRepository = getServerRepository();

        ListView serverListView = (ListView) contentView.findViewById(R.id.server_list);
        serverAdapter = new ServerListAdapter(getActivity(), serverRepository.getServers(), getDossierActivity().getServerIndex());
        // The adapter keeps the list view so that updateWarningIcon can map a row position to a
        // visible child.
        serverAdapter.listView = serverListView;
        serverListView.setAdapter(serverAdapter);

        serverListView.setOnItemClickListener(this);

        // Configure back button
        View backButton = contentView.findViewById(R.id.back_button);
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getDossierActivity().onBackPressed();
                }
            });
        }
    }

    public ServerConfig getServerRepository() {
        return MstrApplication.getInstance().getAppConfig();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (contentView != null) {
            // Runs after super.onDestroyView, which removes contentView from the container only
            // when it differs from the framework's view.
            contentView.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_bottom_exit));
        }
    }

    public void setDialogHeight(int dialogHeight) {
        this.dialogHeight = dialogHeight;
    }

    /**
     * Does not call the base version, so the activity's setContentViewSize is not applied for this
     * fragment.
     */
    @Override
    protected void applyContentSize(boolean isFirstTime) {
        // apply container size
        ViewGroup.LayoutParams layoutParams = this.contentView.getLayoutParams();
        if (isTabletLayout) {
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        // For example, with dialogHeight 600 outside tablet layout, contentView gets height 600
        // while the container wraps its content.
        layoutParams.height = isTabletLayout ? ViewGroup.LayoutParams.MATCH_PARENT : dialogHeight;
        this.contentView.setLayoutParams(layoutParams);

        layoutParams = contentContainer.getLayoutParams();
        layoutParams.width = isTabletLayout ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.height = isTabletLayout ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;

        // Only the first pass from onCreateView animates in; rebuilds after configuration changes
        // do not.
        if (isFirstTime) {
            contentView.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_bottom_enter));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped row is highlighted right away, whether or not the server changes.
        serverAdapter.setSelectedIndex(position);
        serverAdapter.notifyDataSetChanged();

        DossierLoginActivity loginActivity = getDossierActivity();
        // Tapping the server that is already current only closes the page. For example, with index
        // 1 current, tapping row 1 skips switching, tracking and saving.
        if (position != loginActivity.getServerIndex()) {
            loginActivity.switchServer(position);
            MstrApplication.trackEvent("DossierLibrary", "Switch Server in Full Screen Page", null, 1);
            // The choice is stored in the app config as well as switched in the activity.
            MstrApplication.getInstance().getAppConfig().selectServerIndex(position);
        }
        loginActivity.onBackPressed();
    }

    @Override
    protected String getTitle() {
        return getActivity().getString(R.string.CHANGE_LIBRARY);
    }

    @Override
    protected int getViewLayoutId() {
        return R.id.dossier_change_server_view;
    }

    @Override
    protected boolean isDismissable() {
        // Never dismissable, whatever the special mode that the base class checks.
        return false;
    }

    /**
     * List adapter to display a list of servers and to indicate currently selected server.
     */
    public static class ServerListAdapter extends BaseAdapter {
        /**
         * Index of the row drawn in the theme color; it starts as the activity's server index and
         * is changed through setSelectedIndex.
         */
        private int selectedIndex = 0;

        private Activity activity;
        private ServerConnection[] servers;
        private ListView listView;

        public ServerListAdapter(Activity activity, ServerConnection[] servers, int selectedIndex) {
            this.activity = activity;
            this.servers = servers;
            this.selectedIndex = selectedIndex;
        }

        @Override
        public int getCount() {
            // A null server array shows an empty list.
            return null == servers ? 0 : servers.length;
        }

        @Override
        public Object getItem(int position) {
            // Positions out of range give null.
            if (position >= 0 && position < getCount() && null != servers) {
                return servers[position];
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so each property set below is set again on every bind, including
            // the click listener and the warning visibility.
            if (convertView == null) {
                convertView = activity.getLayoutInflater().inflate(R.layout.dossier_login_server_item, parent, false);
            }

            final ServerConnection server = (ServerConnection) getItem(position);
            TextView serverNameTextView = (TextView) convertView.findViewById(R.id.server_name);
            serverNameTextView.setText(server.getDisplayName());

            if (position == selectedIndex) {
                serverNameTextView.setTextColor(activity.getResources().getColor(R.color.color_primary_theme));
            } else {
                serverNameTextView.setTextColor(activity.getResources().getColor(R.color.dossier_login_server_name_text_color));
            }

            View warningSignView = convertView.findViewById(R.id.server_version_warning_sign);
            warningSignView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int x;
                    if (MstrApplication.getInstance().isServerConfigured()) {
                        // The popup is offset 280 dp to the left of the sign when a server is
                        // configured and not at all otherwise; in both cases it sits 70 dp up.
                        x = -ScreenUtils.dpToPx(280);
                    } else {
                        x = 0;
                    }

                    ScreenUtils.showAnchoredPopup(activity, v, Gravity.TOP | Gravity.LEFT, x, -ScreenUtils.dpToPx(70));
                }
            });
            // INVISIBLE rather than GONE keeps the row layout the same whether or not the sign
            // shows.
            warningSignView.setVisibility(ServerConnection.isCompatibleWithApp(server) ? View.INVISIBLE : View.VISIBLE);

            String iserverVersion = ServerConnection.getIServerVersion(server);
            // Each bind of a row whose server version is empty starts a new settings request for
            // that server.
            if (TextUtils.isEmpty(iserverVersion)) {
                BaseRequestTask settingsTask = new SettingsTask();
                settingsTask.setServerInfo(server);
                settingsTask.setEnabled(true);
                settingsTask.setRunOnMainThread(true);
                settingsTask.setListener(new BaseRequestTask.EmptyRequestListener() {
                    @Override
                    public void onRequestSucceeded(BaseRequestTask request, Object result) {
                        // Skips the update once the activity is finishing or destroyed.
                        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                            return;
                        }

                        // Refreshes the icon for the position captured when the row was bound.
                        updateWarningIcon(position, server);
                    }
                });

                settingsTask.executeParallel();
            }
            return convertView;
        }

        public void setSelectedIndex(int selectedIndex) {
            this.selectedIndex = selectedIndex;
        }

        /**
         * Only rows on screen have a child view. The child index is the adapter position minus the
         * first visible position, so position 5 with first visible 3 is child 2; positions outside
         * the visible range are ignored.
         */
        private void updateWarningIcon(int position, ServerConnection server) {
            int firstVisible = listView.getFirstVisiblePosition();
            int lastVisible = listView.getLastVisiblePosition();

            if (position >= firstVisible && position <= lastVisible) {
                View view = listView.getChildAt(position - firstVisible);
                if (view != null) {
                    View warningIcon = view.findViewById(R.id.server_version_warning_sign);
                    warningIcon.setVisibility(ServerConnection.isCompatibleWithApp(server) ? View.INVISIBLE : View.VISIBLE);
                }
            }
        }
    }
}
