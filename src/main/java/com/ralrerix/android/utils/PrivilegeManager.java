/*
 * Keeps feature privileges for each configured server, both in memory and in the default
 * SharedPreferences, and answers access checks from them. Stored entries use keys from
 * buildPrefKey made of the server key and a number: ids from PRIVILEGE_IDS hold privilege JSON,
 * 999 holds the mobile flag and 1000 the last server error JSON. Privileges for the servers in the
 * app config are loaded from preferences once the application is initialized. fetchPrivileges
 * refreshes them with a request that reports back to this object, which then writes results
 * through storePrivileges or onServerError. Checks count a privilege with no record as granted,
 * and changes are announced to a single PrivilegeListener on the UI thread.
 */
package com.ralrerix.android.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.cache.SessionUtils;
import com.ralrerix.android.request.BaseRequestTask;
import com.ralrerix.android.request.RequestListener;
import com.ralrerix.android.request.TypeFilteredTask;
import com.ralrerix.android.config.ServerConfig;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.dossier.error.ErrorServer;
import com.ralrerix.android.dossier.model.DossierItem;
import com.ralrerix.android.dossier.model.DossierPrivilege;
import com.ralrerix.android.dossier.model.Privileges;
import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.keyboard.TaskExecutor;
import com.ralrerix.android.keyboard.UiThread;
import com.ralrerix.android.utils.logging.MSTRLogFeature;
import com.ralrerix.android.utils.logging.MSTRLogInclude;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks per-server feature privileges and pending error state for the application.
 */
@MSTRLogInclude(tag = MSTRLogFeature.Privilege)
public class PrivilegeManager implements RequestListener {

    /**
     * Created eagerly; its constructor's loadPrivileges returns early while the application is not
     * initialized, leaving initialized false so getInstance retries later.
     */
    static PrivilegeManager INSTANCE = new PrivilegeManager();
    /**
     * Keyed by server key; a list holds only privileges whose id is in PRIVILEGE_IDS.
     */
    public Map<String, List<DossierPrivilege>> privilegesByServer = new ConcurrentHashMap<>();
    /**
     * A server with no entry here counts as lacking mobile access in hasMobileAccess.
     */
    public Map<String, Boolean> mobilePrivilegeStatus = new ConcurrentHashMap<>();
    /**
     * These ids decide which privileges are kept, persisted and reloaded, and their order sets the
     * list order built in storePrivileges.
     */
    private final int[] PRIVILEGE_IDS = new int[]{ 263, 188, 255, 227, 137, 138, 242 };
    private PrivilegeListener listener;
    private boolean initialized = false;
    /**
     * A single error shared by all servers: loadPrivilegesFor overwrites it per server, so after a
     * full load it holds the last server's stored error.
     */
    private ErrorServer lastError;

    public PrivilegeManager() {
        loadPrivileges();
    }

    /**
     * Looks up restServerUrl in the app config when one exists, otherwise builds a connection from
     * the name; returns null when the map or the URL is missing.
     */
    private ServerConnection resolveServer(Map<String, String> launchMap) {
        if (launchMap != null) {
            String serverName = launchMap.get("restServerUrl");
            if (serverName == null) return null;
            ServerConfig config = MstrApplication.getInstance() != null
                ? MstrApplication.getInstance().getAppConfig()
                : null;
            return config != null ? config.findServer(serverName) : ServerConnection.fromName(serverName);
        }
        return null;
    }

    /**
     * Synchronized on the class, so callers racing on an uninitialized instance load one after
     * another; loading repeats on each call until it succeeds.
     */
    public static synchronized PrivilegeManager getInstance() {
        if (!INSTANCE.initialized)
            INSTANCE.loadPrivileges();
        return INSTANCE;
    }

