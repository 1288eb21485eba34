/*
 * Drives dossier sharing: searching for users and groups, sending invitations, and asking for
 * most-used recipients and flattened group sizes. Searches run as request tasks kept in a list, so
 * a new search can cancel older ones, and their results are routed by task class to a
 * SearchResultListener. An invitation takes one of two paths. When canInviteUsers holds, it goes
 * through the collaboration service with users and groups split apart; otherwise it goes as a
 * comment request that carries share and mobile links. Collaboration replies return through
 * onResponse, which maps the operation name to a numeric request type and reports it to the
 * InviteCallback.
 */
package com.ralrerix.android.cache;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.collaboration.CollaborationClient;
import com.ralrerix.android.collaboration.core.CollaborationManager;
import com.ralrerix.android.request.BaseRequestTask;
import com.ralrerix.android.request.CommentRequest;
import com.ralrerix.android.request.EmptyRequest;
import com.ralrerix.android.request.ObjectListRequest;
import com.ralrerix.android.request.ObjectSearchRequest;
import com.ralrerix.android.request.ObjectSearchTask;
import com.ralrerix.android.request.RequestListener;
import com.ralrerix.android.adapters.UserListAdapter;
import com.ralrerix.android.dossier.model.DossierDisplayInfo;
import com.ralrerix.android.dossier.model.DossierNames;
import com.ralrerix.android.dossier.model.EmbeddedBookmark;
import com.ralrerix.android.dossier.model.User;
import com.ralrerix.android.dossier.model.UserGroup;
import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.infrastructure.LoginManager;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.utils.PrivilegeManager;
import com.ralrerix.android.utils.logging.MSTRLogFeature;
import com.ralrerix.android.utils.logging.MSTRLogInclude;
import com.ralrerix.android.utils.logging.MstrLog;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@MSTRLogInclude(tag = MSTRLogFeature.ShareDossier)
public class InviteUserController implements RequestListener, CollaborationClient.ResponseCallback {
    /**
     * Search tasks still in flight. Each is added once started and removed when it succeeds, fails
     * or ends, so searchUsers can cancel whatever is pending.
     */
    private List<BaseRequestTask> tasks = new ArrayList();
    private String dossierName;
    private SearchResultListener searchListener;
    /**
     * Receives collaboration replies from onResponse and the early-exit results of
     * loadMostUsedRecipients and queryFlattenedUserCount; it stays unset unless setCallback is
     * called.
     */
    InviteCallback callback;

    public InviteUserController(String dossierName) {
        this.dossierName = dossierName;
    }

    /**
     * Returns true when collaboration was already paused or has just been started. Only when it is
     * neither paused nor active for the login server does it mark the cache-package manager paused
     * and ask the core manager to start. A true result therefore means the service is not yet
     * ready for requests, which is how loadMostUsedRecipients treats it.
     */
    public static boolean ensureCollaboration() {
        boolean pausedNow = com.ralrerix.android.cache.CollaborationManager.getInstance().isPaused();
        if (!pausedNow && !CollaborationManager.getInstance().isActive(LoginManager.getInstance().getServer())) {
            com.ralrerix.android.cache.CollaborationManager.getInstance().setPaused(true);
            CollaborationManager.getInstance().startCollaboration(LoginManager.getInstance().getServer());
            pausedNow = true;
        }
        return pausedNow;
    }

    /**
     * True only when server info exists and reports isIServerVersion11_3; both sendNewInvitation
     * and the embedded block of buildInviteJson depend on it.
     */
    public static boolean hasActiveDossier() {
        ServerConnection server = MstrApplication.getInstance().getServerInfo();
        return ((server != null) && server.isIServerVersion11_3());
    }

