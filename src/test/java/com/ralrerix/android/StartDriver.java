package com.ralrerix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.activity.MstrStartupActivity;

import java.io.PrintStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Does the host's part of the start: launches MstrStartupActivity with a configuration link to the
 * stand-in server, starts each activity the app asks for, types the user's credentials where the login
 * screen shows, and prints what each screen shows. Everything else is the app's own code.
 */
public final class StartDriver {
    private final int port;
    private final PrintStream out;
    private Activity current;
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

    public StartDriver(int port, PrintStream out) {
        this.port = port;
        this.out = out;
    }

    /** The activity on screen. */
    public Activity current() {
        return current;
    }

    /** Runs from the launcher until the library lists its items; returns the rows' texts. */
    public List<String> toLibrary(String user, String password, long timeoutMs) throws Exception {
        String config = "http://127.0.0.1:" + port + "/RalreRixLibrary/api/mstrClients/library/configs/"
                + "f2b0ee4ec6124984b9156fa64b957134";
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("ralrerix://configuration?url=" + Uri.encode(config)));
        launch.addCategory(Intent.CATEGORY_BROWSABLE);
        show(Robolectric.buildActivity(MstrStartupActivity.class, launch));
        boolean typed = false;
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                show(Robolectric.buildActivity(c, next));
                continue;
            }
            if (current.isFinishing() && stack.size() > 1) {
                stack.pop().pause().stop().destroy();
                current = stack.peek().start().resume().get();
                continue;
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.findViewById(android.R.id.button1) != null) {
                out.println("== dialog on " + current.getClass().getSimpleName());
                for (String t : texts(dialog.getWindow().getDecorView(), new ArrayList<>())) {
                    out.println("  " + t);
                }
                out.println("  [pressed " + ((TextView) dialog.findViewById(android.R.id.button1)).getText() + "]");
                dialog.findViewById(android.R.id.button1).performClick();
                continue;
            }
            View name = current.findViewById(ViewIds.user_name);
            if (!typed && name instanceof EditText && name.isShown()) {
                AccountDriver.type((EditText) name, user);
                AccountDriver.type(current.findViewById(ViewIds.password), password);
                out.println("  [typed user " + user + " and password, pressed login]");
                View login = current.findViewById(ViewIds.login);
                if (login == null || !login.hasOnClickListeners()) {
                    login = current.findViewById(ViewIds.once_login_button);
                }
                LibraryScreen.tap(login);
                typed = true;
                continue;
            }
            if (current instanceof DossierLibraryActivity) {
                List<String> rows = rows(current.findViewById(ViewIds.dossier_library_recycler_view));
                if (rows.isEmpty()) {
                    rows = rows(current.findViewById(ViewIds.dossier_library_recycler_view_in_list));
                }
                if (!rows.isEmpty()) {
                    print();
                    return rows;
                }
            }
            Thread.sleep(50);
        }
        print();
        throw new AssertionError("the library did not show its items; last screen: " + current.getClass().getSimpleName());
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
        print();
    }

    private void print() {
        shadowOf(Looper.getMainLooper()).idle();
        out.println("== " + current.getClass().getSimpleName());
        for (String t : texts(current.getWindow().getDecorView(), new ArrayList<>())) {
            out.println("  " + t);
        }
    }

    private static List<String> texts(View v, List<String> into) {
        if (!v.isShown()) {
            return into;
        }
        if (v instanceof TextView && !(v instanceof EditText) && ((TextView) v).getText().length() > 0) {
            into.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), into);
            }
        }
        return into;
    }

    /** The rows the list draws: its children laid out inside its bounds, as the window laid them out. */
    static List<String> rows(View list) {
        List<String> rows = new ArrayList<>();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        if (list instanceof RecyclerView && list.isShown() && list.getHeight() > 0) {
            RecyclerView rv = (RecyclerView) list;
            for (int i = 0; i < rv.getChildCount(); i++) {
                View row = rv.getChildAt(i);
                if (row.getHeight() > 0 && row.getBottom() > 0 && row.getTop() < rv.getHeight()) {
                    rows.add(String.join(" | ", texts(row, new ArrayList<>())));
                }
            }
        }
        return rows;
    }
}
