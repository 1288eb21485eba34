package com.ralrerix.android.dossier.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrerix.android.AccountDriver;
import com.ralrerix.android.LibraryScreen;
import com.ralrerix.android.StartDriver;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.dossier.ShownTexts;
import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity;
import com.ralrerix.android.resources.ViewIds;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** On a 1080×1920 phone: the list fills the screen, cards keep the favourites, several items are removed by multi-select (from the context menu, or by a long press where the server enables it), a refresh without the server says why. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class LibraryFragmentTest {
    private static View entry(Dialog menu, int id) {
        View entry = menu.findViewById(id);
        TextView label = entry.findViewById(ViewIds.item_name);
        assertTrue("menu entry without a label", label.isShown() && label.getText().length() > 0 && entry.getHeight() > 0);
        return entry;
    }

    @Test
    public void cardsListAndRemoveSeveralItemsFromTheLibrary() throws Exception {
        StubServerProcess server = StubServerProcess.start(0);
        try {
            StartDriver driver = new StartDriver(server.port(), System.out);
            driver.toLibrary("alice", "alice1", 90_000);
            DossierLibraryActivity activity = (DossierLibraryActivity) driver.current();
            View list = activity.findViewById(ViewIds.dossier_library_recycler_view_in_list);
            View content = activity.findViewById(ViewIds.content_container);
            assertTrue(list.getHeight() + " of " + content.getHeight(), list.getHeight() > content.getHeight() / 2);

            // View → cards: the favourites stay above all items
            LibraryScreen.tap(activity.libraryController.findActionBarView(ViewIds.dossier_library_mode_switch_icon));
            String rows = LibraryScreen.rowsWhen(activity, r -> r.contains("Sales Overview"));
            assertTrue(rows, rows.startsWith(" (1) | Favorites\n") && rows.split("\n")[1].contains("Sales Overview"));
            LibraryScreen.tap(activity.libraryController.findActionBarView(ViewIds.dossier_library_mode_switch_icon));

            // long press → Multi select, a tap on a second row, then the bar's trash
            LibraryScreen.longPress(LibraryScreen.rowCard(activity, "Regional Sales"));
            Dialog menu = ShadowDialog.getLatestDialog();
            LibraryScreen.tap(entry(menu, ViewIds.multi_select));
            LibraryScreen.tap(LibraryScreen.rowCard(activity, "Store Performance"));
            TextView selected = (TextView) activity.libraryController.findActionBarView(ViewIds.dossier_delete_actionbar_selected_number_text);
            assertTrue(String.valueOf(selected.getText()), selected.isShown() && selected.getText().toString().contains("2"));
            LibraryScreen.tap(activity.libraryController.findActionBarView(ViewIds.dossier_delete_actionbar_trash));
            rows = LibraryScreen.rowsWhen(activity, r -> !r.contains("Regional Sales") && !r.contains("Store Performance"));
            assertTrue(rows, rows.contains("Sales Overview") && !rows.contains("Regional Sales") && !rows.contains("Store Performance"));
            String library = LibraryScreen.serverGet(server.port(), "alice", "alice1", "library");
            assertTrue(library, library.contains("Customer Insights") && !library.contains("Regional Sales") && !library.contains("Store Performance"));
            // cards and back to the list: the removed items stay away, All counts what the server holds
            LibraryScreen.tap(activity.libraryController.findActionBarView(ViewIds.dossier_library_mode_switch_icon));
            LibraryScreen.rowsWhen(activity, r -> r.contains("Sales Overview"));
            LibraryScreen.tap(activity.libraryController.findActionBarView(ViewIds.dossier_library_mode_switch_icon));
            rows = LibraryScreen.rowsWhen(activity, r -> r.contains("Sales Overview"));
            int held = new org.json.JSONArray(library).length();
            assertTrue(held + " " + rows, rows.contains(" (" + held + ") | All") && !rows.contains("Regional Sales") && !rows.contains("Store Performance"));

            // the selection ended with the removal: the next long press opens the menu again
            assertTrue(activity.libraryController.findActionBarView(ViewIds.dossier_library_mode_switch_icon).isShown());
            LibraryScreen.longPress(LibraryScreen.rowCard(activity, "Customer Insights"));
            assertTrue(ShadowDialog.getLatestDialog() != menu && ShadowDialog.getLatestDialog().isShowing());
            ShadowDialog.getLatestDialog().dismiss();

            // without the server a pull to refresh keeps the list and says the connection is lost
            server.close();
            for (int i = 0; i < 10 && list.canScrollVertically(-1); i++) {
                LibraryScreen.drag(list, 0.1f, 0.9f);
            }
            LibraryScreen.drag(list, 0.05f, 0.95f);
            String said = "";
            for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end && said.isEmpty(); Thread.sleep(100)) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
                for (Toast toast : toasts) {
                    said += toast.getView() == null ? org.robolectric.shadows.ShadowToast.getTextOfLatestToast() : String.join(" ", ShownTexts.of(toast.getView()));
                }
            }
            assertTrue(said, said.contains(activity.getString(com.ralrerix.android.resources.StringResourceIds.CONNECTION_LOST_MSG)));
            assertTrue(LibraryScreen.rowsWhen(activity, r -> true).contains("Sales Overview"));

            // without the server a multi-select Delete says it failed and keeps the items
            LibraryScreen.longPress(LibraryScreen.rowCard(activity, "Customer Insights"));
            LibraryScreen.tap(entry(ShadowDialog.getLatestDialog(), ViewIds.multi_select));
            LibraryScreen.tap(LibraryScreen.rowCard(activity, "Sales Overview"));
            LibraryScreen.tap(activity.libraryController.findActionBarView(ViewIds.dossier_delete_actionbar_trash));
            String failed = activity.getString(com.ralrerix.android.resources.StringResourceIds.DELETE_FAILED_TITLE);
            for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end && !ShadowToast.showedToast(failed); Thread.sleep(100)) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            }
            assertTrue("no " + failed + " toast", ShadowToast.showedToast(failed));
            rows = LibraryScreen.rowsWhen(activity, r -> true);
            assertTrue(rows, rows.contains("Customer Insights") && rows.contains("Sales Overview"));
        } finally {
            server.close();
        }
    }

    @Test
    public void whereTheServerEnablesMultiSelectALongPressSelects() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0); AccountDriver app = new AccountDriver(server.port(), "5e1ec75e1ec75e1ec75e1ec75e1ec75e")) {
            app.logIn("alice", "alice1");
            DossierLibraryActivity activity = (DossierLibraryActivity) app.until("library rows",
                    a -> a instanceof DossierLibraryActivity && ShownTexts.of(a.findViewById(ViewIds.dossier_library_recycler_view_in_list)).toString().contains("Regional Sales"));
            Dialog before = ShadowDialog.getLatestDialog();
            LibraryScreen.longPress(LibraryScreen.rowCard(activity, "Regional Sales"));
            assertTrue("a context menu opened", ShadowDialog.getLatestDialog() == before || !ShadowDialog.getLatestDialog().isShowing());
            LibraryScreen.tap(LibraryScreen.rowCard(activity, "Store Performance"));
            TextView selected = (TextView) activity.libraryController.findActionBarView(ViewIds.dossier_delete_actionbar_selected_number_text);
            assertTrue(String.valueOf(selected.getText()), selected.isShown() && selected.getText().toString().contains("2"));
            LibraryScreen.tap(activity.libraryController.findActionBarView(ViewIds.dossier_delete_actionbar_trash));
            String rows = LibraryScreen.rowsWhen(activity, r -> !r.contains("Regional Sales") && !r.contains("Store Performance"));
            String library = LibraryScreen.serverGet(server.port(), "alice", "alice1", "library");
            assertTrue(rows + library, rows.contains("Sales Overview") && !library.contains("Regional Sales") && !library.contains("Store Performance"));
        }
    }
}
