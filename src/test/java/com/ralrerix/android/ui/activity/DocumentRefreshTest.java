package com.ralrerix.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.WindowManager;

import com.ralrerix.android.AccountDriver;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.resources.ViewIds;

import java.net.URLEncoder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * A document opened from a folder by its id refreshes itself when its interval (two seconds)
 * passes, and on a refresh link, drawing what another user changed at the server since; reset asks
 * the server for a new instance of it.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentRefreshTest {
    private static final String DOC = "7E57A0F1C0DE4B1EA5A1E5B0A4D0C0DE";

    @Test
    public void folderDocumentRefreshesAndResets() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0);
                 AccountDriver app = ExtrasHost.toLibrary(server.port())) {
            DocumentViewerActivity viewer = ExtrasHost.openFromFolder(app, "Sales Pulse");
            ExtrasHost.await("East's revenue drawn", () -> ViewerDriver.cells(viewer).contains("420"));

            // Another user changes East's revenue at the server; the device reports its network
            // (as after a connectivity change) and the viewer resumes its refresh schedule.
            edit(server.port(), "500");
            viewer.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue((viewer.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
            ExtrasHost.await("the auto-refresh draws the new revenue", () -> ViewerDriver.cells(viewer).contains("500"));

            // A refresh link in the document re-executes it at once.
            edit(server.port(), "600");
            assertTrue(viewer.getLinkHandler().handleLink(viewer.getDossierItem(), null, "ralrerix://?evt=2048030&useCache=0", null, null));
            ExtrasHost.await("the refresh link draws the new revenue", () -> ViewerDriver.cells(viewer).contains("600"));

            // Reset from the action bar, confirmed: the server makes a new instance and the viewer loads it.
            String before = viewer.getMessageId();
            viewer.findViewById(ViewIds.rsd_reset_button).performClick();
            AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ExtrasHost.await("the reset instance", () -> viewer.getMessageId() != null && !viewer.getMessageId().equals(before) && ViewerDriver.cells(viewer).contains("600"));
            assertNotEquals(before, viewer.getMessageId());
            assertEquals(DOC, viewer.currentDocument.getDocument().getLabel());
        }
    }

    /** Bob sets East's revenue through the server's data entry (execute, change, commit). */
    private static void edit(int port, String revenue) throws Exception {
        String session = new JSONObject(ExtrasHost.task(port, "taskId=mobileLogin&userid=bob&password=bob1")).getString("sessionState");
        String mid = new JSONObject(ExtrasHost.task(port, "taskId=RWExecute&objectID=" + DOC + "&sessionState=" + session)).getString("id");
        String cells = URLEncoder.encode("[{\"rowOrdinal\":0,\"colOrdinal\":0,\"newValue\":\"" + revenue + "\"}]", "UTF-8");
        ExtrasHost.task(port, "taskId=changeData&nodeKey=G1&messageID=" + mid + "&sessionState=" + session + "&cells=" + cells);
        ExtrasHost.task(port, "taskId=DocTransaction&messageID=" + mid + "&sessionState=" + session);
    }
}
