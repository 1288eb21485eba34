// Stand-in for the app's BI server (stubs/server), a test and run tool; not part of the app.
package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in server's store (test tool, not part of the app): the JSON files of a data folder, kept
 * in memory and changed by what the clients do, plus sessions, tokens and document instances.
 * Every file is optional, and name-*.json beside name.json adds to it; "{{host}}" and "{{port}}" in them become this server's loopback address
 * and HTTP port. Users are named by id or user name. Callers synchronize on the Data object.
 * <ul>
 * <li>server.json: webVersion, iServerVersion, minMobileCompatibleVersion, iServerName, authModes[],
 * usherSaml, sessionTimeout (s), collaboration{enabled,commentsEnabled,discussionsEnabled,version},
 * certificate{message,fields[{n,dn}]}, oidc{}, clientSettings{}, plugins{}, servers{"&lt;path&gt;":{authModes[],usherSaml,oidc{}}}
 * (the login modes and native OIDC client of the server at that path)</li>
 * <li>users.json: [{id,username,password,fullName,initials?,email?,guest?,enabled?,passwordExpired?,
 * privileges{"&lt;id&gt;":["*"|projectId…]}}]; usergroups.json: [{id,name,members[user or group ids],privileges?}]</li>
 * <li>projects.json: [{id,name,description,status}]</li>
 * <li>items.json: [{id,name,projectId,type,subtype,viewMedia,description,owner,certifiedBy?,dateCertified?,
 * dateCreated,dateModified,coverPageURL,tags[],executions,folder?,chapters[{key,name,filtersPanelStack{key},
 * pages[{key,name,visualizations[]}]}]}]</li>
 * <li>library.json: [{id,user,target,name?,sharedBy?,sharedTime?,lastViewedTime,active?}];
 * groups.json: [{user,id ("FAVORITES" for favourites),name,color,itemKeys[]}];
 * bookmarks.json: [{id,name,target,pageKey,owner,sharedWith[],creationTime}]</li>
 * <li>documents.json: [{id,currlaykey,zt,rf,prompts[{…,orgn{did},f?,table}],tables{key:{columns[{id,n,metric?}],
 * rows[[…]],pageSize?}},defn{layouts[]},data{layouts[]}}]: data nodes with "table" are filled in, a grid
 * ("rows": attribute ids on its rows) or a selector ("objID": its attribute); a value prompt's "f" bounds its
 * "orgn" attribute by its answer</li>
 * <li>folders.json: [{did,n,pid,parent?,desc?}]; subscriptions.json: [{user,…as the app reads them}];
 * configs.json: {configId: configuration}; collaboration.json: {topics[],comments[],notifications[{user,…}]}</li>
 * </ul>
 */
final class Data {
    final String host;
    final int port;
    /** The data folder, whose files (images/…) the server also hands out. */
    final Path dir;
    final JSONObject server, configs;
    final JSONArray users, userGroups, projects, items, library, groups, bookmarks, documents, folders,
            subscriptions, topics, comments, notifications;
    /** Auth token to its session; identity token to a user id. */
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, String> identityTokens = new HashMap<>();
    /** Document and dossier instances by message id. */
    final Map<String, Instance> instances = new HashMap<>();
    final List<JSONObject> emails = new ArrayList<>();
    /** Each validateTransaction received: its grid (nodeKey) and the pending changes it found. */
    final List<JSONObject> validations = new ArrayList<>();
    /** Each cell change received with changeData: its grid (nodeKey), row and column ordinals and newValue. */
    final List<JSONObject> changes = new ArrayList<>();
    /** How many times each taskProc task was received, by task id. */
    final Map<String, Integer> tasksReceived = new java.util.concurrent.ConcurrentHashMap<>();
    final Map<String, List<String>> deviceTokens = new HashMap<>();

    static final class Session {
        final String token, userId;
        long lastUsed = System.currentTimeMillis();

        Session(String token, String userId) {
            this.token = token;
            this.userId = userId;
        }
    }

