/*
 * Shows the configured library servers as a swipeable list with an add button below it. On
 * construction the panel reads the server array from the application config and copies it into a
 * RecyclerView adapter. The adapter highlights the row at the config's current server index. Row
 * taps and the add button go to a ServerViewListener as (index, isAdd). Confirming a row's delete
 * runs removeServer, which notifies the session registry, drops the entry from the config's server
 * group, removes the row and refreshes the highlight. Opening one row's swipe closes the other
 * visible rows, and the current server's row cannot be swiped.
 */
package com.ralrerix.android.dossier.ui.view.setting;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.cache.SessionManager;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.infrastructure.LoginManager;
import com.ralrerix.android.resources.ColorRes;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.StyleResources;
import com.ralrerix.android.resources.ViewIds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class LibraryServiceServerPanelView extends LinearLayout {


    Context context;
    ViewGroup rootView;
    RecyclerView serverList;
    ServerListAdapter adapter;
    /**
     * Snapshot of the config's array; the adapter keeps its own resizable copy, so removing rows
     * never touches this array until reloadServers reads the config again.
     */
    private ServerConnection[] servers;
    ServerViewListener serverViewListener;
    TextView addNewServerButton;


    /**
     * close all swipe views except on position
     */
    private void closeOtherSwipeLayouts(int position) {
        // Only visible rows exist as children, so the loop covers first..last; for example with
        // first=3, last=6 and position=4 it closes the layouts for positions 3, 5 and 6.
        LinearLayoutManager llm = (LinearLayoutManager) serverList.getLayoutManager();
        int first = llm.findFirstVisibleItemPosition();
        int last = llm.findLastVisibleItemPosition();
        for (int i = first; i <= last; i++) {
            // Treats child index i - first as the row for adapter position i, and each child as a
            // SwipeLayout (the row root, as the delete handler also casts itemView).
            SwipeLayout layout = (SwipeLayout) serverList.getChildAt(i - first);
            if (i != position){
                layout.close();
            }
        }
    }

    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this panel as root attaches the layout and returns the panel itself, so
        // hiding rootView hides the whole panel.
        rootView = (ViewGroup) inflater.inflate(LayoutRes.layout_dossier_settings_library_servers, this);
        rootView.setVisibility(MstrApplication.isServerPanelHidden() ? GONE : VISIBLE);

        serverList = rootView.findViewById(ViewIds.advanced_settings_server_list);
        // The adapter starts with the config's current index so the first bind already highlights
        // it; later changes arrive through refreshCurrentServer.
        adapter = new ServerListAdapter(MstrApplication.getInstance().getAppConfig().getCurrentServerIndex());
        adapter.setServers(servers);
        serverList.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        // Auto-measure lets the list wrap its full content height, and with nested scrolling off
        // it does not take part in a parent's scroll.
        layoutManager.setAutoMeasureEnabled(true);
        serverList.setNestedScrollingEnabled(false);
        serverList.setLayoutManager(layoutManager);

        addNewServerButton = rootView.findViewById(ViewIds.advanced_settings_add_new_server);
        addNewServerButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (serverViewListener != null) {
                    // -1 with isAdd true marks the add action, since no existing row is meant.
                    serverViewListener.onServerAction(-1, true);
                }
            }
        });
    }

    public void setServerViewListener(ServerViewListener serverViewListener) {
        this.serverViewListener = serverViewListener;
    }

    private void init(Context context) {
        // Requires the view's context to be an Activity, or the cast throws; servers must be
        // loaded before initViews because the adapter copies them there.
        servers = ((MstrApplication) ((Activity) getContext()).getApplication()).getAppConfig().getServers();
        this.context = context;
        initViews();
    }

    public LibraryServiceServerPanelView(Context context) {
        super(context);
        init(context);
    }

    public LibraryServiceServerPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LibraryServiceServerPanelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /*
    Refreshes the list when the current server index has changed.
     */
    public void refreshCurrentServer() {
        // Redraws only when the config's index differs from the one the adapter last used.
        if (adapter != null) {
            adapter.updateCurrentServer();
        }
    }

    /**
     * Holds a mutable list so single rows can be removed, plus the index whose row gets the
     * selected style.
     */
    class ServerListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


        private ArrayList<ServerConnection> servers;
        /**
         * -1 matches no position, so no row is highlighted until the constructor sets a real
         * index.
         */
        private int currentServerIndex = -1;

        public ServerListAdapter(int currentServerIndex) {
            this.currentServerIndex = currentServerIndex;
        }

        /**
         * Reads the config live, unlike the cached currentServerIndex used for styling; this live
         * value decides whether the row may be swiped.
         */
        private boolean isCurrentServer(int position) {
            return position == MstrApplication.getInstance().getAppConfig().getCurrentServerIndex();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(LayoutRes.advance_setting_server_item, parent, false);
            return new ServerViewHolder(view);
        }

        class ServerViewHolder extends RecyclerView.ViewHolder {

            SwipeLayout swipeLayout;
            TextView deleteButton;
            RightBlueDotTextView serverText;
            View surfaceView;

            public ServerViewHolder(View itemView) {
                super(itemView);
                swipeLayout = itemView.findViewById(ViewIds.advanced_settings_server_item_swipe);
                surfaceView = itemView.findViewById(ViewIds.advanced_settings_server_tem_surface_view);
                serverText = itemView.findViewById(ViewIds.advanced_settings_server_text);
                deleteButton = itemView.findViewById(ViewIds.advanced_settings_server_delete_button);
                deleteButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((SwipeLayout) itemView).close();
                        AdvancedSettingPanelView.showDeleteLibraryDialog(context, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The position is read when the dialog is confirmed, so it
                                // reflects rows that shifted after the tap.
                                int position = getAdapterPosition();
                                removeServer(position, servers.get(position));
                            }
                        }, null);

                    }
                });

                surfaceView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (serverViewListener != null) {
                            int position = getAdapterPosition();
                            // An existing row is reported with its adapter position and isAdd
                            // false.
                            serverViewListener.onServerAction(position, false);
                        }

                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return servers == null ? 0 : servers.size();
        }


        public void updateCurrentServer() {
            int currentServerIndex = MstrApplication.getInstance().getAppConfig().getCurrentServerIndex();
            if (currentServerIndex != this.currentServerIndex) {
                this.currentServerIndex = currentServerIndex;
                // Both the old and the new current rows change style and swipe state, so every row
                // is rebound.
                notifyDataSetChanged();
            }
        }

        public void removeServerAt(int position) {
            // Out-of-range positions, including -1, are ignored; with 3 rows only 0, 1 and 2 are
            // removed.
            if (position < 0 || position > getItemCount() - 1) {
                return;
            }
            servers.remove(position);
            notifyItemRemoved(position);
            // Rows after the removed one are rebound so their swipe listeners capture the new
            // positions; removing position 1 of 4 rebinds positions 1 and 2.
            notifyItemRangeChanged(position, servers.size() - position);
        }

        public void setServers(ServerConnection[] servers) {
            // Copies into an ArrayList because the list from Arrays.asList is fixed-size and
            // remove would throw UnsupportedOperationException.
            this.servers = new ArrayList<>(Arrays.asList(servers));
            notifyDataSetChanged();
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ServerConnection serverConnection = servers.get(position);
            ServerViewHolder serverViewHolder = (ServerViewHolder) holder;
            serverViewHolder.serverText.setText(serverConnection.getDisplayName());

            // Selecting the text view makes RightBlueDotTextView draw its dot.
            serverViewHolder.serverText.setSelected(position == currentServerIndex);
            serverViewHolder.serverText.setTextAppearance(context, position == currentServerIndex ? StyleResources.advanceSettingIsCurrentServer : StyleResources.advanceSettingIsNotCurrentServer);

            boolean currentServer = isCurrentServer(position);
            serverViewHolder.swipeLayout.setSwipeEnabled(!currentServer);
            // Holders are recycled, so the listener from the previous bind, kept in the tag, is
            // removed first; otherwise listeners with old positions would pile up.
            serverViewHolder.swipeLayout.removeSwipeListener((SwipeLayout.SwipeListener) serverViewHolder.swipeLayout.getTag());
            serverViewHolder.swipeLayout.setTag(null);
            if (!currentServer) {
                // The new listener is kept in the tag so the next bind can remove it; the current
                // server's row gets none and stays unswipeable.
                serverViewHolder.swipeLayout.setTag(createSwipeListener(position));
                serverViewHolder.swipeLayout.addSwipeListener((SwipeLayout.SwipeListener) serverViewHolder.swipeLayout.getTag());
            }
        }
    }

    /**
     * Creates the swipe listener for the item at the given position; it closes the other items.
     */
    public SwipeLayout.SwipeListener createSwipeListener(int position) {
        return new SwipeLayout.SwipeListener() {
            @Override
            public void onStartOpen(SwipeLayout layout) {
                // position is the value captured when the row was bound.
                closeOtherSwipeLayouts(position);
            }

            @Override
            public void onStartClose(SwipeLayout layout) {

            }

            @Override
            public void onOpen(SwipeLayout layout) {

            }

            @Override
            public void onClose(SwipeLayout layout) {

            }

            @Override
            public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {

            }


            @Override
            public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {

            }
        };
    }

    public void reloadServers() {
        // Reads a fresh array from the config and replaces the adapter's list with it.
        servers = ((MstrApplication) ((Activity) getContext()).getApplication()).getAppConfig().getServers();
        adapter.setServers(servers);
        adapter.notifyDataSetChanged();
    }

    public void removeServer(int position, ServerConnection currentSelectedServer) {
        //notify the session registry first.
        if (LoginManager.getInstance().getSessionRegistry().hasSession(currentSelectedServer)) {
            SessionManager sessionManager = LoginManager.getInstance().getSessionRegistry();
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("server", currentSelectedServer);
            sessionManager.onServerChanged(data);
        }
        // The config drops the server too and reselects the current one at its new index.
        MstrApplication.getInstance().getAppConfig().getServerGroup().removeEntry(currentSelectedServer);
        // Removes the row after the config has changed, so the refresh below reads the updated
        // current index.
        adapter.removeServerAt(position);
        //update current setting.
        refreshCurrentServer();
    }


    private void setAddButtonEnabled(boolean enabled) {
        addNewServerButton.setEnabled(enabled);
        // The text colour follows the enabled state, so a disabled button shows the hint colour.
        addNewServerButton.setTextColor(getContext().getResources().getColor(enabled ? ColorRes.color_primary_theme : ColorRes.color_hint));
    }

    public void updateAddButtonState(boolean libraryServerEnabled) {
        setAddButtonEnabled(libraryServerEnabled);
    }

    /**
     * index is the row position with isAdd false for a tap, or -1 with isAdd true for the add
     * button.
     */
    public interface ServerViewListener {
        void onServerAction(int index, boolean isAdd);
    }
}
