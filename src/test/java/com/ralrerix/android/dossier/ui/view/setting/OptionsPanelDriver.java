package com.ralrerix.android.dossier.ui.view.setting;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.ralrerix.android.AccountDriver;
import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity;
import com.ralrerix.android.resources.ViewIds;

import org.robolectric.RuntimeEnvironment;

/** The user's way into the library's options panel: log in, tap the profile icon, open a section. */
public final class OptionsPanelDriver {
    private OptionsPanelDriver() {
    }

    /** Logs in as alice, opens the options panel and returns its content. */
    public static View open(AccountDriver app) throws Exception {
        app.logIn("alice", "alice1");
        View icon = app.until("library", a -> a instanceof DossierLibraryActivity
                && a.findViewById(ViewIds.lib_act_bar_user_icon_click_container) != null
                && a.findViewById(ViewIds.lib_act_bar_user_icon_click_container).isShown())
                .findViewById(ViewIds.lib_act_bar_user_icon_click_container);
        icon.performClick();
        return latestPopup();
    }

    public static View latestPopup() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** Runs the main looper until the check passes (20 s at most), for answers from the server. */
    static void await(String what, java.util.function.BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no " + what);
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lays a list out on a phone-sized screen, so that its rows are made. */
    static void layOut(View list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 1920);
    }
}
