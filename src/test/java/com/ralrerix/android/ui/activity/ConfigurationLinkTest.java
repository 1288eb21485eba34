package com.ralrerix.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.ralrerix.android.AccountDriver;
import com.ralrerix.android.LibraryScreen;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.R;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity;
import com.ralrerix.android.resources.ViewIds;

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
import org.robolectric.shadows.ShadowDialog;

/**
 * An http link to a configuration is applied like the app's own link, and when the
 * administrator changes that configuration the auto-update alarm fetches it, asks, and applies it.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationLinkTest {
    private static final String LINKED = "c0f1a0c0f1a0c0f1a0c0f1a0c0f1a0c0";

    private static String serverName() {
        return MstrApplication.getInstance().getServerInfo().getDisplayName();
    }

    /** The login screen the app opened, wherever the host keeps it. */
    private static Activity loginScreen() {
        for (Stage stage : new Stage[]{Stage.RESUMED, Stage.PAUSED, Stage.STOPPED, Stage.STARTED, Stage.CREATED}) {
            for (Activity a : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(stage)) {
                if (a instanceof DossierLoginActivity && !a.isFinishing()) {
                    return a;
                }
            }
        }
        return null;
    }

    /** The login form's fields show on the screen (under the main screen or not). */
    private static boolean formShown(Activity login) {
        View v = login.findViewById(ViewIds.user_name);
        for (; v != null && v.getId() != android.R.id.content; v = (View) v.getParent()) {
            if (v.getVisibility() != View.VISIBLE) {
                return false;
            }
        }
        return v != null;
    }

    /**
     * Waits for a library opened after the given one for the configuration's server, logging in when the app asks.
     * The configuration's reset of the session can open the login screen before the main screen starts; a device's
     * CLEAR_TOP start of the main screen then closes it and the library asks again, while this host keeps it under
     * the library: the user logs in on the login screen the app opened.
     */
    private static void toLibraryOf(AccountDriver app, String name, Activity before) throws Exception {
        app.until(name, a -> name.equals(serverName()) && a != before
                && (loginScreen() != null || a instanceof DossierLibraryActivity && LibraryLoginTest.loggedIn()));
        Activity login = loginScreen();
        if (login != null) {
            app.until("login form", a -> formShown(login));
            ((EditText) login.findViewById(ViewIds.user_name)).setText("alice");
            ((EditText) login.findViewById(ViewIds.password)).setText("alice1");
            login.findViewById(ViewIds.login).performClick();
            app.until("library of " + name, a -> a instanceof DossierLibraryActivity && LibraryLoginTest.loggedIn());
        }
    }

    /** Runs the app until it shows the question, and answers yes. */
    private static void answerYes(String question) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof AlertDialog && d.isShowing() && question.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
                    ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    return;
                }
            }
        }
        throw new AssertionError("not asked: " + question);
    }

    private static PendingIntent autoUpdateAlarm() {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (MstrActivity.ACTION_CONFIG_AUTO_UPDATE.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm.operation;
            }
        }
        return null;
    }

    @Test
    public void httpLinkAppliesAndTheAlarmUpdatesTheConfiguration() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0)) {
            // not closed: its close pauses the stopped screens again, which unregisters their receivers twice
            AccountDriver app = new AccountDriver(server.port(), LibraryLoginTest.CONFIG);
            app.logIn("alice", "alice1");
            app.until("library", a -> a instanceof DossierLibraryActivity && LibraryLoginTest.loggedIn());
            assertFalse(LibraryScreen.rowsWhen((DossierLibraryActivity) app.current, rows -> !rows.isEmpty()).isEmpty());
            assertEquals(null, autoUpdateAlarm()); // the first configuration asks for no auto-update

            String config = "http://127.0.0.1:" + server.port() + "/RalreRixLibrary/api/mstrClients/library/configs/" + LINKED;
            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(config)).addCategory(Intent.CATEGORY_BROWSABLE);
            Activity library = app.current;
            Robolectric.buildActivity(MstrStartupActivity.class, link).setup();
            answerYes(library.getString(R.string.RECONFIG_APP_TO_SERVER_X_CONFIRM, "127.0.0.1"));
            toLibraryOf(app, "Linked Library", library);
            app.until("auto-update alarm of the linked configuration", a -> autoUpdateAlarm() != null);

            String updated = new String(new URL(config).openStream().readAllBytes(), StandardCharsets.UTF_8)
                    .replace("Linked Library", "Updated Library").replace("\"cntr\":1", "\"cntr\":2");
            HttpURLConnection put = (HttpURLConnection) new URL(config).openConnection();
            put.setRequestMethod("PUT");
            put.setDoOutput(true);
            try (OutputStream out = put.getOutputStream()) {
                out.write(updated.getBytes(StandardCharsets.UTF_8));
            }
            assertEquals(204, put.getResponseCode());
            library = app.current;
            autoUpdateAlarm().send();
            answerYes(library.getString(R.string.CONFIGURATION_UPDATED_MESSAGE));
            toLibraryOf(app, "Updated Library", library);
            assertEquals(2, MstrApplication.getInstance().getAppConfig().getCounter());
        }
    }
}
