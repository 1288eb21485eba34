/*
 * Chooses and owns the configuration store and the auxiliary key-value stores, and answers
 * settings queries. init decides first run from a marker file, loads the SQLCipher libraries,
 * picks an adapter, opens the temp and general key-value stores, then writes the marker. The
 * adapter is in-memory on first run, the plain prefs database when its file exists, or else the
 * encrypted database opened with the current password or a fallback one, which is then rekeyed to
 * the default. Most getters read the adapter when it verifies and otherwise use values mirrored
 * into temp storage.
 */
package com.ralrerix.android.storage;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.ralrerix.android.config.ApplicationConfig;
import com.ralrerix.android.config.Settings2;
import com.ralrerix.android.config.ServerConfig;
import com.ralrerix.android.network.Credentials2;
import com.ralrerix.android.resources.RawIds;
import com.ralrerix.android.utils.AppLog;
import com.ralrerix.android.utils.AssetReader;
import com.ralrerix.android.utils.logging.LogManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class DatabaseManager {

    private ConfigDBAdapter adapter = null;
    /**
     * Password for the encrypted prefs database; starts as defaultPassword and is replaced by
     * setPassword and changePassword.
     */
    public String password;
    /**
     * Static and shared: each constructor given a non-null context overwrites it, and
     * KeyValueStore reads it, so a manager must be constructed before a KeyValueStore is
     * initialized.
     */
    public static String defaultPassword;
    /**
     * Second loaded credential, or null when only one was returned; tried first among the
     * fallbacks in initAdapter.
     */
    private static String secondaryPassword;

    private Context context = null;
    private KeyValueStringAdapter tempStorage;
    private KeyValueStore keyValueStorage;
    /**
     * Set only at the end of init; getAdapter and getKeyValueStorage return null until then.
     */
    private boolean initialized = false;
    private boolean firstRun = false;
    /**
     * True only when initAdapter chose the memory or plain adapter, which migrateIfReady then
     * converts to the encrypted store once.
     */
    private boolean adapterReady = false;

    public DatabaseManager(Context context) {
        this.context = context;

        String secPass = null;

        if (context != null) {
            List<String> passwords = Credentials2.loadCredentials(context, "DEFAULT_DB_PASSWORD");
            // loadCredentials must return at least one entry, because get(0) throws on an empty
            // list.
            defaultPassword = passwords.get(0);

            if (passwords.size() > 1) {
                secPass = passwords.get(1);
            }
            secondaryPassword = secPass;

            this.password = defaultPassword;
        }
    }

    /**
     * Opens the temp store with a fixed password; while its file is still absent, the config is
     * mirrored into it, and the first putString creates the file.
     */
    private void initTempStorage() {
        tempStorage = new KeyValueStringAdapter(context, "TempStorage");
        tempStorage.open(this, "<TEMP_DB_PASSWORD>");
        // exists is checked before any write because the mirroring writes create the file, so
        // mirroring happens only until the file exists.
        if (!tempStorage.exists() && (adapter != null)) {
            storeConfigToPrefs();
        }
    }

    // create a file "first_run" to mark the first run of the app
    private void createFirstRunMarker() {
        String filename = "first_run";
        try {
            // Failures are ignored; without the file, the next launch is treated as a first run
            // again.
            FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
            fos.write("ExampleVendor".getBytes());
            fos.close();
        }
        catch (Exception e) {
        }
    }

    private void initKeyValueStorage() {
        keyValueStorage = new KeyValueStore(context);
        keyValueStorage.initialize();
    }

    private void initAdapter() {
        if (firstRun) {
            MemDBAdapter memDBAdapter = new MemDBAdapter(context);
            memDBAdapter.initMem(this);

            adapter = memDBAdapter;
            adapter.getConfig(); // preload the config in memory
            // Marks that the chosen store is not the encrypted one yet, which lets migrateIfReady
            // run.
            adapterReady = true;
        }
        else {
            PlainPrefsAdapter pAdapter = new PlainPrefsAdapter(context);
            pAdapter.open(this, "");

            // A plain prefs file takes precedence over the encrypted database whenever it is
            // present.
            if (pAdapter.exists()) {
                adapter = pAdapter;
                adapterReady = true;
            }
            else {
                EncryptedPrefsAdapter encAdapter = new EncryptedPrefsAdapter(context);
                encAdapter.open(this, password);

                // On failure the fallbacks are tried in order: secondaryPassword, a fixed legacy
                // password, then the empty password. The first that verifies is rekeyed to
                // defaultPassword and becomes the adapter.
                if (encAdapter.checkConnection()) {
                    adapter = encAdapter;
                }
                else {
                    boolean success = tryPassword(secondaryPassword);

                    if (!success) {
                        success = tryPassword("<LEGACY_DB_PASSWORD>");
                    }

                    // If every attempt fails, adapter keeps its previous value (null on the first
                    // init) and the getters fall back to temp storage.
                    if (!success) {
                        success = tryPassword("");
                    }
                }
            }
        }
    }

    public void setAdapter(ConfigDBAdapter replacement) {
        adapter = replacement;
    }

    /**
     * Reruns adapter selection with the new password; firstRun is false after init, so this
     * selection takes one of the file-based branches, never the memory adapter.
     */
    public void setPassword(String pd) {
        password = pd;
        initAdapter();
    }

    public void changePassword(String newPassword) {
        password = newPassword;
        migrateIfReady();
        adapter.rekey(newPassword);
    }

    /**
     * Order matters: the native libraries load before any SQLCipher open, and the adapter is
     * chosen before initTempStorage, which mirrors its config.
     */
    public void init() {
        firstRun = isFirstRun(context);

        SQLiteDatabase.loadLibs(context); // load sqlcipher native library
        initAdapter();
        initTempStorage();
        initKeyValueStorage();
        LogManager.init(context);

        // The marker is written only after the stores are set up; clearing firstRun makes later
        // initAdapter calls use the file-based branches.
        if (firstRun) {
            createFirstRunMarker();
            firstRun = false;
        }

        initialized = true;
    }

    /**
     * Any exception opening the marker, not only a missing file, counts as a first run.
     */
    public static boolean isFirstRun(Context context) {
        boolean isFirstRun = true;

        try {
            FileInputStream fis = context.openFileInput("first_run");
            isFirstRun = false;
            fis.close();
        }
        catch (Exception e) {
        }

        return isFirstRun;
    }

    /**
     * Parses the bundled default config, not the adapter's stored one; a plain substring test for
     * "homeScreen" anywhere in the raw text selects ApplicationConfig.
     */
    public ServerConfig getConfig() {
        String config = loadDefaultConfig();
        if (config.contains("homeScreen")) {
            return new ApplicationConfig(config);
        }
        else {
            return new ServerConfig(config);
        }
    }

    /**
     * Getters of this shape run checkConnection, which opens, queries and closes, on every call
     * before reading the adapter; otherwise they read the key that storeConfigToPrefs mirrored
     * into temp storage.
     */
    public String getConfigId() {
        String configId;
        if (adapter != null && adapter.checkConnection())
            configId = adapter.getConfig().getCid();
        else
            configId = tempStorage.getString("configID");

        return configId;
    }

    public int getDpcExpiryDays() {
        int dpcExpiry;
        if (adapter != null && adapter.checkConnection())
            dpcExpiry = adapter.getConfigType();
        else
            dpcExpiry = tempStorage.getInt("dpcExpiryDays");

        return dpcExpiry;
    }

    public long getDpcFailureCount() {
        // Kept only in temp storage; 0 until setDpcFailureCount has stored a value.
        return tempStorage.getLong("dpcFailureCount");
    }

    public long getDpcFailureDelay() {
        long dpcDelay;
        if (adapter != null && adapter.checkConnection())
            dpcDelay = adapter.getConfig().getGeneralSettings().getDataDelay();
        else
            dpcDelay = tempStorage.getLong("dpcFailureDelay");

        // Both sources are scaled by 1000 in long arithmetic, so a stored 30 returns 30000.
        return (dpcDelay * 1000L);
    }

    public long getDpcFailureTimestamp() {
        return tempStorage.getLong("dpcFailureTS");
    }

    public long getDpcLastSetTimestamp() {
        // No temp fallback here: 0 when the adapter is missing or fails to verify.
        long dpcLst = 0;
        if (adapter != null && adapter.checkConnection())
            dpcLst = adapter.getDpcLastSetTimestamp();

        return dpcLst;
    }

    public int getDpcNonReuseLimit() {
        int dpcLimit;
        if (adapter != null && adapter.checkConnection())
            dpcLimit = adapter.getConfigRetries();
        else
            dpcLimit = tempStorage.getInt("dpcNonReuseLimit");

        return dpcLimit;
    }

    public String loadDefaultConfig() {
        // Reads the raw resource on every call and logs the full content at trace level.
        String content = AssetReader.readStream(context.getResources().openRawResource(RawIds.default_config));
        AppLog.traceLog("MstrDBManager", "Loaded default configuration: " + content);
        return content;
    }

    public String loadDefaultConfigUrl() {
        String configUrl = AssetReader.readStream(context.getResources().openRawResource(RawIds.default_config_url));
        AppLog.traceLog("MstrDBManager", "Loaded default configuration Url: " + configUrl);
        return configUrl;
    }

    // Call the init method before calling this method to ensure the storage has been initialized.
    public KeyValueStore getKeyValueStorage() {
        return initialized ? keyValueStorage : null;
    }

    public int getDpcMaxAttempts() {
        int maxAttempts;
        if (adapter != null && adapter.checkConnection())
            maxAttempts = adapter.getConfigLimit();
        else
            maxAttempts = tempStorage.getInt("dpcMaxAttempts");

        return maxAttempts;
    }

    public int getNetworkTimeout() {
        int timeout;
        if (adapter != null && adapter.checkConnection())
            timeout = adapter.getConfigTimeout();
        else
            timeout = tempStorage.getInt("networkTimeout");

        return timeout;
    }

    public ConfigDBAdapter getAdapter() {
        // Null until init completes, even when initAdapter has already chosen an adapter.
        return initialized ? adapter : null;
    }

    public String getStoredUrl() {
        // Null when the adapter is missing or fails to verify; otherwise the adapter's stored
        // previous-DPC list string.
        String previousDPCs = null;
        if (adapter != null && adapter.checkConnection())
            previousDPCs = adapter.getPreviousDPCs();

        return previousDPCs;
    }

    public byte[] getSalt() {
        byte[] receivedSalt = null;
        String saltString = tempStorage.getString("salt");
        // Null when no salt was stored; otherwise the Base64 written by setSalt is decoded with
        // the same flag.
        if (saltString != null) {
            receivedSalt = Base64.decode(saltString, Base64.DEFAULT);
        }
        return receivedSalt;
    }

    public boolean isProductionMode() {
        boolean prodMode;
        if (adapter != null && adapter.checkConnection())
            prodMode = !adapter.getConfig().getGeneralSettings().getDisplayConfig().isEnabled();
        else
            prodMode = !tempStorage.getBoolean("dpcTestMode");

        return prodMode;
    }

    public boolean isExpEnabled() {
        boolean expEnable;
        if (adapter != null && adapter.checkConnection())
            expEnable = adapter.getConfig().getGeneralSettings().isDxEnabled();
        else
            expEnable = tempStorage.getBoolean("dpcExpEnabled");

        return expEnable;
    }

    /**
     * Deletes the file of the current adapter, or of an encrypted adapter opened only to locate
     * the file before init. It then opens a new encrypted store with defaultPassword, calls
     * saveConfig on it and installs it.
     */
    public void rebuildAdapter() {
        ConfigDBAdapter fromAdapter = getAdapter();

        if (fromAdapter == null) {
            fromAdapter = new EncryptedPrefsAdapter(context);
            fromAdapter.open(this, defaultPassword);
        }

        if (fromAdapter.exists()) {
            File dbFile = new File(fromAdapter.getPath());
            dbFile.delete();
        }

        EncryptedPrefsAdapter toAdapter = new EncryptedPrefsAdapter(context);
        toAdapter.open(this, defaultPassword);
        toAdapter.saveConfig();

        setAdapter(toAdapter);
    }

    /**
     * Copies selected settings into temp storage as String.valueOf text, which the typed getters
     * parse back; for example true is stored as "true" and read by getBoolean. Returns without
     * writing when there is no adapter or config.
     */
    public void storeConfigToPrefs() {
        if (adapter == null)
            return;
        ServerConfig config = adapter.getConfig();

        if (config == null)
            return;

        Settings2 setting = config.getGeneralSettings();
        int maxAttempts = setting.getMaxTaskParallelism();
        long dpcDelay = setting.getDataDelay();
        int timeout = config.getMaxConcurrency();
        boolean testMode = setting.getDisplayConfig().isEnabled();
        boolean expEnable = setting.isDxEnabled();
        int dpcExpiry = setting.getDisplayDelay();
        int dpcLimit = setting.getDownloadRetryPeriod();

        tempStorage.putString("dpcMaxAttempts", String.valueOf(maxAttempts));
        tempStorage.putString("dpcFailureDelay", String.valueOf(dpcDelay));
        tempStorage.putString("networkTimeout", String.valueOf(timeout));
        tempStorage.putString("configID", config.getCid());
        tempStorage.putString("dpcTestMode", String.valueOf(testMode));
        tempStorage.putString("dpcExpEnabled", String.valueOf(expEnable));
        tempStorage.putString("dpcExpiryDays", String.valueOf(dpcExpiry));
        tempStorage.putString("dpcNonReuseLimit", String.valueOf(dpcLimit));
    }

    /**
     * Converts the adapter to the encrypted store at most once, since migrateAdapter clears
     * adapterReady.
     */
    public boolean migrateIfReady() {
        if (!adapterReady)
            return false;

        migrateAdapter();
        return true;
    }

    public boolean setDpcLastSetTimestamp(long currTime) {
        if (adapter != null && adapter.checkConnection())
            return adapter.setDpcLastSetTimestamp(currTime);

        Log.e("MstrDBManager", "Failure to set DPCLastSetTimestamp");
        return false;
    }

    /**
     * Opens a separate encrypted adapter with the candidate and adopts it only if it verifies,
     * after rekeying it to defaultPassword rather than to the password field. Example: the
     * candidate "" leaves an empty key, so rekey exports into an encrypted scratch copy.
     */
    private boolean tryPassword(String tmpPassword) {
        boolean success = false;
        EncryptedPrefsAdapter tempAdapter = new EncryptedPrefsAdapter(context);
        tempAdapter.open(this, tmpPassword);
        if (tempAdapter.checkConnection()) {
            tempAdapter.rekey(defaultPassword);
            adapter = tempAdapter;
            success = true;
        }
        return success;
    }

    /**
     * With an existing file (plain prefs), its contents are exported into the encrypted file under
     * password. acquire then close opens that file once with the key, so a failure to read it
     * throws here, before the adapter is replaced. With no file (the memory adapter), the
     * encrypted store is seeded from the adapter's values instead.
     */
    public void migrateAdapter() {
        EncryptedPrefsAdapter encAdapter = new EncryptedPrefsAdapter(context);
        encAdapter.open(this, password);

        if (adapter.exists()) {
            encAdapter.migrateToEncrypted(adapter, password);
            encAdapter.acquire();
            encAdapter.close();
        }
        else {
            encAdapter.seedDefaults(adapter);
        }

        setAdapter(encAdapter);
        // Cleared so that migrateIfReady does nothing on later calls.
        adapterReady = false;
    }

    /**
     * Stores the timestamp of the first DPC failure.
     */
    public boolean setDpcFailureTimestamp(long failureTimestamp) {
        if (tempStorage != null) {
            tempStorage.putString("dpcFailureTS", String.valueOf(failureTimestamp));
        }
        else {
            Log.e("MstrDBManager", "Failure to set DPCFailureTimestamp");
        }
        // Returns true in both branches.
        return true;
    }

    public boolean setPreviousDpcs(String emailUrl) {
        if (adapter != null && adapter.checkConnection())
            return adapter.updatePreviousDPCs(emailUrl);

        Log.e("MstrDBManager", "Failure to set PreviousDPCs");
        return false;
    }

    /**
     * @param dpcFailureCount number of DPC failures
     */
    public boolean setDpcFailureCount(long dpcFailureCount) {
        // Stored as decimal text so getDpcFailureCount can parse it back with Long.valueOf.
        if (tempStorage != null) {
            tempStorage.putString("dpcFailureCount", String.valueOf(dpcFailureCount));
        }
        else {
            Log.e("MstrDBManager", "Failure to set DPCFailureCount");
        }

        return true;
    }

    public void setSalt(byte[] salt) {
        // Base64.DEFAULT is also the flag getSalt decodes with, so the value round-trips.
        tempStorage.putString("salt", Base64.encodeToString(salt, Base64.DEFAULT));
    }
}
