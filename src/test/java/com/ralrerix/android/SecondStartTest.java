package com.ralrerix.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.activity.MstrStartupActivity;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Once configured, a start from the launcher icon (no link) goes back to the library, through a login if it asks for one. */
@RunWith(RobolectricTestRunner.class)
public class SecondStartTest {
    @Test
    public void theLauncherOpensTheLibraryAgain() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0)) {
            new StartDriver(server.port(), new PrintStream(OutputStream.nullOutputStream())).toLibrary("alice", "alice1", 90_000);
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(RuntimeEnvironment.getApplication(), MstrStartupActivity.class.getName());
            Deque<ActivityController<? extends Activity>> shown = new ArrayDeque<>();
            shown.push(Robolectric.buildActivity(MstrStartupActivity.class, main).setup());
            long end = System.currentTimeMillis() + 60_000;
            for (Intent next; System.currentTimeMillis() < end; Thread.sleep(50)) {
                shadowOf(Looper.getMainLooper()).idle();
                Activity current = shown.peek().get();
                EditText user = current.findViewById(ViewIds.user_name);
                if ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                    shown.peek().pause();
                    shown.push(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup());
                } else if (current.isFinishing() && shown.size() > 1) {
                    shown.pop().pause().stop().destroy();
                    shown.peek().resume();
                } else if (user != null && user.isShown() && user.length() == 0) {
                    // the sessions of the first start end with it: the user logs in again
                    user.setText("alice");
                    ((EditText) current.findViewById(ViewIds.password)).setText("alice1");
                    View login = current.findViewById(ViewIds.login);
                    (login == null || !login.hasOnClickListeners() ? current.findViewById(ViewIds.once_login_button) : login).performClick();
                } else if (current instanceof DossierLibraryActivity && (StartDriver.rows(current.findViewById(ViewIds.dossier_library_recycler_view)) + ""
                        + StartDriver.rows(current.findViewById(ViewIds.dossier_library_recycler_view_in_list))).contains("Sales Overview")) {
                    return;
                }
            }
            throw new AssertionError("no library after the second start; last screen: " + shown.peek().get().getClass().getSimpleName());
        }
    }
}
