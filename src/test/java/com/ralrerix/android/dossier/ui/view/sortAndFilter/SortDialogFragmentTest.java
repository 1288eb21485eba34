package com.ralrerix.android.dossier.ui.view.sortAndFilter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.ralrerix.android.LibraryScreen;
import com.ralrerix.android.StartDriver;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity;
import com.ralrerix.android.resources.ViewIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xxhdpi")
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
        return lines.length > 3;
    }

    @Test
    public void sortByNameThenFilterDocuments() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0)) {
            StartDriver driver = new StartDriver(server.port(), System.out);
            driver.toLibrary("alice", "alice1", 90_000);
            DossierLibraryActivity activity = (DossierLibraryActivity) driver.current();

            activity.showSortDialog();
            shadowOf(Looper.getMainLooper()).idle();
            View sort = ((SortDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SortAndFilterDialogFragment")).getView();
            LibraryScreen.tap(sort.findViewById(ViewIds.sortByName));
            LibraryScreen.tap(sort.findViewById(ViewIds.okButton));
            String rows = LibraryScreen.rowsWhen(activity, r -> inOrder(r, "Customer Insights", "Panel Sales") && byName(r));
            assertTrue(rows, inOrder(rows, "Customer Insights", "Panel Sales") && byName(rows));

            // the filter "documents" keeps the documents, still by name
            activity.showSortDialog();
            shadowOf(Looper.getMainLooper()).idle();
            sort = ((SortDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SortAndFilterDialogFragment")).getView();
            LibraryScreen.tap(sort.findViewById(ViewIds.rbDocuments));
            LibraryScreen.tap(sort.findViewById(ViewIds.okButton));
            rows = LibraryScreen.rowsWhen(activity, r -> !r.contains("Customer Insights"));
            assertTrue(rows, byName(rows) && all(rows).contains("Panel Sales") && !all(rows).contains("Sales Overview") && !rows.contains("Customer Insights"));
        }
    }
}
