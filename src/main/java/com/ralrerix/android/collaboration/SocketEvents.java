package com.ralrerix.android.collaboration;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The Socket.IO connection events, which arrive without a JSON payload (CollaboratorSocket
 * registers them; CollaboratorSocket.emit reports "reconnecting" itself).
 */
public class SocketEvents {
    public static final Set<String> EVENT_NAMES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "connect", "disconnect", "connect_error", "reconnecting")));
}
