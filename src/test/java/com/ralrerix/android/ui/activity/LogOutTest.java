package com.ralrerix.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.ralrerix.android.ui.activity.LibraryLoginTest.loggedIn;
import static com.ralrerix.android.ui.activity.LibraryLoginTest.shown;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.ralrerix.android.AccountDriver;
import com.ralrerix.android.LibraryScreen;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity;
import com.ralrerix.android.infrastructure.LoginManager;
import com.ralrerix.android.resources.ViewIds;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Log out, tapped in the options panel that the library's user icon opens, ends the session on the
 * server and shows one login screen, whose Settings opens the advanced settings.
 */
@RunWith(RobolectricTestRunner.class)
public class LogOutTest {
    @Test
    public void logOutEndsTheServerSessionAndShowsTheLogin() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0);
                 AccountDriver app = new AccountDriver(server.port(), LibraryLoginTest.CONFIG)) {
            app.logIn("alice", "alice1");
            app.until("library", a -> a instanceof DossierLibraryActivity && loggedIn()
                    && shown(a, ViewIds.lib_act_bar_user_icon_click_container));
            String token = LoginManager.getInstance().getSessionRegistry().getSession(MstrApplication.getInstance().getServerInfo()).getSessionId();
            URL session = new URL("http://127.0.0.1:" + server.port() + "/RalreRixLibrary/api/sessions");
            assertEquals(200, status(session, token));

            LibraryScreen.tap(app.current.findViewById(ViewIds.lib_act_bar_user_icon_click_container));
            View panel = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            LibraryScreen.frames(panel);
            TextView logOut = panel.findViewById(ViewIds.tv_icon_log_out);
            assertEquals(app.current.getString(com.ralrerix.android.R.string.LOG_OUT_CAPITAL), logOut.getText().toString());
            assertEquals(app.current.getString(com.ralrerix.android.R.string.NOTIFICATIONS),
                    ((TextView) panel.findViewById(ViewIds.dossier_setting_notification_setting_toggle_button)).getText().toString());
            LibraryScreen.tap(logOut);
            app.until("session ended on the server", a -> status(session, token) == 401);
            app.view(ViewIds.user_name);
            assertFalse(loggedIn());

            // the login screen's Settings opens the advanced settings, and their Close shuts them
            TextView settings = app.current.findViewById(ViewIds.dossier_login_advanced_setting_icon);
            LibraryScreen.frames(settings);
            assertEquals("Settings", settings.getText().toString());
            LibraryScreen.tap(settings);
            View advanced = app.view(ViewIds.layout_dossier_settings_advanced);
            LibraryScreen.tap(advanced.findViewById(ViewIds.tv_icon_back));
            LibraryScreen.frames(settings);
            assertFalse(advanced.isShown());

            // one login screen serves the log out and the library's reload: logging in leads back to the library
            Activity login = app.current;
            app.logIn("alice", "alice1");
            app.until("login screen closed", a -> a != login);
            assertTrue(app.current.getClass().getSimpleName(), app.current instanceof DossierLibraryActivity);
        }
    }

    private static int status(URL url, String token) {
        try {
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setRequestProperty("X-MSTR-AuthToken", token);
            return c.getResponseCode();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
