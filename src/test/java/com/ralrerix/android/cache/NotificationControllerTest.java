package com.ralrerix.android.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrerix.android.StartDriver;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity;
import com.ralrerix.android.dossier.ui.fragment.DossierWebFragment;
import com.ralrerix.android.resources.ViewIds;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The library's notification panel lists the user's notifications, each titled with its author and topic;
 * mark read, tap to open, delete.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationControllerTest {
    /** Runs the app for a while; its clock moves too (row clicks are blocked for a moment after each). */
    private static void run(long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Opens the panel from the library's notification icon and returns its laid-out content. */
    private static View openPanel(DossierLibraryActivity activity) throws InterruptedException {
        activity.findViewById(ViewIds.lib_act_bar_notification_icon_click_container).performClick();
        run(3000);
        View content = activity.getPresenter().getPopup().getContentView();
        View list = content.findViewById(ViewIds.dossier_notifications_panel_item_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return content;
    }

    private static boolean shows(View v, String text) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().contains(text)) {
            return true;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (shows(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void listsMarksReadOpensAndDeletes() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0)) {
            StartDriver driver = new StartDriver(server.port(), System.out);
            driver.toLibrary("alice", "alice1", 90_000);
            DossierLibraryActivity activity = (DossierLibraryActivity) driver.current();
            run(2000);
            View panel = openPanel(activity);
            assertTrue(shows(panel, "East looks strong this quarter"));
            // A mention on a dossier that is not in the library is titled with its topic and its author.
            assertTrue(shows(panel, "Bob Baker mentioned you on Headcount"));
            assertEquals(View.VISIBLE, panel.findViewById(ViewIds.view_unread).getVisibility());

            panel.findViewById(ViewIds.dossier_notification_item_mark_as_read_button).performClick();
            run(2000);
            assertEquals(View.INVISIBLE, panel.findViewById(ViewIds.view_unread).getVisibility());

            panel.findViewById(ViewIds.dossier_notification_surface_view).performClick();
            run(3000);
            assertFalse(activity.getPresenter().isPopupShowing());
            assertEquals("Sales Overview", DossierWebFragment.currentDossier.getName());

            panel = openPanel(activity);
            assertTrue(activity.getPresenter().isPopupShowing());
            panel.findViewById(ViewIds.dossier_notification_item_delete_button).performClick();
            run(2000);
            View list = panel.findViewById(ViewIds.dossier_notifications_panel_item_list);
            list.layout(0, 0, 1080, 1920);
            assertFalse(shows(panel, "East looks strong this quarter"));
        }
    }
}
