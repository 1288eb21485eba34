package com.ralrerix.android.adapters;

import static org.junit.Assert.assertTrue;

import com.ralrerix.android.LibraryScreen;
import com.ralrerix.android.StartDriver;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.cache.LibraryCache;
import com.ralrerix.android.dossier.model.DossierItem;
import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DossierLibraryAdapterTest {
    @Test
    public void renameFromTheInfoWindowReachesTheServerAndTheList() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0)) {
            StartDriver driver = new StartDriver(server.port(), System.out);
            driver.toLibrary("alice", "alice1", 90_000);
            DossierLibraryActivity activity = (DossierLibraryActivity) driver.current();
            for (DossierItem d : LibraryCache.getInstance().getCurrentLibrary().getVisibleItems()) {
                if (d.getName().equals("Customer Insights")) {
                    DossierLibraryAdapter.renameDossier(d, "Buyer Insights", null);
                }
            }
            String rows = LibraryScreen.rowsWhen(activity, r -> r.contains("Buyer Insights"));
            assertTrue(rows, rows.contains("Buyer Insights") && !rows.contains("Customer Insights"));
            String library = LibraryScreen.serverGet(server.port(), "alice", "alice1", "library");
            assertTrue(library, library.contains("Buyer Insights") && !library.contains("Customer Insights"));
        }
    }
}
