package com.ralrerix.android.dossier.search;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.ralrerix.android.StartDriver;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity;
import com.ralrerix.android.resources.ViewIds;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibrarySearchTest {
    private static List<String> texts(View v, List<String> into) {
        if (v == null || v.getVisibility() != View.VISIBLE) {
            return into;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            into.add(((TextView) v).getText().toString());
        }
        if (v instanceof RecyclerView) {
            v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
            v.layout(0, 0, 1080, v.getMeasuredHeight());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), into);
            }
        }
        return into;
    }

    /** Runs the main looper (and its timers) until the texts of the view with that id pass the check, or 20 s. */
    private static List<String> shownWhen(DossierLibraryActivity activity, String fragment, Predicate<List<String>> check) throws InterruptedException {
        List<String> shown = new ArrayList<>();
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag(fragment);
            shown = texts(f == null ? null : f.getView(), new ArrayList<>());
            if (check.test(shown)) {
                break;
            }
        }
        return shown;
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
            List<String> quick = shownWhen(activity, "QuickSearch", t -> t.contains("sales overview") && t.contains("Sales Overview"));
            assertTrue(quick.toString(), quick.contains("sales overview") && quick.contains("regional sales") && quick.contains("Sales Overview"));

            // the search itself: the All tab lists the server's results
            box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            shownWhen(activity, "GlobalSearch", t -> !t.isEmpty());
            ((TabLayout) activity.findViewById(ViewIds.global_search_page_tab_layout)).getTabAt(1).select();
            List<String> all = shownWhen(activity, "GlobalSearch", t -> !activity.librarySearch.getGlobalResults().isEmpty());
            System.out.println("ALL: " + all + " " + activity.librarySearch.getGlobalResults());
            assertTrue(all.toString(), !activity.librarySearch.getGlobalResults().isEmpty());

            activity.findViewById(ViewIds.tv_icon_filter).performClick();
            List<String> filters = shownWhen(activity, "searchFilterPopup", t -> !t.isEmpty());
            System.out.println("FILTERS: " + filters);
            assertTrue(filters.toString(), filters.contains("Library search filter type") && filters.contains("Library search filter owner"));
        }
    }
}
