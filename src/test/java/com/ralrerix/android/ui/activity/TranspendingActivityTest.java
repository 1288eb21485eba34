package com.ralrerix.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralrerix.android.AccountDriver;
import com.ralrerix.android.LibraryScreen;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.offline.queue.OfflineTransactionQueue;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.view.transaction.offline.GroupByListView;
import com.ralrerix.android.ui.view.transaction.offline.TranspendingActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * A value changed in the data-entry grid and submitted while offline waits in the engine's
 * queue, the queue screen lists it, and deleting it there empties the queue, so that it never reaches the
 * server; one queued with two changes is resubmitted to the server when the network is back, and the
 * server's values are the new ones.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp") // a phone whose window shows the document's grid and submit button
public class TranspendingActivityTest {
    static final String DOCUMENT = "Sales Targets";

    @Test
    public void offlineTransactionIsListedAndDeleted() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0);
                 AccountDriver app = ExtrasHost.toLibrary(server.port())) {
            DocumentViewerActivity viewer = queueOfflineChange(app, server.port(), "300", "700");
            OfflineTransactionQueue queue = OfflineTransactionQueue.getInstance();
            assertEquals(1, queue.countEntriesAt(0));

            TranspendingActivity screen = openQueue(viewer);
            assertTrue("queue not listed under the document's name", ExtrasHost.hasText(screen.getWindow().getDecorView(), DOCUMENT));
            // The document's group is open; its entry reads when it was queued.
            assertTrue("entry time not shown", ViewerDriver.await(() -> shownStartingWith(screen.getWindow().getDecorView(), "Today at "), 5_000));

            // The entry is long-pressed (selected) and deleted with the title's Delete.
            GroupByListView list = queueList(screen);
            longPress(list.getChildAt(1));
            assertTrue(list.isSelectionMode());
            DocumentScreen.tap(screen.findViewById(ViewIds.trans_delete));
            assertTrue("entry not deleted", ViewerDriver.await(() -> !queue.hasGroups(), 10_000));
            assertFalse(ExtrasHost.hasText(screen.getWindow().getDecorView(), DOCUMENT));
            screen.onBackPressed();

            // The network is back: the deleted entry never reaches the server.
            goOnline();
            assertTrue(ViewerDriver.await(() -> received(server.port(), "submitOfflineTransaction") == 1 && !queue.isSubmitting(), 10_000));
            viewer.finish();
            DocumentViewerActivity again = openDocument(app);
            assertTrue("the deleted change was committed", ViewerDriver.cell(again, "300") != null && ViewerDriver.cell(again, "700") == null);

            // Offline again, two values are changed and submitted: one entry. With the queue screen open the
            // network comes back: the entry is resubmitted, the screen's list empties, and the server commits
            // both changes.
            goOffline();
            ViewerDriver.editCell(again, "300", 16);
            ViewerDriver.editCell(again, "500", 12);
            assertTrue(ViewerDriver.await(() -> ViewerDriver.cell(again, "800") != null && ViewerDriver.cell(again, "600") != null, 10_000));
            ViewerDriver.submit(again, again.getString(StringResourceIds.OFFLINE_TRANSACTION_PENDING_WARNING));
            assertTrue(ViewerDriver.await(() -> queue.hasGroups(), 10_000));
            GroupByListView shown = queueList(openQueue(again));
            goOnline();
            assertTrue("queue not resubmitted", ViewerDriver.await(() -> !queue.hasGroups()
                    && shown.getExpandableListAdapter().getGroupCount() == 0 && shown.getChildCount() == 0, 20_000));
            again.finish();
            DocumentViewerActivity last = openDocument(app);
            assertTrue("the committed changes are not the server's", ViewerDriver.await(() -> ViewerDriver.cell(last, "800") != null
                    && ViewerDriver.cell(last, "600") != null, 20_000));
        }
    }

    private static int received(int port, String task) {
        try {
            return new JSONObject(LibraryScreen.serverGet(port, "alice", "alice1", "tasksReceived")).optInt(task);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Opens Sales Targets from the home screen's Sales folder and, offline, taps West's target (300),
     * picks the value in the cell's editor and taps the document's submit button: the change waits in the
     * engine's queue with its transaction, and the app's queue holds it.
     */
    static DocumentViewerActivity queueOfflineChange(AccountDriver app, int port, String... fromTo) throws Exception {
        app.current.startActivity(ExtrasHost.homeScreenIntent());
        app.until("home screen", a -> a instanceof CustomizedHomeScreenActivity
                && ExtrasHost.tapRow(ExtrasHost.list(a, ViewIds.homescreen_grid), "Sales folder"));
        DocumentViewerActivity viewer = openDocument(app);
        goOffline();
        for (int i = 0; i < fromTo.length; i += 2) {
            String to = fromTo[i + 1];
            ViewerDriver.editCell(viewer, fromTo[i], Integer.parseInt(to) / 50);
            assertTrue("the cell does not show the new value", ViewerDriver.await(() -> ViewerDriver.cell(viewer, to) != null, 10_000));
        }
        ViewerDriver.submit(viewer, viewer.getString(StringResourceIds.OFFLINE_TRANSACTION_PENDING_WARNING));
        assertTrue("queue not loaded", ViewerDriver.await(() -> OfflineTransactionQueue.getInstance().hasGroups(), 10_000));
        // The change waits in the engine's queue with its transaction: the server has not had it.
        JSONObject received = new JSONObject(LibraryScreen.serverGet(port, "alice", "alice1", "tasksReceived"));
        assertEquals(0, received.optInt("changeData"));
        assertEquals(0, received.optInt("DocTransaction"));
        return viewer;
    }

    /** Taps the document in the Sales folder shown now; returns the viewer once its grid is drawn. */
    static DocumentViewerActivity openDocument(AccountDriver app) throws Exception {
        app.until("folder", a -> a instanceof FolderBrowseActivity && ExtrasHost.tapRow(ExtrasHost.list(a, android.R.id.list), DOCUMENT));
        DocumentViewerActivity viewer = (DocumentViewerActivity) app.until("document", a -> a instanceof DocumentViewerActivity
                && ((DocumentViewerActivity) a).currentDocument != null && ((DocumentViewerActivity) a).currentDocument.getDocument() != null);
        assertTrue("grid not drawn", ViewerDriver.await(() -> ViewerDriver.cell(viewer, "Target") != null, 20_000));
        return viewer;
    }

    /**
     * A finger on the action bar's more button, then on the offline transactions item of the menu it
     * opens (on a phone the item sits there); the queue screen it asks for is started.
     */
    static TranspendingActivity openQueue(DocumentViewerActivity viewer) throws Exception {
        View more = viewer.getActionBarView().findViewById(ViewIds.rsd_more_button);
        assertTrue("the more button is not shown", more.isShown() && more.getWidth() > 0);
        DocumentScreen.tap(more);
        assertTrue("the more menu", ViewerDriver.await(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null
                && shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing(), 5_000));
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View item = menu.getContentView().findViewById(ViewIds.rsd_offline_trans_button);
        assertTrue("no offline transactions item in the more menu", item != null && item.isShown() && item.getWidth() > 0 && item.getHeight() > 0);
        assertEquals("the queued count in the menu", "1", ((TextView) menu.getContentView().findViewById(ViewIds.rsd_offline_trans_count)).getText().toString());
        DocumentScreen.tap(item);
        assertTrue("the queue screen is not asked for", ViewerDriver.await(() -> shadowOf(viewer).peekNextStartedActivityForResult() != null, 5_000));
        ShadowActivity.IntentForResult started = shadowOf(viewer).peekNextStartedActivityForResult();
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(TranspendingActivity.class, started.intent).setup().get();
    }

    static GroupByListView queueList(TranspendingActivity screen) {
        List<View> groups = new ArrayList<>();
        DocumentScreen.collect(screen.getWindow().getDecorView(), GroupByListView.class, groups);
        GroupByListView list = (GroupByListView) groups.get(0);
        return list;
    }

    /** A finger held on the row, through its window, until the long press. */
    static void longPress(View row) {
        int[] at = new int[2];
        row.getLocationInWindow(at);
        float x = at[0] + 10, y = at[1] + row.getHeight() / 2f;
        View window = row.getRootView();
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
        window.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger's tap on the row's left part, through its window. */
    static void tapRow(View row) {
        DocumentScreen.dragFrom(row, 10, row.getHeight() / 2, 0, 0);
    }

    private static boolean shownStartingWith(View v, String start) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().startsWith(start)) {
            return true;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (shownStartingWith(((ViewGroup) v).getChildAt(i), start)) {
                return true;
            }
        }
        return false;
    }

    static void goOnline() {
        setNetwork(NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    static void goOffline() {
        setNetwork(NetworkInfo.DetailedState.DISCONNECTED, NetworkInfo.State.DISCONNECTED);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** The host's network changes, not yet announced. */
    static void setNetwork(NetworkInfo.DetailedState detail, NetworkInfo.State state) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(detail, ConnectivityManager.TYPE_WIFI, 0, true, state));
    }
}
