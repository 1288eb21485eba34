/*
 * Wraps a Socket.IO client for the collaboration server and relays its events to a single
 * SocketListener. The constructor builds the socket but does not connect it. The socket uses an
 * OkHttp client built with the auth token and a timeout taken from settings, and a URL that has a
 * path is split into its origin plus a Socket.IO path. connect() rebuilds the socket if it was
 * dropped, clears its handlers, registers a fixed list of event names and connects. Each event
 * then goes through a weakly held forwarder to dispatchEvent, which reports timeouts separately
 * before passing the event on.
 */
package com.ralrerix.android.collaboration;

import android.text.TextUtils;

import com.ralrerix.android.cache.SettingsManager;
import com.ralrerix.android.network.HttpClientFactory;
import com.ralrerix.android.ui.UrlParser;
import com.ralrerix.android.utils.logging.MSTRLogDetailFeature;
import com.ralrerix.android.utils.logging.MSTRLogFeature;
import com.ralrerix.android.utils.logging.MSTRLogInclude;
import com.ralrerix.android.utils.logging.MstrLog;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import org.json.JSONObject;

@MSTRLogInclude(tag = MSTRLogFeature.Collaboration)
public class CollaboratorSocket {

    /**
     * Null when the URL is empty, when creation failed, or after disConnect(); connect() tries to
     * rebuild it from serverUrl.
     */
    protected io.socket.client.Socket socket;
    protected SocketListener listener;
    protected String serverUrl;
    protected String authToken;

    public interface SocketListener {
        void onEvent(String event, Object data);

        void onTimeout();
    }

    public CollaboratorSocket(String authToken, String url,
            SocketListener listener) {
        this.listener = listener;
        this.serverUrl = url;
        this.authToken = authToken;
        createSocket(this.serverUrl);
    }

    private void createSocket(String url) {
        if (!TextUtils.isEmpty(url)) {
            try {
                io.socket.client.IO.Options options = new io.socket.client.IO.Options();
                // Each socket gets its own OkHttp client, with a fresh Dispatcher, which serves
                // both HTTP calls and WebSocket connections.
                OkHttpClient client = HttpClientFactory.createClientBuilder(authToken).dispatcher(new Dispatcher()).build();
                options.callFactory = client;
                options.webSocketFactory = client;
                //  Update the socket connection time out according to the setting.
                final long timeOut = TimeUnit.SECONDS.toMillis(SettingsManager.getInstance().getLogTimeout());
                options.timeout = timeOut;

                URL serUrl = new URL(url);
                String serUrlPath = serUrl.getPath();
                String serUrlBase = UrlParser.buildOrigin(serUrl);
                if (!TextUtils.isEmpty(serUrlPath)) {
                    MstrLog.info("Collaborator server URL has path");
                    url = serUrlBase; // url will get set for instance uri below
                    options.path = serUrlPath + (serUrlPath.endsWith("/") ? "socket.io" : "/socket.io");
                }
                socket = io.socket.client.IO.socket(url, options);
            } catch (URISyntaxException urlSyntx) {
                MstrLog.errorWithTag("CollaboratorSocket", "error build socket with " + url + "\n" + urlSyntx.getMessage());
            } catch (MalformedURLException e) {
                MstrLog.errorWithTag("CollaboratorSocket", "error build socket with " + url + "\n" + e.getMessage());
            }
        }

    }

    /**
     * Each name is forwarded to the listener unchanged, including the connection events "connect",
     * "disconnect" and "connect_error"; this does nothing while the socket is null.
     */
    protected void registerEvents() {
        registerEvent("auth_request.status");
        registerEvent("comment");
        registerEvent("comment.array");
        registerEvent("comment.status");
        registerEvent("comment.deleted");
        registerEvent("session");
        registerEvent("session.deleted");
        registerEvent("topic");
        registerEvent("topic.array");
        registerEvent("topic.status");
        registerEvent("topic.deleted");
        registerEvent("notification");
        registerEvent("notification.array");
        registerEvent("notification.status");
        registerEvent("notification.deleted");
        registerEvent("connect");
        registerEvent("bookmarks");
        registerEvent("bookmarks.status");
        registerEvent("invitation.status");
        registerEvent("group.status");
        registerEvent("disconnect");
        registerEvent("connect_error");
    }

