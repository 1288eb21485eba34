package com.ralrerix.android.ui.activity;

import static com.ralrerix.android.ui.activity.ExtrasHost.hasText;
import static com.ralrerix.android.ui.activity.ExtrasHost.list;
import static com.ralrerix.android.ui.activity.ExtrasHost.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;

import com.ralrerix.android.AccountDriver;
import com.ralrerix.android.LibraryScreen;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.resources.ViewIds;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 36: the customised home screen the configuration gives opens a folder (whose document opens in
 * the viewer) and the user's subscriptions, each listed from the server and opening its document; the folder's project settings
 * are asked for and answered. The configuration names the server by another address of this machine than
 * the one it listens on, and the subscriptions are found on the server the app reached.
 */
@RunWith(RobolectricTestRunner.class)
public class FolderBrowseActivityTest {
    @Test
    public void homeScreenOpensAFolderAndTheSubscriptions() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0);
                 AccountDriver app = ExtrasHost.toLibrary(atAnotherAddress(server.port()))) {
            app.current.startActivity(ExtrasHost.homeScreenIntent());
            app.until("home screen", a -> a instanceof CustomizedHomeScreenActivity && list(a, ViewIds.homescreen_grid) != null);
            assertTrue(tapRow(list(app.current, ViewIds.homescreen_grid), "Sales folder"));
            app.until("folder", a -> a instanceof FolderBrowseActivity && tapRow(list(a, android.R.id.list), "Regional Sales"));
            Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(DocumentViewerActivity.class.getName(), open.getComponent().getClassName());
            assertEquals("5A2FA5BCD31947E8A772CD2AD3B12E9B", open.getStringExtra("documentID"));
            // Opening the folder asked for the project's settings, which the server answers.
            assertTrue(new JSONObject(LibraryScreen.serverGet(server.port(), "alice", "alice1", "tasksReceived")).optInt("getProjectSettings") > 0);
            String session = new JSONObject(ExtrasHost.task(server.port(), "taskId=mobileLogin&userid=alice&password=alice1")).getString("sessionState");
            assertEquals("Tutorial", new JSONObject(ExtrasHost.task(server.port(),
                    "taskId=getProjectSettings&projectID=3B61886A8985430EA0128579FFE4DA76&sessionState=" + session)).getString("name"));

            app.current.finish();
            app.until("home screen", a -> a instanceof CustomizedHomeScreenActivity
                    && tapRow(list(a, ViewIds.homescreen_grid), "My subscriptions"));
            app.until("subscriptions", a -> a instanceof FolderBrowseActivity && list(a, android.R.id.list) != null
                    && hasText(list(a, android.R.id.list), "Regional Sales (daily)"));
            // A subscription tapped opens its document, drawn.
            assertTrue(tapRow(list(app.current, android.R.id.list), "Regional Sales (daily)"));
            DocumentViewerActivity viewer = (DocumentViewerActivity) app.until("subscribed document", a -> a instanceof DocumentViewerActivity
                    && DocumentScreen.find(a.getWindow().getDecorView(), "Revenue and units by region") != null);
            assertEquals("5A2FA5BCD31947E8A772CD2AD3B12E9B", viewer.currentDocument.getDocument().getLabel());
        }
    }

    /**
     * Job 36 at a phone's 320x470: the home screen's bar reads the caption its configuration gives, and the
     * folder its button opens (tapped by finger) reads the folder's name; each screen's content starts below its bar.
     */
    @Test
    public void barsReadTheHomeScreenAndFolderTitles() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0);
                 AccountDriver app = ExtrasHost.toLibrary(server.port())) {
            app.current.startActivity(ExtrasHost.homeScreenIntent());
            app.until("home screen", a -> a instanceof CustomizedHomeScreenActivity && titleInBar(a, "Sales home", ViewIds.homescreen_grid));
            View button = DocumentScreen.find(app.current.findViewById(ViewIds.homescreen_grid), "Sales folder");
            DocumentScreen.tap(button);
            app.until("folder", a -> a instanceof FolderBrowseActivity && a.findViewById(android.R.id.list) != null
                    && titleInBar(a, "Sales", android.R.id.list));
        }
    }

    /** The window drawn: the title is shown inside the layout's bar, and the view with this id starts below the bar. */
    private static boolean titleInBar(Activity a, String title, int content) {
        LibraryScreen.frames(a.getWindow().getDecorView());
        View bar = a.findViewById(ViewIds.mstr_toolbar);
        View shown = bar == null ? null : DocumentScreen.find(bar, title);
        if (shown == null || !shown.isShown() || shown.getWidth() == 0 || shown.getHeight() == 0) {
            return false;
        }
        Rect inBar = new Rect(), barRect = new Rect(), contentRect = new Rect();
        shown.getGlobalVisibleRect(inBar);
        bar.getGlobalVisibleRect(barRect);
        a.findViewById(content).getGlobalVisibleRect(contentRect);
        return barRect.contains(inBar) && inBar.height() == shown.getHeight() && contentRect.top >= barRect.bottom;
    }

    /** Has the server's configuration name it as localhost, as an administrator would edit it; returns the port. */
    private static int atAnotherAddress(int port) throws Exception {
        URL url = new URL("http://localhost:" + port + "/RalreRixLibrary/api/mstrClients/library/configs/" + ExtrasHost.CONFIG);
        JSONObject config = new JSONObject(new String(url.openStream().readAllBytes(), StandardCharsets.UTF_8));
        config.getJSONObject("cty").getJSONArray("wsl").getJSONObject(0).put("nm", "localhost");
        HttpURLConnection put = (HttpURLConnection) url.openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        try (OutputStream out = put.getOutputStream()) {
            out.write(config.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(204, put.getResponseCode());
        return port;
    }
}
