package com.ralrerix.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ralrerix.android.StartDriver;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.offline.queue.OfflineTransactionQueue;
import com.ralrerix.android.ui.view.transaction.offline.TranspendingActivity;

import java.io.OutputStream;
import java.io.PrintStream;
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
 * it, and deleting it there empties the queue.
 */
@RunWith(RobolectricTestRunner.class)
public class TranspendingActivityTest {
    @Test
    public void offlineTransactionIsListedAndDeleted() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0)) {
            StartDriver driver = new StartDriver(server.port(), new PrintStream(OutputStream.nullOutputStream()));
            driver.toLibrary("alice", "alice1", 90_000);
            DocumentViewerActivity viewer = ViewerDriver.open(driver, "Regional Sales");
            assertTrue("no document", ViewerDriver.await(() -> viewer.currentDocument != null && viewer.currentDocument.getDocument() != null, 20_000));

            String docId = viewer.currentDocument.getDocument().getLabel();
            AtomicReference<String> reply = new AtomicReference<>();
            goOffline();
            RequestHelper.docTransaction(docId, false, "", "", 8,
                    viewer.currentDocument.getDataSource(), ViewerDriver.reply(reply));
            assertTrue(ViewerDriver.await(() -> reply.get() != null, 10_000));
            assertTrue(reply.get(), reply.get().contains("offln"));

            OfflineTransactionQueue queue = OfflineTransactionQueue.getInstance();
            reply.set(null);
            RequestHelper.getOfflineTransaction(ViewerDriver.reply(reply));
            assertTrue(ViewerDriver.await(() -> reply.get() != null, 10_000));
            assertTrue(reply.get(), reply.get().startsWith("{"));
            queue.loadFromJson(new JSONObject(reply.get()));
            assertEquals(1, queue.countEntriesAt(0));

            Intent list = new Intent(viewer, TranspendingActivity.class).putExtra("currentDocumentId", docId);
            TranspendingActivity screen = Robolectric.buildActivity(TranspendingActivity.class, list).setup().get();
            assertTrue("queue not listed", ViewerDriver.hasText(screen.getWindow().getDecorView(), docId));

            screen.sendTransactions(new int[]{0}, new int[]{0});
            assertTrue("entry not deleted", ViewerDriver.await(() -> !queue.hasGroups(), 10_000));
            reply.set(null);
            RequestHelper.getOfflineTransaction(ViewerDriver.reply(reply));
            assertTrue(ViewerDriver.await(() -> reply.get() != null, 10_000));
            assertEquals("{\"queue\":{}}", reply.get());
            assertFalse(ViewerDriver.hasText(screen.getWindow().getDecorView(), docId));
        }
    }

    private static void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
