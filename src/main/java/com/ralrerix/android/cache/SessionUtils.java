/*
 * Keeps per-server session state: the current user, caches of users and groups by id, and
 * previous-user records in shared preferences. Static helpers find an instance through
 * LibraryCache.getInstance().getState, and persistUserInfo writes every instance's current user
 * into one userInfoStore JSON string that restoreUserInfo reads back. getUser and getGroup put a
 * placeholder in the cache, start a parallel request that is handed that object, and return at
 * once, so names can still be missing. The async loaders run these on the task executor and answer
 * a UserLoadListener from onPostExecute on the main thread.
 */
package com.ralrerix.android.cache;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.collaboration.core.CollaborationManager;
import com.ralrerix.android.request.BaseRequestTask;
import com.ralrerix.android.request.DossierInfoTask2;
import com.ralrerix.android.request.DossierModelTask;
import com.ralrerix.android.request.RawResponseTask;
import com.ralrerix.android.request.RequestListener;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.dossier.model.User;
import com.ralrerix.android.dossier.model.UserGroup;
import com.ralrerix.android.infrastructure.ImageLoader2;
import com.ralrerix.android.infrastructure.ImageResource;
import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.infrastructure.LoginManager;
import com.ralrerix.android.infrastructure.RenderManager;
import com.ralrerix.android.infrastructure.SessionManager.SessionInfo;
import com.ralrerix.android.keyboard.TaskExecutor;
import com.ralrerix.android.keyboard.UiThread;
import com.ralrerix.android.utils.JsonUtils;
import com.ralrerix.android.utils.logging.MstrLog;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its RequestListener methods at the end are all empty; each request started here carries its own
 * listener instead.
 */
public class SessionUtils implements RequestListener {
    public boolean syncEnabled;
    /**
     * Replaced by setCurrentUser, but filled in place by loadCurrentUser's success callback when
     * already set, so holders of the old reference see the new fields.
     */
    private User currentUser;
    /**
     * Stays null when the constructor gets no key; the preference methods then read and write
     * nothing, while checkUserSwitch needs it set once a user switch is found.
     */
    private ServerConnection serverInfo;
    /**
     * Shared with background threads; putIfAbsent here decides which placeholder object every
     * caller of getUser receives.
     */
    private final ConcurrentHashMap<String, User> usersById = new ConcurrentHashMap<>();
    /**
     * Kept apart from usersById, so a group and a user with the same id do not replace each other.
     */
    private final ConcurrentHashMap<String, UserGroup> groupsById = new ConcurrentHashMap<>();
    /**
     * Ids of users or groups whose record had no abbreviation and no display name when their
     * request succeeded. getUser and getGroup blank their names and never request them again.
     * Additions synchronize on this list.
     */
    private final ArrayList<String> incompleteUserIds = new ArrayList<>();
    /**
     * Recomputed by each checkUserSwitch call and cleared by reset or clearRefreshNeeded.
     */
    private boolean refreshNeeded = false;
    /** Set by the login screen when the name typed is not the cached user's. */
    public boolean userChanged;
    /** Set when a shared link is being opened, so the library loads it once it is ready. */
    public boolean pendingLoad;

    /**
     * A null key leaves serverInfo unset until setServerInfo is called.
     */
    public SessionUtils(String serverKey) {
        if (serverKey != null) {
            this.serverInfo = ServerConnection.fromName(serverKey);
        }
    }
    
    /**
     * Null when LibraryCache holds no state for the application's active server.
     */
    public static User getActiveUser() {
        return getUserInfo(MstrApplication.getInstance().getServerInfo());
    }
    
    /**
     * These preferences are shared by all servers, so every key written here ends with the server
     * key.
     */
    private SharedPreferences getPreferences() {
		MstrApplication app = MstrApplication.getInstance();
    	return PreferenceManager.getDefaultSharedPreferences(app.getApplicationContext());
	}
    
