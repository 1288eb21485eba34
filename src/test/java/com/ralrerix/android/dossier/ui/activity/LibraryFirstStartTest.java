package com.ralrerix.android.dossier.ui.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.activity.MstrStartupActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * A first start from the launcher on a tablet, never configured, turned while the startup screen reads its
 * configuration: one main screen, one onboarding screen, then the library with no server. Each start goes to the
 * task as a device hands it on: a running activity that the start's CLEAR_TOP or SINGLE_TOP names takes it in
 * onNewIntent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw720dp")
public class LibraryFirstStartTest {
    private final List<ActivityController<? extends Activity>> task = new ArrayList<>();
    private final List<String> started = new ArrayList<>();

    @Test
    public void withoutConfigurationOnboardingLeadsToTheLibrary() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        task.add(Robolectric.buildActivity(MstrStartupActivity.class, launch).setup());
        for (long end = System.currentTimeMillis() + 10_000; !MstrApplication.getInstance().isDataReady() && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        RuntimeEnvironment.setQualifiers("+land");
        task.get(0).configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        Activity top = task.get(0).get();
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end && !(top instanceof DossierLibraryActivity); Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean none = hostStarts();
            top = task.get(task.size() - 1).get();
            View getStarted = top.findViewById(ViewIds.tv_get_started);
            if (none && getStarted != null && getStarted.isShown()) {
                getStarted.performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        hostStarts();
        top = task.get(task.size() - 1).get();
        assertTrue(started.toString(), Collections.frequency(started, "OnboardingGettingStartedActivity") == 1
                && Collections.frequency(started, "NativeMainActivity") == 1 && top instanceof DossierLibraryActivity && !top.isFinishing());
    }

    /** Hands each start the app made, in its order, to the task; drops the finished screens. Returns whether there was none. */
    @SuppressWarnings("unchecked")
    private boolean hostStarts() throws Exception {
        List<Intent> starts = new ArrayList<>();
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            starts.add(0, next);
        }
        for (Intent next : starts) {
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            started.add(c.getSimpleName());
            int at = task.size() - 1;
            while (at >= 0 && (task.get(at).get().getClass() != c || task.get(at).get().isFinishing())) {
                at--;
            }
            if (at >= 0 && ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                    || at == task.size() - 1 && (next.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0)) {
                while (task.size() > at + 1) {
                    ActivityController<? extends Activity> above = task.remove(task.size() - 1);
                    above.get().finish();
                    above.pause().stop().destroy();
                }
                task.get(at).newIntent(next);
            } else {
                task.add(Robolectric.buildActivity(c, next).setup());
            }
        }
        task.removeIf(a -> a.get().isFinishing() && a.pause().stop().destroy() != null);
        return starts.isEmpty();
    }
}
