/*
 * Wraps one server entry's JSON object, the inherited json field, and reads and writes its keys:
 * name, port, protocol, credentials, project list, auth modes and library style. Projects are
 * parsed on demand from the "pl" array into a cached Project array, which resetProjects rebuilds
 * after each edit. syncProjects fetches the list from the server and feeds the reply back through
 * addProjectsFromJson. Version checks read web and iServer version strings that saveServerVersions
 * stores in default SharedPreferences under keys prefixed with getProjectBaseUrl(true), so they
 * return null or false until a save has happened. equals, hashCode and isSameConnection all build
 * identity from name, effective port, protocol and protocol type.
 */
package com.ralrerix.android.config;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.dossier.model.DossierLibrarySettings;
import com.ralrerix.android.dossier.model.DossierLink;
import com.ralrerix.android.dossier.model.FavoriteGroupMode;
import com.ralrerix.android.dossier.model.User;
import com.ralrerix.android.infrastructure.SessionManager;
import com.ralrerix.android.network.HttpBinaryRequestTransport;
import com.ralrerix.android.cache.LibraryCache;
import com.ralrerix.android.cache.SessionUtils;
import com.ralrerix.android.request.BaseRequestTask;
import com.ralrerix.android.request.FetchProjectTask;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.utils.JsonUtils;
import com.ralrerix.android.utils.logging.MstrLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerConnection extends SettingsNode {
    public static int MODE_DEFAULT=1;
    public static int MODE_ALT=2;
    /** Banner status (getBannerStatus) after a logout; MODE_DEFAULT (1) is the plain state. */
    public static final int STATUS_LOGGED_OUT=2;
    /**
     * Owning config: it supplies the group credentials when "udc" is on, the target type and the
     * task servlet name. getEffectiveDcMode, getProjectBaseUrl and isLockedToServer all allow it
     * to be null.
     */
    private ServerConfig session;
    /**
     * Cache of the "pl" array; null means not built yet or just invalidated. getFilteredProjects
     * and removeProject read this field directly without building it.
     */
    Project[] projects;
    /**
     * Set from the constructor argument and exposed through getIndex and setIndex.
     */
    private int mode;
    /**
     * Set true by setLoginCredentials and setOidcAuth, overwritten by needsRelogin, and read by
     * requiresAuthUpdate. No other code resets it.
     */
    private boolean credentialsChanged = false;
    private DisplayModeSettings authModes;
    /**
     * Stays DEFAULT unless the JSON carries a "css" object; setStyle replaces it later.
     */
    private DossierLibrarySettings style = DossierLibrarySettings.DEFAULT;

    /**
     * A null json is accepted here: authModes is built from null and style stays DEFAULT. Getters
     * such as getType still dereference json directly.
     */
    public ServerConnection(ServerConfig owner,JSONObject json,int mode) {
        this.json=json;
        this.session=owner;
        this.mode=mode;
        authModes = new DisplayModeSettings(json != null ? json.optJSONObject("authModes") : null);
        JSONObject css = json != null ? json.optJSONObject("css") : null;
        if (css != null) {
            style = new DossierLibrarySettings(css);
        }
    }

    /**
     * Defaults to 0 when "ty" is missing. getProjectBaseUrl takes 1 as the "asp" layout and any
     * other value as "servlet"; defaultConnectionJson writes 0 for the library app and 1
     * otherwise.
     */
    public int getType() {
        return json.optInt("ty", 0);
    }

    /**
     * Returns the live "wsc" object, so edits write through. When "wsc" is missing or not an
     * object it returns a detached empty object, and writes to that object are lost.
     */
    public JSONObject getWscJson() {
        JSONObject jsonResult;
        try {
            jsonResult = json.getJSONObject("wsc");
        } catch (Exception e) {
            jsonResult = new JSONObject();
        }
        return jsonResult;
    }

    private ServerConfig.TargetType getDefaultDcMode() {
        // Read only when there is no owner, see getEffectiveDcMode; a missing "dcmode" passes 1 to
        // fromValue.
        return ServerConfig.TargetType.fromValue(json.optInt("dcmode", 1));
    }

    public boolean hasLogin() {
        // getCredentials gives either the group's shared credentials or this entry's own "wsc".
        // Auth mode 8 counts as a login even when the login name is empty.
        Credentials2 creds=getCredentials();
        if (creds==null) return false;
        String login=creds.getLogin();
        return creds.getAuthMode()== 8||(login!=null&&!login.isEmpty());
    }

    public boolean hasOidcToken() {
        Credentials2 creds=getCredentials();
        if (creds==null) return false;
        String token=creds.getOidcAccess();
        return token!=null&&!token.isEmpty();
    }

    public void setLoginCredentials(String login,String password) {
        // Without a usable JSON object or a login name nothing changes, not even the flag.
        if (this.json==null||this.json.length()<=0) return;
        if (login==null||login.isEmpty()) return;
        try {
            // Turning "udc" off makes getCredentials read the "wsc" written just below, not the
            // group credentials.
            json.put("udc",false);
            // The whole "wsc" is replaced, so keys written earlier, such as "oidcas" from
            // setOidcAuth, are dropped. A null password is stored as "".
            JSONObject wsc=new JSONObject();
            wsc.put("am",authModes.getMode());
            wsc.put("lo",login);
            wsc.put("ps",password!=null?password:"");
            json.put("wsc",wsc);
            credentialsChanged=true;
        } catch (JSONException e) {
            MstrLog.ignoreThrowable(e);
        }
    }

    public boolean usesAuthModes() {
        return authModes.isSpecialMode();
    }

    public Boolean isDmo() {
        // Boxed result; requiresLogin unboxes it.
        return json.optBoolean("dmo", false);
    }

    public boolean showFavorites() {
        // showFavorites and showGroups apply the same gate. Example: organization GROUP gives
        // false here and true in showGroups; null or BOTH gives true in both, and only while
        // isOfflineSupported holds.
        FavoriteGroupMode mode = style == null ? null : style.getOrganization();
        return isOfflineSupported() && (mode == null || mode == FavoriteGroupMode.FAVORITE || mode == FavoriteGroupMode.BOTH);
    }

    /**
     * The info window's certify action: the user's privileges on this server, as PrivilegeManager fetched
     * them (188 for dossiers, 255 for documents, the two fetched ids nothing else reads).
     */
    public boolean canCertify() {
        // The privilege lookup is keyed by getServerKey, so connections with the same URL and
        // protocol share the answer.
        return com.ralrerix.android.utils.PrivilegeManager.getInstance().hasPrivilege(getServerKey(), 188);
    }

    public boolean canCertifyRsd() {
        return com.ralrerix.android.utils.PrivilegeManager.getInstance().hasPrivilege(getServerKey(), 255);
    }

    /**
     * Whether the server's configuration enables multi-select in the library: a long press on an item then selects it;
     * otherwise it opens the item's context menu.
     */
    public boolean isMultiSelectEnabled() {
        return json.optBoolean("mse", false);
    }

    public boolean showGroups() {
        FavoriteGroupMode mode = style == null ? null : style.getOrganization();
        return isOfflineSupported() && (mode == null || mode == FavoriteGroupMode.GROUP || mode == FavoriteGroupMode.BOTH);
    }

    public boolean requiresLogin() {
        // Any one of three conditions forces login. With no cached user info, isAppAllowed returns
        // true, so only "dmo" or a special auth mode can then require login.
        return isDmo() || usesAuthModes() || !isAppAllowed();
    }

    private boolean isAppAllowed() {
        // The state is looked up by getServerKey, the same key getUserId uses.
        SessionUtils info=LibraryCache.getInstance().getOrCreateState(getServerKey());
        if (info!=null) {
            User userInfo = info.getCurrentUserInfo();
            if (userInfo!=null)
                return userInfo.isMetadataUser();
        }
        return true;
    }

    public void ensureProjects() {
        // A fetch starts only when "pl" is absent. An empty array, as defaultConnectionJson
        // writes, never triggers one. The result is applied asynchronously to whatever connection
        // the app config matches to this one.
        if (json == null || json.optJSONArray("pl") == null) {
            syncProjects(this);
        }
    }

    public boolean hasSingleAuthMode()
    {
        // Both parts must hold: exactly one mode id, and the current mode is a special one.
        return getAuthModes().getModes().size()==1 && usesAuthModes();
    }

    public boolean isOidcRequired()
    {
        // Result of clearLoginData on the current credentials. Callers need non-null credentials;
        // needsRelogin calls it only after hasLogin has confirmed them.
        return getCredentials().clearLoginData();
    }

    public boolean needsRelogin() {
        // The flag is overwritten, not OR-ed, so an earlier true from setLoginCredentials can
        // become false here.
        if(hasLogin())
            credentialsChanged=isOidcRequired();
        // isSilentLogin runs first, so it is called whenever a token exists. Example: login
        // present with clearLoginData false, and token present with clearOidcAccess true, gives
        // true. With neither login nor token, the previous flag is returned unchanged.
        if(hasOidcToken())
             credentialsChanged=isSilentLogin()||credentialsChanged;
        return credentialsChanged;
    }

    public boolean isSilentLogin()
    {
        return getCredentials().clearOidcAccess();
    }

    public boolean requiresAuthUpdate() {
        // The non-short-circuit | always calls saveModes.
        return authModes.saveModes()|credentialsChanged;
    }

    /**
     * All isWebVersionAbove and isVersionAboveBoth checks compare strings case-insensitively and
     * need a strictly greater value. An equal version is not "above". The comparison is character
     * by character: "11.10.0" is below "11.2.0200.0000" because '1' < '2' at the fourth character.
     */
    public boolean isVersion11_2_0200() {
        return isWebVersionAbove("11.2.0200.0000");
    }

    public boolean isVersion11_2_0200Build() {
        return isVersionAboveBoth("11.2.0200.0000");
    }

    public boolean isVersion11_2() {
        return isVersionAboveBoth("11.2.0.000000");
    }

    public boolean isVersion11_3_0100() {
        return isWebVersionAbove("11.3.0100");
    }

    public boolean isVersion11_0() {
        return isVersionAboveBoth("11.0.0.000000");
    }

    public boolean isVersion11_3() {
        return isWebVersionAbove("11.3.0000");
    }

    public boolean isVersion11_1() {
        return isWebVersionAbove("11.1.0.000000");
    }

    public boolean isVersion10_9() {
        return isWebVersionAbove("10.9.0.000000");
    }

    /**
     * Same check as isVersion11_3.
     */
    public boolean isWebVersion11_3() {
        return isWebVersionAbove("11.3.0000");
    }

    /**
     * Same check as isVersion11_0.
     */
    public boolean isWebVersion11_0() {
        return isVersionAboveBoth("11.0.0.000000");
    }

    public boolean isIServerVersion11_3() {
        // Looks only at the iServer version; the web version is ignored.
        String iServerVersion = getIServerVersion(this);
        return iServerVersion != null && iServerVersion.compareToIgnoreCase("11.3.0000") > 0;
    }

    public boolean isOfflineSupported() {
        // Both stored versions must be above "11.3.0000" and no login may be required.
        // showFavorites and showGroups depend on this.
        return isVersionAboveBoth("11.3.0000") && !requiresLogin();
    }

    public boolean isSameServer(ServerConnection other) {
        return isSameConnection(other);
    }

    public boolean isSameConnection(ServerConnection other) {
        // Null never matches; equals handles the same-instance case before calling this.
        if (other == null) {
            return false;
        }
        boolean samePort;
        try {
            // An empty or non-numeric "po" on either side throws here, so samePort becomes false,
            // even for two entries with the same empty port.
            int sourcePort = Integer.parseInt(this.getPort());
            int targetPort = Integer.parseInt(other.getPort());

            // Port <= 0 means use default port,
            // if port is not explicitly defined,
            // for HTTP use default port 80,
            // otherwise 443.
            if (sourcePort <= 0) {
                // Example: port "0" with protocol type 0 equals port "80"; port "-1" with protocol
                // type 1 equals port "443".
                if (this.getProtocolType() == 0) {
                    sourcePort = 80;
                } else {
                    sourcePort = 443;
                }
            }

            if (targetPort <= 0) {
                if (other.getProtocolType() == 0) {
                    targetPort = 80;
                } else {
                    targetPort = 443;
                }
            }
            samePort = sourcePort == targetPort;
        } catch (NumberFormatException nfe) {
            MstrLog.ignoreThrowable(nfe);
            samePort = false;
        }

        // To be the same connection,
        // we need to have same:
        // ServerName, Port, protocol and protocol type.
        return this.getName().equals(other.getName()) && samePort
                && this.getProtocol().equals(other.getProtocol())
                && this.getProtocolType() == other.getProtocolType();
    }

    /**
     * Returns true when version1 is less than or equal to version2 over the first length groups.
     * Equal versions fall through to true. Non-digits are stripped from each group, and missing
     * groups count as zero. Empty input returns true, and so does a group with no digits, because
     * parseInt of an empty string throws. Examples: ("11.2.0200.0000", "11.3.0100", 4) gives true
     * at group 1 (2 < 3); ("11.2.1", "11.2", 3) gives false because the extra group 1 is not zero.
     */
    public static boolean isVersionLess(String version1, String version2, int length) {
        if (TextUtils.isEmpty(version1) || TextUtils.isEmpty(version2)) {
            //if empty
            return true;
        }

        String[] groups1 = version1.split("\\.");
        String[] groups2 = version2.split("\\.");

        try {
            for (int i = 0; (i < groups1.length || i < groups2.length) && i < length; i++) {
                // Assign missing version elements as 0.
                if (i >= groups1.length || i >= groups2.length) {
                    if (i < groups1.length) {
                        if (Integer.parseInt(groups1[i].replaceAll("[\\D]", "")) != 0) {
                            return false;
                        }
                    } else {
                        if (Integer.parseInt(groups2[i].replaceAll("[\\D]", "")) != 0) {
                            return true;
                        }
                    }
                } else {
                    if (Integer.parseInt(groups1[i].replaceAll("[\\D]", "")) < Integer.parseInt(groups2[i].replaceAll("[\\D]", ""))) {
                        return true;
                    }
                    if (Integer.parseInt(groups1[i].replaceAll("[\\D]", "")) > Integer.parseInt(groups2[i].replaceAll("[\\D]", ""))) {
                        return false;
                    }
                }
            }
            return true;
        } catch (NumberFormatException e) {
            //Version group contains no digits
            return true;
        }
    }

    /**
     * Used as "version1 <= version2". Example: min "11.3.1" and app "11.3.2" give true; min "12.0"
     * and app "11.3" give false.
     */
    public static boolean isVersionAtLeastMajorMinor(String version1, String version2) {
        // Only compare the first three version groups
        return isVersionLess(version1, version2, 3);

    }

    /**
     * Needs the app logged in and the web version at least 11.2.0200.0000; isWebVersionCompatible
     * counts equality as a pass. The current mode must also be exactly 1048576. getAuthModes
     * returns authModes, so this matches hasSecureAuthCache.
     */
    public boolean hasSecureCache() {
        return ((MstrApplication.getInstance().isLoggedIn() && isWebVersionCompatible("11.2.0200.0000")) &&
                getAuthModes().getMode() == 1048576);
    }

    public void setIndex(int index) {
        // Writes the same field that getIndex returns.
        mode = index;
    }

    public boolean hasSecureAuthCache() {
        return ((MstrApplication.getInstance().isLoggedIn() && isWebVersionCompatible("11.2.0200.0000")) &&
                authModes.getMode() == 1048576);
    }

    @Override
    public Object clone() {
        try {
            // The JSON is copied through its string form into a new JSONObject, so edits to the
            // clone's json do not reach this one. The owner is rebuilt from session.toString().
            // Returns null if parsing fails.
            return new ServerConnection(new ServerConfig(session.toString()),new JSONObject(json.toString()),mode);
        } catch (JSONException e) {
            MstrLog.ignoreThrowable(e);
        }
        return null;
    }

    public void addProject(String projectId) {
        // Saves, meaning the cached Project array is rebuilt right after the append.
        addProjectName(projectId, true);
    }

    public void addDefaultProject() {
        // A null id skips the duplicate check, so each call appends another default entry.
        addProject(null);
    }

    private void addProjectName(String projectId, boolean save) {
        // Only a non-empty id already present is skipped; null or empty ids are always appended.
        if ((projectId != null) && (projectId.length() > 0) && findProjectByName(projectId) != null) {
            return;
        }
        JSONArray jarray=this.json.optJSONArray("pl");
        if (jarray==null) {
            jarray=new JSONArray();
            try {
                json.put("pl",jarray);
            } catch (JSONException e) {
                // If "pl" cannot be attached, nothing is added and no reset happens.
                return;
            }
        }
        jarray.put(Project.createProjectJson(projectId));
        // Passing save=false lets addProjectsFromJson add many entries and rebuild the cache only
        // once.
        if (save) {
            resetProjects();
        }
    }

    public boolean removeProject(Project project) {
        // Relies on the index the Project got when the cache was built. The cache must exist,
        // since projects.length is read directly.
        int index = project.getIndex();
        if (index < projects.length && index >= 0) {
            try {
                // rebuild the project list without the removed entry
                JSONArray jarray = new JSONArray();
                // The new array is attached first and filled afterwards; it is the same object, so
                // "pl" ends up with every entry but the removed one.
                json.put("pl", jarray);
                for (int i = 0; i < projects.length; i++) {
                    if (i != index) {
                        jarray.put(projects[i].json);
                    }
                }
                // Rebuilding gives new indexes: removing index 1 of 3 turns the old index 2 into
                // 1. Project objects held elsewhere keep their old index.
                resetProjects();
                return true;
            } catch (JSONException e) {
                return false;
            }
        }
        return false;
    }

    public void resetProjects() {
        projects=null;
        // Called for its side effect. The array stays null if "pl" is missing.
        getProjects(); //reads in projects
    }

    public String getName() {
        String ns=null;
        try {
            // Returns null when "nm" is missing, while getDisplayName falls back to "" in that
            // case.
            ns = json.getString("nm");
        } catch (Exception e) {
            //ignore, return null
        }
        return ns;
    }

    public String getDisplayName() {
        String nickname = getNickname();
        return TextUtils.isEmpty(nickname) ? json.optString("nm") : nickname;
    }

    public String getProtocol() {
      // The app path segment, not the URL scheme. getProtocolType decides http or https.
      return json.optString("pt");
    }


    /**
     * A missing "po" gives "", not null. defaultConnectionJson stores 8080 as a number, and it
     * reads back here as "8080".
     */
    public String getPort() {
        return json.optString("po");
    }


    public Project[] getProjects() {
        if(projects==null) {
            JSONArray jarray=json.optJSONArray("pl");
            // Callers must handle null, which means no "pl" array.
            if (jarray==null) return null;
            projects=new Project[jarray.length()];
            for (int i=0,len=jarray.length();i<len;i++) {
                JSONObject j= jarray.optJSONObject(i);
                // Each Project keeps its position i. removeProject and getProjectAt depend on that
                // position.
                projects[i]=new Project(j,this,i);
            }
        }
        return projects;
    }

    /**
     * Returns only the loaded projects which use default credentials.
     *
     * @return the filtered list of projects
     */
    public List<Project> getFilteredProjects() {
        // Returns an empty list until getProjects or resetProjects has built the cache.
        List<Project> filteredProjects = new ArrayList<Project>();
        if (projects != null) {
            for (int i = 0; i < projects.length; i++) {
                if (projects[i].isUseDefaultCredentials()) {
                    filteredProjects.add(projects[i]);
                }
            }
        }
        return filteredProjects;
    }

    public Project findProjectByName(String projectName) {
        try {
            // Matches against the project id. Any exception during the search gives null instead
            // of propagating.
            if (projectName==null) return null;
            Project[] projects = getProjects();
            if (projects==null) return null;
            for (Project project : projects) {
                if (projectName.equals(project.getProjectId())) return project;
            }
            return null;
        } catch (Exception e) {
            // ignore, return null
        }
        return null;
    }

    public Project findMatchingProject(Project project) {
        Project[] projectsAr = getProjects();
        if (projectsAr != null) {
            // First match by isSameProject wins; null if none, or if there is no project list.
            for (Project p : projectsAr) {
                if (p.isSameProject(project)) {
                    return p;
                }
            }
        }
        return null;
    }

    public void setAuthModes(String s) {
        try {
            // If parsing fails, neither authModes nor the JSON changes.
            authModes.update(JsonUtils.parseJson(s));
            // Unlike updateAuthConfig, this writes the modes back under "authModes", where the
            // constructor, and so clone, read them.
            json.put("authModes", getAuthModes().getJson());
        } catch (JSONException e) {
            MstrLog.ignoreThrowable(e);
        }
    }

    public int getProtocolType() {
        // 0 means plain http with default port 80; any other value means https with default port
        // 443.
        return json.optInt("rt",0);
    }

    public void setCredentialsInvalid(Boolean t) {
        try {
            json.put("crinv",t);
            // Unboxes t, so callers must pass a non-null value. The stored revision 1 or 0 is what
            // getCredentialRevision returns.
            if (t.booleanValue())
                setCrInvRevision(1L);
            else
                setCrInvRevision(0L);
        } catch (JSONException e) {
            MstrLog.ignoreThrowable(e);
        }
    }

    public void setCrInvRevision(Long revision) {
        try {
            json.put("crinvr", revision);
        } catch (JSONException e) {
            MstrLog.ignoreThrowable(e);
        }
    }

    public Credentials2 getCredentials() {
        // Chosen by "udc": the group's shared credentials when on, otherwise a Credentials2 built
        // from this entry's "wsc", or null if "wsc" is missing.
        return isUdcEnabled() ? session.getServerGroup().getCredentials() : createCredentials();
    }

    public Credentials2 createCredentials() {
        Credentials2 cred=null;
        try {
            cred=new Credentials2(json.getJSONObject("wsc"));
        } catch (Exception e) {
            //ignore, return null
        }
        return cred;
    }

    public ProjectCredentials createProjectCredentials() {
        ProjectCredentials cred=null;
        try {
            cred=new ProjectCredentials(json.getJSONObject("pdc"));
        } catch (Exception e) {
            //ignore, return null
        }
        return cred;
    }

    public String getServerSession() {
        // Returns "" when "ss" is missing; isUrlUnderServer treats that as never matching.
        return json.optString("ss");
    }

    public ServerConfig.TargetType getEffectiveDcMode() {
        // The owner's target type takes precedence; "dcmode" is read only when there is no owner.
        return session != null ? session.getTargetType() : getDefaultDcMode();
    }

    public boolean isUdcEnabled() {
        try {
           // optBoolean itself does not throw; missing or non-boolean "udc" gives false.
           return json.optBoolean("udc", false);
        } catch (Exception e) {
            return false;
        }
    }

    public String getNickname()
    {
       return json.optString("sna");
    }

    public void setSessionState(String s) {
        try {
            // Null or empty input keeps the previous value.
            if (!TextUtils.isEmpty(s)) {
                // Only the part before the first '?' is kept, e.g. "abc?x=1" is stored as "abc".
                json.put("ss", s.split("\\?")[0]);
            }
        }
        catch(JSONException e)  {
            MstrLog.ignoreThrowable(e);
        }
    }

    public static ServerConnection fromName(String nm) {
        return DossierLink.toConnectionInfo(nm);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Delegates to isSameConnection, which compares the same fields hashCode mixes, so equal
        // connections hash alike.
        if (obj != null && obj instanceof ServerConnection) {
            ServerConnection other = (ServerConnection)obj;
            return this.isSameConnection(other);
        }

        return false;
    }

    public boolean isUrlUnderServer(String url) {
        String serverSession = getServerSession();
        // A plain substring test on the stored session value.
        return !TextUtils.isEmpty(serverSession) && url.contains(serverSession);
    }

    public HashSet<Integer> getAuthModeIds() {
        return authModes.getModes();
    }

    public static boolean isCompatibleWithApp(ServerConnection server) {
        String packageName = MstrApplication.getInstance().getPackageName();
        // The check runs only for the two packages named in SessionManager; any other package is
        // always compatible.
        if (SessionManager.dossierPackage.equals(packageName) || SessionManager.webappPackage.equals(packageName)) {
            String iServerVersion = getIServerVersion(server);
            // saveServerVersions stores "" when the server sent no minimum. Both "" and
            // never-saved (null) make isVersionLess return true, so the server counts as
            // compatible.
            String minMobileCompatibleVersion = getPrefString(server, "minMobileCompatibleVersion");
            if (iServerVersion != null && !iServerVersion.isEmpty()) {
                try {
                    String appVersion = MstrApplication.getInstance().getPackageManager().getPackageInfo(MstrApplication.getInstance().getPackageName(), 0).versionName;
                    // Compatible when the minimum is less than or equal to the app's versionName
                    // over three groups.
                    return isVersionAtLeastMajorMinor(minMobileCompatibleVersion, appVersion);
                } catch (PackageManager.NameNotFoundException e) {
                    // A missing package info falls through to the final true.
                    MstrLog.ignoreThrowable(e);
                } catch (NumberFormatException e) {
                    return true;
                }
            } else {
                //If we don't know the version, ignore the compatibility check
                return true;
            }
        }

        return true;
    }

    public boolean isVersionAboveBoth(String versionStr) {
        if (TextUtils.isEmpty(versionStr)) {
            // the input is wrong
            return false;
        }

        String webVersion = getWebVersion(this);
        String iServerVersion = getIServerVersion(this);
        // Both stored versions must be strictly greater as strings; either one missing gives
        // false.
        return webVersion != null && webVersion.compareToIgnoreCase(versionStr) > 0 && iServerVersion != null && iServerVersion.compareToIgnoreCase(versionStr) > 0;
    }

    public boolean isWebVersionAbove(String webVersion) {
        if (TextUtils.isEmpty(webVersion)) {
            // the input is wrong
            return false;
        }

        String version = getWebVersion(this);
        //assume old server
        return version != null && version.compareToIgnoreCase(webVersion) > 0;
    }

    public boolean isWebVersionCompatible(String webVersion) {
        if (TextUtils.isEmpty(webVersion)) {
            // the input is wrong
            return false;
        }

        String version = getWebVersion(this);
        //assume old server
        return version != null && isVersionLess(webVersion, version, 4);
    }

    public String getServerKey() {
        return buildUrl()+getProtocol();
    }

    public String buildUrl() {
        StringBuilder sb=new StringBuilder("http");
        if (getProtocolType()!=0)
            sb.append("s");
        sb.append("://");
        sb.append(getName());
        String port=getPort();
        if (port!=null&&!port.equals("0")&&!port.equals("-1")) { //whatever the -1 for default port means
            sb.append(":");
            sb.append(port);
        }
        sb.append("/");
        return sb.toString();
    }

    public String getProjectBaseUrl(boolean baseOnly) {
        StringBuilder sb = new StringBuilder(getServerKey());
        sb.append("/");
        if (getType() == 1) {
            sb.append("asp");
            sb.append("/");
            if (!baseOnly) {
                ServerConfig owner = this.session;
                if (owner != null) {
                    sb.append(owner.getTaskServletName());
                    sb.append(".aspx");
                }
            }
        } else {
            sb.append("servlet");
            sb.append("/");
            if (!baseOnly) {
                ServerConfig owner = this.session;
                if (owner != null) {
                    sb.append(owner.getTaskServletName());
                }
            }
        }
        return sb.toString();
    }

    public int getIndex() {
        return mode;
    }

    @Override
    public int hashCode() {
        int port;
        try {
            // An unparseable port hashes like the default port, 80 or 443 by protocol type. equals
            // treats the same case as a mismatch, which still keeps equal objects at equal hashes.
            port = Integer.parseInt(this.getPort());
        } catch (NumberFormatException nfe) {
            port = 0;
        }
        if (port <= 0) {
            if (this.getProtocolType() == 0) {
                port = 80;
            } else {
                port = 443;
            }
        }

		final int prime = 31;
		int result = 1;
		result = prime * result + port;
		result = prime * result + ((getName() == null) ? 0 : getName().hashCode());
		result = prime * result + ((getProtocol() == null) ? 0 : getProtocol().hashCode());
		result = prime * result + getProtocolType();
		return result;
	}

    public ServerConfig getOwner() {
        return session;
    }

    /**
     * Example: "Srv", "8080", "RalreRixLibrary" and type 0 become
     * "srv8080microstrategylibrary0" before hashing. A missing name adds "null".
     */
    public String computeKey() {
        // Joins name, port, protocol and the int type, so a null name contributes "null".
        // Lowercasing makes the key case-insensitive. The hex is taken over the bytes in the
        // platform default charset.
        String o=getName()+getPort()+getProtocol()+getType();
        o=o.toLowerCase();
        return org.apache.commons.codec.binary.Hex.encodeHexString(o.getBytes());
    }

    public void setAuthMode(int authMode) {
        // Changes the selected mode only; the JSON is not updated.
        authModes.setMode(authMode);
    }

    public void applyAuthModes(DisplayModeSettings newModes) {
        if (newModes == null) {
            return;
        }
        // The new mode is adopted only when it is special and the current one is not; otherwise
        // nothing changes.
        if (newModes.isSpecialMode() && !usesAuthModes()) {
            setAuthMode(newModes.getMode());
        }
    }

    public void setOidcAuth(String authId) {
        if (this.json == null || this.json.length() <= 0 || authId == null || authId.isEmpty()) {
            return;
        }
        // Replaces "wsc" entirely, dropping any "lo" and "ps", and turns off "udc" like
        // setLoginCredentials does.
        try {
            json.put("udc", false);
            JSONObject wsc = new JSONObject();
            wsc.put("am", authModes.getMode());
            wsc.put("oidcas", authId);
            json.put("wsc", wsc);
            credentialsChanged = true;
        } catch (JSONException e) {
            MstrLog.ignoreThrowable(e);
        }
    }

    public void removeProjectCaches() {
        Project[] projectsAr = getProjects();
        HttpBinaryRequestTransport transport = MstrApplication.getInstance().getBinaryTransport();
        // Does nothing when there is no project list or no binary transport.
        if(projectsAr != null && transport != null) {
            for (int i = 0; i < projectsAr.length; i++) {
                transport.removeProjectCaches(projectsAr[i].getProjectId(),
                        projectsAr[i].getServerName(),
                        projectsAr[i].getSessionName(),
                        projectsAr[i].getSessionPort());

            }
        }

    }

    public Long getCredentialRevision() {
        // Returns 0 when "crinvr" has never been set.
        return json.optLong("crinvr", 0);
    }

    public static String getWebVersion(ServerConnection server) {
        return getPrefString(server, "webVersion");
    }

    public static String getIServerVersion(ServerConnection server) {
        return getPrefString(server, "iServerVersion");
    }

    private static String getPrefString(ServerConnection server, String key) {
        // Returns null for a null server, and also when the key was never saved.
        if (server == null) return null;

        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MstrApplication.getInstance());
        return sp.getString(server.getProjectBaseUrl(true) + "_" + key, null);
    }

    public static void saveServerVersions(ServerConnection server, JSONObject configJson) {
        if (configJson == null || server == null) {
            return;
        }
        String webVersion = configJson.optString("webVersion");
        String iServerVersion = configJson.optString("iServerVersion");
        String minMobileCompatibleVersion = configJson.optString("minMobileCompatibleVersion", "");

        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MstrApplication.getInstance()).edit();
        String projectBaseUrl = server.getProjectBaseUrl(true);
        // cache the webversion
        if (!TextUtils.isEmpty(webVersion)) {
            editor.putString(projectBaseUrl + "_webVersion", webVersion).apply();
        }

        // cache the iServerVersion
        if (!TextUtils.isEmpty(iServerVersion)) {
            editor.putString(projectBaseUrl + "_iServerVersion", iServerVersion).apply();
        }

        // Always written, as "" when the server sent none, which replaces any earlier minimum.
        editor.putString(projectBaseUrl + "_minMobileCompatibleVersion", minMobileCompatibleVersion).apply();

        // Sent on every call that gets this far, whether or not a version changed, so listeners
        // can re-check version-dependent features.
        LocalBroadcastManager.getInstance(MstrApplication.getInstance()).sendBroadcast(new Intent("action_server_version_ready"));
    }

    public static boolean isLightGulCacheEnabled(ServerConnection server) {
        if (server == null) {
            return false;
        }

        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MstrApplication.getInstance());
        String key = server.getProjectBaseUrl(true) + "_libraryCacheWithLightGUL";
        // Returns false when never set or when server is null.
        return sp.getBoolean(key, false);
    }

    public static void setLightGulCache(ServerConnection server, boolean enable) {
        if (server == null) {
            return;
        }
        // Writes only when the stored value actually changes.
        if (enable != isLightGulCacheEnabled(server)) {
            final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MstrApplication.getInstance());

            String key = server.getProjectBaseUrl(true) + "_libraryCacheWithLightGUL";
            final SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean(key, enable);
            editor.apply();
        }
    }

    public static int getBannerStatus(ServerConnection server) {
        if (server == null) {
            // -1 marks the null-server case; a server never set reads as 1.
            return -1;
        }

        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MstrApplication.getInstance());
        String key = server.getProjectBaseUrl(true) + "_BannerStatus";
        return sp.getInt(key, 1);
    }

    public static void setBannerStatus(ServerConnection server, int status) {
        if (server == null) {
            return;
        }

        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MstrApplication.getInstance());
        String key = server.getProjectBaseUrl(true) + "_BannerStatus";
        // Stored per base URL, so connections that share a name, port, protocol and type share the
        // banner status.
        sp.edit().putInt(key, status).apply();
    }

    private static void addProjectsFromJson(ServerConnection server, String s) {
        if (server == null) return;
        try {
            // Expects {"projects":[{"id":...}]}; invalid JSON leaves the list unchanged.
            JSONObject json=JsonUtils.parseJson(s);
            JSONArray jarr=json.optJSONArray("projects");
            if (jarr!=null) {
                for (int i=0;i<jarr.length();i++) {
                    // Duplicates are skipped by addProjectName; an entry without "id" gives "",
                    // which is always appended.
                    server.addProjectName(jarr.optJSONObject(i).optString("id"),false);
                }
            }
            // One rebuild after the batch, even when "projects" was absent.
            server.resetProjects();
        }  catch (JSONException e) {
            //just ignore it
        }
    }

    public static void syncProjects(final ServerConnection server) {
        if (server == null) return;
        BaseRequestTask request = new FetchProjectTask();
        request.setServerInfo(server);
        request.setEnabled(true);
        // The listener therefore runs on the main thread, where the connection's JSON is also
        // edited.
        request.setRunOnMainThread(true);
        request.setListener(new BaseRequestTask.EmptyRequestListener() {
            @Override
            public void onRequestSucceeded(BaseRequestTask request, Object extraInfo) {
                // The reply goes to the connection in the current app config that matches the
                // request, not to the caller's instance. A null match makes addProjectsFromJson
                // return.
                ServerConnection updateServer = MstrApplication.getInstance().getAppConfig().findMatchingServer(request.getServerInfo());
                addProjectsFromJson(updateServer, (String)extraInfo);
            }
        });
        request.executeParallel();
    }

    public DisplayModeSettings getAuthModes() {
        return authModes;
    }

    /**
     * Same fallback as getWscJson: live "pdc" object, or a detached empty one.
     */
    public JSONObject getPdcJson() {
        JSONObject jsonResult;
        try {
            jsonResult = json.getJSONObject("pdc");
        } catch (Exception e) {
            jsonResult = new JSONObject();
        }
        return jsonResult;
    }

    public Project getProjectAt(int index) {
        Project[] projectsList = getProjects();
        // Null when there is no list or the index is past its end.
        if (projectsList != null && projectsList.length > index) {
            return projectsList[index];
        }
        return null;
    }

    public static JSONObject defaultConnectionJson() {
        JSONObject toRet = new JSONObject();
        try {
            // Empty name, port 8080, and "udc" true so getCredentials uses group credentials until
            // login data is set.
            toRet.put("nm", "");
            toRet.put("po", 8080);
            // Library app gets type 0 (servlet path), otherwise type 1 (asp path), matching
            // getProjectBaseUrl.
            toRet.put("pt", Commander.isLibraryApp() ? "RalreRixLibrary" : "RalreRixMobile");
            toRet.put("ty", Commander.isLibraryApp() ? 0 : 1);
            toRet.put("rt", 0);
            toRet.put("udc", true);

            // default wsc
            JSONObject wsc = new JSONObject();
            wsc.put("am", 1);
            wsc.put("lo", "");
            wsc.put("ps", "");
            toRet.put("wsc", wsc);

            // default pdc
            JSONObject pdc = new JSONObject();
            pdc.put("am", 1);
            pdc.put("lo", "");
            pdc.put("ps", "");
            toRet.put("pdc", pdc);

            // project list
            toRet.put("pl", new JSONArray());

        } catch (JSONException e) {
            MstrLog.ignoreThrowable(e);
            return null;
        }

        return toRet;
    }

    /** True while this server holds a REST session (an auth token) in cache/SessionManager. */
    public boolean isLoggedIn() {
        return com.ralrerix.android.infrastructure.LoginManager.getInstance().getSessionRegistry().hasSession(this);
    }

    /** Guest login (auth mode 8) is among the server's auth modes. */
    public boolean isGuestAllowed() {
        return authModes.getModes().contains(8);
    }

    /** Id of the user logged in to this server (the cached user info), or null. */
    public String getUserId() {
        SessionUtils info = LibraryCache.getInstance().getOrCreateState(getServerKey());
        User user = info != null ? info.getCurrentUserInfo() : null;
        return user != null ? user.getUserId() : null;
    }

    /** Takes the auth modes a config/authModes request returned (StartTask). */
    public void updateAuthConfig(String response) {
        try {
            if (!TextUtils.isEmpty(response)) {
                // An empty response is ignored. Unlike setAuthModes, "authModes" in the JSON is
                // not updated.
                authModes.update(JsonUtils.parseJson(response));
            }
        } catch (JSONException e) {
            MstrLog.ignoreThrowable(e);
        }
    }

    /** Library (dossier) servers identify library items by their target id. */
    public boolean usesTargetId() {
        return getEffectiveDcMode() == ServerConfig.TargetType.Dossier;
    }

    /** The user cannot add or change servers: the config disables the advanced settings. */
    public boolean isLockedToServer() {
        return session != null && session.getGeneralSettings().isAdvancedSettingsDisabled();
    }

    /** Guest is the only auth mode: a logout would log the guest straight in again. */
    public boolean isLogoutDisabled() {
        return authModes.getModes().size() == 1 && isGuestAllowed();
    }

    public DossierLibrarySettings getStyle() {
        return style;
    }

    public void setStyle(DossierLibrarySettings style) {
        // An equal style returns early, so nothing is persisted.
        if (this.style.equals(style)) {
            return;
        }

        this.style = style;
        final ServerConfig config = MstrApplication.getInstance().getAppConfig();
        // The style is written into the matching server in the app config, not into this object's
        // json, unless this is that entry. With no match the change stays in memory only.
        SettingsNode copy = config.findMatchingServer(this);
        if (copy != null) {
            try {
                copy.json.put("css", style.getJson());
            } catch (JSONException e) {
                // ignore
            }
            // Saves the whole app config after the "css" update.
            ServerConfig.persistServerConfig(config);
        }
    }
}
