// Stand-in for the app's BI server (stubs/server), a test and run tool; not part of the app.
package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubserver.StubServer.HttpError;
import stubserver.StubServer.Req;

/**
 * Stand-in server's task servlet (test tool, not part of the app): the taskProc tasks the app sends
 * directly and through the native engine stand-in. Documents are worked out from documents.json:
 * each grid data node names a table and the attributes on its rows, each selector node a table and
 * its attribute; an instance keeps its own filters, drills, sorts, windows and pending changes.
 */
final class Tasks {
    private static final String SEP = "\u001e";
    private final Data data;
    /** The address of the task servlet the request on this thread came to, as the app reaches it. */
    private final ThreadLocal<String> servletUrl = new ThreadLocal<>();

    Tasks(Data data) {
        this.data = data;
    }

    private static HttpError fail(int status, int code, String message) {
        return new HttpError(status, String.valueOf(code), code, message);
    }

    Object handle(Req req) throws JSONException {
        Map<String, String> p = new HashMap<>(req.params);
        String host = req.header("Host") != null ? req.header("Host") : data.host + ":" + data.port; // the address the app used
        servletUrl.set("http://" + host + req.ctx + "/" + req.path);
        String body = req.text().trim();
        if (body.startsWith("{")) {
            JSONObject json = new JSONObject(body);
            for (String k : Data.keys(json)) {
                p.put(k, String.valueOf(json.get(k)));
            }
        }
        if (!p.containsKey("sessionID") && !p.containsKey("sessionState") && req.cookie("iSession") != null) {
            p.put("sessionState", req.cookie("iSession")); // a task without a session runs in the web session's
        }
        data.tasksReceived.merge(p.getOrDefault("taskId", ""), 1, Integer::sum);
        try {
            if ("uploadImageFile".equals(p.get("taskId"))) {
                return upload(req, p);
            }
            if ("wcDataService".equals(p.get("taskId"))) {
                return content(req, p);
            }
            return run(p.getOrDefault("taskId", ""), p);
        } catch (HttpError e) {
            req.outHeaders.put("X-MSTR-TaskFailureMsg", "=?UTF-8?B?" + StubServer.b64(e.getMessage()) + "?=");
            req.outHeaders.put("X-MSTR-TaskErrorCode", String.valueOf(e.body.optInt("iServerCode")));
            throw e;
        }
    }

    /** Images uploaded by the app, by the file name the server gave each. */
    final Map<String, byte[]> uploads = new HashMap<>();