    @MSTRLogInclude(detailTag = MSTRLogDetailFeature.CollaConnect)
    public synchronized void connect() {
        if (socket == null) {
            createSocket(serverUrl);
        }
        if (socket != null) {
            MstrLog.info(" Collaborator connecting to socketIO.");
            // Removes every handler before registering again, so repeated connect() calls do not
            // deliver each event more than once.
            socket.off();
            registerEvents();
            socket.connect();
        }
    }

    @MSTRLogInclude(detailTag = MSTRLogDetailFeature.CollaConnect)
    public synchronized void disConnect() {
        if (socket != null) {
            MstrLog.info(" Collaborator disconnect from sockedIO.");
            socket.off();
            socket.disconnect();
            // Dropping the socket means the next connect() builds a new one with a new OkHttp
            // client.
            socket = null;
        }
    }

    public boolean isConnected() {
        return socket != null && socket.connected();
    }

    /**
     * When not connected, the listener first gets "reconnecting", then the event is emitted right
     * after connect() returns, without waiting for the connection to finish.
     */
    public synchronized void emit(String event, JSONObject json) {
        if (socket != null && socket.connected()) {
            socket.emit(event, json);
        } else if (socket == null || !socket.connected()) {
            if (listener != null) {
                listener.onEvent("reconnecting", null);
            }
            connect();
            if (socket != null) {
                socket.emit(event, json);
            }
        }
    }

    private void registerEvent(String event) {
        if (socket != null) {
            socket.on(event, new SocketEventForwarder(event, this));
        }
    }

    protected void dispatchEvent(String event, Object... obj) {
        if (listener == null)
            return;

        // A timeout is reported through onTimeout() first; the same event is still passed to
        // onEvent() right after.
        if (obj != null && obj.length > 0 && isTimeout(obj[0])) {
            listener.onTimeout();
        }

        Object data = null;
        if (obj != null && obj.length > 0) {
            data = obj[0];
        }
        listener.onEvent(event, data);
    }

    /**
     * Counts as a timeout if it is a SocketIOException with message "timeout", a String that
     * contains "timeout", or an EngineIOException whose cause is a SocketTimeoutException.
     */
    private boolean isTimeout(Object str) {
        if (str instanceof io.socket.client.SocketIOException && "timeout".equals(((io.socket.client.SocketIOException) str).getMessage())) {
            return true;
        } else if (str instanceof String && ((String) str).contains("timeout")) {
            return true;
        } else if (str instanceof io.socket.engineio.client.EngineIOException) {
            try {
                if (((io.socket.engineio.client.EngineIOException) str).getCause() instanceof SocketTimeoutException) {
                    return true;
                }
            } catch (NullPointerException e) {
            }
        }
        return false;
    }

    /**
     * Changes only the current socket's manager; a socket rebuilt later goes back to the timeout
     * from settings.
     */
    void setTimeout(int second) {
        if (socket != null) {
            socket.io().timeout(TimeUnit.SECONDS.toMillis(second));
        }
    }

    /**
     * Holds its owner through a WeakReference, so once the CollaboratorSocket has been collected,
     * incoming events are dropped.
     */
    private static class SocketEventForwarder implements io.socket.emitter.Emitter.Listener {
        private String eventName;
        private WeakReference<CollaboratorSocket> owner;

        SocketEventForwarder(String eventName, CollaboratorSocket owner) {
            this.eventName = eventName;
            this.owner = new WeakReference<>(owner);
        }

        @Override
        public void call(Object... objects) {
            if (owner.get() != null) {
                owner.get().dispatchEvent(eventName, objects);
            }
        }
    }
}
