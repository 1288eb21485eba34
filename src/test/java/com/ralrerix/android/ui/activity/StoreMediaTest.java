package com.ralrerix.android.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.viewpager.widget.ViewPager;

import com.ralrerix.android.AccountDriver;
import com.ralrerix.android.LibraryScreen;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.view.ControlledImageView;
import com.ralrerix.android.ui.view.RootViewerContainer;
import com.ralrerix.android.ui.view.WebViewLayout;
import com.ralrerix.android.ui.view.multimedia.DataWidget;
import com.ralrerix.android.ui.view.multimedia.MapPlaceholderWidget;
import com.ralrerix.android.ui.view.multimedia.MultimediaWidget;
import com.ralrerix.android.ui.view.multimedia.PhotoViewerWidget;
import com.ralrerix.android.ui.view.webbridge.TransportJsInterface;
import com.ralrerix.android.ui.view.webbridge.WebAppInterface;
import com.ralrerix.android.ui.view.webbridge.WidgetWebView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

/**
 * The Store Media document, opened from its folder, draws its image (the picture the
 * server holds), its HTML container (the document's HTML text), its multimedia widget (a tile for each media file) and, with no
 * map service, the map's placeholder with its message, each at its size; the plug-in widget's page gets the widget's
 * model and its plug-in's class (from the server's plug-in list) through the page's bridges.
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
            // The multimedia widget shows a tile for each media file of its data, titled with its name.
            ExtrasHost.await("the media tiles", () -> found(root, MultimediaWidget.class).size() == 5);
            assertTrue(ExtrasHost.hasText(found(root, MultimediaWidget.class).get(0), "Store 1"));
            assertTrue(ExtrasHost.hasText(found(root, MultimediaWidget.class).get(1), "Harbor St clip"));
            // Each refresh of the document attaches the map again; its placeholder is shown once.
            assertEquals(1, ((ViewGroup) found(root, MapPlaceholderWidget.class).get(0)).getChildCount());
            // The placeholder says why no map is drawn.
            View message = DocumentScreen.find(found(root, MapPlaceholderWidget.class).get(0), "Google Maps is not available on this device.");
            assertTrue("no message drawn on the map", message != null && message.isShown() && message.getWidth() > 0 && message.getHeight() > 0);

            // The plug-in widget's web view opens the server's widget loader at the widget's size; its page, playing
            // its part through the bridges on a thread of its own, reports ready, takes the model the app asks it to
            // load (the widget's data, fetched from the server) and is asked to draw it.
            WebView plugin = (WebView) found(root, WidgetWebView.class).get(0);
            assertEquals("http://127.0.0.1:" + server.port() + "/RalreRixLibrary/plugins/MobileBase/widgetLoader.html", shadowOf(plugin).getLastLoadedUrl());
            assertEquals(390, plugin.getLayoutParams().width);
            assertEquals(150, plugin.getLayoutParams().height);
            WebAppInterface bridge = (WebAppInterface) shadowOf(plugin).getJavascriptInterface("mstrMobileApp");
            TransportJsInterface transport = (TransportJsInterface) shadowOf(plugin).getJavascriptInterface("mstrMobileTransport");
            onPageThread(transport::webViewInitComplete);
            ExtrasHost.await("the page asked to load its model", () -> "javascript: loadModel();".equals(shadowOf(plugin).getLastEvaluatedJavascript()));
            String[] answers = new String[2];
            onPageThread(() -> {
                try {
                    answers[0] = bridge.getWidgetConfiguration();
                } catch (JSONException e) {
                    throw new AssertionError(e);
                }
                answers[1] = bridge.getVisualizationMojoClassName();
                transport.loadModelComplete();
            });
            ExtrasHost.await("the page asked to draw", () -> "javascript: renderWidget();".equals(shadowOf(plugin).getLastEvaluatedJavascript()));
            JSONObject model = new JSONObject(answers[0]).getJSONObject("model");
            assertEquals("W3", model.getString("k"));
            JSONArray stores = model.getJSONObject("gts").getJSONArray("row").getJSONObject(0).getJSONArray("es");
            assertEquals("Store 1", stores.getJSONObject(0).getString("n"));
            assertEquals("Store 6", stores.getJSONObject(1).getString("n"));
            JSONArray values = model.getJSONObject("gvs").getJSONArray("items");
            // The page gets each raw value as a number.
            assertEquals(200, values.getJSONObject(0).getJSONArray("items").getJSONObject(0).get("rv"));
            assertEquals(170, values.getJSONObject(1).getJSONArray("items").getJSONObject(0).get("rv"));
            assertEquals("plugins.StoreTimeline.StoreTimeline", answers[1]);
        }
    }

    /**
     * A tap on a media tile fetches its own file from the server into the engine's cache, with the
     * tile's progress shown meanwhile; a tap on the tile then opens the cached file in the app's viewer.
     * On a phone the document's 800 px page (fixed zoom) is wider than the screen: a finger drags it left to bring
     * the second of the 600 px media widget's two tiles a row into view. A tile whose file the server lacks (Store 6)
     * says the media could not be downloaded.
     */
    @Test
    public void opensAMediaFile() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0);
                 AccountDriver app = ExtrasHost.toLibrary(server.port())) {
            DocumentViewerActivity viewer = ExtrasHost.openFromFolder(app, "Store Media");
            View root = viewer.getWindow().getDecorView();
            ExtrasHost.await("the media tiles", () -> found(root, MultimediaWidget.class).size() == 5);
            // From the blank band between the HTML text and the media widget.
            DocumentScreen.dragFrom(found(root, RootViewerContainer.class).get(0), 300, 290, -280, 0);
            LibraryScreen.frames(root);
            // Store 6's file is missing at the server: a tap on its tile, brought up by a drag, says so.
            LibraryScreen.drag(found(root, RootViewerContainer.class).get(0), 0.9f, 0.5f);
            View missing = found(root, MultimediaWidget.class).get(3);
            DocumentScreen.dragFrom(missing, missing.getWidth() - 20, missing.getHeight() / 2, 0, 0);
            ExtrasHost.await("the failure shown", () -> DocumentScreen.find(missing, "The media could not be downloaded.") != null
                    && DocumentScreen.find(missing, "The media could not be downloaded.").isShown());
            View tile = found(root, MultimediaWidget.class).get(1);
            View title = DocumentScreen.find(tile, "Harbor St clip");
            View progress = found(tile, ProgressBar.class).get(0);
            assertTrue(tile.getRight() <= found(root, DataWidget.class).get(0).getWidth());
            int[] at = new int[2];
            title.getLocationInWindow(at);
            assertTrue("on screen at " + at[0], at[0] + title.getWidth() - 4 >= 0 && at[0] + title.getWidth() - 4 < root.getWidth());
            // Taps on the end of its name: the tile's own, not a neighbour's laid over it.
            DocumentScreen.dragFrom(title, title.getWidth() - 4, title.getHeight() / 2, 0, 0);
            assertTrue(progress.isShown());
            ExtrasHost.await("the file fetched", () -> !progress.isShown());
            DocumentScreen.dragFrom(title, title.getWidth() - 4, title.getHeight() / 2, 0, 0);

            MultimediaLocalFileOpenActivity open = (MultimediaLocalFileOpenActivity) app.until("the media file", a -> a instanceof MultimediaLocalFileOpenActivity);
            assertEquals(11, shadowOf(viewer).getNextStartedActivityForResult().requestCode);
            assertEquals("Harbor St clip", open.getTitle().toString());
            String shown = shadowOf(open.webView).getLastLoadedUrl();
            assertEquals(open.getIntent().getStringExtra("openlocalpath"), shown);
            // The app's own copy of the server's images/harbor.png.
            assertTrue(shown, shown.startsWith("file://" + RuntimeEnvironment.getApplication().getExternalFilesDir(null)));
            assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/images/harbor.png")), Files.readAllBytes(Paths.get(shown.substring(7))));
        }
    }

    /**
     * The Store Photos document's photo viewer shows its photos across its width; a finger swipes it, inside
     * the page, to the second photo, and a tap on that photo opens the photo viewer on it.
     */
    @Test
    public void opensThePhotoViewer() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0);
                 AccountDriver app = ExtrasHost.toLibrary(server.port())) {
            DocumentViewerActivity viewer = ExtrasHost.openFromFolder(app, "Store Photos");
            View root = viewer.getWindow().getDecorView();
            View widget = awaitPhotos(root);
            // The pager of photos is as wide as its widget.
            assertEquals(widget.getWidth(), found(widget, ViewPager.class).get(0).getWidth());
            ImageView second = swipeToTheSecondPhoto(widget);
            DocumentScreen.tap(second);

            PhotoViewerActivity photos = (PhotoViewerActivity) app.until("the photo viewer", a -> a instanceof PhotoViewerActivity);
            View screen = photos.getWindow().getDecorView();
            assertEquals(1, ((ViewPager) screen.findViewById(ViewIds.pager)).getCurrentItem());
            ExtrasHost.await("the photo shown", () -> DocumentScreen.find(screen, "Store 6 front") != null
                    && ((ImageView) ((View) DocumentScreen.find(screen, "Store 6 front").getParent()).findViewById(ViewIds.image)).getDrawable() != null);
            ImageView big = ((View) DocumentScreen.find(screen, "Store 6 front").getParent()).findViewById(ViewIds.image);
            Bitmap picture = ((BitmapDrawable) big.getDrawable()).getBitmap();
            assertEquals(200, picture.getWidth());
            assertEquals(150, picture.getHeight());
        }
    }

    /** On a tablet, whose configuration opens Store Photos from the start: a finger swipes its photo viewer to the second photo. */
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void swipesThePhotosOnATablet() throws Exception {
        LibraryScreen.tapGetStartedWhenShown();
        try (StubServerProcess server = StubServerProcess.start(0);
                 AccountDriver app = new AccountDriver(server.port(), "9f079f079f079f079f079f079f079f07")) {
            app.logIn("alice", "alice1");
            app.until("library", a -> a instanceof DossierLibraryActivity);
            app.current.startActivity(ExtrasHost.homeScreenIntent());
            DocumentViewerActivity viewer = (DocumentViewerActivity) app.until("viewer", a -> a instanceof DocumentViewerActivity);
            swipeToTheSecondPhoto(awaitPhotos(viewer.getWindow().getDecorView()));
        }
    }

    private static View awaitPhotos(View root) throws Exception {
        ExtrasHost.await("the photos", () -> found(root, PhotoViewerWidget.class).size() == 1
                && DocumentScreen.find(found(root, PhotoViewerWidget.class).get(0), "Store 1 front") != null);
        View widget = found(root, PhotoViewerWidget.class).get(0);
        ImageView photo = ((View) DocumentScreen.find(widget, "Store 1 front").getParent()).findViewById(ViewIds.image);
        ExtrasHost.await("the photo drawn", () -> photo.getDrawable() != null && photo.getHeight() > 0);
        return widget;
    }

    /**
     * A finger put 300 px into the first photo's page, moved 280 px left in steps with a few frames drawn between them
     * and lifted: the pager turns to the second photo, shown in the window, while the page stays; returns that photo.
     */
    private static ImageView swipeToTheSecondPhoto(View widget) {
        ViewPager pager = (ViewPager) found(widget, ViewPager.class).get(0);
        View window = widget.getRootView();
        View page = found(window, RootViewerContainer.RootScrollView.class).get(0);
        int[] at = new int[2];
        pager.getLocationInWindow(at);
        float x = at[0] + 300, y = at[1] + pager.getHeight() / 2f;
        Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            for (int frame = 0; frame < 3; frame++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
                window.draw(canvas);
            }
            window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x - 28 * i, y, 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x - 280, y, 0));
        LibraryScreen.frames(window);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(0, page.getScrollX());
        View caption = DocumentScreen.find(pager, "Store 6 front");
        caption.getLocationInWindow(at);
        assertTrue("at " + at[0], at[0] >= 0 && at[0] < window.getWidth());
        return ((View) caption.getParent()).findViewById(ViewIds.image);
    }

    /**
     * The Store Media page (fixed zoom, taller than the screen) scrolls under a finger: a drag up on the
     * page through the window brings the map, drawn below the first screen, into the viewer.
     */
    @Test
    public void scrollsThePageByTouch() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0);
                 AccountDriver app = ExtrasHost.toLibrary(server.port())) {
            DocumentViewerActivity viewer = ExtrasHost.openFromFolder(app, "Store Media");
            View root = viewer.getWindow().getDecorView();
            ExtrasHost.await("the widgets drawn", () -> filled(root, DataWidget.class) && filled(root, MapPlaceholderWidget.class));
            View page = found(root, RootViewerContainer.class).get(0);
            int[] at = new int[2];
            page.getLocationInWindow(at);
            int bottom = at[1] + page.getHeight();
            assertTrue(top(found(root, MapPlaceholderWidget.class).get(0)) >= bottom);

            // From the blank part of the page under the picture and the HTML text, up to the page's top.
            LibraryScreen.drag(page, 0.75f, 0.05f);
            // The page is drawn again once the scroll ends: its map is looked up afresh.
            View map = found(root, MapPlaceholderWidget.class).get(0);
            assertTrue(top(map) + " in " + at[1] + ".." + bottom, top(map) >= at[1] && top(map) < bottom);
        }
    }

    private static int top(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        return at[1];
    }

    /** Runs a call of the page's script: on a thread of its own, while the main looper runs. */
    private static void onPageThread(Runnable call) throws Exception {
        Thread page = new Thread(call);
        page.start();
        ExtrasHost.await("the page's call", () -> !page.isAlive());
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