    /** uploadImageFile: keeps the form's file under a name made from its content and the file's own name. */
    private Object upload(Req req, Map<String, String> p) throws JSONException {
        session(p);
        String name = "";
        for (byte[] file : req.files.values()) {
            try {
                String hash = String.format("%064x", new java.math.BigInteger(1, java.security.MessageDigest.getInstance("SHA-256").digest(file)));
                name = hash.substring(0, 16) + "-" + p.get("fileName");
            } catch (java.security.NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
            uploads.put(name, file);
        }
        return new JSONObject().put("file", name);
    }

    /**
     * wcDataService: the content of the media file its first content URL names, a file of the data
     * folder (images/…) at a URL of this server; 404 for any other URL.
     */
    private Object content(Req req, Map<String, String> p) throws JSONException {
        session(p);
        String url = new JSONArray(p.getOrDefault("contentUrls", "[]")).optString(0);
        String path = "";
        try {
            java.net.URL u = new java.net.URL(url);
            path = u.getHost().equals(data.host) && u.getPort() == data.port ? u.getPath().replaceFirst("^/[^/]*/", "") : "";
        } catch (java.net.MalformedURLException e) {
            // not a URL of this server
        }
        java.nio.file.Path file = data.dir.resolve(path);
        if (!path.startsWith("images/") || !java.nio.file.Files.isRegularFile(file)) {
            throw fail(404, -2147217395, "No content at " + url);
        }
        try {
            req.outHeaders.put("Content-Type", "image/" + path.substring(path.lastIndexOf('.') + 1));
            return java.nio.file.Files.readAllBytes(file);
        } catch (java.io.IOException e) {
            throw fail(500, -2147467259, String.valueOf(e));
        }
    }

    private Data.Session session(Map<String, String> p) {
        Data.Session s = data.session(p.containsKey("sessionID") ? p.get("sessionID") : p.get("sessionState"));
        if (s == null) {
            throw fail(401, -2147209051, "The session is not valid");
        }
        return s;
    }

    private Object run(String task, Map<String, String> p) throws JSONException {
        switch (task) {
            case "checkLatency":
                if (p.get("wsuid") != null && !p.get("wsuid").isEmpty()) {
                    data.authenticate(p.get("wsuid"), p.get("wspwd"), "8".equals(p.get("wsam")));
                }
                return "";
            case "getProjects": {
                String name = data.server.optString("iServerName", "iserver");
                JSONArray servers = new JSONArray();
                if (p.get("server") == null || p.get("server").trim().isEmpty() || p.get("server").equalsIgnoreCase(name)) {
                    JSONArray projects = new JSONArray();
                    for (JSONObject pr : Data.list(data.projects)) {
                        projects.put(new JSONObject().put("name", pr.optString("name")).put("id", pr.optString("id")));
                    }
                    servers.put(new JSONObject().put("name", name).put("projects", projects));
                }
                return new JSONObject().put("servers", servers);
            }
            case "mobileLogin": {
                JSONObject u = data.authenticate(p.get("userid"), p.get("password"), "8".equals(p.get("authMode")));
                String projectId = p.get("projectID");
                if (projectId != null && !projectId.isEmpty() && Data.find(data.projects, "id", projectId) == null) {
                    throw fail(404, -2147216373, "Project " + projectId + " not found");
                }
                if (u.optBoolean("passwordExpired")) {
                    throw fail(401, -2147216960, "The password has expired and must be changed");
                }
                Data.Session s = data.login(u.optString("id"));
                return new JSONObject().put("sessionState", s.token).put("sessionID", s.token).put("isCompatible", true)
                        .put("hasEmailScreenPriv", u.optJSONObject("privileges") != null && u.getJSONObject("privileges").has("4"));
            }
            case "changePassword": {
                JSONObject u = data.userByName(p.getOrDefault("userid", ""));
                if (u == null || !u.optString("password").equals(p.getOrDefault("password", ""))) {
                    throw fail(401, -2147216959, "Wrong user name or password");
                }
                if (p.getOrDefault("newPassword", "").isEmpty()) {
                    throw fail(400, -2147216961, "The new password must not be empty");
                }
                u.put("password", p.get("newPassword")).put("passwordExpired", false);
                return "";
            }
            case "getPluginVisList": { // the visualization plug-ins the server has (server.json "plugins")
                JSONObject plugins = data.server.optJSONObject("plugins");
                return plugins != null ? plugins : new JSONObject();
            }
            case "keepSessionAlive":
                return String.valueOf(data.session(p.get("sessionState")) != null);
            case "closeSessions":
                for (String st : p.getOrDefault("sessionStates", "").split("\\\\\\|")) {
                    data.sessions.remove(st);
                }
                return "";
            default:
                return documentTask(task, p, session(p));
        }
    }

    private Object documentTask(String task, Map<String, String> p, Data.Session s) throws JSONException {
        switch (task) {
            case "getSubscriptions": {
                JSONArray items = new JSONArray();
                for (JSONObject sub : Data.list(data.subscriptions)) {
                    if (data.isUser(sub.optString("user"), s.userId)) {
                        JSONObject o = new JSONObject(sub.toString());
                        o.remove("user");
                        // where the app finds the subscription's project: this server and its project's iServer
                        o.put("hostUrl", servletUrl.get()).put("iServerPort", data.server.optInt("iServerPort", 0));
                        items.put(o.put("iServer", o.optString("iServer", data.server.optString("iServerName", "iserver"))));
                    }
                }
                return new JSONObject().put("items", items);
            }
            case "preloadSubscription": {
                int count = 0, unread = 0;
                JSONArray newReports = new JSONArray();
                for (JSONObject sub : Data.list(data.subscriptions)) {
                    if (data.isUser(sub.optString("user"), s.userId) && sub.optString("projectID").equals(p.getOrDefault("projectID", ""))) {
                        count++;
                        unread += sub.optBoolean("unread") ? 1 : 0;
                        if (sub.optBoolean("unread")) {
                            newReports.put(new JSONObject().put("n", sub.optString("n")).put("did", sub.optString("did")));
                        }
                    }
                }
                return new JSONObject().put("count", count).put("unread", unread).put("newReports", newReports);
            }
            case "preloadReport":
                return new JSONObject().put("count", array(p.get("items")).length()).put("unread", 0);
            case "getProjectSettings": { // the project's record (projects.json), asked on folder open and sync
                JSONObject pr = Data.find(data.projects, "id", p.getOrDefault("projectID", ""));
                if (pr == null) {
                    throw fail(404, -2147216373, "Project " + p.get("projectID") + " not found");
                }
                return new JSONObject(pr.toString());
            }
            case "folderBrowse":
                return folder(p);
            case "RWExecute":
            case "reportExecute": {
                String id = p.getOrDefault("objectID", p.getOrDefault("reportID", p.getOrDefault("did", ""))).split(":")[0];
                JSONObject item = data.item(id);
                if (item == null) {
                    throw fail(404, -2147216373, "Object " + id + " not found");
                }
                Data.Instance inst = new Data.Instance(Data.newId(), id, s.userId);
                if (p.get("promptsAnswerXML") != null && !p.get("promptsAnswerXML").isEmpty()) {
                    answer(inst, p.get("promptsAnswerXML"));
                } else {
                    for (JSONObject pr : Data.list(doc(inst).optJSONArray("prompts"))) {
                        // a link drill's answers (linkAnswers): the <e disp_n> elements of the <prm> that names the prompt filter its attribute
                        Matcher prm = Pattern.compile("<prm [^>]*id=\"" + Pattern.quote(pr.optString("did")) + "\".*?</prm>", Pattern.DOTALL).matcher(p.getOrDefault("linkAnswers", ""));
                        List<String> values = new ArrayList<>();
                        for (Matcher e = Pattern.compile("<e [^>]*disp_n=\"([^\"]*)\"").matcher(prm.find() ? prm.group() : ""); e.find(); ) {
                            values.add(e.group(1));
                        }
                        if (!values.isEmpty() && pr.optJSONObject("orgn") != null) {
                            inst.filters.put(pr.getJSONObject("orgn").optString("did"), values);
                        } else {
                            inst.status = pr.optBoolean("reqd") ? 2 : inst.status;
                        }
                    }
                }
                // the document is grouped by the element each group-by shows at first
                JSONObject d = Data.find(data.documents, "id", id);
                Map<String, String> shown = new HashMap<>();
                for (JSONObject l : Data.list(d == null ? null : d.getJSONObject("data").optJSONArray("layouts"))) {
                    groupBys(inst, l, shown);
                }
                for (Map.Entry<String, String> e : shown.entrySet()) {
                    inst.filters.putIfAbsent(e.getKey(), new ArrayList<>(List.of(e.getValue())));
                }
                item.put("executions", item.optInt("executions") + 1);
                data.instances.put(inst.mid, inst);
                return status(inst);
            }
            case "mobileDuplicateMessage": {
                Data.Instance src = instance(p, s);
                Data.Instance copy = new Data.Instance(Data.newId(), src.itemId, s.userId);
                copy.layoutKey = src.layoutKey;
                copy.promptAnswers = src.promptAnswers;
                copy.filters.putAll(src.filters);
                for (Map.Entry<String, JSONObject> g : src.gridState.entrySet()) {
                    copy.gridState.put(g.getKey(), new JSONObject(g.getValue().toString()));
                }
                data.instances.put(copy.mid, copy);
                return new JSONObject().put("id", copy.mid);
            }
            case "pollStatus":
            case "answerPrompts": {
                Data.Instance inst = instance(p, s);
                if (task.equals("answerPrompts")) {
                    answer(inst, p.getOrDefault("promptAnswerXML", ""));
                }
                return status(inst);
            }
            case "docRefresh": {
                Data.Instance inst = instance(p, s);
                if (p.get("promptsAnswerXML") != null) {
                    answer(inst, p.get("promptsAnswerXML"));
                }
                return new JSONObject().put("downloadBinary", true).put("id", inst.mid);
            }
            case "getPrompts": {
                Data.Instance inst = instance(p, s);
                JSONArray prompts = doc(inst).optJSONArray("prompts");
                if (prompts == null || prompts.length() == 0) {
                    return new JSONObject();
                }
                JSONArray out = new JSONArray();
                for (JSONObject pr : Data.list(prompts)) {
                    JSONObject o = new JSONObject(pr.toString());
                    String attr = pr.optJSONObject("orgn") == null ? "" : pr.getJSONObject("orgn").optString("did");
                    // a value prompt's answer, or an element prompt's elements, as the instance holds it
                    String held = held(inst.promptAnswers, pr);
                    if (pr.optInt("ptp") == 1 && held != null) {
                        o.put("ans", new JSONObject().put("text", held));
                    } else if (held != null) {
                        JSONArray elms = new JSONArray();
                        for (Matcher e = Pattern.compile("<e [^>]*ei=\"([^\"]*)\"[^>]*disp_n=\"([^\"]*)\"").matcher(held); e.find(); ) {
                            elms.put(new JSONObject().put("v", e.group(1)).put("n", e.group(2)));
                        }
                        o.put("ans", new JSONObject().put("elms", elms));
                    }
                    if (pr.has("table")) {
                        JSONArray suggest = new JSONArray();
                        for (String v : distinct(table(inst, pr), attr)) {
                            suggest.put(new JSONObject().put("n", v).put("v", attr + ":" + v));
                        }
                        o.put("suggest", suggest).remove("table");
                    }
                    out.put(o);
                }
                return new JSONObject().put("lcl", 1033).put("prompts", out);
            }
            case "checkCache": {
                long since;
                try {
                    since = Long.parseLong(p.getOrDefault("utm", "0"));
                } catch (NumberFormatException e) {
                    since = 0;
                }
                JSONObject item = data.item(p.getOrDefault("cid", "").split(":")[0]);
                return new JSONObject().put("needUpdate", item == null || item.optLong("dataModified") > since);
            }
            case "renderDossierPageData":
            case "androidRWExecute":
            case "getDocumentJSON":
            case "loadDocLayout":
            case "setDocLayout":
            case "setCurrentView": {
                if (task.equals("setCurrentView")) {
                    JSONArray closed = new JSONArray(p.getOrDefault("closed", "[]"));
                    for (int i = 0; i < closed.length(); i++) {
                        Data.Instance page = data.instances.get(closed.optString(i));
                        if (page != null && page.userId.equals(s.userId)) {
                            data.instances.remove(page.mid);
                        }
                    }
                    if (p.getOrDefault("restored", "0").matches("0?")) {
                        return ""; // pages closed and none restored ("0"): nothing to draw
                    }
                }
                Data.Instance inst = instance(p, s);
                if (inst.status == 2) {
                    throw fail(500, -2147216373, "The document has unanswered prompts");
                }
                if (p.get("layoutKey") != null && p.get("layoutKey").startsWith("{")) {
                    // a page restored from the app's cache sends its page data's definition: its layout is the page
                    inst.layoutKey = new JSONObject(p.get("layoutKey")).getJSONArray("layouts").getJSONObject(0).optString("k");
                } else if (p.get("layoutKey") != null && !p.get("layoutKey").isEmpty()) {
                    inst.layoutKey = p.get("layoutKey");
                } else if (task.equals("renderDossierPageData")) {
                    inst.layoutKey = inst.pageKey; // a dossier page's instance draws that page
                }
                JSONObject out = render(inst, false);
                for (String part : task.equals("renderDossierPageData") ? new String[]{ "defn", "data" } : new String[0]) {
                    JSONArray page = new JSONArray(); // and holds that page's layout alone
                    for (JSONObject l : Data.list(out.getJSONObject(part).getJSONArray("layouts"))) {
                        if (l.optString("k").equals(inst.layoutKey)) {
                            page.put(l);
                        }
                    }
                    out.getJSONObject(part).put("layouts", page);
                }
                return out;
            }
            case "setCurrentPanel":
            case "requestNewPanel": {
                Data.Instance inst = instance(p, s);
                node(inst, p.getOrDefault("panelStackKey", ""));
                inst.panels.put(p.get("panelStackKey"), p.getOrDefault("key", ""));
                JSONObject out = render(inst, true); // the switched stack is an updated unit too
                return out.put("pukeys", out.optString("pukeys") + SEP + p.get("panelStackKey"));
            }
            case "androidSetDocSelectorElements": {
                Data.Instance inst = instance(p, s);
                JSONObject node = node(inst, p.getOrDefault("ctlKey", ""));
                // a selector names its attribute; a grid that selects gives it with each element
                String attr = node.optString("objID", p.getOrDefault("elemList", "").split(":")[0]);
                List<String> chosen = new ArrayList<>();
                String[] elems = p.getOrDefault("elemList", "").split(SEP);
                if ("true".equals(p.get("cal")) && elems.length >= 2) {
                    // a calendar sends its first and last day (MM/dd/yyyy HH:mm:ss): the attribute's dates between them
                    String from = isoDay(elems[0]), to = isoDay(elems[1]);
                    for (String v : distinct(table(inst, node), attr)) {
                        if (v.compareTo(from) >= 0 && v.compareTo(to) <= 0) {
                            chosen.add(v);
                        }
                    }
                } else {
                    for (String e : elems) {
                        if (!e.isEmpty() && !e.equals("u;")) { // "u;": a selector's All, no filter; a search box adds U+001F and the name
                            chosen.add(e.substring(e.indexOf(':') + 1).split("\u001f")[0]);
                        }
                    }
                }
                if ("false".equals(p.get("include"))) {
                    List<String> all = distinct(table(inst, node), attr);
                    all.removeAll(chosen);
                    chosen = all;
                }
                // the selection filters the grids the selector targets (its "tks", or the request's), and the selector shows it
                selection(inst, node.optString("k")).put("chosen", new JSONArray(chosen)).put("all", List.of(elems).contains("u;"));
                for (String gk : targetGrids(inst, p.get("tks"), node.optString("k"))) {
                    JSONObject g = grid(inst, gk);
                    JSONObject f = g.optJSONObject("filters") == null ? new JSONObject() : g.getJSONObject("filters");
                    if (chosen.isEmpty()) {
                        f.remove(attr);
                    } else {
                        f.put(attr, new JSONArray(chosen));
                    }
                    g.put("filters", f).put("bb", 0);
                }
                return render(inst, true);
            }
            case "setDocSelectorExpression": {
                // a metric selector's condition on its metric (expFunction; constants joined by U+001E), in the grids it targets
                Data.Instance inst = instance(p, s);
                JSONObject node = node(inst, p.getOrDefault("ctlKey", ""));
                String[] bounds = p.getOrDefault("expConstants", "").split(SEP);
                JSONObject cond = new JSONObject().put("id", node.optString("objID")).put("f", Integer.parseInt(p.getOrDefault("expFunction", "-1")))
                        .put("lo", Double.parseDouble(bounds[0])).put("hi", Double.parseDouble(bounds[bounds.length - 1]));
                selection(inst, node.optString("k")).put("cond", cond);
                for (String gk : targetGrids(inst, null, node.optString("k"))) {
                    grid(inst, gk).put("cond", cond).put("bb", 0);
                }
                return render(inst, true);
            }
            case "filterSelection": {
                // a dossier page's filters: each selector object picks its control's elements ("OA:(All)": all of them)
                Data.Instance inst = instance(p, s);
                for (JSONObject o : Data.list(array(p.getOrDefault("selectorObjects", "[]")))) {
                    select(inst, o.optString("ctlKey"), o.optString("eid").replace("OA:(All)", ""), true);
                }
                return render(inst, true);
            }
            case "changeDocGroupBy": {
                // The group-by units name the chosen elements (attribute id, or the group-by's key in gbNodes, then element id,
                // attribute id:name): each layout's group-by filters its attribute to the chosen one.
                Data.Instance inst = instance(p, s);
                Map<String, String> units = chosenUnits(p.getOrDefault("gbUnits", p.getOrDefault("gbNodes", "")));
                for (JSONObject l : Data.list(doc(inst).getJSONObject("data").optJSONArray("layouts"))) {
                    for (JSONObject gb : Data.list(l.optJSONObject("gbys") == null ? null : l.getJSONObject("gbys").optJSONArray("groupbys"))) {
                        String did = gb.getJSONObject("unit").getJSONObject("target").optString("did");
                        String name = units.getOrDefault(did, units.get(gb.optString("k")));
                        if (name != null) {
                            inst.filters.put(did, new ArrayList<>(List.of(name)));
                        }
                    }
                }
                for (JSONObject g : inst.gridState.values()) {
                    g.put("bb", 0);
                }
                return render(inst, true);
            }
            case "groupbyElements":
            case "groupbyIncrementalFetch": {
                // the current layout's group-bys with the elements that go with the elements chosen in gbUnits (the
                // instance stays as it is); an incremental fetch gives the elements of its unit from startIndex to endIndex
                Data.Instance inst = instance(p, s);
                String layout = inst.layoutKey != null ? inst.layoutKey : doc(inst).optString("currlaykey");
                JSONObject l = Data.find(doc(inst).getJSONObject("data").optJSONArray("layouts"), "k", layout);
                Map<String, String> chosen = chosenUnits(p.getOrDefault("gbUnits", ""));
                JSONArray gbs = l == null ? new JSONArray() : groupBys(inst, l, chosen);
                if (task.equals("groupbyElements")) {
                    return new JSONObject().put("gbys", new JSONObject().put("status", 1).put("groupbys", gbs));
                }
                JSONObject gb = Data.find(gbs, "k", p.getOrDefault("nodeKey", ""));
                if (gb == null) {
                    throw fail(404, -2147216373, "No group-by " + p.get("nodeKey"));
                }
                JSONObject unit = gb.getJSONObject("unit");
                JSONArray elms = unit.getJSONArray("elms"), block = new JSONArray();
                int from = Math.max(0, Integer.parseInt(p.getOrDefault("startIndex", "0"))), to = Math.min(elms.length() - 1, Integer.parseInt(p.getOrDefault("endIndex", "-1")));
                for (int i = from; i <= to; i++) {
                    block.put(elms.get(i));
                }
                unit.put("elms", block).put("sidx", from).put("eidx", to).put("cnt", block.length());
                return new JSONObject().put("gbys", new JSONObject().put("status", 2).put("groupbys", new JSONArray().put(gb)));
            }
            case "applySorts": {
                Data.Instance inst = instance(p, s);
                JSONObject g = grid(inst, p.get("key"));
                JSONArray list = array(p.get("sortList"));
                if ("true".equals(p.get("clearSort")) || list.length() == 0) {
                    g.remove("sort");
                } else {
                    g.put("sort", list.getJSONObject(0));
                }
                return render(inst, true);
            }
            case "getNodeData": { // a plug-in widget's data, which the document leaves out; each value also raw ("rv")
                Data.Instance inst = instance(p, s);
                JSONObject out = renderGrid(inst, node(inst, p.get("nodeKey")));
                for (JSONObject row : Data.list(out.getJSONObject("gvs").getJSONArray("items"))) {
                    for (JSONObject cell : Data.list(row.getJSONArray("items"))) {
                        cell.put("rv", cell.getString("v"));
                    }
                }
                return out;
            }
            case "DocXtabIncrementalFetch": {
                // rowPosition counts from 1, as the app's first fetch asks for row 1
                Data.Instance inst = instance(p, s);
                JSONObject g = grid(inst, p.get("nodeKey"));
                g.put("bb", Math.max(0, Integer.parseInt(p.getOrDefault("rowPosition", "1")) - 1)).put("bc", Integer.parseInt(p.getOrDefault("maxRows", "0")));
                // Only the fetched grid, where the app reads it: the first object of its section.
                JSONObject out = render(inst, true);
                keepOnly(out.getJSONObject("data"), p.get("nodeKey"));
                return out.put("pukeys", p.get("nodeKey"));
            }
            case "GridDrill":
            case "DrillWithin":
                return drill(instance(p, s), p);
            case "browseElements": {
                // a search box's elements of its attribute, in its data set (a table of the user's open document), whose
                // names hold the pattern (any case), a block from blockBegin (counting from 1)
                JSONObject table = null;
                for (Data.Instance i : data.instances.values()) {
                    JSONObject d = i.userId.equals(s.userId) ? Data.find(data.documents, "id", i.itemId) : null;
                    table = d != null && d.optJSONObject("tables") != null && d.getJSONObject("tables").has(p.getOrDefault("datasetID", "")) ? d.getJSONObject("tables").getJSONObject(p.get("datasetID")) : table;
                }
                if (table == null || col(table, p.get("attributeID")) < 0) {
                    throw fail(404, -2147216373, "No data set " + p.get("datasetID") + " with " + p.get("attributeID"));
                }
                String pattern = p.getOrDefault("searchPattern", "").toLowerCase(java.util.Locale.ROOT);
                List<String> found = new ArrayList<>();
                for (String v : distinct(table, p.get("attributeID"))) {
                    if (v.toLowerCase(java.util.Locale.ROOT).contains(pattern)) {
                        found.add(v);
                    }
                }
                int begin = Integer.parseInt(p.getOrDefault("blockBegin", "1")), count = Integer.parseInt(p.getOrDefault("blockCount", "25"));
                JSONArray items = new JSONArray();
                for (String v : found.subList(Math.min(found.size(), begin - 1), Math.min(found.size(), begin - 1 + count))) {
                    items.put(new JSONObject().put("n", v).put("v", p.get("attributeID") + ":" + v));
                }
                return new JSONObject().put("blockBegin", begin).put("blockCount", count).put("totalSize", found.size()).put("items", items);
            }
            case "changeData": {
                Data.Instance inst = instance(p, s);
                for (JSONObject cell : Data.list(array(p.get("cells")))) {
                    pend(inst, p.get("nodeKey"), cell);
                    data.changes.add(cell);
                }
                return render(inst, true);
            }
            case "markRow": {
                // actionType 2 marks the row at rowOrdinal, 1 clears it; a mark stays with the row's elements
                Data.Instance inst = instance(p, s);
                JSONObject g = grid(inst, p.get("nodeKey"));
                List<Object[]> rows = shownRows(inst, node(inst, p.get("nodeKey")), g);
                Set<String> marked = new LinkedHashSet<>(Data.strings(g.optJSONArray("marked")));
                int row = Integer.parseInt(p.getOrDefault("rowOrdinal", "0"));
                if (row >= 0 && row < rows.size()) {
                    String key = rowKey(rows.get(row), Data.strings(g.optJSONArray("rows")).size());
                    if ("1".equals(p.get("actionType"))) {
                        marked.remove(key);
                    } else {
                        marked.add(key);
                    }
                }
                g.put("marked", new JSONArray(marked));
                return render(inst, true);
            }
            case "outlineManipulation": {
                // collapses or expands the group of the total row at "ordinal" (-1: every group) in an outline grid
                Data.Instance inst = instance(p, s);
                String key = p.getOrDefault("key", "");
                JSONObject node = node(inst, key), g = grid(inst, key);
                Set<String> collapsed = new LinkedHashSet<>(Data.strings(g.optJSONArray("collapsed")));
                List<Object[]> rows = shownRows(inst, node, g);
                int at = Integer.parseInt(p.getOrDefault("ordinal", "-1"));
                for (int i = 0; i < rows.size(); i++) {
                    if (at < 0 || at == i) {
                        if ("true".equals(p.get("isCollapse"))) {
                            collapsed.add((String) rows.get(i)[0]);
                        } else {
                            collapsed.remove((String) rows.get(i)[0]);
                        }
                    }
                }
                g.put("collapsed", new JSONArray(collapsed));
                return render(inst, true);
            }
            case "validateTransaction": {
                Data.Instance inst = instance(p, s);
                int n = 0;
                for (JSONObject c : inst.pendingChanges) {
                    if (c.optString("nodeKey").equals(p.get("nodeKey"))) { // kept as sent (a date, a time, a file), as commit keeps it
                        n++;
                    }
                }
                data.validations.add(new JSONObject().put("nodeKey", p.get("nodeKey")).put("changes", n));
                JSONArray failed = requiredLeftEmpty(inst, p.get("nodeKey"));
                if (failed.length() > 0 || n > 0) { // the engine hands this on as a failed validation, with the rows that fail
                    return new JSONObject().put("code", -2147212061).put("message", failed.length() > 0 ? "Required values are missing" : "Values pending")
                            .put("frs", new JSONArray().put(new JSONObject().put("rows", failed)));
                }
                return new JSONObject().put("code", 0).put("changes", n);
            }
            case "DocTransaction": { // with the changes of the queued entry it submits, if any
                Data.Instance inst = withChanges(p, s);
                // A grid with a required value left empty refuses the submit, naming its rows; nothing is committed.
                JSONArray frs = new JSONArray();
                for (JSONObject n : nodes(doc(inst).getJSONObject("data"), new ArrayList<>())) {
                    JSONArray failed = n.has("table") && !n.has("objID") ? requiredLeftEmpty(inst, n.optString("k")) : new JSONArray();
                    if (failed.length() > 0) {
                        frs.put(new JSONObject().put("tk", n.optString("k")).put("rows", failed));
                    }
                }
                if (frs.length() > 0) { // the engine hands this on as a failed transaction
                    return new JSONObject().put("code", -2147212061).put("message", "Required values are missing").put("frs", frs);
                }
                return commit(inst);
            }
            case "submitOfflineTransaction": {
                int n = 0;
                for (Map<String, String> t : queued(p)) {
                    if (t.getOrDefault("projectID", "").equals(p.get("projectID"))) {
                        commit(withChanges(t, s));
                        n++;
                    }
                }
                return new JSONObject().put("submitted", n);
            }
            case "editOfflineTransaction": { // the queued transaction's document, reopened with its changes
                for (Map<String, String> t : queued(p)) {
                    return render(withChanges(t, s), false);
                }
                throw fail(404, -2147468986, "No queued transaction " + p.get("timeStamp"));
            }
            case "checkRWGraphBackgroundTransparent":
            case "getRWGraphCreated":
            case "getRWGraphImage":
            case "renderGraphData":
                return graph(task, instance(p, s), p);
            case "handleUserSingleTap": { // the shape of the node's chart under x, y, with what the chart selects for ("sc"); none off its shapes
                Data.Instance inst = instance(p, s);
                String key = p.getOrDefault("nodekey", "");
                JSONObject sc = node(inst, key).optJSONObject("sc"), shape = shapeAt(inst, key, p), out = new JSONObject().put("Areas", new JSONArray());
                if (shape != null) {
                    out.getJSONArray("Areas").put(shape);
                    for (String k : Data.keys(sc)) {
                        out.put(k, sc.get(k));
                    }
                }
                return out;
            }
            case "applyGraphSelectorAction": { // the element of the chart's shape under x, y filters the grids its selection targets
                Data.Instance inst = instance(p, s);
                String key = p.getOrDefault("ctrlKeys", "");
                JSONObject shape = shapeAt(inst, key, p), node = node(inst, key), g = grid(inst, key);
                if (shape == null) {
                    return new JSONObject();
                }
                String attr = Data.strings(g.optJSONArray("rows")).get(0);
                Object element = gridRows(inst, node, g, new HashMap<>()).get(shape.getInt("GID"))[0];
                JSONObject sc = node.optJSONObject("sc");
                List<String> targets = targetGrids(inst, sc == null ? null : sc.optString("tks"), key);
                for (String gk : targets) {
                    JSONObject t = grid(inst, gk);
                    JSONObject f = t.optJSONObject("filters") == null ? new JSONObject() : t.getJSONObject("filters");
                    t.put("filters", f.put(attr, new JSONArray().put(element))).put("bb", 0);
                }
                return render(inst, true).put("pukeys", String.join(SEP, targets)); // the filtered grids are the updated units
            }
            default:
                throw fail(400, -2147467259, "Unknown task " + task);
        }
    }

    /**
     * A graph node's chart: a bar of its first metric for each row of its data, as the engine's
     * drawing instructions (rect, fill, text, line), formats and hit areas, for getRWGraphCreated,
     * getRWGraphImage and renderGraphData alike. The background is transparent when the graph
     * unit's definition says so.
     */
    private Object graph(String task, Data.Instance inst, Map<String, String> p) throws JSONException {
        String key = p.getOrDefault("nodeKey", "");
        JSONObject unit = null;
        for (JSONObject l : Data.list(doc(inst).getJSONObject("defn").optJSONArray("layouts"))) {
            unit = unit == null && l.optJSONObject("units") != null ? l.getJSONObject("units").optJSONObject(key) : unit;
        }
        if (unit == null || unit.optInt("t") != 522) {
            throw fail(400, -2147216373, key + " is not a graph");
        }
        if (task.equals("checkRWGraphBackgroundTransparent")) {
            boolean clear = "transparent".equals(unit.optJSONObject("fmts") == null ? "" : unit.getJSONObject("fmts").optString("background-color"));
            return new JSONObject().put("transparent", clear ? "1" : "0");
        }
        JSONObject node = node(inst, key);
        List<Object[]> rows = gridRows(inst, node, grid(inst, key), new HashMap<>());
        int attrs = Data.strings(grid(inst, key).optJSONArray("rows")).size();
        double w = Double.parseDouble(p.getOrDefault("width", "400")), h = Double.parseDouble(p.getOrDefault("height", "300"));
        grid(inst, key).put("GW", w).put("GH", h); // the size the chart is drawn at, where its shapes are tapped
        double left = 60, bottom = h - 40, top = 20, max = 0;
        for (Object[] r : rows) {
            max = Math.max(max, (Double) r[attrs]);
        }
        JSONObject black = new JSONObject().put("R", 0).put("G", 0).put("B", 0);
        JSONArray formats = new JSONArray()
                .put(new JSONObject().put("FormatType", 2).put("FillType", 0).put("Alpha", 255).put("SimpleColor", new JSONObject().put("R", 33).put("G", 102).put("B", 172)))
                .put(new JSONObject().put("FormatType", 3).put("Alignment", 0).put("Style", 0).put("Rotation", 0).put("Color", black).put("Alpha", 255).put("Name", "normal").put("Size", 14))
                .put(new JSONObject().put("FormatType", 1).put("Style", 0).put("Alpha", 255).put("Thickness", 1).put("Color", black));
        JSONArray ins = new JSONArray(), areas = new JSONArray();
        ins.put(new JSONObject().put("Ins", 101)).put(new JSONObject().put("Ins", 111).put("X", left).put("Y", top))
                .put(new JSONObject().put("Ins", 112).put("X", left).put("Y", bottom)).put(new JSONObject().put("Ins", 112).put("X", w - 10).put("Y", bottom))
                .put(new JSONObject().put("Ins", 601).put("Format", 2));
        double slot = (w - 10 - left) / Math.max(1, rows.size());
        for (int i = 0; i < rows.size(); i++) {
            Object[] r = rows.get(i);
            double v = (Double) r[attrs], bh = max > 0 ? (bottom - top) * v / max : 0, x = left + slot * i + slot * 0.2;
            ins.put(new JSONObject().put("Ins", 101)).put(new JSONObject().put("Ins", 121).put("X", x).put("Y", bottom - bh).put("W", slot * 0.6).put("H", bh))
                    .put(new JSONObject().put("Ins", 501).put("Format", 0).put("DarkerFactor", 1))
                    .put(new JSONObject().put("Ins", 701).put("Format", 1).put("StartPoint", new JSONObject().put("X", x).put("Y", bottom + 20)).put("Text", r[0]))
                    .put(new JSONObject().put("Ins", 701).put("Format", 1).put("StartPoint", new JSONObject().put("X", x).put("Y", bottom - bh - 5)).put("Text", num(v)));
            // a bar's area: its object type, series and group, its label and value, and the point its label points at (the bar's top)
            areas.put(new JSONObject().put("OID", RISER).put("SID", 0).put("GID", i).put("Shape", 7).put("Text", r[0] + ": " + num(v)).put("SC", "2166ac")
                    .put("Coords", new JSONArray().put(x).put(bottom - bh).put(x + slot * 0.6).put(bottom))
                    .put("Point", new JSONObject().put("X", (int) (x + slot * 0.3)).put("Y", (int) (bottom - bh))));
        }
        return new JSONObject().put("graphType", 2).put("GW", (int) w).put("GH", (int) h).put("FormatList", formats)
                .put("UnitList", new JSONArray().put(new JSONObject().put("IsAnimated", 0).put("InstructionList", ins))).put("Areas", areas);
    }

    /** The object type of a chart's bars (risers), one the viewer outlines when it highlights them. */
    private static final int RISER = 286;

    /** The area of the node's chart, as last drawn (its size), whose bounds hold the tap's x, y; null if none does. */
    private JSONObject shapeAt(Data.Instance inst, String key, Map<String, String> p) throws JSONException {
        JSONObject g = grid(inst, key);
        Map<String, String> size = Map.of("nodeKey", key, "width", g.optString("GW", "400"), "height", g.optString("GH", "300"));
        double x = Double.parseDouble(p.getOrDefault("x", "-1")), y = Double.parseDouble(p.getOrDefault("y", "-1"));
        for (JSONObject a : Data.list(((JSONObject) graph("getRWGraphImage", inst, size)).getJSONArray("Areas"))) {
            JSONArray c = a.getJSONArray("Coords");
            if (x >= c.getDouble(0) && x <= c.getDouble(2) && y >= c.getDouble(1) && y <= c.getDouble(3)) {
                return a;
            }
        }
        return null;
    }

    /** The engine's offline queue (param queue): each entry its timestamp and the DocTransaction's parameters. */
    /** A queued transaction's instance, with the changes made offline before it (param changes: changeData queries joined by U+001D) pending. */
    private Data.Instance withChanges(Map<String, String> t, Data.Session s) throws JSONException {
        Data.Instance inst = instance(t, s);
        for (String q : t.getOrDefault("changes", "").split("\u001d")) {
            Map<String, String> c = new HashMap<>();
            for (String kv : q.split("&")) {
                String[] pair = kv.split("=", 2);
                c.put(java.net.URLDecoder.decode(pair[0], java.nio.charset.StandardCharsets.UTF_8),
                        pair.length < 2 ? "" : java.net.URLDecoder.decode(pair[1], java.nio.charset.StandardCharsets.UTF_8));
            }
            for (JSONObject cell : Data.list(array(c.get("cells")))) {
                pend(inst, c.get("nodeKey"), cell);
            }
        }
        return inst;
    }

    /**
     * Keeps a cell change pending with its row, as a mark stays with its row: the row at its rowOrdinal in the grid
     * as shown now, by its elements ("rowKey") and its table rows ("members", their places in the table).
     */
    private void pend(Data.Instance inst, String key, JSONObject cell) throws JSONException {
        JSONObject node = node(inst, key == null ? "" : key), g = grid(inst, key), table = table(inst, node);
        Map<String, List<JSONArray>> members = new HashMap<>();
        List<Object[]> rows = gridRows(inst, node, g, members);
        JSONObject pending = new JSONObject(cell.put("nodeKey", key).toString());
        int r = cell.optInt("rowOrdinal", -1);
        if (r >= 0 && r < rows.size()) {
            String rowKey = rowKey(rows.get(r), Data.strings(g.optJSONArray("rows")).size());
            JSONArray at = new JSONArray();
            for (int i = 0; i < table.getJSONArray("rows").length(); i++) {
                if (members.getOrDefault(rowKey, List.of()).contains(table.getJSONArray("rows").getJSONArray(i))) {
                    at.put(i);
                }
            }
            pending.put("rowKey", rowKey).put("members", at);
        }
        inst.pendingChanges.add(pending);
    }

    private static List<Map<String, String>> queued(Map<String, String> p) {
        List<Map<String, String>> out = new ArrayList<>();
        for (String entry : p.getOrDefault("queue", "").split("\u001e")) {
            String[] ts = entry.split("\u001f", 2);
            if (ts.length == 2) {
                Map<String, String> t = new HashMap<>();
                for (String kv : ts[1].split("&")) {
                    String[] pair = kv.split("=", 2);
                    t.put(java.net.URLDecoder.decode(pair[0], java.nio.charset.StandardCharsets.UTF_8),
                            pair.length < 2 ? "" : java.net.URLDecoder.decode(pair[1], java.nio.charset.StandardCharsets.UTF_8));
                }
                t.put("timestamp", ts[0]);
                out.add(t);
            }
        }
        return out;
    }

    private static JSONArray array(String s) throws JSONException {
        return s != null && s.trim().startsWith("[") ? new JSONArray(s) : new JSONArray();
    }

    private Object folder(Map<String, String> p) throws JSONException {
        JSONObject f;
        if ("7".equals(p.get("systemFolder"))) {
            f = null;
            for (JSONObject c : Data.list(data.folders)) {
                f = f == null && c.optString("parent").isEmpty() && c.optString("pid").equals(p.getOrDefault("projectID", "")) ? c : f;
            }
        } else {
            f = Data.find(data.folders, "did", p.getOrDefault("folderID", p.getOrDefault("did", "")));
        }
        if (f == null) {
            throw fail(404, -2147216373, "Folder not found");
        }
        JSONArray items = new JSONArray();
        for (JSONObject c : Data.list(data.folders)) {
            if (c.optString("parent").equals(f.optString("did"))) {
                items.put(new JSONObject().put("did", c.optString("did")).put("n", c.optString("n")).put("t", 8)
                        .put("st", 2048).put("desc", c.optString("desc")).put("pid", c.optString("pid")));
            }
        }
        for (JSONObject it : Data.list(data.items)) {
            if (it.optString("folder").equals(f.optString("did"))) {
                items.put(new JSONObject().put("did", it.optString("id")).put("n", it.optString("name")).put("t", it.optInt("type", 55))
                        .put("st", it.optInt("subtype", 14081)).put("desc", it.optString("description"))
                        .put("dvm", it.optInt("viewMedia")).put("pid", it.optString("projectId")));
            }
        }
        return new JSONObject().put("did", f.optString("did")).put("n", f.optString("n")).put("pid", f.optString("pid")).put("items", items);
    }

    private Data.Instance instance(Map<String, String> p, Data.Session s) {
        for (String k : new String[]{ "messageID", "msgID", "messageId", "currentDocument", "pendingDocument" }) {
            Data.Instance inst = data.instances.get(p.getOrDefault(k, ""));
            if (inst != null && inst.userId.equals(s.userId)) {
                return inst;
            }
        }
        throw fail(404, -2147468986, "The document instance is not available");
    }

    private JSONObject doc(Data.Instance inst) {
        JSONObject d = Data.find(data.documents, "id", inst.itemId);
        if (d == null) {
            throw fail(404, -2147216373, "No document definition for " + inst.itemId);
        }
        return d;
    }

    private static JSONObject status(Data.Instance inst) throws JSONException {
        return new JSONObject().put("id", inst.mid).put("status", inst.status).put("pendingDocument", inst.mid).put("partialManipulations", false);
    }

    /**
     * Prompt answers in the app's XML: each &lt;at did&gt; with its &lt;e disp_n&gt; elements filters that attribute; a value
     * prompt on an attribute ("orgn") filters it to the values its answer bounds, on the side its "f" gives (as holds reads it).
     */
    private void answer(Data.Instance inst, String xml) throws JSONException {
        Matcher pa = Pattern.compile("<at [^>]*did=\"([^\"]*)\".*?</es>", Pattern.DOTALL).matcher(xml);
        while (pa.find()) {
            List<String> values = new ArrayList<>();
            Matcher e = Pattern.compile("<e [^>]*disp_n=\"([^\"]*)\"").matcher(pa.group());
            while (e.find()) {
                values.add(e.group(1));
            }
            if (!values.isEmpty()) {
                inst.filters.put(pa.group(1), values);
            }
        }
        Map<String, List<String>> bounded = new HashMap<>();
        JSONObject tables = doc(inst).optJSONObject("tables");
        for (JSONObject pr : Data.list(doc(inst).optJSONArray("prompts"))) {
            String held = held(xml, pr);
            if (pr.optInt("ptp") == 1 && pr.optJSONObject("orgn") != null && held != null && !held.isEmpty()) {
                String attr = pr.getJSONObject("orgn").optString("did");
                double at = Double.parseDouble(held);
                JSONObject cond = new JSONObject().put("f", pr.optInt("f")).put("lo", at).put("hi", at);
                if (!bounded.containsKey(attr)) {
                    bounded.put(attr, new ArrayList<>());
                    for (String t : Data.keys(tables)) {
                        bounded.get(attr).addAll(distinct(tables.getJSONObject(t), attr));
                    }
                }
                bounded.get(attr).removeIf(v -> !holds(cond, Double.parseDouble(v)));
            }
        }
        inst.filters.putAll(bounded);
        inst.promptAnswers = xml;
        inst.status = 1;
    }

    /** A prompt's answer in the answer XML (what its &lt;pa&gt; holds, by the prompt's location); null without one. */
    private static String held(String xml, JSONObject pr) {
        Matcher held = Pattern.compile("<pa [^>]*did=\"" + Pattern.quote(pr.optJSONObject("loc") == null ? "" : pr.optJSONObject("loc").optString("did"))
                + "\"[^>]*>([^<]*|<mi>.*?</mi>)</pa>").matcher(xml == null ? "" : xml);
        return held.find() ? held.group(1) : null;
    }

    /** Data nodes of the instance's document, walked through every layout. */
    private List<JSONObject> nodes(JSONObject container, List<JSONObject> out) throws JSONException {
        for (String key : new String[]{ "layouts", "sections", "objects", "subsections", "fields", "panels" }) {
            for (JSONObject child : Data.list(container.optJSONArray(key))) {
                out.add(child);
                nodes(child, out);
            }
        }
        return out;
    }

    private JSONObject node(Data.Instance inst, String key) throws JSONException {
        for (JSONObject n : nodes(doc(inst).optJSONObject("data"), new ArrayList<>())) {
            if (n.optString("k").equals(key)) {
                return n;
            }
        }
        throw fail(404, -2147216373, "No node " + key);
    }

    private JSONObject grid(Data.Instance inst, String key) throws JSONException {
        JSONObject n = node(inst, key == null ? "" : key);
        if (!n.has("table")) {
            throw fail(400, -2147216373, key + " is not a grid");
        }
        if (!inst.gridState.containsKey(key)) {
            inst.gridState.put(key, new JSONObject().put("rows", n.optJSONArray("rows")));
        }
        return inst.gridState.get(key);
    }

    private JSONObject table(Data.Instance inst, JSONObject node) throws JSONException {
        JSONObject t = doc(inst).optJSONObject("tables") == null ? null : doc(inst).getJSONObject("tables").optJSONObject(node.optString("table"));
        if (t == null) {
            throw fail(500, -2147216373, "No table " + node.optString("table"));
        }
        return t;
    }

    private static int col(JSONObject table, String id) {
        JSONArray cols = table.optJSONArray("columns");
        for (int i = 0; cols != null && i < cols.length(); i++) {
            if (cols.optJSONObject(i) != null && cols.optJSONObject(i).optString("id").equals(id)) {
                return i;
            }
        }
        return -1;
    }

    private static List<String> distinct(JSONObject table, String attr) throws JSONException {
        Set<String> out = new LinkedHashSet<>();
        int c = col(table, attr);
        for (int i = 0; c >= 0 && i < table.getJSONArray("rows").length(); i++) {
            out.add(table.getJSONArray("rows").getJSONArray(i).optString(c));
        }
        return new ArrayList<>(out);
    }

    /** Table rows passing the instance filters and the grid's drill filters. */
    private static List<JSONArray> filtered(JSONObject table, Data.Instance inst, JSONObject g) throws JSONException {
        Map<String, List<String>> filters = new HashMap<>(inst.filters);
        JSONObject own = g == null ? null : g.optJSONObject("filters"); // the selections that target this grid
        for (String k : Data.keys(own)) {
            filters.put(k, Data.strings(own.getJSONArray(k)));
        }
        JSONObject drill = g == null ? null : g.optJSONObject("drill");
        for (String k : Data.keys(drill)) {
            filters.put(k, Data.strings(drill.getJSONArray(k)));
        }
        List<JSONArray> out = new ArrayList<>();
        JSONArray rows = table.getJSONArray("rows");
        next:
        for (int i = 0; i < rows.length(); i++) {
            for (Map.Entry<String, List<String>> f : filters.entrySet()) {
                int c = col(table, f.getKey());
                if (c >= 0 && !f.getValue().contains(rows.getJSONArray(i).optString(c))) {
                    continue next;
                }
            }
            out.add(rows.getJSONArray(i));
        }
        return out;
    }

    private static String num(double d) throws JSONException {
        return d == Math.rint(d) && Math.abs(d) < 1e15 ? String.valueOf((long) d) : String.format("%.2f", d);
    }

    /** A metric cell's value: a number, or the text as sent where it is not one (a date, a time, a file's name). */
    private static Object value(Object v) {
        String text = v == null ? "" : String.valueOf(v).trim();
        try {
            return text.isEmpty() ? 0.0 : Double.valueOf(text);
        } catch (NumberFormatException e) {
            return text;
        }
    }

    /** Groups the filtered rows by the grid's row attributes; metric columns are summed (a text stands as it is). */
    private static List<Object[]> aggregate(JSONObject table, List<JSONArray> rows, List<String> attrs, List<Integer> metrics,
                                           Map<String, List<JSONArray>> members) {
        Map<String, Object[]> groups = new LinkedHashMap<>();
        for (JSONArray r : rows) {
            StringBuilder key = new StringBuilder();
            for (String a : attrs) {
                key.append(r.optString(col(table, a))).append(SEP);
            }
            Object[] g = groups.computeIfAbsent(key.toString(), k -> {
                Object[] o = new Object[attrs.size() + metrics.size()];
                for (int i = 0; i < attrs.size(); i++) {
                    o[i] = r.optString(col(table, attrs.get(i)));
                }
                for (int i = 0; i < metrics.size(); i++) {
                    o[attrs.size() + i] = 0.0;
                }
                return o;
            });
            for (int i = 0; i < metrics.size(); i++) {
                Object v = value(r.opt(metrics.get(i)));
                g[attrs.size() + i] = g[attrs.size() + i] instanceof String ? g[attrs.size() + i] : v instanceof String ? v : (Object) ((Double) g[attrs.size() + i] + (Double) v);
            }
            members.computeIfAbsent(key.toString(), k -> new ArrayList<>()).add(r);
        }
        return new ArrayList<>(groups.values());
    }

    private static List<Integer> metrics(JSONObject table) throws JSONException {
        List<Integer> out = new ArrayList<>();
        JSONArray cols = table.getJSONArray("columns");
        for (int i = 0; i < cols.length(); i++) {
            if (cols.getJSONObject(i).optBoolean("metric")) {
                out.add(i);
            }
        }
        return out;
    }

    /** The grid's visible rows in order, before windowing; members gets each row's table rows. */
    private List<Object[]> gridRows(Data.Instance inst, JSONObject node, JSONObject g, Map<String, List<JSONArray>> members) throws JSONException {
        JSONObject table = table(inst, node);
        List<String> attrs = Data.strings(g.optJSONArray("rows"));
        List<Integer> metrics = metrics(table);
        List<Object[]> rows = aggregate(table, filtered(table, inst, g), attrs, metrics, members);
        JSONObject cond = g.optJSONObject("cond"); // a metric selector's condition on the grid's rows
        int mc = cond == null ? -1 : metrics.indexOf(col(table, cond.optString("id")));
        if (mc >= 0) {
            rows.removeIf(r -> !holds(cond, (Double) r[attrs.size() + mc]));
        }
        for (JSONObject c : inst.pendingChanges) { // each on its own row, if shown; members follow a row whose elements change
            for (Object[] row : rows) {
                if (!c.optString("nodeKey").equals(node.optString("k"))) {
                    break;
                }
                int at = c.has("attId") ? attrs.indexOf(c.optString("attId")) : attrs.size() + c.optInt("colOrdinal");
                String key = rowKey(row, attrs.size());
                if (key.equals(c.optString("rowKey", null)) && at >= 0 && at < row.length) {
                    row[at] = at < attrs.size() ? c.optString("newValue") : value(c.opt("newValue"));
                    members.put(rowKey(row, attrs.size()), members.remove(key));
                    break;
                }
            }
        }
        JSONObject sort = g.optJSONObject("sort");
        if (sort != null) {
            String id = sort.optString("id");
            int at = "Metrics".equals(id) ? attrs.size() + sort.optInt("unitindex", -1 - attrs.size()) : attrs.indexOf(id);
            int m = col(table, id);
            at = at >= 0 ? at : metrics.contains(m) ? attrs.size() + metrics.indexOf(m) : sort.optInt("ordinal", -1);
            if (at >= 0 && at < attrs.size() + metrics.size()) {
                final int i = at;
                Comparator<Object[]> cmp = i < attrs.size() ? Comparator.comparing((Object[] o) -> (String) o[i])
                        : Comparator.comparing((Object[] o) -> (Double) o[i]);
                rows.sort(sort.optBoolean("asc", true) ? cmp : cmp.reversed());
            }
        }
        return rows;
    }

    private JSONObject renderGrid(Data.Instance inst, JSONObject node) throws JSONException {
        JSONObject g = grid(inst, node.optString("k"));
        JSONObject table = table(inst, node);
        List<String> attrs = Data.strings(g.optJSONArray("rows"));
        List<Object[]> rows = shownRows(inst, node, g);
        List<String> collapsed = Data.strings(g.optJSONArray("collapsed"));
        boolean editable = false;
        for (JSONObject l : Data.list(doc(inst).getJSONObject("defn").optJSONArray("layouts"))) {
            JSONObject unit = l.optJSONObject("units") == null ? null : l.getJSONObject("units").optJSONObject(node.optString("k"));
            editable |= unit != null && unit.has("txi");
        }
        JSONArray rowTitles = new JSONArray(), colEs = new JSONArray(), values = new JSONArray(), widths = new JSONArray();
        JSONArray titleWidths = new JSONArray(), rowHeads = new JSONArray();
        for (int a = 0; a < attrs.size(); a++) {
            JSONArray es = new JSONArray();
            Set<String> seen = new LinkedHashSet<>();
            for (Object[] r : rows) {
                if (seen.add((String) r[a])) {
                    es.put(new JSONObject().put("n", r[a]).put("v", attrs.get(a) + ":" + r[a]));
                }
            }
            JSONObject c = table.getJSONArray("columns").getJSONObject(col(table, attrs.get(a)));
            rowTitles.put(new JSONObject().put("id", attrs.get(a)).put("n", c.optString("n")).put("es", es)
                    .put("fs", new JSONArray().put(new JSONObject().put("id", "DESC").put("n", c.optString("n")))));
            // "drills": the attribute's drill paths (its headers can be drilled); "sortable": headers sort the grid
            JSONArray paths = node.optJSONObject("drills") == null ? null : node.getJSONObject("drills").optJSONArray(attrs.get(a));
            if (paths != null) {
                rowTitles.getJSONObject(a).put("dpsArray", new JSONArray().put(paths));
            }
            // "lm": the attribute's links to other documents, its default at "di" (its headers open them)
            JSONObject links = node.optJSONObject("links") == null ? null : node.getJSONObject("links").optJSONObject(attrs.get(a));
            if (links != null) {
                rowTitles.getJSONObject(a).put("lm", new JSONArray().put(links));
            }
            // "sc": the grid selects for a target (an info window, other units): its row titles carry it
            if (node.has("sc")) {
                rowTitles.getJSONObject(a).put("sc", node.getJSONObject("sc"));
            }
            titleWidths.put(new JSONObject().put("w", "100px"));
        }
        JSONArray colHeads = new JSONArray();
        for (int m : metrics(table)) {
            JSONObject c = table.getJSONArray("columns").getJSONObject(m);
            colHeads.put(new JSONObject().put("idx", colEs.length()).put("tui", 0).put("o", 0).put("mix", colEs.length()).put("at", node.optBoolean("sortable") ? 8 : 0));
            colEs.put(new JSONObject().put("n", c.optString("n")).put("oid", c.optString("id")).put("v", c.optString("id")).put("icon", c.optString("id")));
            widths.put(new JSONObject().put("w", "80px"));
        }
        int begin = Math.min(g.optInt("bb", 0), rows.size());
        int count = g.optInt("bc", table.optInt("pageSize", 0));
        int end = count > 0 ? Math.min(rows.size(), begin + count) : rows.size();
        // An xtab: each row's attribute elements are its header cells (an index into the row
        // titles' elements), the metric values its cells.
        for (Object[] r : rows.subList(begin, end)) {
            JSONArray cells = new JSONArray(), heads = new JSONArray();
            for (int i = 0; i < r.length; i++) {
                if (i < attrs.size()) {
                    JSONArray es = rowTitles.getJSONObject(i).getJSONArray("es");
                    int idx = 0;
                    while (!es.getJSONObject(idx).optString("n").equals(r[i])) {
                        idx++;
                    }
                    // "dpt": the row the header cell stands in, counted over the whole grid (the app places a header only in its own row)
                    heads.put(new JSONObject().put("idx", idx).put("tui", i).put("o", rowHeads.length()).put("dpt", begin + rowHeads.length()).put("at", (node.optBoolean("sortable") ? 8 : 0) | (node.has("sc") ? 4 : 0)
                            | (node.optJSONObject("links") != null && node.getJSONObject("links").has(attrs.get(i)) ? 2 : 0)));
                    if (node.optBoolean("subtotals")) {
                        // an outline row's header: its unit, its row, and on a total row the expand/collapse control (8; 2 while collapsed)
                        heads.getJSONObject(i).put("ui", i).put("dpt", begin + rowHeads.length())
                                .put("omp", i == 1 && "Total".equals(r[1]) ? (collapsed.contains((String) r[0]) ? 10 : 8) : 0);
                    }
                } else {
                    // a grid with a transaction definition (txi) takes input in its metric cells: "at" 96 marks them editable (32) with input enabled (64)
                    cells.put(new JSONObject().put("v", r[i] instanceof String ? r[i] : num((Double) r[i])).put("cni", 0).put("at", editable ? 96 : 0).put("mix", i - attrs.size()));
                }
            }
            if (node.optBoolean("subtotals")) { // the blank header under the metrics' title, as wide as the row headers' last width
                heads.put(new JSONObject().put("idx", -1).put("tui", attrs.size()).put("ui", attrs.size()).put("dpt", begin + rowHeads.length()));
            }
            rowHeads.put(new JSONObject().put("items", heads));
            values.put(new JSONObject().put("items", cells));
        }
        JSONObject out = new JSONObject(node.toString());
        out.remove("table");
        out.remove("rows");
        // every grid's styles hold its selection colour ("sc_<key>"), which the viewer reads for each grid it draws
        JSONObject styles = out.optJSONObject("xtabStyles") != null ? out.getJSONObject("xtabStyles") : new JSONObject();
        if (!styles.has("sc_" + node.optString("k"))) {
            out.put("xtabStyles", styles.put("sc_" + node.optString("k"), new JSONObject().put("SelectorSelectionColor", 0xCCCCCC)));
        }
        // Without metrics (a list of attributes, as a multimedia widget's) the header block has a row for each attribute's title.
        JSONArray colRows = new JSONArray().put(new JSONObject().put("items", colHeads));
        for (int a = 1; colHeads.length() == 0 && a < attrs.size(); a++) {
            colRows.put(new JSONObject().put("items", new JSONArray()));
        }
        out.put("ghs", new JSONObject().put("rhs", new JSONObject().put("items", rowHeads).put("cws", new JSONArray(titleWidths.toString()).put(new JSONObject().put("w", "0px"))))
                        .put("chs", new JSONObject().put("items", colRows).put("cws", widths)))
                .put("gts", new JSONObject().put("show", true).put("cws", titleWidths).put("row", rowTitles).put("col", new JSONArray().put(new JSONObject().put("id", "Metrics").put("n", "Metrics").put("es", colEs)
                        .put("fs", new JSONArray().put(new JSONObject().put("id", "DESC").put("n", "Metrics"))))))
                .put("gvs", new JSONObject().put("items", values).put("cws", widths));
        // The total row count is always given; a window only for a grid that pages its rows.
        out.put("rw", new JSONObject().put("row", new JSONObject().put("bb", begin).put("bc", count > 0 ? end - begin : 0).put("tc", rows.size())));
        if (node.optBoolean("subtotals")) {
            out.put("outlineMode", true);
        }
        if (g.has("marked") || editable) { // a grid with a transaction definition lists its marked rows, none at first
            JSONArray marked = new JSONArray();
            for (int i = 0; i < rows.size(); i++) {
                if (Data.strings(g.optJSONArray("marked")).contains(rowKey(rows.get(i), attrs.size()))) {
                    marked.put(new JSONObject().put("o", i));
                }
            }
            out.put("marked", marked);
        }
        return out;
    }

    /** The grid's rows as drawn: an outline grid's with their subtotal rows. */
    private List<Object[]> shownRows(Data.Instance inst, JSONObject node, JSONObject g) throws JSONException {
        List<Object[]> rows = gridRows(inst, node, g, new HashMap<>());
        return node.optBoolean("subtotals") ? outline(rows, Data.strings(g.optJSONArray("rows")).size(), Data.strings(g.optJSONArray("collapsed"))) : rows;
    }

    private static String rowKey(Object[] row, int attrs) {
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < attrs; i++) {
            key.append(row[i]).append(SEP);
        }
        return key.toString();
    }

