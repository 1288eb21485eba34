/*
 * Lazily created singleton that reads and writes the app config's general settings through short
 * keys, and runs the settings screen's reset and refresh actions. Each getter and setter goes
 * through getSettings, which returns null when no app config is loaded; only getLogLevel and
 * getLogTimeout guard against that. resetAll, resetCachesOnly and refreshAll combine library
 * clearing in applySessionChanges with cache and log resets. loadLogs reads logs on a background
 * task and hands them over on the UI thread.
 */
package com.ralrerix.android.cache;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.config.DisplayModeSettings;
import com.ralrerix.android.config.ServerConfig;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.config.Settings2;
import com.ralrerix.android.config.ValueHolder;
import com.ralrerix.android.dossier.search.persist.RecentSearchStore;
import com.ralrerix.android.dossier.ui.view.librarySearch.LibrarySearchManager;
import com.ralrerix.android.dossier.ui.view.setting.LogListener;
import com.ralrerix.android.keyboard.TaskExecutor;
import com.ralrerix.android.keyboard.UiThread;
import com.ralrerix.android.utils.logging.LogLevel;
import com.ralrerix.android.utils.logging.LogManager;
import com.ralrerix.android.utils.logging.MstrLog;

import java.util.List;

public class SettingsManager {

    private static SettingsManager instance;

    private SettingsManager() {
    }

    /**
     * When no binary transport exists yet, a pending flag is set instead of clearing its caches.
     * Search collections, recent dossiers, recent searches and logs are cleared in every case.
     */
    private void resetCaches() {
        MstrApplication.getInstance().clearMemoryCaches();

        if (MstrApplication.getInstance().getBinaryTransport() != null) {
            MstrApplication.getInstance().getBinaryTransport().clearCaches();
        } else {
            MstrApplication.getInstance().setCacheClearPending(true);
        }

        LibrarySearchManager.getInstance().clearCollections();
        RecentDossierCache.getInstance().clearRecent(true);
        RecentSearchStore.INSTANCE.clearSearches();
        LogManager.clearAll();
    }

    private void resetLogger() {
        FileManager.clearAll();
    }

    /**
     * Creation is synchronized on the class, so concurrent first calls share one instance.
     */
    public static SettingsManager getInstance() {
        synchronized (SettingsManager.class) {
            if (instance == null) {
                instance = new SettingsManager();
            }
        }
        return instance;
    }

    private Settings2 getSettings() {
        ServerConfig config = MstrApplication.getInstance().getAppConfig();
        return (config == null) ? null : config.getGeneralSettings();
    }

    public void setCacheCollection(boolean value) {
        setBooleanSetting(value, getSettings().booleanSetting("ccc"));
    }

    public void setNetworkTimeout(int value) {
        setIntegerSetting(value, getSettings().integerSetting("nt"));
    }

    /**
     * Writes "cfc", the key that isCacheFlag reads.
     */
    public void setCacheFlush(boolean value) {
        setBooleanSetting(value, getSettings().booleanSetting("cfc"));
    }

    public boolean isCacheCollection() {
        return getSettings().booleanSetting("ccc").getValue();
    }

    public void setMinimumNetworkSpeed(boolean value) {
        setBooleanSetting(value, getSettings().booleanSetting("mns"));
    }

    public void setIgnoreOffline(boolean value) {
        setBooleanSetting(value, getSettings().booleanSetting("iom"));
    }

    /**
     * Reads "cfl", the key that setCacheFlagLogin writes.
     */
    public boolean isCacheFlush() {
        return getSettings().booleanSetting("cfl").getValue();
    }

    /**
     * With no settings the default is WARNINGS; otherwise LogLevel.fromCode maps the stored
     * integer.
     */
    public LogLevel getLogLevel() {
        if (getSettings() == null) {
            return LogLevel.WARNINGS;
        }
        return LogLevel.fromCode(getSettings().integerSetting("ll").getValue());
    }

    public int getMaxLogSize() {
        return getSettings().integerSetting("mls").getValue();
    }

    /**
     * Returns the settings' network timeout, or 60 when no settings are loaded.
     */
    public int getLogTimeout() {
        if (getSettings() == null) {
            return 60;
        }
        return getSettings().getNetworkTimeout();
    }

