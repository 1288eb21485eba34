// Stand-in for the app's BI server (stubs/server), a test and run tool; not part of the app.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubserver.StubServer.HttpError;
import stubserver.StubServer.Req;

/**
 * Stand-in server's REST side (test tool, not part of the app): the endpoints under api/ that the
 * app's request classes call, answered from the store.
 */
final class Rest {
    private final Data data;
    private final Collab collab;

    Rest(Data data, Collab collab) {
        this.data = data;
        this.collab = collab;
    }

    private static HttpError notFound(String what) {
        return new HttpError(404, "ERR004", -2147216373, what + " not found");
    }

    private List<JSONObject> shortcutsOf(String userId) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject s : Data.list(data.library)) {
            if (data.isUser(s.optString("user"), userId) && data.item(s.optString("target")) != null) {
                out.add(s);
            }
        }
        return out;
    }

    /** The user's library entry for an item, found by its own id or its target's id. */
    JSONObject shortcut(String userId, String id) throws JSONException {
        for (JSONObject s : shortcutsOf(userId)) {
            if (s.optString("id").equals(id) || s.optString("target").equals(id)) {
                return s;
            }
        }
        return null;
    }

    private JSONObject userRef(String ref) throws JSONException {
        JSONObject u = data.user(ref);
        return u != null ? u : data.userByName(ref == null ? "" : ref);
    }

    private JSONObject owner(JSONObject item) throws JSONException {
        JSONObject u = userRef(item.optString("owner"));
        return new JSONObject().put("id", u == null ? "" : u.optString("id"))
                .put("name", u == null ? "" : u.optString("fullName", u.optString("username")));
    }

    private JSONObject certified(JSONObject item) throws JSONException {
        JSONObject c = new JSONObject().put("certified", item.has("certifiedBy"));
        JSONObject u = userRef(item.optString("certifiedBy"));
        if (u != null) {
            c.put("dateCertified", item.optString("dateCertified", item.optString("dateModified")))
                    .put("certifier", new JSONObject().put("id", u.optString("id")).put("fullName", u.optString("fullName"))
                            .put("userName", u.optString("username")).put("username", u.optString("username")));
        }
        return c;
    }

    /** An object as objects/{id}, search and recommendations return it. */
    JSONObject object(JSONObject item) throws JSONException {
        return new JSONObject().put("id", item.optString("id")).put("name", item.optString("name"))
                .put("description", item.optString("description")).put("abbreviation", "")
                .put("type", item.optInt("type", 55)).put("subtype", item.optInt("subtype", 14081))
                .put("dateCreated", item.optString("dateCreated")).put("dateModified", item.optString("dateModified"))
                .put("acg", 255).put("version", item.optString("version", item.optString("id")))
                .put("iconPath", item.optString("coverPageURL")).put("viewMedia", item.optInt("viewMedia"))
                .put("projectId", item.optString("projectId")).put("owner", owner(item))
                .put("certifiedInfo", certified(item)).put("chapters", chapters(item));
    }

    private static JSONArray chapters(JSONObject item) throws JSONException {
        return item.optJSONArray("chapters") != null ? item.getJSONArray("chapters") : new JSONArray();
    }

    /** A library entry in the nested shape FetchTocTask reads. */
    JSONObject libraryItem(JSONObject s, boolean withChapters) throws JSONException {
        JSONObject item = data.item(s.optString("target"));
        JSONObject owner = owner(item);
        JSONObject sharer = userRef(s.optString("sharedBy"));
        JSONObject target = new JSONObject().put("id", item.optString("id")).put("name", item.optString("name"))
                .put("type", item.optInt("type", 55)).put("subType", item.optInt("subtype", 14081))
                .put("viewMedia", item.optInt("viewMedia")).put("lastModifiedTime", item.optString("dateModified"))
                .put("coverPageURL", item.optString("coverPageURL")).put("owner", owner).put("certifiedInfo", certified(item));
        if (withChapters) {
            target.put("chapters", chapters(item));
        }
        return new JSONObject().put("id", s.optString("id")).put("name", s.optString("name", item.optString("name")))
                .put("projectId", item.optString("projectId")).put("active", s.optBoolean("active", true))
                .put("lastViewedTime", s.optString("lastViewedTime")).put("lastModifiedTime", item.optString("dateModified"))
                .put("coverPageURL", item.optString("coverPageURL")).put("description", item.optString("description"))
                .put("sharedByUserName", sharer == null ? "" : sharer.optString("fullName"))
                .put("sharedByUserId", sharer == null ? "" : sharer.optString("id")).put("sharedTime", s.optString("sharedTime"))
                .put("createdByUserName", owner.optString("name")).put("createdByUserId", owner.optString("id"))
                .put("comments", new JSONArray().put("executions:" + item.optInt("executions"))).put("target", target);
    }

    /** Adds the item to the user's library unless it is there; returns the entry. */
    JSONObject addToLibrary(String userId, JSONObject item, String sharedBy) throws JSONException {
        JSONObject s = shortcut(userId, item.optString("id"));
        if (s == null) {
            s = new JSONObject().put("id", Data.newId()).put("user", data.user(userId).optString("username"))
                    .put("target", item.optString("id")).put("lastViewedTime", "");
            if (sharedBy != null && !sharedBy.equals(userId)) {
                s.put("sharedBy", sharedBy).put("sharedTime", Data.now());
            }
            data.library.put(s);
        }
        return s;
    }

    private JSONObject groupsOf(String userId) throws JSONException {
        JSONObject out = new JSONObject();
        for (JSONObject g : Data.list(data.groups)) {
            if (data.isUser(g.optString("user"), userId)) {
                out.put(g.optString("id"), new JSONObject().put("id", g.optString("id")).put("name", g.optString("name"))
                        .put("color", g.optString("color")).put("itemKeys", g.optJSONArray("itemKeys") == null ? new JSONArray() : g.getJSONArray("itemKeys")));
            }
        }
        if (!out.has("FAVORITES")) {
            out.put("FAVORITES", new JSONObject().put("id", "FAVORITES").put("name", "Favorites").put("color", "").put("itemKeys", new JSONArray()));
        }
        return out;
    }

    private JSONObject group(String userId, String id, boolean create) throws JSONException {
        for (JSONObject g : Data.list(data.groups)) {
            if (data.isUser(g.optString("user"), userId) && g.optString("id").equalsIgnoreCase(id)) {
                return g;
            }
        }
        if (create) {
            JSONObject g = new JSONObject().put("user", data.user(userId).optString("username")).put("id", id)
                    .put("name", "Favorites").put("color", "").put("itemKeys", new JSONArray());
            data.groups.put(g);
            return g;
        }
        throw notFound("Group " + id);
    }

    /** Applies an operationList: replace /name|/color, addElements|removeElements /itemKeys, optionally under /&lt;groupId&gt;. */
    private void applyGroupOps(String userId, String groupId, JSONArray ops) throws JSONException {
        for (JSONObject op : Data.list(ops)) {
            String[] path = op.optString("path").replaceFirst("^/", "").split("/");
            String gid = path.length > 1 ? path[0] : groupId;
            JSONObject g = group(userId, gid, "FAVORITES".equalsIgnoreCase(gid));
            String field = path[path.length - 1];
            if (op.optString("op").equals("replace") && (field.equals("name") || field.equals("color"))) {
                g.put(field, op.optString("value"));
            } else if (field.equals("itemKeys")) {
                Set<String> keys = new LinkedHashSet<>(Data.strings(g.optJSONArray("itemKeys")));
                List<String> values = Data.strings(op.optJSONArray("value"));
                if (op.optString("op").equals("addElements")) {
                    keys.addAll(values);
                } else if (op.optString("op").equals("removeElements")) {
                    keys.removeAll(values);
                } else {
                    throw new HttpError(400, "ERR006", 0, "Unsupported operation " + op.optString("op"));
                }
                g.put("itemKeys", new JSONArray(keys));
            } else {
                throw new HttpError(400, "ERR006", 0, "Unsupported path " + op.optString("path"));
            }
        }
    }

    private JSONObject privileges(String userId) throws JSONException {
        JSONObject merged = new JSONObject();
        List<JSONObject> sources = new ArrayList<>();
        sources.add(data.user(userId));
        for (JSONObject g : Data.list(data.userGroups)) {
            if (data.members(g.optString("id"), new ArrayList<>()).contains(userId)) {
                sources.add(g);
            }
        }
        for (JSONObject src : sources) {
            JSONObject p = src.optJSONObject("privileges");
            for (String id : Data.keys(p)) {
                Set<String> projects = new LinkedHashSet<>(Data.strings(merged.optJSONArray(id)));
                projects.addAll(Data.strings(p.optJSONArray(id)));
                merged.put(id, new JSONArray(projects));
            }
        }
        JSONArray out = new JSONArray();
        for (String id : Data.keys(merged)) {
            List<String> projects = Data.strings(merged.getJSONArray(id));
            JSONArray pj = new JSONArray();
            for (JSONObject project : Data.list(data.projects)) {
                boolean allowed = projects.contains("*") || projects.contains(project.optString("id"));
                pj.put(new JSONObject().put("id", project.optString("id")).put("isAllowed", allowed));
            }
            out.put(new JSONObject().put("id", Integer.parseInt(id)).put("name", "Privilege " + id).put("description", "")
                    .put("isUserLevelAllowed", projects.contains("*")).put("projects", pj));
        }
        return new JSONObject().put("privileges", out);
    }

    private static boolean matches(String name, String query, int pattern) {
        String n = name.toLowerCase(Locale.ROOT), q = query.toLowerCase(Locale.ROOT).trim();
        if (q.isEmpty() || q.equals("*")) {
            return true;
        }
        if (pattern == 1) {
            return n.equals(q);
        }
        if (pattern == 4) {
            return n.contains(q);
        }
        for (String word : q.split("\\s+")) {
            if (n.contains(word)) {
                return true;
            }
        }
        return false;
    }

    private JSONObject groupJson(JSONObject g) throws JSONException {
        JSONArray members = new JSONArray();
        for (String m : Data.strings(g.optJSONArray("members"))) {
            JSONObject u = data.user(m);
            JSONObject sub = Data.find(data.userGroups, "id", m);
            if (u != null) {
                members.put(Data.userJson(u));
            } else if (sub != null) {
                members.put(new JSONObject().put("id", m).put("name", sub.optString("name")).put("subtype", 8705));
            }
        }
        return new JSONObject().put("id", g.optString("id")).put("name", g.optString("name"))
                .put("abbreviation", g.optString("abbreviation", g.optString("name"))).put("type", 34).put("subtype", 8705)
                .put("members", members);
    }

    private JSONArray usersAndGroups(String query, int pattern) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject u : Data.list(data.users)) {
            if (!u.optBoolean("guest") && u.optBoolean("enabled", true)
                    && (matches(u.optString("username"), query, pattern) || matches(u.optString("fullName"), query, pattern))) {
                out.put(Data.userJson(u));
            }
        }
        for (JSONObject g : Data.list(data.userGroups)) {
            if (matches(g.optString("name"), query, pattern)) { // a group found by name: its count and members come from group.query
                out.put(groupJson(g).put("members", (Object) null));
            }
        }
        return out;
    }

    private static int intParam(Req req, String name, int def) {
        try {
            return Integer.parseInt(req.param(name));
        } catch (RuntimeException e) {
            return def;
        }
    }

    private static JSONArray page(JSONArray all, Req req) throws JSONException {
        int offset = Math.max(0, intParam(req, "offset", 0)), limit = intParam(req, "limit", -1);
        JSONArray out = new JSONArray();
        for (int i = offset; i < all.length() && (limit < 0 || out.length() < limit); i++) {
            out.put(all.get(i));
        }
        return out;
    }

    private JSONObject itemOrShortcutTarget(String userId, String id) throws JSONException {
        JSONObject item = data.item(id);
        JSONObject s = item == null ? shortcut(userId, id) : null;
        item = s != null ? data.item(s.optString("target")) : item;
        if (item == null) {
            throw notFound("Object " + id);
        }
        return item;
    }

    Data.Instance newInstance(JSONObject item, String userId) throws JSONException {
        Data.Instance inst = new Data.Instance(Data.newId(), item.optString("id"), userId);
        JSONObject doc = Data.find(data.documents, "id", item.optString("id"));
        for (JSONObject p : Data.list(doc == null ? null : doc.optJSONArray("prompts"))) {
            if (p.optBoolean("reqd")) {
                inst.status = 2;
            }
        }
        JSONArray ch = chapters(item);
        if (ch.length() > 0 && ch.getJSONObject(0).optJSONArray("pages") != null && ch.getJSONObject(0).getJSONArray("pages").length() > 0) {
            inst.pageKey = ch.getJSONObject(0).getJSONArray("pages").getJSONObject(0).optString("key");
        }
        item.put("executions", item.optInt("executions") + 1);
        JSONObject s = shortcut(userId, item.optString("id"));
        if (s != null) {
            s.put("lastViewedTime", Data.now());
        }
        data.instances.put(inst.mid, inst);
        return inst;
    }

    private Data.Instance instance(String mid, String userId) {
        Data.Instance inst = data.instances.get(mid);
        if (inst == null || !inst.userId.equals(userId)) {
            throw new HttpError(404, "ERR004", -2147468986, "Instance " + mid + " not found");
        }
        return inst;
    }

    private JSONObject pageJson(JSONObject item, String key) throws JSONException {
        for (JSONObject ch : Data.list(chapters(item))) {
            for (JSONObject pg : Data.list(ch.optJSONArray("pages"))) {
                if (pg.optString("key").equals(key)) {
                    return new JSONObject(pg.toString()).put("k", key).put("n", pg.optString("name")).put("chapterKey", ch.optString("key"));
                }
            }
        }
        throw notFound("Page " + key);
    }

    private JSONObject instanceJson(Data.Instance inst, boolean toc, String userId) throws JSONException {
        JSONObject item = data.item(inst.itemId);
        JSONObject s = shortcut(userId, inst.itemId);
        JSONObject out = new JSONObject().put("mid", inst.mid).put("status", inst.status).put("id", inst.itemId)
                .put("name", item.optString("name")).put("projectId", item.optString("projectId"));
        if (inst.pageKey != null) {
            JSONObject page = pageJson(item, inst.pageKey);
            out.put("currentChapter", page.optString("chapterKey")).put("currentPage", new JSONObject().put("key", inst.pageKey).put("name", page.optString("name")));
        }
        if (toc) {
            out.put("chapters", chapters(item));
            // The table of contents with the current page key (the first page until one is picked).
            String cpk = inst.pageKey;
            for (JSONObject ch : Data.list(chapters(item))) {
                for (JSONObject pg : Data.list(ch.optJSONArray("pages"))) {
                    cpk = cpk == null ? pg.optString("key") : cpk;
                }
            }
            out.put("toc", new JSONObject().put("cpk", cpk == null ? "" : cpk).put("chapters", chapters(item)));
        }
        if (s != null) {
            out.put("shortcut", new JSONObject().put("id", s.optString("id")).put("ownedByCurrentUser", !s.has("sharedBy")));
        }
        return out;
    }

    Object handle(Req req, String p, String serverKey) throws IOException, JSONException {
        String m = req.method;
        String[] v;
        JSONObject server = data.server;
        if (p.equals("status")) {
            String web = server.optString("webVersion", "11.3.0200.0000");
            return new JSONObject().put("webVersion", web).put("iServerVersion", server.optString("iServerVersion", web))
                    .put("minMobileCompatibleVersion", server.optString("minMobileCompatibleVersion", "")).put("version", web);
        }
        if (p.equals("config/authModes")) {
            JSONObject modes = modesOf(req);
            return new JSONObject().put("modes", modes.optJSONArray("authModes") == null ? new JSONArray().put(1) : modes.getJSONArray("authModes"))
                    .put("saml", new JSONObject().put("isUsher", modes.optBoolean("usherSaml")));
        }
        if (p.equals("config/oidc/native")) { // a path without a native client signs in with OIDC on its own page
            if (modesOf(req).optJSONObject("oidc") == null) {
                throw notFound("OIDC configuration");
            }
            return modesOf(req).getJSONObject("oidc");
        }
        if (p.equals("config/clientSettings") || p.equals("config/pluginVisList")) {
            JSONObject o = server.optJSONObject(p.equals("config/clientSettings") ? "clientSettings" : "plugins");
            return o == null ? new JSONObject() : o;
        }
        if ((v = StubServer.match("mstrClients/library/configs/{}", p)) != null) {
            if (m.equals("PUT")) { // an administrator edits the configuration
                data.configs.put(v[0], req.json());
                return 204;
            }
            if (data.configs.optJSONObject(v[0]) == null) {
                throw new HttpError(404, "ERR004", 0, "The configuration link is invalid");
            }
            return data.configs.getJSONObject(v[0]);
        }
        if (p.equals("staticResources")) {
            return new JSONObject().put("files", new JSONArray().put(new JSONObject().put("path", "javascript/dossier.js"))
                    .put(new JSONObject().put("path", "style/dossier.css")));
        }
        if (p.equals("auth/login") && m.equals("POST")) {
            return login(req);
        }
        if (p.equals("auth/delegate") && m.equals("POST")) {
            String uid = data.identityTokens.get(req.json().optString("identityToken"));
            if (uid == null || data.user(uid) == null) {
                throw new HttpError(401, "ERR003", -2147216959, "The identity token is not valid");
            }
            return startSession(req, uid);
        }
        if (p.equals("auth/oidc/token") && m.equals("POST")) {
            JSONObject u = data.userByName(oidcUser(req.json().optString("id_token")));
            if (u == null || !u.optBoolean("enabled", true)) {
                throw new HttpError(401, "ERR003", -2147216959, "The OIDC token does not name a user");
            }
            return startSession(req, u.optString("id"));
        }

        Data.Session s = req.session(data);
        String uid = s.userId;
        if (p.equals("auth/identityToken") && m.equals("POST")) {
            String token = Data.newId();
            data.identityTokens.put(token, uid);
            req.outHeaders.put("X-MSTR-IdentityToken", token);
            return 204;
        }
        if (p.equals("logout") && m.equals("POST")) {
            data.sessions.remove(s.token);
            data.identityTokens.values().removeIf(uid::equals);
            return 204;
        }
        if (p.equals("sessions")) {
            return new JSONObject().put("userId", uid).put("token", s.token);
        }
        if (p.equals("sessions/userInfo")) {
            return Data.userJson(data.user(uid));
        }
        if (p.equals("sessions/privileges")) {
            return privileges(uid);
        }
        if ((v = StubServer.match("sessions/privileges/{}", p)) != null) {
            for (JSONObject priv : Data.list(privileges(uid).getJSONArray("privileges"))) {
                if (String.valueOf(priv.optInt("id")).equals(v[0])) {
                    return priv;
                }
            }
            return new JSONObject().put("id", Integer.parseInt(v[0])).put("isUserLevelAllowed", false).put("projects", new JSONArray());
        }
        if (p.equals("iserver/default")) {
            return new JSONObject().put("name", server.optString("iServerName", "iserver")).put("projects", data.projects);
        }
        if (p.equals("deviceRegistrations") && m.equals("POST")) {
            String token = req.json().optString("deviceToken");
            data.deviceTokens.computeIfAbsent(uid, k -> new ArrayList<>()).remove(token);
            data.deviceTokens.get(uid).add(token);
            return new JSONObject().put("deviceToken", token).put("userId", uid);
        }
        if ((v = StubServer.match("deviceRegistrations/{}", p)) != null && m.equals("DELETE")) {
            if (!data.deviceTokens.getOrDefault(uid, new ArrayList<>()).remove(v[0])) {
                throw notFound("Device registration");
            }
            return 204;
        }
        if (p.equals("collabsvc")) {
            JSONObject c = server.optJSONObject("collaboration");
            if (c == null || !c.optBoolean("enabled", true)) {
                throw new HttpError(404, "ERR004", 0, "Service not enabled");
            }
            return new JSONObject().put("baseURL", collab.baseUrl()).put("enabled", true)
                    .put("commentsEnabled", c.optBoolean("commentsEnabled", true)).put("discussionsEnabled", c.optBoolean("discussionsEnabled", true));
        }
        if (p.equals("library")) {
            boolean toc = "FILTER_TOC".equals(req.param("outputFlag"));
            JSONArray out = new JSONArray();
            for (JSONObject sc : shortcutsOf(uid)) {
                out.put(libraryItem(sc, toc));
            }
            return out;
        }
        if (p.equals("library/shortcutGroups")) {
            if (m.equals("POST")) {
                JSONObject body = req.json();
                if (body.optString("name").isEmpty()) {
                    throw new HttpError(400, "ERR005", 0, "A group needs a name");
                }
                JSONObject g = new JSONObject().put("user", data.user(uid).optString("username")).put("id", Data.newId())
                        .put("name", body.optString("name")).put("color", body.optString("color"))
                        .put("itemKeys", body.optJSONArray("itemKeys") == null ? new JSONArray() : body.getJSONArray("itemKeys"));
                data.groups.put(g);
                return groupsOf(uid).getJSONObject(g.getString("id"));
            }
            if (m.equals("PATCH")) {
                applyGroupOps(uid, null, req.json().optJSONArray("operationList"));
            }
            return groupsOf(uid);
        }
        if ((v = StubServer.match("library/shortcutGroups/{}", p)) != null) {
            String gid = v[0].equalsIgnoreCase("favorites") ? "FAVORITES" : v[0];
            if (m.equals("DELETE")) {
                Data.remove(data.groups, group(uid, gid, false));
                return 204;
            }
            if (m.equals("PATCH")) {
                applyGroupOps(uid, gid, req.json().optJSONArray("operationList"));
            }
            return groupsOf(uid).optJSONObject(gid);
        }
        if (p.equals("searches/library/shortcuts") && m.equals("POST")) {
            JSONArray out = new JSONArray();
            String t = req.text().trim();
            for (JSONObject proj : Data.list(t.startsWith("[") ? new JSONArray(t) : new JSONArray())) {
                for (String id : Data.strings(proj.optJSONArray("shortcutIds"))) {
                    JSONObject sc = shortcut(uid, id);
                    if (sc != null) {
                        JSONObject item = data.item(sc.optString("target"));
                        out.put(new JSONObject().put("id", id).put("projectId", item.optString("projectId"))
                                .put("target", new JSONObject().put("id", item.optString("id")).put("chapters", chapters(item))));
                    }
                }
            }
            return out;
        }
        Object out = search(req, p, uid);
        return out != null ? out : dossiers(req, p, uid);
    }

    /** Searches, users and groups, objects, personal views and e-mail; null when the path is not one of them. */
    private Object search(Req req, String p, String uid) throws JSONException {
        String m = req.method;
        String[] v;
        if (p.equals("searches/results")) {
            String name = req.param("name") == null ? "" : req.param("name");
            int pattern = intParam(req, "pattern", 4);
            JSONArray all = new JSONArray();
            if (intParam(req, "type", 55) == 34) {
                all = usersAndGroups(name, pattern);
            } else {
                String project = req.param("projectId");
                for (JSONObject item : Data.list(data.items)) {
                    if (matches(item.optString("name"), name, pattern) && (project == null || project.equals(item.optString("projectId")))
                            && (req.param("type") == null || item.optInt("type", 55) == intParam(req, "type", 55))) {
                        all.put(object(item));
                    }
                }
            }
            return new JSONObject().put("totalItems", all.length()).put("result", page(all, req));
        }
        if (p.equals("searches/suggestions")) {
            Set<String> out = new LinkedHashSet<>();
            String key = req.param("key") == null ? "" : req.param("key");
            for (JSONObject item : Data.list(data.items)) {
                if (out.size() < intParam(req, "count", 5) && matches(item.optString("name"), key, 4)) {
                    out.add(item.optString("name"));
                }
            }
            return new JSONObject().put("suggestions", new JSONArray(out));
        }
        if (p.equals("collaboration/recipients")) {
            JSONArray all = usersAndGroups(req.param("searchTerm") == null ? "" : req.param("searchTerm"), 4);
            return new JSONObject().put("totalItems", all.length()).put("result", page(all, req));
        }
        if (p.equals("users")) {
            JSONArray out = new JSONArray();
            String nb = req.param("nameBegins"), ab = req.param("abbreviationBegins");
            for (JSONObject u : Data.list(data.users)) {
                boolean n = nb == null || nb.equals("*") || u.optString("fullName").toLowerCase(Locale.ROOT).startsWith(nb.toLowerCase(Locale.ROOT));
                boolean a = ab == null || u.optString("username").toLowerCase(Locale.ROOT).startsWith(ab.toLowerCase(Locale.ROOT));
                if (n && a && !u.optBoolean("guest")) {
                    out.put(Data.userJson(u));
                }
            }
            return page(out, req);
        }
        if ((v = StubServer.match("users/{}", p)) != null) {
            if (data.user(v[0]) == null) {
                throw notFound("User " + v[0]);
            }
            return Data.userJson(data.user(v[0]));
        }
        if ((v = StubServer.match("usergroups/{}", p)) != null) {
            JSONObject g = Data.find(data.userGroups, "id", v[0]);
            if (g == null) {
                throw notFound("User group " + v[0]);
            }
            return groupJson(g);
        }
        if ((v = StubServer.match("usergroups/{}/members", p)) != null) {
            if (Data.find(data.userGroups, "id", v[0]) == null) {
                throw notFound("User group " + v[0]);
            }
            JSONArray out = new JSONArray();
            if ("false".equals(req.param("flatMembers"))) {
                out = groupJson(Data.find(data.userGroups, "id", v[0])).getJSONArray("members");
            } else {
                for (String id : data.members(v[0], new ArrayList<>())) {
                    out.put(Data.userJson(data.user(id)));
                }
            }
            return page(out, req);
        }
        if ((v = StubServer.match("objects/{}", p)) != null) {
            JSONObject item = itemOrShortcutTarget(uid, v[0]);
            if (req.param("type") != null && item.optInt("type", 55) != intParam(req, "type", 55)) {
                throw notFound("Object " + v[0] + " of type " + req.param("type"));
            }
            return object(item);
        }
        if ((v = StubServer.match("objects/{}/recommendations", p)) != null) {
            JSONObject item = itemOrShortcutTarget(uid, v[0]);
            Set<String> tags = new LinkedHashSet<>(Data.strings(item.optJSONArray("tags")));
            JSONArray out = new JSONArray();
            for (JSONObject other : Data.list(data.items)) {
                Set<String> common = new LinkedHashSet<>(Data.strings(other.optJSONArray("tags")));
                common.retainAll(tags);
                if (other != item && other.optString("projectId").equals(item.optString("projectId"))
                        && (!common.isEmpty() || other.optString("owner").equals(item.optString("owner")))) {
                    out.put(object(other));
                }
            }
            return new JSONObject().put("result", out);
        }
        if (p.equals("dossierPersonalView")) {
            return personalView(req, uid);
        }
        if (p.equals("emails") && m.equals("POST")) {
            JSONObject body = req.json();
            for (String id : Data.strings(body.optJSONArray("userIds"))) {
                if (data.user(id) == null) {
                    throw new HttpError(400, "ERR005", 0, "Unknown recipient " + id);
                }
            }
            if (body.optJSONArray("userIds") == null || body.getJSONArray("userIds").length() == 0) {
                throw new HttpError(400, "ERR005", 0, "No recipients");
            }
            data.emails.add(body.put("senderId", uid).put("date", Data.now()));
            return 204;
        }
        if (p.equals("emails") && m.equals("GET")) {
            JSONArray sent = new JSONArray();
            for (JSONObject e : data.emails) {
                if (e.optString("senderId").equals(uid)) {
                    sent.put(e);
                }
            }
            return sent;
        }
        if (p.equals("validations") && m.equals("GET")) {
            return new JSONArray(data.validations);
        }
        if (p.equals("changes") && m.equals("GET")) {
            return new JSONArray(data.changes);
        }
        if (p.equals("tasksReceived") && m.equals("GET")) {
            return new JSONObject(data.tasksReceived);
        }
        return null;
    }

    /** Bookmarks, dossier and document instances, pages and exports. */
    private Object dossiers(Req req, String p, String uid) throws IOException, JSONException {
        String m = req.method;
        String[] v;
        if ((v = StubServer.match("shortcuts/{}/bookmarks", p)) != null) {
            JSONObject item = itemOrShortcutTarget(uid, v[0]);
            JSONArray out = new JSONArray();
            for (JSONObject b : Data.list(data.bookmarks)) {
                if (b.optString("target").equals(item.optString("id")) && visibleBookmark(b, uid)) {
                    out.put(bookmarkJson(b, uid));
                }
            }
            return out;
        }
        if ((v = StubServer.match("shortcuts/{}", p)) != null && m.equals("PATCH")) {
            JSONObject item = itemOrShortcutTarget(uid, v[0]);
            for (JSONObject op : Data.list(req.json().optJSONArray("operationList"))) {
                JSONObject b = Data.find(data.bookmarks, "id", op.optString("value"));
                if (b == null || !b.optString("target").equals(item.optString("id"))) {
                    throw notFound("Bookmark " + op.optString("value"));
                }
                JSONArray shared = b.optJSONArray("sharedWith") == null ? new JSONArray() : b.getJSONArray("sharedWith");
                if (!visibleBookmark(b, uid)) {
                    shared.put(data.user(uid).optString("username"));
                }
                b.put("sharedWith", shared);
            }
            JSONArray ids = new JSONArray();
            for (JSONObject b : Data.list(data.bookmarks)) {
                if (b.optString("target").equals(item.optString("id")) && visibleBookmark(b, uid)) {
                    ids.put(b.optString("id"));
                }
            }
            return new JSONObject().put("id", v[0]).put("bookmarks", ids);
        }
        if ((v = StubServer.match("dossiers/{}/instances", p)) != null && m.equals("POST")
                || (v = StubServer.match("dossier/{}/instance", p)) != null && m.equals("POST")) {
            JSONObject item = itemOrShortcutTarget(uid, v[0].split(":")[0]);
            Data.Instance inst = newInstance(item, uid);
            JSONObject body = req.json();
            String bookmarkId = body.optJSONArray("bookmarkIds") != null ? body.getJSONArray("bookmarkIds").optString(0)
                    : body.optJSONObject("bookmarkInfo") != null ? body.getJSONObject("bookmarkInfo").optString("id", null) : null;
            JSONObject b = Data.find(data.bookmarks, "id", bookmarkId);
            if (b != null && b.has("pageKey")) {
                inst.pageKey = b.optString("pageKey");
            }
            JSONObject out = new JSONObject().put("mid", inst.mid).put("status", inst.status).put("id", inst.itemId);
            if (p.startsWith("dossier/")) {
                // The native viewer's shape: n, pid, cpk and chapters [{n, k, pages [{n, k, oid}]}].
                JSONArray compact = new JSONArray();
                for (JSONObject ch : Data.list(chapters(item))) {
                    JSONArray pages = new JSONArray();
                    for (JSONObject pg : Data.list(ch.optJSONArray("pages"))) {
                        pages.put(new JSONObject(pg.toString()).put("n", pg.optString("name")).put("k", pg.optString("key")).put("oid", pg.optString("key")));
                        inst.pageKey = inst.pageKey == null ? pg.optString("key") : inst.pageKey;
                    }
                    compact.put(new JSONObject().put("n", ch.optString("name")).put("k", ch.optString("key"))
                            .put("filtersPanelStack", ch.optJSONObject("filtersPanelStack")).put("pages", pages));
                }
                out.put("n", item.optString("name")).put("pid", item.optString("projectId")).put("cpk", inst.pageKey).put("chapters", compact);
            }
            return out;
        }
        if ((v = StubServer.match("v2/dossiers/{}/definition", p)) != null) {
            JSONObject item = itemOrShortcutTarget(uid, v[0]);
            return new JSONObject().put("id", item.optString("id")).put("name", item.optString("name")).put("chapters", chapters(item));
        }
        if ((v = StubServer.match("dossiers/{}/instances/{}", p)) != null || (v = StubServer.match("dossiers/{}/instances/{}/currentPage", p)) != null) {
            return instanceJson(instance(v[1], uid), "true".equals(req.param("includeTOC")), uid);
        }
        if ((v = StubServer.match("dossier/{}/instance/{}", p)) != null && m.equals("PUT")) {
            Data.Instance inst = instance(v[1], uid);
            String cpk = req.json().optString("cpk", "");
            if (!cpk.isEmpty() && !cpk.equals("null")) {
                pageJson(data.item(inst.itemId), cpk);
                inst.pageKey = cpk;
            }
            return instanceJson(inst, true, uid);
        }
        if ((v = StubServer.match("dossier/{}/instance/{}/page/{}/instance", p)) != null && m.equals("POST")) {
            Data.Instance inst = instance(v[1], uid);
            JSONObject page = pageJson(data.item(inst.itemId), v[2]);
            Data.Instance pi = new Data.Instance(Data.newId(), inst.itemId, uid);
            pi.pageKey = v[2];
            data.instances.put(pi.mid, pi);
            return page.put("mid", pi.mid);
        }
        if ((v = StubServer.match("dossier/{}/instance/{}/page/{}/instance/{}", p)) != null) {
            Data.Instance pi = instance(v[3], uid);
            if (m.equals("PUT")) {
                JSONObject body = req.json();
                for (String k : Data.keys(body)) {
                    if (body.optJSONArray(k) != null) { // an attribute's elements; the native viewer's pageState goes on as filterSelection
                        pi.filters.put(k, Data.strings(body.optJSONArray(k)));
                    }
                }
            }
            JSONObject page = pageJson(data.item(pi.itemId), v[2]).put("mid", pi.mid).put("filters", new JSONObject(pi.filters));
            if ("application/octet-stream".equals(req.header("Accept"))) {
                return page.toString().getBytes(StandardCharsets.UTF_8);
            }
            return page;
        }
        if ((v = StubServer.match("dossiers/{}/instances/{}/pages/{}/cacheInfo", p)) != null) {
            Data.Instance inst = instance(v[1], uid);
            JSONObject item = data.item(inst.itemId);
            return new JSONObject().put("key", v[2]).put("name", pageJson(item, v[2]).optString("name"))
                    .put("lastUpdated", item.optString("dateModified")).put("additionalKey", req.param("additionalKey"));
        }
        if ((v = StubServer.match("dossiers/{}/instance/{}/jsonCache", p)) != null) {
            Data.Instance inst = instance(v[1], uid);
            return new JSONObject().put("mid", inst.mid).put("status", inst.status);
        }
        if ((v = StubServer.match("dossiers/{}/caches", p)) != null) {
            JSONObject item = itemOrShortcutTarget(uid, v[0]);
            JSONArray caches = new JSONArray();
            for (JSONObject b : Data.list(data.bookmarks)) {
                if (b.optString("target").equals(item.optString("id")) && visibleBookmark(b, uid)
                        && (req.param("bookmarkId") == null || req.param("bookmarkId").equals(b.optString("id")))) {
                    caches.put(new JSONObject().put("bookmarkId", b.optString("id")).put("lastUpdated", item.optString("dateModified")));
                }
            }
            return new JSONObject().put("id", v[0]).put("caches", caches);
        }
        if ((v = StubServer.match("documents/{}/instances/{}/status", p)) != null) {
            return new JSONObject().put("status", instance(v[1], uid).status);
        }
        if ((v = StubServer.match("documents/{}/instances/{}/shortcut", p)) != null) {
            Data.Instance inst = instance(v[1], uid);
            JSONObject sc = shortcut(uid, inst.itemId);
            if (sc == null) {
                throw notFound("Shortcut");
            }
            JSONObject out = new JSONObject().put("id", sc.optString("id")).put("ownedByCurrentUser", !sc.has("sharedBy"));
            for (JSONObject b : Data.list(data.bookmarks)) {
                if (b.optString("target").equals(inst.itemId) && b.optString("pageKey").equals(inst.pageKey) && visibleBookmark(b, uid)) {
                    out.put("currentBookmark", new JSONObject().put("id", b.optString("id")).put("name", b.optString("name")));
                }
            }
            return out;
        }
        if ((v = StubServer.match("documents/{}/instances/{}/pdf", p)) != null && m.equals("POST")) {
            Data.Instance inst = instance(v[1], uid);
            req.outHeaders.put("Content-Type", "application/pdf");
            return pdf(data.item(inst.itemId), req.json());
        }
        if ((v = StubServer.match("documents/{}/instances/{}/mstr", p)) != null && m.equals("POST")) {
            Data.Instance inst = instance(v[1], uid);
            JSONObject item = data.item(inst.itemId);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                zip.putNextEntry(new ZipEntry("dossier.json"));
                zip.write(object(item).toString().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
            req.outHeaders.put("Content-Type", "application/octet-stream");
            return bytes.toByteArray();
        }
        throw new HttpError(404, "ERR004", 0, "No such endpoint: " + m + " " + p);
    }

    boolean visibleBookmark(JSONObject b, String uid) {
        if (data.isUser(b.optString("owner"), uid)) {
            return true;
        }
        for (String u : Data.strings(b.optJSONArray("sharedWith"))) {
            if (data.isUser(u, uid)) {
                return true;
            }
        }
        return false;
    }

    JSONObject bookmarkJson(JSONObject b) throws JSONException {
        return bookmarkJson(b, null);
    }

    /** A bookmark as its reader sees it: one of the reader's own has no owner. */
    JSONObject bookmarkJson(JSONObject b, String uid) throws JSONException {
        JSONObject owner = userRef(b.optString("owner"));
        JSONObject out = new JSONObject().put("id", b.optString("id")).put("name", b.optString("name"))
                .put("pageKey", b.optString("pageKey")).put("creationTime", b.optString("creationTime"));
        if (uid == null || !data.isUser(b.optString("owner"), uid)) {
            out.put("owner", new JSONObject().put("id", owner == null ? "" : owner.optString("id"))
                    .put("name", owner == null ? "" : owner.optString("fullName")));
        }
        return out;
    }

    /** The login modes of the request's server path: its own entry under "servers", else the server's. */
    private JSONObject modesOf(Req req) throws JSONException {
        JSONObject servers = data.server.optJSONObject("servers");
        JSONObject own = servers == null ? null : servers.optJSONObject(req.ctx.substring(1));
        return own == null ? data.server : own;
    }

    private Object login(Req req) throws JSONException {
        int mode = intParam(req, "loginMode", 1);
        JSONObject own = modesOf(req);
        JSONArray modes = own.optJSONArray("authModes") == null ? new JSONArray().put(1) : own.getJSONArray("authModes");
        if (!Data.strings(modes).contains(String.valueOf(mode))) {
            throw new HttpError(401, "ERR003", -2147216959, "This login mode is not enabled");
        }
        JSONObject u = data.authenticate(req.param("username"), req.param("password"), mode == 8);
        String newPassword = req.param("newPassword");
        if (mode != 8 && "true".equals(req.param("changePassword")) && newPassword != null && !newPassword.isEmpty()
                && !newPassword.equals(u.optString("password"))) {
            u.put("password", newPassword).put("passwordExpired", false);
        } else if (u.optBoolean("passwordExpired")) {
            throw new HttpError(401, "ERR003", -2147216960, "The password has expired and must be changed");
        }
        return startSession(req, u.optString("id"));
    }

    private Object startSession(Req req, String userId) {
        Data.Session s = data.login(userId);
        req.outHeaders.put("X-MSTR-AuthToken", s.token);
        req.outHeaders.put("Set-Cookie", "iSession=" + s.token + "; Path=/");
        return 204;
    }

    /** The user an OIDC id token names: "preferred_username" or "sub" of a JWT payload, else the token itself. */
    private static String oidcUser(String idToken) throws JSONException {
        String[] parts = idToken.split("\\.");
        if (parts.length >= 2) {
            JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            return claims.optString("preferred_username", claims.optString("sub"));
        }
        return idToken;
    }

    /** Publish (POST), rename (PUT) and remove (DELETE) of library entries. */
    private Object personalView(Req req, String uid) throws JSONException {
        JSONObject body = req.json();
        if (req.method.equals("POST")) {
            String src = body.optString("srcId");
            Data.Instance inst = body.optBoolean("isInstance") ? data.instances.get(src) : null;
            JSONObject item = itemOrShortcutTarget(uid, inst != null ? inst.itemId : src);
            JSONObject first = null;
            for (String to : Data.strings(body.optJSONArray("publishedToUsers"))) {
                String target = to.isEmpty() ? uid : to;
                if (data.user(target) == null) {
                    throw new HttpError(400, "ERR005", 0, "Unknown user " + target);
                }
                JSONObject sc = addToLibrary(target, item, uid);
                first = first == null ? sc : first;
            }
            return first == null ? new JSONObject() : libraryItem(first, true);
        }
        if (req.method.equals("PUT")) {
            JSONObject item = itemOrShortcutTarget(uid, body.optString("sourceObjID"));
            String name = body.optString("targetName").trim();
            for (JSONObject other : Data.list(data.items)) {
                if (other != item && other.optString("name").equalsIgnoreCase(name)
                        && other.optString("projectId").equals(item.optString("projectId")) && !body.optBoolean("override")) {
                    throw new HttpError(409, "ERR007", -2147216064, "An object named " + name + " already exists");
                }
            }
            if (name.isEmpty()) {
                throw new HttpError(400, "ERR005", 0, "The name is empty");
            }
            item.put("name", name).put("dateModified", Data.now());
            return object(item);
        }
        if (req.method.equals("DELETE")) {
            JSONObject sc = shortcut(uid, body.optString("id"));
            if (sc == null) {
                throw notFound("Library item " + body.optString("id"));
            }
            Data.remove(data.library, sc);
            return 204;
        }
        throw new HttpError(405, "ERR006", 0, "Method not allowed");
    }

    /** A one-page PDF listing the dossier's chapters and pages, laid out as the export options ask. */
    private static byte[] pdf(JSONObject item, JSONObject options) throws JSONException {
        boolean landscape = "LANDSCAPE".equalsIgnoreCase(options.optString("orientation"));
        int w = landscape ? 792 : 612, h = landscape ? 612 : 792;
        StringBuilder text = new StringBuilder("BT /F1 16 Tf 40 " + (h - 50) + " Td (" + pdfText(item.optString("name")) + ") Tj /F1 11 Tf");
        if (options.optBoolean("includeOverview", true)) {
            text.append(" 0 -20 Td (").append(pdfText(item.optString("description"))).append(") Tj");
        }
        for (JSONObject ch : Data.list(chapters(item))) {
            text.append(" 0 -18 Td (").append(pdfText(ch.optString("name"))).append(") Tj");
            for (JSONObject pg : Data.list(options.optBoolean("includeDetailedPages", true) ? ch.optJSONArray("pages") : null)) {
                text.append(" 0 -14 Td (   ").append(pdfText(pg.optString("name"))).append(") Tj");
            }
        }
        String stream = text.append(" ET").toString();
        String[] objs = {
            "<</Type/Catalog/Pages 2 0 R>>",
            "<</Type/Pages/Kids[3 0 R]/Count 1>>",
            "<</Type/Page/Parent 2 0 R/MediaBox[0 0 " + w + " " + h + "]/Contents 4 0 R/Resources<</Font<</F1 5 0 R>>>>>>",
            "<</Length " + stream.length() + ">>stream\n" + stream + "\nendstream",
            "<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>"
        };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objs.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<</Size 6/Root 1 0 R>>\nstartxref\n").append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String pdfText(String s) {
        return s.replaceAll("[^\\x20-\\x7e]", "?").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
    }
}
