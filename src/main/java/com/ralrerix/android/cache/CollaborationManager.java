/*
 * Tracks the client side of a collaboration session through network loss and reconnection, as one
 * shared instance. Network events arrive through onNetworkConnectivityChanged, which sets the
 * reconnecting flag and may restart the core collaboration connection through reconnectIfNeeded.
 * The connection then reports progress through onConnectStatusChanged, which advances connectStep,
 * resubscribes to the target set by setTarget, and finally clears the reconnecting, paused and
 * reset flags. Listeners are told of each stage, mostly through posts to the UI thread.
 * connectStep is read and written under the class lock, the same lock getInstance uses.
 */
package com.ralrerix.android.cache;

import android.app.Activity;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.keyboard.UiThread;
import com.ralrerix.android.ui.activity.DossierLoginActivity;
import com.ralrerix.android.utils.NetworkChangeReceiver;
import com.ralrerix.android.utils.logging.MSTRLogDetailFeature;
import com.ralrerix.android.utils.logging.MSTRLogFeature;
import com.ralrerix.android.utils.logging.MSTRLogInclude;
import com.ralrerix.android.utils.logging.MstrLog;

import java.util.ArrayList;

@MSTRLogInclude(tag = MSTRLogFeature.Collaboration, detailTag = MSTRLogDetailFeature.CollaConnect)
public class CollaborationManager implements NetworkChangeReceiver.NetworkConnectivityListener {
    private static volatile CollaborationManager instance;

    /**
     * Captured at construction and refreshed by setTarget; onNetworkConnectivityChanged compares
     * each event against it, so a repeated event with the same value is ignored.
     */
    private boolean online = MstrApplication.getInstance().isNetworkReachable();

    boolean reconnecting = false;
    boolean paused = false;
    boolean resetPending = false;
    /**
     * Reconnection progress: -1 outside a reconnect, 0 once a restart is issued, then the
     * ConnectStatus id reached (1, 3 or 4).
     */
    private Integer connectStep = -1;
    private String dossierId;
    private String pageKey;
    private boolean timedOut;
    private boolean idle = true;

    /**
     * Removed listeners leave a null slot rather than shrinking the list, so every notify loop
     * skips nulls.
     */
    private ArrayList<CollaborationListener> listeners = new ArrayList<>();

    /**
     * Calls listeners directly on the calling thread, unlike the other notifiers, which post their
     * loop to the UI thread.
     */
    private void notifyListenersOnline(final boolean online) {
        for (int i = 0; i < listeners.size(); i++) {
            CollaborationListener listener = listeners.get(i);
            if (listener != null) {
                listener.onOnlineChanged(online);
            }
        }
    }

