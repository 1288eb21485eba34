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

import com.ralrerix.android.StartDriver;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.offline.queue.OfflineTransactionQueue;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.fragment.DossierFragment;
import com.ralrerix.android.ui.view.grid.GridCell3;
import com.ralrerix.android.ui.view.transaction.offline.GroupByListView;
import com.ralrerix.android.ui.view.transaction.offline.TranspendingActivity;

import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Job 35, editing: a transaction queued offline is opened for editing, still offline, from the queue screen; the
 * viewer shows its document with the queued change, and submitting it commits that change and
 * takes the entry out of the queue.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineTransactionEditTest {
    @Test
    public void queuedTransactionIsEditedAndSubmitted() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0)) {
            StartDriver driver = new StartDriver(server.port(), new PrintStream(OutputStream.nullOutputStream()));
            driver.toLibrary("alice", "alice1", 90_000);
            DocumentViewerActivity viewer = TranspendingActivityTest.queueOfflineChange(driver, server.port());
            String docId = viewer.currentDocument.getDocument().getLabel();
            AtomicReference<String> reply = new AtomicReference<>();

            // The change waits in the queue: the viewer still draws the old value until the entry is edited.
            DocumentViewerActivity again = viewer;
            assertFalse(drawn(again, "777"));
            again.showFilterPopup(false);
            ShadowActivity.IntentForResult started = shadowOf(again).getNextStartedActivityForResult();
            TranspendingActivity screen = Robolectric.buildActivity(TranspendingActivity.class, started.intent).setup().get();
            // The queue screen opens with this document's group expanded.
            List<View> groups = new ArrayList<>();
            DocumentScreen.collect(screen.getWindow().getDecorView(), GroupByListView.class, groups);
            assertTrue(((GroupByListView) groups.get(0)).isGroupExpanded(0));
            // Still offline, the user long-presses the entry (selection mode), taps it again (nothing selected),
            // taps Delete, goes back out of selection mode and taps the entry: it opens for editing.
            GroupByListView list = (GroupByListView) groups.get(0);
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            View entry = list.getChildAt(1);
            float x = entry.getLeft() + 10, y = entry.getTop() + 10;
            long t = SystemClock.uptimeMillis();
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
            list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
            assertTrue(list.isSelectionMode());
            list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
            screen.findViewById(ViewIds.trans_delete).performClick();
            screen.onBackPressed();
            assertFalse(list.isSelectionMode());
            list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
            assertTrue("edit not answered", ViewerDriver.await(screen::isFinishing, 10_000));
            shadowOf(again).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
            assertTrue("the queued change is not drawn", ViewerDriver.await(() -> drawn(again, "777"), 20_000));
            assertEquals(docId, again.currentDocument.getDocument().getLabel());

            // The connection is back but not yet announced, so the queue is not resubmitted under the edit.
            shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                    .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            // Submitted as the document's submit action sends it, naming the queued entry: the server
            // commits the queued change to that document and the entry leaves the queue.
            reply.set(null);
            DossierFragment edited = again.currentDocument;
            RequestHelper.docTransaction(docId, edited.isFullScreen(), edited.getSessionKey(), "", 8, edited.getDataSource(), ViewerDriver.reply(reply));
            assertTrue(ViewerDriver.await(() -> reply.get() != null, 10_000));
            assertTrue(reply.get(), reply.get().contains("777"));
            reply.set(null);
            RequestHelper.getOfflineTransaction(ViewerDriver.reply(reply));
            assertTrue(ViewerDriver.await(() -> reply.get() != null, 10_000));
            assertEquals("{\"queue\":{}}", reply.get());
        }
    }

    private static boolean drawn(DocumentViewerActivity viewer, String value) {
        List<View> cells = new ArrayList<>();
        DocumentScreen.collect(viewer.getWindow().getDecorView(), GridCell3.class, cells);
        return cells.stream().anyMatch(c -> value.equals(((GridCell3) c).getValue()));
    }
}
