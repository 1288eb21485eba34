package com.ralrerix.android.cache;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrerix.android.StartDriver;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity;
import com.ralrerix.android.resources.ViewIds;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 24: the notifications panel lists the user's notifications; mark read, delete, tap to open. */
@RunWith(RobolectricTestRunner.class)
public class NotificationControllerTest {
    static List<String> texts(View v, List<String> into) {
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            into.add(((TextView) v).getText() + (v.isShown() ? "" : "(hidden)"));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), into);
            }
        }
        return into;
    }

    static void run(long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void listsMarksReadDeletesAndOpens() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0)) {
            StartDriver driver = new StartDriver(server.port(), System.out);
            driver.toLibrary("alice", "alice1", 90_000);
            DossierLibraryActivity activity = (DossierLibraryActivity) driver.current();
            run(3000);
            View icon = activity.findViewById(ViewIds.lib_act_bar_notification_icon_click_container);
            System.out.println("SCRATCH icon " + icon + " presenter " + activity.getPresenter());
            activity.showNotificationPanel(null);
            run(3000);
            View content = activity.getPresenter().getPopup().getContentView();
            System.out.println("SCRATCH showing " + activity.getPresenter().isPopupShowing());
            View list = content.findViewById(ViewIds.dossier_notifications_panel_item_list);
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            System.out.println("SCRATCH panel " + texts(content, new ArrayList<>()));
            View markRead = content.findViewById(ViewIds.dossier_notification_item_mark_as_read_button);
            System.out.println("SCRATCH markRead " + markRead);
            markRead.performClick();
            run(2000);
            list.layout(0, 0, 1080, 1920);
            System.out.println("SCRATCH after mark " + texts(content, new ArrayList<>()) + " unread " + content.findViewById(ViewIds.view_unread).getVisibility());
            content.findViewById(ViewIds.dossier_notification_surface_view).performClick();
            run(3000);
            System.out.println("SCRATCH after tap " + com.ralrerix.android.dossier.ui.fragment.DossierWebFragment.currentDossier + " showing " + activity.getPresenter().isPopupShowing());
        }
    }
}