    private SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(MstrApplication.getInstance());
    }

    /**
     * Takes the text before the first dot as the major version, e.g. "10.11.0" gives 10 and true,
     * "11.3" gives false; an empty or null version gives false.
     */
    private boolean isLegacyServer() {
        String webVersion = ServerConnection.getWebVersion(MstrApplication.getInstance().getServerInfo());
        if (TextUtils.isEmpty(webVersion)) return false;
        String[] parts = webVersion.split("\\.");
        int majorVersion = Integer.valueOf(parts[0]);
        return 11 > majorVersion;
    }

    /**
     * After reading every configured server, it marks the manager initialized and notifies the
     * listener with true.
     */
    private void loadPrivileges() {
        if (!MstrApplication.isAppInitialized()) {
            return;
        }

        ServerConnection[] servers = MstrApplication.getInstance().getAppConfig().getServers();
        for (ServerConnection server : servers) {
            loadPrivilegesFor(server);
        }

        initialized = true;
        notifyListener(true);
    }

    public void clearListener() {
        this.listener = null;
    }

    /**
     * Missing data counts as granted: no list for the server, or no entry with that id, both
     * return true.
     */
    public boolean hasPrivilege(String serverKey, int dossierPrivilege) {
        DossierPrivilege priv = findPrivilege(serverKey, dossierPrivilege);
        return priv == null || priv.hasUserPrivilege();
    }

    /**
     * Older key format, read only as a fallback in getStoredPrivilege, e.g.
     * "srv_mobile_privilege_137".
     */
    private String legacyKey(String serverKey, int dossierPrivilege) {
        return serverKey + "_mobile_privilege_" + dossierPrivilege;
    }

    /**
     * topicDssId wins over resourceId, and the part before the first colon is returned only if
     * splitting gives two or more pieces, e.g. "P1:D2" gives "P1" while "P1" or "P1:" gives null.
     */
    private String extractProjectId(Map<String, String> launchMap) {
        if (launchMap == null) return null;
        String topicDssId = launchMap.get("topicDssId");
        String resourceId = launchMap.get("resourceId");
        String combined = topicDssId != null ? topicDssId : resourceId;
        String[] split = combined != null ? combined.split(":") : new String[0];
        return split.length >= 2 ? split[0] : null;
    }

    public PrivilegeListener getListener() {
        return listener;
    }

    public void setListener(PrivilegeListener listener) {
        this.listener = listener;
    }

    public boolean isEnabled() {
        return true;
    }

    /**
     * Runs in parallel, and the task carries the server so onRequestSucceeded and onRequestFailed
     * know which server's data arrived.
     */
    public void fetchPrivileges(ServerConnection serverInfo) {
        BaseRequestTask task = new TypeFilteredTask();
        task.setServerInfo(serverInfo);
        task.setListener(this);
        task.executeParallel();
    }

    /**
     * Servers with a major version below 11 pass directly; newer ones need a true mobile flag and
     * then privilege 137 through hasPrivilege.
     */
    public boolean hasMobileAccess() {
        ServerConnection serverInfo = MstrApplication.getInstance().getServerInfo();
        if (isLegacyServer()) {
            return true;
        }

        String serverKey = MstrApplication.getInstance().getServerInfo().getServerKey();

        Object mobileStatus = mobilePrivilegeStatus.get(serverKey);
        boolean mobilePrivilege = mobileStatus != null ? (boolean) mobileStatus : false;
        if (mobilePrivilege) {
            return hasPrivilege(serverInfo.getServerKey(), 137);
        }
        return false;
    }

    /**
     * Rebuilds this server's list from preferences, skipping ids with nothing stored; the mobile
     * flag defaults to true when never written.
     */
    private void loadPrivilegesFor(ServerConnection server) {
        List<DossierPrivilege> privileges = new ArrayList<>();
        for (int privilegeId : PRIVILEGE_IDS) {
            String stored = getStoredPrivilege(server, privilegeId);
            if (stored != null && !stored.isEmpty()) {
                DossierPrivilege privilege = JsonHelper.getInstance().fromJson(stored, DossierPrivilege.class);
                privileges.add(privilege);
            }
        }
        boolean mobile = getPreferences().getBoolean(buildPrefKey(server.getServerKey(), 999), true);
        mobilePrivilegeStatus.put(server.getServerKey(), mobile);
        String error = getPreferences().getString(buildPrefKey(server.getServerKey(), 1000), "");
        lastError = JsonHelper.getInstance().fromJson(error, ErrorServer.class);

        privilegesByServer.put(server.getServerKey(), privileges);
    }

    /**
     * Returns false for a null server or empty project id, loads this server from preferences if
     * the full load has not happened, and counts a missing record as granted.
     */
    public boolean hasProjectPrivilege(ServerConnection serverInfo, String launchMapProjectId, int dossierPrivilege) {
        if (serverInfo == null || launchMapProjectId == null || launchMapProjectId.isEmpty())
            return false;
        if (!initialized)
            loadPrivilegesFor(serverInfo);

        DossierPrivilege priv = findPrivilege(serverInfo.getServerKey(), dossierPrivilege);
        return (priv == null || priv.hasProjectPrivilege(launchMapProjectId));
    }

    /**
     * Checks privilege 263 for the server and project named in the launch map; a missing URL or
     * project id makes hasProjectPrivilege return false.
     */
    public boolean checkMapPrivilege(Map<String, String> launchMap) {
        if (launchMap != null) {
            ServerConnection fakeServer = resolveServer(launchMap);
            String projectId = extractProjectId(launchMap);
            return hasProjectPrivilege(fakeServer, projectId, 263);
        } else {
            return false;
        }
    }

    // ---------- SharedPreferences storage ----------

    public void clearPrivileges(String serverKey) {
        // Removes the stored privilege, flag and error keys plus the in-memory entries; lastError
        // is reset whichever server it came from.
        if (serverKey == null) return;
        for (int priv : PRIVILEGE_IDS) {
            getPreferences().edit().remove(buildPrefKey(serverKey, priv)).apply();
        }
        getPreferences().edit()
                .remove(buildPrefKey(serverKey, 999))
                .remove(buildPrefKey(serverKey, 1000))
                .apply();
        privilegesByServer.remove(serverKey);
        mobilePrivilegeStatus.remove(serverKey);
        lastError = null;
    }

    /**
     * For each required id the first matching privilege in the payload is kept and saved; ids
     * absent from the payload drop out of the list while their stored keys are left as they were.
     */
    public void storePrivileges(String serverKey, String payload) {
        Privileges loadedPrivileges = JsonHelper.getInstance().fromJson(payload, Privileges.class);
        List<DossierPrivilege> privileges = new ArrayList<>();
        for (int requiredId : PRIVILEGE_IDS) {
            for (DossierPrivilege privilege : loadedPrivileges.privileges) {
                if (privilege.id == requiredId) {
                    privileges.add(privilege);
                    String json = JsonHelper.getInstance().toJson(privilege);
                    savePrivilege(serverKey, json, requiredId);
                    break;
                }
            }
        }
        // A successful fetch marks mobile access as granted, both in memory and in preferences.
        mobilePrivilegeStatus.put(serverKey, true);
        getPreferences().edit().putBoolean(buildPrefKey(serverKey, 999), true).apply();
        privilegesByServer.put(serverKey, privileges);
    }

    /**
     * Also used to store the error JSON under 1000; a null server key writes nothing.
     */
    private void savePrivilege(String serverKey, String value, int privilege) {
        if (serverKey == null) {
            return;
        }
        getPreferences().edit()
                .putString(buildPrefKey(serverKey, privilege), value)
                .apply();
    }

    private void savePrivilegeFlag(ServerConnection server, int dossierPrivilege, boolean value) {
        getPreferences().edit()
                .putBoolean(buildPrefKey(server.getServerKey(), dossierPrivilege), value)
                .apply();
    }

    /**
     * Tries the current key first and then the legacy key, so it returns "" when neither is stored
     * and null for a null server.
     */
    protected String getStoredPrivilege(ServerConnection server, int dossierPrivilege) {
        if (server == null) {
            return null;
        }
        String stored = getPreferences().getString(buildPrefKey(server.getServerKey(), dossierPrivilege), "");
        if (stored == null || stored.length() == 0) {
            stored = getPreferences().getString(legacyKey(server.getServerKey(), dossierPrivilege), "");
        }
        return stored;
    }

    /**
     * E.g. server key "srv" and id 137 give "DossierPrivilege_srv_137".
     */
    public String buildPrefKey(String serverKey, int dossierPrivilege) {
        return "DossierPrivilege_" + serverKey + "_" + dossierPrivilege;
    }

    /**
     * Only the success and failure callbacks change state.
     */
    @Override
    public void onRequestStart(BaseRequestTask task) {

    }

    @Override
    public void onRequestProgress(BaseRequestTask task, long current, long total) {

    }

    @Override
    public void onRequestEnd(BaseRequestTask task) {

    }

    @Override
    public void onRequestFailed(BaseRequestTask task, InfrastructureException e) {
        ServerConnection serverInfo = task.getServerInfo();
        // The failure's errorMessage text is parsed as ErrorServer JSON and handed on with the
        // task's server.
        ErrorServer jsonErr = JsonHelper.getInstance().fromJson(e.errorMessage, ErrorServer.class);
        onServerError(serverInfo, jsonErr);
    }

    @Override
    public void onRequestSucceeded(BaseRequestTask task, Object result) {
        ServerConnection serverInfo = task.getServerInfo();
        // The result is cast to String and treated as the privileges JSON payload.
        storePrivileges(serverInfo.getServerKey(), (String) result);
    }

    //---------------------Dossier privilege check--------------------
    public boolean checkDossierPrivilege(DossierItem item) {
        // A null item is denied; otherwise privilege 137 must pass first, then 138 for items that
        // canBeViewed or 242 for the rest, all against the current server and the item's project.
        if (item == null) {
            return false;
        }
        boolean hasMobile = hasProjectPrivilege(MstrApplication.getInstance().getServerInfo(), item.getProjectID(), 137);
        if (!hasMobile) {
            return false;
        }
        int privilegeId = item.canBeViewed() ? 138 : 242;
        boolean hasSpecific = hasProjectPrivilege(MstrApplication.getInstance().getServerInfo(), item.getProjectID(), privilegeId);
        return hasSpecific;
    }

    /**
     * Linear scan returning the first entry with a matching id, or null when the server or the id
     * is absent.
     */
    private DossierPrivilege findPrivilege(String serverKey, int dossierPrivilege) {
        List<DossierPrivilege> privileges = privilegesByServer.get(serverKey);
        if (privileges == null) {
            return null;
        }
        for (DossierPrivilege priv : privileges) {
            if (priv.id == dossierPrivilege) {
                return priv;
            }
        }
        return null;
    }

    public String buildReport(String projectId, String projectName) {
        return buildReportFromError(projectId, projectName, this.lastError);
    }

    /**
     * Without an error, code -1 and an empty message make buildReportDetails leave out the error
     * section.
     */
    public String buildReportFromError(String projectId, String projectName, ErrorServer error) {
        if (error != null) {
            return buildReportDetails(projectId, projectName, error.getiServerCode(), error.getMessage());
        } else {
            return buildReportDetails(projectId, projectName, -1, "");
        }
    }

    /**
     * E.g. project id "P1", empty project name, code 5 and empty message give the User, Server and
     * Project ID lines, a blank line, then "IServer Code: 5"; -1 means no code.
     */
    public String buildReportDetails(String projectId, String projectName, int iServerCode, String message) {
        StringBuilder output = new StringBuilder();
        output.append("User: " + SessionUtils.getActiveUser().getDisplayName() + "\n");
        output.append("Server: " + MstrApplication.getInstance().getServerInfo().getName() + "\n");
        if (!TextUtils.isEmpty(projectId)) {
            output.append("Project ID: ").append(projectId).append("\n");
        }
        if (!TextUtils.isEmpty(projectName)) {
            output.append("Project Name: ").append(projectName).append("\n");
        }
        if (iServerCode != -1 || !TextUtils.isEmpty(message)) {
            output.append("\n");
        }
        if (iServerCode != -1) {
            output.append("IServer Code: ").append(iServerCode).append("\n");
        }
        if (!TextUtils.isEmpty(message)) {
            output.append("Message: ").append(message);
        }
        return output.toString();
    }

    // ---------- Server error handling ----------

    public void onServerError(ServerConnection serverInfo, ErrorServer error) {
        // Runs on TaskExecutor: the mobile flag becomes the inverse of isNoMobilePrivilegeError,
        // is stored in memory and under 999, the error JSON is saved under 1000, and the listener
        // is notified.
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (error == null) return;

                lastError = error;
                mobilePrivilegeStatus.put(serverInfo.getServerKey(), !error.isNoMobilePrivilegeError());
                savePrivilegeFlag(serverInfo, 999, !error.isNoMobilePrivilegeError());
                savePrivilege(serverInfo.getServerKey(), JsonHelper.getInstance().toJson(lastError), 1000);
                notifyListener(true);
            }
        });
    }

    // ---------- Notifications ----------

    public void notifyListener(boolean disabled) {
        // The listener is read when the posted runnable runs, so one cleared in between is not
        // called.
        UiThread.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPrivilegesChanged(disabled);
                }
            }
        });
    }

    public interface PrivilegeListener {
        void onPrivilegesChanged(boolean disabled);
    }
}
