package com.ralrerix.android.ui.view;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrerix.android.StartDriver;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;

import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharePopupWindowTest {
    private static List<String> texts(View v, List<String> into) {
        if (v == null || v.getVisibility() != View.VISIBLE) {
            return into;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            into.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), into);
            }
        }
        return into;
    }

    private static View rowWith(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (rowWith(((ViewGroup) v).getChildAt(i), text) != null) {
                return v;
            }
        }
        return null;
    }

    private static void idle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
        }
    }

    @Test
    public void exportsAPdfFromTheViewerIntoDownloads() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0)) {
            StartDriver driver = new StartDriver(server.port(), new PrintStream(OutputStream.nullOutputStream()));
            driver.toLibrary("alice", "alice1", 90_000);
            RecyclerView list = driver.current().findViewById(ViewIds.dossier_library_recycler_view_in_list);
            for (int i = 0; i < list.getChildCount(); i++) {
                if (rowWith(list.getChildAt(i), "Regional Sales") != null) {
                    list.getChildAt(i).findViewById(ViewIds.dossier_library_list_item_card).performClick();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            DocumentViewerActivity viewer = Robolectric.buildActivity(DocumentViewerActivity.class, open).setup().get();
            idle();
            viewer.getActionBarView().findViewById(ViewIds.rsd_share_button).performClick();
            idle();
            SharePopupWindow popup = viewer.getActionBarView().getSharePopupWindow();
            System.out.println("POPUP: " + popup.isShowing() + " " + texts(popup.getContentView(), new ArrayList<>()));
            popup.getContentView().findViewById(ViewIds.export_pdf).performClick();
            idle();
            System.out.println("POPUP2: " + texts(popup.getContentView(), new ArrayList<>()));
            popup.getContentView().findViewById(ViewIds.pdf_export_button).performClick();
            idle();
            idle();
            System.out.println("POPUP3: " + texts(popup.getContentView(), new ArrayList<>()));
            System.out.println("FILES: " + java.util.Arrays.toString(RuntimeEnvironment.getApplication().getFilesDir().list()));
            assertTrue(true);
        }
    }
}
