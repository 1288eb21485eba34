package com.ralrerix.android.cache;

import static org.junit.Assert.assertTrue;

import com.ralrerix.android.LibraryScreen;
import com.ralrerix.android.StartDriver;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.dossier.model.DossierItem;
import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity;
import com.ralrerix.android.resources.ViewIds;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibraryPageManagerTest {
    @Test
    public void firstLoadListsFavouritesAndAnEmptyLibraryShowsItsState() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0)) {
            StartDriver driver = new StartDriver(server.port(), System.out);
            driver.toLibrary("alice", "alice1", 90_000);
            DossierLibraryActivity activity = (DossierLibraryActivity) driver.current();

            // the favourites section comes with the first load, without a refresh
            String rows = LibraryScreen.rowsWhen(activity, r -> r.contains("| Favorites\n"));
            assertTrue(rows, rows.startsWith(" (1) | Favorites\nSales Overview") && rows.contains("3 years ago"));

            activity.getRecyclerFragment().deleteDossiers(new ArrayList<DossierItem>(
                    LibraryCache.getInstance().getCurrentLibrary().getVisibleItems()), true);
            rows = LibraryScreen.rowsWhen(activity, r -> activity.findViewById(ViewIds.dossier_library_none).isShown());
            assertTrue(rows, activity.findViewById(ViewIds.dossier_library_none).isShown() && rows.isEmpty());
        }
    }
}
