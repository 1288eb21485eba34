/*
 * Reads one project entry inside a server connection's JSON: its id, name, session name and port,
 * credentials and flags. Run-time state such as selection, list index, a cached project id and the
 * connected flag lives in fields outside the JSON. Identity depends on the app mode: in local mode
 * the session name comes from the application's server info and drops out of the cache key, and in
 * offline mode a cached project id wins over the stored one. Two projects count as the same when
 * their project ids and encoded keys match. Credentials come either from the server's defaults or
 * from the project's own "pc" object, chosen by the "udc" flag.
 */
package com.ralrerix.android.config;

import android.text.TextUtils;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.utils.Base64Codec;
import com.ralrerix.android.utils.RestrictedFeature;
import com.ralrerix.android.utils.logging.MstrLog;

import org.json.JSONException;
import org.json.JSONObject;

public class Project extends SettingsNode {

    /**
     * Value holder for the four parts that locate a project; equals treats null and empty strings
     * as equal in the three text fields.
     */
    public static class ProjectIdentity {
        public String projectId;
        public String serverName;
        public String sessionName;
        public int sessionPort;

        @Override
        public boolean equals(Object obj) {
            if (obj != null && obj instanceof ProjectIdentity) {
                ProjectIdentity other = (ProjectIdentity)obj;

                // Matches when both ids are null or empty, or when this id equals the other's, so
                // null and "" compare equal.
                boolean projectIdEquals = (TextUtils.isEmpty(this.projectId) && TextUtils.isEmpty(other.projectId) ||
                        this.projectId != null && this.projectId.equals(other.projectId));
                boolean serverNameEquals = (TextUtils.isEmpty(this.serverName) && TextUtils.isEmpty(other.serverName) ||
                        this.serverName != null && this.serverName.equals(other.serverName));
                boolean sessionNameEquals = (TextUtils.isEmpty(this.sessionName) && TextUtils.isEmpty(other.sessionName) ||
                        this.sessionName != null && this.sessionName.equals(other.sessionName));
                boolean sessionPortEquals = this.sessionPort == other.sessionPort;

                return projectIdEquals && serverNameEquals && sessionNameEquals && sessionPortEquals;
            }

            return false;
        }
    }

    /**
     * Owning connection that supplies default credentials, the settings owner, the server key and
     * the base URL; it may be null, which several getters check.
     */
    private ServerConnection server;
    private boolean selected;
    /**
     * Position of this project in the server's project list; clone uses it to find the matching
     * entry in the cloned server.
     */
    private int index;
    /**
     * Project id kept for offline mode and returned instead of the stored "pid" while offline.
     */
    private String cachedPid;
    /** A session for this project was opened (RequestHelper.connect) in this run. */
    private boolean connected;

    public Project(JSONObject json2, ServerConnection connection2, int index) {
        json = json2;
        server = connection2;
        this.index = index;
    }

    /**
     * Lower-cased session name followed by the port, e.g. "Host" and 34952 give "host34952"; in
     * local mode it is empty, so the key then depends on the server alone.
     */
    private String getCacheKeyPart() {
        return Commander.isLocalMode() ? "" : (getSessionName() + getSessionPort()).toLowerCase();
    }

    /**
     * Offline, only the ScreenShot feature restriction decides; online, the owner's touch flag and
     * the project's "esp" flag must also be on.
     */
    private boolean canUseScreenShot() {
        boolean isFeatureEnabled = MstrApplication.getInstance().getProcessMode().isFeatureEnabled(RestrictedFeature.ScreenShot);

        if (Commander.isOfflineMode()) {
            return isFeatureEnabled;
        } else {
            boolean isTouchEnabled = server.getOwner().getGeneralSettings().isTouchEnabled();
            boolean isEspEnabled = isEspEnabled();
            return isTouchEnabled && isEspEnabled && isFeatureEnabled;
        }
    }

    public boolean isUseDefaultCredentials() {
        boolean useDefault = false;
        try {
            // getBoolean throws when "udc" is missing or not a boolean, which leaves the default
            // false.
            useDefault = json.getBoolean("udc");
        } catch (Exception e) {
            // Do nothing
        }
        return useDefault;
    }

    /**
     * Stores the flag under "crinv" and sets the invalidation revision to 1 when true or 0 when
     * false, so both entries change together.
     */
    public void setInvalidated(Boolean isInvalidated) {
        try {
            json.put("crinv", isInvalidated);
            if(isInvalidated) {
                setInvalidationRevision(1L);
            } else {
                setInvalidationRevision(0L);
            }
        } catch (JSONException e) {
            MstrLog.ignoreThrowable(e);
        }
    }

