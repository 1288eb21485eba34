package com.ralrerix.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrerix.android.LibraryScreen;
import com.ralrerix.android.StartDriver;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.offline.queue.OfflineTransactionQueue;
import com.ralrerix.android.ui.view.grid.GridCell3;
import com.ralrerix.android.ui.view.transaction.offline.TranspendingActivity;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Job 35: a transaction submitted while offline waits in the engine's queue, the queue screen lists
 * it, and deleting it there empties the queue; one queued again is resubmitted to the server when the
 * network is back, and the document redraws with the committed change.
 */
@RunWith(RobolectricTestRunner.class)
public class TranspendingActivityTest {
    @Test
    public void offlineTransactionIsListedAndDeleted() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0)) {
            StartDriver driver = new StartDriver(server.port(), new PrintStream(OutputStream.nullOutputStream()));
            driver.toLibrary("alice", "alice1", 90_000);
            DocumentViewerActivity viewer = queueOfflineChange(driver, server.port());
            String docId = viewer.currentDocument.getDocument().getLabel();
            AtomicReference<String> reply = new AtomicReference<>();
            OfflineTransactionQueue queue = OfflineTransactionQueue.getInstance();
            assertEquals(1, queue.countEntriesAt(0));

            Intent list = new Intent(viewer, TranspendingActivity.class).putExtra("currentDocumentId", docId);
            TranspendingActivity screen = Robolectric.buildActivity(TranspendingActivity.class, list).setup().get();
            assertTrue("queue not listed", ViewerDriver.hasText(screen.getWindow().getDecorView(), docId));
            // The document's group is open; its entry reads when it was queued.
            assertTrue("entry time not shown", ViewerDriver.await(() -> shownStartingWith(screen.getWindow().getDecorView(), "Today at "), 5_000));

            screen.sendTransactions(new int[]{0}, new int[]{0});
            assertTrue("entry not deleted", ViewerDriver.await(() -> !queue.hasGroups(), 10_000));
            reply.set(null);
            RequestHelper.getOfflineTransaction(ViewerDriver.reply(reply));
            assertTrue(ViewerDriver.await(() -> reply.get() != null, 10_000));
            assertEquals("{\"queue\":{}}", reply.get());
            assertFalse(ViewerDriver.hasText(screen.getWindow().getDecorView(), docId));

            // Changed and queued again, still offline, and resubmitted when the network is back: the server
            // commits the change made offline and the document redraws with it.
            reply.set(null);
            RequestHelper.changeData("G1", new ArrayList<>(Arrays.asList(new JSONObject().put("rowOrdinal", 0).put("colOrdinal", 0).put("newValue", "777"))),
                    false, "", -1, ViewerDriver.reply(reply));
            assertTrue(ViewerDriver.await(() -> reply.get() != null, 10_000));
            reply.set(null);
            RequestHelper.docTransaction(docId, false, "", "", 8,
                    viewer.currentDocument.getDataSource(), ViewerDriver.reply(reply));
            assertTrue(ViewerDriver.await(() -> reply.get() != null && reply.get().contains("offln"), 10_000));
            goOnline();
            assertTrue("queue not resubmitted", ViewerDriver.await(() -> {
                reply.set(null);
                try {
                    RequestHelper.getOfflineTransaction(ViewerDriver.reply(reply));
                    return ViewerDriver.await(() -> reply.get() != null, 5_000) && "{\"queue\":{}}".equals(reply.get());
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }, 20_000));
            DocumentViewerActivity again = ViewerDriver.open(driver, "Regional Sales");
            assertTrue("the committed change is not drawn", ViewerDriver.await(() -> {
                List<View> drawn = new ArrayList<>();
                DocumentScreen.collect(again.getWindow().getDecorView(), GridCell3.class, drawn);
                return drawn.stream().anyMatch(c -> "777".equals(((GridCell3) c).getValue()));
            }, 20_000));
        }
    }

    /**
     * Opens Regional Sales and, offline, changes East's revenue (650) to 777 in the grid and commits it;
     * the engine's queue, as the server lists it, is loaded into the app's queue.
     */
    static DocumentViewerActivity queueOfflineChange(StartDriver driver, int port) throws Exception {
        DocumentViewerActivity viewer = ViewerDriver.open(driver, "Regional Sales");
        // The user goes offline once the document's grid is drawn.
        assertTrue("no grid", ViewerDriver.await(() -> {
            List<View> drawn = new ArrayList<>();
            DocumentScreen.collect(viewer.getWindow().getDecorView(), GridCell3.class, drawn);
            return viewer.currentDocument != null && viewer.currentDocument.getDocument() != null && !drawn.isEmpty();
        }, 20_000));

        String docId = viewer.currentDocument.getDocument().getLabel();
        AtomicReference<String> reply = new AtomicReference<>();
        // Offline, East's revenue (650) is changed in the grid and the transaction that commits it is made.
        goOffline();
        ArrayList<JSONObject> cells = new ArrayList<>(Arrays.asList(new JSONObject().put("rowOrdinal", 0).put("colOrdinal", 0).put("newValue", "777")));
        RequestHelper.changeData("G1", cells, false, "", -1, ViewerDriver.reply(reply));
        assertTrue(ViewerDriver.await(() -> reply.get() != null, 10_000));
        assertFalse(reply.get(), reply.get().startsWith("FAILED"));
        reply.set(null);
        RequestHelper.docTransaction(docId, false, "", "", 8,
                viewer.currentDocument.getDataSource(), ViewerDriver.reply(reply));
        assertTrue(ViewerDriver.await(() -> reply.get() != null, 10_000));
        assertTrue(reply.get(), reply.get().contains("offln"));

        reply.set(null);
        RequestHelper.getOfflineTransaction(ViewerDriver.reply(reply));
        assertTrue(ViewerDriver.await(() -> reply.get() != null, 10_000));
        assertTrue(reply.get(), reply.get().startsWith("{"));
        OfflineTransactionQueue.getInstance().loadFromJson(new JSONObject(reply.get()));
        // The change waits in the engine's queue with its transaction: the server has not had it.
        assertEquals(0, new JSONObject(LibraryScreen.serverGet(port, "alice", "alice1", "tasksReceived")).optInt("changeData"));
        return viewer;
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

    private static void goOnline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    static void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
