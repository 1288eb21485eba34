package com.ralrerix.android.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The passcode-keyed stores: encrypting a plain store, changing the passcode, refusing a wrong one. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PasscodeStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private KeyValueStringAdapter open(String passcode) {
        KeyValueStringAdapter a = new KeyValueStringAdapter(context, "prefs");
        a.open(null, passcode);
        return a;
    }

    @Test
    public void passcodeKeysTheStoreAndAChangeReKeysIt() {
        KeyValueStringAdapter plain = open("");
        plain.putString("server", "library");
        plain.rekey("1234");
        plain.close();

        assertFalse(open("").checkConnection());
        assertFalse(open("9999").checkConnection());
        KeyValueStringAdapter keyed = open("1234");
        assertTrue(keyed.checkConnection());
        assertEquals("library", keyed.getString("server"));

        keyed.rekey("5678");
        keyed.close();
        assertFalse(open("1234").checkConnection());
        assertEquals("library", open("5678").getString("server"));
    }

    @Test
    public void aValueStoredAfterThePasscodeIsSetIsKept() {
        KeyValueStringAdapter store = open("");
        store.putString("server", "library");
        store.rekey("1234");
        store.putString("project", "tutorial");

        assertEquals("tutorial", open("1234").getString("project"));
    }
}
