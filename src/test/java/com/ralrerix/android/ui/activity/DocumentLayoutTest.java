package com.ralrerix.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.resources.ViewIds;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 28: a tap on the document name opens the list of layouts; a tap on the second one switches the
 * document to it (setDocLayout), draws its grid and names it in the action bar.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentLayoutTest {
    /** A finger's tap on the middle of what is seen of v, given to its window's root as the device does. */
    static void tap(View v) {
        Rect seen = new Rect();
        assertTrue(v + " is seen", v.getGlobalVisibleRect(seen));
        long down = SystemClock.uptimeMillis();
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, seen.exactCenterX(), seen.exactCenterY(), 0));
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, seen.exactCenterX(), seen.exactCenterY(), 0));
    }

    @Test
    public void switchesToAnotherLayout() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0)) {
            DocumentScreen d = DocumentScreen.open(server.port(), "Regional Sales");
            assertEquals(Arrays.asList("Region", "Revenue", "Units", "East", "Central", "West", "650", "220", "245", "67", "31", "29"), d.cellValues());
            TextView title = d.viewer.findViewById(ViewIds.rsd_current_layout_name);
            d.await("the first layout's name", () -> "Sales by Region".contentEquals(title.getText()));

            tap(d.viewer.findViewById(ViewIds.rsd_document_name_container));
            d.await("the list of layouts", () -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null
                    && DocumentScreen.find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "Units by Category") != null);
            PopupWindow layouts = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            assertTrue(DocumentScreen.find(layouts.getContentView(), "Sales by Region") != null);
            tap(DocumentScreen.find(layouts.getContentView(), "Units by Category"));

            // Layout L2 groups the sales by category: Books (120 + 300 + 90 + 110) first.
            d.await("the second layout's grid", () -> d.cellValues().contains("Books"));
            assertEquals(Arrays.asList("Category", "Revenue", "Units", "Books", "Music", "Movies", "620", "180", "315", "57", "45", "25"), d.cellValues());
            d.await("the second layout's name", () -> "Units by Category".contentEquals(title.getText()));
        }
    }
}
