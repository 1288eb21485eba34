// Stand-in for the app's BI server (stubs/server), a test and run tool; not part of the app.
package stubserver;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOChannelInitializer;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in collaboration service (test tool, not part of the app): netty-socketio on its own
 * loopback port speaks the Socket.IO protocol; this class keeps topics, comments, notifications,
 * invitations and read marks in the store and pushes them to the connected sockets.
 * GET /collab/status answers the service version.
 */
final class Collab {
    private static final String PATH = "/collab";
    private final Data data;
    private final SocketIOServer io;
    private final int port;
    /** Socket session to the user it authenticated as. */
    private final Map<UUID, String> users = new HashMap<>();
    private final Map<String, JSONObject> readMarks = new HashMap<>();
    Rest rest;

    Collab(Data data) {
        this.data = data;
        try (ServerSocket probe = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            port = probe.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Configuration c = new Configuration();
        c.setHostname("127.0.0.1");
        c.setPort(port);
        c.setContext(PATH + "/socket.io");
        io = new SocketIOServer(c);
        io.setPipelineFactory(new SocketIOChannelInitializer() {
            @Override
            protected void addSocketioHandlers(ChannelPipeline pipeline) {
                super.addSocketioHandlers(pipeline);
                pipeline.addBefore(AUTHORIZE_HANDLER, "status", new ChannelInboundHandlerAdapter() {
                    @Override
                    public void channelRead(ChannelHandlerContext ctx, Object msg) throws JSONException {
                        if (msg instanceof FullHttpRequest
                                && new QueryStringDecoder(((FullHttpRequest) msg).uri()).path().equals(PATH + "/status")) {
                            ((FullHttpRequest) msg).release();
                            byte[] b = status().getBytes(StandardCharsets.UTF_8);
                            DefaultFullHttpResponse res = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK, Unpooled.wrappedBuffer(b));
                            res.headers().set("Content-Type", "application/json").set("Content-Length", b.length);
                            ctx.writeAndFlush(res).addListener(ChannelFutureListener.CLOSE);
                        } else {
                            ctx.fireChannelRead(msg);
                        }
                    }
                });
            }
        });
        String[] events = { "auth_request", "logout", "bookmarks.update", "topic.load", "topic.new", "topic.subscribe",
            "topic.unsubscribe", "comment.new", "comment.load", "comment.delete", "notification.update", "invitation.update",
            "invitation.new", "invitation.query", "group.query" };
        for (String event : events) {
            io.addEventListener(event, Map.class, (client, args, ack) -> {
                synchronized (data) {
                    on(client, event, args == null ? new JSONObject() : new JSONObject((Map<?, ?>) args));
                }
            });
        }
        io.addDisconnectListener(client -> {
            synchronized (data) {
                users.remove(client.getSessionId());
            }
        });
        io.start();
    }

    int port() {
        return port;
    }

    String baseUrl() {
        return "http://" + data.host + ":" + port + PATH;
    }

    void stop() {
        io.stop();
    }

    private String status() throws JSONException {
        synchronized (data) {
            JSONObject c = data.server.optJSONObject("collaboration");
            String web = data.server.optString("webVersion", "11.3.0200.0000");
            return new JSONObject().put("version", c == null ? web : c.optString("version", web)).toString();
        }
    }

    private static void send(SocketIOClient client, String event, JSONObject payload) {
        client.sendEvent(event, Data.plain(payload));
    }

    /** Sends to every socket authenticated as the user. */
    private void push(String userId, String event, JSONObject payload) {
        for (SocketIOClient c : io.getAllClients()) {
            if (userId.equals(users.get(c.getSessionId()))) {
                send(c, event, payload);
            }
        }
    }

    private static JSONObject ok(String operation) throws JSONException {
        return new JSONObject().put("operation", operation).put("success", true);
    }

    private JSONObject topic(String id) {
        return Data.find(data.topics, "topicId", id);
    }

    private boolean canSee(JSONObject topic, String userId) {
        return !topic.optBoolean("private") || Data.strings(topic.optJSONArray("members")).contains(userId)
                || userId.equals(topic.optString("userDssId"));
    }

