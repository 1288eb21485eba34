package com.ralrerix.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ralrerix.android.AccountDriver;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.ui.view.ControlledImageView;
import com.ralrerix.android.ui.view.WebViewLayout;
import com.ralrerix.android.ui.view.multimedia.DataWidget;
import com.ralrerix.android.ui.view.multimedia.MapPlaceholderWidget;
import com.ralrerix.android.ui.view.webbridge.WebAppInterface;
import com.ralrerix.android.ui.view.webbridge.WidgetWebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * Job 38: the Store Media document, opened from its folder, draws its image (the picture the
 * server holds), its HTML container (the document's HTML text), its multimedia widget and, with no
 * map service, the map's placeholder, each at its size; the plug-in widget's page learns its
 * plug-in from the server's plug-in list.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreMediaTest {
    @Test
    public void drawsEachWidget() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0);
                 AccountDriver app = ExtrasHost.toLibrary(server.port())) {
            DocumentViewerActivity viewer = ExtrasHost.openFromFolder(app, "Store Media");
            View root = viewer.getWindow().getDecorView();
            ExtrasHost.await("the widgets drawn and the picture loaded", () -> filled(root, DataWidget.class) && filled(root, MapPlaceholderWidget.class)
                    && ((ControlledImageView) found(root, ControlledImageView.class).get(0)).getDrawable() != null
                    && found(root, WidgetWebView.class).size() == 1 && shadowOf((WebView) found(root, WidgetWebView.class).get(0)).getJavascriptInterface("mstrMobileApp") != null);
            assertEquals(1, found(root, ControlledImageView.class).size());
            ControlledImageView image = (ControlledImageView) found(root, ControlledImageView.class).get(0);
            assertEquals(200, image.getWidth());
            assertEquals(150, image.getHeight());
            // images/store.png of the server's data folder, 200 x 150.
            Bitmap picture = ((BitmapDrawable) image.getDrawable()).getBitmap();
            assertEquals(200, picture.getWidth());
            assertEquals(150, picture.getHeight());

            View html = found(root, WebViewLayout.class).get(0);
            assertTrue(html.getWidth() > 0 && html.getHeight() == 100);
            List<View> web = new ArrayList<>();
            DocumentScreen.collect(html, WebView.class, web);
            ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) web.get(0)).getLastLoadDataWithBaseURL();
            assertTrue(page.data, page.data.contains("<p>Store news: <b>new opening hours</b></p>"));
            assertEquals("text/html", page.mimeType);

            assertEquals(400, found(root, DataWidget.class).get(0).getHeight());
            // Each refresh of the document attaches the map again; its placeholder is shown once.
            assertEquals(1, ((ViewGroup) found(root, MapPlaceholderWidget.class).get(0)).getChildCount());

            // The plug-in widget's page asks the app, on the web view's own thread, for its plug-in's class.
            WebAppInterface bridge = (WebAppInterface) shadowOf((WebView) found(root, WidgetWebView.class).get(0)).getJavascriptInterface("mstrMobileApp");
            String[] plugin = new String[1];
            Thread bridgeThread = new Thread(() -> plugin[0] = bridge.getVisualizationMojoClassName());
            bridgeThread.start();
            ExtrasHost.await("the plug-in's class", () -> !bridgeThread.isAlive());
            assertEquals("plugins.StoreTimeline.StoreTimeline", plugin[0]);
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
