/*
 * Computes credential status bit flags for a project and its server connection, saves logins, and
 * manages random AES data keys kept in shared preferences. combinedFlags ORs the project flag from
 * requestFlags with the connection flag from sessionFlags, and the hasFlagGroup and isSpecialFlag
 * helpers test that mask. loadCredentials returns the current key first, plus a replaced old-style
 * key second when one was found. It uses encrypted preferences on API 23 and above and plain ones
 * below. Both save methods change the prompt objects in place, then write the config through the
 * session's ConfigDBAdapter when one exists.
 */
package com.ralrerix.android.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.config.Project;
import com.ralrerix.android.config.PropertyBag;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.config.SingleValuePrompt;
import com.ralrerix.android.storage.ConfigDBAdapter;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.KeyGenerator;

import org.json.JSONObject;

public class Credentials2 {
    /**
     * Size of the keys newRandomKey makes: 128 bits is 16 bytes, which Base64 without wrapping
     * renders as 24 characters.
     */
    private static final int KEY_LENGTH_IN_BITS = 128;

    // one AES key generator per key length
    private static final Map<Integer, KeyGenerator> keyGenerators = new HashMap<>();

    /**
     * Gives 2 when the credential revision is 1, else 0 for auth modes up to 1, else 32 when the
     * login is empty or the password null; e.g. auth mode 4 with a login and a null password gives
     * 32.
     */
    private static int sessionFlags(ServerConnection connection) {
        if (connection.getCredentialRevision().longValue() == 1L) {
            return 2;
        }
        com.ralrerix.android.config.Credentials2 loginPrompt = getSessionCredentials(connection);
        String loginPromptUsername = loginPrompt.getLogin();
        String loginPromptPassword= loginPrompt.getPassword();

        if (loginPrompt.getAuthMode() <= 1)
            return 0;
        return TextUtils.isEmpty(loginPromptUsername) || loginPromptPassword == null ? 32 : 0;
    }

    /**
     * Returns the credential status flag for the project's own login.
     * @param project
     * @return bit flag for the credential request status.
     */
    private static int requestFlags(Project project) {
        // Checks run in order, so revisions 1, 5 and 3 give 8, 65536 and 8192 before the login is
        // looked at; otherwise 128 means a login is needed but the user name is empty or the
        // password null.
        Long invalidationRevision = project.getInvalidationRevision();
        if (invalidationRevision.longValue() == 1L) {
            return 8;
        }
        if (invalidationRevision.longValue() == 5L) {
            return 65536;
        }
        if (invalidationRevision.longValue() == 3L) {
            return 8192;
        }
        com.ralrerix.android.config.Credentials2 props = project.getAuthInfo();
        String userName = props.getLogin();
        String password = props.getPassword();
        int authMode = props.getAuthMode();
        // auth modes 2 and 64 need no login and password
        if (authMode == 2 ||
                authMode == 64) {
            return 0;
        }
        return TextUtils.isEmpty(userName) || password == null ? 128 : 0;
    }

    public static int combinedFlags(Project project) {
        // Example: request flag 128 and session flag 32 give 160, which hasFlagGroup4 accepts
        // (0x80 lies in 0x888) and hasFlagGroup2 accepts (0x20 lies in 0x222).
        return requestFlags(project) | sessionFlags(project.getServer());
    }

    /**
     * Save the login and password of the server connection and store the configuration.
     * @param connection the connection for which to save the session prompt credentials
     */
    public static void saveSessionCredentials(ServerConnection connection, String username, String encryptedPWD) {
        // Changes the connection's credential object in place and clears its invalid mark; without
        // a ConfigDBAdapter nothing is written to the database.
        com.ralrerix.android.config.Credentials2 loginPrompt = connection.getCredentials();
        loginPrompt.setLogin(username);
        loginPrompt.setPassword(encryptedPWD);
        connection.setCredentialsInvalid(false);
        ConfigDBAdapter configDBAdapter = MstrApplication.getInstance().getSession();
        if (configDBAdapter != null) {
            configDBAdapter.updateConfigInDb();
        }
    }

    public static boolean hasAnyFlag(int flags) {
        // Every nonzero value requestFlags or sessionFlags returns passes, except 65536 and 8192,
        // which have no bit in any of the four groups.
        return hasFlagGroup4(flags) ||
                hasFlagGroup3(flags) ||
                hasFlagGroup2(flags) ||
                hasFlagGroup1(flags);
    }