    public boolean canAnnotate() {
        return canUseScreenShot() && MstrApplication.getInstance().getProcessMode().isFeatureEnabled(RestrictedFeature.Annotation);
    }

    public boolean canSendFile() {
        return canUseScreenShot() && MstrApplication.getInstance().getProcessMode().isFeatureEnabled(RestrictedFeature.SendFile);
    }

    /**
     * The copy is built on the cloned server's project entry at the same index rather than on this
     * object's JSON; selection, cached id and connected state are not carried over.
     */
    @Override
    public Object clone() {
        ServerConnection serverClone = (ServerConnection) this.server.clone();
        SettingsNode projectCloneJson = serverClone.getProjectAt(index);
        return new Project(projectCloneJson.getJson(), serverClone, this.index);
    }

    public void setCachedPid(String cachedPid) {
        this.cachedPid = cachedPid;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    /** Whether the project's session is already open, so a document can execute without connecting first. */
    public boolean isConnected() {
        return connected;
    }

    public Long getInvalidationRevision() {
        // 0 when "crinvr" is absent.
        return json.optLong("crinvr",0);
    }

    // overriding equals method and comparing encodedKey data and project Id data between two projects
    @Override
    public boolean equals(Object o) {
        // Equality goes through isSameProject, meaning the same project id and the same encoded
        // key.
        if (o == null || !(o instanceof Project)) {
            return false;
        }
        final Project project = (Project)o;
        return this.isSameProject(project);
    }

    public SingleValuePrompt getAuthInfo() {
        // Uses the server's default credentials when "udc" is true; otherwise uses the project's
        // own "pc" entry, which can give null.
        return isUseDefaultCredentials() ? server.createProjectCredentials() : getProjectAuthInfo();
    }

    public JSONObject getProjectAuthJson() throws JSONException {
        return this.json.getJSONObject("pc");
    }

    public String getServerName() {
        if(server == null) {
            return "";
        }
        // Base URL of the owning server with the false argument passed through; empty when the
        // project has no server.
        return this.server.getProjectBaseUrl( false );
    }

    public String getProjectId() {
        // For normal projects, get the stored PID.  For projects in offline mode, use cached PID if available.
        if (Commander.isOfflineMode() && cachedPid != null) {
            return cachedPid;
        }

        // If "pid" is missing or unreadable, the result stays null.
        String projectId = null;
        if (json != null) {
            try {
                projectId = this.json.getString("pid");
            } catch (Exception e) {
            }
        }
        // With no JSON, the cached id is returned even when not offline.
        return (json != null) ? projectId : cachedPid;
    }

    public String getSessionName() {
        // In local mode the name from the application's server info replaces the stored "sn"
        // value.
        return Commander.isLocalMode() ? MstrApplication.getInstance().getServerInfo().getName() :
                (json == null? "" : json.optString("sn"));
    }

    public int getSessionPort() {
        // Parses "sp" through its string form, so the numeric 0 written by createProjectJson reads
        // back as 0.
        return json == null? 0 : Integer.valueOf(json.optString("sp"));
    }

    public int getIndex() {
        return index;
    }

    public String getServerId() {
        // Falls back to the application's server info name when there is no owning server.
        return (server != null) ? server.getName() : MstrApplication.getInstance().getServerInfo().getName();
    }

    public String getProjectName() {
        return json.optString("pn");
    }

    /**
     * Snapshot of project id, server URL, session name and port that can be compared with
     * ProjectIdentity.equals.
     */
    public ProjectIdentity getIdentity() {
        ProjectIdentity projectIdentity = new ProjectIdentity();
        projectIdentity.projectId = this.getProjectId();
        projectIdentity.serverName = this.getServerName();
        projectIdentity.sessionName = this.getSessionName();
        projectIdentity.sessionPort = this.getSessionPort();

        return projectIdentity;
    }

    public SingleValuePrompt getProjectAuthInfo() {
        SingleValuePrompt info = null;
        try {
            // Any failure, such as a missing "pc" object, leaves the result null.
            info = new SingleValuePrompt(this.json.getJSONObject("pc"));

        } catch (Exception e) {
            // Do nothing
        }
        return info;
    }

    public ServerConnection getServer() {
        return server;
    }

    /**
     * When there is a server, the Base64 form of its computed key is prefixed to the cache key
     * part and the whole string is Base64-encoded again; without a server, only the cache key part
     * is encoded.
     */
    public String getEncodedKey() {
        String encodedKey = null;
        String serverKey = null;
        if (server != null) {
            serverKey = new String(Base64Codec.encode(server.computeKey().getBytes()));
        }

        if (serverKey == null) {
            encodedKey = getCacheKeyPart();
        } else {
            encodedKey = serverKey + getCacheKeyPart();
        }

        return Base64Codec.encode(encodedKey.getBytes());
    }

    public String getServerVersion() {
        return json.optString("sv") ;
    }

    public String getAuthLogin() {
        SingleValuePrompt authInfo = getAuthInfo();
        return authInfo == null ? "" : authInfo.getLogin();
    }

    @Override
    public String toString() {
        // Dossier-type projects show as id and server name; other types show as project name and
        // session name.
        if (this.getProjectType() == ServerConfig.TargetType.Dossier) {
            return this.getProjectId() + " " + server.getName();
        } else {
            return this.getProjectName() + " " + this.getSessionName();
        }
    }

    public boolean isEspEnabled(){
        return json.optBoolean("esp", false);
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isProjectNameEmpty() {
        return this.getProjectName().equals("");
    }

    public boolean isAuthTypeSecure() {
        SingleValuePrompt authInfo = this.getAuthInfo();
        // Compares the auth mode of the effective credentials with 64; null credentials give
        // false.
        return authInfo != null && authInfo.getAuthMode() == 64;
    }

    public boolean isAuthTypeStandard() {
        SingleValuePrompt authInfo = this.getAuthInfo();
        // Same check against auth mode 2.
        return authInfo != null && authInfo.getAuthMode() == 2;
    }

    public boolean isLoginRequired() {
        // Starts from whether the server's default credentials require a login; when the project
        // has its own credentials, their requirement is OR-ed in, so the server's requirement
        // still applies.
        boolean isRequired = server.createProjectCredentials().isRequired();

        if (!isUseDefaultCredentials()) {
            SingleValuePrompt projectAuthInfo = getProjectAuthInfo();
            isRequired = (projectAuthInfo != null && projectAuthInfo.isRequired()) || isRequired;
        }

        return isRequired;
    }

    /**
     * Builds fresh project JSON with "pid" only for a non-empty id, an empty name and session,
     * port 0, default credentials on, and a "pc" object with auth mode 1 and an empty login and
     * password; returns null if any put fails.
     */
    public static JSONObject createProjectJson(String projectId) {
        JSONObject result = new JSONObject();

        try {
            if (projectId != null && projectId.length() > 0){
                result.put("pid", projectId);
            }

            result.put("pn","");
            result.put("sn","");
            result.put("sp", 0 );
            result.put("udc", true);

            JSONObject pcJson = new JSONObject();
            pcJson.put( "am", 1 );
            pcJson.put( "lo", "" );
            pcJson.put( "ps", "" );

            result.put( "pc", pcJson );
        } catch (JSONException e) {
            MstrLog.ignoreThrowable(e);
            return null;
        }

        return result;
    }

    public void setSelected(boolean isSelected) {
        this.selected = isSelected;
    }

    public ServerConfig.TargetType getProjectType() {
        // Without a server the type defaults to Plattform; otherwise it is the server's effective
        // mode.
        return server != null ? server.getEffectiveDcMode() : ServerConfig.TargetType.Plattform;
    }

    public void setInvalidationRevision(Long revision) {
        try {
            json.put("crinvr", revision);
        } catch (JSONException e) {
            MstrLog.ignoreThrowable(e);
        }
    }

    public boolean isSameProject(Project project) {
        // Encoded keys match when both are empty or both are equal; project ids go through
        // TextUtils.equals, so two null ids also match.
        boolean isTheSameEncodedKey = (TextUtils.isEmpty(project.getEncodedKey()) && TextUtils.isEmpty(this.getEncodedKey())) ||
                (project.getEncodedKey() != null && project.getEncodedKey().equals(this.getEncodedKey()));
        return TextUtils.equals(project.getProjectId(), this.getProjectId()) && isTheSameEncodedKey;
    }

    public void setEspEnabled(boolean isEspEab) {
        try {
            json.putOpt("esp", isEspEab);
        } catch (JSONException e) {
            MstrLog.ignoreThrowable(e);
        }
    }
}
