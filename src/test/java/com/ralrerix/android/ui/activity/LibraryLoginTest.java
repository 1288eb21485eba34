package com.ralrerix.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ralrerix.android.AccountDriver;
import com.ralrerix.android.LibraryScreen;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.R;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity;
import com.ralrerix.android.infrastructure.LoginManager;
import com.ralrerix.android.resources.ViewIds;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A wrong password shows the message the server's refusal produces and the login stays; an
 * expired password (carol) opens the password change, and the new password logs in; a session the server
 * ended asks the same user for the password alone.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryLoginTest {
    static final String CONFIG = "f2b0ee4ec6124984b9156fa64b957134";

    static boolean loggedIn() {
        return LoginManager.getInstance().getSessionRegistry().hasSession(MstrApplication.getInstance().getServerInfo());
    }

    @Test
    public void wrongPasswordThenExpiredPasswordChange() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0);
                 AccountDriver app = new AccountDriver(server.port(), CONFIG)) {
            app.logIn("alice", "wrong");
            String refused = app.current.getString(R.string.RALRERIX_CLOUD_EXPRESS_INCORRECT_USER_NAME_OR_PASSWORD);
            app.until("login error", a -> shown(a, ViewIds.error_message)
                    && refused.equals(((TextView) a.findViewById(ViewIds.error_message)).getText().toString()));
            assertTrue(app.current.findViewById(ViewIds.user_name).isShown());
            assertFalse(loggedIn());

            app.logIn("carol", "carol1");
            AccountDriver.type(app.view(ViewIds.new_password), "carol2");
            AccountDriver.type(app.current.findViewById(ViewIds.confirm_password), "carol2");
            LibraryScreen.tap(app.current.findViewById(ViewIds.login));
            TextView changed = app.view(ViewIds.password_changed);
            assertEquals(app.current.getString(R.string.PASSWORD_CHANGED), changed.getText().toString());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the confirmation stays 2 s
            DossierLibraryActivity library = (DossierLibraryActivity) app.until("library", a -> a instanceof DossierLibraryActivity && loggedIn());
            assertTrue(LibraryScreen.rowsWhen(library, rows -> rows.contains("Headcount")).contains("Headcount"));
        }
    }

    /** The server ends the session: the app asks the same user back for the password only, and another user can be chosen. */
    @Test
    public void anEndedSessionAsksTheSameUserForThePassword() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0);
                 AccountDriver app = new AccountDriver(server.port(), CONFIG)) {
            app.logIn("alice", "alice1");
            DossierLibraryActivity shown = (DossierLibraryActivity) app.until("library", a -> a instanceof DossierLibraryActivity && loggedIn());
            assertTrue(LibraryScreen.rowsWhen(shown, rows -> rows.contains("Sales Overview")).contains("Sales Overview"));
            String token = LoginManager.getInstance().getSessionRegistry().getSession(MstrApplication.getInstance().getServerInfo()).getSessionId();
            HttpURLConnection end = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/RalreRixLibrary/api/logout").openConnection();
            end.setRequestMethod("POST");
            end.setRequestProperty("X-MSTR-AuthToken", token);
            assertEquals(204, end.getResponseCode());

            // the app learns it only from its next request: a pull on the list
            LibraryScreen.drag(shown.findViewById(ViewIds.dossier_library_recycler_view_in_list), 0.05f, 0.95f);
            TextView hi = app.view(ViewIds.welcome_user_name);
            assertEquals(app.current.getString(R.string.HI_USER, "Alice"), hi.getText().toString());
            assertNull(app.current.findViewById(ViewIds.user_name));
            LibraryScreen.tap(app.current.findViewById(ViewIds.user_name_tag));
            TextView other = app.view(ViewIds.expand_close_icon);
            assertEquals(app.current.getString(R.string.SWITCH_USER), other.getText().toString());

            AccountDriver.type(app.current.findViewById(ViewIds.password), "alice1");
            LibraryScreen.tap(app.current.findViewById(ViewIds.once_login_button));
            DossierLibraryActivity library = (DossierLibraryActivity) app.until("library", a -> a instanceof DossierLibraryActivity && loggedIn());
            assertTrue(LibraryScreen.rowsWhen(library, rows -> rows.contains("Sales Overview")).contains("Sales Overview"));
        }
    }

    /** The user types a name, leaves the login screen and comes back: the name is still there. */
    @Test
    public void aTypedUserNameStaysWhenTheUserComesBack() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0);
                 AccountDriver app = new AccountDriver(server.port(), CONFIG)) {
            AccountDriver.type(app.view(ViewIds.user_name), "alice");
            app.reopen();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            TextView name = app.view(ViewIds.user_name);
            assertEquals("alice", name.getText().toString());
        }
    }

    static boolean shown(android.app.Activity a, int id) {
        View v = a.findViewById(id);
        return v != null && v.isShown() && (!(v instanceof TextView) || ((TextView) v).getText().length() > 0);
    }
}
