/*
 * ServerConfig wraps the JSON configuration of a server setup and builds cached views of it on
 * demand: Settings2 from "gnl", ServerList from "cty" and SessionInfo from "hsc". Lookup methods
 * turn URLs, ids and names into ServerConnection and Project objects. syncFrom, addServer and
 * restrictToHomeScreenServer rewrite the server list, and several paths persist the result through
 * the application session. The selected server is a static index shared by every instance and
 * stored in the application's key-value store. openHomeScreenLink fetches the home screen dossier,
 * sets homeScreenUrl and stores homeScreenInfo; getHomeScreenObject and restrictToHomeScreenServer
 * read homeScreenUrl, so it only holds a value after that call.
 */
package com.ralrerix.android.config;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.dossier.model.DossierItem;
import com.ralrerix.android.dossier.model.DossierLink;
import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.infrastructure.LoginManager;
import com.ralrerix.android.request.BaseRequestTask;
import com.ralrerix.android.request.RetryableTask;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.share.DossierLoadTask;
import com.ralrerix.android.storage.KeyValueStore;
import com.ralrerix.android.ui.UrlParser;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.utils.JsonUtils;
import com.ralrerix.android.utils.StringUtils;
import com.ralrerix.android.utils.UriUtils;
import com.ralrerix.android.utils.logging.MstrLog;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerConfig extends SettingsNode {

    private static final Pattern serverUrlPattern = Pattern.compile("(.*//.*?/.*?)/.*");

    /**
     * Static, so every ServerConfig instance shares one selection; -1 means it has not yet been
     * read from the store or set.
     */
    private static int currentServerIndex = -1;

    /**
     * generalSettings, serverGroup and homeScreenConfig are built lazily and cleared by
     * resetCaches, so the getters parse the JSON again after it is replaced.
     */
    private Settings2 generalSettings; // cached reference to general settings
    private ServerList serverGroup; // cached reference to server group
    /**
     * Built on the first isItemEnabled call and not cleared by resetCaches.
     */
    private HashSet<String> enabledHomeItems; // keys (projectId#itemId) of enabled HomeScreen items
    private SessionInfo homeScreenConfig; // cached reference to home screen configuration
    /**
     * Cached on first access; neither this field nor homeDocumentJson is cleared by resetCaches.
     */
    protected JSONObject homeScreenJson; // JSON object for home screen information
    protected JSONObject homeDocumentJson; // JSON object for home document
    /**
     * Assigned only in openHomeScreenLink; getHomeScreenObject and restrictToHomeScreenServer
     * build a connection from it.
     */
    protected String homeScreenUrl; // URL for HomeScreen Dossier(may be empty string)
    /**
     * Set either by getHomeScreenObject from the stored "homeScreenObjectInfo" or by a successful
     * openHomeScreenLink request; once set, getHomeScreenObject keeps returning it.
     */
    protected DossierItem homeScreenInfo = null; // Info for HomeScreen Dossier

    /**
     * constructor for ServerConfig
     *
     * @param jsonConfig configuration for MSTR server in JSON format
     */
    public ServerConfig(String jsonConfig) {
        // Text that does not parse leaves an empty JSONObject, so every lazy getter then falls
        // back to its default object.
        try {
            json = JsonUtils.parseJson(jsonConfig);
        } catch (JSONException e) {
            json = new JSONObject();
        }
    }

    public String getCid() {
        return this.json.optString("cid");
    }

    public boolean isSecureConnection() {
        // Returns the "ebs" flag of the bss general settings.
        Settings2 generalSettings = getGeneralSettings();
        GeneralSettings bssSettings = generalSettings.getBssSettings();
        return bssSettings.isEbsEnabled();
    }

    /** The user of the server changed: its cached library is dropped, to be loaded again. */
    public void invalidateServer(ServerConnection server) {
        com.ralrerix.android.cache.LibraryCache.getInstance().removeLibrary(server);
    }

    /** Repeat interval of the reconciler in ms: the background sync hours (bss "ui") while it is on, else 0. */
    public long getReconcileInterval() {
        GeneralSettings bssSettings = getGeneralSettings().getBssSettings();
        // For example, a ui mode of 2 gives 2 * 3600000 = 7200000 ms. Multiplying by a long
        // literal keeps large values from overflowing int.
        return bssSettings.isEbsEnabled() ? bssSettings.getUiMode() * 3600000L : 0L;
    }

    public boolean isDmoEnabled() {
        return json.optBoolean("dmo");
    }

    public boolean isDossier() {
        return (getTargetType() == TargetType.Dossier);
    }

    public boolean isDossierHomeScreen() {
        DossierItem item = getHomeScreenObject();
        // True only when a home screen object exists and cannot be viewed; isPlatformHomeScreen
        // covers the opposite case.
        return (item != null) && !item.canBeViewed();
    }

    public boolean hasHomeScreen() {
        return json.has("homeScreen");
    }

    public boolean isPlatformHomeScreen() {
        getHomeScreenObject();
        return (homeScreenInfo != null) && homeScreenInfo.canBeViewed();
    }

    public boolean isSpecialType() {
        // A missing "dt" counts as 0.
        int ct =  json.optInt("dt", 0);
        return (ct == 4);
    }

    public void notifyHomeScreenChanged() {
        // The |= operator does not short-circuit, so requiresAuthUpdate runs on every connection
        // even after one has returned true. The config is persisted once, and only if at least one
        // did.
        boolean changed = false;
        ServerConnection[] connections = getServers();
        for (int i = 0; i < connections.length; i++) {
            changed |= connections[i].requiresAuthUpdate();
        }
        if (changed) {
            persistServerConfig(this);
        }

    }

    public boolean isUcsEnabled() {
        try {
            // A missing key or any other failure in the settings lookup reads as false.
            return getGeneralSettings().getBoolean("ucs");
        } catch (Exception e) {
            return false;
        }
    }

    public long getCounter() {
        return this.json.optLong("cntr");
    }

    /** Returns whether any connection changed (the config was then saved). */
    public boolean updateServerStatus() {
        // Each connection's needsRelogin runs because |= evaluates both sides; persisting happens
        // at most once.
        boolean changed = false;
        ServerConnection[] connections = getServers();
        for (int i = 0; i < connections.length; i++) {
            changed |= connections[i].needsRelogin();
        }

        if (changed) {
            persistServerConfig(this);
        }
        return changed;
    }

    public ServerList getServerGroup() {
        // A missing or malformed "cty" leaves an empty ServerList, so getServers still returns an
        // array to iterate.
        if (serverGroup == null) {
            try {
                serverGroup = new ServerList(this, json.getJSONObject("cty"));
            } catch (Exception e) {
                serverGroup = new ServerList();
            }
        }
        return serverGroup;
    }


    public int getStatusCode() {
        return getGeneralSettings().getUpdateThreshold();
    }

    public String getConnectionSetting() {
        // Returns "" when "cs" cannot be read.
        String settings = "";
        try {
            settings = getGeneralSettings().getString("cs");
        } catch (Exception e) {
            // Do nothing
        }
        return settings;
    }

    public ServerConnection getCurrentServer() {
        // Returns null when the stored index lies outside the current list.
        return getServerAt(getCurrentServerIndex());
    }

    public void selectServer(ServerConnection currentConnection) {
        // Selects the first equal connection silently, so no server-changed broadcast is sent.
        // When nothing matches, the index stays as it was.
        ServerConnection[] connections = getServers();
        for (int i = 0; i < connections.length; i++) {
            if (currentConnection.isSameConnection(connections[i])) {
                setCurrentServer(i, true);
                break;
            }
        }
    }


    public int getCurrentServerIndex() {
        // On the first call, the index is restored from "current_server_position". A stored value
        // outside the list falls back to 0; for example "3" with two servers gives 0. A
        // non-numeric value makes Integer.valueOf throw NumberFormatException. Without a store, 0
        // is cached.
        if (currentServerIndex < 0) {
            currentServerIndex = 0;
            KeyValueStore store = MstrApplication.getInstance().getServerConnection();
            if (store != null) {
                String strValue = store.getValue("current_server_position");
                if (strValue != null) {
                    currentServerIndex = Integer.valueOf(strValue);
                    if (currentServerIndex < 0 || currentServerIndex >= getServers().length) {
                        currentServerIndex = 0;
                    }
                }
            }
        }
        return currentServerIndex;
    }

    // stores the new index; broadcasts the change unless silent or no index was set before
    public void setCurrentServer(int index, boolean silent) {
        // The index is not range-checked here, and the store is written only when the value
        // actually changes.
        int previousIndex = currentServerIndex;
        if (index != previousIndex) {
            if (previousIndex >= 0 && !silent) {
                LocalBroadcastManager.getInstance(MstrApplication.getInstance()).sendBroadcast(new Intent("action_server_changed"));
            }
            currentServerIndex = index;
            KeyValueStore store = MstrApplication.getInstance().getServerConnection();
            if (store != null) {
                store.putValue("current_server_position", String.valueOf(index));
            }
        }
    }

    public List<ButtonConfig> getHomeScreenBlocks() {
        // Assumes getCustomInfo returns a non-null object; the lazy config itself is never null.
        SessionInfo config = getHomeScreenConfig();
        return config.getCustomInfo().getButtons();
    }

    public ServerConnection getHomeScreenServer() {
        // Returns the first connection flagged as DMO, or null when none is.
        ServerConnection[] connections = getServers();
        if (connections != null) {
            for (int i = 0; i < connections.length; i++) {
                if (connections[i].isDmo()) {
                    return connections[i];
                }
            }
        }
        return null;
    }

    public void selectServerIndex(int index) {
        setCurrentServer(index, false);
    }

    protected JSONObject getHomeScreenJson() {
        if (homeScreenJson == null) {
            // Null when the config has no "homeScreen" object, which the callers treat as "not in
            // home screen mode".
            homeScreenJson = json.optJSONObject("homeScreen");
        }
        return homeScreenJson;
    }

    public Settings2 getGeneralSettings() {
        if (generalSettings == null) {
            try {
                // Any failure reading "gnl" yields a default Settings2 instead of an exception.
                generalSettings = new Settings2(json.getJSONObject("gnl"));
            } catch (Exception e) {
                generalSettings = new Settings2();
            }
        }
        return generalSettings;
    }

    public JSONObject getHomeDocument() {
        // Stays null, and is looked up again on the next call, while there is no home screen JSON
        // or no "homeDocument" inside it.
        if (homeDocumentJson == null) {
            JSONObject homeScreenJson = getHomeScreenJson();
            if (homeScreenJson != null) {
                homeDocumentJson = homeScreenJson.optJSONObject("homeDocument");
            }
        }
        return homeDocumentJson;
    }

    public String getHomeDocumentUrl() {
        JSONObject json = getHomeDocument();
        // optString yields "" for a missing "url", so callers always get a non-null string.
        return (json != null) ? json.optString("url") : "";
    }

    public DossierItem getHomeScreenObject() {
        // Built only in home screen mode and only when the config carries "homeScreenObjectInfo".
        // The server key and name come from homeScreenUrl and become "" when no connection can be
        // built from it.
        if ((homeScreenInfo == null) && isHomeScreenMode()) {
            JSONObject info = json.optJSONObject("homeScreenObjectInfo"); // will be null if
            // not set
            if (info != null) {
                homeScreenInfo = new DossierItem();
                ServerConnection con = ServerConnection.fromName(homeScreenUrl);
                String key = (con != null) ? con.getServerKey() : "";
                String name = (con != null) ? con.getName() : "";
                homeScreenInfo.populateFromJson(info, key, name, 0);
                homeScreenInfo.setUseAsHomeScreen(true);
            }
        }
        return homeScreenInfo;
    }

    public int getHomeScreenType() {
        SessionInfo config = getHomeScreenConfig();
        return config.getType();
    }

    public SessionInfo getHomeScreenConfig() {
        if (homeScreenConfig == null) {
            try {
                // A missing "hsc" gives a default SessionInfo, so getHomeScreenType and
                // getHomeScreenBlocks never see null here.
                homeScreenConfig = new SessionInfo(json.getJSONObject("hsc"));
            } catch (Exception e) {
                homeScreenConfig = new SessionInfo();
            }
        }
        return homeScreenConfig;
    }

    public ValueHolder<Integer> getIntegerSetting() {
        Settings2 gnl = getGeneralSettings();
        return gnl.getLoggingLevels();
    }

    public int getMaxConcurrency() {
        return getGeneralSettings().getNetworkTimeout();
    }


    @Override
    public String toString() {
        return json.toString();
    }

    public List<Project> getAllDocuments() {
        // Flattens every server's projects in server order; servers without projects contribute
        // nothing.
        List<Project> list = new ArrayList<>();
        ServerConnection[] servers = getServers();
        if (servers != null) {
            for (int i = 0; i < servers.length; i++) {
                Project[] projects = servers[i].getProjects();
                if (projects != null) {
                    list.addAll(Arrays.asList(projects));
                }
            }
        }
        return list;
    }

    public long getLastUpdate() {
        return getGeneralSettings().getCheckVersionInterval();
    }

    public KeyState getLoginSettings() {
        return getGeneralSettings().getDisplayConfig();
    }


    public ServerConnection[] getServers() {
        return getServerGroup().getEntries();
    }

    // returns the server that holds the project at the given position of all servers' projects
    public ServerConnection getServerForProjectIndex(int index) {
        // Walks the running total of project counts. With servers holding 2, 0 and 3 projects, the
        // totals are 2, 2 and 5, so index 3 returns the third server and index 5 or more returns
        // null.
        ServerConnection[] connections = getServers();
        int projectCount = 0;
        for (int i = 0; i < connections.length; i++) {
            ServerConnection connection = connections[i];
            Project[] projects = connection.getProjects();
            projectCount += projects == null ? 0 : projects.length;
            if (index < projectCount) {
                return connection;
            }
        }
        return null;
    }


    public boolean needsRefresh(JSONObject jsonConfig) {
        try {
            // A missing "cid", "cntr" or "gnl.dtm" throws JSONException, which counts as needing a
            // refresh.
            String cid = jsonConfig.getString("cid");
            long cntr = jsonConfig.getLong("cntr");

            long localCntr = getCounter();
            // With "dtm" on and a new cid or counter, the result is true. Otherwise, the cluster
            // section alone decides; for example, cid and counter unchanged but a different "cty"
            // still gives true.
            boolean counterUnchanged = cid.equals(getCid()) && (cntr == localCntr);
            boolean isDtmEnabled = jsonConfig.getJSONObject("gnl").getBoolean("dtm");
            if (!isDtmEnabled || counterUnchanged) {
                return isClusterChanged(jsonConfig);
            }
            return true;

        } catch (JSONException e) {
            return true;
        }
    }

    public boolean isClusterChanged(JSONObject jsonConfig) {
        try {
            // If either config lacks "cty", it is treated as changed.
            return !JsonUtils.equalObjects(jsonConfig.getJSONObject("cty"), json.getJSONObject("cty"));
        } catch (JSONException e) {
            return true;
        }
    }

    public boolean isFcChanged(JSONObject jsonConfig) {
        JSONObject gnl = jsonConfig.optJSONObject("gnl");
        // An incoming config without "gnl" always counts as a file cache change.
        return (gnl == null) || (gnl.optBoolean("fc", false) != getGeneralSettings().isFileCacheEnabled());
    }

    public String getTaskServletName() {
        return json.optString("taskServletName", "taskProc");
    }

    public boolean isHomeScreenMode() {
        JSONObject homeScreenJson = getHomeScreenJson();
        return (homeScreenJson != null && (homeScreenJson.optInt("mode", 0) == 1));
    }

    static String normalizeUrl(String u) {
        // Appends a trailing slash so that prefix comparisons in findServer stop at a path
        // boundary.
        u = UrlParser.stripDefaultPort(u);
        return u.endsWith("/") ? u : u + "/";
    }

    static String stripAppPath(String url) {
        // The slash is appended first so that a URL ending in "/api" is also found by the "/api/"
        // search.
        if (!url.endsWith("/")) {
            url = url + "/";
        }


        String urlLower = url.toLowerCase();
        int pos = urlLower.indexOf("/api/");
        if (pos <= 0) {
            pos = urlLower.indexOf("/app/");
        }
        if (pos <= 0) {
            pos = urlLower.indexOf("/servlet/");
        }
        if (pos > 0) {
            url = url.substring(0, pos);
        }
        return url;
    }

    public ServerConnection findMatchingServer(ServerConnection server) {
        ServerConnection[] connections = getServers();
        if (connections != null && connections.length > 0) {
            for (ServerConnection connection : connections) {
                // An identity match or an isSameConnection match both count; null is returned when
                // there are no servers or nothing matches.
                if (connection == server || connection.isSameConnection(server)) {
                    return connection;
                }
            }
        }

        return null;
    }

    public ServerConnection findServer(String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }

        // The pattern check runs on the URL as passed in, before any trimming.
        Matcher matcher = serverUrlPattern.matcher(url);
        if (!matcher.matches()) {
            return null;
        }

        url = stripAppPath(url);
        url = normalizeUrl(url);

        ServerConnection[] connections = getServers();
        int lastLen = 0;
        ServerConnection result = null;
        for (ServerConnection connection : connections) {
            String serverUrl = connection.getServerKey();
            serverUrl = normalizeUrl(serverUrl);
            int currentLen = serverUrl.length();
            if ((currentLen > lastLen) && url.startsWith(serverUrl)) {
                lastLen = currentLen;
                result = connection;
            }
        }

        return result;
    }

    public Project findObject(String serverUrl, String projectId, String objectId) {
        // Outside commander mode a project id is required; in commander mode the object id alone
        // is enough.
        if ((serverUrl == null || serverUrl.isEmpty()) ||
                (!Commander.isCommanderMode() && (projectId == null || projectId.isEmpty())) ||
                (objectId == null || objectId.isEmpty())) {
            return null;
        }

        ServerConnection server = findServer(serverUrl);
        if (server == null) {
            return null;
        }

        if (Commander.isCommanderMode()) {
            return findObjectInServer(server, objectId);
        } else {
            // objectId is matched against project ids. The found server's name goes in as the
            // session-name preference and projectId as the server-name preference.
            return findObjectByName(objectId, null, server.getName(), projectId);
        }
    }

    public Project findObjectInServer(ServerConnection externServer, String objectId) {
        Project result = null;
        ServerConnection[] connections = getServers();
        for (int i = 0; i < connections.length; i++) {
            ServerConnection server = connections[i];
            // A null externServer searches every server.
            if (server.isSameConnection(externServer) || externServer == null) {
                result = server.findProjectByName(objectId);
                if (result != null) {
                    return result;
                }
            }
        }

        // isDossier is always true here because getTargetType always returns Dossier. When no
        // server had the project, it is added by name to the current server or to the server found
        // from externServer's base URL, then looked up again.
        if (isDossier()) {
            ServerConnection server = (externServer == null) ? getCurrentServer() : findServer(externServer.getProjectBaseUrl(true));
            if (server != null) {
                server.addProject(objectId);
                result = server.findProjectByName(objectId);
            }
        }

        return result;
    }


    public Project findObjectByName(String id, String propertyName, String sessionName,
                                    String serverName) {
        // When both id and propertyName are given, the id comparison runs last and replaces the
        // name result, so only the id decides.
        if (id != null || propertyName != null) {
            ArrayList<Project> foundProjects = new ArrayList<>();
            ServerConnection[] servers = getServers();
            for (int i = 0; i < servers.length; i++) {
                ServerConnection server = servers[i];
                Project[] projects = server.getProjects();
                if (projects != null) {
                    for (int j = 0; j < projects.length; j++) {
                        Project project = projects[j];
                        boolean isEqualName = false;
                        // if propertyName is the same as project objectName
                        if (propertyName != null) {
                            isEqualName = propertyName.equals(project.getProjectName());
                        }
                        // if id is the same as one of project objectId
                        if (id != null) {
                            isEqualName = id.equals(project.getProjectId());
                        }
                        if (isEqualName) {
                            foundProjects.add(project);
                        }
                    }
                }
            }
            // get the first found Project with session name if necessary
            if (foundProjects.size() > 0) {
                // Among the candidates, in server order, a project whose session name matches
                // case-insensitively wins first, then one whose server name matches, and otherwise
                // the first candidate.
                if (sessionName != null && sessionName.length() > 0) {
                    for (int i = 0; i < foundProjects.size(); i++) {
                        Project project = foundProjects.get(i);
                        if (sessionName.equalsIgnoreCase(project.getSessionName())) {
                            return project;
                        }
                    }
                }
                // get the first found Project with server name if necessary
                if (serverName != null && serverName.length() > 0) {
                    for (int i = 0; i < foundProjects.size(); i++) {
                        Project project = foundProjects.get(i);
                        if (serverName.equalsIgnoreCase(project.getServer().getName())) {
                            return project;
                        }
                    }
                }
                return foundProjects.get(0);
            }
        }
        return null;
    }

    // 给定参数，找到对应的Document
    // Parameters("projectID", "project", "server", "mServer")
    public Project findObjectFromParams(Map<String, ?> properties) {
        if (properties == null) {
            return null;
        }

        String objectId = null;
        String objectName = null;
        String sessionName = null;
        String serverName = null;
        // Keys are compared case-insensitively. When two keys differ only in case, the one
        // iterated last wins. Values must be Strings, or the cast throws ClassCastException.
        for (Map.Entry<String, ?> entry : properties.entrySet()) {
            String key = entry.getKey();
            if (key.equalsIgnoreCase("projectID")) {
                objectId = (String) entry.getValue();
            } else if (key.equalsIgnoreCase("project")) {
                objectName = (String) entry.getValue();
            } else if (key.equalsIgnoreCase("server")) {
                sessionName = (String) entry.getValue();
            } else if (key.equalsIgnoreCase("mServer")) {
                serverName = (String) entry.getValue();
            }
        }

        // server name is null, set the server name as current server name
        if (TextUtils.isEmpty(serverName) && Commander.isCommanderMode()) {
            serverName = MstrApplication.getInstance().getServerInfo().getName();
        }
        return findObjectByName(objectId, objectName, sessionName, serverName);
    }

    public ServerConnection getServerAt(int index) {
        ServerConnection[] servers = getServers();
        // Negative or too-large indexes return null instead of throwing.
        if (index < servers.length && index >= 0) {
            return servers[index];
        }
        return null;
    }

    // 通过索引找到对应的Document
    public Project getServerObject(int serverIndex, int objectIndex) {
        // Indexes are passed through to ServerList.getEntry as given.
        return this.getServerGroup().getEntry(serverIndex, objectIndex);
    }

    public boolean isDifferentFrom(JSONObject jconfig) {
        return !JsonUtils.equalObjects(jconfig, json);
    }


    private void replaceConfig(JSONObject jconfig) {
        // Clearing the caches makes the next getters rebuild their views from the new JSON.
        json = jconfig;
        resetCaches();
    }

    public void syncFrom(ServerConfig otherConfig, boolean merge, FinishListener callback) {
        try {
            // DMO flags in the incoming config are cleared before its servers are merged.
            otherConfig.resetDmoFlags();
            boolean isNpcEnabled = otherConfig.getGeneralSettings().isNpcEnabled();
            if (!isNpcEnabled) {
                // Local login values marked for update are copied into the incoming config,
                // because its JSON replaces this one at the end.
                mergeGroups(this.getServerGroup(), otherConfig.getServerGroup());
            }
            // Both values are taken before replaceConfig; afterwards the cid would always equal
            // the incoming one.
            boolean isDossier = isDossier();
            boolean isCidIdentical = StringUtils.equalsNullSafe(getCid(), otherConfig.getCid());

            if (merge) {
                // The merged server list is written into otherConfig's JSON, and in dossier mode
                // the local "gnl" is put there as well, so both survive the replacement below.
                mergeServersFrom(otherConfig);
                if (isDossier && (this.json != null) && (otherConfig.getJson() != null)) { // keep local general settings
                    otherConfig.getJson().putOpt("gnl", this.json.optJSONObject("gnl"));
                }
            } else if (isDossier && !isCidIdentical) {
                // reload dossier
                DossierLoadTask.openDossier(this, new DossierLoadTask.LoadListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onResult(Boolean result) {
                        if (callback != null) {
                            callback.onFinish();
                        }
                    }
                });
            }

            // This adopts the JSON that otherConfig.getJson() returns, and the caches are cleared.
            replaceConfig(otherConfig.getJson());
            // Selecting index 0 broadcasts a server change when a different index was set before.
            selectServerIndex(0); // reset index to first server

            // Exactly one path reports completion: here for merge, non-dossier or same-cid syncs,
            // or from the dossier load otherwise. A JSONException escapes to the catch below, and
            // the callback is then not called.
            if (merge || !isDossier || isCidIdentical) {
                if (callback != null) {
                    callback.onFinish();
                }
            }
        } catch (JSONException e) {
        }
    }

    static void persistServerConfig(ServerConfig otherConfig) {
        // The whole config is serialized and handed to the session's installConfig.
        String nodes = otherConfig.getJson().toString();
        MstrApplication.getInstance().getSession().installConfig(nodes, null);
    }

    private void mergeGroups(ServerList localGroup, ServerList otherGroup) throws JSONException {
        // Applies the same rule at three levels: the top-level credentials, each matching server's
        // "pdc" and "wsc" entries, and each matching project's auth entry.
        JSONObject credentialsLocal = localGroup.getCredentialsJson();
        JSONObject credentialsOther = otherGroup.getCredentialsJson();
        if (hasPendingUpdate(credentialsLocal, credentialsOther)) {
            // getCredentialsJson is read a second time here for the local side.
            copyLoginFields(localGroup.getCredentialsJson(), credentialsOther);
        }

        ServerConnection[] otherServers = otherGroup.getEntries();
        if (otherServers != null) {
            for (ServerConnection otherServer : otherServers) {
                ServerConnection server = localGroup.findEntry(otherServer);
                if (server != null) {
                    JSONObject pdcAuthOther = otherServer.getPdcJson();
                    JSONObject pdcAuth = server.getPdcJson();
                    if (hasPendingUpdate(pdcAuth, pdcAuthOther)) {
                        copyLoginFields(pdcAuth, pdcAuthOther);
                    }

                    JSONObject wscAuthOther = otherServer.getWscJson();
                    JSONObject wscAuth = server.getWscJson();
                    if (hasPendingUpdate(wscAuth, wscAuthOther)) {
                        copyLoginFields(wscAuth, wscAuthOther);
                    }

                    Project[] otherProjects = otherServer.getProjects();
                    if (otherProjects != null) {
                        for (Project otherProject : otherProjects) {
                            Project project = server.findMatchingProject(otherProject);
                            if (project != null) {
                                JSONObject project_auth_other = otherProject.getProjectAuthJson();
                                JSONObject project_auth = project.getProjectAuthJson();
                                if (hasPendingUpdate(project_auth, project_auth_other)) {
                                    copyLoginFields(project_auth, project_auth_other);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private void copyLoginFields(JSONObject pdcLocal, JSONObject pdcOther) throws JSONException {
        // Copies from the first argument into the second. If the local object lacks "lo" or "ps",
        // get throws JSONException, which aborts the whole syncFrom.
        pdcOther.put("lo", pdcLocal.get("lo"));
        pdcOther.put("ps", pdcLocal.get("ps"));
    }

    private boolean hasPendingUpdate(JSONObject local, JSONObject other) {
        // True only when the local entry has "um" set and the incoming entry does not force "ow";
        // for example, um=true and ow=true keeps the incoming values.
        boolean doUpdate = local.optBoolean("um", false);
        boolean overwrite = other.optBoolean("ow", false) == true;
        return (!overwrite && doUpdate);
    }

    private void resetCaches() {
        //clear caches
        generalSettings = null;
        serverGroup = null;
        homeScreenConfig = null;
    }

    private void mergeServersFrom(ServerConfig otherConfig) {
        //only add missing connections from old list
        if ((otherConfig != null) && getJson() != null) {
            // Merging happens when both configs are dossier configs, or when the incoming config
            // has saved authentication enabled.
            if ((isDossier() && otherConfig.isDossier()) ||
                    otherConfig.getGeneralSettings().isSaveAuthEnabled()) {
                try {
                    // Both lists exclude DMO servers, and building them clears and refreshes the
                    // sessions of those servers.
                    ArrayList<ServerConnection> currentServers = filterNonHomeServers();
                    ArrayList<ServerConnection> mergedConnections = new ArrayList<>();

                    // do merge
                    ArrayList<ServerConnection> connections = otherConfig.filterNonHomeServers();
                    // The incoming order is kept, but a server already present locally is replaced
                    // by the local entry. Leftover local servers follow. For example, local [A, B]
                    // and incoming [B', C] give [B, C, A].
                    for (int i = 0; i < connections.size(); i++) {
                        ServerConnection con = connections.get(i);
                        int pos = indexOfServer(con, currentServers);
                        if (pos >= 0) {
                            mergedConnections.add(currentServers.get(pos)); // keep old item login/password attributes
                            currentServers.remove(pos);
                        } else {
                            mergedConnections.add(con);
                        }
                    }
                    mergedConnections.addAll(currentServers); // add rest of servers
                    JSONArray jsonServers = new JSONArray();
                    for (int i = 0; i < mergedConnections.size(); i++) {
                        jsonServers.put(mergedConnections.get(i).getJson());
                    }

                    // update version of other config with merged json servers
                    JSONObject otherJson = otherConfig.getJson();
                    JSONObject otherTypeJson = otherJson.optJSONObject("cty");
                    if (otherTypeJson == null) {
                        otherTypeJson = new JSONObject();
                    }
                    otherTypeJson.put("wsl", jsonServers);
                    otherJson.put("cty", otherTypeJson);

                    // force to read server group again in next call
                    serverGroup = null;
                } catch (JSONException e) {
                    MstrLog.ignoreThrowable(e);
                }
            }
        }
    }

    private ArrayList<ServerConnection> filterNonHomeServers() {
        ArrayList<ServerConnection> filteredList = new ArrayList<>();
        ServerConnection[] connections = getServers();
        for (int i = 0; i < connections.length; i++) {
            // DMO servers are dropped from the result, and their sessions are cleared and
            // refreshed as a side effect of filtering.
            if (connections[i].isDmo()) {
                LoginManager.getInstance().getSessionRegistry().clearSession(connections[i].getServerKey());
                LoginManager.getInstance().getSessionRegistry().refreshSession(connections[i]);
            } else {
                filteredList.add(connections[i]);
            }
        }
        return filteredList;
    }

    private void resetDmoFlags() {
        ServerConnection[] connections = getServers();
        if (connections != null) {
            for (int i = 0; i < connections.length; i++) {
                try {
                    JSONObject json = connections[i].getJson();
                    // Only entries that already have "dmo" are changed; the key is never added.
                    if (json.has("dmo")) {
                        json.put("dmo", false);
                    }
                } catch (JSONException e) {
                    MstrLog.ignoreThrowable(e);
                }
            }
        }
    }

    private int indexOfServer(ServerConnection connection, ArrayList<ServerConnection> connections) {
        // Returns -1 for a null connection, a null or empty list, or no match.
        if ((connection != null) && (connections != null) && (connections.size() > 0)) {
            for (int i = 0; i < connections.size(); i++) {
                if (connection.isSameConnection(connections.get(i))) {
                    return i;
                }
            }
        }
        return -1;
    }

    public void addAndSelectServer(ServerConnection server) {
        addServer(server, true);
    }

    // adds the server to the list unless present; optionally selects it
    public void addServer(ServerConnection server, boolean select) {
        // Skips null servers, servers with empty JSON, and the server that is already current.
        if (server != null && server.getJson() != null && server.getJson().length() != 0
                && !server.isSameConnection(getCurrentServer())) {
            // The rebuilt "wsl" list contains only non-DMO servers, so writing it drops any DMO
            // entries.
            ArrayList<ServerConnection> connections = filterNonHomeServers();
            JSONArray jsonServers = new JSONArray();
            boolean found = false;
            for (int i = 0; i < connections.size(); i++) {
                ServerConnection connection = connections.get(i);
                jsonServers.put(connection.getJson());
                if (server.isSameConnection(connection)) {
                    if (select) {
                        // An existing match is selected at its position in the full server list.
                        selectServerIndex(Arrays.asList(getServers()).indexOf(connection));
                    }
                    found = true;
                }
            }
            // An existing server with no selection requested leaves the config untouched and
            // unpersisted.
            if (found && !select) {
                return;
            }
            if (!found) {
                if (select) {
                    // A new server is selected at the position where it will be appended, which is
                    // the size of the filtered list.
                    selectServerIndex(connections.size());
                }
                jsonServers.put(server.getJson());
            }
            if (!found) {
                try {
                    JSONObject configJson = getJson();
                    JSONObject typeJson = configJson.optJSONObject("cty");
                    if (typeJson == null) {
                        typeJson = new JSONObject();
                    }
                    typeJson.put("wsl", jsonServers);
                    configJson.put("cty", typeJson);
                } catch (JSONException e) {
                    MstrLog.ignoreThrowable(e);
                }
                // The group is rebuilt from the new "wsl" list and the config is persisted.
                serverGroup = null;
                persistServerConfig(this);
            }
            // The app config's matching server has its projects reset even when the server was
            // already in the list.
            ServerConnection appServer = MstrApplication.getInstance().getAppConfig().findServer(server.getProjectBaseUrl(true));
            if (appServer != null) {
                appServer.resetProjects();
            }
        }
    }

    // keeps only the HomeScreen server; returns true if other servers were removed
    public synchronized boolean restrictToHomeScreenServer() {
        // Only acts in home screen mode, using the server built from homeScreenUrl.
        boolean homeScreenMode = isHomeScreenMode();
        int i = 0;
        if (!homeScreenMode) {
            return false;
        }
        ServerConnection homeServer = ServerConnection.fromName(homeScreenUrl);
        ServerConnection[] connections = getServers();
        // If the list already holds only the home server, nothing is removed.
        if (connections.length == 1 && connections[0].isSameConnection(homeServer)) {
            return false;
        }
        // Makes sure the home server is in the list and selected before the others are removed.
        addAndSelectServer(homeServer);
        ServerConnection[] updatedConnections = getServers();
        boolean removed = false;
        for (; i < updatedConnections.length; i++) {
            ServerConnection connection = updatedConnections[i];
            // Each other server that is removed has its session refreshed, its change announced
            // with a "server" parameter, and its session cache deleted.
            if (!homeServer.isSameConnection(connection) && getServerGroup().removeEntry(connection)) {
                com.ralrerix.android.cache.SessionManager registry = LoginManager.getInstance().getSessionRegistry();
                registry.refreshSession(connection);
                HashMap<String, Object> params = new HashMap<>();
                params.put("server", connection);
                registry.onServerChanged(params);
                MstrApplication.getInstance().deleteSessionCache(connection);
                removed = true;
            }
        }
        if (removed) {
            // Reselects the home server silently, because removals shift the positions of the
            // entries.
            selectServer(homeServer);
        }
        return removed;
    }

    public void applyDeepLinkCredentials(URI uri, Uri appUri) {
        // Nothing changes unless both "wsuid" and "wspwd" are present in the app URI.
        String authMode = UriUtils.getQueryParameter(appUri, "wsam");
        String login = UriUtils.getQueryParameter(appUri, "wsuid");
        String password = UriUtils.getQueryParameter(appUri, "wspwd");
        if ((login != null) && (password != null)) {
            ServerList serverList = getServerGroup();
            JSONObject jsonCredentials = serverList.getCredentialsJson(); // credentials entry for
            // top settings copy
            ServerConnection[] connections = getServers();
            if (connections != null) {
                for (ServerConnection connection : connections) {
                    // Every matching connection is filled: UDC-enabled ones through the group's
                    // top-level credentials, the others through their own "wsc" entry. Nothing is
                    // persisted here.
                    if (matchesUri(connection, uri)) {
                        if (connection.isUdcEnabled()) {
                            fillCredentials(jsonCredentials, authMode, login, password);
                        } else {
                            JSONObject jsonWsc = connection.getWscJson();
                            fillCredentials(jsonWsc, authMode, login, password);
                        }
                    }
                }
            }
        }
    }


    private void fillCredentials(JSONObject credentials, String authMode, String login,
                                 String password) {
        // Only credentials whose "am" equals authMode are touched; a null authMode never equals
        // the string from optString. Existing non-empty login or password values are kept.
        if (credentials.optString("am").equals(authMode)) {
            try {
                if (("".equals(credentials.optString("lo")))) {
                    credentials.put("lo", login);
                }
                if (("".equals(credentials.optString("ps")))) {
                    credentials.put("ps", password);
                }
            } catch (JSONException e) {
                // something wrong in JSON
            }
        }
    }

    private boolean matchesUri(ServerConnection connection, URI uri) {
        // https maps to 1 and any other scheme to 0, which must equal the connection's protocol
        // type.
        int secured = uri.getScheme().equalsIgnoreCase("https") ? 1 : 0;
        boolean sameHost = uri.getHost().equals(connection.getName());
        // URI.getPort returns -1 when the URI has no explicit port, so such a URI only matches a
        // connection whose port parses to -1. Host comparison is case-sensitive.
        int port = Integer.valueOf(connection.getPort());
        boolean samePort = (uri.getPort() == port);
        int protocolType = connection.getProtocolType();
        return sameHost & samePort & (secured == protocolType);
    }


    public boolean isItemEnabled(Project project, String itemId) {
        // The set is built once per instance; later changes to the home screen config are not
        // reflected.
        if (enabledHomeItems == null) {
            loadEnabledHomeItems();
        }

        String projectId = project.getProjectId();
        String key = projectId + "#" + itemId;
        return enabledHomeItems.contains(key);
    }


    private void loadEnabledHomeItems() {
        // Types other than 4, 2 and 3 leave the set empty, so isItemEnabled returns false for
        // every item.
        enabledHomeItems = new HashSet<String>(1);
        SessionInfo config = getHomeScreenConfig();
        int targetType = config.getType();
        switch (targetType) {
            case 4:
                ServerInfo rootInfo = config.getFolderInfo();
                enableHomeItem(rootInfo);
                break;
            case 2:
                List<ButtonConfig> list = getHomeScreenBlocks();
                if ((list != null) && (list.size() > 0)) {
                    for (ButtonConfig button : list) {
                        ItemDescriptor descriptor = button.getAction();
                        int actionType = descriptor.getType().getValue();
                        // Only buttons whose action type value is 1 contribute their frame.
                        if (actionType == 1) {
                            enableHomeItem(descriptor.getFrame());
                        }
                    }
                }
                break;
            case 3:
                ServerInfoList rinfo = config.getResourceInfo();
                List<ItemDescriptor> resources = rinfo.getItems();
                if ((resources != null) && (resources.size() > 0)) {
                    for (ItemDescriptor item : resources) {
                        int itemType = item.getType().getValue();
                        // Only resource items whose type value is 1 contribute their frame.
                        if (itemType == 1) {
                            enableHomeItem(item.getFrame());
                        }
                    }
                }
                break;

        }
    }

    private void enableHomeItem(ServerInfo rootInfo) {
        if (rootInfo == null) {
            return;
        }
        // Nodes where isCsp is false add nothing. The "pid" and "did" values are cast to String,
        // and a null value becomes the text "null" in the key.
        if (rootInfo.isCsp()) {
            Object objectValue = rootInfo.getInfo().stringSetting("pid").getValue();
            String projectId = (String) objectValue;
            objectValue = rootInfo.getInfo().stringSetting("did").getValue();
            String itemId = (String) objectValue;
            String key = projectId + "#" + itemId;
            enabledHomeItems.add(key);
        }
    }


    /** Outside home screen mode there is no home screen object: the listener is answered with none. */
    public void requestHomeScreenObject(DossierLink.DossierLinkListener listener) {
        if (isHomeScreenMode()) {
            openHomeScreenLink(listener);
        } else {
            listener.onLinkResolved(null, null, null, null);
        }
    }

    public void openHomeScreenLink(DossierLink.DossierLinkListener listener) {
        if (!isHomeScreenMode()) {
            return;
        }

        // This sets homeScreenUrl, which getHomeScreenObject and restrictToHomeScreenServer read
        // later.
        homeScreenUrl = getHomeDocumentUrl();
        final ServerConnection server = ServerConnection.fromName(homeScreenUrl);
        final DossierLink link = DossierLink.parse(homeScreenUrl);
        // Both a connection and a dossier link must come from the URL; otherwise the listener gets
        // a localized invalid-link error.
        if (server == null || link == null) {
            if(listener != null) {
                listener.onError(new InfrastructureException(MstrApplication.getInstance().getResources().getString(StringResourceIds.INVALID_HOMESCREEN_LINK)));
            }
            return;
        }
        BaseRequestTask task = new RetryableTask(link.getProjectId(), link.getDossierId());
        task.setServerInfo(server);
        task.setRunOnMainThread(true);
        task.setListener(new BaseRequestTask.EmptyRequestListener() {
            @Override
            public void onRequestSucceeded(BaseRequestTask task, Object taskResult) {
                JSONObject jsonObject;
                try {
                    // The task result is expected to be JSON text; a parse failure is routed into
                    // onRequestFailed, so the listener sees it as an error.
                    jsonObject = JsonUtils.parseJson((String) taskResult);
                } catch (JSONException e) {
                    onRequestFailed(task, new InfrastructureException(e));
                    return;
                }
                DossierItem dossier = new DossierItem();
                dossier.parseJson(jsonObject);
                dossier.setHostUrlFrom(server);
                dossier.setUseAsHomeScreen(true);
                if (TextUtils.isEmpty(dossier.getProjectID())) {
                    // The link supplies the project id whenever the response has none.
                    dossier.setProjectID(link.getProjectId()); // take it from the link
                }
                homeScreenInfo = dossier;
                // The dossier is published to the app config before the listener is told the link
                // resolved.
                publishHomeScreenInfo();
                if (listener != null) {
                    listener.onLinkResolved(server.computeKey(), link.getProjectId(), link.getDossierId(), dossier);
                }
            }

            @Override
            public void onRequestFailed(BaseRequestTask task, InfrastructureException e) {
                if(listener != null) {
                    listener.onError(e);
                }
            }
        });
        task.executeParallel();
    }

    private void publishHomeScreenInfo() {
        ServerConfig appConfig = MstrApplication.getInstance().getAppConfig();
        try {
            // homeScreenInfo has just been set by the caller, so this call returns it unchanged.
            getHomeScreenObject(); // ensure object exists
            // The entry is written into the application's config, which may be a different
            // instance from this one, and that config is persisted even when the put fails.
            appConfig.json.put("homeScreenObjectInfo", homeScreenInfo.toJson());
        } catch (JSONException e) {
            MstrLog.ignoreThrowable(e);
        }
        persistServerConfig(appConfig);
    }


    public enum TargetType {
        Dossier(0), Plattform(1);

        private int mValue;

        TargetType(int value) {
            mValue = value;
        }

        /**
         * A linear search that returns null for values other than 0 and 1.
         */
        public static TargetType fromValue(int value) {
            for (TargetType type : TargetType.values()) {
                if (type.getValue() == value) {
                    return type;
                }
            }
            return null;
        }

        public int getValue() {
            return mValue;
        }
    }


    public TargetType getTargetType() {
        // fromValue(0) matches Dossier, so this always returns Dossier.
        return TargetType.fromValue(0);
    }


    public interface FinishListener {
        /**
         * syncFrom calls this at most once per sync, after the configuration has been replaced or
         * after the dossier reload finishes.
         */
        void onFinish();
    }
}
