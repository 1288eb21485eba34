package com.ralrerix.android.ui.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.ralrerix.android.AccountDriver;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.infrastructure.LoginManager;
import com.ralrerix.android.resources.ViewIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Library login with a wrong password (job 4's error path): the error shows and the login stays. */
@RunWith(RobolectricTestRunner.class)
public class LibraryLoginTest {
    private static final String CONFIG = "f2b0ee4ec6124984b9156fa64b957134";

    static boolean loggedIn() {
        return LoginManager.getInstance().getSessionRegistry().hasSession(MstrApplication.getInstance().getServerInfo());
    }

    @Test
    public void wrongPasswordShowsTheErrorAndStaysOnTheLogin() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0);
                 AccountDriver app = new AccountDriver(server.port(), CONFIG)) {
            app.logIn("alice", "wrong");
            app.until("login error", a -> shown(a, ViewIds.password_error) || shown(a, ViewIds.error_message));
            assertTrue(app.current.findViewById(ViewIds.user_name).isShown());
            assertFalse(loggedIn());
        }
    }

    static boolean shown(android.app.Activity a, int id) {
        View v = a.findViewById(id);
        return v != null && v.isShown() && (!(v instanceof TextView) || ((TextView) v).getText().length() > 0);
    }
}