    public static void saveCredentials(Project project, String username, String encryptedPWD, Map map) {
        SingleValuePrompt loginPrompt = project.getAuthInfo();
        loginPrompt.setLogin(username);
        loginPrompt.setPassword(encryptedPWD);

        // Extra values go into the prompt's PropertyBag, created empty on first use; putValue gets
        // each entry's value first and its key second, and a non-String key or value throws
        // ClassCastException.
        if(map != null && map.size() > 0){
            PropertyBag jsonBag = loginPrompt.getPromptValue();
            if(null == jsonBag) {
                jsonBag = new PropertyBag(new JSONObject());
                loginPrompt.setPromptValue(jsonBag);
            }

            for (Object o : map.entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                jsonBag.putValue((String) entry.getValue(), (String) entry.getKey());
            }
        }

        project.setInvalidated(false);
        ConfigDBAdapter configDBAdapter = MstrApplication.getInstance().getSession();
        if (configDBAdapter != null) {
            configDBAdapter.updateConfigInDb();
        }
    }

    public static boolean needsLogin(Project proj, ServerConnection conn) {
        com.ralrerix.android.config.Credentials2 props = getRequestCredentials(proj, conn);
        String userName = props.getLogin();
        String password = props.getPassword();
        int authMode = props.getAuthMode();
        // Same test as the end of requestFlags: modes 2 and 64 never need a login, any other mode
        // needs a non-empty user name and a non-null password, and an empty password string counts
        // as present.
        return authMode != 2 &&
                authMode != 64 &&
                (TextUtils.isEmpty(userName) || password ==null);
    }

    private static com.ralrerix.android.config.Credentials2 getSessionCredentials(ServerConnection connection) {
        return connection.getCredentials();
    }

    public static List<String> loadCredentials(Context context, String pk) {
        if (CredentialStore.supportsEncryptedPrefs) {
            // Reads the encrypted preferences first and moves a key found in the plain ones over.
            return resolveCredentials(context, pk);
        } else {
            // Only plain preferences are available.
            String keyStr = readPref(context, pk, false);
            String modernKeyStr = null;
            if (isValidToken(keyStr)) {
                // an old style key
                modernKeyStr = keyStr;
            }
            // An old-style value is overwritten in plain preferences by a new key but still
            // returned second; any other non-empty value is returned as it is.
            if (TextUtils.isEmpty(keyStr) || modernKeyStr != null) {
                // no key or an old style key, generate a new one
                keyStr = CredentialStore.newRandomKey();
                writePref(context, pk, keyStr, false);
            }
            return !TextUtils.isEmpty(modernKeyStr)
                    // return the old key as well
                    ? Arrays.asList(keyStr, modernKeyStr)
                    : Collections.singletonList(keyStr);
        }
    }

    public static com.ralrerix.android.config.Credentials2 getRequestCredentials(Project proj, ServerConnection conn) {
        return proj.getAuthInfo();
    }

    static class CredentialStore {

        /**
         * Read once when the class loads; true from API 23 (Android M) on.
         */
        static final boolean supportsEncryptedPrefs = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

        static SharedPreferences openEncryptedPrefs(Context context) {
            SharedPreferences sharedPref = null;
            try {
                // Opens or creates the master key and the encrypted file on every call; a security
                // or I/O failure gives null, which readPref turns into "" and writePref into
                // false.
                String masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);

                sharedPref = EncryptedSharedPreferences.create("MSTREncryptedCredentialPref", masterKeyAlias, context,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
            } catch (GeneralSecurityException | IOException e) {
                // sharedPref will be null
            }
            return sharedPref;
        }

        static SharedPreferences openPlainPrefs(Context context) {
            return context.getSharedPreferences(pref_credentialstore, Context.MODE_PRIVATE);
        }

        static String newRandomKey() {
            // Uses the shared cached 128-bit AES generator and encodes the key bytes as one line
            // of Base64.
            KeyGenerator keyGen = getKeyGenerator(KEY_LENGTH_IN_BITS);
            byte[] encoded = keyGen.generateKey().getEncoded();
            return Base64.encodeToString(encoded, Base64.NO_WRAP);
        }
    }

    static boolean writePref(Context context, String pk, String upk, boolean preferEncrypted) {
        SharedPreferences sharedPref;
        if (preferEncrypted)
            sharedPref = CredentialStore.openEncryptedPrefs(context);
        else
            sharedPref = CredentialStore.openPlainPrefs(context);
        if (sharedPref == null) {
            return false;
        }
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(pk,upk);
        // apply() updates the in-memory values at once and writes to disk later, so true means the
        // value is queued, not yet on disk.
        editor.apply();
        return true;
    }

    private static String readPref(Context context, String pk, boolean preferEncrypted) {
        SharedPreferences sharedPref;
        if (preferEncrypted)
            sharedPref = CredentialStore.openEncryptedPrefs(context);
        else
            sharedPref = CredentialStore.openPlainPrefs(context);
        if (sharedPref == null) {
            return "";
        }
        // A missing entry and a store that cannot be opened both give "", so callers cannot tell
        // them apart.
        return sharedPref.getString(pk, "");
    }

