package com.ralrerix.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.activity.MstrStartupActivity;

import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1: once configured, a start from the launcher icon (no link) goes back to the library. */
@RunWith(RobolectricTestRunner.class)
public class SecondStartTest {
    @Test
    public void theLauncherOpensTheLibraryAgain() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0)) {
            new StartDriver(server.port(), new PrintStream(OutputStream.nullOutputStream())).toLibrary("alice", "alice1", 90_000);
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(RuntimeEnvironment.getApplication(), MstrStartupActivity.class.getName());
            Activity current = Robolectric.buildActivity(MstrStartupActivity.class, main).setup().get();
            long end = System.currentTimeMillis() + 60_000;
            for (Intent next; System.currentTimeMillis() < end; Thread.sleep(50)) {
                shadowOf(Looper.getMainLooper()).idle();
                if ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                    current = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                } else if (current instanceof DossierLibraryActivity && StartDriver.rows(current.findViewById(ViewIds.dossier_library_recycler_view))
                        .stream().anyMatch(r -> r.contains("Sales Overview"))) {
                    return;
                }
            }
            throw new AssertionError("no library after the second start; last screen: " + current.getClass().getSimpleName());
        }
    }
}
