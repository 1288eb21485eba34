package com.ralrerix.android.dossier.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrerix.android.LibraryScreen;
import com.ralrerix.android.StartDriver;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.dossier.ShownTexts;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.view.grid.GridCell3;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The native dossier viewer, opened with the extras FolderBrowseActivity.openDossier gives, after a
 * library login: the first page's data comes from the task servlet and is drawn; the chapter's filter panel filters
 * the page's grid on the server; a short drag settles back with the actions on; a page reached by a swipe or picked
 * from the chapter list is drawn with the actions on, and one swiped back to, restored from the cache, is filtered
 * too, as is one reopened from the chapter list; Back closes the pages on the server with no login asked; a dossier
 * the server doesn't know closes the viewer with its message.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi") // a phone held sideways, as the viewer asks
public class DossierActivityTest {
    private static TextView titleWhen(TextView title, String text) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end && !title.getText().toString().equals(text); Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return title;
    }

    /** The clickable row that shows the text. */
    private static View row(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = row(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found.hasOnClickListeners() || !v.hasOnClickListeners() ? found : v;
            }
        }
        return null;
    }

    /** Runs the main looper until the check passes (or 20 s). */
    private static boolean await(java.util.function.BooleanSupplier check) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end && !check.getAsBoolean(); Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return check.getAsBoolean();
    }

    /** The view once its window has drawn a frame (lists get their rows). */
    private static View laidOut(View v) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return v;
    }

    /** A finger's path through the view's window, from its point (fx, fy) by dx in steps. */
    private static void touch(View v, float fx, float fy, int dx, int steps) {
        View root = laidOut(v).getRootView();
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() * fx, y = at[1] + v.getHeight() * fy;
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= steps; i++) { // 10 ms apart
            root.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / steps, y, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * steps + 10, MotionEvent.ACTION_UP, x + dx, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** The grid cells' values in the view, once the check passes (or 20 s). */
    private static List<String> cellsWhen(View v, java.util.function.Predicate<List<String>> check) throws InterruptedException {
        List<String> values = new ArrayList<>();
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end && !check.test(values); Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            values = cells(v, new ArrayList<>());
        }
        return values;
    }

    private static List<String> cells(View v, List<String> into) {
        if (v instanceof GridCell3) {
            into.add(((GridCell3) v).getValue());
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            cells(((ViewGroup) v).getChildAt(i), into);
        }
        return into;
    }

    /** The tasks the stand-in server has received, by name. */
    private static JSONObject tasks(int port) {
        try {
            return new JSONObject(LibraryScreen.serverGet(port, "alice", "alice1", "tasksReceived"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Once the filter can be tapped: opens it, checks the region row's label, picks the element, applies; gives the grid's cells once they show the value. */
    private static List<String> filterRegion(DossierActivity activity, View bar, View content, String label, String element, String value) throws InterruptedException {
        assertTrue(await(() -> bar.findViewById(ViewIds.filter).isEnabled()));
        tap(bar.findViewById(ViewIds.filter));
        View panel = laidOut(activity.findViewById(ViewIds.main_filter_panel));
        assertTrue(ShownTexts.of(panel).toString(), ShownTexts.of(panel).contains(label));
        tap(row(panel, label));
        tap(row(laidOut(activity.findViewById(ViewIds.filter_panel_detail_list)), element));
        tap(activity.findViewById(ViewIds.main_filter_panel_apply));
        return cellsWhen(content, shown -> shown.contains(value));
    }

    private static void tap(View v) {
        touch(v, 0.5f, 0.5f, 0, 0);
    }

    @Test
    public void showsTheFirstPageAndSharesTheLink() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0)) {
            StartDriver driver = new StartDriver(server.port(), System.out);
            driver.toLibrary("alice", "alice1", 90_000);
            Intent intent = new Intent(driver.current(), DossierActivity.class);
            intent.putExtra("documentID", "135281AE7225429B81C41FCB854FA309");
            intent.putExtra("documentName", "Sales Overview");
            intent.putExtra("st", 14081);
            intent.putExtra("projectID", "3B61886A8985430EA0128579FFE4DA76");
            DossierActivity activity = Robolectric.buildActivity(DossierActivity.class, intent).setup().get();
            View bar = activity.getSupportActionBar().getCustomView();
            TextView title = bar.findViewById(ViewIds.dossier_title);
            assertEquals("Revenue", titleWhen(title, "Revenue").getText().toString());
            View content = activity.findViewById(ViewIds.dossier_content);
            ArrayList<View> field = new ArrayList<>();
            for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end && field.isEmpty(); Thread.sleep(50)) {
                shadowOf(Looper.getMainLooper()).idle();
                content.findViewsWithText(field, "Revenue by Region", View.FIND_VIEWS_WITH_TEXT);
            }
            assertTrue("the page's data is drawn", !field.isEmpty() && field.get(0).isShown());
            // Laid out on a phone's screen, the page's text field is drawn once, at its size.
            View decor = activity.getWindow().getDecorView();
            decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, 1080, 1920);
            ArrayList<View> drawn = new ArrayList<>();
            content.findViewsWithText(drawn, "Revenue by Region", View.FIND_VIEWS_WITH_TEXT);
            assertEquals(1, drawn.size());
            assertTrue(drawn.get(0).getWidth() + "x" + drawn.get(0).getHeight(), drawn.get(0).getWidth() > 0 && drawn.get(0).getHeight() > 0);

            bar.findViewById(ViewIds.share).performClick();
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
            assertTrue(text, text.endsWith("/app/3B61886A8985430EA0128579FFE4DA76/135281AE7225429B81C41FCB854FA309/share"));

            // The chapter's filter panel lists Region's elements; East picked and applied, the server redraws the page's grid with East alone.
            assertTrue(cellsWhen(content, shown -> shown.contains("West")).contains("West"));
            assertTrue(await(() -> bar.findViewById(ViewIds.filter).isEnabled()));
            tap(bar.findViewById(ViewIds.filter));
            View panel = laidOut(activity.findViewById(ViewIds.main_filter_panel));
            assertTrue(ShownTexts.of(panel).toString(), ShownTexts.of(panel).contains("Region (0/3)"));
            tap(row(panel, "Region (0/3)"));
            View elements = laidOut(activity.findViewById(ViewIds.filter_panel_detail_list));
            assertTrue(ShownTexts.of(elements).toString(), ShownTexts.of(elements).containsAll(List.of("East", "Central", "West")));
            tap(row(elements, "East"));
            tap(activity.findViewById(ViewIds.main_filter_panel_apply));
            List<String> filtered = cellsWhen(content, shown -> shown.contains("East") && !shown.contains("West"));
            assertTrue(filtered.toString(), filtered.contains("East") && !filtered.contains("West") && !filtered.contains("Central"));

            // A short drag settles back on the same page and leaves the page and its actions usable.
            touch(content, 0.5f, 0.5f, -40, 4);
            LibraryScreen.frames(content);
            assertEquals("Revenue", title.getText().toString());
            assertFalse(activity.findViewById(ViewIds.disable_view).isShown());
            assertTrue(bar.findViewById(ViewIds.filter).isEnabled() && bar.findViewById(ViewIds.share).isEnabled());

            // A swipe on the page container draws the next page, and filter and share can be tapped again.
            touch(content, 0.9f, 0.5f, -800, 8);
            LibraryScreen.frames(content); // the pager slides to the next page as the screen is drawn
            assertEquals("Units", titleWhen(title, "Units").getText().toString());
            assertTrue(ShownTexts.when(() -> content, shown -> shown.contains("Units by Category")).contains("Units by Category"));
            assertTrue(bar.findViewById(ViewIds.filter).isEnabled() && bar.findViewById(ViewIds.share).isEnabled());

            // Revenue again, swiped back to and restored from the app's cache: East and West picked in the
            // filter, the server redraws its grid for them (650 and 245, Central's 220 left out).
            touch(content, 0.1f, 0.5f, 800, 8);
            LibraryScreen.frames(content);
            assertEquals("Revenue", titleWhen(title, "Revenue").getText().toString());
            filtered = filterRegion(activity, bar, content, "Region (1/3)", "West", "245");
            assertTrue(filtered.toString(), filtered.containsAll(List.of("650", "245")) && !filtered.contains("220"));

            // So does a page picked from the chapter list.
            tap(bar.findViewById(ViewIds.chapters));
            View list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            assertTrue(ShownTexts.of(list).toString(), ShownTexts.of(list).contains("Cities"));
            row(list, "Cities").performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            assertEquals("Cities", titleWhen(title, "Cities").getText().toString());
            assertTrue(ShownTexts.when(() -> content, shown -> shown.contains("Revenue by City")).contains("Revenue by City"));
            assertTrue(bar.findViewById(ViewIds.filter).isEnabled() && bar.findViewById(ViewIds.share).isEnabled());

            // Revenue reopened by finger from the chapter list, restored from the cache: its filter still holds East
            // and West; Central picked as well, the server redraws its grid with all three.
            tap(bar.findViewById(ViewIds.chapters));
            tap(row(laidOut(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()), "Revenue"));
            assertEquals("Revenue", titleWhen(title, "Revenue").getText().toString());
            filtered = filterRegion(activity, bar, content, "Region (2/3)", "Central", "220");
            assertTrue(filtered.toString(), filtered.containsAll(List.of("650", "245", "220")));

            // Back closes the dossier's pages on the server and leaves the viewer for the library, with no login asked.
            int views = tasks(server.port()).optInt("setCurrentView");
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertTrue(await(() -> activity.isFinishing() && tasks(server.port()).optInt("setCurrentView") > views));
            for (int i = 0; i < 20; i++, Thread.sleep(100)) { // the answer's handling, had it asked for a login
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                assertFalse(next.toString(), next.getComponent() != null && next.getComponent().getClassName().contains("Login"));
            }

            // A dossier the server doesn't know: its message shows and the viewer closes.
            intent.putExtra("documentID", "0123456789ABCDEF0123456789ABCDEF");
            DossierActivity unknown = Robolectric.buildActivity(DossierActivity.class, intent).setup().get();
            for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end && !unknown.isFinishing(); Thread.sleep(50)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(unknown.isFinishing());
            assertFalse(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("{"));
        }
    }
}
