package com.ralrerix.android.ui.activity;

import static com.ralrerix.android.ui.activity.ExtrasHost.list;
import static com.ralrerix.android.ui.activity.ExtrasHost.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ralrerix.android.AccountDriver;
import com.ralrerix.android.LibraryScreen;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.resources.DrawableIds;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.view.grid.GridCell3;
import com.ralrerix.android.ui.view.selector.DropDownSpinner;
import com.ralrerix.android.ui.view.transaction.LikertScaleBar;
import com.ralrerix.android.ui.view.transaction.StarRatingBar;
import com.ralrerix.android.ui.view.transaction.ToggleImageView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A grid whose unit carries a transaction definition (txi) gets an editor in its metric
 * cells; a value picked there is sent to the server (changeData), and once the document's submit
 * button (an action button bar) sends the transaction, it is the document's data when it is
 * opened again. The refreshed grid then has the server validate its transaction, which marks a
 * row whose required value was left empty.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp") // a phone whose window shows the document's grid and submit button
public class DataEntryTest {
    @Test
    public void editedValueReachesTheServer() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0);
                 AccountDriver app = ExtrasHost.toLibrary(server.port())) {
            app.current.startActivity(ExtrasHost.homeScreenIntent());
            app.until("home screen", a -> a instanceof CustomizedHomeScreenActivity && tapRow(list(a, ViewIds.homescreen_grid), "Sales folder"));
            DocumentViewerActivity viewer = open(app);
            assertEquals(Arrays.asList("Region", "Target", "East", "Central", "West", "500", "200", "300"), ViewerDriver.cells(viewer));
            // The last row, West, is edited: its row ordinal is what the server changes. Its editor
            // lists 0 to 1000 by 50.
            assertEquals(21, ViewerDriver.editCell(viewer, "300", 14));
            assertTrue("value not sent", ViewerDriver.await(() -> cell(viewer, "700") != null, 10_000));

            GridCell3 edited = cell(viewer, "700");
            ViewerDriver.submit(viewer, viewer.getString(StringResourceIds.TRANSACTION_SUBMIT_SUCCESS));
            assertTrue("grid not refreshed", ViewerDriver.await(() -> cell(viewer, "700") != null && cell(viewer, "700") != edited, 10_000));
            // The refreshed grid asks the server to validate its transaction, which now has nothing pending.
            assertTrue("not validated", ViewerDriver.await(() -> validated(server.port()), 10_000));
            viewer.finish();
            DocumentViewerActivity again = open(app);
            assertTrue("the submitted value is not the server's", ViewerDriver.await(() -> cell(again, "700") != null, 10_000));
            assertEquals(Arrays.asList("Region", "Target", "East", "Central", "West", "500", "200", "700"), ViewerDriver.cells(again));
        }
    }

    /**
     * The server refuses a submitted transaction whose required value is left empty: that row is
     * marked, the transaction is not said to be submitted, and nothing of it is committed.
     */
    @Test
    public void requiredRowLeftEmptyIsMarked() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0);
                 AccountDriver app = ExtrasHost.toLibrary(server.port())) {
            app.current.startActivity(ExtrasHost.homeScreenIntent());
            app.until("home screen", a -> a instanceof CustomizedHomeScreenActivity && tapRow(list(a, ViewIds.homescreen_grid), "Sales folder"));
            DocumentViewerActivity viewer = open(app, "Store Targets", "Target");
            // Store 2's target (required) is left at 0; Store 1's is changed and the transaction submitted.
            ViewerDriver.editCell(viewer, "300", 7);
            assertTrue("value not sent", ViewerDriver.await(() -> cell(viewer, "350") != null, 10_000));
            ViewerDriver.tapSubmit(viewer);
            assertTrue("the empty required row is not marked", ViewerDriver.await(() -> marked(cell(viewer, "0")), 20_000));
            assertFalse(marked(cell(viewer, "350")));
            assertTrue(ViewerDriver.await(() -> received(server.port(), "DocTransaction") == 1, 10_000));
            ViewerDriver.await(() -> false, 1_000);
            assertFalse(ShadowToast.showedToast(viewer.getString(StringResourceIds.TRANSACTION_SUBMIT_SUCCESS)));
            viewer.finish();
            DocumentViewerActivity again = open(app, "Store Targets", "Target");
            assertTrue("the refused change was committed", cell(again, "300") != null && cell(again, "350") == null);
        }
    }

    /**
     * A grid cell of each field type (Store Survey) opens its editor by finger, and the value given
     * there is sent to the server (changeData); the plain type (11) has no editor. A date, once submitted,
     * is the document's data.
     */
    @Test
    public void everyFieldTypeSendsItsValue() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0);
                 AccountDriver app = ExtrasHost.toLibrary(server.port())) {
            app.current.startActivity(ExtrasHost.homeScreenIntent());
            app.until("home screen", a -> a instanceof CustomizedHomeScreenActivity && tapRow(list(a, ViewIds.homescreen_grid), "Sales folder"));
            DocumentViewerActivity viewer = open(app, "Store Survey", "Likert");
            int port = server.port();

            // Inline editors: list (3), switch (2), toggle (7), stepper (12), stars (10), Likert (14), slider (4).
            ViewerDriver.editCell(viewer, "30", 5);
            assertEquals("50", sent(port, 1));
            DocumentScreen.tap(editor(viewer, "1", CompoundButton.class));
            assertEquals("0", sent(port, 2));
            DocumentScreen.tap(editor(viewer, "7", ToggleImageView.class));
            assertEquals("70", sent(port, 3));
            DocumentScreen.tap(cell(viewer, "12").findViewById(ViewIds.stepper_view_right_btn));
            assertEquals("13.0", sent(port, 4));
            DocumentScreen.tap(((ViewGroup) editor(viewer, "2", StarRatingBar.class)).getChildAt(3));
            assertEquals("4", sent(port, 5));
            // The Likert value (14) is none of its options: its first option, picked, is sent too.
            DocumentScreen.tap(((ViewGroup) editor(viewer, "14", LikertScaleBar.class)).getChildAt(0));
            assertEquals("1", sent(port, 6));
            View slider = editor(viewer, "20", SeekBar.class);
            DocumentScreen.dragFrom(slider, 2, slider.getHeight() / 2, slider.getWidth() - 4, 0);
            assertEquals("40", sent(port, 7));

            // Editors in a dialog: text field (1), text area (8), calendar (5), time (6), signature (9).
            DocumentScreen.tap(cell(viewer, "41"));
            type(dialog(), "42");
            DocumentScreen.tap(((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE));
            assertEquals("42", sent(port, 8));
            // The text area's Cancel closes it and sends nothing; its Done sends what was typed.
            DocumentScreen.tap(cell(viewer, "8"));
            Dialog textArea = dialog();
            type(textArea, "9");
            assertEquals("Cancel", ((TextView) textArea.findViewById(ViewIds.text_area_cancel)).getText().toString());
            DocumentScreen.tap(textArea.findViewById(ViewIds.text_area_cancel));
            assertFalse(textArea.isShowing());
            DocumentScreen.tap(cell(viewer, "8"));
            type(dialog(), "88");
            assertEquals("Done", ((TextView) dialog().findViewById(ViewIds.text_area_done)).getText().toString());
            DocumentScreen.tap(dialog().findViewById(ViewIds.text_area_done));
            assertEquals("88", sent(port, 9));
            DocumentScreen.tap(cell(viewer, "5"));
            DocumentScreen.tap(((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE));
            String date = sent(port, 10);
            assertTrue(date.matches("\\d+/\\d+/\\d{4}"));
            assertTrue("the date is not shown", ViewerDriver.await(() -> cell(viewer, date) != null, 10_000));
            DocumentScreen.tap(cell(viewer, "6"));
            DocumentScreen.tap(((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE));
            assertTrue(sent(port, 11).matches("\\d+:\\d+:\\d+ [AP]M"));
            DocumentScreen.tap(editor(viewer, "9", ImageView.class));
            View pad = dialog().findViewById(ViewIds.signature_view);
            DocumentScreen.dragFrom(pad, 10, 10, pad.getWidth() / 2, pad.getHeight() / 2);
            DocumentScreen.tap(((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE));
            // The signature is uploaded; the cell's value is the stored image's name.
            assertTrue(sent(port, 12).endsWith(".png"));

            // The barcode field (13) opens the scanner; the plain field (11) opens nothing.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            DocumentScreen.tap(editor(viewer, "13", TextView.class));
            assertEquals(BarcodeCaptureActivity.class.getName(), shadowOf(viewer).getNextStartedActivityForResult().intent.getComponent().getClassName());
            Dialog last = ShadowDialog.getLatestDialog();
            DocumentScreen.tap(cell(viewer, "11"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertTrue(ShadowDialog.getLatestDialog() == last && !last.isShowing());
            assertEquals(12, new JSONArray(LibraryScreen.serverGet(port, "alice", "alice1", "changes")).length());
            // The Entry selector has the date's grid drawn again before the submit: the server validates its three
            // pending values, the date among them, and the date stays shown.
            pickEntry(viewer, "Answer");
            assertTrue("the pending values are not validated", ViewerDriver.await(() -> validatedPending(port, "G2") == 3 && cell(viewer, date) != null, 10_000));
            // Submitted, the date is the document's data: the grid the server draws again shows it.
            GridCell3 pending = cell(viewer, date);
            ViewerDriver.submit(viewer, viewer.getString(StringResourceIds.TRANSACTION_SUBMIT_SUCCESS));
            assertTrue("the submitted date is not the server's", ViewerDriver.await(() -> cell(viewer, date) != null && cell(viewer, date) != pending, 10_000));
        }
    }

    /**
     * A date and a time picked on the Answer row of Store Survey's second grid and left pending stay on that row:
     * with the Entry selector on Other, that row shows its own values, and a submit made then writes them into
     * Answer's row at the server.
     */
    @Test
    public void pendingValuesStayOnTheirRow() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0);
                 AccountDriver app = ExtrasHost.toLibrary(server.port())) {
            app.current.startActivity(ExtrasHost.homeScreenIntent());
            app.until("home screen", a -> a instanceof CustomizedHomeScreenActivity && tapRow(list(a, ViewIds.homescreen_grid), "Sales folder"));
            DocumentViewerActivity viewer = open(app, "Store Survey", "Likert");
            DocumentScreen.tap(cell(viewer, "5"));
            DocumentScreen.tap(((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE));
            String date = sent(server.port(), 1);
            assertTrue("the date is not shown", ViewerDriver.await(() -> cell(viewer, date) != null, 10_000));
            DocumentScreen.tap(cell(viewer, "6"));
            DocumentScreen.tap(((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE));
            sent(server.port(), 2);

            pickEntry(viewer, "Other");
            assertTrue("Other's own date and time are not shown", ViewerDriver.await(() -> cell(viewer, "15") != null && cell(viewer, "16") != null
                    && cell(viewer, date) == null && cell(viewer, "20") == null, 10_000));
            ViewerDriver.submit(viewer, viewer.getString(StringResourceIds.TRANSACTION_SUBMIT_SUCCESS));
            pickEntry(viewer, "All");
            assertTrue("both rows are not shown", ViewerDriver.await(() -> cell(viewer, "20") != null && cell(viewer, "Other") != null, 10_000));
            assertTrue("the date is not Answer's", cell(viewer, date) != null && top(cell(viewer, date)) == top(cell(viewer, "20")));
            assertEquals(top(cell(viewer, "Other")), top(cell(viewer, "15")));
            assertEquals(top(cell(viewer, "Other")), top(cell(viewer, "16")));
        }
    }

    /** A time picked in the afternoon, when its editor opens again, is that afternoon time. */
    @Test
    public void afternoonTimeOpensAgainAsAfternoon() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0);
                 AccountDriver app = ExtrasHost.toLibrary(server.port())) {
            app.current.startActivity(ExtrasHost.homeScreenIntent());
            app.until("home screen", a -> a instanceof CustomizedHomeScreenActivity && tapRow(list(a, ViewIds.homescreen_grid), "Sales folder"));
            DocumentViewerActivity viewer = open(app, "Store Survey", "Likert");
            DocumentScreen.tap(cell(viewer, "6"));
            Dialog picker = dialog();
            DocumentScreen.tap(DocumentScreen.find(picker.getWindow().getDecorView(), "PM"));
            DocumentScreen.tap(((AlertDialog) picker).getButton(DialogInterface.BUTTON_POSITIVE));
            String time = sent(server.port(), 1);
            assertTrue(time, time.endsWith(" PM"));
            assertTrue("the time is not shown", ViewerDriver.await(() -> cell(viewer, time) != null, 10_000));
            DocumentScreen.tap(cell(viewer, time));
            assertTrue("no editor again", ViewerDriver.await(() -> ShadowDialog.getLatestDialog() != picker && ShadowDialog.getLatestDialog().isShowing(), 10_000));
            List<View> clock = new ArrayList<>();
            DocumentScreen.collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TimePicker.class, clock);
            assertTrue("the time opens in the morning", ((TimePicker) clock.get(0)).getHour() >= 12);
        }
    }

    /** A finger on the Entry selector's drop-down, then on the element of this name in its list. */
    private static void pickEntry(DocumentViewerActivity viewer, String name) {
        List<View> dropDown = new ArrayList<>();
        DocumentScreen.collect(viewer.getWindow().getDecorView(), DropDownSpinner.class, dropDown);
        DocumentScreen.tap(dropDown.get(0));
        DocumentScreen.tap(DocumentScreen.find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), name));
    }

    /** Where the view's top lies in its window. */
    private static int top(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        return at[1];
    }

    /** The dialog an editor opened, once it shows. */
    private static Dialog dialog() throws Exception {
        assertTrue("no editor dialog", ViewerDriver.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10_000));
        return ShadowDialog.getLatestDialog();
    }

    /** Text typed into the dialog's text field. */
    private static void type(Dialog dialog, String text) {
        List<View> fields = new ArrayList<>();
        DocumentScreen.collect(dialog.getWindow().getDecorView(), EditText.class, fields);
        DocumentScreen.tap(fields.get(0));
        ((EditText) fields.get(0)).setText(text);
    }

    /** The editor of type within the cell showing value. */
    private static View editor(DocumentViewerActivity viewer, String value, Class<?> type) throws Exception {
        List<View> found = new ArrayList<>();
        assertTrue("no editor in " + value, ViewerDriver.await(() -> {
            found.clear();
            DocumentScreen.collect(cell(viewer, value), type, found);
            return !found.isEmpty();
        }, 10_000));
        return found.get(0);
    }

    /** The value of the count-th cell change the server received, once it has. */
    private static String sent(int port, int count) throws Exception {
        JSONArray[] changes = new JSONArray[1];
        assertTrue("change " + count + " not sent", ViewerDriver.await(() -> {
            try {
                changes[0] = new JSONArray(LibraryScreen.serverGet(port, "alice", "alice1", "changes"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return changes[0].length() >= count;
        }, 10_000));
        return changes[0].getJSONObject(count - 1).optString("newValue");
    }

    /** The cell shows the required-value mark. */
    private static boolean marked(GridCell3 cell) {
        for (int i = 0; cell != null && i < cell.getChildCount(); i++) {
            Drawable d = cell.getChildAt(i).getBackground();
            if (d != null && shadowOf(d).getCreatedFromResId() == DrawableIds.mstr_txn_required_validation) {
                return true;
            }
        }
        return false;
    }

    private static DocumentViewerActivity open(AccountDriver app) throws Exception {
        return open(app, "Sales Targets", "Target");
    }

    private static DocumentViewerActivity open(AccountDriver app, String name, String header) throws Exception {
        app.until("folder", a -> a instanceof FolderBrowseActivity && tapRow(list(a, android.R.id.list), name));
        DocumentViewerActivity viewer = (DocumentViewerActivity) app.until("document", a -> a instanceof DocumentViewerActivity
                && ((DocumentViewerActivity) a).currentDocument != null && ((DocumentViewerActivity) a).currentDocument.getDocument() != null);
        assertTrue("grid not drawn", ViewerDriver.await(() -> cell(viewer, header) != null, 20_000));
        return viewer;
    }

    /** How many times the server received the task. */
    private static int received(int port, String task) {
        try {
            return new JSONObject(LibraryScreen.serverGet(port, "alice", "alice1", "tasksReceived")).optInt(task);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** How many pending values the server's last validation of the grid counted; -1 before one. */
    private static int validatedPending(int port, String grid) {
        try {
            JSONArray v = new JSONArray(LibraryScreen.serverGet(port, "alice", "alice1", "validations"));
            int n = -1;
            for (int i = 0; i < v.length(); i++) {
                n = grid.equals(v.getJSONObject(i).optString("nodeKey")) ? v.getJSONObject(i).optInt("changes") : n;
            }
            return n;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Whether the server validated grid G1 once, finding nothing pending. */
    private static boolean validated(int port) {
        try {
            JSONArray v = new JSONArray(LibraryScreen.serverGet(port, "alice", "alice1", "validations"));
            return v.length() == 1 && "G1".equals(v.getJSONObject(0).optString("nodeKey")) && v.getJSONObject(0).optInt("changes", -1) == 0;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static GridCell3 cell(DocumentViewerActivity viewer, String value) {
        return ViewerDriver.cell(viewer, value);
    }

    /**
     * Plus held on the stepper (Store Survey, 12 of 0 to 20) steps it up to 20, where plus is disabled and the
     * value is sent; a tap on minus then steps it down to 19 and sends that.
     */
    @Test
    public void stepperHeldToItsMaximumStepsDownOnTheNextTap() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0);
                 AccountDriver app = ExtrasHost.toLibrary(server.port())) {
            app.current.startActivity(ExtrasHost.homeScreenIntent());
            app.until("home screen", a -> a instanceof CustomizedHomeScreenActivity && tapRow(list(a, ViewIds.homescreen_grid), "Sales folder"));
            DocumentViewerActivity viewer = open(app, "Store Survey", "Likert");
            View plus = cell(viewer, "12").findViewById(ViewIds.stepper_view_right_btn);
            View minus = cell(viewer, "12").findViewById(ViewIds.stepper_view_left_btn);
            hold(plus, 3_000);
            assertEquals("20.0", sent(server.port(), 1));
            assertFalse(plus.isEnabled());
            DocumentScreen.tap(minus);
            assertEquals("19.0", sent(server.port(), 2));
        }
    }

    /** A finger held on the middle of the view for ms, then lifted, through its window. */
    private static void hold(View v, long ms) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        View window = v.getRootView();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** On a phone set to Dutch (Belgium), a date picked in the calendar editor shows day first, as that locale writes it. */
    @Test
    @Config(qualifiers = "nl-rBE-w360dp-h640dp")
    public void belgianDutchDateShowsDayFirst() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0);
                 AccountDriver app = ExtrasHost.toLibrary(server.port())) {
            app.current.startActivity(ExtrasHost.homeScreenIntent());
            app.until("home screen", a -> a instanceof CustomizedHomeScreenActivity && tapRow(list(a, ViewIds.homescreen_grid), "Sales folder"));
            DocumentViewerActivity viewer = open(app, "Store Survey", "Likert");
            DocumentScreen.tap(cell(viewer, "5"));
            DocumentScreen.tap(((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE));
            sent(server.port(), 1);
            String today = new SimpleDateFormat("d/MM/yyyy").format(new Date());
            assertTrue("the date is not shown as " + today, ViewerDriver.await(() -> cell(viewer, today) != null, 10_000));
        }
    }
}
