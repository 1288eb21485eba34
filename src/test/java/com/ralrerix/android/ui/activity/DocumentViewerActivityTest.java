package com.ralrerix.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.filter.model.DocumentSettings;
import com.ralrerix.android.ui.view.grid.GridScrollView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 27: a document tapped in the library opens in the viewer, which executes it through the engine, loads its JSON and draws it. */
@RunWith(RobolectricTestRunner.class)
public class DocumentViewerActivityTest {
    @Test
    public void opensADocumentFromTheLibrary() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0)) {
            DocumentScreen d = DocumentScreen.open(server.port(), "Regional Sales");
            DocumentSettings doc = d.viewer.currentDocument.getDocument();
            assertEquals("5A2FA5BCD31947E8A772CD2AD3B12E9B", doc.getLabel());
            assertEquals("L1", doc.getTitle());
            assertNotNull(doc.getData().findSection("L1"));

            // Drawn: the text field and the list selector at the document's sizes, the grid with its cells.
            assertTrue(d.cellValues().toString(), d.cellValues().contains("650"));
            TextView field = (TextView) d.find("Revenue and units by region");
            assertEquals(40, field.getHeight());
            View selector = d.find("Books");
            assertTrue(selector.getParent() instanceof ListView && selector.getWidth() == 300);
            // The grid was laid out more than once while loading; each layout replaced its scroll pane.
            List<View> panes = new ArrayList<>();
            DocumentScreen.collect(d.viewer.getWindow().getDecorView(), GridScrollView.class, panes);
            assertEquals(1, panes.size());
        }
    }
}
