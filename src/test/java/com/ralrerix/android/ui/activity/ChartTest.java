package com.ralrerix.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.ralrerix.android.StartDriver;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.filter.model.ReportState;
import com.ralrerix.android.ui.controller.GraphViewController;
import com.ralrerix.android.ui.view.GraphViewer;
import com.ralrerix.android.ui.view.ShapeElement;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;

/** Job 32: a document's graph, opened from the library, is drawn from the chart the server works out of the document's data. */
@RunWith(RobolectricTestRunner.class)
public class ChartTest {
    @Test
    public void drawsTheChartFromTheDocumentsData() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0)) {
            StartDriver driver = new StartDriver(server.port(), new PrintStream(OutputStream.nullOutputStream()));
            driver.toLibrary("alice", "alice1", 90_000);
            DocumentViewerActivity viewer = ViewerDriver.open(driver, "Revenue Chart");
            List<View> graphs = new ArrayList<>();
            assertTrue("chart loaded", ViewerDriver.await(() -> {
                graphs.clear();
                DocumentScreen.collect(viewer.getWindow().getDecorView(), GraphViewer.class, graphs);
                return !graphs.isEmpty() && ((GraphViewer) graphs.get(0)).getGraphViewerController().isModelLoaded();
            }, 30_000));
            GraphViewer graph = (GraphViewer) graphs.get(0);
            GraphViewController c = graph.getGraphViewerController();

            // The server answered the background check (transparent unit) and the chart image request
            // for the view's size, summing Revenue by Region from the document's rows.
            assertFalse(c.isDrawable());
            JSONObject chart = new JSONObject(((ReportState) c.getModel()).getSource());
            assertEquals(graph.getWidth(), chart.getInt("GW"));
            assertEquals(graph.getHeight(), chart.getInt("GH"));
            List<ShapeElement> bars = c.getAreas();
            assertEquals(3, bars.size());
            double full = bars.get(0).getCoordinates().get(3) - bars.get(0).getCoordinates().get(1);
            double central = bars.get(1).getCoordinates().get(3) - bars.get(1).getCoordinates().get(1);
            assertEquals(220.0 / 700, central / full, 1e-6);

            // The app's renderer draws the axis, one filled bar per region and their labels.
            Canvas canvas = new Canvas(Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888));
            graph.draw(canvas);
            ShadowCanvas drawn = shadowOf(canvas);
            assertEquals(4, drawn.getPathPaintHistoryCount());
            assertEquals(0xFF2166AC, drawn.getDrawnPathPaint(1).getColor());
            List<String> texts = new ArrayList<>();
            for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
                texts.add(drawn.getDrawnTextEvent(i).text);
            }
            assertEquals(List.of("East", "700", "Central", "220", "West", "245"), texts);
        }
    }
}
