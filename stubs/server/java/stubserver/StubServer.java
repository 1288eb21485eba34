// Stand-in for the app's BI server (stubs/server), a test and run tool; not part of the app.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the BI server the app talks to (a test and run tool, not part of the app). It serves,
 * under any context path, REST under api/, the task servlet servlet/taskProc (or asp/*.aspx), the
 * certificate servlet, the dossier page app/&lt;project&gt;/&lt;dossier&gt;, the SAML login page and, on a
 * second loopback port, the collaboration Socket.IO service. Every answer is computed from the data
 * folder and from what the clients did. Start: {@code java stubserver.StubServer <port> <dataDir>}
 * (port 0 picks a free one), or {@link #start(int, Path)} from a test. The data folder's image files
 * (images/…) and plug-in pages (plugins/…) are served as they are.
 */
public final class StubServer {
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    final Data data;
    private final Rest rest;
    private final Tasks tasks;
    private final Collab collab;
    private final Path dataDir;

    private StubServer(int port, Path dataDir) throws IOException, JSONException {
        this.dataDir = dataDir;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        data = new Data(dataDir, "127.0.0.1", http.getAddress().getPort());
        collab = new Collab(data);
        rest = new Rest(data, collab);
        collab.rest = rest;
        tasks = new Tasks(data);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    public static StubServer start(int port, Path dataDir) throws IOException, JSONException {
        return new StubServer(port, dataDir);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public int socketPort() {
        return collab.port();
    }

    public void stop() {
        collab.stop();
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException, JSONException {
        if (args.length < 2) {
            System.err.println("usage: StubServer <port> <dataDir>");
            System.exit(2);
        }
        StubServer s = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Stub server: http://127.0.0.1:" + s.port() + "/<path>/ (collaboration on port "
                + s.socketPort() + ")");
    }

    /** An error answer: HTTP status plus the JSON body the app reads (code, iServerCode, message). */
    static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final JSONObject body;

        HttpError(int status, String code, int iServerCode, String message) {
            super(message);
            this.status = status;
            Map<String, Object> b = new LinkedHashMap<>();
            b.put("code", code);
            b.put("iServerCode", iServerCode);
            b.put("message", message);
            b.put("status", status);
            this.body = new JSONObject(b);
        }
    }

    /** One request: method, path below the context, parameters from query and form body, headers. */
    static final class Req {
        final HttpExchange ex;
        final String method, path, ctx;
        final byte[] body;
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, String> outHeaders = new LinkedHashMap<>();

        Req(HttpExchange ex, String ctx, String path) throws IOException {
            this.ex = ex;
            this.ctx = ctx;
            this.method = ex.getRequestMethod();
            this.path = path;
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
            parse(ex.getRequestURI().getRawQuery());
            String type = header("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parse(text());
            } else if (type != null && type.startsWith("multipart/form-data")) {
                multipart(type.substring(type.indexOf("boundary=") + 9));
            }
        }

        /** A form's parts: its fields into params, each file's bytes into files under the field's name. */
        final Map<String, byte[]> files = new LinkedHashMap<>();

        private void multipart(String boundary) {
            String all = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : all.split(Pattern.quote("--" + boundary))) {
                int head = part.indexOf("\r\n\r\n");
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head < 0 ? "" : part.substring(0, head));
                if (name.find() && part.endsWith("\r\n")) {
                    byte[] value = part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
                    if (part.substring(0, head).contains("filename=")) {
                        files.put(name.group(1), value);
                    } else {
                        params.put(name.group(1), new String(value, StandardCharsets.UTF_8));
                    }
                }
            }
        }

        private void parse(String q) {
            if (q == null || q.isEmpty()) {
                return;
            }
            for (String pair : q.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        String param(String name) {
            return params.get(name);
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        JSONObject json() throws JSONException {
            String t = text().trim();
            return t.startsWith("{") ? new JSONObject(t) : new JSONObject();
        }

        String cookie(String name) {
            String all = header("Cookie");
            for (String c : all == null ? new String[0] : all.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) {
                    return kv[1];
                }
            }
            return null;
        }

        /** The session the request's X-MSTR-AuthToken (or the iSession cookie) names, or a 401. */
        Data.Session session(Data data) {
            String token = header("X-MSTR-AuthToken");
            Data.Session s = data.session(token != null ? token : cookie("iSession"));
            if (s == null) {
                throw new HttpError(401, "ERR009", -2147216963, "The user's session has expired, please reauthenticate");
            }
            return s;
        }
    }

    /** Matches a path against a pattern with {} placeholders; returns the placeholder values or null. */
    static String[] match(String pattern, String path) {
        String[] p = pattern.split("/"), s = path.split("/");
        if (p.length != s.length) {
            return null;
        }
        String[] out = new String[p.length];
        int n = 0;
        for (int i = 0; i < p.length; i++) {
            if (p[i].equals("{}")) {
                out[n++] = URLDecoder.decode(s[i], StandardCharsets.UTF_8);
            } else if (!p[i].equals(s[i])) {
                return null;
            }
        }
        return Arrays.copyOf(out, n);
    }

    private static final List<String> ROOTS = Arrays.asList("api", "servlet", "asp", "app", "auth",
            "mobileSamlLogin", "javascript", "style", "images", "plugins");

    private void handle(HttpExchange ex) throws IOException {
        try {
            String raw = ex.getRequestURI().getPath().replaceAll("/+", "/");
            String[] segs = raw.split("/");
            int root = 1;
            while (root < segs.length && !ROOTS.contains(segs[root])) {
                root++;
            }
            String ctx = String.join("/", Arrays.copyOfRange(segs, 0, Math.min(root, segs.length)));
            String rest = root < segs.length ? String.join("/", Arrays.copyOfRange(segs, root, segs.length)) : "";
            Req req = new Req(ex, ctx, rest);
            Object out;
            try {
                synchronized (data) {
                    out = route(req);
                }
            } catch (HttpError e) {
                send(req, e.status, "application/json", e.body.toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (out instanceof Integer) {
                send(req, (Integer) out, null, new byte[0]);
            } else if (out instanceof byte[]) {
                send(req, 200, req.outHeaders.getOrDefault("Content-Type", "application/octet-stream"), (byte[]) out);
            } else if (out instanceof String && ((String) out).startsWith("<")) {
                send(req, 200, req.outHeaders.getOrDefault("Content-Type", "text/html; charset=utf-8"),
                        ((String) out).getBytes(StandardCharsets.UTF_8));
            } else {
                send(req, 200, "application/json", String.valueOf(out).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            byte[] b = new HttpError(500, "ERR001", 0, String.valueOf(e)).body.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(500, b.length);
            ex.getResponseBody().write(b);
        } finally {
            ex.close();
        }
    }

    private static void send(Req req, int status, String type, byte[] body) throws IOException {
        req.outHeaders.remove("Content-Type");
        req.outHeaders.forEach((k, v) -> req.ex.getResponseHeaders().add(k, v));
        if (type != null) {
            req.ex.getResponseHeaders().set("Content-Type", type);
        }
        boolean empty = body.length == 0 || "HEAD".equals(req.method);
        req.ex.sendResponseHeaders(status, empty ? -1 : body.length);
        if (!empty) {
            try (OutputStream os = req.ex.getResponseBody()) {
                os.write(body);
            }
        }
    }

    private Object route(Req req) throws IOException, JSONException {
        String p = req.path;
        String serverKey = "http://" + data.host + ":" + data.port + req.ctx;
        if (p.startsWith("api/")) {
            return rest.handle(req, p.substring(4), serverKey);
        }
        if (p.equals("auth/oidc/token")) {
            return rest.handle(req, p, serverKey);
        }
        if (p.equals("servlet/certificate")) {
            return certificate(req);
        }
        if (p.startsWith("servlet/") || p.startsWith("asp/")) {
            return tasks.handle(req);
        }
        if (p.equals("mobileSamlLogin")) {
            return samlLogin(req);
        }
        if (p.startsWith("images/uploads/") && tasks.uploads.containsKey(p.substring(15))) { // an image the app uploaded
            return tasks.uploads.get(p.substring(15));
        }
        if (p.startsWith("images/") && !p.contains("..") && Files.isRegularFile(dataDir.resolve(p))) { // an image file of the data folder
            req.outHeaders.put("Content-Type", "image/" + p.substring(p.lastIndexOf('.') + 1));
            return Files.readAllBytes(dataDir.resolve(p));
        }
        if (p.startsWith("plugins/") && !p.contains("..") && Files.isRegularFile(dataDir.resolve(p))) { // a plug-in page of the data folder
            req.outHeaders.put("Content-Type", "text/html; charset=utf-8");
            return Files.readAllBytes(dataDir.resolve(p));
        }
        if (p.equals("auth/login")) { // the identity provider's page shown in the app's WebView: signs in with the iSession cookie
            JSONObject u = req.method.equals("POST") ? data.userByName(req.param("username")) : null;
            if (u != null && u.optString("password").equals(req.param("password")) && u.optBoolean("enabled", true)) {
                req.outHeaders.put("Set-Cookie", "iSession=" + data.login(u.optString("id")).token + "; Path=/");
                req.outHeaders.put("Location", req.ctx + "/");
                return 302;
            }
            return page(req, "Sign in", "<form method=\"post\" action=\"login\"><input name=\"username\">"
                    + "<input name=\"password\" type=\"password\"><button type=\"submit\">Sign in</button></form>", "");
        }
        if (p.equals("app/logout")) {
            Data.Session s = data.session(req.cookie("iSession"));
            if (s != null) {
                data.sessions.remove(s.token);
            }
            return page(req, "Logged out", "<p>You have been logged out.</p>", "");
        }
        if (p.startsWith("app/")) {
            return dossierPage(req, p.split("/"), serverKey);
        }
        if (p.equals("javascript/dossier.js")) {
            req.outHeaders.put("Content-Type", "application/javascript");
            return DOSSIER_JS.getBytes(StandardCharsets.UTF_8);
        }
        if (p.equals("style/dossier.css")) {
            req.outHeaders.put("Content-Type", "text/css");
            return "body{font-family:sans-serif;margin:12px}.page{border:1px solid #888;padding:8px;margin:6px 0}.current{background:#dde8ff}"
                    .getBytes(StandardCharsets.UTF_8);
        }
        if (p.isEmpty() && req.method.equals("GET")) {
            return page(req, data.server.optString("name", "Library"), "<p>Library server</p>", "");
        }
        throw new HttpError(404, "ERR004", -2147216373, "Not found: " + p);
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String page(Req req, String title, String body, String script) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title><link rel=\"stylesheet\" href=\""
                + req.ctx + "/style/dossier.css\"><script src=\"" + req.ctx + "/javascript/dossier.js\"></script>"
                + "</head><body>" + body + script + "</body></html>";
    }

    /** Page script: dossier.dossierCmd with the state the app's bridge reads, and the bridge calls. */
    private static final String DOSSIER_JS = "var isAppInitialized=false;var dossier={dossierCmd:{state:{dossier:{}},"
            + "dispatch:function(a){},addLinkPaths:function(p){},"
            + "gotoPage:function(o){window.location=o.link;},"
            + "openLink:function(){},getUnitsInfo:function(){return dossier.dossierCmd.units||{};}}};"
            + "function getPerformanceStats(){return JSON.stringify({loaded:performance.now()});}"
            + "function updateNetworkChanged(online){document.body.className=online?'':'offline';}"
            + "function dossierPageReady(state){dossier.dossierCmd.state.dossier=state;isAppInitialized=true;"
            + "if(window.dossiermobile){dossiermobile.print('mojoRenderCompleted');"
            + "dossiermobile.onAction('locationChanged',JSON.stringify({url:window.location.href}));"
            + "dossiermobile.onAction('mojoRenderCompleted','{}');dossiermobile.onRenderComplete();}}";

    /** The dossier page app/&lt;project&gt;/&lt;dossier&gt;[/&lt;pageKey&gt;|/bookmarks|/comment...]: the item's chapters and pages. */
    private Object dossierPage(Req req, String[] seg, String serverKey) throws JSONException {
        Data.Session s = data.session(req.cookie("iSession"));
        if (s == null && req.header("X-MSTR-AuthToken") != null) {
            s = data.session(req.header("X-MSTR-AuthToken"));
        }
        String projectId = seg.length > 1 ? seg[1] : "";
        String docId = seg.length > 2 ? seg[2].split(":")[0] : "";
        JSONObject item = data.item(docId);
        if (item == null) {
            JSONObject shortcut = Data.find(data.library, "id", docId);
            item = shortcut == null ? null : data.item(shortcut.optString("target"));
        }
        if (s == null) {
            return page(req, "Log in", "<p class=\"login\">Please log in to open this dossier.</p>", "");
        }
        if (item == null || !item.optString("projectId").equals(projectId)) {
            return page(req, "Not found", "<p class=\"error\">Dossier " + esc(docId) + " was not found.</p>",
                    "<script>if(window.dossiermobile)dossiermobile.onAction('fetchDocumentFailure','{}');</script>");
        }
        JSONArray chapters = item.optJSONArray("chapters") != null ? item.getJSONArray("chapters") : new JSONArray();
        String pageKey = seg.length > 3 && !seg[3].equals("bookmarks") && !seg[3].equals("share") ? seg[3] : null;
        boolean known = false; // a page key the dossier doesn't have opens its first page
        for (JSONObject ch : Data.list(chapters)) {
            for (JSONObject pg : Data.list(ch.optJSONArray("pages"))) {
                known |= pg.optString("key").equals(pageKey);
            }
        }
        if (!known && chapters.length() > 0) {
            JSONArray pages = chapters.getJSONObject(0).optJSONArray("pages");
            pageKey = pages != null && pages.length() > 0 ? pages.getJSONObject(0).optString("key") : "";
        }
        StringBuilder body = new StringBuilder("<h1>" + esc(item.optString("name")) + "</h1>");
        for (JSONObject ch : Data.list(chapters)) {
            body.append("<h2>").append(esc(ch.optString("name"))).append("</h2>");
            for (JSONObject pg : Data.list(ch.optJSONArray("pages"))) {
                String key = pg.optString("key");
                body.append("<div class=\"page").append(key.equals(pageKey) ? " current" : "").append("\" id=\"")
                        .append(esc(key)).append("\"><a href=\"").append(esc(serverKey + "/app/" + projectId + "/" + docId + "/" + key))
                        .append("\">").append(esc(pg.optString("name"))).append("</a>");
                for (JSONObject vis : Data.list(pg.optJSONArray("visualizations"))) {
                    body.append("<div class=\"vis\">").append(esc(vis.optString("name"))).append("</div>");
                }
                body.append("</div>");
            }
        }
        JSONArray myBookmarks = new JSONArray();
        for (JSONObject b : Data.list(data.bookmarks)) {
            if (b.optString("target").equals(item.optString("id")) && rest.visibleBookmark(b, s.userId)) {
                myBookmarks.put(rest.bookmarkJson(b, s.userId));
            }
        }
        JSONObject state = new JSONObject().put("currentDossier", new JSONObject().put("dossierName", item.optString("name"))
                .put("chapters", chapters).put("pageKey", pageKey).put("projectId", projectId)
                .put("docId", item.optString("id")).put("baseDocId", item.optString("id")))
                .put("navbar", new JSONObject().put("bookmark", new JSONObject().put("allBookmarks", myBookmarks).put("myBookmarks", myBookmarks)));
        return page(req, item.optString("name"), body.toString(), "<script>window.iSession='" + s.token
                + "';dossierPageReady(" + state + ");</script>");
    }

    /** SAML login page playing the identity provider: a form, then a redirect to urlScheme://?token=. */
    private Object samlLogin(Req req) throws JSONException {
        String scheme = req.param("urlScheme");
        if (req.method.equals("POST") && req.param("username") != null) {
            JSONObject u = data.userByName(req.param("username"));
            if (u != null && u.optString("password").equals(req.param("password")) && u.optBoolean("enabled", true)) {
                String token = Data.newId();
                data.identityTokens.put(token, u.optString("id"));
                req.outHeaders.put("Location", scheme + "://?token=" + token);
                return 302;
            }
        }
        String action = "mobileSamlLogin?urlScheme=" + URLEncoder.encode(scheme == null ? "" : scheme, StandardCharsets.UTF_8);
        return page(req, "Sign in", "<form method=\"post\" action=\"" + esc(action) + "\"><input name=\"username\">"
                + "<input name=\"password\" type=\"password\"><button type=\"submit\">Sign in</button></form>", "");
    }

    /** Certificate servlet: the fields to ask for, then a PKCS12 package made by the JDK's keytool. */
    private Object certificate(Req req) throws IOException, JSONException {
        JSONObject conf = data.server.optJSONObject("certificate");
        if (conf == null) {
            throw new HttpError(404, "ERR004", 0, "Certificate service not configured");
        }
        req.outHeaders.put("Content-Type", "text/xml");
        if ("GetAuthenticationFields".equals(req.param("action"))) {
            StringBuilder xml = new StringBuilder("<fields><msg>" + esc(conf.optString("message")) + "</msg>");
            for (JSONObject f : Data.list(conf.optJSONArray("fields"))) {
                xml.append("<field n=\"").append(esc(f.optString("n"))).append("\" dn=\"").append(esc(f.optString("dn"))).append("\"/>");
            }
            return xml.append("</fields>").toString().getBytes(StandardCharsets.UTF_8);
        }
        String login = req.param("loginParams") == null ? "" : req.param("loginParams");
        Map<String, String> fields = new LinkedHashMap<>();
        Matcher m = Pattern.compile("<field n=\"([^\"]*)\" v=\"([^\"]*)\"/>").matcher(login);
        while (m.find()) {
            fields.put(unesc(m.group(1)), unesc(m.group(2)));
        }
        Matcher pw = Pattern.compile("<pkcs12_password>(.*?)</pkcs12_password>").matcher(login);
        Matcher dev = Pattern.compile("<device_id>(.*?)</device_id>").matcher(login);
        JSONObject u = data.userByName(fields.getOrDefault("username", ""));
        if (u == null || !u.optString("password").equals(fields.get("password")) || !pw.find()) {
            return "<error code=\"-2147216959\" msg=\"Invalid credentials\"/>".getBytes(StandardCharsets.UTF_8);
        }
        String device = dev.find() ? unesc(dev.group(1)) : "device";
        Path dir = Files.createTempDirectory("stubcert");
        Path p12 = dir.resolve("client.p12");
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        String temp = Data.newId();
        ProcessBuilder pb = new ProcessBuilder(keytool, "-genkeypair", "-alias", u.optString("username"), "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "365", "-dname", "CN=" + u.optString("username").replace(",", "") + ",OU="
                + device.replace(",", ""), "-storetype", "PKCS12", "-keystore", p12.toString(), "-storepass", temp,
                "-keypass", temp).redirectErrorStream(true);
        ByteArrayOutputStream store = new ByteArrayOutputStream();
        try {
            pb.start().waitFor();
            KeyStore generated = KeyStore.getInstance("PKCS12"), asked = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(p12)) {
                generated.load(in, temp.toCharArray());
            }
            char[] password = unesc(pw.group(1)).toCharArray();
            asked.load(null, null);
            asked.setKeyEntry(u.optString("username"), generated.getKey(u.optString("username"), temp.toCharArray()), password,
                    generated.getCertificateChain(u.optString("username")));
            asked.store(store, password);
        } catch (InterruptedException | GeneralSecurityException e) {
            throw new IOException(e);
        } finally {
            Files.deleteIfExists(p12);
            Files.delete(dir);
        }
        byte[] cert = store.toByteArray();
        byte[] name = (u.optString("username") + ".p12").getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : new byte[][]{ null, cert, name }) {
            int v = part == null ? 2 : part.length;
            out.write(new byte[]{ (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24) });
            if (part != null) {
                out.write(part);
            }
        }
        req.outHeaders.put("Content-Type", "application/octet-stream");
        return out.toByteArray();
    }

    private static String unesc(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
                .replace("&#x09;", "\t").replace("&#x0A;", "\n").replace("&#x0D;", "\r").replace("&amp;", "&");
    }

    static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }
}
