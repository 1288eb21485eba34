package com.ralrerix.android.dossier.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.ralrerix.android.LibraryScreen;
import com.ralrerix.android.StartDriver;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity;
import com.ralrerix.android.resources.ViewIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibraryDrawerViewTest {
    private static String text(DossierLibraryActivity activity, int rowId) {
        View row = activity.findViewById(rowId);
        return ((android.widget.TextView) row.findViewById(ViewIds.dossier_drawer_category_name)).getText().toString();
    }

    @Test
    public void drawerOpensFavouritesAGroupAndDownloads() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0)) {
            StartDriver driver = new StartDriver(server.port(), System.out);
            driver.toLibrary("alice", "alice1", 90_000);
            DossierLibraryActivity activity = (DossierLibraryActivity) driver.current();
            activity.libraryController.findActionBarView(ViewIds.dossier_library_drawer_icon).performClick();
            assertEquals("Favorites category title", text(activity, ViewIds.favorites_row));
            assertEquals("Downloads category title", text(activity, ViewIds.downloads_row));

            // the groups of the server are listed under My groups once the library has loaded
            RecyclerView groups = activity.findViewById(ViewIds.group_list_recycler);
            String rows = LibraryScreen.rowsWhen(activity, r -> groups.getAdapter().getItemCount() > 0);
            groups.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            groups.layout(0, 0, 600, groups.getMeasuredHeight());
            SwipeLayout group = (SwipeLayout) groups.getChildAt(0);
            assertEquals("Quarterly review", ((android.widget.TextView) group.findViewById(ViewIds.group_name)).getText().toString());

            activity.findViewById(ViewIds.favorites_row).performClick();
            rows = LibraryScreen.rowsWhen(activity, r -> !r.contains("Regional Sales"));
            assertTrue(rows, rows.contains("Sales Overview") && !rows.contains("Regional Sales") && !rows.contains("Customer Insights"));

            group.getSurfaceView().performClick();
            rows = LibraryScreen.rowsWhen(activity, r -> r.contains("Regional Sales"));
            assertTrue(rows, rows.contains("Quarterly review") && rows.contains("Sales Overview") && rows.contains("Regional Sales")
                    && !rows.contains("Customer Insights"));

            activity.findViewById(ViewIds.downloads_row).performClick();
            rows = LibraryScreen.rowsWhen(activity, r -> activity.findViewById(ViewIds.dossier_files_none).isShown());
            assertTrue(activity.findViewById(ViewIds.dossier_files_none).isShown());
        }
    }
}