    /**
     * Starts the request and returns currentUser as it is at that moment, which is null or stale
     * on a first load. On success the reply is loaded into the existing user object, cached by id,
     * passed to getUser so missing names get requested, saved through saveUser, and announced with
     * the action_user_info_ready local broadcast. A JSON error is logged and no broadcast is sent.
     */
    private User loadCurrentUser() {
        BaseRequestTask task = new RawResponseTask();
        task.setListener(new BaseRequestTask.EmptyRequestListener() {
            @Override
            public void onRequestSucceeded(BaseRequestTask task, Object resultObj) {
                try {
                    String resultStr = (String) resultObj;
                    JSONObject responseMap = JsonUtils.parseJson(resultStr);
                    if (currentUser == null) {
                        currentUser = new User(null);
                    }
                    currentUser.loadFromJson(responseMap);
                    usersById.put(currentUser.getUserId(), currentUser);
                    getUser(currentUser.getUserId());
                    saveUser(serverInfo, currentUser);
                    android.content.Intent intent = new Intent("action_user_info_ready");
                    LocalBroadcastManager.getInstance(MstrApplication.getInstance()).sendBroadcast(intent);
                } catch (JSONException e) {
                    MstrLog.ignoreThrowable(e);
                }
            }

            @Override
            public void onRequestFailed(BaseRequestTask task, InfrastructureException ex) {
                MstrLog.ignoreThrowable(ex);
            }
        });
        task.setEnabled(false);
        task.setServerInfo(serverInfo);
        task.executeParallel();
        return currentUser;
    }
    
    /**
     * Each key of the stored object names a LibraryCache state, and the user built from its value
     * becomes that state's current user through setCurrentUser. A JSON error stops the loop, so
     * entries after a bad one are not restored; a missing or empty store does nothing.
     */
    public static synchronized void restoreUserInfo() {
    	String userStoreString = MstrApplication.getInstance().getServerConnection().getValue("userInfoStore");
    	if (userStoreString != null && userStoreString.length() > 0) {
    		try {
    			JSONObject usersStore = new JSONObject(userStoreString);
				Iterator<String> keys = usersStore.keys();
				
				while (keys.hasNext()) {
					String key = keys.next();
					JSONObject userJson = usersStore.getJSONObject(key);
					if (userJson == null) continue;
					User user = new User(null);
					user.loadFromJson(userJson);
					LibraryCache.getInstance().getOrCreateState(key).setCurrentUser(user);
				}
    		} catch (JSONException e) {
				MstrLog.ignoreThrowable(e);
			}
    	}
    }
    
    /**
     * Rebuilds the whole store from every LibraryCache state on each call, skipping states with no
     * user or no JSON, so once logout clears one state its entry disappears. For example, state A
     * with a user and state B without one give a store holding only key A.
     */
    private static synchronized void persistUserInfo() {
    	ConcurrentHashMap<String, SessionUtils> stateCaches = LibraryCache.getInstance().getStates();
    	if (stateCaches != null) {
	    	try {
	    		Set<Map.Entry<String, SessionUtils>> entries = stateCaches.entrySet();
	    		JSONObject usersJson = new JSONObject();
	    		for (Map.Entry<String, SessionUtils> entry : entries) {
	    			SessionUtils su = entry.getValue();
	    			User u = su.getCurrentUserInfo();
	    			if (u == null) continue;
	    			JSONObject userJson = u.toJson();
	    			if (userJson == null) continue;
	    			usersJson.put(entry.getKey(), userJson);
	    		}
				MstrApplication.getInstance().getServerConnection().putValue("userInfoStore", usersJson.toString());
			} catch (JSONException e) {
				MstrLog.ignoreThrowable(e);
			}
    	}
    }
    
    /**
     * True only after the last checkUserSwitch invalidated the server configuration.
     */
    public boolean isRefreshNeeded() {
    	return this.refreshNeeded;
    }
    
    public void clearRefreshNeeded() {
    	this.refreshNeeded = false;
    }

    /** A new session starts: drops the cached users and groups, the blocked ids and the flags. */
    public void reset() {
        usersById.clear();
        groupsById.clear();
        // The list is a plain ArrayList, so clearing takes the same lock as trackIncompleteUser
        // and isIncompleteId. currentUser and serverInfo are kept across a reset.
        synchronized (incompleteUserIds) {
            incompleteUserIds.clear();
        }
        refreshNeeded = false;
        userChanged = false;
        pendingLoad = false;
    }
    