    /**
     * Returns a key already in encrypted preferences untouched; otherwise it takes the plain
     * value, replaces it with a new key when it is old style or empty, and tries to move the
     * result into encrypted preferences.
     */
    private static List<String> resolveCredentials(Context context, String key) {
        // Check for a key in the encrypted preferences
        String dek = readPref(context, key, true);
        if (!TextUtils.isEmpty(dek)) {
            return Collections.singletonList(dek);
        }

        // Check for a key in the plain preferences
        dek = readPref(context, key, false);
        String cloudDekStale = null;
        boolean shouldWriteDek = false;
        if (isValidToken(dek)) {
            // Old style key: replace it with a new one, but return both.
            cloudDekStale = dek;
            dek = CredentialStore.newRandomKey();
            shouldWriteDek = true;
        } else if (TextUtils.isEmpty(dek)) {
            // No keys in either prefs, create and write new key
            dek = CredentialStore.newRandomKey();
            shouldWriteDek = true;
        }
        // The write is tried even for a plain key kept as it is, which is how such a key moves
        // over; on failure only a newly made key falls back to plain storage, as a kept key is
        // already there.
        boolean writePrefSuccess = Credentials2.writePref(context, key, dek, true);
        if (!writePrefSuccess && shouldWriteDek) {
            writePref(context, key, dek, false);
        }
        // Once the encrypted copy exists the plain entry is removed, so the next call returns at
        // the first check.
        if (writePrefSuccess) {
            removePref(context, key);
        }

        // Example: a plain value "abc1000000000000" passes isValidToken, so the list is the new
        // key followed by that value.
        return !TextUtils.isEmpty(cloudDekStale)
                ? Arrays.asList(dek, cloudDekStale)
                : Collections.singletonList(dek);
    }

    private static void removePref(Context context, String pk) {
        // Plain entries are removed only where encrypted preferences exist, so on older devices
        // the plain store keeps its keys.
        if (CredentialStore.supportsEncryptedPrefs) {
            SharedPreferences prefs = CredentialStore.openPlainPrefs(context);
            prefs.edit().remove(pk).apply();
        }
    }

    /**
     * Each generator is made once under the map's lock and reused; if AES is unavailable the error
     * is logged, null is returned and nothing is cached, so the next call tries again.
     */
    public static KeyGenerator getKeyGenerator(int keyLen) {
        KeyGenerator keyGen;
        synchronized (keyGenerators) {
            keyGen = keyGenerators.get(keyLen);
            if (keyGen == null) {
                // generate local key
                try {
                    keyGen = KeyGenerator.getInstance("AES");
                    keyGen.init(keyLen);
                    keyGenerators.put(keyLen, keyGen);
                } catch (NoSuchAlgorithmException e) {
                    Log.e("Creds", e.toString(), e);
                }
            }
        }
        return keyGen;
    }

    static boolean isValidToken(String key) {
        // Matches 1 to 20 letters or digits, then a non-zero digit and twelve more digits; an
        // all-digit string of 14 to 33 characters matches when its 13th digit from the end is
        // non-zero.
        return key != null && key.matches("[A-Za-z0-9]{1,20}[1-9][0-9]{12}");
    }

    public static boolean isSpecialFlag(int flags) {
        // 0x1b000 covers 0x1000, 0x2000, 0x8000 and 0x10000; e.g. 65536 | 8 gives true, while
        // 65536 | 2 and 65536 | 32 give false.
        return (flags & 0x1b000) != 0
                && !hasFlagGroup2(flags)
                && !hasFlagGroup1(flags);
    }

    public static boolean isAuthErrorCode(long code) {
        return -2000001L == code
                || -2000004L == code;
    }

    public static boolean isServerErrorCode(long code) {
        return -2147216959L == code
                || -2147216965L == code
                || -2147213792L == code
                || -2147214578L == code
                || -2147205002L == code
                || -2147216960L == code
                || -2147216963L == code
                || -2147483648L == code
                || -2000005L == code;
    }

    public static boolean hasFlagGroup1(int flags) {
        // Group 1 is bits 0x1, 0x10 and 0x100; groups 2, 3 and 4 shift this pattern to 0x2, 0x4
        // and 0x8, so each group takes one bit from each of the three low hex digits.
        return (flags & 0x111) != 0;
    }

    public static boolean hasFlagGroup2(int flags) {
        return (flags & 0x222) != 0;
    }

    public static boolean hasFlagGroup3(int flags) {
        return (flags & 0x444) != 0;
    }

    public static boolean hasFlagGroup4(int flags) {
        return (flags & 0x888) != 0;
    }

    private static final String pref_credentialstore = "MSTRCredentialPref";
}
