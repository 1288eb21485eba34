package com.ralrerix.android.dossier.ui.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.activity.MstrStartupActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A first start from the launcher on a tablet, never configured: one router, one onboarding screen, then the library with no server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
public class LibraryFirstStartTest {
    @Test
    @SuppressWarnings("unchecked")
    public void withoutConfigurationOnboardingLeadsToTheLibrary() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity current = Robolectric.buildActivity(MstrStartupActivity.class, launch).setup().get();
        List<String> screens = new ArrayList<>();
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end && !(current instanceof DossierLibraryActivity); Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            View getStarted = current.findViewById(ViewIds.tv_get_started);
            if (next != null) {
                current = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
                screens.add(current.getClass().getSimpleName());
            } else if (getStarted != null && getStarted.isShown()) {
                getStarted.performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            screens.add(next.getComponent().getClassName().substring(next.getComponent().getClassName().lastIndexOf('.') + 1));
        }
        assertTrue(screens.toString(), screens.indexOf("OnboardingGettingStartedActivity") >= 0
                && screens.indexOf("OnboardingGettingStartedActivity") == screens.lastIndexOf("OnboardingGettingStartedActivity")
                && screens.indexOf("NativeMainActivity") == screens.lastIndexOf("NativeMainActivity") && current instanceof DossierLibraryActivity
                && !current.isFinishing());
    }
}
