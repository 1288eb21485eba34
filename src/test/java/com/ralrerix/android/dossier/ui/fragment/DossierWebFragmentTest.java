package com.ralrerix.android.dossier.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.ralrerix.android.LibraryScreen;
import com.ralrerix.android.StartDriver;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.cache.LibraryCache;
import com.ralrerix.android.dossier.model.DossierItem;
import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity;
import com.ralrerix.android.resources.ViewIds;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A dossier tapped in the library opens in the web view, and the page's requests are answered by the app. */
@RunWith(RobolectricTestRunner.class)
public class DossierWebFragmentTest {
    private WebView web;

    /** What the web view's client gives the page for one request (asked off the main thread, as the web view does). */
    private String pageAsks(String url, String method, String body) throws Exception {
        Map<String, String> headers = body == null ? Collections.emptyMap() : Collections.singletonMap("MSTR-Request-Body", Uri.encode(body));
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
        CompletableFuture<String> answer = CompletableFuture.supplyAsync(() -> {
            try {
                WebResourceResponse r = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request);
                return r == null ? "" : r.getStatusCode() + " " + new String(r.getData().readAllBytes(), StandardCharsets.UTF_8);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        for (long end = System.currentTimeMillis() + 20_000; !answer.isDone() && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return answer.get();
    }

    private static void back(DossierLibraryActivity activity) {
        android.view.View window = activity.getWindow().getDecorView();
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        LibraryScreen.frames(window);
    }

    /** Whether the dossier's page comes up in the shown web view within 20 s. */
    private static boolean opened(DossierLibraryActivity activity, String dossier) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            String url = shadowOf(DossierWebFragment.findDossierFragment(activity.getSupportFragmentManager()).getWebView()).getLastLoadedUrl();
            if (DossierWebFragment.isDossierFragmentShown(activity.getSupportFragmentManager()) && url != null && url.endsWith(dossier)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void opensADossierAndAnswersThePage() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0)) {
            StartDriver driver = new StartDriver(server.port(), System.out);
            driver.toLibrary("alice", "alice1", 90_000);
            DossierLibraryActivity activity = (DossierLibraryActivity) driver.current();
            DossierItem sales = null;
            DossierItem insights = null;
            for (DossierItem d : LibraryCache.getInstance().getCurrentLibrary().getVisibleItems()) {
                sales = d.getName().equals("Sales Overview") ? d : sales;
                insights = d.getName().equals("Customer Insights") ? d : insights;
            }
            LibraryScreen.frames(activity.getWindow().getDecorView());
            LibraryScreen.tap(LibraryScreen.rowCard(activity, "Sales Overview"));
            for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end
                    && (DossierWebFragment.currentDossierController == null || DossierWebFragment.currentDossierController.getPageState().getMessageId().isEmpty()); Thread.sleep(50)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            web = DossierWebFragment.findDossierFragment(activity.getSupportFragmentManager()).getWebView();
            String url = shadowOf(web).getLastLoadedUrl();
            assertTrue(url, url.endsWith("/app/" + sales.getProjectID() + "/" + sales.getObjectID()));
            String api = url.substring(0, url.indexOf("/app/")) + "/api/";
            String mid = DossierWebFragment.currentDossierController.getPageState().getMessageId();

            String page = pageAsks(url, "GET", null);
            assertTrue(page, page.startsWith("200") && page.contains("EnableOfflineFeature=true") && page.contains("postDossierAppInitialize()</script>"));
            String instance = pageAsks(api + "dossiers/" + sales.getTargetID() + "/instances", "POST", "{\"persistViewState\":true}");
            assertTrue(instance, instance.startsWith("201") && instance.contains("\"mid\":\"" + mid + "\""));
            String definition = pageAsks(api + "v2/dossiers/" + sales.getTargetID() + "/definition", "GET", null);
            assertTrue(definition, definition.startsWith("200") && definition.contains("\"name\":\"Revenue\""));
            String bookmarks = pageAsks(api + "shortcuts/" + sales.getObjectID() + "/bookmarks", "GET", null);
            assertTrue(bookmarks, bookmarks.startsWith("200") && bookmarks.contains("Units view"));

            // The page's navigation (its PUT of the page key): a page the server doesn't know is refused and the
            // dossier stays on its page; the next page change still reaches the server.
            String manipulation = api + "dossier/" + sales.getTargetID() + "/instance/" + mid;
            for (String[] step : new String[][] {{"K55", "200", "K55"}, {"K98", "404", "K55"}, {"K54", "200", "K54"}}) {
                String answer = pageAsks(manipulation, "PUT", "{\"cpk\":\"" + step[0] + "\"}");
                assertTrue(step[0] + ": " + answer, answer.startsWith(step[1]) && answer.contains(step[0]));
                assertEquals(step[2], DossierWebFragment.currentDossierController.getPageState().getCurrentPageKey());
            }

            // Device Back shows the library again: another item opens from its rows by finger, and from its cards.
            back(activity);
            LibraryScreen.tap(LibraryScreen.rowCard(activity, "Customer Insights"));
            assertTrue("Customer Insights not opened from its row", opened(activity, "/" + insights.getObjectID()));
            back(activity);
            LibraryScreen.tap(activity.libraryController.findActionBarView(ViewIds.dossier_library_mode_switch_icon));
            android.view.View card = LibraryScreen.rowCard(activity, "Sales Overview");
            assertEquals(ViewIds.library_cardview, card.getId());
            LibraryScreen.tap(card);
            assertTrue("Sales Overview not opened from its card", opened(activity, "/" + sales.getObjectID()));
        }
    }
}