    /**
     * Compares the current user with the previousUserInServer record, stored as id, separator and
     * initial. A record without the separator gives only an id; one ending in the separator also
     * gives one part, because split drops trailing empty strings, so its initial stays null.
     * Returns at once when no current user is set.
     */
    public void checkUserSwitch() {
    	if (currentUser == null) return;
    	String currentUserId = currentUser.getUserId();
    	String currentUserInitial = currentUser.getAbbreviation();
    	
    	String previousInfo = getPreviousUser();
    	String previousUserId = null;
    	String previousUserInitial = null;
    	if (previousInfo != null) {
    		String [] parts = previousInfo.split("\u001e");
    		if (parts.length >= 1) {
    			previousUserId = parts[0];
    			if (parts.length == 2) {
    				previousUserInitial = parts[1];
    			}
    		}
    	}
    	
    	// A missing stored record or a missing id counts as a switch, so the first login also
    	// updates the server token.
    	if (previousUserId == null || currentUserId == null || !previousUserId.equals(currentUserId)) { // user changed or it's first time
    		com.ralrerix.android.utils.SessionUtils.updateServerToken(serverInfo);
    	}

    	// Reset first so the flag reflects only this comparison.
    	this.refreshNeeded = false;
    	// Invalidation needs a stored previous id that differs from the current one and an initial
    	// that also differs or is absent; for example a stored u1 with AB against a current u2
    	// with CD invalidates the server and sets refreshNeeded, unless the auth mode is one of
    	// the three excluded values.
    	if (previousUserId != null && !previousUserId.equals(currentUserId)) {
    		if (previousUserInitial == null || !previousUserInitial.equals(currentUserInitial)) {
    			int authMode = serverInfo.getAuthModes().getMode();
    			// some authentication modes are excluded
    			if (authMode != 1048576 && authMode != 4194304 &&
    					authMode != 64) {
    				MstrApplication.getInstance().getAppConfig().invalidateServer(serverInfo);
    				this.refreshNeeded = true;
    			}
    		}
    	}
    }
    
    /**
     * Blocks the id only when abbreviation and display name are both null or empty; one present
     * name leaves it unblocked. Users without an id are ignored, and the contains check keeps each
     * id once.
     */
    private void trackIncompleteUser(User user) {
    	String userId = (user == null) ? null : user.getUserId();
    	if (userId == null || userId.isEmpty()) return;
    	
    	String abbr = user.getAbbreviation();
    	String fullName = user.getDisplayName();
    	if ((abbr == null || abbr.isEmpty()) && (fullName == null || fullName.isEmpty())) {
    		synchronized (this.incompleteUserIds) {
    			if (!this.incompleteUserIds.contains(userId)) {
    				this.incompleteUserIds.add(userId);
    			}
    		}
    	}
    }
    
    private boolean isIncompleteId(String id) {
    	synchronized (this.incompleteUserIds) {
    		return this.incompleteUserIds.contains(id);
    	}
    }

    /**
     * Needs id, abbreviation and display name all non-empty, which is stricter than
     * trackIncompleteUser: a user with a name but no abbreviation is incomplete yet not blocked,
     * so getUser requests it again on later calls.
     */
    public static boolean isUserComplete (User user) {
    	if (user == null) return false;
		
		String id = user.getUserId();
		String abbr = user.getAbbreviation();
		String fullName = user.getDisplayName();
		return (id != null && !id.isEmpty() && abbr != null && !abbr.isEmpty()
				&& fullName != null && !fullName.isEmpty());
    }

