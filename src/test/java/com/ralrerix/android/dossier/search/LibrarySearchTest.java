package com.ralrerix.android.dossier.search;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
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
public class LibrarySearchTest {
    private static java.util.function.Supplier<View> fragmentView(DossierLibraryActivity activity, String tag) {
        return () -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
            return f == null ? null : f.getView();
        };
    }

    @Test
    public void searchShowsLocalResultsSuggestionsServerResultsAndFilters() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0)) {
            StartDriver driver = new StartDriver(server.port(), System.out);
            driver.toLibrary("alice", "alice1", 90_000);
            DossierLibraryActivity activity = (DossierLibraryActivity) driver.current();
            activity.libraryController.findActionBarView(ViewIds.lib_act_bar_search_icon_click_container).performClick();
            TextView box = activity.findViewById(ViewIds.library_search_area);
            box.setText("Sales");

            // quick search: the server's suggestions and the matching library items
            List<String> quick = ShownTexts.when(fragmentView(activity, "QuickSearch"), t -> t.contains("sales overview") && t.contains("Alice Archer"));
            assertTrue(quick.toString(), quick.contains("sales overview") && quick.contains("regional sales") && quick.contains("Alice Archer"));

            // the search itself: the All tab lists the server's results
            box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            ShownTexts.when(fragmentView(activity, "GlobalSearch"), t -> !t.isEmpty());
            ((TabLayout) activity.findViewById(ViewIds.global_search_page_tab_layout)).getTabAt(1).select();
            List<String> all = ShownTexts.when(fragmentView(activity, "GlobalSearch"), t -> !activity.librarySearch.getGlobalResults().isEmpty());
            System.out.println("ALL: " + all + " " + activity.librarySearch.getGlobalResults());
            assertTrue(all.toString(), !activity.librarySearch.getGlobalResults().isEmpty());

            activity.findViewById(ViewIds.tv_icon_filter).performClick();
            List<String> filters = ShownTexts.when(fragmentView(activity, "searchFilterPopup"), t -> !t.isEmpty());
            System.out.println("FILTERS: " + filters);
            assertTrue(filters.toString(), filters.contains("Library search filter type") && filters.contains("Library search filter owner"));
        }
    }
}
