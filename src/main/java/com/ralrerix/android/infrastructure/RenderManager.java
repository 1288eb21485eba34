/*
 * Coordinates asynchronous loads keyed by CacheKey, so that listeners asking for the same key
 * share one loader. requestRender joins a pending loader for the key, or builds a new one from the
 * template registered for the key's suffix, then registers and starts it. deliverResult detaches a
 * listener and cancels the loader once none remain. The pendingRegistry monitor guards each
 * check-then-act step and is always taken before a loader's own lock. setPaused changes a flag
 * under lock and wakes waiters when paused is cleared.
 */
package com.ralrerix.android.infrastructure;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A class to control the workflow of a asynchronous render.
 */
public class RenderManager {
    /**
     * Public monitor for paused. setPaused(false) calls notifyAll on it so that threads waiting on
     * this object can resume.
     */
    public final Object lock = new Object();
    public volatile boolean paused = false;

    private static volatile RenderManager instance;

    /**
     * Templates by key suffix ("Image", "Html"). findRenderer builds a fresh loader per key from them.
     */
    private Map<String, ImageLoader> entries;
    /**
     * Maps each key to the loader currently in flight for it.
     */
    private EntryRegistry pendingRegistry;

    public static boolean enabled = true;

    public static RenderManager getInstance() {
        if (instance == null) {
            synchronized (RenderManager.class) {
                if (instance == null) {
                    instance = new RenderManager();
                }
            }
        }
        return instance;
    }

    private RenderManager() {
        pendingRegistry = new EntryRegistry();
        entries = new HashMap<String, ImageLoader>();

        // Templates are added only here, so entries is read later without locking.
        registerRenderers();
    }

    private void registerRenderers() {
        entries.put("Image", new ImageLoader2(null));
        entries.put("Html", new GenericLoader(null));
    }

    public void setPaused(boolean paused) {
        synchronized (lock) {
            this.paused = paused;
            if (!paused) {
                lock.notifyAll();
            }
        }
    }

    private boolean isKeyEmpty(CacheKey key) {
        return key == null || isEmptyName(key.getName());
    }

    private boolean isEmptyName(String name) {
        return (name == null || name.isEmpty());
    }

    /**
     * Example: a key whose suffix is "Image" gets a new loader from the ImageLoader2 template. A
     * key with an empty name or an unknown suffix gets null.
     */
    private ImageLoader findRenderer(CacheKey key) {
        if (isKeyEmpty(key)) {
            return null;
        } else if (this.entries.containsKey(key.getSuffix())) {
            ImageLoader rendererTemplate = this.entries.get(key.getSuffix());

            if (rendererTemplate != null) {
                return rendererTemplate.createLoader(key);
            }
        }

        return null;
    }

    /**
     * Cancel Renderer with key in the pending registry and dereference listener
     * if it has any listeners. Remove the renderer from registry if there are no
     * listeners for that key.
     *
     * @param key
     *            Key of previously registered request.
     * @param listener
     *            Listener of previously registered request.
     */
    public void deliverResult(CacheKey key, ImageLoader.ImageLoadListener listener) {
        if (key == null || listener == null) {
            return;
        }
        ImageLoader entryToBeCanceled = null;
        // Uses the same lock order as requestRender, registry first and then the loader's lock, so
        // the two methods cannot deadlock each other.
        synchronized (pendingRegistry) {
            if (this.pendingRegistry.contains(key)) {
                ImageLoader entry = this.pendingRegistry.get(key);

                if (entry == null) {
                    return;
                }
                synchronized (entry.getLock()) {
                    // A loaded entry is left alone, and its listener is kept.
                    if (entry.isLoaded()) {
                        return;
                    }

                    entry.removeListener(listener);

                    // Other listeners still wait for this result, so loading continues.
                    if (entry.hasListeners()) {
                        return;
                    }

                    this.pendingRegistry.unregister(entry);
                    if (!entry.isCancelled()) {
                        entryToBeCanceled = entry;
                    }
                }
            }
        }

        // cancel runs after the registry lock is released.
        if (entryToBeCanceled != null) {
            // Runs outside the registry lock so that cancelling does not hold up other requests.
            entryToBeCanceled.cancel();
        }
    }

    /**
     * Add a listener to be executed when loading is finished with key and listener.
     * An entry that is already loaded or cancelled is replaced by a new one.
     *
     * @param key
     *            Key of previously registered request.
     * @param listener
     *            Listener of previously registered request.
     */
    public void requestRender(CacheKey key, ImageLoader.ImageLoadListener listener) {
        if (key == null || listener == null) {
            return;
        }
        ImageLoader entry;

        synchronized (pendingRegistry) {
            ImageLoader existing = this.pendingRegistry.get(key);

            // A cancelled or already loaded entry is not reused; the new loader registered below
            // replaces it under the same key.
            if (existing != null && !existing.isCancelled()) {
                synchronized (existing.getLock()) {
                    if (!existing.isLoaded()) {
                        existing.addListener(listener);
                        return;
                    }
                }
            }

            entry = findRenderer(key);
            // With no template for the key, the listener is dropped and nothing is registered.
            if (entry == null) {
                return;
            }
            // Registered before startLoad so that a concurrent request for the same key joins this
            // loader instead of starting another.
            this.pendingRegistry.register(entry);
            entry.addListener(listener);
        }

        if (entry != null) {
            // Started outside the registry lock.
            entry.startLoad();
        }
    }

    /**
     * Cancels every pending loader, then shuts down the static thread pools of both loader
     * classes.
     */
    public void cancelAll() {
        synchronized (pendingRegistry) {
            pendingRegistry.cancelAll();
            pendingRegistry.clear();
        }

        ImageLoader.shutdownThreadPool();
        ImageLoader2.shutdownThreadPool();
    }

    /**
     * Because unregister checks identity, removing a finished loader here never evicts a newer
     * loader registered for the same key.
     */
    void removeFromPending(ImageLoader entry) {
            synchronized (pendingRegistry) {
                this.pendingRegistry.unregister(entry);
            }
    }

    private static class EntryRegistry {
        private ConcurrentHashMap<CacheKey, ImageLoader> entries;

        EntryRegistry() {
            entries = new ConcurrentHashMap<CacheKey, ImageLoader>();
        }

        void register(ImageLoader entry) {
            // Keyed by the loader's source; a loader without a source is not registered.
            if (entry != null && entry.getSource() != null) {
                this.entries.put(entry.getSource(), entry);
            }
        }

        void unregister(ImageLoader entry) {
            if (entry != null && entry.getSource() != null && this.entries.containsKey(entry.getSource())
                    && this.entries.get(entry.getSource()) == entry) {
                this.entries.remove(entry.getSource());
            }
        }

        boolean contains(CacheKey key) {
            return this.entries.containsKey(key);
        }

        void cancelAll() {
            // Iteration over a ConcurrentHashMap is weakly consistent, so changes made during the
            // loop do not throw.
            Iterator<CacheKey> it = entries.keySet().iterator();
            while (it.hasNext()) {
                ImageLoader entry = this.entries.get(it.next());
                if (entry != null) {
                    entry.cancel();
                }
            }
        }

        ImageLoader get(CacheKey key) {
            return this.entries.get(key);
        }

        void clear() {
            this.entries.clear();
        }
    }
}
