package com.ralrerix.android.dossier.ui.view.sortAndFilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ToggleButton;

import com.ralrerix.android.LibraryScreen;
import com.ralrerix.android.StartDriver;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.cache.LibrarySortFilter;
import com.ralrerix.android.dossier.ShownTexts;
import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity;
import com.ralrerix.android.resources.ViewIds;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w320dp-h470dp")
public class SortDialogFragmentTest {
    /** The rows of the All section, below the favourites. */
    private static String all(String rows) {
        return rows.substring(Math.max(0, rows.indexOf("| All\n")));
    }

    private static boolean inOrder(String rows, String... names) {
        rows = all(rows);
        for (int i = 1; i < names.length; i++) {
            if (rows.indexOf(names[i - 1]) < 0 || rows.indexOf(names[i - 1]) > rows.indexOf(names[i])) {
                return false;
            }
        }
        return true;
    }

    /** Whether the names the All section shows read in alphabetical order. */
    private static boolean byName(String rows) {
        String[] lines = all(rows).split("\n");
        for (int i = 2; i < lines.length; i++) {
            if (lines[i - 1].split(" \\| ")[0].compareToIgnoreCase(lines[i].split(" \\| ")[0]) > 0) {
                return false;
            }
        }
        return lines.length > 2;
    }

    /** Taps the library's sort icon and gives the sort and filter dialog's view. */
    private static View openSort(DossierLibraryActivity activity) {
        LibraryScreen.tap(activity.libraryController.findActionBarView(ViewIds.lib_act_bar_sort_icon_click_container));
        LibraryScreen.frames(activity.getWindow().getDecorView());
        return activity.getSupportFragmentManager().findFragmentByTag("SortAndFilterDialogFragment").getView();
    }

    @Test
    public void sortByNameThenFilterDocuments() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0)) {
            StartDriver driver = new StartDriver(server.port(), System.out);
            driver.toLibrary("alice", "alice1", 90_000);
            DossierLibraryActivity activity = (DossierLibraryActivity) driver.current();

            View sort = openSort(activity);
            // each control reads its word, the toggles too (a toggle draws its on/off text)
            List<String> words = ShownTexts.of(sort);
            assertTrue(words.toString(), words.containsAll(List.of("Close", "Sort and filter", "Certified only", "OK", "A to Z", "Newest first", "New", "Updated"))
                    && !words.contains("ON") && !words.contains("OFF"));
            LibraryScreen.tap(sort.findViewById(ViewIds.sortByName));
            LibraryScreen.tap(sort.findViewById(ViewIds.okButton));
            String rows = LibraryScreen.rowsWhen(activity, r -> inOrder(r, "Customer Insights", "Panel Sales") && byName(r));
            assertTrue(rows, inOrder(rows, "Customer Insights", "Panel Sales") && byName(rows));

            // the filter "documents" keeps the documents, still by name
            sort = openSort(activity);
            LibraryScreen.tap(sort.findViewById(ViewIds.rbDocuments));
            LibraryScreen.tap(sort.findViewById(ViewIds.okButton));
            rows = LibraryScreen.rowsWhen(activity, r -> !r.contains("Customer Insights"));
            assertTrue(rows, byName(rows) && all(rows).contains("Panel Sales") && !all(rows).contains("Sales Overview") && !rows.contains("Customer Insights"));

            // the New toggle, below the phone's fold, is dragged into view and tapped; Close drops the change
            sort = openSort(activity);
            ToggleButton statusNew = sort.findViewById(ViewIds.statusNew);
            LibraryScreen.drag((View) statusNew.getParent().getParent(), 0.9f, 0.1f);
            LibraryScreen.tap(statusNew);
            assertTrue(statusNew.isChecked() && "New".contentEquals(statusNew.getText()));
            LibraryScreen.tap(sort.findViewById(ViewIds.closeButton));
            assertNull(activity.getSupportFragmentManager().findFragmentByTag("SortAndFilterDialogFragment"));
            assertEquals(0, LibrarySortFilter.getInstance().getFilterCondition());
        }
    }
}
