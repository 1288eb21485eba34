package com.ralrerix.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static com.ralrerix.android.ui.activity.LibraryLoginTest.loggedIn;
import static com.ralrerix.android.ui.activity.LibraryLoginTest.shown;

import android.view.View;
import android.widget.TextView;

import com.ralrerix.android.AccountDriver;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity;
import com.ralrerix.android.resources.ViewIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Job 9: log out from the library's options panel drops the session and shows the login again. */
@RunWith(RobolectricTestRunner.class)
public class LogOutTest {
    private static final String CONFIG = "f2b0ee4ec6124984b9156fa64b957134";

    @Test
    public void logOutFromTheOptionsPanelShowsTheLogin() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0);
                 AccountDriver app = new AccountDriver(server.port(), CONFIG)) {
            app.logIn("alice", "alice1");
            app.until("library", a -> a instanceof DossierLibraryActivity && loggedIn()
                    && shown(a, ViewIds.lib_act_bar_user_icon_click_container));
            app.current.findViewById(ViewIds.lib_act_bar_user_icon_click_container).performClick();
            View panel = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            TextView logOut = panel.findViewById(ViewIds.tv_icon_log_out);
            assertEquals(app.current.getString(com.ralrerix.android.R.string.LOG_OUT_CAPITAL), logOut.getText().toString());
            logOut.performClick();
            app.view(ViewIds.user_name);
            assertFalse(loggedIn());
        }
    }

}
