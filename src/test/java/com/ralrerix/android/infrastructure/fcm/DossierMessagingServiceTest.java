package com.ralrerix.android.infrastructure.fcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.ralrerix.android.AccountDriver;
import com.ralrerix.android.DeviceHost;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity;
import com.ralrerix.android.dossier.ui.fragment.DossierWebFragment;
import com.ralrerix.android.infrastructure.LoginManager;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.activity.MstrStartupActivity;
import com.ralrerix.android.utils.SessionUtils;

import java.util.Map;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's push token reaches the server the user logs in to; a pushed share, delivered to the app's
 * messaging service, posts a notification whose tap starts the app on the dossier link, and the dossier opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceHost.class, DossierMessagingServiceTest.Fcm.class})
public class DossierMessagingServiceTest {
    @Test
    public void theTokenIsRegisteredAndAPushedShareOpensTheLink() throws Exception {
        DeviceHost.reset();
        Fcm.token = "fcm-token-1";
        try (StubServerProcess server = StubServerProcess.start(0);
                 AccountDriver driver = new AccountDriver(server.port(), "f2b0ee4ec6124984b9156fa64b957134")) {
            driver.logIn("alice", "alice1");
            driver.until("library", a -> a instanceof DossierLibraryActivity && LoginManager.getInstance().getSessionRegistry().hasSession(MstrApplication.getInstance().getServerInfo()));
            Context app = RuntimeEnvironment.getApplication();
            // the app records a server's token once the server has accepted it
            String sent = SessionUtils.getTokenSentKey(MstrApplication.getInstance().getServerInfo());
            long end = System.currentTimeMillis() + 30_000;
            while (!Fcm.token.equals(PreferenceManager.getDefaultSharedPreferences(app).getString(sent, null)) && System.currentTimeMillis() < end) {
                DeviceHost.run(DossierRegistrationIntentService.class);
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            assertEquals(Fcm.token, PreferenceManager.getDefaultSharedPreferences(app).getString(sent, null));

            DossierMessagingService service = Robolectric.setupService(DossierMessagingService.class);
            service.onMessageReceived(new RemoteMessage.Builder("1234@fcm.googleapis.com").setData(Map.of(
                    "restServerUrl", "http://127.0.0.1:" + server.port() + "/RalreRixLibrary/api", "invitationId", "5E1A",
                    "resourceId", "3B61886A8985430EA0128579FFE4DA76:135281AE7225429B81C41FCB854FA309",
                    "title", "Bob shared Sales Overview", "body", "Have a look")).build());
            Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification("5E1A".hashCode());
            assertEquals("Bob shared Sales Overview", shown.extras.getString(Notification.EXTRA_TITLE));
            shown.contentIntent.send();
            shadowOf(Looper.getMainLooper()).idle();
            Intent open = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            assertEquals(MstrStartupActivity.class.getName(), open.getComponent().getClassName());
            assertEquals("5E1A", open.getStringExtra("notificationId"));
            assertEquals("http://127.0.0.1:" + server.port() + "/RalreRixLibrary/app/3B61886A8985430EA0128579FFE4DA76/135281AE7225429B81C41FCB854FA309/share",
                    open.getData().getQueryParameter("url"));

            // the app starts on the link and opens the shared dossier (through a login when the start asks for one)
            Predicate<Activity> dossierOpen = a -> DossierWebFragment.currentDossierController != null
                    && DossierWebFragment.currentDossierController.getDossierInfo().getObjectID().equals("135281AE7225429B81C41FCB854FA309")
                    && !DossierWebFragment.currentDossierController.getPageState().getMessageId().isEmpty();
            if (!dossierOpen.test(driver.until("a login or the dossier", a -> dossierOpen.test(a) || a.findViewById(ViewIds.user_name) != null && a.findViewById(ViewIds.user_name).isShown()))) {
                driver.logIn("alice", "alice1");
                driver.until("the shared dossier", dossierOpen);
            }
        }
    }

    /** FCM's part: the token the messaging service issues to this device. */
    @Implements(FirebaseInstanceId.class)
    public static class Fcm {
        static String token;

        @Implementation
        public String getToken() {
            return token;
        }
    }
}