    private JSONObject notificationJson(JSONObject n) throws JSONException {
        JSONObject out = new JSONObject(n.toString());
        out.remove("user");
        // the names the app shows a comment's notification with: its topic's, its author's and the author's initials
        JSONObject c = out.optJSONObject("comment"), t = c == null ? null : topic(c.optString("topicId"));
        JSONObject author = c == null ? null : data.user(c.optString("userDssId"));
        if (t != null) {
            out.put("commentTopicName", t.optString("name"));
        }
        if (author != null) {
            out.put("commentAuthorName", Data.userJson(author).optString("fullName")).put("commentShortName", Data.userJson(author).optString("initials"));
        }
        return out;
    }

    private JSONObject notify(String userId, JSONObject body) throws JSONException {
        JSONObject n = body.put("notificationId", Data.newId()).put("user", userId).put("dateCreated", System.currentTimeMillis())
                .put("states", new JSONObject().put("examined", false).put("invisible", false).put("unexaminedCount", 1));
        data.notifications.put(n);
        push(userId, "notification", notificationJson(n));
        return n;
    }

    private List<String> recipients(JSONArray userIds, JSONArray groupIds, String sender) throws JSONException {
        Set<String> out = new LinkedHashSet<>();
        for (String u : Data.strings(userIds)) {
            JSONObject user = data.user(u) != null ? data.user(u) : data.userByName(u);
            if (user != null) {
                out.add(user.optString("id"));
            }
        }
        for (String g : Data.strings(groupIds)) {
            out.addAll(data.members(g, new ArrayList<>()));
        }
        out.remove(sender);
        return new ArrayList<>(out);
    }

