package com.ralrerix.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.ralrerix.android.LibraryScreen;
import com.ralrerix.android.StartDriver;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.adapters.CollaborationAdapter;
import com.ralrerix.android.collaboration.Comment;
import com.ralrerix.android.collaboration.Topic;
import com.ralrerix.android.collaboration.core.CollaborationManager;
import com.ralrerix.android.dossier.ui.view.collaboration.CommentPopupWindow;
import com.ralrerix.android.resources.ViewIds;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * At a phone's size: the viewer's comments icon opens the panel, a comment mentioning @Bob is written, Bob and
 * Post tapped by finger, and shows in the panel; a second one is posted and both are drawn; Bob, on his phone, posts and
 * takes back a comment above them; its author swipes the second's row open and taps Delete, which deletes that one;
 * the header's total follows each post and delete; a tap above the card closes the panel, and reopened it shows the
 * comment left; a delete that fails there puts that comment back. With Bob and Carol mentioned and Carol deleted, a
 * caret put into Bob's name goes back into the text left. On a tablet the bar and the panel leave the document and two comments in the
 * window.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h470dp") // a phone, unless a test names a tablet: the panel is drawn in the window and used by finger
public class CollaborationPanelViewTest {
    private static List<String> texts(View v, List<String> into) {
        if (v instanceof TextView && ((TextView) v).getText().length() > 0 && v.isShown()) {
            into.add(((TextView) v).getText().toString().trim());
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            texts(((ViewGroup) v).getChildAt(i), into);
        }
        return into;
    }