    /** One execution of an item: its own copy of the state the manipulations change. */
    static final class Instance {
        final String mid, itemId, userId;
        int status = 1;
        String layoutKey, pageKey, promptAnswers;
        final Map<String, List<String>> filters = new HashMap<>();
        final Map<String, JSONObject> gridState = new HashMap<>();
        final List<JSONObject> pendingChanges = new ArrayList<>();
        final Map<String, String> panels = new HashMap<>(); // panel stack key -> its current panel

        Instance(String mid, String itemId, String userId) throws JSONException {
            this.mid = mid;
            this.itemId = itemId;
            this.userId = userId;
        }
    }

    Data(Path dir, String host, int port) throws IOException, JSONException {
        this.host = host;
        this.port = port;
        this.dir = dir;
        server = obj(dir, "server.json");
        configs = obj(dir, "configs.json");
        users = arr(dir, "users.json");
        userGroups = arr(dir, "usergroups.json");
        projects = arr(dir, "projects.json");
        items = arr(dir, "items.json");
        library = arr(dir, "library.json");
        groups = arr(dir, "groups.json");
        bookmarks = arr(dir, "bookmarks.json");
        documents = arr(dir, "documents.json");
        folders = arr(dir, "folders.json");
        subscriptions = arr(dir, "subscriptions.json");
        JSONObject collab = obj(dir, "collaboration.json");
        topics = collab.optJSONArray("topics") != null ? collab.getJSONArray("topics") : new JSONArray();
        comments = collab.optJSONArray("comments") != null ? collab.getJSONArray("comments") : new JSONArray();
        notifications = collab.optJSONArray("notifications") != null ? collab.getJSONArray("notifications") : new JSONArray();
    }

    private String read(Path dir, String name, String empty) throws IOException {
        Path f = dir.resolve(name);
        if (!Files.exists(f)) {
            return empty;
        }
        String text = new String(Files.readAllBytes(f), StandardCharsets.UTF_8);
        return text.replace("\"{{port}}\"", String.valueOf(port)).replace("{{port}}", String.valueOf(port))
                .replace("{{host}}", host);
    }

    /** The file and its parts: name.json, then each name-*.json beside it (their keys added). */
    private JSONObject obj(Path dir, String name) throws IOException, JSONException {
        JSONObject all = new JSONObject(read(dir, name, "{}"));
        for (String part : parts(dir, name)) {
            JSONObject o = new JSONObject(read(dir, part, "{}"));
            for (String k : keys(o)) {
                all.put(k, o.get(k));
            }
        }
        return all;
    }

    /** The file and its parts: name.json, then each name-*.json beside it (their entries appended). */
    private JSONArray arr(Path dir, String name) throws IOException, JSONException {
        JSONArray all = new JSONArray(read(dir, name, "[]"));
        for (String part : parts(dir, name)) {
            JSONArray a = new JSONArray(read(dir, part, "[]"));
            for (int i = 0; i < a.length(); i++) {
                all.put(a.get(i));
            }
        }
        return all;
    }

    private static java.util.List<String> parts(Path dir, String name) throws IOException {
        String prefix = name.substring(0, name.length() - ".json".length()) + "-";
        try (java.util.stream.Stream<Path> files = Files.list(dir)) {
            return files.map(f -> f.getFileName().toString()).filter(f -> f.startsWith(prefix) && f.endsWith(".json"))
                    .sorted().collect(java.util.stream.Collectors.toList());
        }
    }

    static String newId() {
        return UUID.randomUUID().toString().replace("-", "").toUpperCase();
    }

    static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    static JSONObject find(JSONArray list, String key, String value) {
        for (int i = 0; value != null && i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            if (o != null && value.equals(o.optString(key, null))) {
                return o;
            }
        }
        return null;
    }

