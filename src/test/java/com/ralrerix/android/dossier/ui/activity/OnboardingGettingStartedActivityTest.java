package com.ralrerix.android.dossier.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.ralrerix.android.AccountDriver;
import com.ralrerix.android.LibraryScreen;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.resources.ViewIds;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * On a tablet the first start shows the onboarding pages, Get started tapped, then the library with its tutorial,
 * whose first page's button reads Skip and, tapped, closes it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
public class OnboardingGettingStartedActivityTest {
    @Test
    public void onboardingLeadsToTheLibraryAndItsTutorial() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0);
                 AccountDriver app = new AccountDriver(server.port(), "f2b0ee4ec6124984b9156fa64b957134")) {
            List<String> buttons = new ArrayList<>();
            app.until("onboarding", a -> a instanceof OnboardingGettingStartedActivity);
            app.until("after onboarding", a -> {
                if (a instanceof OnboardingGettingStartedActivity && !a.isFinishing()) {
                    TextView next = a.findViewById(ViewIds.tv_get_started);
                    buttons.add(next.getText().toString());
                    LibraryScreen.frames(next);
                    LibraryScreen.tap(next);
                    return false;
                }
                return !(a instanceof OnboardingGettingStartedActivity);
            });
            assertTrue(buttons.toString(), buttons.size() >= 2);
            app.logIn("alice", "alice1");
            app.until("tutorial", a -> {
                if (!(a instanceof DossierLibraryActivity)) {
                    return false;
                }
                Fragment tutorial = ((DossierLibraryActivity) a).getSupportFragmentManager().findFragmentByTag("tutorials_dossier");
                return tutorial != null && tutorial.isVisible();
            });
            DialogFragment tutorial = (DialogFragment) ((DossierLibraryActivity) app.current).getSupportFragmentManager().findFragmentByTag("tutorials_dossier");
            TextView skip = tutorial.getDialog().findViewById(ViewIds.dossier_tutorials_skip_or_next);
            LibraryScreen.frames(skip);
            assertEquals("Skip", skip.getText().toString());
            LibraryScreen.tap(skip);
            app.until("tutorial closed", a -> !tutorial.isAdded());
        }
    }
}
