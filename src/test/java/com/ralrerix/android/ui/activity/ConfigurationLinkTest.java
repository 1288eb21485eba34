package com.ralrerix.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ralrerix.android.AccountDriver;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Job 3: an http link to a configuration is applied like the app's own link, and when the
 * administrator changes that configuration the auto-update alarm fetches it, asks, and applies it.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationLinkTest {
    private static final String LINKED = "c0f1a0c0f1a0c0f1a0c0f1a0c0f1a0c0";

    private static String serverName() {
        return MstrApplication.getInstance().getServerInfo().getDisplayName();
    }

    /** Waits for the configuration's server, logging in again when it asks, then for its library. */
    private static void toLibraryOf(AccountDriver app, String name) throws Exception {
        app.until(name, a -> name.equals(serverName())
                && (a instanceof DossierLoginActivity || a instanceof DossierLibraryActivity && LibraryLoginTest.loggedIn()));
        if (app.current instanceof DossierLoginActivity) {
            app.logIn("alice", "alice1");
            app.until("library of " + name, a -> a instanceof DossierLibraryActivity && LibraryLoginTest.loggedIn());
        }
    }

    @Test
    public void httpLinkAppliesAndTheAlarmUpdatesTheConfiguration() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0)) {
            // not closed: its close pauses the stopped screens again, which unregisters their receivers twice
            AccountDriver app = new AccountDriver(server.port(), LibraryLoginTest.CONFIG);
            app.logIn("alice", "alice1");
            app.until("library", a -> a instanceof DossierLibraryActivity && LibraryLoginTest.loggedIn());

            String config = "http://127.0.0.1:" + server.port() + "/RalreRixLibrary/api/mstrClients/library/configs/" + LINKED;
            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(config)).addCategory(Intent.CATEGORY_BROWSABLE);
            Robolectric.buildActivity(MstrStartupActivity.class, link).setup();
            toLibraryOf(app, "Linked Library");

            String updated = new String(new URL(config).openStream().readAllBytes(), StandardCharsets.UTF_8)
                    .replace("Linked Library", "Updated Library").replace("\"cntr\":1", "\"cntr\":2");
            HttpURLConnection put = (HttpURLConnection) new URL(config).openConnection();
            put.setRequestMethod("PUT");
            put.setDoOutput(true);
            try (OutputStream out = put.getOutputStream()) {
                out.write(updated.getBytes(StandardCharsets.UTF_8));
            }
            assertEquals(204, put.getResponseCode());
            AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
            for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
                if (MstrActivity.ACTION_CONFIG_AUTO_UPDATE.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                    alarm.operation.send();
                }
            }
            toLibraryOf(app, "Updated Library");
            assertEquals(2, MstrApplication.getInstance().getAppConfig().getCounter());
        }
    }
}