    /**
     * True only when all of these hold: a server is known, the core manager reports it active,
     * needsServerSetup is true for it, and the cache-package manager has no pending reset and is
     * connectable. The setup flag is narrowed in steps, so each later check matters only if the
     * earlier ones passed.
     */
    public static boolean canInviteUsers() {
        ServerConnection server = MstrApplication.getInstance().getServerInfo();
        boolean isSetupRequired = CollaborationManager.getInstance().needsServerSetup(server);
        isSetupRequired = isSetupRequired && !com.ralrerix.android.cache.CollaborationManager.getInstance().isResetPending();
        isSetupRequired = isSetupRequired && com.ralrerix.android.cache.CollaborationManager.getInstance().isConnectable();
        return server != null && (CollaborationManager.getInstance().isActive(server) && isSetupRequired);
    }

    public void setCallback(InviteCallback callback) {
        this.callback = callback;
    }

    public void setSearchListener(SearchResultListener listener) {
        this.searchListener = listener;
    }

    /**
     * Each new search cancels all outstanding ones, so results from an earlier query are dropped
     * rather than delivered after newer ones. A cancelled task leaves the list as it ends, so a copy is walked.
     */
    public void searchUsers(long type, String name) {
        for (BaseRequestTask task : new ArrayList<>(this.tasks)) {
            task.cancel();
        }

        // The server's web version picks the request class, and onRequestSucceeded and
        // onRequestFailed tell the results apart by the task's class.
        BaseRequestTask task;
        if (MstrApplication.getInstance().getServerInfo().isWebVersion11_0()) {
            task = new ObjectSearchRequest(name);
        } else {
            task = new ObjectListRequest(name);
        }

        // The controller itself listens, so results arrive in onRequestSucceeded or
        // onRequestFailed and the task leaves the list in onRequestEnd.
        task.setListener(this);
        task.setRunOnMainThread(true);
        task.executeParallel();
        this.tasks.add(task);
    }

    @Override
    public void onRequestStart(BaseRequestTask task) {
    }

    @Override
    public void onRequestProgress(BaseRequestTask task, long progress, long total) {
    }

    @Override
    public void onRequestEnd(BaseRequestTask task) {
        // Removing the task here and again in the success and failure handlers does no harm, since
        // List.remove returns false for a task that is already gone.
        this.tasks.remove(task);
    }

