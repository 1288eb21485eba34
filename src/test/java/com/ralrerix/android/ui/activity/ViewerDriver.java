package com.ralrerix.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrerix.android.StartDriver;
import com.ralrerix.android.network.SubmitTransactions;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.view.grid.GridCell3;
import com.ralrerix.android.ui.view.selector.ButtonBarSelector;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

/** Opens a library document in the viewer the way a tap on its row does, and waits on the main looper. */
final class ViewerDriver {
    private ViewerDriver() {
    }

    /** Taps the library row named name and starts the viewer with the intent the app asked for. */
    static DocumentViewerActivity open(StartDriver driver, String name) throws InterruptedException {
        Intent open = null;
        for (long end = System.currentTimeMillis() + 15_000; open == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
            RecyclerView list = driver.current().findViewById(ViewIds.dossier_library_recycler_view);
            if (!list.isShown()) {
                list = driver.current().findViewById(ViewIds.dossier_library_recycler_view_in_list);
            }
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            boolean found = false;
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                if (hasText(row, name)) {
                    View card = row.findViewById(ViewIds.dossier_library_list_item_card);
                    (card != null ? card : row.findViewById(ViewIds.library_cardview)).performClick();
                    found = true;
                }
            }
            if (!found) {
                list.scrollBy(0, 900);
            }
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                open = DocumentViewerActivity.class.getName().equals(next.getComponent().getClassName()) ? next : open;
            }
        }
        if (open == null) {
            throw new AssertionError(name + " did not open");
        }
        return Robolectric.buildActivity(DocumentViewerActivity.class, open).setup().get();
    }

    /** Idles the main looper until done holds; false when it did not within the time. */
    static boolean await(BooleanSupplier done, long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    /** A listener that keeps the reply. */
    static SubmitTransactions.ResponseListener reply(AtomicReference<String> into) {
        return new SubmitTransactions.ResponseListener() {
            @Override
            public void returnResponse(String response, boolean success) {
                into.set((success ? "" : "FAILED ") + response);
            }

            @Override
            public void reportProgress(int progress) {
            }
        };
    }

    /**
     * Taps the grid cell showing value and, in its editor's drop-down list, the entry at position;
     * returns how many entries the list offers.
     */
    static int editCell(DocumentViewerActivity viewer, String value, int position) throws Exception {
        // The cell may reach past the phone's window: the finger goes on its visible part.
        GridCell3 target = cell(viewer, value);
        DocumentScreen.dragFrom(target, 10, target.getHeight() / 2, 0, 0);
        List<View> editors = new ArrayList<>();
        assertTrue("no editor", await(() -> {
            DocumentScreen.collect(cell(viewer, value), Spinner.class, editors);
            return !editors.isEmpty();
        }, 5_000));
        DocumentScreen.dragFrom(editors.get(0), 10, editors.get(0).getHeight() / 2, 0, 0);
        assertTrue("the editor's list is not shown", await(() -> ShadowListPopupWindow.getLatestListPopupWindow() != null
                && ShadowListPopupWindow.getLatestListPopupWindow().isShowing(), 5_000));
        ListView choices = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        choices.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        DocumentScreen.tap(choices.getChildAt(position - choices.getFirstVisiblePosition()));
        return choices.getCount();
    }

    /** Taps the document's submit button (its action button bar). */
    static void tapSubmit(DocumentViewerActivity viewer) {
        List<View> buttons = new ArrayList<>();
        DocumentScreen.collect(viewer.getWindow().getDecorView(), ButtonBarSelector.class, buttons);
        assertEquals("submit button", 1, buttons.size());
        DocumentScreen.dragFrom(buttons.get(0), 10, 10, 0, 0);
    }

    /** Taps the document's submit button and waits for the message it gives. */
    static void submit(DocumentViewerActivity viewer, String message) throws Exception {
        int shown = ShadowToast.shownToastCount();
        tapSubmit(viewer);
        assertTrue("not submitted: " + ShadowToast.getTextOfLatestToast(), await(() -> ShadowToast.shownToastCount() > shown
                && message.equals(ShadowToast.getTextOfLatestToast()), 10_000));
    }

    /** The values of the grid cells the viewer holds. */
    static List<String> cells(DocumentViewerActivity viewer) {
        List<View> found = new ArrayList<>();
        DocumentScreen.collect(viewer.getWindow().getDecorView(), GridCell3.class, found);
        List<String> values = new ArrayList<>();
        for (View c : found) {
            values.add(((GridCell3) c).getValue());
        }
        return values;
    }

    /** The shown grid cell whose value is value, or null. */
    static GridCell3 cell(DocumentViewerActivity viewer, String value) {
        List<View> cells = new ArrayList<>();
        DocumentScreen.collect(viewer.getWindow().getDecorView(), GridCell3.class, cells);
        for (View c : cells) {
            if (c.isShown() && value.equals(((GridCell3) c).getValue())) {
                return (GridCell3) c;
            }
        }
        return null;
    }

    static boolean hasText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
            return true;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (hasText(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }
}
