package com.ralrerix.android.dossier.ui.view.share;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrerix.android.StartDriver;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.cache.LibraryCache;
import com.ralrerix.android.dossier.model.DossierItem;
import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity;
import com.ralrerix.android.dossier.ui.view.DossierGroupContextMenu;
import com.ralrerix.android.resources.ViewIds;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 21: share a dossier with a user, with its bookmark and a message. */
@RunWith(RobolectricTestRunner.class)
public class ShareViewTest {
    static List<String> texts(View v, List<String> into) {
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            into.add(v.getClass().getSimpleName() + ":" + ((TextView) v).getText() + (v.isShown() ? "" : "(hidden)"));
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
    public void sharesWithAUser() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0)) {
            StartDriver driver = new StartDriver(server.port(), System.out);
            driver.toLibrary("alice", "alice1", 90_000);
            DossierLibraryActivity activity = (DossierLibraryActivity) driver.current();
            DossierItem sales = null;
            int position = 0, i = 0;
            for (DossierItem d : LibraryCache.getInstance().getCurrentLibrary().getVisibleItems()) {
                if (d.getName().equals("Sales Overview")) { sales = d; position = i; }
                i++;
            }
            DossierGroupContextMenu menu = new DossierGroupContextMenu(activity, position, sales);
            menu.show();
            run(500);
            View share = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(ViewIds.share);
            System.out.println("SCRATCH share button " + share);
            share.performClick();
            run(3000);
            ShareDossierDialog dialog = (ShareDossierDialog) activity.getSupportFragmentManager().findFragmentByTag("ShareDossierDialog");
            View view = dialog.getView();
            System.out.println("SCRATCH dialog " + texts(view, new ArrayList<>()));
            EditText invited = view.findViewById(ViewIds.invited_users);
            invited.requestFocus();
            invited.setText("@Bo");
            invited.setSelection(3);
            run(3000);
            System.out.println("SCRATCH after typing " + texts(view, new ArrayList<>()));
        }
    }
}
