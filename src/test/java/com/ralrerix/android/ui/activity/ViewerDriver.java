package com.ralrerix.android.ui.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrerix.android.StartDriver;
import com.ralrerix.android.network.SubmitTransactions;
import com.ralrerix.android.resources.ViewIds;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Opens a library document in the viewer the way a tap on its row does, and waits on the main looper. */
final class ViewerDriver {
    private ViewerDriver() {
    }

    /** Taps the library row named name and starts the viewer with the intent the app asked for. */
    static DocumentViewerActivity open(StartDriver driver, String name) throws InterruptedException {
        Intent open = null;
        for (long end = System.currentTimeMillis() + 15_000; open == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
            RecyclerView list = driver.current().findViewById(ViewIds.dossier_library_recycler_view);
            if (!list.isShown()) {
                list = driver.current().findViewById(ViewIds.dossier_library_recycler_view_in_list);
            }
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            boolean found = false;
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                if (hasText(row, name)) {
                    View card = row.findViewById(ViewIds.dossier_library_list_item_card);
                    (card != null ? card : row.findViewById(ViewIds.library_cardview)).performClick();
                    found = true;
                }
            }
            if (!found) {
                list.scrollBy(0, 900);
            }
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                open = DocumentViewerActivity.class.getName().equals(next.getComponent().getClassName()) ? next : open;
            }
        }
        if (open == null) {
            throw new AssertionError(name + " did not open");
        }
        return Robolectric.buildActivity(DocumentViewerActivity.class, open).setup().get();
    }

    /** Idles the main looper until done holds; false when it did not within the time. */
    static boolean await(BooleanSupplier done, long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    /** A listener that keeps the reply. */
    static SubmitTransactions.ResponseListener reply(AtomicReference<String> into) {
        return new SubmitTransactions.ResponseListener() {
            @Override
            public void returnResponse(String response, boolean success) {
                into.set((success ? "" : "FAILED ") + response);
            }

            @Override
            public void reportProgress(int progress) {
            }
        };
    }

    static boolean hasText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
            return true;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (hasText(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }
}
