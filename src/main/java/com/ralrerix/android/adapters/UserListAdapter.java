/*
 * Drives a RecyclerView that lets the user pick users and groups to invite to a dossier, and keeps
 * track of which ones are checked. Results from the InviteUserController come back through
 * onResult, onUsersLoaded and onGroupsLoaded. They fill allUsers or the search result lists, and
 * switchMode then rebuilds displayItems on the UI thread and notifies the view. Taps bound in
 * onBindViewHolder go to selectItem, which updates checkedUsers and checkedGroups, or to
 * onItemClick, which expands or collapses a group by inserting or removing its member rows in
 * displayItems and recording the group in the current mode's expanded list. setListView must be
 * called before any search or load, because those paths use listView without a null check.
 */
package com.ralrerix.android.adapters;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.R;
import com.ralrerix.android.dossier.model.DossierDisplayInfo;
import com.ralrerix.android.dossier.model.DossierItem;
import com.ralrerix.android.dossier.model.User;
import com.ralrerix.android.dossier.model.UserGroup;
import com.ralrerix.android.dossier.ui.view.DossierUserListView;
import com.ralrerix.android.dossier.ui.view.ScrollPositionListener;
import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.cache.CollaborationManager;
import com.ralrerix.android.cache.InviteUserController;
import com.ralrerix.android.cache.LibraryCache;
import com.ralrerix.android.cache.SessionUtils;
import com.ralrerix.android.cache.SessionManager;
import com.ralrerix.android.keyboard.UiThread;
import com.ralrerix.android.ui.CountdownCallback;
import com.ralrerix.android.ui.CountdownTimer;
import com.ralrerix.android.utils.StyleUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONObject;

/**
 * The UserListAdapter is the central controller of the user selection logic.
 * <p>
 * It takes groups and users as input and maintains a list of selections.
 * <p>
 * The adapter works in 3 modes, mark by the 'mode' variable. In mode 1, it
 * enters SEARCH mode, in which groups and users that directly match the search
 * text are included in the displayItems list. In mode 2, it enters SELECTED
 * mode, in which groups and users that are selected are shown in the list. In
 * mode 3, it enters DEFAULT mode, where it displays the owner, the certifier
 * and the most used recipients for invitation.
 */
