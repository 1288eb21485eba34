package com.ralrerix.android.ui.activity;

import static com.ralrerix.android.ui.activity.ExtrasHost.hasText;
import static com.ralrerix.android.ui.activity.ExtrasHost.list;
import static com.ralrerix.android.ui.activity.ExtrasHost.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The customised home screen the configuration gives opens a folder (whose document opens in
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
     * At a phone's 320x470: the home screen's bar reads the caption its configuration gives, and the
     * folder its button opens (tapped by finger) reads the folder's name, as does a subfolder tapped in it;
     * each screen's content starts below its bar.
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
            DocumentScreen.tap(DocumentScreen.find(app.current.findViewById(android.R.id.list), "Quarterly"));
            app.until("subfolder", a -> titleInBar(a, "Quarterly", ViewIds.object_list));
        }
    }

    /**
     * On a tablet: the home screen the configuration gives is the folder browser, whose bar shows the
     * Home and Subscription tabs; a folder button whose project login fails (a wrong stored password, the
     * prompt for another one cancelled) shows the error, and its OK, tapped by finger, leaves the Home tab.
     */
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void onATabletTheBarShowsTabsAndAFailedProjectLoginIsReported() throws Exception {
        LibraryScreen.tapGetStartedWhenShown();
        try (StubServerProcess server = StubServerProcess.start(0);
                 AccountDriver app = ExtrasHost.toLibrary(withConfig(server.port(), c -> c.getJSONObject("cty").getJSONArray("wsl")
                         .getJSONObject(0).getJSONArray("pl").getJSONObject(0).getJSONObject("pc").put("ps", "wrong")))) {
            app.current.startActivity(ExtrasHost.homeScreenIntent());
            app.until("folder browser", a -> a instanceof FolderBrowseActivity && titleInBar(a, "Home", ViewIds.object_list)
                    && titleInBar(a, "Subscription", ViewIds.object_list) && DocumentScreen.find(a.findViewById(android.R.id.list), "Sales folder") != null);
            DocumentScreen.tap(DocumentScreen.find(app.current.findViewById(android.R.id.list), "Sales folder"));
            app.until("login prompt", a -> a instanceof LoginActivity && a.findViewById(ViewIds.cancel_button) != null);
            LibraryScreen.frames(app.current.getWindow().getDecorView());
            LibraryScreen.tap(app.current.findViewById(ViewIds.cancel_button));
            tapDialogButton(AlertDialog.BUTTON_NEGATIVE, "You need to log in to continue.");
            assertTrue(app.current.isFinishing());
            app.resumePrevious();
            tapDialogButton(AlertDialog.BUTTON_POSITIVE, "Error");
            assertTrue(titleInBar(app.current, "Home", ViewIds.object_list));

            // The Subscription tab shows the subscriptions in the room the folder list had.
            LibraryScreen.tap(DocumentScreen.find(app.current.findViewById(ViewIds.mstr_toolbar), "Subscription"));
            app.until("the subscriptions drawn", a -> {
                LibraryScreen.frames(a.getWindow().getDecorView());
                View row = DocumentScreen.find(a.findViewById(ViewIds.subscription_list), "Regional Sales (daily)");
                return row != null && row.isShown() && row.getHeight() > 0;
            });
        }
    }

    /**
     * At a phone's 320x470: a home-screen folder whose project login fails (a wrong stored password, the
     * prompt cancelled, the error's OK tapped by finger) returns to the project list, drawn below the Home bar.
     */
    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void onAPhoneAFailedProjectLoginInAFolderShowsTheProjectList() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0);
                 AccountDriver app = ExtrasHost.toLibrary(withConfig(server.port(), c -> c.getJSONObject("cty").getJSONArray("wsl")
                         .getJSONObject(0).getJSONArray("pl").getJSONObject(0).getJSONObject("pc").put("ps", "wrong")))) {
            app.current.startActivity(ExtrasHost.homeScreenIntent());
            app.until("home screen", a -> a instanceof CustomizedHomeScreenActivity && titleInBar(a, "Sales home", ViewIds.homescreen_grid));
            DocumentScreen.tap(DocumentScreen.find(app.current.findViewById(ViewIds.homescreen_grid), "Sales folder"));
            app.until("login prompt", a -> a instanceof LoginActivity && a.findViewById(ViewIds.cancel_button) != null);
            LibraryScreen.frames(app.current.getWindow().getDecorView());
            LibraryScreen.tap(app.current.findViewById(ViewIds.cancel_button));
            tapDialogButton(AlertDialog.BUTTON_NEGATIVE, "You need to log in to continue.");
            app.resumePrevious();
            tapDialogButton(AlertDialog.BUTTON_POSITIVE, "Error");
            app.until("the project list drawn below the Home bar", a -> {
                View row = a instanceof FolderBrowseActivity && titleInBar(a, "Home", android.R.id.list)
                        ? DocumentScreen.find(a.findViewById(android.R.id.list), "Tutorial") : null;
                return row != null && row.isShown() && row.getHeight() > 0;
            });
        }
    }

    /** Waits for the dialog with this message and taps its button by finger; returns once it has closed. */
    private static void tapDialogButton(int which, String message) throws Exception {
        ExtrasHost.await(message, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && DocumentScreen.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), message) != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        LibraryScreen.frames(dialog.getWindow().getDecorView());
        LibraryScreen.tap(dialog.getButton(which));
        ExtrasHost.await("dialog closed", () -> !dialog.isShowing());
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
        return withConfig(port, c -> c.getJSONObject("cty").getJSONArray("wsl").getJSONObject(0).put("nm", "localhost"));
    }

    private interface Edit {
        Object apply(JSONObject config) throws Exception;
    }

    /** Edits the server's configuration as an administrator would; returns the port. */
    private static int withConfig(int port, Edit edit) throws Exception {
        URL url = new URL("http://localhost:" + port + "/RalreRixLibrary/api/mstrClients/library/configs/" + ExtrasHost.CONFIG);
        JSONObject config = new JSONObject(new String(url.openStream().readAllBytes(), StandardCharsets.UTF_8));
        edit.apply(config);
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
