package com.ralrerix.android.ui.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrerix.android.AccountDriver;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity;
import com.ralrerix.android.resources.ViewIds;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/**
 * The host's part for the device and document-extras tests: logs in from the launcher with the
 * extras configuration (stubs/server/data/configs-extras.json), and builds the home-screen intent
 * the way NativeMainActivity does in the classic mode.
 */
final class ExtrasHost {
    static final String CONFIG = "e7a5e7a5e7a5e7a5e7a5e7a5e7a5e7a5";

    private ExtrasHost() {
    }

    /** Starts from the launcher and logs in as alice; returns once the library shows. */
    static AccountDriver toLibrary(int port) throws Exception {
        AccountDriver app = new AccountDriver(port, CONFIG);
        app.logIn("alice", "alice1");
        app.until("library", a -> a instanceof DossierLibraryActivity);
        return app;
    }

    /** Taps the library card of this document and waits until the viewer it opens has loaded the document. */
    static DocumentViewerActivity openDocument(AccountDriver app, String name) throws Exception {
        app.until("library rows", a -> a instanceof DossierLibraryActivity && tapCard(a, name));
        DocumentViewerActivity viewer = (DocumentViewerActivity) app.until("document " + name, a -> a instanceof DocumentViewerActivity
                && ((DocumentViewerActivity) a).currentDocument != null && ((DocumentViewerActivity) a).currentDocument.getDocument() != null);
        // Lets the viewer finish drawing the document before the test acts on it.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return viewer;
    }

    /** Opens the home screen's Sales folder and taps this document in it; returns the viewer it opens. */
    static DocumentViewerActivity openFromFolder(AccountDriver app, String name) throws Exception {
        app.current.startActivity(homeScreenIntent());
        app.until("home screen", a -> a instanceof CustomizedHomeScreenActivity && tapRow(list(a, ViewIds.homescreen_grid), "Sales folder"));
        app.until("folder", a -> a instanceof FolderBrowseActivity && tapRow(list(a, android.R.id.list), name));
        return (DocumentViewerActivity) app.until("viewer", a -> a instanceof DocumentViewerActivity);
    }

    /** Runs the main looper, moving its clock, until done holds (30 s at most). */
    static void await(String what, BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + 30_000; !done.getAsBoolean(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Sends a task to the stand-in server's task servlet, as another client would; returns its answer. */
    static String task(int port, String query) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/RalreRixLibrary/servlet/taskProc?" + query).openConnection();
        if (c.getResponseCode() != 200) {
            throw new AssertionError(query + ": " + c.getResponseCode());
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static boolean tapCard(Activity library, String name) {
        for (int id : new int[] {ViewIds.dossier_library_recycler_view, ViewIds.dossier_library_recycler_view_in_list}) {
            RecyclerView list = library.findViewById(id);
            if (list == null || !list.isShown()) {
                continue;
            }
            // Tall enough for every card of the sample library to be laid out.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 8000);
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                View card = row.findViewById(ViewIds.dossier_library_list_item_card);
                if (hasText(row, name)) {
                    return (card != null ? card : row.findViewById(ViewIds.library_cardview)).performClick();
                }
            }
        }
        return false;
    }

    /** The intent NativeMainActivity.createStateIntent builds from the configuration's home screen. */
    static Intent homeScreenIntent() throws Exception {
        NativeMainActivity main = Robolectric.buildActivity(NativeMainActivity.class).get();
        Field app = MstrActivity.class.getDeclaredField("myApp");
        app.setAccessible(true);
        app.set(main, MstrApplication.getInstance());
        Method create = NativeMainActivity.class.getDeclaredMethod("createStateIntent");
        create.setAccessible(true);
        return (Intent) create.invoke(main);
    }

    /** The list or grid with this id on the screen, laid out as on a phone; null while it isn't there. */
    static AbsListView list(Activity a, int id) {
        View v = a.findViewById(id);
        if (!(v instanceof AbsListView) || !v.isShown()) {
            return null;
        }
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 1920);
        return (AbsListView) v;
    }

    /** Taps the row of the list that shows this text; false when no row shows it. */
    static boolean tapRow(AbsListView list, String text) {
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            if (hasText(list.getChildAt(i), text)) {
                return list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, i);
            }
        }
        return false;
    }

    static boolean hasText(View v, String text) {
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