    private void notifyListenersStatus(final boolean resetPending) {
        UiThread.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < listeners.size(); i++) {
                    CollaborationListener listener = listeners.get(i);
                    if (listener != null) {
                        listener.onResetChanged(resetPending);
                    }
                }
            }
        });

    }

    /**
     * Double-checked lazy creation; the volatile field makes the fully constructed instance
     * visible to threads that skip the lock.
     */
    public static CollaborationManager getInstance() {
        if (instance == null) {
            synchronized (CollaborationManager.class) {
                if (instance == null) {
                    instance = new CollaborationManager();
                }
            }
        }

        return instance;
    }

    private void notifyListenersReconnected() {
        UiThread.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < listeners.size(); i++) {
                    CollaborationListener listener = listeners.get(i);
                    if (listener != null) {
                        listener.onReconnected();
                    }
                }
            }
        });

    }

    private void notifyListenersReconnecting() {
        UiThread.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < listeners.size(); i++) {
                    CollaborationListener listener = listeners.get(i);
                    if (listener != null) {
                        listener.onReconnecting();
                    }
                }
            }
        });

    }

    public interface CollaborationListener {
        void onReconnected();

        void onReconnecting();

        void onOnlineChanged(boolean online);

        void onResetChanged(boolean resetPending);

        void onTimeOut();
    }

    /**
     * Nulls the slot instead of removing it, so the indices of other listeners do not shift;
     * adding the same object again later appends a new entry and leaves the old null slot in
     * place.
     */
    public void removeListener(CollaborationListener listener) {
        if (null != listener) {
            int index = listeners.indexOf(listener);
            if (-1 != index) {
                listeners.set(index, null);
            }
        }
    }

    public void setResetPending(boolean resetPending) {
        this.resetPending = resetPending;
    }

    public boolean isConnectable() {
        return MstrApplication.getInstance().isNetworkReachable() && !reconnecting;
    }

    public boolean isIdle() {
        return idle;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isReconnectingNow() {
        return reconnecting;
    }

    public boolean isTimedOut() {
        return timedOut;
    }

    public boolean isReconnecting() {
        return reconnecting;
    }

    /**
     * Restarts the core connection when a reconnect has begun but the socket has not yet connected
     * (connectStep below 1), or after a timeout. It does so only when the login screen is not in
     * front and the application has no reconnect pending. Setting connectStep to 0 first keeps
     * isCollaborating false until status 1 arrives. Stop is called before start so the restart
     * begins from a closed connection, and the timeout flag is cleared afterwards.
     */
    public void reconnectIfNeeded() {
        final Activity activity = MstrApplication.getInstance().getCurrentActivity();
        if (((isReconnecting() && !isCollaborating()) || timedOut) && !(activity instanceof DossierLoginActivity) &&
                !MstrApplication.getInstance().isPendingReconnect()) {
            synchronized (CollaborationManager.class) {
                connectStep = 0;
            }

            ServerConnection connection = MstrApplication.getInstance().getServerInfo();
            com.ralrerix.android.collaboration.core.CollaborationManager.getInstance().stopCollaboration(connection);
            com.ralrerix.android.collaboration.core.CollaborationManager.getInstance().startCollaboration(connection);
            setTimedOut(false);
        }
    }

    @Override
    public void onNetworkConnectivityChanged(boolean isOnline) {
        // isOnline: true -> Connected to network, false -> disconnected
        // online: true -> network is useable, false -> disconnected
        MstrLog.info(" Network connection changed, isOnline = " + isOnline);
        // Example: going from offline to online sets reconnecting to true, which lets
        // reconnectIfNeeded restart the connection. Going from online to offline sets it false and
        // resets connectStep, so reconnectIfNeeded then acts only if a timeout is recorded.
        // Listeners hear the new value before online is updated.
        if (isOnline != online) {
            setReconnecting(isOnline);

            if (!isOnline) {
                synchronized (CollaborationManager.class) {
                    connectStep = -1;
                }
            }

            reconnectIfNeeded();
            notifyListenersOnline(isOnline);
            online = isOnline;
        }
    }

    /**
     * The ids are matched as raw numbers in onConnectStatusChanged, so changing an id here changes
     * which branch handles that status.
     */
    public enum ConnectStatus {
        NOT_IN_RECONNECTING_STAGE("Not in reconnecting stage", -1),
        SOCKET_RECONNECTING("Socket reconnecting", 0),
        SOCKET_CONNECTED("Socket connected", 1),
        AUTHORIZE_SUCCESSFUL("Authorize successful", 2),
        RESUBSCRIBING("Resubscribing", 3),
        RESUBSCRIBE_SUCCESSFUL("Resubscribe successful", 4),
        REFRESH_COMMENTS_SUCCESSFUL("Refresh comments successful", 5),
        RECONNECTING_ERROR("Reconnecting error", 11),
        DISCONNECT("Disconnected", 12);

        public String name;
        public int id;

        ConnectStatus(String name, int id) {
            this.name = name;
            this.id = id;
        }
    }

    public void onStatus(String details) {
    }

    /**
     * Resets reconnect progress for the newly shown page; dossierId and pageKey are what status 2
     * resubscribes with.
     */
    public void setTarget(String dossierId, String pageKey) {
        // set the currently shown page and dossier
        this.dossierId = dossierId;
        this.pageKey = pageKey;
        this.connectStep = -1;
        this.reconnecting = false;

        online = MstrApplication.getInstance().isNetworkReachable();
    }

    /**
     * True only while a reconnect is in progress and the socket has at least connected.
     */
    public boolean isCollaborating() {
        synchronized (CollaborationManager.class) {
            boolean connecting = reconnecting && connectStep >= 1; // 1 means socket connected
            return connecting;
        }
    }

    public void setTimedOut(boolean timedOut) {
        this.timedOut = timedOut;
    }

    public boolean isResetPending() {
        return resetPending;
    }

    public void setReconnecting(boolean reconnecting) {
        this.reconnecting = reconnecting;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * Records the timeout first, so a later reconnectIfNeeded restarts the connection even when no
     * reconnect is in progress.
     */
    public void onTimeOut() {
        MstrLog.severe(" Collaboration time out.");
        setTimedOut(true);

        UiThread.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < listeners.size(); i++) {
                    CollaborationListener listener = listeners.get(i);
                    if (listener != null) {
                        listener.onTimeOut();
                    }
                }
            }
        });
    }

    /**
     * Needs a reachable network and no reconnect in progress, with both idle and paused cleared.
     */
    public boolean isReadyToCollaborate() {
        return isConnectable() && !idle && !paused;
    }

    public void addListener(CollaborationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void clearListeners() {
        listeners.clear();
    }

    public void setIdle(boolean idle) {
        this.idle = idle;
    }

    /**
     * Holds the class lock for the whole update, and the nested call for status 2 re-enters it,
     * since Java monitors are reentrant. DISCONNECT always resets state. Any other status is acted
     * on only while reconnecting, paused or a reset is pending, and ids 0 and 3 are logged but
     * change nothing.
     */
    public void onConnectStatusChanged(final ConnectStatus status) {
        synchronized (CollaborationManager.class) {
            MstrLog.info(" Collaborator connect status: " + status.name + ",  #" + status.id);

            if (status.id == ConnectStatus.DISCONNECT.id) {
                idle = true;
                paused = false;
                reconnecting = false;

                // A disconnect ends any reconnect cycle, so listeners are told the cycle finished.
                notifyListenersReconnected();
            } else if (reconnecting || paused || resetPending) {

                switch (status.id) {
                    case 1:
                        connectStep = 1;
                        notifyListenersReconnecting();
                        break;
                    // subscribe once logged in
                    case 2:
                        // Without a dossier there is nothing to resubscribe, so the cycle finishes
                        // at once as if comments had refreshed.
                        if (dossierId != null) {
                            com.ralrerix.android.collaboration.core.CollaborationManager.getInstance().sendMessage(dossierId, pageKey);
                            connectStep = 3;
                        } else {
                            onConnectStatusChanged(ConnectStatus.REFRESH_COMMENTS_SUCCESSFUL);
                        }
                        break;
                    case 4:
                        connectStep = 4;
                        break;
                    // done if refresh comment successfully or reconnecting error
                    case 5:
                    case 11:
                        // Example: status 11 with no reset pending gives idle true. Status 5, or
                        // status 11 with a reset pending, gives idle false, which calls onStatus
                        // and clears any recorded timeout.
                        idle = status.id == 11 && !resetPending;

                        if (!idle) {
                            onStatus(null);
                        }
                        if (timedOut && !idle) {
                            setTimedOut(false);
                        }
                        setReconnecting(false);
                        setPaused(false);

                        // Listeners are told a reset happened when comments refreshed or a reset
                        // was pending; the pending flag is cleared only after it is read here.
                        notifyListenersStatus(status.id == 5 || resetPending);
                        resetPending = false;
                        connectStep = -1;
                        break;
                }
            }
        }
    }
}
