package com.ralrerix.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.NetworkInfo;

import com.ralrerix.android.AccountDriver;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.offline.queue.OfflineTransactionQueue;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.view.grid.GridCell3;
import com.ralrerix.android.ui.view.transaction.offline.GroupByListView;
import com.ralrerix.android.ui.view.transaction.offline.TranspendingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * Editing: a transaction queued offline is opened for editing, still offline, from the folder's queue
 * item; the viewer shows its document with the queued change, and the document's submit commits that
 * change and takes the entry out of the queue.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class OfflineTransactionEditTest {
    @Test
    public void queuedTransactionIsEditedAndSubmitted() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0);
                 AccountDriver app = ExtrasHost.toLibrary(server.port())) {
            DocumentViewerActivity viewer = TranspendingActivityTest.queueOfflineChange(app, server.port(), "300", "700");
            String docId = viewer.currentDocument.getDocument().getLabel();

            // Back in the folder, its menu shows the queue; the user opens it.
            viewer.onBackPressed();
            Activity folder = app.until("folder", a -> a instanceof FolderBrowseActivity);
            folder.invalidateOptionsMenu();
            app.until("queue item", a -> shadowOf(a).getOptionsMenu() != null
                    && shadowOf(a).getOptionsMenu().findItem(ViewIds.action_offline_transaction).isVisible());
            assertTrue(shadowOf(folder).clickMenuItem(ViewIds.action_offline_transaction));
            TranspendingActivity screen = (TranspendingActivity) app.until("queue", a -> a instanceof TranspendingActivity);
            ShadowActivity.IntentForResult started = shadowOf(folder).getNextStartedActivityForResult();
            GroupByListView list = TranspendingActivityTest.queueList(screen);
            // Still offline, the user opens the document's group, long-presses the entry (selection mode), taps it
            // again (nothing selected), taps Delete, goes back out of selection mode and taps the entry: it opens
            // for editing, in the viewer.
            TranspendingActivityTest.tapRow(list.getChildAt(0));
            TranspendingActivityTest.longPress(list.getChildAt(1));
            assertTrue(list.isSelectionMode());
            TranspendingActivityTest.tapRow(list.getChildAt(1));
            DocumentScreen.tap(screen.findViewById(ViewIds.trans_delete));
            screen.onBackPressed();
            assertFalse(list.isSelectionMode());
            TranspendingActivityTest.tapRow(list.getChildAt(1));
            assertTrue("edit not answered", ViewerDriver.await(screen::isFinishing, 10_000));
            shadowOf(folder).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
            DocumentViewerActivity edited = (DocumentViewerActivity) app.until("the entry's document", a -> a instanceof DocumentViewerActivity
                    && ViewerDriver.cell((DocumentViewerActivity) a, "700") != null);
            assertEquals(docId, edited.currentDocument.getDocument().getLabel());
            assertEquals(1, OfflineTransactionQueue.getInstance().countEntriesAt(0));

            // The connection is back but not yet announced, so the queue is not resubmitted under the edit.
            // The document's submit commits the queued change and the entry leaves the queue.
            TranspendingActivityTest.setNetwork(NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED);
            GridCell3 shown = ViewerDriver.cell(edited, "700");
            ViewerDriver.submit(edited, edited.getString(StringResourceIds.TRANSACTION_SUBMIT_SUCCESS));
            assertTrue("entry still queued", ViewerDriver.await(() -> !OfflineTransactionQueue.getInstance().hasGroups(), 10_000));
            assertTrue("grid not refreshed", ViewerDriver.await(() -> ViewerDriver.cell(edited, "700") != null
                    && ViewerDriver.cell(edited, "700") != shown, 10_000));
            edited.onBackPressed();
            DocumentViewerActivity again = TranspendingActivityTest.openDocument(app);
            assertTrue("the submitted value is not the server's", ViewerDriver.await(() -> ViewerDriver.cell(again, "700") != null, 10_000));
        }
    }
}
