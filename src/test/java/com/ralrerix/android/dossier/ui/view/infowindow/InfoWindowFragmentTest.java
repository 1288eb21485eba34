package com.ralrerix.android.dossier.ui.view.infowindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrerix.android.LibraryScreen;
import com.ralrerix.android.StartDriver;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.dossier.ShownTexts;
import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity;
import com.ralrerix.android.resources.ViewIds;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoWindowFragmentTest {
    private static List<String> shownWhen(DossierLibraryActivity activity, java.util.function.Predicate<List<String>> check) throws InterruptedException {
        return ShownTexts.when(() -> activity.getInfoWindow() == null || activity.getInfoWindow().getDialog() == null ? null
                : activity.getInfoWindow().getDialog().getWindow().getDecorView(), check);
    }

    @Test
    public void infoWindowShowsTheItemAndRefusesADuplicateName() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0)) {
            StartDriver driver = new StartDriver(server.port(), System.out);
            driver.toLibrary("alice", "alice1", 90_000);
            DossierLibraryActivity activity = (DossierLibraryActivity) driver.current();
            RecyclerView list = activity.findViewById(ViewIds.dossier_library_recycler_view_in_list);
            View row = null;
            // the library is scrolled until the item's row shows
            for (long end = System.currentTimeMillis() + 20_000; row == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
                shadowOf(Looper.getMainLooper()).idle();
                for (int p = 0; row == null && list.getAdapter() != null && p < list.getAdapter().getItemCount(); p++) {
                    list.scrollToPosition(p);
                    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
                    list.layout(0, 0, 1080, 1920);
                    for (int i = 0; i < list.getChildCount(); i++) {
                        row = ShownTexts.of(list.getChildAt(i)).contains("Customer Insights") ? list.getChildAt(i) : row;
                    }
                }
            }
            row.findViewById(ViewIds.dossier_library_list_info_icon).performClick();

            // the details, and the related items from the server
            List<String> shown = shownWhen(activity, t -> t.contains("Who buys what") && t.contains("Regional Sales"));
            assertTrue(shown.toString(), shown.contains("Customer Insights") && shown.contains("Bob Baker")
                    && shown.contains("Who buys what") && shown.contains("Sales Overview") && shown.contains("Regional Sales"));

            TextView name = activity.getInfoWindow().getDialog().findViewById(ViewIds.tv_dossier_name);
            name.setText("Regional Sales");
            name.onEditorAction(EditorInfo.IME_ACTION_DONE);
            shown = shownWhen(activity, t -> t.contains("The name could not be changed."));
            assertTrue(shown.toString(), shown.contains("The name could not be changed.") && shown.contains("Customer Insights"));
            String library = LibraryScreen.serverGet(server.port(), "alice", "alice1", "library");
            assertEquals(2, library.split("\"name\":\"Regional Sales\",\"projectId\"", -1).length);
            assertTrue(library.contains("\"name\":\"Customer Insights\",\"projectId\""));
        }
    }
}