    static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.optJSONObject(i) != null) {
                out.add(array.getJSONObject(i));
            }
        }
        return out;
    }

    static void remove(JSONArray list, JSONObject o) {
        for (int i = list.length() - 1; i >= 0; i--) {
            if (list.opt(i) == o) {
                list.remove(i);
            }
        }
    }

    /** Keys of an object (null gives none); only keys() is used, which Android's org.json also has. */
    static List<String> keys(JSONObject o) {
        List<String> out = new ArrayList<>();
        for (java.util.Iterator<String> it = o == null ? null : o.keys(); it != null && it.hasNext(); ) {
            out.add(it.next());
        }
        return out;
    }

    /** Plain maps, lists and values for the Socket.IO encoder. */
    static Object plain(Object v) {
        if (v instanceof JSONObject) {
            Map<String, Object> m = new java.util.LinkedHashMap<>();
            for (String k : keys((JSONObject) v)) {
                m.put(k, plain(((JSONObject) v).opt(k)));
            }
            return m;
        }
        if (v instanceof JSONArray) {
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) v).length(); i++) {
                l.add(plain(((JSONArray) v).opt(i)));
            }
            return l;
        }
        return v == JSONObject.NULL ? null : v;
    }

    static List<String> strings(JSONArray array) {
        List<String> out = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            out.add(array.optString(i));
        }
        return out;
    }

    JSONObject user(String id) {
        return find(users, "id", id);
    }

    JSONObject userByName(String name) throws JSONException {
        for (JSONObject u : list(users)) {
            if (u.optString("username").equalsIgnoreCase(name)) {
                return u;
            }
        }
        return null;
    }

    /** Data files name users by id or by user name. */
    boolean isUser(String ref, String userId) {
        JSONObject u = user(userId);
        return ref != null && (ref.equals(userId) || (u != null && ref.equalsIgnoreCase(u.optString("username"))));
    }

    /** The enabled user with these credentials, or the guest user; a 401 otherwise. */
    JSONObject authenticate(String name, String password, boolean guest) throws JSONException {
        JSONObject u = null;
        for (JSONObject c : list(users)) {
            boolean match = guest ? c.optBoolean("guest") : c.optString("username").equalsIgnoreCase(name == null ? "" : name)
                    && c.optString("password").equals(password == null ? "" : password);
            u = u == null && match ? c : u;
        }
        if (u == null || !u.optBoolean("enabled", true)) {
            throw new StubServer.HttpError(401, "ERR003", -2147216959, "Wrong user name or password");
        }
        return u;
    }

    JSONObject item(String id) throws JSONException {
        return find(items, "id", id);
    }

    /** The user in the shape the app reads (sessions/userInfo, users/{id}, search results). */
    static JSONObject userJson(JSONObject u) throws JSONException {
        String full = u.optString("fullName", u.optString("username"));
        StringBuilder initials = new StringBuilder();
        for (String part : full.trim().split("\\s+")) {
            if (!part.isEmpty() && initials.length() < 2) {
                initials.append(Character.toUpperCase(part.charAt(0)));
            }
        }
        return new JSONObject().put("id", u.optString("id")).put("username", u.optString("username"))
                .put("abbreviation", u.optString("username")).put("name", full).put("fullName", full)
                .put("initials", u.optString("initials", initials.toString()))
                .put("profileImage", u.optString("profileImage", "")).put("guest", u.optBoolean("guest"))
                .put("metadataUser", !u.optBoolean("guest")).put("subtype", 8704).put("type", 34)
                .put("defaultEmailAddress", u.optString("email", u.optString("username") + "@mail.example"));
    }

    /** Session for a token, refreshed; null once logged out or idle past server.sessionTimeout seconds. */
    Session session(String token) {
        Session s = token == null ? null : sessions.get(token);
        long timeout = server.optLong("sessionTimeout", 0) * 1000L;
        if (s != null && timeout > 0 && System.currentTimeMillis() - s.lastUsed > timeout) {
            sessions.remove(token);
            s = null;
        }
        if (s != null) {
            s.lastUsed = System.currentTimeMillis();
        }
        return s;
    }

    Session login(String userId) {
        Session s = new Session(newId(), userId);
        sessions.put(s.token, s);
        return s;
    }

    /** Users of a group, its subgroups' members included. */
    List<String> members(String groupId, List<String> seen) {
        List<String> out = new ArrayList<>();
        JSONObject g = find(userGroups, "id", groupId);
        if (g == null || seen.contains(groupId)) {
            return out;
        }
        seen.add(groupId);
        for (String m : strings(g.optJSONArray("members"))) {
            if (user(m) != null) {
                if (!out.contains(m)) {
                    out.add(m);
                }
            } else {
                for (String sub : members(m, seen)) {
                    if (!out.contains(sub)) {
                        out.add(sub);
                    }
                }
            }
        }
        return out;
    }
}