    public boolean isMinimumNetworkSpeed() {
        return getSettings().booleanSetting("mns").getValue();
    }

    public boolean isIgnoreOffline() {
        return getSettings().booleanSetting("iom").getValue();
    }

    /**
     * applyConfigChange runs on the TaskExecutor, not on the caller's thread.
     */
    public void reloadApp() {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                MstrApplication.getInstance().applyConfigChange();
            }
        });
    }

    /**
     * The live logger changes at once, and the stored value is the level's code, which getLogLevel
     * maps back through fromCode.
     */
    public void setLogLevel(LogLevel level) {
        MstrLog.setLogLevel(level);
        setIntegerSetting(level.getCode(), getSettings().integerSetting("ll"));
    }

    public void setCacheLogin(boolean value) {
        setBooleanSetting(value, getSettings().booleanSetting("ccl"));
    }

    public void resetAll() {
        // For "Reset All", clear all library data, clear caches, reset logger and also clear recent dossier records.
        applySessionChanges(true, true, true);
        resetCaches();
        resetLogger();
    }

    public void setCacheFlagLogin(boolean value) {
        setBooleanSetting(value, getSettings().booleanSetting("cfl"));
    }

    public boolean isCacheLogin() {
        return getSettings().booleanSetting("ccl").getValue();
    }

    public boolean isCacheFlag() {
        return getSettings().booleanSetting("cfc").getValue();
    }

    /**
     * Deletes the library of every configured server asynchronously after the caches are reset,
     * but neither empties LibraryCache as a whole nor resets the logger.
     */
    public void resetCachesOnly() {
        resetCaches();
        applySessionChanges(false, true, false);
    }

    public void setMaxLogSize(int value) {
        setIntegerSetting(value, getSettings().integerSetting("mls"));
    }

    private void setBooleanSetting(boolean value, ValueHolder<Boolean> setting) {
        setting.setValue(value);
    }

    private void setIntegerSetting(Integer value, ValueHolder<Integer> setting) {
        setting.setValue(value);
    }

    /**
     * getMaxLogSize is passed to getRecentLogs on the background task. A null listener just drops
     * the result on the UI thread.
     */
    public void loadLogs(final LogListener listener) {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final List list = LogManager.getRecentLogs(getMaxLogSize());
                UiThread.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onLogsLoaded(list);
                        }
                    }
                });
            }
        });
    }

    public void refreshAll() {
        boolean clearProtocolLibraries = isCacheLogin();
        // For "Refresh All", clear all library states. Caches and logs are reset only when the cache-login setting is on.
        applySessionChanges(true, clearProtocolLibraries, true);
        if (clearProtocolLibraries) {
            resetCaches();
            resetLogger();
        }
    }

    /**
     * The three flags act independently. clearAllLibraries empties LibraryCache, and
     * clearProtocolLibraries deletes every configured server's library. clearOnlineLibraries
     * deletes only those whose device mode fails isValidMode. For example, (false, false, true)
     * with one valid-mode server and one invalid-mode server deletes only the second one's
     * library.
     */
    private void applySessionChanges(boolean clearAllLibraries, boolean clearProtocolLibraries, boolean clearOnlineLibraries) {
        // clear all local library states
        if (clearAllLibraries) {
            LibraryCache.getInstance().clear();
        }
        // clear library states according to server configuration
        if (clearProtocolLibraries || clearOnlineLibraries) {
            MstrApplication mstrApplication = MstrApplication.getInstance();
            ServerConfig serverConfig = mstrApplication.getAppConfig();
            ServerConnection[] serverConnections = serverConfig.getServers();
            if (serverConnections != null) {
                boolean clearLibrary;

                for (int i = 0; i < serverConnections.length; i++) {
                    final ServerConnection server = serverConnections[i];
                    boolean online = DisplayModeSettings.isValidMode(server.getAuthModes().getDeviceMode());

                    clearLibrary = clearProtocolLibraries || (clearOnlineLibraries && !online);
                    if (clearLibrary) {
                        LibraryCache.getInstance().deleteAsync(server);
                    }
                }
            }
        }
    }
}