    private void on(SocketIOClient client, String event, JSONObject a) throws JSONException {
        String uid = users.get(client.getSessionId());
        if (event.equals("auth_request")) {
            String user = data.identityTokens.get(a.optString("accessToken"));
            if (user == null || data.user(user) == null) {
                send(client, "auth_request.status", ok("auth_request").put("success", false).put("code", 100).put("message", "Authentication Failed"));
                return;
            }
            users.put(client.getSessionId(), user);
            String sessionId = client.getSessionId().toString();
            send(client, "auth_request.status", ok("auth_request").put("sessionId", sessionId).put("userDssId", user));
            List<String> atLogin = Data.strings(a.optJSONArray("sendAtLogin"));
            if (atLogin.contains("session")) {
                send(client, "session", new JSONObject().put("sessionId", sessionId).put("userDssId", user));
            }
            if (atLogin.contains("bookmarks")) {
                send(client, "bookmarks", readMarks(user));
            }
            if (atLogin.contains("notification")) {
                JSONArray mine = new JSONArray();
                for (JSONObject n : Data.list(data.notifications)) {
                    if (data.isUser(n.optString("user"), user) && !n.getJSONObject("states").optBoolean("invisible")) {
                        mine.put(notificationJson(n));
                    }
                }
                send(client, "notification.array", new JSONObject().put("elements", mine));
            }
            return;
        }
        if (uid == null) {
            String reply = event.startsWith("topic.") ? "topic.status" : event.startsWith("comment.") ? "comment.status"
                    : event.startsWith("notification.") ? "notification.status" : event.startsWith("invitation.") ? "invitation.status"
                    : event.startsWith("group.") ? "group.status" : "bookmarks.status";
            send(client, reply, ok(event).put("success", false).put("code", 100).put("message", "User is not authenticated").put("original", a));
            return;
        }
        switch (event) {
            case "logout":
                users.remove(client.getSessionId());
                send(client, "session.deleted", new JSONObject().put("sessionId", client.getSessionId().toString()));
                break;
            case "bookmarks.update": {
                JSONObject marks = readMarks(uid);
                if (a.has("notifications")) {
                    marks.put("notifications", a.optLong("notifications"));
                    for (JSONObject n : Data.list(data.notifications)) {
                        if (data.isUser(n.optString("user"), uid) && n.optLong("dateCreated") <= a.optLong("notifications")) {
                            n.getJSONObject("states").put("unexaminedCount", 0);
                        }
                    }
                }
                JSONObject topics = a.optJSONObject("topics");
                for (String t : Data.keys(topics)) {
                    marks.getJSONObject("topics").put(t, topics.optLong(t));
                }
                send(client, "bookmarks.status", ok(event));
                push(uid, "bookmarks", marks);
                break;
            }
            case "topic.load": {
                List<String> ids = Data.strings(a.optJSONArray("topicId"));
                List<String> dss = Data.strings(a.optJSONArray("topicDssId"));
                boolean prefix = "startsWith".equals(a.optString("topicDssIdOp"));
                JSONArray found = new JSONArray();
                List<String> foundIds = new ArrayList<>();
                for (JSONObject t : Data.list(data.topics)) {
                    boolean byDss = false;
                    for (String d : dss) {
                        byDss |= prefix ? t.optString("topicDssId").startsWith(d) : t.optString("topicDssId").equals(d);
                    }
                    if ((ids.contains(t.optString("topicId")) || byDss) && canSee(t, uid)) {
                        found.put(t);
                        foundIds.add(t.optString("topicId"));
                    }
                }
                send(client, "topic.array", new JSONObject().put("elements", found));
                send(client, "topic.status", ok(event).put("topicId", String.join(",", foundIds)));
                break;
            }
            case "topic.new": {
                JSONObject t = null;
                for (JSONObject c : Data.list(data.topics)) {
                    t = t == null && c.optString("topicDssId").equals(a.optString("topicDssId")) && canSee(c, uid) ? c : t;
                }
                if (t == null) {
                    long now = System.currentTimeMillis();
                    t = new JSONObject().put("topicId", Data.newId()).put("topicDssId", a.optString("topicDssId"))
                            .put("name", a.optString("name")).put("userDssId", uid).put("ownerId", uid)
                            .put("members", new JSONArray().put(uid)).put("mutedBy", new JSONArray()).put("dateCreated", now)
                            .put("dateModified", now).put("commentCount", 0).put("private", false);
                    data.topics.put(t);
                }
                send(client, "topic", t);
                send(client, "topic.status", ok(event).put("topicId", t.optString("topicId")));
                break;
            }
            case "topic.subscribe":
            case "topic.unsubscribe": {
                JSONObject t = topic(a.optString("topicId"));
                if (t == null || !canSee(t, uid)) {
                    send(client, "topic.status", ok(event).put("success", false).put("code", 101).put("message", "No such topic").put("original", a));
                    return;
                }
                if (event.equals("topic.subscribe")) {
                    client.joinRoom(t.optString("topicId"));
                } else {
                    client.leaveRoom(t.optString("topicId"));
                }
                send(client, "topic.status", ok(event).put("topicId", t.optString("topicId")));
                break;
            }
            case "comment.new":
                newComment(client, uid, a);
                break;
            case "comment.load": {
                JSONObject t = topic(a.optString("topicId"));
                List<JSONObject> list = new ArrayList<>();
                long anchor = a.optLong("anchorTime", 0);
                for (JSONObject c : Data.list(data.comments)) {
                    long d = c.optLong("dateCreated");
                    if (c.optString("topicId").equals(a.optString("topicId"))
                            && (anchor <= 0 || (a.optInt("relation") == 1 ? d > anchor : d < anchor))) {
                        list.add(c);
                    }
                }
                list.sort(Comparator.comparingLong(c -> c.optLong("dateCreated")));
                int n = a.optInt("howMany", 20);
                List<JSONObject> pageOf = a.optInt("relation") == 1 ? list.subList(0, Math.min(n, list.size()))
                        : list.subList(Math.max(0, list.size() - n), list.size());
                if (t == null || !canSee(t, uid)) {
                    send(client, "comment.status", ok(event).put("success", false).put("code", 101).put("message", "No such topic").put("original", a));
                } else {
                    send(client, "comment.array", new JSONObject().put("elements", new JSONArray(pageOf)));
                }
                break;
            }
            case "comment.delete": {
                JSONObject c = Data.find(data.comments, "commentId", a.optString("commentId"));
                if (c == null || !uid.equals(c.optString("userDssId"))) {
                    send(client, "comment.status", ok(event).put("success", false).put("code", 101).put("message", "Not allowed").put("original", a));
                    return;
                }
                Data.remove(data.comments, c);
                JSONObject t = topic(c.optString("topicId"));
                if (t != null) {
                    t.put("commentCount", Math.max(0, t.optInt("commentCount") - 1)).put("dateModified", System.currentTimeMillis());
                }
                io.getRoomOperations(c.optString("topicId")).sendEvent("comment.deleted",
                        Data.plain(new JSONObject().put("commentId", c.optString("commentId")).put("topicId", c.optString("topicId"))));
                if (t != null) {
                    io.getRoomOperations(t.optString("topicId")).sendEvent("topic", Data.plain(t));
                }
                send(client, "comment.status", ok(event).put("commentId", c.optString("commentId")));
                break;
            }
            case "notification.update":
            case "invitation.update": {
                JSONObject n = Data.find(data.notifications, "notificationId", a.optString("notificationId"));
                String reply = event.equals("notification.update") ? "notification.status" : "invitation.status";
                if (n == null || !data.isUser(n.optString("user"), uid)) {
                    send(client, reply, ok(event).put("success", false).put("code", 101).put("message", "No such notification").put("original", a));
                    return;
                }
                if (event.equals("notification.update")) {
                    JSONObject states = a.optJSONObject("states") == null ? new JSONObject() : a.getJSONObject("states");
                    for (String k : Data.keys(states)) {
                        n.getJSONObject("states").put(k, states.get(k));
                    }
                    if (states.optBoolean("examined")) {
                        n.getJSONObject("states").put("unexaminedCount", 0);
                    }
                } else if (n.optJSONObject("invitation") != null && a.optJSONObject("embedded") != null) {
                    n.getJSONObject("invitation").put("embedded", a.getJSONObject("embedded"));
                }
                send(client, reply, ok(event).put("notificationId", n.optString("notificationId")));
                push(uid, n.getJSONObject("states").optBoolean("invisible") ? "notification.deleted" : "notification",
                        n.getJSONObject("states").optBoolean("invisible") ? new JSONObject().put("notificationId", n.optString("notificationId")) : notificationJson(n));
                break;
            }
            case "invitation.new":
                invite(client, uid, a);
                break;
            case "invitation.query": {
                Map<String, Integer> counts = new LinkedHashMap<>();
                for (JSONObject n : Data.list(data.notifications)) {
                    JSONObject inv = n.optJSONObject("invitation");
                    if (inv != null && uid.equals(inv.optString("senderUserId"))) {
                        counts.merge(n.optString("user"), 1, Integer::sum);
                    }
                }
                List<Map.Entry<String, Integer>> ranked = new ArrayList<>(counts.entrySet());
                ranked.sort((x, y) -> y.getValue() - x.getValue());
                JSONArray results = new JSONArray();
                for (Map.Entry<String, Integer> e : ranked.subList(0, Math.min(a.optInt("limit", 10), ranked.size()))) {
                    results.put(new JSONObject().put("id", e.getKey()).put("type", "user").put("count", e.getValue()));
                }
                send(client, "invitation.status", ok(event).put("results", results));
                break;
            }
            case "group.query": {
                JSONObject results = new JSONObject();
                for (String g : Data.strings(a.optJSONArray("groupIdArray"))) {
                    JSONArray list = new JSONArray();
                    for (String m : data.members(g, new ArrayList<>())) {
                        list.put(Data.userJson(data.user(m)));
                    }
                    results.put(g, new JSONObject().put("flattenedUserCount", list.length()).put("flattenedUserList", list));
                }
                send(client, "group.status", ok(event).put("type", a.optString("type")).put("results", results));
                break;
            }
            default:
                break;
        }
    }

