package com.ralrerix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.activity.MstrStartupActivity;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part, as in StartDriver, for the account tests: opens a configuration link of the stand-in
 * server, starts each activity the app asks for, presses a dialog's positive button, and waits until the
 * screen shows what the test waits for. Typing and tapping are the test's.
 */
public final class AccountDriver implements AutoCloseable {
    public Activity current;
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

    public AccountDriver(int port, String configId) {
        String config = "http://127.0.0.1:" + port + "/RalreRixLibrary/api/mstrClients/library/configs/" + configId;
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("ralrerix://configuration?url=" + Uri.encode(config)));
        launch.addCategory(Intent.CATEGORY_BROWSABLE);
        show(Robolectric.buildActivity(MstrStartupActivity.class, launch));
    }

    /** Runs the app until the current screen passes the check (60 s at most). */
    public Activity until(String what, Predicate<Activity> done) throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (next != null) {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                show(Robolectric.buildActivity(c, next));
            } else if (current.isFinishing() && stack.size() > 1) {
                resumePrevious();
            } else if (dialog != null && dialog.isShowing() && dialog.findViewById(android.R.id.button1) != null) {
                dialog.findViewById(android.R.id.button1).performClick();
            } else if (done.test(current)) {
                return current;
            } else {
                Thread.sleep(50);
            }
        }
        throw new AssertionError("no " + what + "; last screen: " + current.getClass().getSimpleName());
    }

    /** The system destroys the finished screen and resumes the one below it, leaving its dialogs as they are. */
    public void resumePrevious() {
        stack.pop().pause().stop().destroy();
        current = stack.peek().start().resume().get();
    }

    /** Waits for the view to show on the current screen and returns it. */
    @SuppressWarnings("unchecked")
    public <V extends View> V view(int id) throws Exception {
        return (V) until("view " + id, a -> a.findViewById(id) != null && a.findViewById(id).isShown()).findViewById(id);
    }

    /** Types into the library login form drawn now, by finger and keys, and taps its login button. */
    public void logIn(String user, String password) throws Exception {
        type(view(ViewIds.user_name), user);
        type(current.findViewById(ViewIds.password), password);
        View login = current.findViewById(ViewIds.login);
        LibraryScreen.tap(login == null || !login.hasOnClickListeners() ? current.findViewById(ViewIds.once_login_button) : login);
    }

    /** Touches the field, which takes the focus, and types the text with the keyboard's keys in place of what it held. */
    public static void type(EditText field, String text) {
        LibraryScreen.tap(field);
        if (!field.hasFocus()) {
            throw new AssertionError("the touch gave no focus to " + field);
        }
        View window = field.getRootView();
        key(window, KeyEvent.KEYCODE_MOVE_END);
        for (int i = field.length(); i > 0; i--) {
            key(window, KeyEvent.KEYCODE_DEL);
        }
        for (KeyEvent e : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray())) {
            window.dispatchKeyEvent(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void key(View window, int code) {
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** Starts a screen the way the app's own callers do. */
    public void open(Class<? extends Activity> screen) {
        show(Robolectric.buildActivity(screen, new Intent(current, screen)));
    }

    /** The user leaves the current screen and comes back to it. */
    public void reopen() {
        stack.peek().pause().resume();
    }

    /** The user leaves the app: every screen closes (a login screen left open frees the requests waiting on it). */
    @Override
    public void close() {
        while (!stack.isEmpty()) {
            ActivityController<? extends Activity> c = stack.pop();
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void show(ActivityController<? extends Activity> next) {
        if (current != null) {
            if (!current.isFinishing()) {
                stack.peek().pause().stop();
            } else {
                stack.pop().pause().stop().destroy();
            }
        }
        stack.push(next);
        current = next.setup().get();
    }
}