    /**
     * An outline grid's rows: each group of its first attribute opens with its total row (the later
     * attributes read "Total", the metrics are summed), then, unless the group is collapsed, its rows.
     */
    private static List<Object[]> outline(List<Object[]> rows, int attrs, List<String> collapsed) {
        Map<String, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] r : rows) {
            groups.computeIfAbsent((String) r[0], k -> new ArrayList<>()).add(r);
        }
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> members : groups.values()) {
            Object[] total = members.get(0).clone();
            for (int i = 1; i < total.length; i++) {
                total[i] = i < attrs ? "Total" : (Object) 0.0;
            }
            for (Object[] r : members) {
                for (int i = attrs; i < r.length; i++) {
                    total[i] = (Double) total[i] + (Double) r[i];
                }
            }
            out.add(total);
            if (!collapsed.contains((String) total[0])) {
                out.addAll(members);
            }
        }
        return out;
    }

    /** Filters the instance on the elements (joined by SEP) picked in the control ctlKey, or on all but them. */
    private void select(Data.Instance inst, String ctlKey, String elemList, boolean include) throws JSONException {
        JSONObject node = node(inst, ctlKey);
        // a selector names its attribute; a grid that selects gives it with each element
        String attr = node.optString("objID", elemList.split(":")[0]);
        List<String> chosen = new ArrayList<>();
        for (String e : elemList.split(SEP)) {
            if (!e.isEmpty()) {
                chosen.add(e.substring(e.indexOf(':') + 1));
            }
        }
        if (!include) {
            List<String> all = distinct(table(inst, node), attr);
            all.removeAll(chosen);
            chosen = all;
        }
        if (chosen.isEmpty()) {
            inst.filters.remove(attr);
        } else {
            inst.filters.put(attr, chosen);
        }
        for (JSONObject g : inst.gridState.values()) {
            g.put("bb", 0);
        }
    }

    private JSONObject renderSelector(Data.Instance inst, JSONObject node) throws JSONException {
        String attr = node.optString("objID");
        JSONObject table = table(inst, node), sel = inst.gridState.get(node.optString("k")), unit = unit(inst, node.optString("k"));
        JSONArray elms = new JSONArray(), cs = new JSONArray();
        JSONObject out = new JSONObject(node.toString());
        List<String> chosen = sel != null && sel.has("chosen") ? Data.strings(sel.getJSONArray("chosen")) : inst.filters.get(attr);
        if (metrics(table).contains(col(table, attr))) {
            // a metric selector: its metric's lowest and highest value over its first target grid's rows, and its condition's bounds
            List<String> targets = targetGrids(inst, null, node.optString("k"));
            double min = 0, max = 0;
            int n = 0;
            if (!targets.isEmpty()) {
                JSONObject g = new JSONObject(grid(inst, targets.get(0)).toString());
                g.remove("cond");
                int at = Data.strings(g.optJSONArray("rows")).size() + metrics(table).indexOf(col(table, attr));
                List<Object[]> rows = gridRows(inst, node(inst, targets.get(0)), g, new HashMap<>());
                for (Object[] r : rows) {
                    min = n == 0 ? (Double) r[at] : Math.min(min, (Double) r[at]);
                    max = n++ == 0 ? (Double) r[at] : Math.max(max, (Double) r[at]);
                }
            }
            out.put("min", min).put("max", max).put("cnt", n).put("qt", 0);
            JSONObject cond = sel == null ? null : sel.optJSONObject("cond");
            if (cond != null) {
                cs.put(new JSONObject().put("n", num(cond.getDouble("lo"))).put("v", num(cond.getDouble("lo"))))
                        .put(new JSONObject().put("n", num(cond.getDouble("hi"))).put("v", num(cond.getDouble("hi"))));
                out.put("f", cond.optInt("f"));
            }
            out.remove("table");
            return out.put("elms", elms).put("cs", cs);
        }
        JSONArray indexes = new JSONArray(); // the chosen elements' places among all, which the engine hands the app
        if (unit != null && unit.optBoolean("showall")) { // a selector that shows All has it first, chosen while nothing filters
            JSONObject all = new JSONObject().put("n", "All").put("v", "u;");
            elms.put(all);
            if (sel != null && sel.has("chosen") ? sel.optBoolean("all") : chosen == null || chosen.isEmpty()) { // none chosen yet, or All
                cs.put(all);
                indexes.put(new JSONObject().put("idx", 0));
            }
        }
        for (String v : distinct(table, attr)) {
            JSONObject e = new JSONObject().put("n", v).put("v", attr + ":" + v);
            if (chosen != null && chosen.contains(v)) {
                cs.put(e);
                indexes.put(new JSONObject().put("idx", elms.length()));
            }
            elms.put(e);
        }
        out.put("selectedIndexs", indexes);
        if (unit != null && unit.optInt("style") == 11) {
            // a calendar: the first and last of its chosen days, or of all its days (t 8: dates), between them (calF 1)
            List<String> days = new ArrayList<>(chosen != null && !chosen.isEmpty() ? chosen : distinct(table, attr));
            days.sort(null);
            cs = new JSONArray();
            for (String d : days.isEmpty() ? List.<String>of() : List.of(days.get(0), days.get(days.size() - 1))) {
                String[] ymd = d.split("-");
                cs.put(new JSONObject().put("n", ymd[1] + "/" + ymd[2] + "/" + ymd[0] + " 00:00:00").put("v", attr + ":" + d).put("t", 8));
            }
            out.put("calF", 1);
        }
        out.put("elms", elms).put("cs", cs).put("cnt", elms.length()).put("cubeId", out.remove("table")); // the data set a search box searches
        return out;
    }

    /** A selector's state in the instance, under its key: its chosen elements, a metric selector's condition ("cond"). */
    private static JSONObject selection(Data.Instance inst, String key) {
        return inst.gridState.computeIfAbsent(key, k -> new JSONObject());
    }

    /** The definition unit of a key, from any layout; null if none has it. */
    private JSONObject unit(Data.Instance inst, String key) throws JSONException {
        for (JSONObject l : Data.list(doc(inst).getJSONObject("defn").optJSONArray("layouts"))) {
            JSONObject u = l.optJSONObject("units") == null ? null : l.getJSONObject("units").optJSONObject(key);
            if (u != null) {
                return u;
            }
        }
        return null;
    }

    /** The grids a selection filters: those at or under the target keys given, else under the selector's own "tks". */
    private List<String> targetGrids(Data.Instance inst, String tks, String selectorKey) throws JSONException {
        if (tks == null || tks.isEmpty()) {
            JSONObject unit = unit(inst, selectorKey);
            tks = unit == null ? "" : unit.optString("tks");
        }
        List<String> keys = List.of(tks.split(SEP)), out = new ArrayList<>();
        for (JSONObject n : nodes(doc(inst).getJSONObject("data"), new ArrayList<>())) {
            if (keys.contains(n.optString("k"))) {
                List<JSONObject> under = nodes(n, new ArrayList<>());
                under.add(0, n);
                for (JSONObject u : under) {
                    if (u.has("table") && !u.has("objID") && !out.contains(u.optString("k"))) {
                        out.add(u.optString("k"));
                    }
                }
            }
        }
        return out;
    }

    /** A calendar's day (MM/dd/yyyy HH:mm:ss) as the tables write it (yyyy-MM-dd). */
    private static String isoDay(String day) {
        String[] mdy = day.split("[/ ]");
        return mdy.length < 3 ? day : mdy[2] + "-" + mdy[0] + "-" + mdy[1];
    }

    /** A metric condition on a value: 44 outside its bounds, 8 and 10 the lower bound on, 9 and 11 up to the upper, else between them. */
    private static boolean holds(JSONObject cond, double v) {
        double lo = cond.optDouble("lo"), hi = cond.optDouble("hi");
        switch (cond.optInt("f")) {
            case 44:
                return v < lo || v > hi;
            case 8:
            case 10:
                return v >= lo;
            case 9:
            case 11:
                return v <= hi;
            default:
                return v >= lo && v <= hi;
        }
    }

    /** Copies a data subtree, filling grids and selectors from the tables. */
    private JSONObject fill(Data.Instance inst, JSONObject n) throws JSONException {
        JSONObject plugins = data.server.optJSONObject("plugins");
        if (n.has("table") && plugins != null && plugins.has(n.optString("visName"))) { // the page asks for its data (getNodeData)
            JSONObject out = renderGrid(inst, n);
            out.remove("gvs");
            return out;
        }
        if (n.has("table")) {
            return n.has("objID") ? renderSelector(inst, n) : renderGrid(inst, n);
        }
        JSONObject out = new JSONObject(n.toString());
        if (n.has("gbys")) { // each group-by's elements and the one the instance is grouped by; "status" 1 has the viewer reload them
            Map<String, String> chosen = new HashMap<>();
            for (Map.Entry<String, List<String>> f : inst.filters.entrySet()) {
                chosen.put(f.getKey(), f.getValue().isEmpty() ? "" : f.getValue().get(0));
            }
            out.put("gbys", new JSONObject(n.getJSONObject("gbys").toString()).put("groupbys", groupBys(inst, n, chosen)).put("status", 1));
        }
        if (n.has("panels")) { // a panel stack shows the panel the instance switched it to
            out.put("selKey", inst.panels.getOrDefault(n.optString("k"), n.optString("selKey")));
        }
        for (String key : new String[]{ "sections", "objects", "subsections", "fields", "panels" }) {
            if (n.optJSONArray(key) != null) {
                JSONArray children = new JSONArray();
                for (JSONObject c : Data.list(n.getJSONArray(key))) {
                    children.put(fill(inst, c));
                }
                out.put(key, children);
            }
        }
        return out;
    }

    /** Group-by units as the app sends them (attribute id or group-by key, then element id "attribute id:name"): key to element name. */
    private static Map<String, String> chosenUnits(String units) {
        Map<String, String> chosen = new HashMap<>();
        String[] parts = units.split("\u001f");
        for (int i = 0; i + 1 < parts.length; i += 2) {
            chosen.put(parts[i], parts[i + 1].substring(parts[i + 1].indexOf(':') + 1));
        }
        return chosen;
    }

    /**
     * A data layout's group-bys as the viewer reads them: each unit lists its attribute's elements in the rows of
     * the layout's first table that has the attribute, those going with the elements chosen in the units before it
     * (the data's own list where no table has it), at "idx" the one chosen for its attribute in chosen (attribute id
     * to element name), else the one at the unit's own "idx"; chosen gets each unit's chosen element.
     */
    private JSONArray groupBys(Data.Instance inst, JSONObject layout, Map<String, String> chosen) throws JSONException {
        JSONArray out = new JSONArray();
        Map<String, String> before = new HashMap<>();
        for (JSONObject gb : Data.list(layout.optJSONObject("gbys") == null ? null : layout.getJSONObject("gbys").optJSONArray("groupbys"))) {
            JSONObject copy = new JSONObject(gb.toString()), unit = copy.getJSONObject("unit");
            String did = unit.getJSONObject("target").optString("did");
            JSONArray elms = unit.optJSONArray("elms") == null ? new JSONArray() : unit.getJSONArray("elms");
            for (JSONObject n : nodes(layout, new ArrayList<>())) {
                JSONObject table = n.has("table") ? table(inst, n) : null;
                if (table != null && col(table, did) >= 0) {
                    Set<String> names = new LinkedHashSet<>();
                    next:
                    for (int i = 0; i < table.getJSONArray("rows").length(); i++) {
                        JSONArray r = table.getJSONArray("rows").getJSONArray(i);
                        for (Map.Entry<String, String> b : before.entrySet()) {
                            if (col(table, b.getKey()) >= 0 && !b.getValue().equals(r.optString(col(table, b.getKey())))) {
                                continue next;
                            }
                        }
                        names.add(r.optString(col(table, did)));
                    }
                    elms = new JSONArray();
                    for (String v : names) {
                        elms.put(new JSONObject().put("n", v).put("v", did + ":" + v));
                    }
                    break;
                }
            }
            int idx = Math.max(0, Math.min(unit.optInt("idx"), elms.length() - 1));
            for (int i = 0; i < elms.length(); i++) {
                idx = elms.getJSONObject(i).optString("n").equals(chosen.get(did)) ? i : idx;
            }
            if (elms.length() > 0) {
                chosen.put(did, elms.getJSONObject(idx).optString("n"));
                before.put(did, chosen.get(did));
            }
            out.put(copy.put("unit", unit.put("elms", elms).put("idx", idx).put("sidx", 0).put("eidx", elms.length() - 1).put("cnt", elms.length()).put("all_cnt", elms.length())));
        }
        return out;
    }

    /** The document JSON the viewer parses; partial keeps only the current layout and lists updated keys. */
    private JSONObject render(Data.Instance inst, boolean partial) throws JSONException {
        JSONObject d = doc(inst), item = data.item(inst.itemId);
        String layout = inst.layoutKey != null ? inst.layoutKey : d.optString("currlaykey");
        JSONArray layouts = new JSONArray(), defs = new JSONArray();
        List<String> updated = new ArrayList<>();
        for (JSONObject l : Data.list(d.getJSONObject("data").optJSONArray("layouts"))) {
            if (!partial || l.optString("k").equals(layout)) {
                JSONObject filled = fill(inst, l);
                // the layout's styles hold each grid's style table as the grid carries it (the viewer reloads a grid's styles from there)
                JSONObject tables = filled.optJSONObject("xtabStyles") != null ? filled.getJSONObject("xtabStyles") : new JSONObject();
                for (JSONObject n : nodes(filled, new ArrayList<>())) {
                    if (n.optJSONObject("xtabStyles") != null) {
                        JSONObject table = tables.optJSONObject(n.optString("k")) != null ? tables.getJSONObject(n.optString("k")) : new JSONObject();
                        for (String k : Data.keys(n.getJSONObject("xtabStyles"))) {
                            table.put(k, n.getJSONObject("xtabStyles").get(k));
                        }
                        tables.put(n.optString("k"), table);
                        n.put("xtabStyles", table);
                    }
                }
                layouts.put(filled.put("xtabStyles", tables).put("loaded", true));
                for (JSONObject n : nodes(l, new ArrayList<>())) {
                    if (n.has("table")) {
                        updated.add(n.optString("k"));
                    }
                }
            }
        }
        for (JSONObject l : Data.list(d.getJSONObject("defn").optJSONArray("layouts"))) {
            if (!partial || l.optString("k").equals(layout)) {
                JSONObject units = new JSONObject(); // a partial answer gives the layout with only the updated units' definitions
                for (String k : updated) {
                    if (l.optJSONObject("units") != null && l.getJSONObject("units").has(k)) {
                        units.put(k, l.getJSONObject("units").get(k));
                    }
                }
                defs.put(partial ? new JSONObject(l.toString()).put("units", units) : l);
            }
        }
        JSONObject out = new JSONObject().put("mid", inst.mid).put("currlaykey", layout)
                .put("defn", new JSONObject().put("layouts", defs)).put("data", new JSONObject().put("layouts", layouts));
        if (partial) {
            return out.put("pukeys", String.join(SEP, updated)).put("updategb", "");
        }
        // "ci": what the client's data cache holds (checkCache compares utm with the item's dataModified)
        out.put("ci", new JSONObject().put("cid", inst.itemId).put("tp", item.optInt("type", 55)).put("utm", item.optLong("dataModified")));
        // "wm": the document's watermark (the viewer reads it on every load); none unless the data gives one
        return out.put("oid", inst.itemId).put("pendingDocument", inst.mid).put("n", item.optString("name")).put("zt", d.optInt("zt", 0)).put("rf", d.optInt("rf", -1))
                .put("wm", d.optJSONObject("wm") != null ? d.getJSONObject("wm") : new JSONObject())
                .put("isVI", d.optInt("isVI", 0)); // 1: a dashboard, whose info windows pop up
    }

    /** Leaves in each nested list of the data only the entries that are or hold the node with this key. */
    private static void keepOnly(JSONObject o, String key) throws JSONException {
        for (String name : new String[] {"layouts", "sections", "subsections", "objects", "panels"}) {
            JSONArray kept = new JSONArray();
            for (JSONObject c : Data.list(o.optJSONArray(name))) {
                if (c.toString().contains("\"k\":\"" + key + "\"")) {
                    keepOnly(c, key);
                    kept.put(c);
                }
            }
            if (o.has(name)) {
                o.put(name, kept);
            }
        }
    }

    /** Drills the grid's row attribute on the given elements to the attribute the drill path names, or the next unused one. */
    private Object drill(Data.Instance inst, Map<String, String> p) throws JSONException {
        String key = p.get("nodeKey") == null ? firstGrid(inst) : p.get("nodeKey"); // a report's drill names no node: its one grid
        JSONObject node = node(inst, key == null ? "" : key), g = grid(inst, key), table = table(inst, node);
        List<String> attrs = Data.strings(g.optJSONArray("rows"));
        Map<String, List<String>> picked = new LinkedHashMap<>();
        for (String e : Data.strings(array(p.get("elementList")))) {
            e = e.replaceFirst("^(-?[0-9]+A){3}", ""); // a cell's drill path: axis, level and depth before the element
            int colon = e.indexOf(':');
            if (colon > 0 && attrs.contains(e.substring(0, colon))) {
                picked.computeIfAbsent(e.substring(0, colon), k -> new ArrayList<>()).add(e.substring(colon + 1));
            }
        }
        if (picked.isEmpty()) {
            throw fail(400, -2147467259, "No element to drill on");
        }
        List<String> targets = new ArrayList<>();
        for (JSONObject c : Data.list(table.getJSONArray("columns"))) {
            if (!c.optBoolean("metric") && !attrs.contains(c.optString("id")) && !(g.optJSONObject("drill") != null && g.getJSONObject("drill").has(c.optString("id")))) {
                targets.add(c.optString("id"));
            }
        }
        String target = targets.contains(p.get("drillPathKey")) ? p.get("drillPathKey")
                : targets.isEmpty() ? null : targets.get(Math.min(targets.size() - 1, Math.max(0, Integer.parseInt(p.getOrDefault("drillPathIndex", "0")))));
        if (target == null) {
            throw fail(400, -2147467259, "Nothing left to drill to");
        }
        String from = picked.keySet().iterator().next();
        JSONObject drill = g.optJSONObject("drill") == null ? new JSONObject() : g.getJSONObject("drill");
        drill.put(from, new JSONArray(picked.get(from)));
        attrs.set(attrs.indexOf(from), target);
        g.put("drill", drill).put("rows", new JSONArray(attrs)).put("bb", 0).remove("sort");
        return render(inst, true);
    }

    private String firstGrid(Data.Instance inst) throws JSONException {
        for (JSONObject n : nodes(doc(inst).getJSONObject("data"), new ArrayList<>())) {
            if (n.has("table") && !n.has("objID")) {
                return n.optString("k");
            }
        }
        return null;
    }

    /** The rows of a grid whose required metric (its editor's "req" 1 in the unit's transaction definition) is left empty (0). */
    private JSONArray requiredLeftEmpty(Data.Instance inst, String key) throws JSONException {
        JSONObject node = node(inst, key), g = grid(inst, key), table = table(inst, node);
        List<Integer> metrics = metrics(table);
        List<Object[]> rows = gridRows(inst, node, g, new HashMap<>());
        int attrs = Data.strings(g.optJSONArray("rows")).size();
        JSONArray failed = new JSONArray();
        for (JSONObject l : Data.list(doc(inst).getJSONObject("defn").optJSONArray("layouts"))) {
            JSONObject unit = l.optJSONObject("units") == null ? null : l.getJSONObject("units").optJSONObject(node.optString("k"));
            JSONObject mtx = unit == null || unit.optJSONObject("txi") == null ? null : unit.getJSONObject("txi").optJSONObject("dic").optJSONObject("mtx");
            for (int i = 0; mtx != null && i < metrics.size(); i++) {
                JSONObject editor = mtx.optJSONObject(table.getJSONArray("columns").getJSONObject(metrics.get(i)).optString("id"));
                for (int r = 0; editor != null && editor.optInt("req") == 1 && r < rows.size(); r++) {
                    if (Double.valueOf(0.0).equals(rows.get(r)[attrs + i])) {
                        failed.put(new JSONObject().put("row", r));
                    }
                }
            }
        }
        return failed;
    }

    /** Writes the instance's pending changes into the shared tables and re-renders. */
    private Object commit(Data.Instance inst) throws JSONException {
        for (JSONObject c : inst.pendingChanges) { // into the table rows of the row each change was made on
            JSONObject table = table(inst, node(inst, c.optString("nodeKey")));
            List<JSONArray> group = new ArrayList<>();
            for (int i = 0; c.optJSONArray("members") != null && i < c.getJSONArray("members").length(); i++) {
                group.add(table.getJSONArray("rows").getJSONArray(c.getJSONArray("members").getInt(i)));
            }
            if (c.has("attId") && col(table, c.optString("attId")) >= 0) {
                for (JSONArray row : group) {
                    row.put(col(table, c.optString("attId")), c.optString("newValue"));
                }
            } else if (!group.isEmpty() && c.optInt("colOrdinal", -1) >= 0 && c.optInt("colOrdinal") < metrics(table).size()) {
                int m = metrics(table).get(c.optInt("colOrdinal"));
                Object v = value(c.opt("newValue"));
                double sum = 0;
                for (JSONArray row : group) {
                    sum += row.optDouble(m, 0);
                }
                group.get(0).put(m, v instanceof String ? v : group.get(0).optDouble(m, 0) + (Double) v - sum);
            }
        }
        inst.pendingChanges.clear();
        data.item(inst.itemId).put("dataModified", System.currentTimeMillis());
        return render(inst, true);
    }
}
