package com.ralrerix.android.infrastructure.fcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.ralrerix.android.AccountDriver;
import com.ralrerix.android.DeviceHost;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity;
import com.ralrerix.android.infrastructure.LoginManager;
import com.ralrerix.android.utils.SessionUtils;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import sun.misc.Unsafe;

/** Job 42, token part: the FCM token reaches the server the user logs in to, and a renewed token replaces it there. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceHost.class, DossierRegistrationIntentServiceTest.Fcm.class})
public class DossierRegistrationIntentServiceTest {
    @Test
    public void theTokenIsRegisteredWithTheServerAndRenewed() throws Exception {
        DeviceHost.reset();
        try (StubServerProcess server = StubServerProcess.start(0);
                 AccountDriver driver = new AccountDriver(server.port(), "f2b0ee4ec6124984b9156fa64b957134")) {
            Fcm.token = "token-1";
            driver.logIn("alice", "alice1");
            driver.until("library", a -> a instanceof DossierLibraryActivity && LoginManager.getInstance().getSessionRegistry().hasSession(MstrApplication.getInstance().getServerInfo()));
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
            String sent = SessionUtils.getTokenSentKey(MstrApplication.getInstance().getServerInfo());
            DeviceHost.run(DossierRegistrationIntentService.class);
            awaitPref(prefs, sent, "token-1");

            Fcm.token = "token-2";
            Robolectric.setupService(DossierMessagingService.class).onNewToken("token-2");
            DeviceHost.run(DossierRegistrationIntentService.class);
            awaitPref(prefs, sent, "token-2");
        }
    }

    private static void awaitPref(SharedPreferences prefs, String key, String value) throws InterruptedException {
        for (int i = 0; i < 200 && !value.equals(prefs.getString(key, null)); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(value, prefs.getString(key, null));
    }

    /** FCM's part: Firebase's instance id hands out the token the test gives it. */
    @Implements(FirebaseInstanceId.class)
    public static class Fcm {
        public static String token;

        @Implementation
        public static FirebaseInstanceId getInstance() throws Exception {
            Field unsafe = Unsafe.class.getDeclaredField("theUnsafe");
            unsafe.setAccessible(true);
            Object id = ((Unsafe) unsafe.get(null)).allocateInstance(FirebaseInstanceId.class);
            Field shadow = FirebaseInstanceId.class.getDeclaredField("__robo_data__");
            shadow.setAccessible(true);
            shadow.set(id, new Fcm());
            return (FirebaseInstanceId) id;
        }

        @Implementation
        public String getToken() {
            return token;
        }
    }
}
