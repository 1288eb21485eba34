package com.ralrerix.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralrerix.android.LibraryScreen;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.view.CalendarDayPicker;
import com.ralrerix.android.ui.view.RangeSeekBar;
import com.ralrerix.android.ui.view.selector.ButtonBarSelector;
import com.ralrerix.android.ui.view.selector.CalendarSelector;
import com.ralrerix.android.ui.view.selector.CheckBoxSelector;
import com.ralrerix.android.ui.view.selector.DropDownSpinner;
import com.ralrerix.android.ui.view.selector.DropDownSpinnerSelector;
import com.ralrerix.android.ui.view.selector.LinkBarSelector;
import com.ralrerix.android.ui.view.selector.MetricSliderSelectorViewer;
import com.ralrerix.android.ui.view.selector.RadioSelectorView;
import com.ralrerix.android.ui.view.selector.SearchSelectorView;
import com.ralrerix.android.ui.view.selector.SearchViewFragment;
import com.ralrerix.android.ui.view.selector.SelectorViewerBase;
import com.ralrerix.android.ui.view.selector.SliderSelector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Each selector style is drawn as its own kind of view, and a finger on each kind filters the grid it
 * targets (Selector Kinds: revenue by region, 650 East, 220 Central, 245 West).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w599dp-h1400dp")
public class SelectorKindsTest {
    private static <T extends View> T one(DocumentScreen d, Class<T> type) {
        List<View> views = new ArrayList<>();
        DocumentScreen.collect(d.viewer.getWindow().getDecorView(), type, views);
        return type.cast(views.get(0));
    }

