package com.ralrerix.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.ralrerix.android.AccountDriver;
import com.ralrerix.android.LibraryScreen;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.view.RootViewerContainer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Tapping a text field that links to another document (Store Pages links to Regional Sales)
 * drills to it: the viewer draws the target's data in place of the source's, executing it once. On a phone the
 * 1000 px page keeps its height, and the link, below the window, is reached by dragging the page up.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkDrillTest {
    private static final String TARGET = "5A2FA5BCD31947E8A772CD2AD3B12E9B";

    @Test
    public void linkOpensTheTargetDocument() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0);
                 AccountDriver app = ExtrasHost.toLibrary(server.port())) {
            DocumentViewerActivity viewer = ExtrasHost.openDocument(app, "Store Pages");
            ExtrasHost.await("the source drawn", () -> ViewerDriver.cells(viewer).contains("Store 1") && DocumentScreen.find(viewer.getWindow().getDecorView(), "Regional Sales") != null);
            int executed = received(server.port()).optInt("androidRWExecute");

            tapLink(viewer, "Regional Sales");
            app.until("the target's data drawn", x -> {
                if (!(x instanceof DocumentViewerActivity)) {
                    return false;
                }
                DocumentViewerActivity a = (DocumentViewerActivity) x;
                return a.currentDocument != null && a.currentDocument.getDocument() != null
                        && TARGET.equals(a.currentDocument.getDocument().getLabel()) && ViewerDriver.cells(a).contains("Central")
                        && DocumentScreen.find(a.getWindow().getDecorView(), "Revenue and units by region") != null;
            });
            DocumentViewerActivity target = (DocumentViewerActivity) app.current;
            assertFalse("the source's grid is still drawn", ViewerDriver.cells(target).contains("Store 1"));
            // Once drawn, the target is not executed again.
            long until = System.currentTimeMillis() + 3000;
            app.until("a while", a -> System.currentTimeMillis() > until);
            JSONObject tasks = received(server.port());
            assertEquals(tasks.toString(), executed + 1, tasks.getInt("androidRWExecute"));
            assertNotNull(DocumentScreen.find(target.getWindow().getDecorView(), "Revenue and units by region"));
        }
    }

    /**
     * A link the app does not support (ralrerix://?evt=99999999, below Regional Sales) is answered with
     * the unsupported-link message; the viewer keeps the document open with its data, and OK leaves it there.
     */
    @Test
    public void unsupportedLinkKeepsTheDocument() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0);
                 AccountDriver app = ExtrasHost.toLibrary(server.port())) {
            DocumentViewerActivity viewer = ExtrasHost.openDocument(app, "Store Pages");
            ExtrasHost.await("the document drawn", () -> ViewerDriver.cells(viewer).contains("Store 1") && DocumentScreen.find(viewer.getWindow().getDecorView(), "Unknown app action") != null);
            int closed = received(server.port()).optInt("setCurrentView");
            tapLink(viewer, "Unknown app action");
            ExtrasHost.await("the message", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && DocumentScreen.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "This link is not supported by the app.") != null);
            Dialog message = ShadowDialog.getLatestDialog();
            assertNotNull(DocumentScreen.find(message.getWindow().getDecorView(), "Unsupported link"));
            DocumentScreen.tap(DocumentScreen.find(message.getWindow().getDecorView(), "OK"));
            ExtrasHost.await("the message closed", () -> !message.isShowing());
            long until = System.currentTimeMillis() + 2000;
            ExtrasHost.await("a while", () -> System.currentTimeMillis() > until);
            assertTrue("the viewer closed", app.current == viewer && !viewer.isFinishing());
            assertEquals("the document closed at the server", closed, received(server.port()).optInt("setCurrentView"));
            // The page stays dragged up where the link is, its grid's rows drawn above it.
            assertTrue(ViewerDriver.cells(viewer).toString(), ViewerDriver.cells(viewer).contains("Store 10")
                    && DocumentScreen.find(viewer.getWindow().getDecorView(), "Unknown app action").isShown());
        }
    }

    /**
     * A grid's row header that links to another document (Two Grids' regions link to Store Performance,
     * the region answering its prompt) opens the target on a tap at 320x470, with the tapped region's stores.
     * After a header tap has sorted Two Grids' channels, Back draws Two Grids again under its title, the channels still
     * sorted, and another region's link opens that region's stores.
     */
    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void gridCellLinkOpensTheTargetWithItsElement() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0);
                 AccountDriver app = ExtrasHost.toLibrary(server.port())) {
            DocumentViewerActivity viewer = ExtrasHost.openDocument(app, "Two Grids");
            ExtrasHost.await("the grid drawn", () -> ViewerDriver.cells(viewer).contains("Orders"));
            View orders = ViewerDriver.cell(viewer, "Orders");
            DocumentScreen.dragFrom(orders, 10, orders.getHeight() / 2, 0, 0);
            List<String> sorted = Arrays.asList("Channel", "Orders", "Retail", "Online", "Phone", "90", "40", "15");
            ExtrasHost.await("the channels sorted", () -> ViewerDriver.cells(viewer).size() == 16
                    && ViewerDriver.cells(viewer).subList(8, 16).equals(sorted));
            DocumentScreen.tap(ViewerDriver.cell(viewer, "Central"));
            app.until("the target's data drawn", x -> x instanceof DocumentViewerActivity && ViewerDriver.cells((DocumentViewerActivity) x).contains("Store 5"));
            DocumentViewerActivity target = (DocumentViewerActivity) app.current;
            assertEquals("1E173653F7EA48EFB7278E92116158B6", target.currentDocument.getDocument().getLabel());
            assertEquals(Arrays.asList("Store", "Revenue", "Store 5", "130"), ViewerDriver.cells(target));
            View window = target.getWindow().getDecorView();
            ExtrasHost.await("the target's title in the bar", () -> DocumentScreen.find(window, "Stores") != null);
            // Device Back draws the sorted source again under its own title, and its links drill again.
            window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            ExtrasHost.await("the sorted source drawn again", () -> ViewerDriver.cells(target).size() == 16
                    && ViewerDriver.cells(target).subList(8, 16).equals(sorted)
                    && DocumentScreen.find(window, "Two Grids") != null && DocumentScreen.find(window, "Stores") == null);
            DocumentScreen.tap(ViewerDriver.cell(target, "West"));
            ExtrasHost.await("the second target drawn", () -> ViewerDriver.cells(target).contains("Store 6"));
            assertEquals(Arrays.asList("Store", "Revenue", "Store 6", "Store 7", "170", "75"), ViewerDriver.cells(target));
        }
    }

    /**
     * Store Pages links to Sales Pulse, whose East links to Two Grids. After both drills at 320x470, device
     * Back draws Sales Pulse with the bar's Back still shown, the bar's Back draws Store Pages under its title, and
     * the next Back closes the viewer to the library.
     */
    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void backWalksTwoLinkDrillsBackToTheStart() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0);
                 AccountDriver app = ExtrasHost.toLibrary(server.port())) {
            DocumentViewerActivity viewer = ExtrasHost.openDocument(app, "Store Pages");
            View window = viewer.getWindow().getDecorView();
            ExtrasHost.await("the source drawn", () -> ViewerDriver.cells(viewer).contains("Store 1") && DocumentScreen.find(window, "Sales Pulse") != null);
            List<String> stores = ViewerDriver.cells(viewer);
            tapLink(viewer, "Sales Pulse");
            ExtrasHost.await("Sales Pulse drawn", () -> ViewerDriver.cell(viewer, "East") != null && DocumentScreen.find(window, "Pulse") != null);
            List<String> pulse = ViewerDriver.cells(viewer);
            DocumentScreen.tap(ViewerDriver.cell(viewer, "East"));
            ExtrasHost.await("Two Grids drawn", () -> ViewerDriver.cells(viewer).contains("Central") && DocumentScreen.find(window, "Two Grids") != null);
            window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            ExtrasHost.await("Sales Pulse drawn again", () -> ViewerDriver.cells(viewer).equals(pulse) && DocumentScreen.find(window, "Pulse") != null
                    && window.findViewById(ViewIds.rsd_back_button).isShown());
            DocumentScreen.tap(window.findViewById(ViewIds.rsd_back_button));
            ExtrasHost.await("Store Pages drawn again", () -> ViewerDriver.cells(viewer).equals(stores) && DocumentScreen.find(window, "Stores") != null);
            window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            app.until("the library", a -> a instanceof DossierLibraryActivity);
            assertTrue(viewer.isFinishing());
        }
    }

    /** The links lie below the grid and the window: a finger drags the page up, then taps the link. */
    private static void tapLink(DocumentViewerActivity viewer, String text) {
        List<View> pages = new ArrayList<>();
        DocumentScreen.collect(viewer.getWindow().getDecorView(), RootViewerContainer.class, pages);
        LibraryScreen.drag(pages.get(0), 0.9f, 0.1f);
        LibraryScreen.drag(pages.get(0), 0.9f, 0.1f);
        View link = DocumentScreen.find(viewer.getWindow().getDecorView(), text);
        int[] at = new int[2];
        link.getLocationInWindow(at);
        assertTrue("the link at " + at[1], at[1] + link.getHeight() <= pages.get(0).getRootView().getHeight());
        DocumentScreen.dragFrom(link, 5, link.getHeight() - 5, 0, 0);
        // The tap is confirmed once the double-tap timeout has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private static JSONObject received(int port) throws Exception {
        return new JSONObject(LibraryScreen.serverGet(port, "alice", "alice1", "tasksReceived"));
    }
}
