package com.ralrerix.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrerix.android.AccountDriver;
import com.ralrerix.android.LibraryScreen;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.collaboration.core.CollaborationManager;
import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity;
import com.ralrerix.android.filter.model.DocumentSettings;
import com.ralrerix.android.ui.view.grid.GridScrollView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * A document tapped in the library opens in the viewer, which executes it through the engine (its busy overlay's wheel
 * drawn meanwhile, and nothing else loading), loads its JSON and draws it;
 * on a phone, an item whose document the server lacks opens with its message drawn below the bar, no loading text or spinner
 * over it, whose Close still closes the viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentViewerActivityTest {
    @Test
    public void opensADocumentFromTheLibrary() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0)) {
            DocumentScreen d = DocumentScreen.open(server.port(), "Regional Sales");
            DocumentSettings doc = d.viewer.currentDocument.getDocument();
            assertEquals("5A2FA5BCD31947E8A772CD2AD3B12E9B", doc.getLabel());
            assertEquals("L1", doc.getCurrentLayoutKey());
            assertNotNull(doc.getData().findSection("L1"));

            // Drawn: the text field and the list selector at the document's sizes, the grid with its cells.
            assertTrue(d.cellValues().toString(), d.cellValues().contains("650"));
            TextView field = (TextView) d.find("Revenue and units by region");
            assertEquals(40, field.getHeight());
            View selector = d.find("Books");
            assertTrue(selector.getParent() instanceof ListView && selector.getWidth() == 300);
            // The grid was laid out more than once while loading; each layout replaced its scroll pane.
            List<View> panes = new ArrayList<>();
            DocumentScreen.collect(d.viewer.getWindow().getDecorView(), GridScrollView.class, panes);
            assertEquals(1, panes.size());
            // Once the document is drawn, no spinner is drawn over it.
            LibraryScreen.frames(d.viewer.getWindow().getDecorView());
            List<View> spinners = new ArrayList<>();
            DocumentScreen.collect(d.viewer.getWindow().getDecorView(), android.widget.ProgressBar.class, spinners);
            spinners.removeIf(s -> !s.isShown() || s.getWidth() == 0 || s.getHeight() == 0);
            assertTrue("spinners drawn over the document: " + spinners, spinners.isEmpty());
        }
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void aMissingDocumentsMessageIsDrawnBelowTheBar() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0);
                 AccountDriver app = new AccountDriver(server.port(), "f2b0ee4ec6124984b9156fa64b957134")) {
            app.logIn("alice", "alice1");
            DossierLibraryActivity library = (DossierLibraryActivity) app.until("library", a -> a instanceof DossierLibraryActivity);
            LibraryScreen.tap(LibraryScreen.rowCard(library, "Retired Report"));
            DocumentViewerActivity viewer = (DocumentViewerActivity) app.until("viewer", a -> a instanceof DocumentViewerActivity);
            View window = viewer.getWindow().getDecorView();
            String message = viewer.getString(com.ralrerix.android.R.string.OBJECT_NOT_FOUND_DES);
            assertTrue("no message", ViewerDriver.await(() -> DocumentScreen.find(window, message) != null, 20_000));
            LibraryScreen.frames(window);
            View text = DocumentScreen.find(window, message);
            View bar = viewer.getActionBarView();
            int[] barAt = new int[2], textAt = new int[2];
            bar.getLocationInWindow(barAt);
            text.getLocationInWindow(textAt);
            assertTrue("the message at " + textAt[0] + "," + textAt[1] + " " + text.getWidth() + "x" + text.getHeight() + ", the bar's bottom at "
                    + (barAt[1] + bar.getHeight()) + " in " + window.getWidth() + "x" + window.getHeight(), text.isShown() && text.getHeight() > 0
                    && bar.getHeight() > 0 && textAt[1] >= barAt[1] + bar.getHeight() && textAt[1] + text.getHeight() <= window.getHeight()
                    && textAt[0] >= 0 && textAt[0] + text.getWidth() <= window.getWidth());
            assertTrue("loading drawn over the message", !loadingDrawn(viewer));
            LibraryScreen.tap(viewer.findViewById(com.ralrerix.android.resources.ViewIds.rsd_close_button));
            assertTrue("Close tapped leaves the viewer", ViewerDriver.await(viewer::isFinishing, 5_000));

            // Back in the library, its rows are drawn: a tap on one opens a second document, and device Back returns to them.
            app.until("the library", a -> a == library);
            LibraryScreen.frames(library.getWindow().getDecorView());
            LibraryScreen.tap(LibraryScreen.rowCard(library, "Regional Sales"));
            DocumentViewerActivity second = (DocumentViewerActivity) app.until("Regional Sales", a -> a instanceof DocumentViewerActivity && a != viewer);
            // While it runs, the busy overlay's wheel alone is drawn, a small ring at the window's centre; once it is drawn, nothing loading is.
            assertTrue("no wheel while Regional Sales runs", ViewerDriver.await(() -> drawn(second.findViewById(com.ralrerix.android.resources.ViewIds.progressbar_in_overlay)), 20_000));
            View wheel = second.findViewById(com.ralrerix.android.resources.ViewIds.progressbar_in_overlay);
            int[] ring = new int[2];
            wheel.getLocationInWindow(ring);
            assertTrue("the wheel at " + ring[0] + "," + ring[1] + " " + wheel.getWidth() + "x" + wheel.getHeight(), wheel.getWidth() <= 80 && wheel.getHeight() <= 80
                    && Math.abs(ring[0] + wheel.getWidth() / 2 - 160) <= 4 && Math.abs(ring[1] + wheel.getHeight() / 2 - 235) <= 4);
            assertTrue("loading text or spinner beside the wheel; cells " + ViewerDriver.cells(second), ViewerDriver.cells(second).isEmpty()
                    && !drawn(second.findViewById(com.ralrerix.android.resources.ViewIds.empty_text))
                    && !drawn(second.findViewById(com.ralrerix.android.resources.ViewIds.empty_spinner)));
            assertTrue("Regional Sales not drawn", ViewerDriver.await(() -> ViewerDriver.cells(second).contains("650"), 20_000));
            View secondWindow = second.getWindow().getDecorView();
            LibraryScreen.frames(secondWindow);
            assertTrue("loading drawn over Regional Sales", !loadingDrawn(second));
            secondWindow.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            secondWindow.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            app.until("the library after Back", a -> a == library);
            // Both closed viewers' bars are no longer told of collaboration topics.
            List<?> topicListeners = ReflectionHelpers.getField(CollaborationManager.getInstance(), "topicListeners");
            assertTrue("closed viewers' bars still listen: " + topicListeners, !topicListeners.contains(viewer.getActionBarView())
                    && !topicListeners.contains(second.getActionBarView()));
            LibraryScreen.frames(library.getWindow().getDecorView());
            LibraryScreen.tap(LibraryScreen.rowCard(library, "Retired Report"));
            app.until("a document after Back", a -> a instanceof DocumentViewerActivity && a != viewer && a != second);
        }
    }

    /** The overlay's wheel, the loading text or its spinner drawn. */
    private static boolean loadingDrawn(DocumentViewerActivity viewer) {
        return drawn(viewer.findViewById(com.ralrerix.android.resources.ViewIds.progressbar_in_overlay))
                || drawn(viewer.findViewById(com.ralrerix.android.resources.ViewIds.empty_text))
                || drawn(viewer.findViewById(com.ralrerix.android.resources.ViewIds.empty_spinner));
    }

    /** Shown, with a size, inside its window. */
    private static boolean drawn(View v) {
        if (v == null) {
            return false;
        }
        int[] at = new int[2];
        v.getLocationInWindow(at);
        View window = v.getRootView();
        return v.isShown() && v.getWidth() > 0 && v.getHeight() > 0 && at[0] >= 0 && at[1] >= 0
                && at[0] + v.getWidth() <= window.getWidth() && at[1] + v.getHeight() <= window.getHeight();
    }
}
