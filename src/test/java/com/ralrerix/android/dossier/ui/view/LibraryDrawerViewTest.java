package com.ralrerix.android.dossier.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.ralrerix.android.LibraryScreen;
import com.ralrerix.android.StartDriver;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity;
import com.ralrerix.android.resources.ViewIds;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** On a 1080×1920 phone: the drawer's rows, a group, All again, the server list and downloads, each by a tap. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class LibraryDrawerViewTest {
    private static String text(DossierLibraryActivity activity, int rowId) {
        View row = activity.findViewById(rowId);
        return ((TextView) row.findViewById(ViewIds.dossier_drawer_category_name)).getText().toString();
    }

    private static void frames(DrawerLayout drawer) {
        LibraryScreen.frames(drawer);
    }

    private static DrawerLayout openDrawer(DossierLibraryActivity activity) {
        LibraryScreen.tap(activity.libraryController.findActionBarView(ViewIds.dossier_library_drawer_icon));
        DrawerLayout drawer = activity.findViewById(ViewIds.library_drawer_layout);
        frames(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        return drawer;
    }

    private static void closes(DrawerLayout drawer) {
        frames(drawer);
        assertFalse("the drawer stayed open", drawer.isDrawerOpen(Gravity.START));
    }

    @Test
    public void drawerOpensFavouritesAGroupAllServersAndDownloads() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0)) {
            StartDriver driver = new StartDriver(server.port(), System.out);
            driver.toLibrary("alice", "alice1", 90_000);
            DossierLibraryActivity activity = (DossierLibraryActivity) driver.current();
            DrawerLayout drawer = openDrawer(activity);
            assertEquals("Favorites", text(activity, ViewIds.favorites_row));
            assertEquals("Downloads", text(activity, ViewIds.downloads_row));

            LibraryScreen.tap(activity.findViewById(ViewIds.favorites_row));
            closes(drawer);
            String rows = LibraryScreen.rowsWhen(activity, r -> !r.contains("Regional Sales"));
            assertTrue(rows, rows.contains("Sales Overview") && !rows.contains("Regional Sales") && !rows.contains("Customer Insights"));

            // the groups of the server are listed under My groups; a tap on one lists its items
            openDrawer(activity);
            RecyclerView groups = activity.findViewById(ViewIds.group_list_recycler);
            LibraryScreen.rowsWhen(activity, r -> groups.getChildCount() > 0);
            SwipeLayout group = (SwipeLayout) groups.getChildAt(0);
            assertEquals("Quarterly review", ((TextView) group.findViewById(ViewIds.group_name)).getText().toString());
            LibraryScreen.tap(group.getSurfaceView());
            closes(drawer);
            rows = LibraryScreen.rowsWhen(activity, r -> r.contains("Regional Sales"));
            assertTrue(rows, rows.contains("Quarterly review") && rows.contains("Sales Overview") && rows.contains("Regional Sales")
                    && !rows.contains("Customer Insights"));

            // All: the drawer closes and the whole library is listed again, favourites first
            openDrawer(activity);
            LibraryScreen.tap(activity.findViewById(ViewIds.all_library_row));
            closes(drawer);
            rows = LibraryScreen.rowsWhen(activity, r -> r.contains("Customer Insights"));
            assertTrue(rows, rows.startsWith(" (1) | Favorites\n") && rows.contains("Customer Insights") && !rows.contains("Quarterly review"));

            // the server list opens under its header
            openDrawer(activity);
            LibraryScreen.tap(activity.findViewById(ViewIds.server_list_header));
            frames(drawer);
            RecyclerView servers = activity.findViewById(ViewIds.server_list_recycler);
            assertTrue(servers.isShown() && servers.getChildCount() > 0 && servers.getChildAt(0).getHeight() > 0);
            LibraryScreen.tap(activity.findViewById(ViewIds.server_list_header));

            LibraryScreen.tap(activity.findViewById(ViewIds.downloads_row));
            frames(drawer);
            LibraryScreen.rowsWhen(activity, r -> activity.findViewById(ViewIds.dossier_files_none).isShown());
            assertTrue(activity.findViewById(ViewIds.dossier_files_none).isShown());
        }
    }
}
