package com.ralrerix.android.ui.activity;

import static com.ralrerix.android.ui.activity.ExtrasHost.list;
import static com.ralrerix.android.ui.activity.ExtrasHost.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.WindowManager;

import com.ralrerix.android.AccountDriver;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.filter.model.DocumentSettings;
import com.ralrerix.android.resources.ViewIds;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 40: a document opened from a folder by its id loads; on the device's connectivity event its
 * auto-refresh interval (two seconds) keeps the screen on and runs the refresh when the interval passes.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentRefreshTest {
    @Test
    public void folderDocumentLoadsAndRunsItsAutoRefresh() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0);
                 AccountDriver app = ExtrasHost.toLibrary(server.port())) {
            app.current.startActivity(ExtrasHost.homeScreenIntent());
            app.until("home screen", a -> a instanceof CustomizedHomeScreenActivity && tapRow(list(a, ViewIds.homescreen_grid), "Sales folder"));
            app.until("folder", a -> a instanceof FolderBrowseActivity && tapRow(list(a, android.R.id.list), "Sales Pulse"));
            DocumentViewerActivity viewer = (DocumentViewerActivity) app.until("document", a -> a instanceof DocumentViewerActivity
                    && ((DocumentViewerActivity) a).currentDocument != null && ((DocumentViewerActivity) a).currentDocument.getDocument() != null);
            DocumentSettings loaded = viewer.currentDocument.getDocument();
            assertEquals(2, loaded.getPageCount());
            // The device reports its network (as after a connectivity change): the viewer resumes its refresh schedule.
            viewer.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue((viewer.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

            // When the interval passes, the viewer runs the refresh (its state leaves Idle for Running).
            Field state = DocumentViewerActivity.class.getDeclaredField("executionState");
            state.setAccessible(true);
            for (long end = System.currentTimeMillis() + 20_000; !"ATRFSTRunning".equals(String.valueOf(state.get(viewer)))
                    && System.currentTimeMillis() < end; Thread.sleep(50)) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            }
            assertEquals("ATRFSTRunning", String.valueOf(state.get(viewer)));
        }
    }
}
