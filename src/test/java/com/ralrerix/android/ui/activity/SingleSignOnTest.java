package com.ralrerix.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.CookieManager;
import android.widget.TextView;

import com.ralrerix.android.AccountDriver;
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
 * Job 5: a server that offers SAML (the stand-in's SsoLibrary) shows the identity provider's button; its
 * sign-in page opens in the app's web view, and the session the identity provider starts is the app's.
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
            otherModes.findViewById(ViewIds.saml_login_button_container).performClick();

            SSOHTMLFormView web = app.view(ViewIds.sso_html_form_view);
            String page = shadowOf(web).getLastLoadedUrl();
            String base = "http://127.0.0.1:" + server.port() + "/SsoLibrary/";
            assertTrue(page, page.startsWith(base + "auth/login?loginMode=1048576&"));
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

            app.until("library", a -> a instanceof DossierLibraryActivity && LibraryLoginTest.loggedIn());
            String token = LoginManager.getInstance().getSessionRegistry()
                    .getSession(MstrApplication.getInstance().getServerInfo()).getSessionId();
            assertEquals(cookie.split(";")[0], "iSession=" + token);
            HttpURLConnection session = (HttpURLConnection) new URL(base + "api/sessions/userInfo").openConnection();
            session.setRequestProperty("X-MSTR-AuthToken", token);
            JSONObject user = new JSONObject(new String(session.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            assertEquals("alice", user.optString("username"));
        }
    }
}
