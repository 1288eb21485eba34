/*
 * Implements a user-list panel that shows exactly one of a recycler list, a loading spinner or an
 * error message, and can overlay a pinned header for the group at the top of the list. Child views
 * are looked up only on the first setUserListAdapter call, so all view fields stay null until
 * then. bindHeader takes the index of the first displayed item, asks the adapter for that item's
 * group, stores the group as the header's tag and binds it. refreshFakeHeader and
 * hideHeaderIfMatch compare incoming groups with that tag by reference.
 */
package com.ralrerix.android.dossier.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrerix.android.adapters.UserListAdapter;
import com.ralrerix.android.dossier.model.UserGroup;
import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.view.ProgressWheel;

import java.net.SocketTimeoutException;
import java.util.Arrays;

public class DossierUserListView extends RelativeLayout {
    private RecyclerView userList;
    private View loadingContainer;
    private View errorContainer;
    private TextView errorMessage;
    private View fakeHeader;
    private UserListAdapter adapter;
    /**
     * Applied only when the header is shown through setHeaderVisible(true); initViews starts the
     * header white.
     */
    private int fakeHeaderColor = Color.WHITE;
    private ScrollPositionListener scrollListener;


    public DossierUserListView(Context context) {
        this(context, null);
    }

    public DossierUserListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DossierUserListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * The constructors do not call this. setUserListAdapter calls it on first use, because the
     * lookups need the already-inflated children.
     */
    private void initViews() {
        fakeHeader = findViewById(ViewIds.fake_group_header);
        fakeHeader.setBackgroundColor(Color.WHITE);
        userList = (RecyclerView)findViewById(ViewIds.user_list);
        loadingContainer = findViewById(ViewIds.user_loading_container);
        errorContainer = findViewById(ViewIds.error_message_container);
        errorMessage = (TextView)findViewById(ViewIds.error_message);

        userList.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    /**
     * Makes the target the only visible view of the four. Because fakeHeader is in the set, any
     * state change to list, loading or error also hides the pinned header. A null or unknown
     * target leaves all visibilities unchanged, which is what happens before initViews has filled
     * the fields.
     */
    private void showOnly(View targetView) {
        View[] views = {fakeHeader, userList, loadingContainer, errorContainer};
        if (targetView != null && Arrays.asList(views).contains(targetView)) {
            for (int i = 0; i < views.length; i++) {
                views[i].setVisibility(views[i] == targetView ? View.VISIBLE : View.GONE);
            }
        }
    }

    public void showLoading() {
        showOnly(loadingContainer);
        ProgressWheel pw = (ProgressWheel)findViewById(ViewIds.user_list_progress);
        pw.startSpinning();
    }

    public void showError(InfrastructureException e) {
        showOnly(errorContainer);
        Throwable cause = e == null ? null : e.getCause();
        // Only the direct cause is checked. A SocketTimeoutException wrapped one level deeper, or
        // a null exception, falls back to FAILED_TO_LOAD_USERS.
        boolean timeOut = cause != null && cause instanceof SocketTimeoutException;
        int errorTextId = timeOut ? StringResourceIds.CONNECTION_TIMEOUT : StringResourceIds.FAILED_TO_LOAD_USERS;
        errorMessage.setText(getContext().getString(errorTextId));
    }

    public void showNoResult() {
        showOnly(errorContainer);
        errorMessage.setText(getContext().getString(StringResourceIds.NO_RESULT_FOUND));
    }

    public void showUserList() {
        showOnly(userList);
    }

    public void setFakeHeaderColor(int color) {
        this.fakeHeaderColor = color;
    }

    /**
     * The first call also does the view lookups. Each call replaces the ScrollPositionListener,
     * with the adapter acting as both its first-item and edge listener.
     */
    public void setUserListAdapter(UserListAdapter adapter) {
        if (userList == null) {
            initViews();
        }
        this.adapter = adapter;
        userList.setAdapter(adapter);
        // Removes the previous listener so that only one stays attached; otherwise the old one
        // would keep reporting to the replaced adapter.
        if (scrollListener != null) {
            userList.removeOnScrollListener(scrollListener);
        }
        ScrollPositionListener listener = new ScrollPositionListener();
        listener.setFirstItemListener(adapter);
        listener.setEdgeListener(adapter);
        userList.addOnScrollListener(listener);
        scrollListener = listener;
    }

    /**
     * Hiding clears the tag, so later refreshFakeHeader or hideHeaderIfMatch calls for the
     * previous group no longer match. Showing reapplies the configured color over the initial
     * white.
     */
    private void setHeaderVisible(boolean visible) {
        if (fakeHeader != null) {
            fakeHeader.setVisibility(visible ? View.VISIBLE : View.GONE);
            if (! visible) {
                fakeHeader.setTag(null);
            } else {
                fakeHeader.setBackgroundColor(fakeHeaderColor);
            }
        }
    }

    public void refreshFakeHeader(UserGroup group) {
        // Rebinds only when the visible header holds this exact group instance. An equal but
        // different object does not match.
        if (fakeHeader != null && fakeHeader.getVisibility() == View.VISIBLE && group == fakeHeader.getTag()) {
            adapter.bindGroupView(fakeHeader, group, true);
        }
    }

    public void hideHeaderIfMatch(UserGroup group) {
        if (fakeHeader != null && fakeHeader.getVisibility() == View.VISIBLE && group == fakeHeader.getTag()) {
            setHeaderVisible(false);
        }
    }

    // Show and Bind
    public void bindHeader(int firstDisplayItem) {
        // Null until the first setUserListAdapter call has run initViews.
        if (fakeHeader == null) {
            return;
        }
        final UserGroup group = adapter.getGroupAt(firstDisplayItem);
        // A collapsed group gets no pinned header, and neither does a position the adapter maps to
        // no group.
        if (group == null || ! adapter.isGroupExpanded(group)) {
            setHeaderVisible(false);
            return;
        }
        // The tag is the identity key later used by refreshFakeHeader and hideHeaderIfMatch.
        fakeHeader.setTag(group);
        // Sets up the header row for a group: the group image shows with its background cleared,
        // and the user-specific text, image and name are hidden.
        fakeHeader.findViewById(ViewIds.group_profile_image).setVisibility(View.VISIBLE);
        fakeHeader.findViewById(ViewIds.group_profile_image).setBackground(null);
        fakeHeader.findViewById(ViewIds.user_profile_text).setVisibility(View.GONE);
        fakeHeader.findViewById(ViewIds.user_profile_image).setVisibility(View.GONE);
        fakeHeader.findViewById(ViewIds.user_name).setVisibility(View.GONE);
        ((TextView)fakeHeader.findViewById(ViewIds.user_full_name)).setText(group.getDisplayName());

        adapter.bindGroupView(fakeHeader, group, true);

        final CheckBox checkBox = (CheckBox)fakeHeader.findViewById(ViewIds.user_selected);
        // Toggles from the adapter's selection state rather than the checkbox's, then sets the
        // checkbox so the two stay in step. selectItem gets the same new value.
        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean selected = adapter.isGroupSelected(group);
                checkBox.setChecked(! selected);
                adapter.selectItem(group, ! selected);
            }
        };

        // Listen to checkbox and other area callbacks
        checkBox.setOnClickListener(listener);
        fakeHeader.setOnClickListener(listener);
        // The member-count area goes to adapter.onItemClick instead of toggling selection, because
        // it gets its own listener after the header-wide one.
        fakeHeader.findViewById(ViewIds.user_num_in_group).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                adapter.onItemClick(view, group);
            }
        });
        // Made visible only after all binding is done, which also applies fakeHeaderColor.
        setHeaderVisible(true);
    }

    public void scrollToTop() {
        // Guards the call made before any adapter has been set.
        if (userList != null) {
            userList.scrollToPosition(0);
        }
    }
}
