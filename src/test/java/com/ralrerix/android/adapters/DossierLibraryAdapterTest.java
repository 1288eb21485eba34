package com.ralrerix.android.adapters;

import static org.junit.Assert.assertTrue;

import android.view.View;

import com.ralrerix.android.LibraryScreen;
import com.ralrerix.android.StartDriver;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.cache.LibraryCache;
import com.ralrerix.android.dossier.model.DossierItem;
import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity;
import com.ralrerix.android.resources.ViewIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class DossierLibraryAdapterTest {
    @Test
    public void renameAndFavouriteReachTheServerAndTheList() throws Exception {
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

            // the list row's favourite button adds the item to the favourites on the server
            View card = LibraryScreen.rowCard(activity, "Buyer Insights");
            LibraryScreen.tap(card.findViewById(ViewIds.itv_cover_favorite_btn));
            LibraryScreen.drag(activity.findViewById(ViewIds.dossier_library_recycler_view_in_list), 0.3f, 0.9f);
            rows = LibraryScreen.rowsWhen(activity, r -> r.startsWith(" (2)"));
            String groups = "";
            for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end && !groups.contains("95A72AE6"); Thread.sleep(100)) {
                LibraryScreen.rowsWhen(activity, r -> true);
                groups = LibraryScreen.serverGet(server.port(), "alice", "alice1", "library/shortcutGroups");
            }
            assertTrue(groups, groups.contains("95A72AE6A438427E80015570775EB53C_3B61886A8985430EA0128579FFE4DA76"));
            assertTrue(rows, rows.startsWith(" (2) | Favorites\n"));
            android.widget.TextView star = LibraryScreen.rowCard(activity, "Buyer Insights").findViewById(ViewIds.itv_cover_favorite_btn);
            assertTrue(String.valueOf(star.getText()), star.getText().toString().equals(activity.getString(com.ralrerix.android.resources.StringResourceIds.icon_favorite_fill_btn)));
        }
    }
}
