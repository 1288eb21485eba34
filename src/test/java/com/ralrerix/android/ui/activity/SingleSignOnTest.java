package com.ralrerix.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.CookieManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrerix.android.AccountDriver;
import com.ralrerix.android.LibraryScreen;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.R;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity;
import com.ralrerix.android.infrastructure.LoginManager;
import com.ralrerix.android.resources.ViewIds;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A server that offers SAML (the stand-in's SsoLibrary) shows the identity provider's button; its
 * sign-in page opens in the app's web view, and the session the identity provider starts is the app's; a server
 * that offers OIDC without a native client signs in on its own page the same way.
 * The test plays the web view's engine: it posts the page's form, keeps the cookie and follows the redirect.
 */
@RunWith(RobolectricTestRunner.class)
public class SingleSignOnTest {
    private static final String CONFIG = "55015501550155015501550155015501";

    @Test
    public void samlInTheWebViewLogsInWithTheIdentityProvidersSession() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0);
                 AccountDriver app = new AccountDriver(server.port(), CONFIG)) {
            app.until("SAML button", a -> LibraryLoginTest.shown(a, ViewIds.other_modes_container));
            View otherModes = app.current.findViewById(ViewIds.other_modes_container);
            TextView label = otherModes.findViewById(ViewIds.saml_login_button_round_label);
            assertEquals(app.current.getString(R.string.LOGIN_WITH_IDENTITY), label.getText().toString());
            LibraryScreen.tap(otherModes.findViewById(ViewIds.saml_login_button_container));

            String cookie = signInOnThePage(app, "http://127.0.0.1:" + server.port() + "/SsoLibrary/", 1048576);
            app.until("library", a -> a instanceof DossierLibraryActivity && LibraryLoginTest.loggedIn());
            String token = LoginManager.getInstance().getSessionRegistry()
                    .getSession(MstrApplication.getInstance().getServerInfo()).getSessionId();
            assertEquals(cookie.split(";")[0], "iSession=" + token);
            HttpURLConnection session = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/SsoLibrary/api/sessions/userInfo").openConnection();
            session.setRequestProperty("X-MSTR-AuthToken", token);
            JSONObject user = new JSONObject(new String(session.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            assertEquals("alice", user.optString("username"));
        }
    }

    /** A server that offers OIDC with no native client: its OIDC button opens the server's own sign-in page. */
    @Test
    public void oidcWithoutANativeClientSignsInOnTheServersPage() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0);
                 AccountDriver app = new AccountDriver(server.port(), "01dc01dc01dc01dc01dc01dc01dc01dc")) {
            View oidc = app.view(ViewIds.oidc_button_container);
            assertEquals(app.current.getString(R.string.LOGIN_WITH_OIDC), ((TextView) oidc.findViewById(ViewIds.oidc_button)).getText().toString());
            LibraryScreen.tap(oidc);
            signInOnThePage(app, "http://127.0.0.1:" + server.port() + "/OidcLibrary/", 4194304);
            app.until("library", a -> a instanceof DossierLibraryActivity && LibraryLoginTest.loggedIn());
        }
    }

    /**
     * The sign-in page the app shows in its web view, for the login mode: drawn, with no error; the user signs
     * in as alice on it (the test posts the page's form as the web view's engine would) and the app sees the
     * redirect. Returns the session cookie the page set.
     */
    private static String signInOnThePage(AccountDriver app, String base, int mode) throws Exception {
        SSOHTMLFormView web = app.view(ViewIds.sso_html_form_view);
        // the page takes the room the sign-in card leaves (this host's WebView measures no content of its own)
        LinearLayout.LayoutParams room = (LinearLayout.LayoutParams) web.getLayoutParams();
        assertTrue(room.height == LinearLayout.LayoutParams.MATCH_PARENT || room.height == 0 && room.weight > 0);
        assertFalse(app.current.findViewById(ViewIds.try_again_button).isShown());
        String page = shadowOf(web).getLastLoadedUrl();
        assertTrue(page, page.startsWith(base + "auth/login?loginMode=" + mode + "&"));
        String form = new String(new URL(page).openStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(form, form.contains("action=\"login\""));
        HttpURLConnection post = (HttpURLConnection) new URL(new URL(page), "login").openConnection();
        post.setInstanceFollowRedirects(false);
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write("username=alice&password=alice1".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, post.getResponseCode());
        String cookie = post.getHeaderField("Set-Cookie");
        CookieManager.getInstance().setCookie(page, cookie);
        String next = new URL(new URL(page), post.getHeaderField("Location")).toString();
        shadowOf(web).getWebViewClient().onPageStarted(web, next, null);
        return cookie;
    }
}