public class UserListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements InviteUserController.InviteCallback,
        InviteUserController.SearchResultListener,
        ScrollPositionListener.EdgeListener,
        ScrollPositionListener.FirstItemListener,
        CollaborationManager.CollaborationListener {
    /**
     * Resource id of the text that bindGroupView writes into a group's count view when searchable
     * and limitReached are both set; onItemClick compares the tapped view's text with it to decide
     * between reporting the selection and collapsing the group.
     */
    private static final int capitalDoneRes = R.string.CAPITAL_DONE;
    /**
     * Set only by stopLoading. It matches none of the three display modes, so getListForMode
     * returns null, no group can be expanded, the owner and certifier positions are -1, and an
     * all-users response only refills allUsers without touching the shown rows.
     */
    private static final int MODE_NO_RESET = -1;
    private static final int MODE_SEARCH = 1;
    private static final int MODE_FILTERED = 2;
    private static final int MODE_DEFAULT = 3;
    /**
     * View types returned by getItemViewType: HEADER is any top-level row, USER is a member row
     * under an expanded group, and FAKEUSER is a member row with an empty user id; DIVIDER is
     * returned only at getHeaderPosition.
     */
    private static final int ITEM_TYPE_USER = 1;
    private static final int ITEM_TYPE_HEADER = 2;
    private static final int ITEM_TYPE_DIVIDER = 3;
    private static final int ITEM_TYPE_FAKEUSER = 4;
    /**
     * Response kinds compared with respType in onResult: all loaded users, flattened member counts
     * of groups, and the count returned by an invitation check.
     */
    private static final int RESP_ALLUSERS = 1;
    private static final int RESP_FLATTEN_USERCOUNT = 2;
    private static final int RESP_INVITE_OUTPUT = 4;
    /**
     * Supplies the project id, the owner and the certifier in the constructor, and is wrapped in a
     * DossierDisplayInfo for checkInvitation and sendInvite; it may be null, in which case owner,
     * certifier and project id are null.
     */
    DossierItem dossier;
    /**
     * Latest search results. addUsers and setUsers fill these lists, clearGroups empties them, and
     * rebuildDisplayList turns them into the search mode rows.
     */
    private ArrayList<User> selectedUsers = new ArrayList<>();
    private ArrayList<UserGroup> selectedGroups = new ArrayList<>();
    // This is the list of selections that needs to be sent to server for
    // inviting users
    // It may contain duplicated entries if user selects a group and also a user
    // in the group
    private ArrayList<User> checkedUsers = new ArrayList<>();
    /**
     * Groups checked as a whole. getSelectedCount counts each one by its total member count, and
     * setGroupSelected clears the group's members out of checkedUsers so they are not also held
     * there.
     */
    private ArrayList<UserGroup> checkedGroups = new ArrayList<>();
    // Users loaded for the default mode
    private ArrayList<User> allUsers = new ArrayList<>();
    // This is the final list of users/groups to be displayed in the list
    private ArrayList<User> displayItems = new ArrayList<>();
    // Expanded groups kept in the different modes
    private ArrayList<UserGroup> modeThreeGroups = new ArrayList<>();
    /**
     * switchMode clears the list for the mode it enters, because displayItems is rebuilt without
     * any member rows and nothing would be left expanded on screen.
     */
    private ArrayList<UserGroup> modeTwoGroups = new ArrayList<>();
    private ArrayList<UserGroup> modeOneGroups = new ArrayList<>();
    /**
     * When false, every row shows a checkbox and each selection change is checked with the server;
     * when true, checkboxes appear only under limitReached (see isSelectable) and the group count
     * view changes layout and text.
     */
    private boolean searchable = false;
    /**
     * Taken from withCertifier; it enables the owner and certifier rows at the head of allUsers
     * and the row positions returned by getOwnerPosition and getCertifierPosition.
     */
    private boolean hasCertifier = false;

    /**
     * Both come from the dossier. The constructor may later replace owner with a fuller record
     * loaded in the background.
     */
    User owner, certifier;
    // The mode determines how the user list is displayed
    // Default mode - displays owner, certifier and most used recipients
    // Search mode - displays users matching search text
    // Filtered mode - displays only checked users
    private Integer mode = MODE_DEFAULT;
    /**
     * Last keyword sent to the server. search skips a keyword equal to it, and the bind methods
     * highlight it in names in search mode; it is reset to an empty string by clearSelection, by
     * an empty keyword and by switching to default mode.
     */
    private String searchText;
    /**
     * Read by stopLoading and loadRecentUsers before asking the controller for the most used
     * recipients; onResult sets it back to false when the all-users response arrives.
     */
    private Boolean loading = false;
    /**
     * Created once per adapter with the dossier's project id. The adapter registers itself as both
     * search listener and callback, so all results come back through onUsersLoaded, onGroupsLoaded
     * and onResult.
     */
    private InviteUserController controller;
    /**
     * Receives load start, refresh, empty, count and items-added events; set through setListener.
     */
    private UserListListener listener;
    /**
     * Shows the loading, error, no-result and list states and the floating header of an expanded
     * group; set through setListView.
     */
    private DossierUserListView listView;
    // We use timer to delay the start of search after the search text is entered
    // so that we don't send the request every time a character is inputed
    private CountdownTimer searchTimer;
    /**
     * Group whose members are being resolved in the background. The resolve callback expands it
     * only if it is still this same object, and collapseGroup clears it, so a late result for a
     * group the user already collapsed is dropped.
     */
    private UserGroup pendingGroup;
    /**
     * Keyword stored by beginSearch and consumed when the search timer finishes; it is cleared
     * after each timer run whether or not a search was sent.
     */
    private String pendingSearchText;
    // Set when loading failed because the session has expired, the users are
    // reloaded on the next session change
    private boolean reloadPending = false;
    /**
     * Set from outside through setLimitReached. With searchable, it makes expanded groups and
     * member rows selectable and puts the done text on groups with checked members.
     */
    private boolean limitReached = false;

    /**
     * Wires the controller callbacks, reads the owner and certifier from the dossier, and creates
     * the search timer, so the adapter is ready to receive results before setListView is called.
     */
    public UserListAdapter(DossierItem dossier, boolean searchable,
            final boolean withCertifier) {
        this.dossier = dossier;
        this.searchable = searchable;
        controller = new InviteUserController(dossier == null ? null
                : dossier.getProjectID());
        controller.setSearchListener(this);
        controller.setCallback(this);
        owner = dossier == null ? null : dossier.getOwner();

        // A fuller owner record is loaded only when the dossier's owner has no abbreviation, and
        // only when withCertifier is set, since the owner row is shown only then.
        if (withCertifier && owner != null && owner.getAbbreviation() == null) {
            LibraryCache.getInstance().getCurrentState().loadUserAsync(
                    owner.getUserId(), false,
                    // Change owner when the new User record is resolved
                    new SessionUtils.UserLoadListener() {
                        @Override
                        public void onUserLoaded(User user) {
                            // The loaded record replaces the old owner object in both allUsers and
                            // displayItems, found through indexOf, before owner itself is
                            // reassigned; later indexOf lookups and the mark on row 0 then see the
                            // new object.
                            int index = allUsers.indexOf(owner);

                            if (index >= 0) {
                                allUsers.set(index, user);
                            }

                            index = displayItems.indexOf(owner);

                            if (index >= 0) {
                                displayItems.set(index, user);
                            }

                            owner = user;
                            int pos = getOwnerPosition();

                            // getOwnerPosition returns -1 outside default mode, so the row is
                            // redrawn only while the owner is actually shown at row 0.
                            if (withCertifier && pos >= 0) {
                                notifyItemChanged(pos);
                            }
                        }
                    });
        }

        // hasCertifier follows withCertifier even when the dossier has no certifier;
        // getCertifierPosition then still returns -1 because certifier is null.
        certifier = dossier == null ? null : dossier.getCertifier();
        hasCertifier = withCertifier;
        initSearchTimer();
    }

    /**
     * Compares by isSameUser rather than equals, so two different objects for the same user match.
     * A null parent or list gives false, because filterChildren returns null for them.
     */
    public static boolean hasMatchingChildren(User parent,
            ArrayList<?> children) {
        ArrayList<User> members = filterChildren(parent, children);
        return members != null && members.size() > 0;
    }

    /**
     * @param group
     *            The parent group
     * @param children
     *            The child list to be filtered
     * @return Narrow the child list to only from the given parent
     */
    public static ArrayList<User> filterChildren(User group,
            ArrayList<?> children) {
        // Callers must handle null here, which is distinct from an empty result;
        // hasMatchingChildren and hasSelectedChild both check for it.
        if (group == null || children == null) {
            return null;
        }

        ArrayList<User> members = new ArrayList<>();

        // The list is cast unchecked, so every element must be a User or the loop throws
        // ClassCastException.
        for (User u : (ArrayList<User>) children) {
            if (u.isSameUser(group)) {
                members.add(u);
            }
        }

        return members;
    }

    /**
     * Keeps the first entry for each user as judged by isSameUser, in order. Example: [A, B, A2]
     * where A2 isSameUser A gives [A, B]. Null or empty input returns a new empty list, never
     * null. Each entry is checked against everything kept so far, so the cost grows with the
     * square of the list size.
     */
    public static ArrayList<User> removeDuplicates(ArrayList<User> userList) {
        if (userList == null || userList.size() == 0) {
            return new ArrayList<>(0);
        }

        ArrayList<User> noDups = new ArrayList<User>(userList.size());

        for (User u : userList) {
            if (!hasMatchingChildren(u, noDups)) {
                noDups.add(u);
            }
        }

        return noDups;
    }

    /**
     * @return The view position of the certifier
     */
    private int getCertifierPosition() {
        // The certifier comes right after the owner because onResult adds owner, then
        // certifier, at the head of allUsers. With an owner it is at 1, without one at 0. Keep
        // this in step with that order.
        if (mode == MODE_DEFAULT && hasCertifier) {
            // With hasCertifier set but no certifier on the dossier, no row gets the certifier
            // mark.
            if (certifier != null) {
                return owner != null ? 1 : 0;
            }
        }

        return -1;
    }

    /**
     * @return The view position of the owner
     */
    private int getOwnerPosition() {
        // The owner is always row 0 when shown, because onResult adds it first to allUsers and
        // default mode shows allUsers as they are.
        if (mode == MODE_DEFAULT && hasCertifier && owner != null) {
            return 0;
        }

        return -1;
    }

    /**
     * @return The divider position, -1 as no divider is shown
     */
    private int getHeaderPosition() {
        return -1;
    }

    /**
     * Returns null in MODE_NO_RESET or any other value; isGroupExpanded then reports false and
     * expandGroup does nothing, so expansion state exists only within the three display modes.
     */
    private ArrayList<UserGroup> getListForMode() {
        switch (mode) {
            case MODE_DEFAULT:
                return modeThreeGroups;
            case MODE_FILTERED:
                return modeTwoGroups;
            case MODE_SEARCH:
                return modeOneGroups;
        }

        return null;
    }

    /**
     * The countdown runs for 1000 ms. When it finishes, the search is posted to the UI thread so
     * that it touches adapter state and views from there.
     */
    private void initSearchTimer() {
        searchTimer = new CountdownTimer(
                1000L,
                new CountdownCallback() {
                    @Override
                    public void onFinish() {
                        UiThread.post(new Runnable() {
                            @Override
                            public void run() {
                                // If the mode was left during the delay, for example by
                                // loadRecentUsers, the pending keyword is dropped without a
                                // request.
                                if (mode == MODE_SEARCH) {
                                    search(pendingSearchText);
                                }

                                pendingSearchText = null;
                            }
                        });

                    }
                });
    }

    /**
     * True when searchable and the limit has not been reached. bindGroupView then moves the member
     * count to the right edge and shows only the plain count, and removeAllSelections skips its
     * onItemsAdded report.
     */
    private boolean isSelectionLimited() {
        return searchable && !limitReached;
    }

    /**
     * Orders the search mode rows: loaded users that also appear in the search results come first,
     * then the other result groups, then the other result users. Example: allUsers [O, C, X],
     * selectedGroups [G], selectedUsers [X, Y] gives selected [X], rawGroups [G], rawUsers [Y], so
     * displayItems becomes [X, G, Y]. Matching uses equals through contains.
     */
    private void rebuildDisplayList() {
        ArrayList<User> selected = new ArrayList<>();
        // Rebuild the display list
        if (allUsers != null && allUsers.size() > 0) {
            for (User u : allUsers) {
                if (selectedUsers.contains(u) || selectedGroups.contains(u)) {
                    selected.add(u);
                }
            }
        }

        displayItems.clear();
        boolean hasSelected = selected.size() > 0;
        /*
         * Put the matching loaded users at the top of the list, followed by
         * the other groups and users
         */
        if (hasSelected) {
            ArrayList<User> rawGroups = new ArrayList<User>();
            rawGroups.addAll(selectedGroups);
            // Entries already placed at the top are removed from the remaining lists so no result
            // is listed twice.
            rawGroups.removeAll(selected);
            ArrayList<User> rawUsers = new ArrayList<User>();
            rawUsers.addAll(selectedUsers);
            rawUsers.removeAll(selected);
            displayItems.addAll(selected);
            displayItems.addAll(rawGroups);
            displayItems.addAll(rawUsers);
        } else {
            // With no loaded user among the results, groups simply come before users.
            displayItems.addAll(selectedGroups);
            displayItems.addAll(selectedUsers);
        }
    }

    /**
     * beginSearch calls this on each new keyword, so the search is sent only once the countdown
     * runs out.
     */
    private void restartSearchTimer() {
        if (searchTimer != null) {
            searchTimer.start();
        }
    }

    private void stopSearchTimer() {
        if (searchTimer != null) {
            searchTimer.cancel();
        }
    }

    /**
     * Empties the search results but leaves displayItems alone, so the refresh redraws whatever
     * rows are still there; search clears displayItems first so the list empties.
     */
    public void clearGroups() {
        selectedUsers.clear();
        selectedGroups.clear();
        notifyDataSetChanged();
    }

    /**
     * Clear all user selections
     */
    public void clearSelection() {
        checkedUsers.clear();
        checkedGroups.clear();
        searchText = "";
    }

    public InviteUserController getController() {
        return controller;
    }

    /**
     * A row counts as a member row only when its item's group is itself in displayItems, that is,
     * the group is expanded above it. A user whose group is not listed is a top-level row, and an
     * index out of range, such as -1 from indexOf, gives false.
     */
    private boolean isChildAt(int index) {
        if (index >= 0 && index < displayItems.size()) {
            User item = displayItems.get(index);

            if (item != null && item.getGroup() != null
                    && displayItems.contains(item.getGroup())) {
                return true;
            }
        }

        return false;
    }

    /**
     * @return The number of unique users selected
     */
    public int getSelectedCount() {
        int count = 0;

        for (int i = 0; i < checkedGroups.size(); i++) {
            UserGroup g = checkedGroups.get(i);
            count += g.getTotalMemberCount();
        }

        return count + removeDuplicates(checkedUsers).size();
    }

    /**
     * Returns the live list, so changes made by the caller change the adapter's selection.
     */
    public ArrayList<UserGroup> getSelectedGroups() {
        return checkedGroups;
    }

    /**
     * Returns a new list without repeated entries, because checkedUsers may hold one user more
     * than once.
     */
    public ArrayList<User> getSelectedUsers() {
        return removeDuplicates(checkedUsers);
    }

    /**
     * The mode changes at once, but the rows are rebuilt in a posted runnable, so code right after
     * the call still sees the old displayItems. The runnable switches on newMode, not on the
     * field, so a later setMode before it runs does not change which rows are built.
     */
    private void switchMode(final int newMode) {
        setMode(newMode);

        UiThread.post(new Runnable() {
            @Override
            public void run() {
                displayItems.clear();

                switch (newMode) {
                    case MODE_DEFAULT:
                        searchText = "";
                        modeThreeGroups.clear();
                        // Default mode shows allUsers exactly as loaded, owner and certifier
                        // first. An empty list reports onEmpty(true) and stops before
                        // showUserList, the refresh and onCountChanged.
                        displayItems.addAll(allUsers);
                        if (displayItems.size() == 0) {
                            if (listener != null) {
                                listener.onEmpty(true);
                            }
                            return;
                        }
                        break;
                    case MODE_FILTERED:
                        modeTwoGroups.clear();
                        // Filtered mode lists checked groups first, then distinct checked users.
                        displayItems.addAll(checkedGroups);
                        ArrayList<User> dups = removeDuplicates(checkedUsers);
                        if (dups != null) {
                            displayItems.addAll(dups);
                        }
                        break;
                    case MODE_SEARCH:
                        modeOneGroups.clear();
                        // Search mode takes its rows from rebuildDisplayList; with no rows the
                        // no-result view is shown and the list view is not switched back.
                        rebuildDisplayList();
                        if (displayItems.size() == 0) {
                            listView.showNoResult();
                            return;
                        }
                        break;
                    default:
                        return;
                }

                listView.showUserList();
                notifyDataSetChanged();

                if (listener != null) {
                    // Reports the new mode and whether any shown row, or any member of a shown
                    // group, is checked.
                    listener.onCountChanged(newMode, hasPartialSelection());
                }

            }
        });

    }

    private void setMode(int m) {
        synchronized (mode) {
            mode = m;
        }
    }

    /**
     * Turn the adapter into SEARCH mode and search after a delay
     */
    public void beginSearch(String search) {
        pendingSearchText = search.toString();
        // Delay searching so that we don't send the request over and over
        restartSearchTimer();
        setMode(MODE_SEARCH);
    }

    /**
     * Start searching with the current search text in search bar
     *
     * @param keyword
     *            The keyword to search with
     */
    public void search(String keyword) {
        // Cancels a pending delayed search so that it does not fire again after this direct call.
        stopSearchTimer();

        // Searching is skipped while the list view is not on screen, and the result callbacks
        // check the same thing before touching it.
        if (!listView.isAttachedToWindow()) {
            return;
        }

        // An empty keyword clears the results and reports the empty state only while in search
        // mode; in the other modes it only resets searchText.
        if (TextUtils.isEmpty(keyword)) {
            if (mode == MODE_SEARCH) {
                clearGroups();

                if (listener != null) {
                    listener.onEmpty(true);
                }
            }

            searchText = "";
        } else if (!keyword.equals(searchText)) {
            if (listener != null) {
                listener.onEmpty(false);
                listener.onLoadStart();
            }

            // Clear the previous search results
            setMode(MODE_SEARCH);
            modeOneGroups.clear();
            displayItems.clear();
            // clearGroups runs after displayItems has been cleared, so its refresh empties the
            // list before the loading view replaces it.
            clearGroups();
            // The current time in milliseconds is passed as the request id. The groups come back
            // through onGroupsLoaded and the pages of users through onUsersLoaded.
            long id = System.currentTimeMillis();
            controller.searchUsers(id, keyword.toString());
            searchText = keyword;
            listView.showLoading();
        }
    }

    /**
     * Leave the current mode and load the most used recipients unless they
     * are already loading
     */
    public void stopLoading() {
        // Leaves every display mode, so the next onResult for all users fills allUsers without
        // changing the shown list.
        setMode(MODE_NO_RESET);

        // No request is sent while the loading flag is set.
        if (!loading) {
            controller.loadMostUsedRecipients();
        }
    }

    /**
     * Stay/enter SELECTED mode for reviewing
     */
    public void showSelected() {
        switchMode(MODE_FILTERED);
    }

    /**
     * Returns the row itself when it is a group, the expanded parent group when it is a member
     * row, and null otherwise or when the position is out of range.
     */
    public UserGroup getGroupAt(int position) {
        if (position >= 0 && position < displayItems.size()) {
            User user = displayItems.get(position);

            if (user instanceof UserGroup) {
                return (UserGroup) user;
            } else {
                UserGroup group = user == null ? null : user.getGroup();
                boolean isChild = group != null
                        && displayItems.contains(group);

                if (isChild) {
                    return group;
                }
            }
        }

        return null;
    }

    public void setListener(UserListListener l) {
        listener = l;
    }

    /**
     * Load recent users and turn off SEARCH mode
     *
     * @param clear
     *            The users are reloaded from the server
     */
    public void loadRecentUsers(boolean clear) {
        // With clear set, the loading view stays until onResult switches back to default mode.
        setMode(MODE_DEFAULT);

        // With clear set, only a request is sent and the rows are rebuilt when onResult arrives;
        // without it, the rows are rebuilt at once from the allUsers already loaded.
        if (clear) {
            listView.showLoading();

            if (!loading) {
                controller.loadMostUsedRecipients();
            }
        } else {
            switchMode(MODE_DEFAULT);
        }
    }

    /**
     * Remove all selections. In SELECTED mode the list is emptied and the
     * DEFAULT mode is restored.
     */
    public void removeAllSelections() {
        // Filtered mode drops every check and returns to default mode. Search and default modes
        // only uncheck what is currently shown, so checked items not in displayItems stay checked.
        switch (mode) {
        case MODE_FILTERED:
            // In this mode, remove selected items from view. In MODE_DEFAULT,
            // items are kept in the view and only checks are removed
            checkedUsers.clear();
            checkedGroups.clear();
            displayItems.clear();
            // Reports that nothing is selected any more.
            listener.onItemsAdded(null, 0);
            switchMode(MODE_DEFAULT);
            notifyDataSetChanged();
            break;
        case MODE_SEARCH:
        case MODE_DEFAULT:
            // Only the checked lists are changed inside the loop, never displayItems, so iterating
            // over it stays valid.
            for (User u : displayItems) {
                if (checkedUsers.contains(u)) {
                    checkedUsers.remove(u);
                    refreshGroupHeader(u.getGroup());
                } else if (checkedGroups.contains(u)) {
                    checkedGroups.remove(u);
                    refreshGroupHeader((UserGroup) u);
                } else if (u instanceof UserGroup) {
                    UserGroup group = (UserGroup) u;
                    // Uncheck the members of the deselected group
                    clearCheckedMembers(group);
                    refreshGroupHeader(group);
                }
            }

            // Reported only when the adapter is not searchable or the limit has been reached.
            if (!isSelectionLimited()) {
                listener.onItemsAdded(null, getSelectedCount());
            }

            notifyDataSetChanged();
            break;
        default:
            notifyDataSetChanged();
            break;
        }
    }

    /**
     * Init invited user list from users/groups
     */
    public void addUsers(ArrayList<?> items, boolean isGroup, int scrollPosition) {
        if (scrollPosition == 0) {
            if (isGroup) {
                selectedGroups.clear();
            } else {
                selectedUsers.clear();
            }
        }

        if (listener != null) {
            listener.onRefreshed();
        }

        for (Object o : items) {
            if (isGroup) {
                selectedGroups.add((UserGroup) o);
            } else {
                selectedUsers.add((User) o);
            }
        }

        if (isGroup) {
            // Member counts of the groups are asked for again; the answer arrives in onResult as
            // RESP_FLATTEN_USERCOUNT and updates the counts in place.
            controller.queryFlattenedUserCount(selectedGroups);
        }

        if (scrollPosition == 0) {
            switchMode(MODE_SEARCH);
        } else {
            if (mode == MODE_SEARCH) {
                // Append more items to the end of the list
                int oldSize = displayItems.size();
                displayItems.addAll((Collection<? extends User>) items);
                notifyItemRangeInserted(oldSize, items.size());
            }
        }
    }

    /**
     * The array holds groups at index 0 and users at index 1. Both result lists are emptied even
     * when the mode is not search, in which case the method stops there.
     */
    public void setUsers(ArrayList<?>[] groupsAndusers) {
        selectedGroups.clear();
        selectedUsers.clear();

        if (mode != MODE_SEARCH) {
            return;
        }

        if (listener != null) {
            listener.onRefreshed();
        }

        if (groupsAndusers != null) {
            selectedGroups.addAll((ArrayList<UserGroup>) groupsAndusers[0]);
            selectedUsers.addAll((ArrayList<User>) groupsAndusers[1]);
            controller.queryFlattenedUserCount(selectedGroups);
        }

        switchMode(MODE_SEARCH);
    }

    /**
     * Number of the group's members that are checked; 0 when the members are not loaded or none
     * are checked.
     */
    public int getChildCount(UserGroup group) {
        ArrayList<User> list = getChildren(group);
        return list == null ? 0 : list.size();
    }

    /**
     * @return The members in the group that are selected
     */
    public ArrayList<User> getChildren(UserGroup group) {
        // Returns null when the members are not loaded or the group has none. A member counts when
        // hasSelectedChild finds a checked entry for it under the same group.
        ArrayList<User> members = group == null ? null : group.getMembers();

        if (members == null || members.size() == 0) {
            return null;
        }

        ArrayList<User> children = new ArrayList<>();

        for (User child : members) {
            if (hasSelectedChild(child)) {
                children.add(child);
            }
        }

        return children;
    }

    /**
     * Check or uncheck the whole group
     */
    private void setGroupSelected(UserGroup group, boolean selected) {
        // The row is looked up before any removal so the notify calls below use the group's old
        // row.
        int pos = displayItems.indexOf(group);

        if (selected) {
            // Checking the same group twice does nothing. Its members are unchecked because the
            // group now covers them, and getSelectedCount counts the group by its total.
            if (!checkedGroups.contains(group)) {
                checkedGroups.add(group);
                // uncheck members, the group covers them
                clearCheckedMembers(group);
                notifyItemChanged(pos);
                refreshGroupHeader(group);
            }
        } else {
            checkedGroups.remove(group);
            // An expanded group also spans its member views
            int itemCount = isGroupExpanded(group) ? group.getMemberCount() + 1
                    : 1;

            // In filtered mode an unchecked group leaves the list together with its member rows
            // and its expanded record, and the view is told the whole range was removed.
            if (mode == MODE_FILTERED) {
                // In filtered mode, remove the header and member views
                displayItems.remove(group);

                if (itemCount > 1) {
                    displayItems.removeAll(group.getMembers());
                    getListForMode().remove(group);
                    listView.hideHeaderIfMatch(group);
                }

                notifyItemRangeRemoved(pos, itemCount);
            } else {
                // Otherwise refresh the group views
                notifyItemRangeChanged(pos, itemCount);
                refreshGroupHeader(group);
            }
        }
    }

    /**
     * The response is keyed by group user id, and each entry's flattenedUserCount becomes the
     * group's member count. Example: {"g1": {"flattenedUserCount": 7}} sets g1 to 7. A missing
     * count becomes 0, and groups absent from the response keep their count.
     */
    private void updateMemberCounts(JSONObject json) {
        if (json == null || json.length() == 0) {
            return;
        }

        for (int i = 0; i < selectedGroups.size(); i++) {
            UserGroup g = selectedGroups.get(i);
            JSONObject o = json.optJSONObject(g.getUserId());

            if (o != null) {
                g.setMemberCount(o.optInt("flattenedUserCount", 0));
            }
        }
    }

    @Override
    public void onResult(boolean hasInfo, final Object data,
            final int respType, final JSONObject response) {
        // A response that arrives while the list view is off screen is dropped; the rest runs on
        // the UI thread.
        if (!listView.isAttachedToWindow()) {
            return;
        }

        UiThread.post(new Runnable() {
            @Override
            public void run() {
                if (respType == RESP_ALLUSERS) {
                    // allUsers is cleared before the error check, so after an expired session it
                    // stays empty and reloadPending tells onOnlineChanged to load it again.
                    allUsers.clear();

                    synchronized (loading) {
                        loading = false;
                    }

                    if (!hasInfo && com.ralrerix.android.collaboration.core.CollaborationManager.getInstance()
                            .getCurrentSession().isAuthError(response)) {
                        // If session has expired, reload the user list after
                        // re-established because it's empty
                        reloadPending = true;
                        return;
                    }

                    reloadPending = false;

                    // Owner, then certifier, go first; getOwnerPosition and getCertifierPosition
                    // depend on this order.
                    if (hasCertifier) {
                        if (owner != null) {
                            allUsers.add(owner);
                        }

                        if (certifier != null) {
                            allUsers.add(certifier);
                        }

                        if (getHeaderPosition() >= 0 && data != null
                                && ((ArrayList<?>) data).size() > 0) {
                            allUsers.add(new User(null));
                        }
                    }

                    if (data != null) {
                        allUsers.addAll((ArrayList<User>) data);
                    }

                    // Only default mode shows allUsers directly; search mode rebuilds so loaded
                    // users move to the top of the results, and the other modes only keep the
                    // loaded list for later.
                    if (mode == MODE_DEFAULT) {
                        if (listener != null) {
                            listener.onEmpty(allUsers.size() == 0);
                        }

                        if (allUsers.size() > 0) {
                            switchMode(MODE_DEFAULT);
                        } else {
                            listView.showError(null);
                        }
                    } else if (mode == MODE_SEARCH) {
                        rebuildDisplayList();
                        notifyDataSetChanged();
                    }
                } else if (respType == RESP_FLATTEN_USERCOUNT) {
                    // New member counts change the group rows' text, but only search mode redraws
                    // at once.
                    if (data != null) {
                        updateMemberCounts((JSONObject) data);

                        if (mode == MODE_SEARCH) {
                            notifyDataSetChanged();
                        }
                    }
                } else if (respType == RESP_INVITE_OUTPUT) {
                    // The data of this response is the selected count passed to onItemsAdded.
                    if (listener != null && data != null) {
                        listener.onItemsAdded(null, (Integer) data);
                    }
                }
            }
        });
    }

    /*
     * Called with a page of search results
     */
    @Override
    public void onUsersLoaded(boolean withInfo, boolean isGroup,
            ArrayList<?> items, int scrollPosition, InfrastructureException e) {
        // Pages that arrive after leaving search mode are dropped, and a failed page shows the
        // error view.
        if (mode == MODE_SEARCH) {
            if (withInfo) {
                synchronized (this) {
                    addUsers(items, isGroup, scrollPosition);

                    if (withInfo && !isGroup && items != null) {
                        int count = items.size();
                    }
                }
            } else {
                listView.showError(e);
            }
        }
    }

    @Override
    public void onGroupsLoaded(boolean withInfo, ArrayList<?>[] listArray,
            InfrastructureException e) {
        if (!listView.isAttachedToWindow()) {
            return;
        }

        // On success the list scrolls to the top before setUsers replaces all results and rebuilds
        // the search view.
        if (mode == MODE_SEARCH) {
            if (withInfo) {
                synchronized (this) {
                    listView.scrollToTop();
                    this.setUsers(listArray);
                }
            } else {
                listView.showError(e);
            }
        }
    }

    /**
     * Called when the member count view of a group is clicked, expands or
     * collapses the group
     */
    public synchronized void onItemClick(View view, UserGroup group) {
        boolean showUser = false;

        if (isGroupExpanded(group)) {
            if (searchable && limitReached && view instanceof TextView
                    && ((TextView) view).getText().toString()
                            .equals(MstrApplication.getInstance().getAppContext()
                                    .getString(capitalDoneRes))
                    && listener != null) {
                int count = getSelectedCount();
                List<User> selected = new ArrayList<>();

                if (isGroupSelected(group)) {
                    selected.add(group);
                } else {
                    selected = getChildren(group);
                }

                listener.onItemsAdded(selected, count);
                return;
            }

            collapseGroup(group);
        } else {
            ArrayList<UserGroup> list = getListForMode();

            // leave only one expanded group at a time
            for (int i = list == null ? -1 : list.size() - 1; i >= 0; i--) {
                collapseGroup(list.get(i));
            }

            // showUser is true when the tapped text is the plain user icon, which bindGroupView
            // shows for a collapsed group when inviting is not allowed.
            showUser = view instanceof TextView && view.getContext().getString(R.string.user_icon)
                    .equals(((TextView) view).getText().toString());

            // Members are resolved first when they are unknown but the group has some, or when the
            // plain icon was tapped on a group not yet loaded; the && terms bind before the ||.
            if (group.getMembers() == null && group.getTotalMemberCount() > 0
                    || showUser && !group.isLoaded()) {
                pendingGroup = group;
                final boolean isUser = showUser;
                LibraryCache.getInstance()
                        .getState(MstrApplication.getInstance().getServerInfo())
                        .resolveGroup(pendingGroup,
                                new SessionUtils.UserLoadListener() {
                                    @Override
                                    public void onUserLoaded(User user) {
                                        // Expands only when the resolved object is still the
                                        // pending group, since a collapse or a click on another
                                        // group clears or replaces it meanwhile.
                                        if (user == pendingGroup) {
                                            expandGroup(pendingGroup, isUser);
                                            pendingGroup = null;
                                        }

                                    }
                                });
            } else {
                expandGroup(group, showUser);
            }
        }

        // The group row and its header are refreshed on every path; in the background case
        // expandGroup refreshes them again once members arrive.
        notifyItemChanged(displayItems.indexOf(group));
        refreshGroupHeader(group);
    }

    /**
     * Inserts the group's member rows right after the group and records it as expanded in the
     * current mode. Example: a group at row 3 with 4 members inserts rows 4 to 7, and i - pos - 1
     * = 8 - 3 - 1 = 4 rows are reported.
     */
    public synchronized void expandGroup(UserGroup group, boolean add) {
        ArrayList<User> members = group == null ? null : group.getMembers();
        boolean unresolved = members == null || members.size() == 0;

        // Nothing happens outside the three display modes, for an already expanded group, or for a
        // group without members unless add is set.
        if (getListForMode() != null && !isGroupExpanded(group) && (!unresolved || add)) {
            int pos = displayItems.indexOf(group);
            int i = pos + 1;
            // Insert unresolved group members
            // nullUser is the flag that indicates unresolved group info
            if (unresolved) {
                // A group without loaded members gets one placeholder member row, tied to the
                // group so that isChildAt treats it as a member row and collapseGroup removes it.
                User nullUser = new User(null);
                nullUser.setGroup(group);
                displayItems.add(i++, nullUser);
            } else {
                // Insert group member views
                for (User u : group.getMembers()) {
                    displayItems.add(i++, u);
                }
            }

            // Notify the member views have been inserted
            notifyItemRangeInserted(pos + 1, i - pos - 1);
            // Notify the group view that its header content has changed
            notifyItemChanged(pos);
            ArrayList<UserGroup> expandedGroups = getListForMode();

            if (!expandedGroups.contains(group)) {
                expandedGroups.add(group);
            }
        }
    }

    /**
     * Compares by isSameUser against checkedGroups, so another object for the same group also
     * counts as checked.
     */
    public boolean isGroupSelected(UserGroup group) {
        return group != null && hasMatchingChildren(group, checkedGroups);
    }

    public boolean isGroupExpanded(UserGroup group) {
        if (group == null) {
            return false;
        }

        // Expansion is tracked per mode, so a group expanded in search mode is not expanded in
        // default mode.
        ArrayList<UserGroup> expandedGroups = getListForMode();

        return expandedGroups != null && expandedGroups.contains(group);
    }

    /**
     * True when any shown row is checked, or when any shown group has a checked member even if the
     * member's row is not shown.
     */
    public boolean hasPartialSelection() {
        for (User user : displayItems) {
            if (checkedUsers.contains(user) || checkedGroups.contains(user)) {
                return true;
            }

            if (user instanceof UserGroup) {
                UserGroup group = (UserGroup) user;
                ArrayList<User> members = group.getMembers();

                if (members == null || members.size() <= 0) {
                    continue;
                }

                for (User u : members) {
                    if (checkedUsers.contains(u)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Entry point for row and checkbox taps. After the change, filtered mode falls back to default
     * when nothing is left checked. A non-searchable adapter with a selection checks the
     * invitation with the server; otherwise checking an item whose row has no selectable checkbox
     * reports it at once through onItemsAdded.
     */
    public void selectItem(User item, boolean checked) {
        if (item instanceof UserGroup) {
            setGroupSelected((UserGroup) item, checked);
        } else {
            setItemSelected(item, checked);
        }

        int count = getSelectedCount();

        if (count == 0 && mode == MODE_FILTERED) {
            // Leave the selected list when the last user is deselected
            switchMode(MODE_DEFAULT);
        }

        if (count > 0 && !searchable) {
            // check the invitation with the server
            controller.checkInvitation(
                    new DossierDisplayInfo(dossier, null),
                    getSelectedUsers(), getSelectedGroups());
        } else {
            if (checked && !isSelectable(displayItems.indexOf(item))
                    && listener != null) {
                ArrayList<User> selected = new ArrayList<>();
                selected.add(item);
                listener.onItemsAdded(selected, count);
            }
        }
    }

    /**
     * Check or uncheck a single user
     */
    private void setItemSelected(User item, boolean selected) {
        // The row is found before any removal so notifyItemRemoved gets the old position.
        int pos = displayItems.indexOf(item);
        boolean isChild = isChildAt(displayItems.indexOf(item));

        if (selected) {
            if (!checkedUsers.contains(item)) {
                checkedUsers.add(item);
            }

            UserGroup group = item.getGroup();

            // The group is checked once all its members are checked
            if (isChild && getChildCount(group) == group.getTotalMemberCount()) {
                setGroupSelected(group, true);
            } else {
                refreshParentHeader(item);
            }
        } else {
            checkedUsers.remove(item);

            // In filtered mode the row is removed, and every entry for the same user goes from
            // checkedUsers, since that list may hold repeats.
            if (mode == MODE_FILTERED) {
                displayItems.remove(item);
                removeMatching(item, checkedUsers);
                notifyItemRemoved(pos);
            } else {
                // In the other modes, a checked parent group is replaced by its remaining members.
                unselectGroupParent(item);

                if (isChild) {
                    refreshParentHeader(item);
                }
            }
        }
    }

    /**
     * Replace a checked parent group by its other members when one of its
     * members is unchecked
     */
    private void unselectGroupParent(User user) {
        UserGroup group = user == null ? null : user.getGroup();

        if (!checkedGroups.contains(group)) {
            return;
        }

        synchronized (checkedUsers) {
            ArrayList<User> members = group.getMembers();

            if (members != null) {
                for (int i = 0; i < members.size(); i++) {
                    User member = members.get(i);

                    if (member == user) {
                        continue;
                    }

                    if (!checkedUsers.contains(member)) {
                        checkedUsers.add(member);
                    }
                }
            }
        }

        synchronized (checkedGroups) {
            checkedGroups.remove(group);
        }

        refreshParentHeader(user);
    }

    /**
     * A group is selected when it is checked; a user is selected when its group is checked or a
     * checked entry matches it under the same group.
     */
    private boolean isItemSelected(User item) {
        if (item == null) {
            return false;
        } else {
            return item instanceof UserGroup ? isGroupSelected((UserGroup) item)
                    : isParentSelected(item) || hasSelectedChild(item);
        }
    }

    /**
     * Finds a checked entry for the same user whose group matches the item's group, both absent or
     * the same by isSameUser; so a user checked as a member of one group does not show as checked
     * at top level or under another group.
     */
    private boolean hasSelectedChild(User item) {
        if (item == null) {
            return false;
        }

        ArrayList<User> children = filterChildren(item, checkedUsers);

        if (children != null) {
            UserGroup parent = item.getGroup();

            for (int i = 0; i < children.size(); i++) {
                UserGroup child = children.get(i).getGroup();

                if (parent == null && child == null
                        || (parent != null && parent.isSameUser(child))) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * A group row never counts as having a selected parent, and neither does a user without a
     * group.
     */
    private boolean isParentSelected(User item) {
        if (item == null || item instanceof UserGroup) {
            return false;
        }

        UserGroup group = item.getGroup();

        if (group == null) {
            return false;
        }

        return hasMatchingChildren(group, checkedGroups);
    }

    /**
     * Uncheck the members of the group and refresh its views
     */
    private void clearCheckedMembers(UserGroup group) {
        // Groups without loaded members have nothing to uncheck and no member rows to redraw.
        ArrayList<User> members = group == null ? null : group.getMembers();

        if (members == null || members.size() == 0) {
            return;
        } else {
            synchronized (checkedUsers) {
                // Only the members found checked by getChildren are removed from checkedUsers.
                ArrayList<User> children = getChildren(group);
                if (children != null) {
                    checkedUsers.removeAll(children);
                }
            }

            int pos = displayItems.indexOf(group);

            // An expanded group redraws its own row and one row per member, starting at the
            // group's row.
            if (isGroupExpanded(group)) {
                notifyItemRangeChanged(pos, group.getMemberCount() + 1);
            }
        }
    }

    /**
     * Removes the consecutive rows after the group whose group is this same object, stopping at
     * the first other row, so a placeholder member row is removed too. Example: a group at row 2
     * with 3 member rows removes rows 3 to 5 and reports notifyItemRangeRemoved(3, 3).
     */
    private synchronized void collapseGroup(UserGroup group) {
        if (isGroupExpanded(group) && group != null) {
            int pos = displayItems.indexOf(group);
            int size = 0;

            while (displayItems.size() > (pos + 1)) {
                User parentObj = displayItems.get(pos + 1).getGroup();
                // This item is not member of this group
                if (group != parentObj) {
                    break;
                }

                size++;
                displayItems.remove(pos + 1);
            }

            notifyItemRangeRemoved(pos + 1, size);
            notifyItemChanged(pos);
            getListForMode().remove(group);

            // Clearing the pending group makes a late member resolve for it do nothing.
            if (group == pendingGroup) {
                pendingGroup = null;
            }

            listView.hideHeaderIfMatch(group);
        }
    }

    /**
     * Update the header of an expanded group to show correct selection state
     */
    private void refreshGroupHeader(UserGroup item) {
        // Only an expanded group has a floating header in the list view that needs redrawing.
        if (item != null && isGroupExpanded(item)) {
            listView.refreshFakeHeader(item);
        }
    }

    /**
     * Refresh the group view of the user's group
     */
    private void refreshParentHeader(User item) {
        // Redraws the row of the user's group and, if expanded, its header; a user without a group
        // is skipped.
        if (item != null && item.getGroup() != null) {
            UserGroup group = item.getGroup();
            notifyItemChanged(displayItems.indexOf(group));
            refreshGroupHeader(group);
        }
    }

    /**
     * A position out of range is never selectable. A non-searchable adapter makes every row
     * selectable; a searchable one only once the limit is reached, and then only for an expanded
     * group with members or a member row. Example: with the limit reached, a collapsed group gives
     * false and a member row under an expanded group gives true.
     */
    private boolean isSelectable(int position) {
        int size = displayItems == null ? 0 : displayItems.size();

        if (position < 0 || position >= size) {
            return false;
        }

        boolean isGroup = displayItems.get(position) instanceof UserGroup;
        boolean hasMembers = isGroup && ((UserGroup) displayItems.get(
                position)).getTotalMemberCount() > 0;

        return !searchable || limitReached && (hasMembers && isGroupExpanded(
                (UserGroup) displayItems.get(position)) || isChildAt(position));
    }

    /**
     * Remove the entries of the list that match the user
     */
    private void removeMatching(User user, ArrayList<User> list) {
        // The index steps back after each removal so the entry moved into the freed slot is also
        // checked.
        if (user != null && list != null) {
            for (int i = 0; i < list.size(); i++) {
                User l = list.get(i);

                if (l.isSameUser(user)) {
                    list.remove(i--);
                }
            }
        }
    }

    /**
     * Configure the view with data from user/group.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int
            position) {
        // Positions past the end and placeholder or divider holders have nothing to bind.
        if (position >= displayItems.size() || (
                holder instanceof EmptyViewHolder)) {
            return;
        }

        final UserItemHolder uHolder = (UserItemHolder) holder;
        final int oPos = getOwnerPosition();
        final int cPos = getCertifierPosition();
        // The owner and certifier marks depend on row positions, which are non-negative only in
        // default mode.
        boolean isOwner = position == oPos;
        boolean isCertifier = position == cPos;

        if (isOwner || isCertifier) {
            uHolder.markIcon.setVisibility(View.VISIBLE);
            uHolder.markIcon.setText(uHolder.itemView.getContext().getString(
                    isOwner ? R.string.owner_icon : R.string.icon_certified));
        } else if (uHolder.markIcon != null) {
            uHolder.markIcon.setVisibility(View.GONE);
        }

        User item = displayItems.get(position);
        boolean isGroup = item instanceof UserGroup;
        // The group image view is absent in some layouts, so it is only touched when present.
        if (uHolder.groupProfileImage != null) {
            uHolder.groupProfileImage.setVisibility(isGroup ? View.VISIBLE : View.GONE);

            if (isGroup) {
                uHolder.groupProfileImage.setBackground(null);
            }
        }

        uHolder.user = item;

        uHolder.profileText.setVisibility(isGroup ? View.GONE : View.VISIBLE);

        uHolder.profileImage.setVisibility(View.INVISIBLE);

        if (!isGroup) {
            uHolder.profileText.setTextColor(Color.WHITE);
            uHolder.profileText.setText(item.getInitials());
            SessionUtils.loadProfileImage(
                    MstrApplication.getInstance().getServerInfo(), item, uHolder);

            // In search mode the user name has the matched text highlighted in the search color.
            if (mode == MODE_SEARCH) {
                StyleUtils.highlightMatches(uHolder.userName,
                        item.getAbbreviation(), searchText,
                        MstrApplication.getInstance().getResources().getColor(R.color.dossier_library_search_matched_text_color));
            } else {
                uHolder.userName.setText(item.getAbbreviation());
            }
        }

        if (!isGroup) {
            uHolder.fullName.setMaxLines(1);
            uHolder.userName.setVisibility(View.VISIBLE);
        } else {
            uHolder.fullName.setMaxLines(2);
            uHolder.userName.setVisibility(View.GONE);
        }

        // Owner and certifier rows get their role label in parentheses right after the display
        // name, with no space between them.
        String fullName = isOwner || isCertifier ? item.getDisplayName()
                + "("
                + uHolder.itemView
                .getContext()
                .getString(isOwner ? R.string.OWNER : R.string.CERTIFIER)
                + ")" : item.getDisplayName();
        if (mode == MODE_SEARCH) {
            StyleUtils.highlightMatches(uHolder.fullName, fullName,
                    searchText,
                    MstrApplication.getInstance().getResources().getColor(R.color.dossier_library_search_matched_text_color));
        } else {
            uHolder.fullName.setText(fullName);
        }

        // Update group information
        if (isGroup && uHolder.numInGroup != null) {
            bindGroupView(holder.itemView, (UserGroup) item, false);
        } else {
            if (uHolder.numInGroup != null) {
                uHolder.numInGroup.setVisibility(View.GONE);

                if (uHolder.indeterminateView != null) {
                    uHolder.indeterminateView.setVisibility(View.GONE);
                }
            }
        }

        // The click reads the holder's current user rather than the item bound here, so a recycled
        // holder acts on what it now shows. The checkbox is set to the opposite of the current
        // state before selectItem applies it.
        View.OnClickListener selectListener = new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                User item = uHolder.user;
                boolean flip = isItemSelected(item);
                uHolder.selectedCheckBox.setChecked(!flip);
                selectItem(item, !flip);
            }
        };

        uHolder.rootView.setOnClickListener(selectListener);

        // Update user/group selection state
        boolean selectable = isSelectable(position);
        uHolder.selectedCheckBox.setVisibility(selectable ? View.VISIBLE : View.GONE);

        if (selectable) {
            boolean selected = isItemSelected(item);
            uHolder.selectedCheckBox.setChecked(selected);

            // The checkbox stays visible but is disabled and faded for groups with no members, and
            // in filtered mode for users whose group is checked.
            if (isGroup && ((UserGroup) item).getTotalMemberCount() == 0
                    || mode == MODE_FILTERED && isParentSelected(item)) {
                uHolder.selectedCheckBox.setEnabled(false);
                uHolder.selectedCheckBox.setAlpha(0.3f);
            } else {
                uHolder.selectedCheckBox.setEnabled(true);
                uHolder.selectedCheckBox.setAlpha(1);
            }

            uHolder.selectedCheckBox.setOnClickListener(selectListener);
        }

        // Taps on a group's count view toggle expansion through onItemClick.
        if (isGroup) {
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClick(v, (UserGroup) uHolder.user);
                }

            };
            uHolder.numInGroup.setOnClickListener(listener);
        }
    }

    /**
     * Refresh the group information
     */
    public void bindGroupView(View view, UserGroup group, boolean portrait) {
        if (view == null || group == null) {
            return;
        }

        if (portrait) {
            TextView name = (TextView) view.findViewById(
                    R.id.user_full_name);

            if (mode == MODE_SEARCH) {
                StyleUtils.highlightMatches(name, group.getDisplayName(),
                        searchText,
                        MstrApplication.getInstance()
                                .getResources()
                                .getColor(R.color.dossier_library_search_matched_text_color));
            } else {
                name.setText(group.getDisplayName());
            }
        }

        View loading = view.findViewById(R.id.user_indeterminate);

        if (loading != null) {
            loading.setVisibility(View.GONE);
        }

        boolean hasLimit = isSelectionLimited();
        TextView groupInfo = (TextView) view.findViewById(R.id.user_num_in_group);

        if (groupInfo != null) {
            groupInfo.setVisibility(View.VISIBLE);

            if (hasLimit) {
                // Move the member count to the right edge of the parent
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) groupInfo.getLayoutParams();
                params.removeRule(RelativeLayout.LEFT_OF);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }

            // The checkbox is shown only when the group's row is selectable, and its state is
            // corrected below for a partial selection.
            CheckBox box = (CheckBox) view.findViewById(R.id.user_selected);

            int listPos = displayItems.indexOf(group);
            boolean visible = isSelectable(listPos);
            box.setVisibility(visible ? View.VISIBLE : View.GONE);
            boolean groupSelected = isItemSelected((User) group);
            box.setChecked(groupSelected);

            int totalCount = group.getTotalMemberCount();
            boolean canInvite = InviteUserController.canInviteUsers();
            // A checked group counts all its members; otherwise only its checked members count.
            // Example: a group of 10 with 3 checked members shows the some_out_of_max text with 3
            // and 10, shows the indeterminate view and unchecks the box; with all 10 checked the
            // box is checked.
            int selectCount = groupSelected ? totalCount
                    : getChildCount(group);
            boolean groupExpanded = isGroupExpanded(group);
            String info;

            if (selectCount > 0 && !hasLimit) {
                if (limitReached && searchable) {
                    info = MstrApplication.getInstance().getString(capitalDoneRes);
                } else {
                    info = MstrApplication.getInstance().getString(
                            R.string.some_out_of_max, selectCount,
                            totalCount);

                    if (selectCount < totalCount) {
                        loading.setVisibility(View.VISIBLE);
                        box.setChecked(false);
                    } else {
                        box.setChecked(true);
                    }
                }
            } else {
                // With nothing checked, or while the selection is limited, the text is the member
                // count with an icon when inviting is allowed, or the icon alone otherwise; an
                // expanded group uses the up-icon variant.
                info = canInvite ? String
                        .format(MstrApplication.getInstance().getApplicationContext().getString(
                                groupExpanded ? R.string.num_up_icon
                                        : R.string.num_user_icon),
                                totalCount) : (MstrApplication.getInstance().getApplicationContext()
                        .getString(groupExpanded ? R.string.up_icon
                                : R.string.user_icon));
            }

            // An empty group is shown in the hint color when inviting is allowed.
            groupInfo.setTextColor(MstrApplication.getInstance().getResources().getColor(
                    totalCount <= 0 && canInvite ? R.color.color_hint : R.color.color_primary_theme));
            groupInfo.setText(info);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // A row not under an expanded group uses the top-level layout; a member row with an empty
        // user id uses the placeholder layout.
        return position == getHeaderPosition() ?
                ITEM_TYPE_DIVIDER : !isChildAt(
                position) ? ITEM_TYPE_HEADER :
                TextUtils.isEmpty(
                        displayItems.get(position)
                                .getUserId()) ? ITEM_TYPE_FAKEUSER
                        : ITEM_TYPE_USER;
    }

    @Override
    public int getItemCount() {
        return displayItems.size();
    }

    /**
     * Create the view holder for the given view type.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(
            ViewGroup parent, int viewType) {
        // Divider and placeholder rows get an EmptyViewHolder, which onBindViewHolder skips;
        // top-level rows and member rows get different layouts for the same holder type.
        if (viewType == ITEM_TYPE_DIVIDER
                || viewType == ITEM_TYPE_FAKEUSER) {
            boolean isDivide = viewType == ITEM_TYPE_DIVIDER;

            View view = LayoutInflater.from(parent.getContext()).inflate(
                    isDivide ? R.layout.user_content_divider_view
                            : R.layout.no_user_in_group_view, parent, false);
            return new EmptyViewHolder(view);
        } else {
            int layoutId = viewType == ITEM_TYPE_HEADER ?
                    R.layout.user_info_view : R.layout.user_in_group_view;
            View view = LayoutInflater.from(parent.getContext()).inflate(layoutId,
                    parent, false);
            return new UserItemHolder(view);
        }
    }

    /**
     * Registers the adapter for connection events only while the list view is attached, so
     * onOnlineChanged arrives only while the list is on screen.
     */
    public void setListView(DossierUserListView listView) {
        this.listView = listView;

        if (listView != null) {
            listView.addOnAttachStateChangeListener(
                    new View.OnAttachStateChangeListener() {

                        @Override
                        public void onViewAttachedToWindow(View arg0) {
                            CollaborationManager.getInstance().addListener(UserListAdapter.this);
                        }

                        @Override
                        public void onViewDetachedFromWindow(View arg0) {
                            CollaborationManager.getInstance()
                                    .removeListener(UserListAdapter.this);
                        }


                    });
        }
    }

    /**
     * Send the invitation for the checked users
     */
    public boolean inviteUsers(InviteUserController.ResultCallback callback) {
        // Distinct checked users first, then whole checked groups; the controller's result is
        // returned as is.
        ArrayList<User> list = new ArrayList<>();
        ArrayList<User> users = getSelectedUsers();
        ArrayList<UserGroup> groups = getSelectedGroups();

        if (users != null) {
            list.addAll(users);
        }

        if (groups != null) {
            list.addAll(groups);
        }

        return controller.sendInvite(new DossierDisplayInfo(dossier, null),
                list, null, null, callback);
    }

    @Override
    public void onTopReached(int edge) {
        // The edge value is passed on so the list view can show the matching floating header.
        listView.bindHeader(edge);
    }

    @Override
    public void onBottomReached(int state) {
    }

    @Override
    public void onFirstVisibleChanged(int position) {
    }

    @Override
    public void onOnlineChanged(boolean established) {
        // Reloads only when the connection is back and an earlier all-users load failed on an
        // expired session. The flag is cleared in every case, so a change that does not establish
        // the connection also drops a pending reload.
        if (established && reloadPending) {
            loadRecentUsers(true);
        }

        reloadPending = false;
    }

    @Override
    public void onReconnected() {
    }

    @Override
    public void onReconnecting() {
    }

    @Override
    public void onTimeOut() {
    }

    @Override
    public void onResetChanged(boolean connected) {
    }

    /**
     * Events the hosting screen receives: load start, refresh of results, empty state, mode and
     * selection changes, and items reported as added with the selected count.
     */
    public interface UserListListener {
        void onLoadStart();

        void onRefreshed();

        void onEmpty(boolean empty);

        void onCountChanged(int mode, boolean hasSelection);

        void onItemsAdded(List<User> added, int selectedCount);
    }

    /**
     * Rows are not refreshed here; the new value shows on the next bind.
     */
    public void setLimitReached(boolean limitReached) {
        this.limitReached = limitReached;
    }

}
