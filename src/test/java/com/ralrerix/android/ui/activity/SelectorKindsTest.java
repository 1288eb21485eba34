package com.ralrerix.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.ui.view.selector.ButtonBarSelector;
import com.ralrerix.android.ui.view.selector.CalendarSelector;
import com.ralrerix.android.ui.view.selector.CheckBoxSelector;
import com.ralrerix.android.ui.view.selector.DropDownSpinnerSelector;
import com.ralrerix.android.ui.view.selector.LinkBarSelector;
import com.ralrerix.android.ui.view.selector.MetricSliderSelectorViewer;
import com.ralrerix.android.ui.view.selector.RadioSelectorView;
import com.ralrerix.android.ui.view.selector.SearchSelectorView;
import com.ralrerix.android.ui.view.selector.SelectorViewerBase;
import com.ralrerix.android.ui.view.selector.SliderSelector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 29: each selector style is drawn as its own kind of view, and a tap on a radio button filters the grid it targets. */
@RunWith(RobolectricTestRunner.class)
public class SelectorKindsTest {
    @Test
    public void eachKindIsDrawnAndARadioTapFiltersTheGrid() throws Exception {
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

            // The radio selector (style 3) filters the grid on Category: East's revenue is its books alone, 120 + 300.
            View books = d.find("Books");
            ListView list = (ListView) books.getParent();
            list.performItemClick(books, list.getPositionForView(books), 0);
            d.await("the grid redrawn after the selection", () -> d.cellValues().contains("420"));
            assertTrue(d.cellValues().toString(), !d.cellValues().contains("650"));
        }
    }
}