    @Test
    public void eachKindIsDrawnAndFiltersTheGridUnderAFinger() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0)) {
            DocumentScreen d = DocumentScreen.open(server.port(), "Selector Kinds");
            assertTrue(d.cellValues().toString(), d.cellValues().contains("650"));
            List<View> views = new ArrayList<>();
            DocumentScreen.collect(d.viewer.getWindow().getDecorView(), SelectorViewerBase.class, views);
            List<Class<?>> kinds = new ArrayList<>();
            for (View v : views) {
                kinds.add(v.getClass());
            }
            assertEquals(Arrays.asList(DropDownSpinnerSelector.class, RadioSelectorView.class, ButtonBarSelector.class,
                    SliderSelector.class, CheckBoxSelector.class, LinkBarSelector.class, MetricSliderSelectorViewer.class,
                    SearchSelectorView.class, CalendarSelector.class), kinds);

            // The radio selector (Category): a touch on Books checks it and leaves each region its books: East 120 + 300.
            DocumentScreen.tap(DocumentScreen.find(one(d, RadioSelectorView.class), "Books"));
            d.await("the grid redrawn after the radio touch", () -> d.cellValues().containsAll(List.of("420", "90", "110")));
            assertTrue(((RadioButton) DocumentScreen.find(one(d, RadioSelectorView.class), "Books")).isChecked());

            // The metric slider (Revenue) shows its range over the grid's rows, 90 to 420; its upper thumb dragged
            // two thirds down keeps the rows up to about 200 (sent as setDocSelectorExpression).
            MetricSliderSelectorViewer slider = one(d, MetricSliderSelectorViewer.class);
            assertTrue(texts(slider).toString(), texts(slider).containsAll(List.of("90", "420")));
            List<View> bars = new ArrayList<>();
            DocumentScreen.collect(slider, RangeSeekBar.class, bars);
            RangeSeekBar<?> bar = (RangeSeekBar<?>) bars.get(0);
            int upper = (int) bar.normalizedToPixel(bar.getNormalizedMaxValue()), lower = (int) bar.normalizedToPixel(bar.getNormalizedMinValue());
            DocumentScreen.dragFrom(bar, upper, bar.getHeight() / 2, (lower - upper) * 2 / 3, 0);
            d.await("the grid without East", () -> d.cellValues().containsAll(List.of("90", "110")) && !d.cellValues().contains("420"));
            assertTrue(texts(slider).toString(), texts(slider).get(0).matches("\u2264\\d+"));

            // The region slider (Region) names the region under its thumb while a finger holds it, at the far end North;
            // the finger lifted where it was put down hides the name and picks nothing.
            DocumentScreen.collect(one(d, SliderSelector.class), RangeSeekBar.class, bars);
            RangeSeekBar<?> regions = (RangeSeekBar<?>) bars.get(1);
            View window = regions.getRootView();
            int[] at = new int[2];
            regions.getLocationInWindow(at);
            float x = at[0] + regions.getWidth() / 2f, y = at[1] + regions.normalizedToPixel(regions.getNormalizedMinValue());
            long down = SystemClock.uptimeMillis();
            window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
            window.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_MOVE, x, at[1] + regions.getHeight(), 0));
            shadowOf(Looper.getMainLooper()).idle();
            PopupWindow label = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            View name = DocumentScreen.find(label.getContentView(), "North");
            assertTrue(texts(label.getContentView()).toString(), label.isShowing() && name != null && name.getWidth() > 0 && name.getHeight() > 0);
            window.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_UP, x, y, 0));
            assertFalse(label.isShowing());

            // The check box list (City) has All checked: a touch on All clears it, then Boston, then Chicago; both read
            // checked, and the grid has their books.
            assertTrue(((CheckBox) DocumentScreen.find(one(d, CheckBoxSelector.class), "Boston")).isChecked());
            DocumentScreen.tap(DocumentScreen.find(one(d, CheckBoxSelector.class), "All"));
            d.await("the check boxes cleared", () -> !((CheckBox) DocumentScreen.find(one(d, CheckBoxSelector.class), "Boston")).isChecked());
            DocumentScreen.tap(DocumentScreen.find(one(d, CheckBoxSelector.class), "Boston"));
            d.await("Boston's books", () -> d.cellValues().contains("120") && !d.cellValues().contains("110"));
            DocumentScreen.tap(DocumentScreen.find(one(d, CheckBoxSelector.class), "Chicago"));
            d.await("Boston's and Chicago's books", () -> d.cellValues().containsAll(List.of("120", "90")));
            assertTrue(((CheckBox) DocumentScreen.find(one(d, CheckBoxSelector.class), "Boston")).isChecked()
                    && ((CheckBox) DocumentScreen.find(one(d, CheckBoxSelector.class), "Chicago")).isChecked());

            // The drop-down (Region) shows All; a touch opens its options, a touch on Central keeps Chicago's books.
            DropDownSpinner face = one(d, DropDownSpinner.class);
            assertEquals("All", face.getText().toString());
            DocumentScreen.tap(face);
            DocumentScreen.tap(DocumentScreen.find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "Central"));
            d.await("the grid of Chicago's books", () -> d.cellValues().contains("90") && !d.cellValues().contains("120"));
            assertEquals("Central", one(d, DropDownSpinner.class).getText().toString());
            // The metric slider now holds one value, Central's 90: both ends read it, its label no empty range.
            assertEquals(List.of("", "90", "90"), texts(one(d, MetricSliderSelectorViewer.class)));

            // The calendar (Day) shows its first and last day; a touch opens its dates.
            CalendarSelector calendar = one(d, CalendarSelector.class);
            assertTrue(texts(calendar).toString(), texts(calendar).contains("Jan 1, 2024 - Jan 10, 2024"));
            DocumentScreen.tap(calendar);
            assertTrue("no dates", ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

            // The search box (City): a touch opens its search, with its query box.
            SearchSelectorView search = one(d, SearchSelectorView.class);
            DocumentScreen.tap(search.findViewById(ViewIds.selector_search_box_input_text));
            assertTrue("no search", search.getSearchViewFragment().isAdded());
        }
    }

    /** The calendar (Day): its dates' close button shuts them; a finger picks Jan 5 to Jan 7 and applies them. */
    @Test
    public void calendarRangeIsPickedAndAppliedUnderAFinger() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0)) {
            DocumentScreen d = DocumentScreen.open(server.port(), "Selector Kinds");
            // The dates open at a phone's size.
            RuntimeEnvironment.setQualifiers("+h470dp");
            DocumentScreen.tap(one(d, CalendarSelector.class));
            Dialog dates = ShadowDialog.getLatestDialog();
            assertTrue("no dates", dates != null && dates.isShowing());
            LibraryScreen.tap(dates.findViewById(ViewIds.prompt_close_button));
            assertFalse(dates.isShowing());

            DocumentScreen.tap(one(d, CalendarSelector.class));
            dates = ShadowDialog.getLatestDialog();
            LibraryScreen.frames(dates.getWindow().getDecorView());
            tapDay(dates, 5);
            tapDay(dates, 7);
            LibraryScreen.tap(dates.findViewById(ViewIds.button_prompt_apply));
            assertFalse(dates.isShowing());
            d.await("the grid of Central's days", () -> d.cellValues().contains("220") && !d.cellValues().contains("650"));
            assertTrue(texts(one(d, CalendarSelector.class)).contains("Jan 5, 2024 - Jan 7, 2024"));
        }
    }

    /** Taps the day of January 2024 where the dates' month draws it, inside the dialog's window. */
    private static void tapDay(Dialog dates, int day) {
        View window = dates.getWindow().getDecorView();
        List<View> rows = new ArrayList<>();
        DocumentScreen.collect(window, CalendarDayPicker.WeekRowView.class, rows);
        int[] at = new int[2];
        for (View v : rows) {
            CalendarDayPicker.WeekRowView row = (CalendarDayPicker.WeekRowView) v;
            row.getLocationInWindow(at);
            for (int col = 0; row.isShown() && at[0] >= 0 && at[0] < window.getWidth() && at[1] >= 0
                    && at[1] + row.getHeight() <= window.getHeight() && col < 7; col++) {
                int x = (int) ((col + 0.5f) * row.getWidth() / 7);
                Calendar c = row.getDateAt(x, row.getHeight() / 2f);
                if (c != null && c.get(Calendar.YEAR) == 2024 && c.get(Calendar.MONTH) == Calendar.JANUARY && c.get(Calendar.DAY_OF_MONTH) == day) {
                    DocumentScreen.dragFrom(row, x, row.getHeight() / 2, 0, 0);
                    return;
                }
            }
        }
        throw new AssertionError("Jan " + day + " is not drawn in the dates' window");
    }

    @Test
    public void searchBoxFindsAnElementAndFiltersTheGrid() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0)) {
            DocumentScreen d = DocumentScreen.open(server.port(), "Selector Kinds");
            // The search box (City): a touch opens its search on the chosen All, its add button starts a new search;
            // "Ber" typed and the keyboard's search key list Bergen, and a touch on it leaves North's 50 in the grid.
            SearchSelectorView search = one(d, SearchSelectorView.class);
            DocumentScreen.tap(search.findViewById(ViewIds.selector_search_box_input_text));
            SearchViewFragment searchView = search.getSearchViewFragment();
            d.await("the search", () -> searchView.getView() != null && searchView.getView().isShown());
            DocumentScreen.tap(searchView.getView().findViewById(ViewIds.search_box_add_search_buttom));
            View box = searchView.getView().findViewById(ViewIds.search_content_box);
            InputConnection keyboard = box.onCreateInputConnection(new EditorInfo());
            keyboard.commitText("Ber", 1);
            keyboard.performEditorAction(EditorInfo.IME_ACTION_SEARCH);
            d.await("Bergen listed", () -> DocumentScreen.find(searchView.getView(), "Bergen") != null
                    && DocumentScreen.find(searchView.getView(), "Bergen").isShown());
            assertEquals(null, DocumentScreen.find(searchView.getView(), "Boston"));
            DocumentScreen.tap(DocumentScreen.find(searchView.getView(), "Bergen"));
            d.await("the grid of Bergen", () -> d.cellValues().contains("50") && !d.cellValues().contains("650"));
        }
    }

    private static List<String> texts(View v) {
        List<View> out = new ArrayList<>();
        DocumentScreen.collect(v, TextView.class, out);
        List<String> t = new ArrayList<>();
        for (View x : out) {
            t.add(((TextView) x).getText().toString());
        }
        return t;
    }
}