    private JSONObject readMarks(String userId) throws JSONException {
        if (!readMarks.containsKey(userId)) {
            readMarks.put(userId, new JSONObject().put("notifications", 0L).put("topics", new JSONObject()));
        }
        return readMarks.get(userId);
    }

    private void newComment(SocketIOClient client, String uid, JSONObject a) throws JSONException {
        JSONObject t = topic(a.optString("topicId"));
        if (t == null || !canSee(t, uid) || a.optString("message").trim().isEmpty()) {
            send(client, "comment.status", ok("comment.new").put("success", false).put("code", 101)
                    .put("message", t == null ? "No such topic" : "Empty comment").put("original", a));
            return;
        }
        long now = System.currentTimeMillis();
        JSONObject c = new JSONObject().put("commentId", Data.newId()).put("topicId", t.optString("topicId"))
                .put("message", a.optString("message")).put("userDssId", uid).put("dateCreated", now)
                .put("embedded", a.optJSONObject("embedded") == null ? new JSONObject() : a.getJSONObject("embedded"));
        data.comments.put(c);
        t.put("commentCount", t.optInt("commentCount") + 1).put("dateModified", now);
        io.getRoomOperations(t.optString("topicId")).sendEvent("comment", Data.plain(c));
        io.getRoomOperations(t.optString("topicId")).sendEvent("topic", Data.plain(t));
        send(client, "comment.status", ok("comment.new").put("commentId", c.optString("commentId")).put("topicId", t.optString("topicId")));
        JSONArray mentioned = new JSONArray(), groups = new JSONArray();
        for (JSONObject m : Data.list(c.getJSONObject("embedded").optJSONArray("users"))) {
            mentioned.put(m.optString("defn"));
        }
        for (JSONObject m : Data.list(c.getJSONObject("embedded").optJSONArray("groups"))) {
            groups.put(m.optString("defn"));
        }
        for (String to : recipients(mentioned, groups, uid)) {
            JSONObject topicRef = new JSONObject().put("topicId", t.optString("topicId")).put("topicDssId", t.optString("topicDssId")).put("name", t.optString("name"));
            notify(to, new JSONObject().put("type", 1).put("comment", c).put("topic", topicRef).put("topicDssId", t.optString("topicDssId")));
        }
    }

