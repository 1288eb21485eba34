package com.ralrerix.android.dossier.ui.view.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralrerix.android.LibraryScreen;
import com.ralrerix.android.StartDriver;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.cache.LibraryCache;
import com.ralrerix.android.dossier.ShownTexts;
import com.ralrerix.android.dossier.model.DossierItem;
import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity;
import com.ralrerix.android.dossier.ui.view.DossierGroupContextMenu;
import com.ralrerix.android.resources.ViewIds;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The share dialog of a library item offers the dossier's bookmark, finds a recipient (a user, or a
 * group whose members it lists and folds again) as it is typed and sends.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareViewTest {
    static void run(long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The clickable row that shows the text. */
    private static View row(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
            return v;
        }
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            View found = row(((android.view.ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found.hasOnClickListeners() || !v.hasOnClickListeners() ? found : v;
            }
        }
        return null;
    }

    /** Opens the share dialog of the library item "Sales Overview" from its menu; gives its view. */
    static View openShare(DossierLibraryActivity activity) throws InterruptedException {
        int position = 0;
        DossierItem sales = null;
        for (DossierItem d : LibraryCache.getInstance().getCurrentLibrary().getVisibleItems()) {
            if (sales == null && !d.getName().equals("Sales Overview")) {
                position++;
            }
            sales = d.getName().equals("Sales Overview") ? d : sales;
        }
        new DossierGroupContextMenu(activity, position, sales).showAtAnchor(activity.getWindow().getDecorView());
        run(300);
        ShadowDialog.getLatestDialog().findViewById(ViewIds.share).performClick();
        run(3000);
        return activity.getSupportFragmentManager().findFragmentByTag("ShareDossierDialog").getView();
    }

    /** Types "Bo", picks Bob Baker from the found users by finger, adds a message and sends. */
    static void sendToBob(View view) throws InterruptedException {
        EditText invited = view.findViewById(ViewIds.invited_users);
        invited.requestFocus();
        for (char c : "Bo".toCharArray()) {
            invited.getText().append(c);
        }
        run(2000);
        assertTrue(view.findViewById(ViewIds.dossier_share_user_list_container).isShown());
        assertFalse(ShownTexts.of(view).toString(), ShownTexts.of(view).contains("No results found"));
        View users = view.findViewById(ViewIds.user_list);
        // the window lays the list out again after the texts were read off it at another size
        users.requestLayout();
        run(100);
        LibraryScreen.frames(users);
        View bob = row(users, "Bob Baker");
        assertFalse("Bob's name is no field to type in", bob.findViewById(ViewIds.user_name) instanceof EditText);
        LibraryScreen.tap(bob);
        run(1000);
        ((EditText) view.findViewById(ViewIds.message)).setText("Have a look");
        assertEquals("Bob Baker", ((TextView) view.findViewById(ViewIds.invited_users)).getText().toString().trim());
        LibraryScreen.tap(view.findViewById(ViewIds.okButton));
        run(3000);
    }

    @Test
    public void offersTheBookmarkFindsARecipientAndSends() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0)) {
            StartDriver driver = new StartDriver(server.port(), System.out);
            driver.toLibrary("alice", "alice1", 90_000);
            DossierLibraryActivity activity = (DossierLibraryActivity) driver.current();
            View view = openShare(activity);
            assertEquals("Sales Overview", ((TextView) view.findViewById(ViewIds.dossier_name)).getText().toString());
            assertEquals("Include bookmarks (0 of 1)", ((TextView) view.findViewById(ViewIds.include_bookmark)).getText().toString());
            // The bookmark list lists the user's own bookmark under "My bookmark"; a tap on it picks it.
            view.findViewById(ViewIds.toggle_button).performClick();
            run(500);
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            List<String> listed = ShownTexts.of(popup.getContentView());
            assertTrue(listed.toString(), listed.contains("My bookmark") && listed.contains("Units view") && !listed.contains("SHARED WITH ME"));
            row(popup.getContentView(), "Units view").performClick();
            popup.dismiss();
            assertEquals("Include bookmarks (1 of 1)", ((TextView) view.findViewById(ViewIds.include_bookmark)).getText().toString());
            // A name nobody has shows "No results found", which goes once recipients are found.
            EditText invited = view.findViewById(ViewIds.invited_users);
            invited.requestFocus();
            invited.getText().append("Bx");
            run(2000);
            assertTrue(ShownTexts.of(view).toString(), ShownTexts.of(view).contains("No results found"));
            // A group is found with its name beside its member count; a tap on the count lists its members.
            invited.getText().clear();
            invited.getText().append("Analy");
            run(2000);
            View users = view.findViewById(ViewIds.user_list);
            users.requestLayout();
            run(100);
            LibraryScreen.frames(users);
            View group = row(users, "Analysts");
            View name = group.findViewById(ViewIds.user_full_name);
            View count = group.findViewById(ViewIds.user_num_in_group);
            int[] nameAt = new int[2];
            int[] countAt = new int[2];
            name.getLocationInWindow(nameAt);
            count.getLocationInWindow(countAt);
            assertTrue(nameAt[0] + "+" + name.getWidth() + " " + countAt[0], name.getWidth() > 0 && countAt[0] >= nameAt[0] + name.getWidth());
            LibraryScreen.tap(count);
            run(2000);
            LibraryScreen.frames(users);
            assertTrue(ShownTexts.of(users).toString(), ShownTexts.of(users).contains("Bob Baker"));
            // A second tap on it folds the group: its member rows go.
            users.requestLayout();
            run(100);
            LibraryScreen.frames(users);
            count = row(users, "Analysts").findViewById(ViewIds.user_num_in_group);
            assertEquals("Hide (2)", ((TextView) count).getText().toString());
            LibraryScreen.tap(count);
            run(1000);
            LibraryScreen.frames(users);
            assertFalse(ShownTexts.of(users).toString(), ShownTexts.of(users).contains("Bob Baker"));
            assertTrue(ShownTexts.of(users).toString(), ShownTexts.of(users).contains("Members (2)"));
            invited.getText().clear();
            sendToBob(view);
            // The server took the invitation: the dialog closes (a refusal keeps it open behind an error).
            assertNull(activity.getSupportFragmentManager().findFragmentByTag("ShareDossierDialog"));
            // With the collaboration service on, the invitation goes through it, not by e-mail.
            assertEquals("[]", LibraryScreen.serverGet(server.port(), "alice", "alice1", "emails"));
            // The invitation carried the bookmark picked: Bob now sees it.
            String bobs = LibraryScreen.serverGet(server.port(), "bob", "bob1", "shortcuts/135281AE7225429B81C41FCB854FA309/bookmarks");
            assertTrue(bobs, bobs.contains("Units view"));
        }
    }
}
