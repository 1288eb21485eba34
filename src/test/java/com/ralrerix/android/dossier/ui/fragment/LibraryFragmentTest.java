package com.ralrerix.android.dossier.ui.fragment;

import static org.junit.Assert.assertTrue;

import com.ralrerix.android.LibraryScreen;
import com.ralrerix.android.StartDriver;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.cache.LibraryCache;
import com.ralrerix.android.dossier.model.DossierItem;
import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibraryFragmentTest {
    @Test
    public void removesSeveralItemsFromTheLibrary() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0)) {
            StartDriver driver = new StartDriver(server.port(), System.out);
            driver.toLibrary("alice", "alice1", 90_000);
            DossierLibraryActivity activity = (DossierLibraryActivity) driver.current();
            List<DossierItem> removed = new ArrayList<>();
            for (DossierItem d : LibraryCache.getInstance().getCurrentLibrary().getVisibleItems()) {
                if (d.getName().equals("Regional Sales") || d.getName().equals("Store Performance")) {
                    removed.add(d);
                }
            }

            activity.getRecyclerFragment().deleteDossiers(removed, true);
            String rows = LibraryScreen.rowsWhen(activity, r -> !r.contains("Regional Sales") && !r.contains("Store Performance"));
            assertTrue(rows, rows.contains("Sales Overview") && !rows.contains("Regional Sales") && !rows.contains("Store Performance"));
            String library = LibraryScreen.serverGet(server.port(), "alice", "alice1", "library");
            assertTrue(library, library.contains("Customer Insights") && !library.contains("Regional Sales") && !library.contains("Store Performance"));
        }
    }
}