    /**
     * Forces a reload of that server's current user on the task executor; a null connection does
     * nothing.
     */
    public static void refreshUser(final ServerConnection serverConnection) {
        if (serverConnection != null) {
            TaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    SessionUtils su = LibraryCache.getInstance().getState(serverConnection);
                    su.getCurrentUserOrLoad(true);
                }
            });
        }
    }
    
    /**
     * Same format as getPreviousUser, kept under the previousLogoutUserInServer prefix; null
     * without preferences or serverInfo.
     */
    public String getPreviousLogoutUser() {
    	SharedPreferences preference = getPreferences();
    	if (preference != null && serverInfo != null) {
			String key = "previousLogoutUserInServer:"+serverInfo.getServerKey();
    		return preference.getString(key, null);
    	}
    	return null;
    }

    /**
     * Only the first key the results iterator yields is read. Returns null for null or empty json,
     * a missing results object or no keys, and returns that key with a null list when its value is
     * not an object or its flattenedUserList is missing or empty. For example, key g1 holding two
     * user objects gives g1 and a list of two users.
     */
    Map.Entry<String, ArrayList<User>> parseFlattenedUserList(JSONObject json) {
        ArrayList<User> userList = null;
        JSONObject results = json == null || json.length() == 0 ? null : json.optJSONObject("results");
        if (results == null) return null;
        Iterator<String> keys = results.keys();
        if (keys.hasNext()) {
            // The groupID (key of results) not always equals (while mostly it does) the groupId input.
            String groupId = keys.next();
            AbstractMap.SimpleEntry<String, ArrayList<User>> entry = new AbstractMap.SimpleEntry<String, ArrayList<User>>(groupId, userList);
            JSONObject value = results.optJSONObject(groupId);
            if (value == null) return entry;
            JSONArray userArray = value.optJSONArray("flattenedUserList");
            if (userArray != null && userArray.length() != 0) {
                Gson gson = new Gson();
                userList = new ArrayList<User>();
                for (int i = 0; i < userArray.length(); i++) {
                    JSONObject userJson = userArray.optJSONObject(i);
                    if (userJson != null) {
                        // Gson fills User from the JSON fields by reflection, not through
                        // loadFromJson; elements that are not objects are skipped.
                        User user = gson.fromJson(userJson.toString(), new TypeToken<User>(){}.getType());
                        userList.add(user);
                    }
                }
                entry.setValue(userList);
            }
            return entry;
        }
        return null;
    }

    public void setServerInfo(ServerConnection serverInfo) {
        this.serverInfo = serverInfo;
    }

    // it's possible userId param is null
    public void recordLogin(String userId, String userInitial) {
    	// Stores this login as the server's previous user. Before that, if the last record, or the
    	// last logout when there is none, belongs to another id and has an initial part, the
    	// server's project caches and cached file are dropped. For example a record u1 with AB and
    	// a login u2 with CD clears the caches and stores u2 with CD; a null or empty userId never
    	// clears caches, and a null userId removes the record.
    	String previousUserInfo = getPreviousUser();
    	// if no previous connection, fall back to the previous logout
    	if (TextUtils.isEmpty(previousUserInfo)) {
    		previousUserInfo = getPreviousLogoutUser();
    	}
    	
    	if (!TextUtils.isEmpty(previousUserInfo) && !TextUtils.isEmpty(userId)) {
	    	String [] parts = previousUserInfo.split("\u001e");
	    	if (parts.length > 1 && !TextUtils.equals(parts[0], userId)) {
	    		if (this.serverInfo != null) {
                    this.serverInfo.removeProjectCaches();
                    MstrApplication.getInstance().deleteCachedFile(this.serverInfo.computeKey());
                }
	    	}
    	}
    	writePreference("previousUserInServer:", userId, userInitial);
    }

    /**
     * Returns null when LibraryCache holds no state for that server.
     */
    public static User getUserInfo(ServerConnection serverInfo) {
        SessionUtils heartbeat = LibraryCache.getInstance().getState(serverInfo);
        if (heartbeat != null) {
            return heartbeat.getCurrentUserInfo();
        }
        return null;
    }
    
    /**
     * Returns the cached object for the id, creating an empty placeholder on the first call; null
     * or empty ids give null. A request starts when the entry is new or still incomplete and the
     * id is not blocked; it runs in parallel, so the returned object is usually filled later.
     */
    public User getUser(String userId) {
    	if (userId == null || userId.isEmpty()) return null;

    	// Only one placeholder wins on the concurrent map; requested is true when an entry already
    	// existed, and the following get returns the winner so every caller locks and fills the
    	// same object.
    	boolean requested = this.usersById.putIfAbsent(userId, new User(userId)) != null;
    	final User user = usersById.get(userId);
    	if (isIncompleteId(userId)) {
    		// A blocked id gets empty strings rather than null names and is not requested again
    		// until reset clears the list.
    		user.setFullName("");
            user.setAbbreviation("");
            return user;
    	}
		
		if (!requested || !isUserComplete(user)) {
			// The recheck under the object's lock stops a later thread from starting a request
			// for a blocked id.
			synchronized (user) {
				if (!isUserComplete(user) && !isIncompleteId(userId)) { // double check user complete state
					DossierInfoTask2 infoTask = new DossierInfoTask2();
					infoTask.setServerInfo(this.serverInfo);
					infoTask.setDossierModel(user);
					infoTask.setListener(new BaseRequestTask.EmptyRequestListener() {
						@Override
						public void onRequestSucceeded(BaseRequestTask task, Object resultObj) {
							// Judged on the names the object holds once the request has succeeded.
							trackIncompleteUser(user);
						}
					});
					infoTask.setEnabled(false);
					infoTask.executeParallel();
				}
			}
		}
		// Reads the map again, so the result can be a replacement stored by cacheUser, or null if
		// reset cleared the map meanwhile.
		return usersById.get(userId);
    }

    /**
     * The value is the user id, the separator and the initial as written by writePreference; null
     * without preferences or serverInfo.
     */
    public String getPreviousUser() {
    	SharedPreferences preference = getPreferences();
    	if (preference != null && serverInfo != null) {
			String key = "previousUserInServer:"+serverInfo.getServerKey();
    		return preference.getString(key, null);
    	}
    	return null;
    }
    
    /**
     * recordLogin with a null id skips the cache cleanup and removes this server's previous-user
     * record.
     */
    public static synchronized void clearPreviousUser(ServerConnection serverInfo) {
        SessionUtils heartbeat = LibraryCache.getInstance().getState(serverInfo);
        if (heartbeat != null) {
            heartbeat.recordLogin((String)null,(String)null);
        }
    }

    /**
     * Before replacing the current user, records the old one's id and abbreviation, empty when
     * null, through recordLogin, which may drop the server caches. For example with current u1 and
     * a stored record for u0, setting u2 clears the caches and stores u1. A null or id-less user
     * skips this and is not cached, but still replaces currentUser, which is how logout clears it.
     */
    public void setCurrentUser(User user) {
        if (user != null) {
            String currentId = user.getUserId();
            if (currentId != null && !currentId.isEmpty()) {
                if (this.currentUser != null) {
                    String prevId = this.currentUser.getUserId();
                    if (prevId != null && !prevId.isEmpty()) {
                        // When the user being set is already currentUser, prevId is its own id and
                        // the call just records that user.
                        recordLogin(prevId, this.currentUser.getAbbreviation() == null ? "" : this.currentUser.getAbbreviation());
                    }
                }
                // putIfAbsent keeps an object already cached for that id, so the cache and
                // currentUser can then be different objects.
                this.usersById.putIfAbsent(currentId, user);
            }
        }
        this.currentUser = user;
    }

    public User getCurrentUserInfo() {
        return currentUser;
    }

    // loads the group together with its flattened user list
    public void getUserAsync(final String groupId, final UserLoadListener listener) {
        // An empty id reports null at once, and a cached group that isLoaded is reported
        // synchronously on the caller's thread. Otherwise getGroup with the flattened list runs on
        // the executor and the listener gets its result in onPostExecute, possibly not loaded yet
        // because getGroup only starts its request.
        if (TextUtils.isEmpty(groupId)) {
            if (listener != null) {
                listener.onUserLoaded(null);
            }
            return;
        }
        if (groupsById.containsKey(groupId)) {
            UserGroup group = groupsById.get(groupId);
            if (group.isLoaded()) {
                if (listener != null) {
                    listener.onUserLoaded(group);
                }
                return;
            }
        }

        new AsyncTask<Void, Void, User>() {
            @Override
            protected User doInBackground(Void... v) {
                return SessionUtils.this.getGroup(groupId, true);
            }

            @Override
            protected void onPostExecute(User user) {
                if (listener != null) {
                    listener.onUserLoaded(user);
                }
            }
        }.executeOnExecutor(TaskExecutor.getExecutor());
    }

    /**
     * force always starts a load; otherwise a complete currentUser is returned without one. On
     * both load paths the value returned is currentUser from before the reply arrives.
     */
    private User getCurrentUserOrLoad(boolean force) {
        if (force) {
            return  loadCurrentUser();
        }
        if (isUserComplete(currentUser)) {
            return currentUser;
        }
        return loadCurrentUser();
    }

    /**
     * Reads the cache only and never starts a request; isGroup picks the group map.
     */
    public User getCachedUser(String userId, boolean isGroup) {
    	if (userId == null || userId.isEmpty()) return null;
    	if (isGroup) return this.groupsById.get(userId);
    	return this.usersById.get(userId);
    }

    /**
     * Receives null for an empty id, and otherwise whatever object the cache held, complete or
     * not.
     */
    public static interface UserLoadListener {
        void onUserLoaded(User user);
    }
    /**
     * The collaboration count is refreshed even when no state exists. setCurrentUser with null
     * records no previous user, and persistUserInfo then drops this server from the store.
     */
    public static synchronized void logout(ServerConnection serverInfo) {
        SessionUtils heartbeat = LibraryCache.getInstance().getState(serverInfo);
        CollaborationCounter.getInstance().refreshCount();
        if (heartbeat != null) {
            heartbeat.setCurrentUser(null);
            persistUserInfo();
        }
    }

    /**
     * Answers synchronously on the caller's thread only when the cached entry is complete;
     * otherwise getUser or getGroup without the flattened list runs on the executor and the
     * listener is called from onPostExecute. A null id reaches those methods, which return null.
     */
    public void loadUserAsync(final String userId, final boolean isGroup, final UserLoadListener listener) {
        if (userId != null && !userId.isEmpty() && ((!isGroup && usersById.containsKey(userId)) || (isGroup && groupsById.containsKey(userId)))) {
            User user = (isGroup) ? groupsById.get(userId) : usersById.get(userId);
            if (isUserComplete(user)) {
                if (listener != null) {
                    listener.onUserLoaded(user);
                }
                return;
            }
        }

        new AsyncTask<Void, Void, User>() {
            @Override
            protected User doInBackground(Void... v) {
                return (isGroup) ? getGroup(userId, false) : SessionUtils.this.getUser(userId);
            }

            @Override
            protected void onPostExecute(User user) {
                if (listener != null) {
                    listener.onUserLoaded(user);
                }
            }
        }.executeOnExecutor(TaskExecutor.getExecutor());
    }

    /**
     * Null or empty ids return without ever calling the listener, unlike getUserAsync.
     */
    public void fetchUserAsync(String userId, final UserLoadListener listener) {
        if (userId != null && !userId.isEmpty()) {
            loadUserAsync(userId, false, listener);
        }
    }

    /**
     * Works like getUser, but a request is needed when the display name is null or, with
     * doFlattenedUserList, when the members are not loaded; an empty-string name counts as
     * present. For example a cached, named but unloaded group asked for with true gets a request
     * that includes the member list, and with false gets none.
     */
    public UserGroup getGroup(String groupId, boolean doFlattenedUserList) {
    	if (groupId == null || groupId.isEmpty()) return null;
    	boolean requested = this.groupsById.putIfAbsent(groupId, new UserGroup(groupId)) != null;
        final UserGroup group = groupsById.get(groupId);
        if (isIncompleteId(groupId)) {
    		group.setFullName("");
            group.setAbbreviation("");
            return group;
    	}
        else if (!requested || group.getDisplayName() == null
                || (doFlattenedUserList && !group.isLoaded())) {
            synchronized (group) {
                if (!isIncompleteId(groupId)
                        && (group.getDisplayName() == null || (doFlattenedUserList && !group.isLoaded()))) { // double check group
                    // The flag decides whether the request also fetches the member list.
                    DossierModelTask modelTask = new DossierModelTask(doFlattenedUserList);
                    modelTask.setServerInfo(this.serverInfo);
                    modelTask.setDossierModel(group);
                    modelTask.setListener(new BaseRequestTask.EmptyRequestListener() {
                        @Override
                        public void onRequestSucceeded(BaseRequestTask task, Object resultObj) {
                            trackIncompleteUser(group);
                        }
                    });
                    modelTask.setEnabled(false);
                    modelTask.executeParallel();
                }
            }
        }
        return groupsById.get(groupId);
    }
    
    /**
     * Same format as recordLogin under the logout prefix, but no caches are dropped.
     */
    public void savePreviousLogoutUser(String userId, String userInitial) {
    	writePreference("previousLogoutUserInServer:", userId, userInitial);
    }
    
    /**
     * Writes userId, the separator and userInitial under preKey plus the server key, or removes
     * that key when userId is null; a null initial is written as the text null by string
     * concatenation. commit writes synchronously, and without preferences or serverInfo nothing is
     * written.
     */
    private void writePreference(String preKey, String userId, String userInitial) {
		SharedPreferences preference = getPreferences();
    	if (preference != null && serverInfo != null) {
    		String key = preKey+serverInfo.getServerKey();
    		if (userId != null) {
    			String value = userId + "\u001e" + userInitial;
    			preference.edit().putString(key, value).commit();
    		} else {
    			preference.edit().remove(key).commit();
    		}
    	}
    }

    /**
     * Answers synchronously with null for an empty id, or with the group when the cached one has
     * members, or when none is cached and the given one has members, which is then cached.
     * Otherwise the given group is cached if absent and its members are fetched through
     * getUserAsync when a dossier is active without invite rights, else through the collaboration
     * service's flattenedUserList request.
     */
    public void resolveGroup(final UserGroup userGroup, final UserLoadListener listener) {
        String groupId = (userGroup == null) ? null : userGroup.getUserId();
        if (groupId != null && !groupId.isEmpty() && (groupsById.containsKey(groupId)
                || userGroup.getMembers() != null)) {
            UserGroup group = groupsById.get(groupId);
            if (group == null && userGroup.getMembers() != null) {
                this.groupsById.putIfAbsent(groupId, userGroup);
                group = userGroup;
            }
            if (group != null && group.getMembers() != null) {
                if (listener != null) {
                    listener.onUserLoaded(group);
                }
                return;
            }
        } else if (groupId == null || groupId.isEmpty()) { // cannot resolve a group without an id
            if (listener != null) {
                listener.onUserLoaded(null);
            }
            return;
        }
        this.groupsById.putIfAbsent(groupId, userGroup); // cache it if it's new
        if (InviteUserController.hasActiveDossier() && !InviteUserController.canInviteUsers()) {
            // without invite rights, load the group itself instead of asking the collaboration service
            this.getUserAsync(groupId, listener);
        } else {
            JSONObject body = new JSONObject();
            try {
                body.put("type", "flattenedUserList");
                JSONArray ids = new JSONArray();
                ids.put(groupId);
                body.put("groupIdArray", ids);
            } catch (JSONException e) {
                MstrLog.ignoreThrowable(e);
            }
            CollaborationManager collaborationManager = CollaborationManager.getInstance();
            // FlattenedUserListCallback sets the members on userGroup itself and then reports it
            // to the listener on the UI thread.
            collaborationManager.fetchNotifications(body, new FlattenedUserListCallback(this, groupId, userGroup, listener));
        }
    }

    /**
     * Unlike getUser's putIfAbsent, put replaces any cached object for that id; UserGroup
     * instances go to the group map.
     */
    public void cacheUser(User user) {
        String id = (user == null) ? null : user.getUserId();
        if (id != null && !id.isEmpty()) {
            if (user instanceof UserGroup) {
                this.groupsById.put(id, (UserGroup) user);
            } else {
                this.usersById.put(id, user);
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void mergeCachedUsers(ArrayList<?> users) {
        if (users == null || users.size() == 0) return;
        SessionUtils session = LibraryCache.getInstance().getState(MstrApplication.getInstance().getServerInfo());
        // The loop walks a copy, and indexOf finds each item's slot in the original list for set.
        final ArrayList<Object> clonedUsers = new ArrayList<Object>(users.size());
        clonedUsers.addAll(users);
        for (int i = 0 ; i < clonedUsers.size(); i++) {
            User user = (User) clonedUsers.get(i);
            User cached = session.getCachedUser(user.getUserId(), (user instanceof  UserGroup));
            if (cached != null) {
                String fullName = cached.getDisplayName();
                String abbr = cached.getAbbreviation();
                if (fullName == null || fullName.length() == 0 || abbr == null || abbr.length() == 0) { // use server response's names
                    cached.setFullName(user.getDisplayName());
                    cached.setAbbreviation(user.getAbbreviation());
                }
                ((ArrayList) users).set(users.indexOf(user), cached);
            }
        }
    }

    /**
     * Without a session id for that server, or with a complete currentUser, onReady runs at once
     * on the caller's thread. Otherwise getCurrentUserOrLoad runs on the executor and onReady is
     * posted to the UI thread after it returns; the loaded data is announced separately by the
     * action_user_info_ready broadcast.
     */
    public void ensureCurrentUser(final ServerConnection serverInfo, final UserInfoListener listener) {
        SessionManager registry = LoginManager.getInstance().getSessionRegistry();
        SessionInfo sessionData = registry.getSession(serverInfo);
        String sessionId = sessionData == null ? null : sessionData.getSessionId();
        if (sessionId != null && !sessionId.isEmpty()) {
            User cachedInfo = currentUser;
            if (isUserComplete(cachedInfo)) {
                if (listener != null) {
                    listener.onReady();
                }
            } else {
                TaskExecutor.execute(new Runnable() { // update current user synchronously in a thread
                    @Override
                    public void run() {
                        SessionUtils.this.getCurrentUserOrLoad(false);
                        UiThread.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onReady();
                                }
                            }
                        });
                    }
                });
            }
        } else if (listener != null) {
            listener.onReady();
        }
    }

    /**
     * onImageFailed carries the initials, possibly null, so the caller can draw a fallback.
     */
    public static interface ProfileImageListener {
        void onImageReady(Bitmap image);
        void onImageFailed(String initials);
    }
    /**
     * An empty id reports failure with null initials; the call then reaches fetchUserAsync, which
     * ignores the empty id, so no second answer follows. An incomplete user is loaded first and
     * the image is fetched for whatever object that load returns; a complete user is used
     * directly.
     */
    public static void loadProfileImage(ServerConnection serverConnection, User user, final ProfileImageListener imageListener) {
        final String userId = (user == null) ? null : user.getUserId();
        if (userId == null || userId.isEmpty()) {
            if (imageListener != null) {
                imageListener.onImageFailed(null);
            }
        }
        if (!isUserComplete(user)) {
            SessionUtils su = LibraryCache.getInstance().getState(serverConnection);
            su.fetchUserAsync(userId, new UserLoadListener() {
                @Override
                public void onUserLoaded(User freshUser) {
                    downloadProfileImage(freshUser, imageListener);
                }
            });
        } else {
            downloadProfileImage(user, imageListener);
        }
    }

    /**
     * A null, empty or literal null URL fails at once with the user's initials. Otherwise the
     * render manager loads it when enabled, else an ImageLoader2 does, and both report to a
     * ProfileImageCallback.
     */
    public static void downloadProfileImage(User user, final ProfileImageListener imageListener) {
        final String initials = user == null ? null : user.getInitials();
        final String absoluteUrl = user == null ? null : user.getProfileImage();
        if (absoluteUrl == null || absoluteUrl.length() == 0 || absoluteUrl.equalsIgnoreCase("null")) {
            if (imageListener != null) {
                imageListener.onImageFailed(initials);
            }
            return;
        }

        ProfileImageCallback loadListener = new ProfileImageCallback(imageListener, initials);
        if (RenderManager.enabled) {
            ImageResource imageResource = new ImageResource(absoluteUrl, (com.ralrerix.android.config.Project) null);
            RenderManager renderManager = RenderManager.getInstance();
            renderManager.requestRender(imageResource, loadListener);
            return;
        }

        ImageLoader2 loader = new ImageLoader2(absoluteUrl, loadListener);
        loader.startLoad();
    }
    /**
     * A null server does nothing; otherwise the state's current user is replaced, which may record
     * the previous one, and every state's user is written back to the store.
     */
    public static synchronized void saveUser(ServerConnection server, User userInfo) {
        if (server == null) return;
        SessionUtils heartbeat = LibraryCache.getInstance().getState(server);
        heartbeat.setCurrentUser(userInfo);
        persistUserInfo();
    }

    /**
     * Only signals that ensureCurrentUser has finished; it carries no user.
     */
    public static interface UserInfoListener {
        void onReady();
    }

    @Override
    public void onRequestStart(BaseRequestTask task) {
        // do nothing
    }

    @Override
    public void onRequestProgress(BaseRequestTask task, long downloadedBytes, long totalBytes) {
        // do nothing
    }

    @Override
    public void onRequestEnd(BaseRequestTask task) {
        // do nothing
    }

    @Override
    public void onRequestFailed(BaseRequestTask task, InfrastructureException ex) {
        // do nothing
    }

    @Override
    public void onRequestSucceeded(BaseRequestTask task, Object result) {
        // do nothing
    }
}
