package com.ralrerix.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;

import com.ralrerix.android.LibraryScreen;
import com.ralrerix.android.StartDriver;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.filter.model.ReportState;
import com.ralrerix.android.ui.controller.GraphViewController;
import com.ralrerix.android.ui.controller.ViewHolder;
import com.ralrerix.android.ui.view.ChartJsonParser;
import com.ralrerix.android.ui.view.GraphViewer;
import com.ralrerix.android.ui.view.HighLightView;
import com.ralrerix.android.ui.view.ShapeElement;
import com.ralrerix.android.ui.view.grid.GridCell3;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;

/**
 * A document's graph, opened from the library, is drawn from the chart the server works out of the document's data;
 * a tap on a bar highlights it and opens the info window the chart selects for, with the bar's region and revenue; a tap
 * beside the bars shows nothing; after Back, a tap on another bar outlines that bar and opens its window, which one Back closes.
 */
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
            JSONObject chart = new JSONObject(((ReportState) c.getModel()).getGraphData());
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

            // A finger beside the bars: the server finds no shape there, so nothing is highlighted and no window opens.
            DocumentScreen.dragFrom(graph, 20, graph.getHeight() / 2, 0, 0);
            assertTrue("tap answered", ViewerDriver.await(() -> taps(server) == 1, 10_000));
            ViewerDriver.await(() -> false, 1_000);
            assertTrue(highlights(viewer).isEmpty());
            assertTrue(shownCells(viewer).isEmpty());
            // A tap reply with no Areas key at all is read as no shapes, the same as an empty Areas list.
            ChartJsonParser reply = new ChartJsonParser(new ByteArrayInputStream("{}".getBytes()), c);
            assertTrue(reply.loadShapes());
            assertTrue(reply.getShapes().isEmpty());

            // A finger on East's bar: the bar is outlined, and the info window the chart selects for shows East and its revenue.
            List<Double> east = bars.get(0).getCoordinates();
            DocumentScreen.dragFrom(graph, (int) ((east.get(0) + east.get(2)) / 2), (int) ((east.get(1) + east.get(3)) / 2), 0, 0);
            assertTrue("East shown", ViewerDriver.await(() -> shownCells(viewer).containsAll(List.of("East", "700"))
                    && highlights(viewer).size() == 1, 20_000));
            assertEquals(east, highlights(viewer).get(0).getCoordinates());
            assertFalse(shownCells(viewer).contains("Central"));
            assertEquals(0xFFFFFFFF, outline(viewer, graph));

            // Back closes the window; a finger on the part of Central's bar the phone shows then outlines that bar, the chart
            // staying as drawn, and opens the window with Central and its revenue, which one Back closes.
            View decor = viewer.getWindow().getDecorView();
            back(decor);
            assertTrue("East's window closed", ViewerDriver.await(() -> shownCells(viewer).isEmpty(), 10_000));
            List<Double> middle = bars.get(1).getCoordinates();
            DocumentScreen.dragFrom(graph, (int) (middle.get(0) + 10), (int) ((middle.get(1) + middle.get(3)) / 2), 0, 0);
            boolean shown = ViewerDriver.await(() -> shownCells(viewer).containsAll(List.of("Central", "220")) && highlights(viewer).size() == 1, 20_000);
            assertTrue("Central shown: cells " + shownCells(viewer) + ", outlined shapes " + highlights(viewer).size(), shown);
            ViewerDriver.await(() -> false, 1_000);
            assertEquals(middle, highlights(viewer).get(0).getCoordinates());
            assertEquals(0xFFFFFFFF, outline(viewer, graph));
            assertFalse(shownCells(viewer).contains("East"));
            back(decor);
            assertTrue("one Back closes Central's window", ViewerDriver.await(() -> shownCells(viewer).isEmpty(), 5_000));
        }
    }

    /** The device's Back key, pressed and let go in the window. */
    private static void back(View decor) {
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** The colour of the outline the highlight view draws over the chart; 0 when it draws none. */
    private static int outline(DocumentViewerActivity viewer, GraphViewer graph) {
        List<View> outline = new ArrayList<>();
        DocumentScreen.collect(viewer.getWindow().getDecorView(), HighLightView.class, outline);
        if (outline.isEmpty()) {
            return 0;
        }
        Canvas over = new Canvas(Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888));
        outline.get(0).draw(over);
        return shadowOf(over).getPathPaintHistoryCount() == 0 ? 0 : shadowOf(over).getDrawnPathPaint(0).getColor();
    }

    /** How many taps on a chart the server was sent. */
    private static int taps(StubServerProcess server) {
        try {
            return new JSONObject(LibraryScreen.serverGet(server.port(), "alice", "alice1", "tasksReceived")).optInt("handleUserSingleTap");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The values of the grid cells drawn in the window. */
    private static List<String> shownCells(DocumentViewerActivity viewer) {
        List<View> cells = new ArrayList<>();
        DocumentScreen.collect(viewer.getWindow().getDecorView(), GridCell3.class, cells);
        List<String> out = new ArrayList<>();
        for (View c : cells) {
            if (c.isShown()) {
                out.add(((GridCell3) c).getValue());
            }
        }
        return out;
    }

    /** The shapes the graph's highlight view draws over the chart. */
    private static List<ShapeElement> highlights(DocumentViewerActivity viewer) {
        List<View> views = new ArrayList<>();
        DocumentScreen.collect(viewer.getWindow().getDecorView(), GraphViewer.class, views);
        ViewHolder holder = ((GraphViewer) views.get(0)).getGraphViewerController().getViewHolder();
        return holder == null || holder.getView() == null || holder.getItems() == null ? List.of() : holder.getItems();
    }
}
