package com.ralrerix.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.ralrerix.android.AccountDriver;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.R;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity;
import com.ralrerix.android.dossier.ui.fragment.DossierWebFragment;
import com.ralrerix.android.infrastructure.LoginManager;
import com.ralrerix.android.infrastructure.SessionManager.SessionInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * A configuration whose home screen is a dossier opens that dossier after the login; an unknown
 * configuration says so and Ok goes back to the app; a link that relaunches the app while logged in
 * keeps the session.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    private static final String HOME = "40e5c4ee40e5c4ee40e5c4ee40e5c4ee";

    private static Intent link(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("ralrerix://configuration?url=" + Uri.encode(url))).addCategory(Intent.CATEGORY_BROWSABLE);
    }

    private static String token() {
        SessionInfo s = LoginManager.getInstance().getSessionRegistry().getSession(MstrApplication.getInstance().getServerInfo());
        return s == null ? null : s.getSessionId();
    }

    @Test
    public void homeDossierThenInvalidLinkThenRelaunchKeepsTheSession() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0)) {
            String base = "http://127.0.0.1:" + server.port() + "/RalreRixLibrary/";
            try (AccountDriver app = new AccountDriver(server.port(), HOME)) {
                app.logIn("alice", "alice1");
                app.until("home dossier", a -> a instanceof DossierLibraryActivity
                        && DossierWebFragment.isDossierFragmentShown(((FragmentActivity) a).getSupportFragmentManager()));
                assertEquals("Sales Overview", DossierWebFragment.currentDossier.getName());
                Activity home = app.current;
                Robolectric.buildActivity(MstrStartupActivity.class, link(base + "api/mstrClients/library/configs/0000")).setup();
                long end = System.currentTimeMillis() + 30_000;
                Dialog invalid = null;
                while (invalid == null && System.currentTimeMillis() < end) {
                    shadowOf(Looper.getMainLooper()).idle();
                    Dialog d = ShadowDialog.getLatestDialog();
                    invalid = d != null && d.isShowing() ? d : null;
                    Thread.sleep(50);
                }
                TextView message = invalid.findViewById(android.R.id.message);
                assertEquals(invalid.getContext().getString(R.string.CONFIGURATION_LINK_IS_INVALID), message.getText().toString());
                invalid.findViewById(android.R.id.button1).performClick();
                app.until("back in the library", a -> a instanceof DossierLibraryActivity && a != home);

                String token = token();
                Robolectric.buildActivity(MstrStartupActivity.class,
                        link(base + "app/3B61886A8985430EA0128579FFE4DA76/95A72AE6A438427E80015570775EB53C")).setup();
                Activity library = app.current;
                app.until("relaunched library", a -> a instanceof DossierLibraryActivity && a != library);
                Thread.sleep(1000);
                app.until("settled", a -> true);
                assertTrue(app.current instanceof DossierLibraryActivity);
                assertEquals(token, token());
            }
        }
    }
}