    /**
     * Sends the invitation to the given users as a comment request. It returns false without
     * sending when hasActiveDossier is false, the dossier info is null or users is empty. A true
     * result only means the request was started; the outcome reaches the callback, if any, as
     * (true, result) or (false, exception).
     */
    private boolean sendNewInvitation(DossierDisplayInfo dossierInfo, ArrayList<User> users, List<EmbeddedBookmark> embeddedBookmarks, String message, final InviteUserController.ResultCallback callback) {
        if (hasActiveDossier() && dossierInfo != null && users != null && users.size() != 0) {
            int bmkCount = embeddedBookmarks == null ? 0 : embeddedBookmarks.size();
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put(CommentRequest.Companion.getDossierNameKey(), dossierInfo.getName());
            data.put(CommentRequest.Companion.getSenderNameKey(), SessionUtils.getActiveUser().getDisplayName());
            // The bookmark count sets the flags. With 0 bookmarks hasBookmark is false; with 1 it
            // is true and no count is sent; with 3 it is true and the multiple-bookmarks key
            // carries 3.
            data.put(CommentRequest.Companion.getHasBookmarkKey(), bmkCount > 0);
            if (bmkCount > 1) {
                data.put(CommentRequest.Companion.getMultipleBookmarksKey(), bmkCount);
            }

            data.put(CommentRequest.Companion.getMsgKey(), message);
            String shareLink = dossierInfo.getShareLink(embeddedBookmarks);
            data.put(CommentRequest.Companion.getShareLinkKey(), shareLink);
            // The mobile link is the share link wrapped by DossierNames.wrapUrl, with
            // "&mode=0&append=true" appended.
            data.put(CommentRequest.Companion.getMobileLinkKey(), this.buildSearchUrl(shareLink));
            BaseRequestTask task = new CommentRequest(users, data, true);
            task.setRunOnMainThread(true);
            // Without a callback no listener is attached, so the request's outcome is reported
            // nowhere.
            if (callback != null) {
                task.setListener(new BaseRequestTask.EmptyRequestListener() {
                    @Override
                    public void onRequestSucceeded(BaseRequestTask task, Object result) {
                        callback.onResult(true, result);
                    }

                    @Override
                    public void onRequestFailed(BaseRequestTask task, InfrastructureException e) {
                        callback.onResult(false, e);
                    }
                });
            }

            task.executeParallel();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sharing needs a server that does not require login and project privilege 263 checked for
     * dossierId on that server. It also needs either hasActiveDossier or canInviteUsers to be
     * true.
     */
    public static boolean isShareAllowed(ServerConnection server, String dossierId) {
        boolean shareDossierAllowed = !server.requiresLogin() && PrivilegeManager.getInstance().hasProjectPrivilege(server, dossierId, 263);
        return (hasActiveDossier() || canInviteUsers()) && shareDossierAllowed;
    }

    @Override
    public void onRequestSucceeded(BaseRequestTask task, Object result) {
        // The task is dropped from the list first, so a cancelled one is still forgotten; its
        // results are then discarded because a newer search replaced it.
        this.tasks.remove(task);
        if (task.isCancelled()) {
            return;
        }

        Gson converter = new Gson();
        String operation;
        ArrayList users;
        // A search task's result is a JSON string that Gson parses into a list of User. It is
        // reported as a paged list at the task's offset.
        if (task instanceof ObjectSearchTask) {
            operation = (String) result;
            Type type = (new TypeToken<ArrayList<User>>() {
            }).getType();
            users = (ArrayList) converter.fromJson(operation, type);
            searchListener.onUsersLoaded(true, false, users, ((ObjectSearchTask) task).getOffset(), null);
        } else if (task instanceof EmptyRequest) {
            users = (ArrayList) result;
            searchListener.onUsersLoaded(true, true, users, 0, null);
        } else if (task instanceof ObjectListRequest) {
            // This result is an array of lists, passed on whole. Only the sizes of its first two
            // entries are counted for the log: 3 and 5 entries give a count of 8, and a missing or
            // shorter array gives 0.
            ArrayList[] groupAndUsers = (ArrayList[]) result;
            searchListener.onGroupsLoaded(true, groupAndUsers, null);
            int searchResultCount = 0;
            if (groupAndUsers != null && groupAndUsers.length >= 2) {
                searchResultCount = (groupAndUsers[0] != null ? groupAndUsers[0].size() : 0) + (groupAndUsers[1] != null ? groupAndUsers[1].size() : 0);
            }

            MstrLog.info("Searching users success, result count: " + searchResultCount);
        }

    }

    /**
     * Builds users from a reply's "results" array, returning null when the reply is null or empty
     * or has no such array. An entry of type "user" is looked up by id as a user in the library
     * cache's current state; any other type is looked up as a group. Entries that resolve to
     * nothing, have an empty display name or are not objects are skipped, so the list may be
     * shorter than the array.
     */
    private ArrayList<User> parseUsers(JSONObject json) {
        if (json != null && json.length() != 0) {
            JSONArray results = json.optJSONArray("results");
            if (results == null) {
                return null;
            } else {
                ArrayList<User> users = new ArrayList();

                for (int i = 0; i < results.length(); ++i) {
                    try {
                        JSONObject result = results.getJSONObject(i);
                        String id = result.optString("id");
                        String type = result.optString("type");
                        boolean supportFlattened = MstrApplication.getInstance().getServerInfo().isVersion11_3();
                        SessionUtils userInfo = LibraryCache.getInstance().getCurrentState();
                        User user;
                        if ("user".equals(type)) {
                            if (supportFlattened) {
                                user = userInfo.getUser(id);
                            } else {
                                user = userInfo.getUser(id);
                            }
                        } else if (supportFlattened) {
                            user = userInfo.getGroup(id, false);
                        } else {
                            user = userInfo.getGroup(id, false);
                        }

                        String name = user == null ? null : user.getDisplayName();
                        if (name != null && !name.isEmpty()) {
                            users.add(user);
                        }
                    } catch (JSONException e) {
                        MstrLog.ignoreThrowable(e);
                    }
                }

                return users;
            }
        } else {
            return null;
        }
    }

    @Override
    public void onRequestFailed(BaseRequestTask task, InfrastructureException e) {
        // Mirrors onRequestSucceeded: each request class reports failure to the same listener
        // method with a null list, keeping the simple-list flag and offset. The error is logged to
        // Logcat for every task.
        this.tasks.remove(task);
        if (task instanceof ObjectSearchTask) {
            searchListener.onUsersLoaded(false, false, null, ((ObjectSearchTask) task).getOffset(), e);
        } else if (task instanceof EmptyRequest) {
            searchListener.onUsersLoaded(false, true, null, 0, e);
        } else if (task instanceof ObjectListRequest) {
            searchListener.onGroupsLoaded(false, null, e);
            MstrLog.severe("Searching users failed: " + (e != null ? e.messageForEndUser : ""));
        }

        Log.e("InviteUserController", String.valueOf(e));
    }

    private String buildSearchUrl(String url) {
        return DossierNames.wrapUrl(url) + "&mode=0&append=true";
    }

    /**
     * Returns only the UserGroup members, in their original order. It returns null when users is
     * null or empty, and an empty list when none of them are groups.
     */
    private ArrayList<UserGroup> filterGroups(List<User> users) {
        if (users != null && users.size() != 0) {
            ArrayList<UserGroup> groups = new ArrayList();
            Iterator iterator = users.iterator();

            while (iterator.hasNext()) {
                User user = (User) iterator.next();
                if (user instanceof UserGroup) {
                    groups.add((UserGroup) user);
                }
            }

            return groups;
        } else {
            return null;
        }
    }

    /**
     * Returns false for a null or empty list, and otherwise removes duplicates first. When
     * collaboration invitations are possible, groups are taken out of that list and sent as a
     * separate id array. Otherwise the comment-request path gets the list exactly as passed in.
     * The return value only says whether a request was sent.
     */
    public boolean sendInvite(DossierDisplayInfo dossierInfo, ArrayList<User> users, List<EmbeddedBookmark> embeddedBookmarks, String message, InviteUserController.ResultCallback callback) {
        if (users != null && users.size() != 0) {
            ArrayList<User> modifiedUsers = UserListAdapter.removeDuplicates(users);
            if (canInviteUsers()) {
                ArrayList<UserGroup> groups = this.filterGroups(modifiedUsers);
                if (groups != null) {
                    modifiedUsers.removeAll(groups);
                }

                return this.sendInviteRequest(dossierInfo, modifiedUsers, groups, embeddedBookmarks, message, callback, false);
            } else {
                return this.sendNewInvitation(dossierInfo, users, embeddedBookmarks, message, callback);
            }
        } else {
            return false;
        }
    }

    /**
     * Checks canInviteUsers again and gives up when no invitation JSON can be built. With no
     * callback, the reply goes to this controller's onResponse and from there to the
     * InviteCallback; with a callback, the success flag and raw response go straight to it.
     */
    private boolean sendInviteRequest(DossierDisplayInfo dossierInfo, ArrayList<User> users, ArrayList<UserGroup> groups, List<EmbeddedBookmark> bookmarks, String message, InviteUserController.ResultCallback callback, boolean checkOnly) {
        if (!canInviteUsers()) {
            return false;
        } else {
            JSONObject data = this.buildInviteJson(dossierInfo, users, groups, bookmarks, message, checkOnly);
            if (data == null) {
                return false;
            } else {
                CollaborationClient.ResponseCallback responseCallback = callback == null ? this : new CollaborationClient.ResponseCallback() {
                    @Override
                    public void onResponse(boolean success, JSONObject response) {
                        callback.onResult(success, response);
                    }
                };
                CollaborationManager.getInstance().updateNotification(data, responseCallback);
                return true;
            }
        }
    }

    /**
     * Returns null for null dossier info or when users and groups are both empty. Otherwise both
     * id arrays are always present, even when one of them is empty.
     */
    private JSONObject buildInviteJson(DossierDisplayInfo dossierInfo, ArrayList<User> users, ArrayList<UserGroup> groups, List<EmbeddedBookmark> bookmarks, String message, boolean checkOnly) {
        if (dossierInfo == null) {
            return null;
        } else if ((users == null || users.size() == 0) && (groups == null || groups.size() == 0)) {
            return null;
        } else {
            JSONObject invitation = new JSONObject();

            try {
                invitation.put("name", dossierInfo.getName());
                // The resource id joins the project and dossier ids, so project "P1" and dossier
                // "D9" give "P1:D9".
                invitation.put("resourceId", dossierInfo.getProjectId() + ":" + dossierInfo.getId());
                ArrayList<String> userIdArray = new ArrayList();
                ArrayList<String> groupIdArray = new ArrayList();
                Iterator iterator;
                if (users != null) {
                    iterator = users.iterator();

                    while (iterator.hasNext()) {
                        User user = (User) iterator.next();
                        userIdArray.add(user.getUserId());
                    }
                }

                if (groups != null) {
                    iterator = groups.iterator();

                    while (iterator.hasNext()) {
                        UserGroup group = (UserGroup) iterator.next();
                        groupIdArray.add(group.getUserId());
                    }
                }

                invitation.put("groupIdArray", new JSONArray(groupIdArray));
                invitation.put("userIdArray", new JSONArray(userIdArray));
                // Requests with checkOnly set carry that flag and never the embedded block.
                if (checkOnly) {
                    invitation.put("checkOnly", true);
                }

                // The embedded block is added only for a real invite with hasActiveDossier true
                // and either a non-empty message or at least one bookmark. Each bookmark
                // contributes its id and name.
                boolean addBookmark = !TextUtils.isEmpty(message) || bookmarks != null && bookmarks.size() > 0;
                boolean supportEmbedded = !checkOnly && hasActiveDossier();
                if (supportEmbedded && addBookmark) {
                    JSONObject jsonEmbedded = new JSONObject();
                    if (!TextUtils.isEmpty(message)) {
                        jsonEmbedded.put("ebdMsg", message);
                    }

                    if (bookmarks != null && bookmarks.size() > 0) {
                        JSONArray jsonBookmarks = new JSONArray();
                        Iterator bookmarkIterator = bookmarks.iterator();

                        while (bookmarkIterator.hasNext()) {
                            EmbeddedBookmark bookmark = (EmbeddedBookmark) bookmarkIterator.next();
                            JSONObject jsonBookmark = new JSONObject();
                            jsonBookmark.put("ebdBmId", bookmark.getBookmarkId());
                            jsonBookmark.put("ebdBmName", bookmark.getName());
                            jsonBookmarks.put(jsonBookmark);
                        }

                        jsonEmbedded.put("ebdBookmarks", jsonBookmarks);
                    }

                    invitation.put("embedded", jsonEmbedded);
                }
            } catch (JSONException e) {
                // A JSON error is only logged, so the partly built invitation is still returned
                // and sent.
                MstrLog.ignoreThrowable(e);
            }

            return invitation;
        }
    }

    /**
     * Sends a checkOnly invitation with no message, bookmarks or callback, so its reply reaches
     * the InviteCallback through onResponse.
     */
    public void checkInvitation(DossierDisplayInfo dossierInfo, ArrayList<User> users, ArrayList<UserGroup> groups) {
        this.sendInviteRequest(dossierInfo, users, groups, null, null, null, true);
    }

    /**
     * Reports (false, null, 1, null) to the callback and sends nothing when the network is
     * unreachable, ensureCollaboration returns true, or canInviteUsers is false. Otherwise it asks
     * the collaboration service for up to 10 most-used recipients, and the reply returns through
     * onResponse.
     */
    public void loadMostUsedRecipients() {
        if (!MstrApplication.getInstance().isNetworkReachable() || ensureCollaboration() || !canInviteUsers()) {
            if (this.callback != null) {
                this.callback.onResult(false, null, 1, null);
            }
            return;
        }

        JSONObject request = new JSONObject();

        try {
            request.put("type", "recipient");
            request.put("subtype", "mostUsed");
            request.put("limit", 10);
        } catch (JSONException e) {
            MstrLog.ignoreThrowable(e);
        }

        CollaborationManager.getInstance().sendNotification(request, this);
    }

    /**
     * With a non-empty group list and invitations possible, it asks for flattened user counts by
     * group id. It sends only while the server is active; otherwise nothing is sent and no
     * callback fires. With no groups the callback gets success true and type 2, since there is
     * nothing to count; with groups but invitations not possible it gets success false.
     */
    public void queryFlattenedUserCount(ArrayList<UserGroup> groups) {
        if (groups != null && groups.size() != 0 && canInviteUsers()) {
            JSONObject data = new JSONObject();

            try {
                data.put("type", "flattenedUserCount");
                JSONArray groupIdArray = new JSONArray();

                for (int i = 0; i < groups.size(); ++i) {
                    groupIdArray.put((groups.get(i)).getUserId());
                }

                data.put("groupIdArray", groupIdArray);
            } catch (JSONException e) {
                MstrLog.ignoreThrowable(e);
            }

            if (CollaborationManager.getInstance().isActive(MstrApplication.getInstance().getServerInfo())) {
                CollaborationManager.getInstance().fetchNotifications(data, this);
            }

        } else {
            if (this.callback != null) {
                this.callback.onResult(groups == null || groups.size() == 0, null, 2, null);
            }

        }
    }

    @Override
    public void onResponse(boolean success, JSONObject response) {
        // A null response triggers no callback.
        if (response != null) {
            String operation = response.optString("operation");
            // 1: invitation query, 2: group query, 4: new invitation
            int operationType = 0;
            // Operation names other than these three leave the type at 0. A successful reply with
            // type 0 is ignored, but a failed one is still reported.
            if ("invitation.query".equals(operation)) {
                operationType = 1;
            } else if ("group.query".equals(operation)) {
                operationType = 2;
            } else if ("invitation.new".equals(operation)) {
                operationType = 4;
            }

            if (success) {
                switch (operationType) {
                    case 1:
                        if (this.callback != null) {
                            this.callback.onResult(true, this.parseUsers(response), operationType, response);
                        }

                        return;
                    case 2:
                        // Group replies are reported only when their type is "flattenedUserCount",
                        // and the payload sent is the "results" object.
                        String requestType = response.optString("type");
                        if ("flattenedUserCount".equals(requestType) && this.callback != null) {
                            this.callback.onResult(true, this.getResults(response), operationType, response);
                        }

                        return;
                    default:
                        break;
                    case 4:
                        // optInt yields 0 when "numUsers" is missing.
                        int count = response.optInt("numUsers");
                        if (this.callback != null) {
                            this.callback.onResult(true, count, operationType, response);
                        }
                }
            } else if (this.callback != null) {
                // Failures pass the type code and the raw response, with no parsed result.
                this.callback.onResult(false, null, operationType, response);
            }
        }

    }

    /**
     * Returns null for null or empty input, or when there is no "results" object.
     */
    private JSONObject getResults(JSONObject json) {
        if (json != null && json.length() != 0) {
            return json.optJSONObject("results");
        } else {
            return null;
        }
    }

    /**
     * Receives search results for searchUsers. isSimpleList is true only for EmptyRequest results,
     * and offset comes from the search task or is 0.
     */
    public interface SearchResultListener {
        void onUsersLoaded(boolean success, boolean isSimpleList, ArrayList<?> users, int offset, InfrastructureException error);

        void onGroupsLoaded(boolean success, ArrayList<?>[] groupsAndUsers, InfrastructureException error);
    }

    /**
     * On the comment path the result is the request's result or exception; on the collaboration
     * path it is the raw response.
     */
    public interface ResultCallback {
        void onResult(boolean success, Object result);
    }

    /**
     * requestType uses the codes set in onResponse. loadMostUsedRecipients and
     * queryFlattenedUserCount also send 1 and 2 directly when they stop early.
     */
    public interface InviteCallback {
        void onResult(boolean success, Object result, int requestType, JSONObject response);
    }
}