    /** The clickable row that shows the text. */
    private static View row(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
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

    /** Taps the panel's Add comment and types the text, key by key, into the writer that opens; returns its window. */
    private static View write(DocumentViewerActivity viewer, View panel, String text) throws InterruptedException {
        LibraryScreen.tap(panel.findViewById(ViewIds.collaboration_action_bar_new_comment_icon));
        ViewerDriver.await(() -> false, 500);
        View writing = ((DialogFragment) viewer.getSupportFragmentManager().findFragmentByTag("CommentWrittingDialog")).getDialog().getWindow().getDecorView();
        EditText edit = writing.findViewById(ViewIds.dossier_collaboration_panel_comment_edit_text);
        edit.requestFocus();
        for (char c : text.toCharArray()) {
            edit.getText().insert(edit.getSelectionStart(), String.valueOf(c));
        }
        return writing;
    }

    /** Taps the user's row once the mention search lists it. */
    private static void pick(View users, String name) throws InterruptedException {
        assertTrue("the mention search finds " + name, ViewerDriver.await(() -> {
            LibraryScreen.frames(users);
            return users.isShown() && row(users, name) != null;
        }, 5000));
        LibraryScreen.tap(row(users, name));
        ViewerDriver.await(() -> false, 300);
    }

    /** Taps the writer's Post; true once the panel's rows are drawn with the text and the header reads the total. */
    private static boolean post(View writing, View panel, String text, String total) throws InterruptedException {
        LibraryScreen.tap(writing.findViewById(ViewIds.collaboration_comment_post_in_phone));
        return shows(panel, text, total);
    }

    /** True once the panel's rows are drawn with the text and its header reads the total. */
    private static boolean shows(View panel, String text, String total) throws InterruptedException {
        RecyclerView rows = panel.findViewById(ViewIds.dossier_collaboration_panel_item_list);
        TextView header = panel.findViewById(ViewIds.collaboration_total_number);
        return ViewerDriver.await(() -> {
            LibraryScreen.frames(panel);
            return rows.isShown() && texts(rows, new ArrayList<>()).contains(text) && header.isShown() && header.getText().toString().equals(total);
        }, 5000);
    }

    /** Logs alice in, opens Regional Sales and taps its comments icon. */
    private static DocumentViewerActivity openComments(StubServerProcess server) throws Exception {
        StartDriver driver = new StartDriver(server.port(), System.out);
        driver.toLibrary("alice", "alice1", 90_000);
        DocumentViewerActivity viewer = ViewerDriver.open(driver, "Regional Sales");
        ViewerDriver.await(() -> false, 4000);
        LibraryScreen.frames(viewer.getWindow().getDecorView());
        LibraryScreen.tap(viewer.findViewById(ViewIds.dossier_collaboration_icon_layout));
        return viewer;
    }

    @Test
    public void postsACommentMentioningAUser() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0)) {
            DocumentViewerActivity viewer = openComments(server);
            CommentPopupWindow popup = (CommentPopupWindow) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            View panel = popup.getContentView();
            View newComment = panel.findViewById(ViewIds.collaboration_action_bar_new_comment_icon);
            assertTrue("the panel takes comments once the topic's comments are in", ViewerDriver.await(newComment::isEnabled, 5000));
            LibraryScreen.frames(panel);
            View writing = write(viewer, panel, "Hi @Bob");
            EditText edit = writing.findViewById(ViewIds.dossier_collaboration_panel_comment_edit_text);
            View users = writing.findViewById(ViewIds.user_list);
            assertTrue("the mention search finds Bob", ViewerDriver.await(() -> {
                LibraryScreen.frames(users);
                return users.isShown() && row(users, "Bob Baker") != null;
            }, 5000));
            View bob = row(users, "Bob Baker");
            assertEquals(List.of("BB", "Bob Baker", "bob"), texts(bob, new ArrayList<>()));
            LibraryScreen.tap(bob);
            ViewerDriver.await(() -> false, 300);
            assertEquals("Hi Bob Baker", edit.getText().toString().trim());
            assertTrue("the posted comment shows in the panel with the total", post(writing, panel, "Hi Bob Baker", "1 comments"));
            RecyclerView rows = panel.findViewById(ViewIds.dossier_collaboration_panel_item_list);
            assertTrue(texts(rows, new ArrayList<>()).contains("Alice Archer"));
            assertNull("the writer closes once the server took the comment", viewer.getSupportFragmentManager().findFragmentByTag("CommentWrittingDialog"));
            // The comment as the server stored and sent it back: its users mention is Bob at "Bob Baker".
            Comment posted = popup.getListAdapter().getComments().get(0);
            List<Comment.Mention> mentioned = posted.getMentionsOfType(1);
            assertEquals(1, mentioned.size());
            assertEquals("72F6FEC652154AD39EB610E340748F12", mentioned.get(0).getDefinition());

            assertTrue("a second comment: both are drawn", post(write(viewer, panel, "Second"), panel, "Second", "2 comments"));
            assertTrue(texts(rows, new ArrayList<>()).contains("Hi Bob Baker"));

            // Bob, on his phone, posts a comment and takes it back: the rows below it move up without being bound again.
            Socket bobs = otherDevice(server.port(), "bob", "bob1");
            JSONObject note = ask(bobs, "comment.new", new JSONObject().put("topicId", posted.getTopicId()).put("message", "Bob's note"), "comment.status");
            assertTrue(shows(panel, "Bob's note", "3 comments"));
            ask(bobs, "comment.delete", new JSONObject().put("commentId", note.getString("commentId")), "comment.status");
            bobs.close();
            assertTrue(ViewerDriver.await(() -> popup.getListAdapter().getItemCount() == 2, 5000));
            assertTrue(shows(panel, "Second", "2 comments"));

            // Its author deletes the second with the delete button behind its row: the row goes, and
            // the server's word that it deleted the comment takes it out of the topic's comments.
            Topic topic = CollaborationManager.getInstance().getCurrentSession().getTopic(posted.getTopicId());
            assertEquals(2, topic.getComments().size());
            CollaborationAdapter.CommentViewHolder mine = (CollaborationAdapter.CommentViewHolder) rows.findViewHolderForAdapterPosition(0);
            View surface = mine.swipeLayout.getSurfaceView();
            DocumentScreen.dragFrom(surface, surface.getWidth() * 9 / 10, surface.getHeight() / 2, -surface.getWidth() * 8 / 10, 0);
            LibraryScreen.frames(rows);
            assertEquals("the author swipes the row open", SwipeLayout.Status.Open, mine.swipeLayout.getOpenStatus());
            assertEquals(viewer.getString(com.ralrerix.android.R.string.button_delete), mine.deleteButton.getText().toString());
            LibraryScreen.tap(mine.deleteButton);
            assertTrue("the server deletes the comment", ViewerDriver.await(() -> topic.getComments().size() == 1, 5000));
            assertTrue("the total follows the delete", shows(panel, "Hi Bob Baker", "1 comments"));
            assertEquals(List.of(posted), popup.getListAdapter().getComments());
            assertFalse(texts(rows, new ArrayList<>()).contains("Second"));
            // The card sits at the bottom: a tap on the spacer above it closes the panel; reopened,
            // it shows the comment left and its total.
            LibraryScreen.tap(panel.findViewById(ViewIds.collaboration_top_fake_view));
            assertFalse(popup.isShowing());
            LibraryScreen.tap(viewer.findViewById(ViewIds.dossier_collaboration_icon_layout));
            assertTrue("reopened, the panel shows the comment left", shows(panel, "Hi Bob Baker", "1 comments"));
            assertEquals(List.of(posted), popup.getListAdapter().getComments());

            // Her other device deletes it just before her Delete here reaches the server: that delete
            // fails, and the comment it took out comes back, not the one deleted before.
            Socket other = otherDevice(server.port(), "alice", "alice1");
            mine = (CollaborationAdapter.CommentViewHolder) rows.findViewHolderForAdapterPosition(0);
            View left = mine.swipeLayout.getSurfaceView();
            DocumentScreen.dragFrom(left, left.getWidth() * 9 / 10, left.getHeight() / 2, -left.getWidth() * 8 / 10, 0);
            LibraryScreen.frames(rows);
            press(mine.deleteButton);
            ask(other, "comment.delete", new JSONObject().put("commentId", posted.getCommentId()), "comment.status");
            other.close();
            String failed = viewer.getString(com.ralrerix.android.R.string.COLLABORATION_FAIL_TO_DELETE);
            assertTrue("her delete fails", ViewerDriver.await(() -> texts(panel, new ArrayList<>()).contains(failed), 5000));
            assertEquals(List.of(posted), popup.getListAdapter().getComments());
        }
    }

    /**
     * Bob and Carol mentioned, Carol taken back with the keyboard's delete key: the caret put into Bob's name goes back
     * to the end of the text that is left, and the writer stays open with that text.
     */
    @Test
    public void theCaretPutIntoAMentionAfterTheNextIsDeletedStaysInTheText() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0)) {
            DocumentViewerActivity viewer = openComments(server);
            View panel = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            assertTrue(ViewerDriver.await(panel.findViewById(ViewIds.collaboration_action_bar_new_comment_icon)::isEnabled, 5000));
            LibraryScreen.frames(panel);
            View writing = write(viewer, panel, "Hi @Bob");
            EditText edit = writing.findViewById(ViewIds.dossier_collaboration_panel_comment_edit_text);
            View users = writing.findViewById(ViewIds.user_list);
            pick(users, "Bob Baker");
            for (char c : "@Car".toCharArray()) {
                edit.getText().insert(edit.getSelectionStart(), String.valueOf(c));
            }
            pick(users, "Carol Chen");
            assertEquals("Hi Bob Baker Carol Chen ", edit.getText().toString());
            for (int i = 0; i < 2; i++) {
                writing.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                writing.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
            }
            assertEquals("Hi Bob Baker ", edit.getText().toString());
            // Where a tap on "Bob" puts the caret (the host measures no text to find it from a point).
            edit.setSelection(5);
            assertEquals(13, edit.getSelectionStart());
            assertEquals("Hi Bob Baker ", edit.getText().toString());
        }
    }

    /**
     * On a tablet, started from the launcher past the onboarding: the viewer's bar is one bar high and the document is
     * drawn below it in the window; the comments icon, tapped by finger, opens the panel with its Add comment and the
     * room below its bar drawn in the window; two comments posted there are drawn, the total following each.
     */
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void onATabletTheBarLeavesTheDocumentAndCommentsInTheWindow() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0)) {
            LibraryScreen.tapGetStartedWhenShown();
            DocumentViewerActivity viewer = DocumentScreen.open(server.port(), "Regional Sales").viewer;
            View window = viewer.getWindow().getDecorView();
            LibraryScreen.frames(window);
            View bar = viewer.getActionBarView();
            int[] at = new int[2];
            bar.getLocationInWindow(at);
            int barBottom = at[1] + bar.getHeight();
            assertTrue("the bar is " + bar.getHeight() + " high in a window " + window.getHeight() + " high",
                    bar.isShown() && bar.getHeight() > 0 && barBottom < window.getHeight() / 4);
            assertDrawnBetween(ViewerDriver.cell(viewer, "Region"), barBottom, window);

            LibraryScreen.tap(viewer.findViewById(ViewIds.dossier_collaboration_icon_layout));
            View panel = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            View add = panel.findViewById(ViewIds.collaboration_action_bar_new_comment_icon);
            assertTrue("the panel takes comments", ViewerDriver.await(add::isEnabled, 5000));
            LibraryScreen.frames(panel);
            assertDrawnBetween(add, 0, window);
            assertDrawnBetween(panel.findViewById(ViewIds.collaboration_panel_content_below_action_bar), 0, window);
            assertTrue(post(write(viewer, panel, "One"), panel, "One", "1 comments"));
            assertTrue("two comments are drawn", post(write(viewer, panel, "Two"), panel, "Two", "2 comments"));
            assertTrue(texts(panel.findViewById(ViewIds.dossier_collaboration_panel_item_list), new ArrayList<>()).contains("One"));
        }
    }

    /** A finger put on the view and lifted at once, through its window; the click runs when the main thread next does. */
    private static void press(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, action, at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f, 0));
        }
    }

    /** The user's other device: logged in through the REST API, with its own socket to the collaboration service. */
    private static Socket otherDevice(int port, String user, String password) throws Exception {
        String api = "http://127.0.0.1:" + port + "/RalreRixLibrary/api/";
        HttpURLConnection login = (HttpURLConnection) new URL(api + "auth/login").openConnection();
        login.setRequestMethod("POST");
        login.setDoOutput(true);
        login.getOutputStream().write(("loginMode=1&username=" + user + "&password=" + password).getBytes(StandardCharsets.UTF_8));
        HttpURLConnection identity = (HttpURLConnection) new URL(api + "auth/identityToken").openConnection();
        identity.setRequestMethod("POST");
        identity.setRequestProperty("X-MSTR-AuthToken", login.getHeaderField("X-MSTR-AuthToken"));
        URL collab = new URL(new JSONObject(LibraryScreen.serverGet(port, user, password, "collabsvc")).getString("baseURL"));
        IO.Options options = new IO.Options();
        options.path = collab.getPath() + "/socket.io";
        Socket socket = IO.socket("http://" + collab.getHost() + ":" + collab.getPort(), options).connect();
        ask(socket, "auth_request", new JSONObject().put("accessToken", identity.getHeaderField("X-MSTR-IdentityToken")), "auth_request.status");
        return socket;
    }

    /** Sends the event from that device and returns the service's answer to it. */
    private static JSONObject ask(Socket socket, String event, JSONObject args, String answer) throws Exception {
        BlockingQueue<Object> answers = new LinkedBlockingQueue<>();
        socket.once(answer, a -> answers.add(a[0]));
        socket.emit(event, args);
        return (JSONObject) answers.poll(5, TimeUnit.SECONDS);
    }

    /** The view is drawn with a size, from top down to no lower than the window's bottom. */
    private static void assertDrawnBetween(View v, int top, View window) {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        assertTrue(v + " is " + v.getHeight() + " high at " + at[1] + ", not between " + top + " and " + window.getHeight(),
                v.isShown() && v.getHeight() > 0 && at[1] >= top && at[1] + v.getHeight() <= window.getHeight());
    }
}