    /** Shares the dossier: adds it (and the named bookmarks) to each recipient and notifies them. */
    private void invite(SocketIOClient client, String uid, JSONObject a) throws JSONException {
        String[] res = a.optString("resourceId").split(":");
        JSONObject item = res.length >= 2 ? data.item(res[1]) : null;
        List<String> to = recipients(a.optJSONArray("userIdArray"), a.optJSONArray("groupIdArray"), uid);
        if (item == null || to.isEmpty()) {
            send(client, "invitation.status", ok("invitation.new").put("success", false).put("code", 101)
                    .put("message", item == null ? "No such dossier" : "No recipients").put("original", a));
            return;
        }
        if (!a.optBoolean("checkOnly")) {
            JSONObject embedded = a.optJSONObject("embedded") == null ? new JSONObject() : a.getJSONObject("embedded");
            String invitationId = Data.newId();
            for (String user : to) {
                rest.addToLibrary(user, item, uid);
                for (JSONObject b : Data.list(embedded.optJSONArray("ebdBookmarks"))) {
                    JSONObject bm = Data.find(data.bookmarks, "id", b.optString("ebdBmId"));
                    if (bm != null) {
                        bm.put("sharedWith", (bm.optJSONArray("sharedWith") == null ? new JSONArray() : bm.getJSONArray("sharedWith")).put(user));
                    }
                }
                notify(user, new JSONObject().put("type", 2).put("topicDssId", a.optString("resourceId"))
                        .put("invitation", new JSONObject().put("senderUserId", uid).put("name", a.optString("name", item.optString("name")))
                                .put("resourceId", a.optString("resourceId")).put("invitationId", invitationId)
                                .put("numUsers", to.size()).put("embedded", new JSONObject(embedded.toString()))));
            }
        }
        send(client, "invitation.status", ok("invitation.new").put("numUsers", to.size()));
    }
}
