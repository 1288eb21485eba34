/*
 * Creates client sockets for a URI, sharing one Manager per parsed id across calls unless the
 * options or an existing namespace call for a new one. Url.parse splits the URI into an id and a
 * path that names the namespace. The chosen Manager then creates the socket for that path with the
 * options, which may have picked up the URI's query string.
 */
package io.socket.client;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Public apis
 *
 */
public class SocketIo {

    private final static Logger logger = Logger.getLogger(SocketIo.class.getName());

    /**
     * Manager cache keyed by parsed id and shared by every call.
     */
    private final static ConcurrentHashMap<String, Manager> managers = new ConcurrentHashMap<String, Manager>();

    private SocketIo() {}

    public static Socket socket(String uri, Options opts) throws URISyntaxException {
        return socket(new URI(uri), opts);
    }

    public static Socket socket(URI uri, Options opts) {
        if (opts == null) {
            opts = new Options();
        }
        final Url.ParsedURI parsed = Url.parse(uri);
        URI source;
        try {
            source = new URI(parsed.uri.toString());
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }

        String id = parsed.id;
        String path = parsed.uri.getPath();

        // A cached Manager whose nsps map already holds this path forces a new Manager, so a
        // second socket on the same namespace does not share the cached one.
        boolean sameNamespace = managers.containsKey(id) && managers.get(id).nsps.containsKey(path);

        Manager io;
        boolean newConnection = opts.forceNew || !opts.multiplex || sameNamespace;
        if (newConnection) {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine(String.format("ignoring socket cache for %s", source));
            }
            io = new Manager(source, opts);
        } else {
            if (!managers.containsKey(id)) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine(String.format("new io instance for %s", source));
                }
                // putIfAbsent keeps whichever Manager was stored first, and the get below returns
                // that one.
                managers.putIfAbsent(id, new Manager(source, opts));
            }
            io = managers.get(id);
        }
        String query = parsed.uri.getQuery();
        // The URI's query fills opts.query only when the options carry none; this changes the
        // Options object that was passed in.
        if (query != null && (opts.query == null || opts.query.isEmpty())) {
            opts.query = query;
        }
        return io.socket(parsed.uri.getPath(), opts);
    }

    public static class Options extends Manager.Options {
        /**
         * Whether the client should try to make a connection across multiple sockets.
         */
        public boolean multiplex = true;

        /**
         * If this is true, that this socket will not be shared between different uris
         */
        public boolean forceNew;
    }
}
