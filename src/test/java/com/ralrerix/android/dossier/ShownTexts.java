package com.ralrerix.android.dossier;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** Test helper: the texts a view shows (its lists laid out), and a wait for them on the main looper. */
public final class ShownTexts {
    private ShownTexts() {
    }

    public static List<String> of(View v) {
        return collect(v, new ArrayList<>());
    }

    private static List<String> collect(View v, List<String> into) {
        if (v == null || v.getVisibility() != View.VISIBLE) {
            return into;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            into.add(((TextView) v).getText().toString());
        }
        if (v instanceof RecyclerView) {
            v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
            v.layout(0, 0, 1080, v.getMeasuredHeight());
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            collect(((ViewGroup) v).getChildAt(i), into);
        }
        return into;
    }

    /** Runs the main looper (and its timers) until the texts of the supplied view pass the check, or 20 s. */
    public static List<String> when(Supplier<View> view, Predicate<List<String>> check) throws InterruptedException {
        List<String> shown = new ArrayList<>();
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            shown = of(view.get());
            if (check.test(shown)) {
                break;
            }
        }
        return shown;
    }
}
