package com.ralrerix.android.dossier.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.ralrerix.android.LibraryScreen;
import com.ralrerix.android.StartDriver;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.dossier.ShownTexts;
import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity;
import com.ralrerix.android.dossier.ui.fragment.DossierWebFragment;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.share.TutorialPrefs;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w320dp-h470dp")
public class LibrarySearchTest {
    private static java.util.function.Supplier<View> fragmentView(DossierLibraryActivity activity, String tag) {
        return () -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
            return f == null ? null : f.getView();
        };
    }

    /** Logs alice in, taps the search icon and types "Sales" in the search box. */
    private static DossierLibraryActivity searchSales(StubServerProcess server) throws Exception {
        StartDriver driver = new StartDriver(server.port(), System.out);
        driver.toLibrary("alice", "alice1", 90_000);
        DossierLibraryActivity activity = (DossierLibraryActivity) driver.current();
        LibraryScreen.tap(activity.libraryController.findActionBarView(ViewIds.lib_act_bar_search_icon_click_container));
        ((TextView) activity.findViewById(ViewIds.library_search_area)).setText("Sales");
        return activity;
    }

    /** Live looper threads of search boxes. */
    private static long searchThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getName().endsWith("LibrarySearchBoxView$SearchThread")).count();
    }

    /** Types the text in the search box, taps the quick result of that name and sees it open in the dossier web view, then goes back. */
    private static void openFromQuickSearch(DossierLibraryActivity activity, TextView box, String text, String name) throws InterruptedException {
        if (fragmentView(activity, "QuickSearch").get() == null) {
            LibraryScreen.tap(activity.libraryController.findActionBarView(ViewIds.lib_act_bar_search_icon_click_container));
        }
        box.setText(text);
        ShownTexts.when(fragmentView(activity, "QuickSearch"), t -> t.contains(name));
        android.view.ViewGroup results = activity.findViewById(ViewIds.local_results_recycler_view);
        View opened = null;
        for (int i = 0; i < results.getChildCount(); i++) {
            opened = ShownTexts.of(results.getChildAt(i)).toString().toLowerCase().contains(name) ? results.getChildAt(i) : opened;
        }
        results.requestLayout();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        LibraryScreen.tap(opened);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(name, DossierWebFragment.isDossierFragmentShown(activity.getSupportFragmentManager()));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Taps the sort of the search results and its choice by name, which renames the sort label; gives the sort's view. */
    private static View sortByName(DossierLibraryActivity activity) {
        LibraryScreen.tap(activity.findViewById(ViewIds.sort_label_and_icon_layout));
        View sort = activity.getSupportFragmentManager().findFragmentByTag("searchSortByPopup").getView();
        LibraryScreen.tap(sort.findViewById(ViewIds.library_search_sort_by_name_layout));
        assertEquals(activity.getString(com.ralrerix.android.R.string.LIBRARY_SEARCH_SORT_BY_NAME),
                ((TextView) activity.findViewById(ViewIds.tv_sort_by_text)).getText().toString());
        return sort;
    }

    /** The list's first row, laid out by the window, is as wide as the search's page; gives the list. */
    private static android.view.ViewGroup rowAsWideAsPage(DossierLibraryActivity activity, int listId) {
        android.view.ViewGroup list = activity.findViewById(listId);
        list.requestLayout();
        LibraryScreen.frames(list);
        assertEquals(activity.findViewById(ViewIds.global_search_view_pager).getWidth(), list.getChildAt(0).getWidth());
        return list;
    }

    /** A finger drags the list up through its window, holding still before each lift so that the list rests, until the list ends. */
    private static void dragToEnd(View list) {
        int[] at = new int[2];
        list.getLocationInWindow(at);
        View window = list.getRootView();
        float x = at[0] + list.getWidth() / 2f, from = at[1] + list.getHeight() * 0.8f, to = at[1] + list.getHeight() * 0.2f;
        for (int strokes = 0; list.canScrollVertically(1) && strokes < 30; strokes++) {
            long down = SystemClock.uptimeMillis();
            window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, from, 0));
            for (int step = 1; step <= 10; step++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
                window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, from + (to - from) * step / 10f, 0));
            }
            for (int still = 0; still < 10; still++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, to, 0));
            }
            window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, to, 0));
        }
    }

    /** On a tablet the results fill the page, and the sort opens as a drop-down under its label that its Close closes; a screen made anew drops it. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void sortOpensAsADropDownOnATablet() throws Exception {
        // a returning user: the onboarding and the tutorials were seen
        TutorialPrefs.setOnBoardingShown();
        TutorialPrefs.setLibraryTutorialShown(true);
        TutorialPrefs.setDossierTutorialShown(true);
        try (StubServerProcess server = StubServerProcess.start(0)) {
            DossierLibraryActivity activity = searchSales(server);
            TextView box = activity.findViewById(ViewIds.library_search_area);
            box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            ShownTexts.when(fragmentView(activity, "GlobalSearch"), t -> activity.findViewById(ViewIds.sort_label_and_icon_layout).isEnabled());
            rowAsWideAsPage(activity, ViewIds.rcyc_local_results);
            LibraryScreen.tap(sortByName(activity).findViewById(ViewIds.library_search_sort_popup_close));
            assertNull(activity.getSupportFragmentManager().findFragmentByTag("searchSortByPopup"));

            // the system makes the screen anew (as on a turn) with the sort open: the new screen lists the library, without the sort
            sortByName(activity);
            activity.recreate();
            shadowOf(Looper.getMainLooper()).idle();
            DossierLibraryActivity made = (DossierLibraryActivity) com.ralrerix.android.MstrApplication.getInstance().getCurrentActivity();
            assertTrue(LibraryScreen.rowsWhen(made, r -> r.contains("Customer Insights")).contains("Customer Insights"));
            assertNull(made.getSupportFragmentManager().findFragmentByTag("searchSortByPopup"));
        }
    }

    /** The system makes the library's screen anew while quick search is open, and after a search (as on a turn): the new screen lists the library and searches again. */
    @Test
    public void libraryMadeAnewWithQuickSearchOpen() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0)) {
            DossierLibraryActivity activity = searchSales(server);
            ShownTexts.when(fragmentView(activity, "QuickSearch"), t -> t.contains("sales overview"));
            activity.recreate();
            shadowOf(Looper.getMainLooper()).idle();
            DossierLibraryActivity made = (DossierLibraryActivity) com.ralrerix.android.MstrApplication.getInstance().getCurrentActivity();
            assertTrue(LibraryScreen.rowsWhen(made, r -> r.contains("Customer Insights")).contains("Customer Insights"));
            LibraryScreen.tap(made.libraryController.findActionBarView(ViewIds.lib_act_bar_search_icon_click_container));
            ((TextView) made.findViewById(ViewIds.library_search_area)).setText("Sales");
            assertTrue(ShownTexts.when(fragmentView(made, "QuickSearch"), t -> t.contains("sales overview")).contains("sales overview"));

            // and once more after the search itself, whose results stay behind hidden
            ((TextView) made.findViewById(ViewIds.library_search_area)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            ShownTexts.when(fragmentView(made, "GlobalSearch"), t -> !t.isEmpty());
            made.recreate();
            shadowOf(Looper.getMainLooper()).idle();
            DossierLibraryActivity again = (DossierLibraryActivity) com.ralrerix.android.MstrApplication.getInstance().getCurrentActivity();
            assertTrue(LibraryScreen.rowsWhen(again, r -> r.contains("Customer Insights")).contains("Customer Insights"));
        }
    }

    @Test
    public void searchShowsLocalResultsSuggestionsServerResultsAndFilters() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0)) {
            DossierLibraryActivity activity = searchSales(server);
            TextView box = activity.findViewById(ViewIds.library_search_area);
            long threads = searchThreads();

            // quick search: the server's suggestions and the matching library items
            List<String> quick = ShownTexts.when(fragmentView(activity, "QuickSearch"), t -> t.contains("sales overview") && t.contains("Alice Archer"));
            assertTrue(quick.toString(), quick.contains("sales overview") && quick.contains("regional sales") && quick.contains("Alice Archer"));

            // the search itself: the All tab lists the server's results
            box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            ShownTexts.when(fragmentView(activity, "GlobalSearch"), t -> !t.isEmpty());
            LibraryScreen.tap(((TabLayout) activity.findViewById(ViewIds.global_search_page_tab_layout)).getTabAt(1).view);
            List<String> all = ShownTexts.when(fragmentView(activity, "GlobalSearch"), t -> !activity.librarySearch.getGlobalResults().isEmpty());
            System.out.println("ALL: " + all + " " + activity.librarySearch.getGlobalResults());
            assertTrue(all.toString(), !activity.librarySearch.getGlobalResults().isEmpty());

            LibraryScreen.tap(sortByName(activity).findViewById(ViewIds.library_search_sort_popup_close));

            // a global result, tapped, opens: the first by name is a document, for the document viewer
            android.view.ViewGroup globalRows = rowAsWideAsPage(activity, ViewIds.rcyc_global_results);
            TextView first = globalRows.getChildAt(0).findViewById(ViewIds.tv_result_title);
            assertEquals("Territory Sales", first.getText().toString());
            assertTrue("the info icon is drawn with its word", globalRows.getChildAt(0).findViewById(ViewIds.tv_icon_info).getWidth() > 0);
            LibraryScreen.tap(first);
            assertEquals(DocumentViewerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

            // a finger drags the All list to its end: the tab shows the next page loading from the server, and when the server
            // has answered, the same results are shown, none twice
            View allTab = ((TabLayout) activity.findViewById(ViewIds.global_search_page_tab_layout)).getTabAt(1).getCustomView();
            String allTitle = ((TextView) allTab.findViewById(ViewIds.library_search_tab_title)).getText().toString();
            List<String> rows = ShownTexts.of(globalRows);
            globalRows.requestLayout();
            LibraryScreen.frames(globalRows);
            dragToEnd(globalRows);
            assertEquals("the All tab loads the next page", View.VISIBLE, allTab.findViewById(ViewIds.search_tab_progressbar).getVisibility());
            ShownTexts.when(fragmentView(activity, "GlobalSearch"), t -> allTab.findViewById(ViewIds.search_tab_progressbar).getVisibility() == View.GONE);
            assertEquals(allTitle, ((TextView) allTab.findViewById(ViewIds.library_search_tab_title)).getText().toString());
            assertEquals(rows, ShownTexts.of(globalRows));

            // in the library's own tab, certified only keeps the certified Sales Overview
            LibraryScreen.tap(((TabLayout) activity.findViewById(ViewIds.global_search_page_tab_layout)).getTabAt(0).view);
            ShownTexts.when(fragmentView(activity, "GlobalSearch"), t -> true);
            LibraryScreen.tap(activity.findViewById(ViewIds.tv_icon_filter));
            List<String> filters = ShownTexts.when(fragmentView(activity, "searchFilterPopup"), t -> !t.isEmpty());
            assertTrue(filters.toString(), filters.contains("Type") && filters.contains("Owner"));
            View popup = activity.getSupportFragmentManager().findFragmentByTag("searchFilterPopup").getView();
            LibraryScreen.tap(popup.findViewById(ViewIds.library_search_filter_certified_only_switch));
            LibraryScreen.tap(popup.findViewById(ViewIds.button_prompt_apply));
            List<String> local = ShownTexts.when(() -> activity.findViewById(ViewIds.rcyc_local_results),
                    t -> t.toString().toLowerCase().contains("sales overview") && !t.toString().toLowerCase().contains("regional sales"));
            System.out.println("CERTIFIED: " + local);
            assertTrue(local.toString(), local.toString().toLowerCase().contains("sales overview") && !local.toString().toLowerCase().contains("regional sales"));

            // web dossiers opened from the quick results open in the dossier web view; they and the global result are listed under Recently viewed
            LibraryScreen.tap(activity.findViewById(ViewIds.dossier_library_back));
            openFromQuickSearch(activity, box, "Sales", "sales overview");
            openFromQuickSearch(activity, box, "Customer", "customer insights");
            if (fragmentView(activity, "QuickSearch").get() == null) {
                LibraryScreen.tap(activity.libraryController.findActionBarView(ViewIds.lib_act_bar_search_icon_click_container));
            }
            box.setText("");
            assertEquals("search opened again keeps the box's one search thread", threads, searchThreads());
            List<String> recent = ShownTexts.when(() -> activity.findViewById(ViewIds.library_search_recently_viewed_layout),
                    t -> t.toString().contains("Sales Overview") && t.toString().contains("Customer Insights"));
            android.view.ViewGroup recentRows = activity.findViewById(ViewIds.recently_viewed_recycler_view);
            int drawn = 0;
            for (int i = 0; i < recentRows.getChildCount(); i++) {
                View row = recentRows.getChildAt(i);
                drawn += row.getHeight() > 0 && row.getBottom() <= recentRows.getHeight() ? 1 : 0;
            }
            assertTrue(recent + " " + drawn, recent.toString().contains("Sales Overview") && recent.toString().contains("Customer Insights") && drawn == 3);
        }
    }
}
