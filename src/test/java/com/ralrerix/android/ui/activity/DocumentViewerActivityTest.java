package com.ralrerix.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrerix.android.StartDriver;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.filter.model.DocumentSettings;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.view.grid.GridCell3;

import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 27: a document tapped in the library opens in the viewer, which executes it through the engine, loads its JSON and draws it. */
@RunWith(RobolectricTestRunner.class)
public class DocumentViewerActivityTest {
    @Test
    public void opensADocumentFromTheLibrary() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0)) {
            StartDriver driver = new StartDriver(server.port(), new PrintStream(OutputStream.nullOutputStream()));
            driver.toLibrary("alice", "alice1", 90_000);
            RecyclerView list = driver.current().findViewById(ViewIds.dossier_library_recycler_view);
            if (!list.isShown()) {
                list = driver.current().findViewById(ViewIds.dossier_library_recycler_view_in_list);
            }
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                if (hasText(row, "Regional Sales")) {
                    View card = row.findViewById(ViewIds.dossier_library_list_item_card);
                    (card != null ? card : row.findViewById(ViewIds.library_cardview)).performClick();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(DocumentViewerActivity.class.getName(), open.getComponent().getClassName());

            DocumentViewerActivity viewer = Robolectric.buildActivity(DocumentViewerActivity.class, open).setup().get();
            DocumentSettings doc = null;
            for (long end = System.currentTimeMillis() + 20_000; doc == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
                shadowOf(Looper.getMainLooper()).idle();
                doc = viewer.currentDocument == null ? null : viewer.currentDocument.getDocument();
            }
            assertNotNull("no document loaded", doc);
            assertEquals("5A2FA5BCD31947E8A772CD2AD3B12E9B", doc.getLabel());
            assertEquals("L1", doc.getTitle());
            assertNotNull(doc.getData().findSection("L1"));

            // Drawn: the text field and the list selector at the document's sizes, the grid with its cells.
            View root = viewer.getWindow().getDecorView();
            List<View> cells = new ArrayList<>();
            for (long end = System.currentTimeMillis() + 20_000; cells.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(20)) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                find(root, GridCell3.class, cells);
            }
            assertTrue("grid cells: " + cells.size(), cells.size() >= 6);
            TextView field = (TextView) findText(root, "Revenue and units by region");
            assertEquals(40, field.getHeight());
            View selector = findText(root, "Books");
            assertTrue(selector.getParent() instanceof ListView && selector.getWidth() == 300);
        }
    }

    private static void find(View v, Class<?> type, List<View> out) {
        if (type.isInstance(v)) {
            out.add(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            find(((ViewGroup) v).getChildAt(i), type, out);
        }
    }

    private static View findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = findText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static boolean hasText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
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
