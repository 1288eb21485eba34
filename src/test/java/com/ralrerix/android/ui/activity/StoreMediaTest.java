package com.ralrerix.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.ralrerix.android.AccountDriver;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.ui.view.ControlledImageView;
import com.ralrerix.android.ui.view.WebViewLayout;
import com.ralrerix.android.ui.view.multimedia.DataWidget;
import com.ralrerix.android.ui.view.multimedia.MapPlaceholderWidget;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 38: the Store Media document, opened from its folder, draws its image, its HTML container,
 * its multimedia widget and, with no map service, the map's placeholder.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreMediaTest {
    @Test
    public void drawsEachWidget() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0);
                 AccountDriver app = ExtrasHost.toLibrary(server.port())) {
            DocumentViewerActivity viewer = ExtrasHost.openFromFolder(app, "Store Media");
            View root = viewer.getWindow().getDecorView();
            ExtrasHost.await("the widgets drawn", () -> filled(root, DataWidget.class) && filled(root, MapPlaceholderWidget.class));
            assertEquals(1, found(root, ControlledImageView.class).size());
            View image = found(root, ControlledImageView.class).get(0);
            assertEquals(200, image.getWidth());
            assertEquals(150, image.getHeight());
            View html = found(root, WebViewLayout.class).get(0);
            assertTrue(html.getWidth() > 0 && html.getHeight() == 100);
            assertEquals(400, found(root, DataWidget.class).get(0).getHeight());
        }
    }

    private static List<View> found(View root, Class<? extends View> type) {
        List<View> views = new ArrayList<>();
        DocumentScreen.collect(root, type, views);
        return views;
    }

    /** A widget of this type is laid out with the content it loaded. */
    private static boolean filled(View root, Class<? extends View> type) {
        List<View> views = found(root, type);
        return views.size() == 1 && ((ViewGroup) views.get(0)).getChildCount() > 0 && views.get(0).getHeight() > 0;
    }
}
